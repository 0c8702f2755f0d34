/*
 * Holds the shared vendor values and per-deviceKey lookup tables that JposEntryFactory copies into
 * every entry, plus the product-name builder each model entry calls.
 */
package com.pelreria.paylink.service.jpos;

import java.util.HashMap;
import java.util.Map;

public class IngenicoConstants {
	public static final String FACTORY_CLASS = "com.alnolix.jpos.services.IngenicoServiceInstanceFactory";
	public static final String VENDOR_NAME = "Ingenico";
	public static final String VENDOR_URL = "http://www.ingenico-us.com";
	/**
	 * SERVICE_CLASSES and CATEGORIES both use the role keys "MSR", "PP", "LD" and "SC"; get
	 * returns null for any other key.
	 */
	public static final Map<String, String> SERVICE_CLASSES = new HashMap<String, String>();
	public static final Map<String, String> CATEGORIES;
	
	static {
		SERVICE_CLASSES.put("MSR", "com.alnolix.jpos.services.telium.MSRService");
		SERVICE_CLASSES.put("PP", "com.alnolix.jpos.services.telium.PINPadService");
		SERVICE_CLASSES.put("LD", "com.alnolix.jpos.services.telium.LineDisplayService");
		SERVICE_CLASSES.put("SC", "com.alnolix.jpos.services.telium.SignatureCaptureService");
	}
	
	static {
		// CATEGORIES is final, so it must be assigned exactly once, in this static block.
		CATEGORIES = new HashMap<String, String>();
		CATEGORIES.put("LD", "LineDisplay");
		CATEGORIES.put("MSR", "MSR");
		CATEGORIES.put("PP", "PINPad");
		CATEGORIES.put("SC", "SignatureCapture");
	}
	
	/**
	 * Appends the product code after a fixed prefix, so "iSC250" becomes the prefix followed by
	 * "iSC250".
	 */
	public static final String getProductName(String product) {
		return "Ingenico JavaPOS for Telium " + product;
	}
}
