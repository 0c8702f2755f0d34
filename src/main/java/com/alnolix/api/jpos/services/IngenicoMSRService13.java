/*
 * Adds the level 1.3 power reporting calls to the level 1.2 reader: a capability, a notify getter
 * and setter, and a state getter.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.MSRService13;

public interface IngenicoMSRService13 extends IngenicoMSRService12, MSRService13 {
	
	int getCapPowerReporting() throws JposException;

	int getPowerNotify() throws JposException;

	void setPowerNotify(int powerNotify) throws JposException;

	int getPowerState() throws JposException;

}
