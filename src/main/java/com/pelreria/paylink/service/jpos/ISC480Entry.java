/*
 * Builds the JavaPOS configuration entry for one iSC480 role chosen by deviceKey. It shares
 * productId 115 with the iSC350 entry and, like it, supports MSR, PP, LD and SC. Common connection
 * and path properties come first, then a switch adds role settings; the PP case carries PIN
 * timeouts and form files but no PINPadSystem. JposEntryFactory creates it when deviceId starts
 * with "iSC" and contains "480" but neither "350" nor "250".
 */
package com.pelreria.paylink.service.jpos;

import java.util.HashMap;
import java.util.Map;

import jpos.config.simple.SimpleEntry;

public class ISC480Entry extends SimpleEntry implements PayGuardianJposEntry {
	public static final String PRODUCT = "iSC480";
	/**
	 * Used only for productDescription; any key other than the four here gives null.
	 */
	public static final Map<String, String> DESCRIPTIONS = new HashMap<String, String>();
	
	static {
		DESCRIPTIONS.put("MSR", "Ingenico JavaPOS(TM) MSR Service for Telium iSC480 1000 ISO Magnetic Strip Readers");
		DESCRIPTIONS.put("PP", "Ingenico JavaPOS(TM) PINPad Service for Telium iSC480 Touch Screen");
		DESCRIPTIONS.put("LD", "Ingenico JavaPOS(TM) LineDisplay Service for Telium iSC480 Touch Screen");
		DESCRIPTIONS.put("SC", "Ingenico JavaPOS(TM) LineDisplay Service for Telium iSC480 Signature Capture");
	}
	
	public ISC480Entry(String sessionId, String deviceId, String deviceKey) {
		this.addProperty("productDescription", DESCRIPTIONS.get(deviceKey));
		this.addProperty("productName", IngenicoConstants.getProductName(ISC480Entry.PRODUCT));
		this.addProperty("ConfigPath", "./res/iSC480/");
		this.addProperty("productId", Integer.valueOf("115"));
		this.addProperty("portName", "HID0");
		this.addProperty("ipaddress", "192.168.000.106");
		this.addProperty("dataBits", "8");
		this.addProperty("port", Integer.valueOf("12000"));
		this.addProperty("backlight", Byte.valueOf("0"));
		this.addProperty("parity", "None");
		this.addProperty("flowControl", "Xon/Xoff");
		this.addProperty("stopBits", "1");
		this.addProperty("deviceBus", "HID");
		this.addProperty("baudRate", "115200");
		this.addProperty("retrieveFileDirectory", "C:\\logs");
		this.addProperty("dioproperites", "./res/dio.properties");
		this.addProperty("FireProgressEvent", "true");
		this.addProperty("serialNum", "");

		// A null deviceKey throws NullPointerException here at the latest; an unrecognised key
		// adds nothing beyond the common properties.
		switch (deviceKey) {
		case "MSR":
			this.addProperty("rfid", Integer.valueOf("1"));
			this.addProperty("msrscriptprops", "./res/msr.properties");
			this.addProperty("FireReaderSourceEvent", Boolean.TRUE);
			this.addProperty("emv", Integer.valueOf("1"));
			this.addProperty("msrBeep", Boolean.TRUE);
			this.addProperty("timeOut", Integer.valueOf("30000"));
			this.addProperty("MsrCardPrompt", "Insert, Tap, or Swipe Card");
			this.addProperty("EnableMsr", "CLESS800.K3Z");
			break;
		case "PP":
			this.addProperty("keyIndex", Byte.valueOf("0"));
			this.addProperty("timeOut", Integer.valueOf("30000"));
			// Byte.valueOf accepts only -128 to 127, so 120 fits; a larger value here would throw
			// NumberFormatException when the entry is built.
			this.addProperty("pinTimeout1", Byte.valueOf("120"));
			this.addProperty("pinTimeout2", Byte.valueOf("120"));
			this.addProperty("data", "DATA0520.PGZ");
			this.addProperty("pinform", "PINSC480.K3Z");
			break;
		case "LD":
			this.addProperty("linedisplay", "LDSC480.K3Z");
			this.addProperty("retrieveFileDirectory", "C:\\logs");
			this.addProperty("clearScreen", Boolean.FALSE);
			this.addProperty("attribute", Byte.valueOf("0"));
			this.addProperty("font", Byte.valueOf("2"));
			this.addProperty("timeOut", Integer.valueOf("30000"));
			break;
		case "SC":
			this.addProperty("optimize", Boolean.TRUE);
			this.addProperty("clearScreen", Boolean.FALSE);
			this.addProperty("sigTotal", Byte.valueOf("0"));
			// Names the same sigform file as the iSC350 entry's SC case.
			this.addProperty("sigform", "SIGSC350.K3Z");
			this.addProperty("sigStart", Byte.valueOf("0"));
			// Signature capture uses timeOut 100000, above the 30000 of the MSR, PP and LD roles.
			this.addProperty("timeOut", Integer.valueOf("100000"));
			this.addProperty("sigFormat", Byte.valueOf("0"));
			this.addProperty("JposSpec", Boolean.FALSE);
			this.addProperty("validateFile", Boolean.FALSE);
			break;
		}
	}
}
