/*
 * Builds the JavaPOS configuration entry for one iPP320 role, picked by deviceKey ("MSR", "PP" or
 * "LD"). The constructor first adds the connection, file-path and event properties shared by every
 * role, then a switch adds that role's own settings. JposEntryFactory picks this class and
 * afterwards adds the logical name, service class and vendor properties.
 */
package com.pelreria.paylink.service.jpos;

import java.util.HashMap;
import java.util.Map;

import jpos.config.simple.SimpleEntry;

public class IPP320Entry extends SimpleEntry implements PayGuardianJposEntry {
	public static final String PRODUCT = "iPP320";
	/**
	 * Keyed by deviceKey; get returns null for any other key, so such a key leaves
	 * productDescription null.
	 */
	public static final Map<String, String> DESCRIPTIONS = new HashMap<String, String>();
	
	static {
		DESCRIPTIONS.put("MSR", "Ingenico JavaPOS(TM) MSR Service for Telium iPP320 1000 ISO Magnetic Strip Readers");
		DESCRIPTIONS.put("PP", "Ingenico JavaPOS(TM) PINPad Service for Telium iPP320 Touch Screen");
		DESCRIPTIONS.put("LD", "Ingenico JavaPOS(TM) LineDisplay Service for Telium iPP320 Touch Screen");
	}
	
	public IPP320Entry(String sessionId, String deviceId, String deviceKey) {
		this.addProperty("productDescription", DESCRIPTIONS.get(deviceKey));
		this.addProperty("productName", IngenicoConstants.getProductName(IPP320Entry.PRODUCT));
		this.addProperty("portName", "HID0");
		this.addProperty("ipaddress", "192.168.000.106");
		this.addProperty("dataBits", "8");
		this.addProperty("retrieveFileDirectory", "C:\\");
		this.addProperty("dioproperites", "./res/dio.properties");
		this.addProperty("port", Integer.valueOf("12000"));
		this.addProperty("backlight", Byte.valueOf("0"));
		this.addProperty("parity", "None");
		this.addProperty("flowControl", "None");
		this.addProperty("stopBits", "1");
		this.addProperty("deviceBus", "HID");
		this.addProperty("baudRate", "115200");
		this.addProperty("configlog", "./res/configlog.xml");
		this.addProperty("ConfigPath", "./res/iPP320/");
		this.addProperty("FireProgressEvent", Boolean.TRUE);

		// A null deviceKey throws NullPointerException here at the latest; "PP" and any
		// unrecognised key add nothing beyond the common properties above.
		switch (deviceKey) {
		case "MSR":
			this.addProperty("rfid", Integer.valueOf("0"));
			this.addProperty("emv", Integer.valueOf("1"));
			this.addProperty("msrBeep", Boolean.TRUE);
			// MSR and LD both use a timeOut of 30000, while a PP entry from this class has no
			// timeOut at all.
			this.addProperty("timeOut", Integer.valueOf("30000"));
			this.addProperty("MsrCardPrompt", "Insert, Tap, or Swipe Card");
			this.addProperty("EnableMsr", "CLESS128.K3Z");
			break;
		case "PP":
			break;
		case "LD":
			this.addProperty("linedisplay", "LDPP320.K3Z");
			this.addProperty("attribute", Byte.valueOf("0"));
			this.addProperty("font", Byte.valueOf("2"));
			this.addProperty("timeOut", Integer.valueOf("30000"));
			this.addProperty("clearScreen", Boolean.FALSE);
			break;
		}
	}

}
