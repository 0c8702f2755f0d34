/*
 * Adds the level 1.9 firmware calls to the reader: two capability flags, a comparison and an
 * update.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.MSRService19;

public interface IngenicoMSRService19 extends IngenicoMSRService18, MSRService19 {

	boolean getCapCompareFirmwareVersion() throws JposException;

	boolean getCapUpdateFirmware() throws JposException;

	/**
	 * The comparison result is written into the int array argument.
	 */
	void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException;

	void updateFirmware(String firmwareFileName) throws JposException;

}
