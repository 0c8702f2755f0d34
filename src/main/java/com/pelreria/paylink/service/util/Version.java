/*
 * Builds the product version string from JVM system properties: a web or desktop prefix, then "v"
 * and the pg.version value read once at class load.
 */
package com.pelreria.paylink.service.util;

public class Version {

	public static final String WEB_PREFIX = "PGW";
	public static final String DESKTOP_PREFIX = "PGD";
	public static final String TERMINAL_SERVICES_PREFIX = "PGTS";
	public static final String VERSION = System.getProperty("pg.version");
	/**
	 * Return the version of the payment gateway
	 */
	public static String getVersion() {
		final StringBuilder productVersion = new StringBuilder();
		// Only "true", in any letter case, selects the web prefix. If pg.version is unset, the
		// result is, for example, "PGDvnull".
		if ("true".equalsIgnoreCase(System.getProperty("jnlp.pg.web"))) { 
			productVersion.append(WEB_PREFIX);
		} else {
			productVersion.append(DESKTOP_PREFIX);
		}
		productVersion.append("v");
		productVersion.append(VERSION);
		return productVersion.toString();
	}
}
