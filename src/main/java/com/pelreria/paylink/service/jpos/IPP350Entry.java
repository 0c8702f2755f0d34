/*
 * Builds the JavaPOS configuration entry for one iPP350 role named by deviceKey. Common connection
 * and file-path properties go in first, including a productId of 114 that the iPP320 entry lacks.
 * An if/else chain then adds MSR or LD settings, while "PP" and any other key keep only the common
 * set. JposEntryFactory selects this class and adds the shared vendor and service properties
 * afterwards.
 */
package com.pelreria.paylink.service.jpos;

import java.util.HashMap;
import java.util.Map;

import jpos.config.simple.SimpleEntry;

public class IPP350Entry extends SimpleEntry implements PayGuardianJposEntry {
	public static final String PRODUCT = "iPP350";
	/**
	 * Covers MSR, PP and LD; lookups for other keys return null.
	 */
	public static final Map<String, String> DESCRIPTIONS = new HashMap<String, String>();
	
	static {
		DESCRIPTIONS.put("MSR", "Ingenico JavaPOS(TM) MSR Service for Telium iPP350 1000 ISO Magnetic Strip Readers");
		DESCRIPTIONS.put("PP", "Ingenico JavaPOS(TM) PINPad Service for Telium iPP350 Touch Screen");
		DESCRIPTIONS.put("LD", "Ingenico JavaPOS(TM) LineDisplay Service for Telium iPP350 Touch Screen");
	}
	
	public IPP350Entry(String sessionId, String deviceId, String deviceKey) {
		this.addProperty("productDescription", DESCRIPTIONS.get(deviceKey));
		this.addProperty("productName", IngenicoConstants.getProductName(IPP350Entry.PRODUCT));
		this.addProperty("ConfigPath", "./res/iPP350/");
		this.addProperty("productId", Integer.valueOf("114"));
		this.addProperty("portName", "HID0");
		this.addProperty("ipaddress", "192.168.000.106");
		this.addProperty("dataBits", "8");
		this.addProperty("port", Integer.valueOf("12000"));
		this.addProperty("backlight", Byte.valueOf("0"));
		this.addProperty("parity", "none");
		this.addProperty("flowControl", "Xon/Xoff");
		this.addProperty("stopBits", "1");
		this.addProperty("deviceBus", "HID");
		this.addProperty("baudRate", "115200");
		this.addProperty("retrieveFileDirectory", "C:\\logs");
		this.addProperty("dioproperites", "./res/dio.properties");
		this.addProperty("serialNum", "");

		// equals is called on deviceKey, so a null key throws NullPointerException here; unlike
		// the iPP320, MSR sets rfid to 1 and adds ClessMode and FireReaderSourceEvent.
		if (deviceKey.equals("MSR")) {
			this.addProperty("rfid", Integer.valueOf("1"));
			this.addProperty("ClessMode", Integer.valueOf("9"));
			this.addProperty("FireReaderSourceEvent", Boolean.TRUE);
			this.addProperty("emv", Integer.valueOf("1"));
			this.addProperty("msrBeep", Boolean.TRUE);
			this.addProperty("timeOut", Integer.valueOf("30000"));
			this.addProperty("MsrCardPrompt", "Insert, Tap, or Swipe Card");
			this.addProperty("EnableMsr", "CLESS480.K3Z");
			this.addProperty("FireProgressEvent", "true");
		} else if (deviceKey.equals("LD")) {
			this.addProperty("linedisplay", "LDPP350.K3Z");
			this.addProperty("retrieveFileDirectory", "C:\\logs");
			this.addProperty("clearScreen", Boolean.FALSE);
			this.addProperty("attribute", Byte.valueOf("0"));
			this.addProperty("font", Byte.valueOf("2"));
			this.addProperty("timeOut", Integer.valueOf("30000"));
			// FireProgressEvent is added per role rather than among the common properties, so a PP
			// entry from this class has none.
			this.addProperty("FireProgressEvent", "true");
		} 
	}
}
