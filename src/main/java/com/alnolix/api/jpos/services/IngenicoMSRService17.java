/*
 * Level 1.7 adds an int overload of setDeviceEnabled and a directIO that takes a byte command and
 * byte data and returns DirectIOData instead of void.
 */
package com.alnolix.api.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;

import jpos.JposException;
import jpos.services.MSRService17;

public interface IngenicoMSRService17 extends IngenicoMSRService16, MSRService17 {

	/**
	 * An int overload next to the boolean setDeviceEnabled of the JavaPOS base service; callers
	 * must pick the one they mean by argument type.
	 */
	void setDeviceEnabled(int iParam) throws JposException;

	/**
	 * Performs device-specific operations.
	 */
    DirectIOData directIO(byte aCommand, byte[] aByteData) throws JposException;

}
