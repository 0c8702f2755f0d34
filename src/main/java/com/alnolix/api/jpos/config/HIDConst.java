package com.alnolix.api.jpos.config;

/**
 * Names the single property an HID connection reads, with the port names it may take.
 */
public interface HIDConst {

	/** Configurable Prop : PortName */
	String HID_PORT_NAME_PROP_NAME = "portName";
	
	/** Possible props list */
	String[] HID_PROPS = { HID_PORT_NAME_PROP_NAME };
	
	
    /** HID0 HID port (default) */
    String HID_HID0 = "HID0";
    /** HID1 HID port */
    String HID_HID1 = "HID1";
    /** HID2 HID port */
    String HID_HID2 = "HID2";
	
    /**
     * Used when no portName is configured; HID0 is the default.
     */
    String DEFAULT_HID_PORT_NAME_VALUE = HID_HID0;
}
