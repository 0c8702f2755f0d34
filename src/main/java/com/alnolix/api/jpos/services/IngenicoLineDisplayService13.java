/*
 * Adds the level 1.3 power reporting calls to the level 1.2 line display: a capability query, a
 * notify setting with getter and setter, and a state getter.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.LineDisplayService13;

public interface IngenicoLineDisplayService13 extends IngenicoLineDisplayService12, LineDisplayService13 {

	int getCapPowerReporting() throws JposException;

	int getPowerNotify() throws JposException;

	void setPowerNotify(int powerNotify) throws JposException;

	int getPowerState() throws JposException;

}
