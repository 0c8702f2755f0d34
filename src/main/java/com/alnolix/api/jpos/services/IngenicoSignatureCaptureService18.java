package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.SignatureCaptureService18;

/**
 * Interface for back end class of the SignatureCapture control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoSignatureCaptureService18 extends IngenicoSignatureCaptureService17, SignatureCaptureService18 {
	/**
	 * The statistics members appear at this level, matching the PINPad 1.8 interface.
	 */
	public boolean getCapStatisticsReporting() throws JposException;

	public boolean getCapUpdateStatistics() throws JposException;

	public void resetStatistics(String p0) throws JposException;

	public void retrieveStatistics(String[] p0) throws JposException;

	public void updateStatistics(String p0) throws JposException;
}
