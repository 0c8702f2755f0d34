package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.PINPadService19;

/**
 * Interface for back end class of the PINPad control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoPINPadService19 extends IngenicoPINPadService18, PINPadService19 {

	public boolean getCapCompareFirmwareVersion() throws JposException;

	public boolean getCapUpdateFirmware() throws JposException;

	/**
	 * The comparison result comes back through the int array argument, since the method returns
	 * void.
	 */
	public void compareFirmwareVersion(String p0, int[] p1) throws JposException;

	public void updateFirmware(String p0) throws JposException;
}
