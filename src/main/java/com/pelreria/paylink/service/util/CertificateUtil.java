package com.pelreria.paylink.service.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the certificate a TLS server presents to the Java trust store: the file the system property
 * javax.net.ssl.trustStore names (password javax.net.ssl.trustStorePassword), else the JDK's
 * lib/security/cacerts (password "changeit").
 */
public class CertificateUtil {
	private static final Logger LOG = LoggerFactory.getLogger(CertificateUtil.class);

	/**
	 * Connects to the https URL, accepting whatever certificate it presents, and stores the
	 * server's own certificate under the alias of its host. False when the server cannot be
	 * reached or the trust store cannot be written.
	 */
	public static boolean retrieveAndStoreInJavaCerts(String url) {
		try {
			URL serverUrl = new URL(url);
			SSLContext context = SSLContext.getInstance("TLS");
			// The accepting trust manager lets the handshake finish for a certificate not yet in
			// the store, so that it can be read.
			context.init(null, new TrustManager[] { new AcceptingTrustManager() }, null);
			HttpsURLConnection connection = (HttpsURLConnection) serverUrl.openConnection();
			connection.setSSLSocketFactory(context.getSocketFactory());
			// The host name check is skipped for the same reason.
			connection.setHostnameVerifier((host, session) -> true);
			connection.connect();
			// Index 0 is the server's own certificate; the rest of the chain is not stored.
			Certificate[] chain = connection.getServerCertificates();
			connection.disconnect();

			File trustStore = new File(System.getProperty("javax.net.ssl.trustStore",
					System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts"));
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Load and store use the same password; a wrong one makes load throw, and the method
			// returns false.
			try (InputStream in = new FileInputStream(trustStore)) {
				keyStore.load(in, password);
			}
			// The alias is the host alone, so an earlier certificate under that host is replaced,
			// whatever the port.
			keyStore.setCertificateEntry(serverUrl.getHost(), chain[0]);
			// Opening the stream empties the file before store writes to it.
			try (OutputStream out = new FileOutputStream(trustStore)) {
				keyStore.store(out, password);
			}
			LOG.info("Stored the certificate of " + serverUrl.getHost() + " in " + trustStore);
			return true;
		} catch (Exception e) {
			LOG.error("Cannot store the certificate of " + url, e);
			return false;
		}
	}

	private static class AcceptingTrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
