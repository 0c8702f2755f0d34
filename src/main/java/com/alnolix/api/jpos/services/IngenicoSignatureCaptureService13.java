package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.SignatureCaptureService13;

/**
 * Interface for back end class of the SignatureCapture control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */

public interface IngenicoSignatureCaptureService13 extends IngenicoSignatureCaptureService12, SignatureCaptureService13 {

	/**
	 * Power reporting appears first at this level of the interface chain.
	 */
	public int getCapPowerReporting() throws JposException;

	public int getPowerNotify() throws JposException;

	public void setPowerNotify(int p0) throws JposException;

	public int getPowerState() throws JposException;

}
