/*
 * Picks the model-specific entry class from deviceId, then adds the properties every model shares:
 * logical name, service factory and class, vendor, category, JavaPOS version and product URL.
 * Returns null when deviceId matches no known model, so callers must check for null.
 */
package com.pelreria.paylink.service.jpos;

import jpos.config.JposEntry;

public class JposEntryFactory {
	public static JposEntry getEntry(String sessionId, String deviceId, String deviceKey) {
		JposEntry entry = null;
		
		// Matching is case-sensitive and uses contains, so "ipp320" matches nothing and yields
		// null; a null deviceId throws NullPointerException.
		if (deviceId.startsWith("iPP")) {
			if (deviceId.contains("320"))
				entry = new IPP320Entry(sessionId, deviceId, deviceKey);
			else if (deviceId.contains("350"))
				entry = new IPP350Entry(sessionId, deviceId, deviceKey);
		} else if (deviceId.startsWith("iSC")) {
			// Test order decides ties: an id containing both "350" and "250" becomes an
			// ISC350Entry.
			if (deviceId.contains("350"))
				entry = new ISC350Entry(sessionId, deviceId, deviceKey);
			else if (deviceId.contains("250"))
				entry = new ISC250Entry(sessionId, deviceId, deviceKey);
			else if (deviceId.contains("480"))
				entry = new ISC480Entry(sessionId, deviceId, deviceKey);
		}
		
		if (entry != null) {
			// For example, sessionId "s1", deviceId "iSC250" and deviceKey "MSR" give
			// "s1_iSC250_MSR".
			entry.addProperty("logicalName", sessionId + "_" + deviceId + "_" + deviceKey);
	    	entry.addProperty("serviceInstanceFactoryClass", IngenicoConstants.FACTORY_CLASS);
	    	entry.addProperty("serviceClass", IngenicoConstants.SERVICE_CLASSES.get(deviceKey));
	    	entry.addProperty("vendorName", IngenicoConstants.VENDOR_NAME);
	    	entry.addProperty("vendorURL", IngenicoConstants.VENDOR_URL);
	    	entry.addProperty("deviceCategory", IngenicoConstants.CATEGORIES.get(deviceKey));
	    	entry.addProperty("jposVersion", "1.13.100");
	    	entry.addProperty("productURL", IngenicoConstants.VENDOR_URL);
		}
		
		return entry;
	}
}
