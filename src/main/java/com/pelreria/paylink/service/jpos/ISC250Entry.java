/*
 * Builds the JavaPOS configuration entry for one iSC250 role (stripe reader, PIN pad, line display
 * or signature capture), picked by deviceKey. Shared connection, path and event properties, with
 * productId 116, are added first, then a switch adds each role's own properties. Of the five entry
 * classes, this is the only one whose PP case sets PINPadSystem. JposEntryFactory creates it and
 * then adds logical name, service class and vendor properties.
 */
package com.pelreria.paylink.service.jpos;

import java.util.HashMap;
import java.util.Map;

import jpos.config.simple.SimpleEntry;

public class ISC250Entry extends SimpleEntry implements PayGuardianJposEntry {
	public static final String PRODUCT = "iSC250";
	/**
	 * Four keys, including "SC"; lookups for any other key return null.
	 */
	public static final Map<String, String> DESCRIPTIONS = new HashMap<String, String>();
	
	static {
		DESCRIPTIONS.put("MSR", "Ingenico JavaPOS(TM) MSR Service for Telium iSC250 ISO Magnetic Strip Readers");
		DESCRIPTIONS.put("PP", "Ingenico JavaPOS(TM) PINPad Service for Telium iSC250 Pin Pad");
		DESCRIPTIONS.put("LD", "Ingenico JavaPOS(TM) LineDisplay Service for Telium iSC250 Line Display");
		DESCRIPTIONS.put("SC", "Ingenico JavaPOS(TM) SigCap Service for Telium iSC250 Signature Capture");
	}
	
	public ISC250Entry(String sessionId, String deviceId, String deviceKey) {
		this.addProperty("productDescription", DESCRIPTIONS.get(deviceKey));
		this.addProperty("productName", IngenicoConstants.getProductName(ISC250Entry.PRODUCT));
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
		this.addProperty("productId", Integer.valueOf("116"));
		this.addProperty("retrieveFileDirectory", "C:\\logs");
		this.addProperty("dioproperties", "./res/dio.properties");
		this.addProperty("ConfigPath", "./res/iSC250/");
		this.addProperty("serialNum", "");
		this.addProperty("FireProgressEvent", "true");

		// A null deviceKey throws NullPointerException here at the latest; an unrecognised key
		// matches no case and adds nothing more.
		switch (deviceKey) {
		case "MSR":
			this.addProperty("rfid", Integer.valueOf("1"));
			this.addProperty("msrscriptprops", "./res/msr.properties");
			this.addProperty("FireReaderSourceEvent", Boolean.TRUE);
			this.addProperty("emv", Integer.valueOf("1"));
			this.addProperty("msrBeep", Boolean.TRUE);
			this.addProperty("timeOut", Integer.valueOf("30000"));
			this.addProperty("MsrCardPrompt", "Insert, Tap, or Swipe Card");
			this.addProperty("EnableMsr", "CLESS480.K3Z");
			break;
		case "PP":
			this.addProperty("keyIndex", Byte.valueOf("0"));
			this.addProperty("PINPadSystem", "DUKPT");
			this.addProperty("timeOut", Integer.valueOf("30000"));
			// Byte.valueOf accepts only -128 to 127, so 120 fits; a value such as 200 would throw
			// NumberFormatException while the entry is being built.
			this.addProperty("pinTimeout1", Byte.valueOf("120"));
			this.addProperty("pinTimeout2", Byte.valueOf("120"));
			this.addProperty("data", "DATA0520.PGZ");
			this.addProperty("pinform", "PINSC250.K3Z");
			break;
		case "LD":
			this.addProperty("linedisplay", "LDSC250.K3Z");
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
			this.addProperty("sigform", "SIGSC250.K3Z");
			this.addProperty("sigStart", Byte.valueOf("0"));
			// Signature capture gets timeOut 100000, larger than the 30000 the MSR, PP and LD
			// roles use.
			this.addProperty("timeOut", Integer.valueOf("100000"));
			this.addProperty("sigFormat", Byte.valueOf("0"));
			this.addProperty("JposSpec", Boolean.FALSE);
			this.addProperty("validateFile", Boolean.FALSE);
			break;
		}
	}
}
