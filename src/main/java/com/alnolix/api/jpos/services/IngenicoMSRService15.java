/*
 * At level 1.5 the reader also extends JposServiceInstance. It adds track 4 data and a
 * transmit-sentinels capability with its getter and setter.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.MSRService15;

public interface IngenicoMSRService15 extends IngenicoMSRService14, JposServiceInstance, MSRService15 {

	boolean getCapTransmitSentinels() throws JposException;

	byte[] getTrack4Data() throws JposException;

	boolean getTransmitSentinels() throws JposException;

	void setTransmitSentinels(boolean transmitSentinels) throws JposException;

}
