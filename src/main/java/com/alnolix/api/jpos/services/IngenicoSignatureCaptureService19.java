package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.SignatureCaptureService19;

/**
 * Interface for back end class of the SignatureCapture control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoSignatureCaptureService19 extends IngenicoSignatureCaptureService18, SignatureCaptureService19 {
	/**
	 * The firmware members appear at this level, and compareFirmwareVersion returns its result
	 * through the int array argument.
	 */
	public boolean getCapCompareFirmwareVersion() throws JposException;

	public boolean getCapUpdateFirmware() throws JposException;

	public void compareFirmwareVersion(String p0, int[] p1) throws JposException;

	public void updateFirmware(String p0) throws JposException;
}
