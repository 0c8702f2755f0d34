package com.alnolix.api.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;

import jpos.JposException;
import jpos.services.SignatureCaptureService113;

/**
 * Interface for back end class of the SignatureCapture control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoSignatureCaptureService113 extends IngenicoSignatureCaptureService112, SignatureCaptureService113 {

	/**
	 * Returns the device's reply as a DirectIOData object rather than only through the Object
	 * argument.
	 */
	public DirectIOData directIO(int p0, int p1, Object p2) throws JposException;
}
