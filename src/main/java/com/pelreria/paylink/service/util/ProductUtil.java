/*
 * Finds the server port in the jetty.port system property, falls back to 8443, and builds an HTTPS
 * base URL from it. Both methods repeat the same lookup and share the cached jettyPort. A
 * non-empty property value is cached on the first read, but the default is never cached, so the
 * property is read again on each call until it holds a value.
 */
package com.pelreria.paylink.service.util;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @category ProductUtil. This class contains product specific constants/logic such as the port number and base URL.
 *
 */
public class ProductUtil {

	private static final Logger LOG = LoggerFactory.getLogger(ProductUtil.class);

	private static final String JETTY_PORT_KEY = "jetty.port";

	private static final String DEFAULT_JETTY_PORT = "8443";

	/**
	 * Stays null until a non-empty jetty.port value is seen; once set, later changes to the
	 * property are ignored by both methods.
	 */
	private static String jettyPort;

	public static String getPort() {
		String portNumber = null;
		if (jettyPort == null) {
			portNumber = System.getProperty(JETTY_PORT_KEY);
			// isEmpty treats both a missing (null) and a blank-length property as absent, and
			// sends either to the uncached default.
			if (StringUtils.isEmpty(portNumber)) {
				LOG.warn("Jetty port number not found from enviroment variable. So returning default port number: {}", DEFAULT_JETTY_PORT);
				portNumber = DEFAULT_JETTY_PORT;
			} else {
				jettyPort = portNumber;
			}

		} else {
			portNumber = jettyPort;
		}
		return portNumber;
	}

	public static String getBaseURL() {
		String portNumber = null;
		if (jettyPort == null) {
			portNumber = System.getProperty(JETTY_PORT_KEY);
			if (StringUtils.isEmpty(portNumber)) {
				LOG.warn("Jetty port number not found from enviroment variable. So returning default port number: {}", DEFAULT_JETTY_PORT);
				portNumber = DEFAULT_JETTY_PORT;
			} else {
				jettyPort = portNumber;
			}
		} else {
			portNumber = jettyPort;
		}
		LOG.debug("Base url returning with port number: {}", portNumber);
		// The port is placed after a colon and a trailing slash is added, so the default case ends
		// in ":8443/".
		return "https://gateway.example:" +  portNumber + "/";
	}

}
