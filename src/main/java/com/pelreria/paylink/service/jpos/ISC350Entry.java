/*
 * Builds the JavaPOS configuration entry for one iSC350 role (MSR, PP, LD or SC) selected by
 * deviceKey. Common properties, with productId 115 and a lowercase "./res/isc350/" ConfigPath, are
 * added first; a switch then adds each role's settings, and PP gets nothing beyond the common set.
 * FireProgressEvent is added per role inside the switch, so a PP entry lacks it. JposEntryFactory
 * builds this entry and adds the shared vendor and service properties.
 */
package com.pelreria.paylink.service.jpos;

import java.util.HashMap;
import java.util.Map;

import jpos.config.simple.SimpleEntry;

public class ISC350Entry extends SimpleEntry implements PayGuardianJposEntry {
	public static final String PRODUCT = "iSC350";
	/**
	 * Only productDescription comes from this map; the service class and category for each key are
	 * set by JposEntryFactory from IngenicoConstants.
	 */
	public static final Map<String, String> DESCRIPTIONS = new HashMap<String, String>();
	
	static {
		DESCRIPTIONS.put("MSR", "Ingenico JavaPOS(TM) MSR Service for Telium iSC350 1000 ISO Magnetic Strip Readers");
		DESCRIPTIONS.put("PP", "Ingenico JavaPOS(TM) PINPad Service for Telium iSC350 Touch Screen");
		DESCRIPTIONS.put("LD", "Ingenico JavaPOS(TM) LineDisplay Service for Telium iSC350 Touch Screen");
		DESCRIPTIONS.put("SC", "Ingenico JavaPOS(TM) LineDisplay Service for Telium iSC350 Signature Capture");
	}
	
	public ISC350Entry(String sessionId, String deviceId, String deviceKey) {
		this.addProperty("productDescription", DESCRIPTIONS.get(deviceKey));
		this.addProperty("productName", IngenicoConstants.getProductName(ISC350Entry.PRODUCT));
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
		this.addProperty("productId", Integer.valueOf("115"));
		this.addProperty("retrieveFileDirectory", "C:\\logs");
		this.addProperty("dioproperites", "./res/dio.properties");
		this.addProperty("ConfigPath", "./res/isc350/");
		this.addProperty("serialNum", "");

		// A null deviceKey throws NullPointerException here at the latest; unrecognised keys add
		// nothing beyond the common properties.
		switch (deviceKey) {
		case "MSR":
			this.addProperty("rfid", Integer.valueOf("1"));
			this.addProperty("msrscriptprops", "./res/msr.properties");
			this.addProperty("FireReaderSourceEvent", Boolean.TRUE);
			this.addProperty("emv", Integer.valueOf("1"));
			this.addProperty("msrBeep", Boolean.TRUE);
			this.addProperty("timeOut", Integer.valueOf("30000"));
			this.addProperty("MsrCardPrompt", "Insert, Tap, or Swipe Card");
			// EnableMsr names a SWIPE file here, where the iSC250 and iSC480 MSR cases name CLESS
			// files.
			this.addProperty("EnableMsr", "SWIPE640.K3Z");
			this.addProperty("FireProgressEvent", "true");
			this.addProperty("FireReaderSourceEvent", "true");
			break;
		case "PP":
			break;
		case "LD":
			this.addProperty("linedisplay", "LDSC350.K3Z");
			this.addProperty("retrieveFileDirectory", "C:\\logs");
			this.addProperty("clearScreen", Boolean.FALSE);
			this.addProperty("attribute", Byte.valueOf("0"));
			this.addProperty("font", Byte.valueOf("2"));
			this.addProperty("timeOut", Integer.valueOf("30000"));
			this.addProperty("FireProgressEvent", "true");
			break;
		case "SC":
			this.addProperty("optimize", Boolean.TRUE);
			this.addProperty("clearScreen", Boolean.FALSE);
			this.addProperty("sigTotal", Byte.valueOf("0"));
			this.addProperty("sigform", "SIGSC350.K3Z");
			this.addProperty("sigStart", Byte.valueOf("0"));
			// Signature capture uses timeOut 100000, against 30000 for MSR and LD.
			this.addProperty("timeOut", Integer.valueOf("100000"));
			this.addProperty("sigFormat", Byte.valueOf("0"));
			this.addProperty("FireProgressEvent", "true");
			this.addProperty("JposSpec", Boolean.FALSE);
			this.addProperty("validateFile", Boolean.FALSE);
			break;
		}
	}
}
