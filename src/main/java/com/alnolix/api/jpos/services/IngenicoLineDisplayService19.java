/*
 * Adds the level 1.9 firmware calls to the line display: two capability flags, a version
 * comparison and an update.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.LineDisplayService19;

public interface IngenicoLineDisplayService19 extends IngenicoLineDisplayService18, LineDisplayService19 {

	boolean getCapCompareFirmwareVersion() throws JposException;

	boolean getCapUpdateFirmware() throws JposException;

	/**
	 * The outcome is written into the int array argument, so callers must allocate it before the
	 * call.
	 */
	void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException;

	void updateFirmware(String firmwareFileName) throws JposException;

}
