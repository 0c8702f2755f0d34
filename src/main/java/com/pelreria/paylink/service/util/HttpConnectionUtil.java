package com.pelreria.paylink.service.util;

import com.pelreria.paylink.service.dto.ext.NameValuePair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens connections to remote services and builds their form-encoded request bodies.
 */
public class HttpConnectionUtil {
	private static final Logger LOG = LoggerFactory.getLogger(HttpConnectionUtil.class);

	/**
	 * A connection to the URL, not yet connected; null when the URL is not a valid http(s) URL.
	 */
	public static HttpURLConnection getHttpURLConnection(String url) {
		try {
			// openConnection does not connect. A malformed URL is an IOException. A non-http
			// scheme such as file gives another connection type, so the cast fails; both cases
			// give null.
			return (HttpURLConnection) new URL(url).openConnection();
		} catch (IOException | ClassCastException e) {
			LOG.error("Cannot open a connection to " + url, e);
			return null;
		}
	}

	/**
	 * A connection to the https URL, not yet connected; null when the URL is not a valid https URL.
	 */
	public static HttpsURLConnection getHttpsURLConnection(String url) {
		HttpURLConnection connection = getHttpURLConnection(url);
		// An http URL gives a plain HttpURLConnection, which is not an HttpsURLConnection, so it
		// yields null here.
		return connection instanceof HttpsURLConnection ? (HttpsURLConnection) connection : null;
	}

	/**
	 * The fields as a form-encoded body, "name=value&amp;name=value"; a null value is sent empty.
	 */
	public static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (NameValuePair pair : params) {
			if (query.length() > 0) {
				query.append('&');
			}
			// URLEncoder writes a space as "+", as form bodies expect: "a b" gives "a+b".
			query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
			if (pair.getValue() != null) {
				query.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		return query.toString();
	}
}
