package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.SignatureCaptureService110;

/**
 * Interface for back end class of the SignatureCapture control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoSignatureCaptureService110 extends IngenicoSignatureCaptureService19, SignatureCaptureService110 {

	/**
	 * Added at this level, apart from clearInput, which is inherited from the 1.2 interface.
	 */
	public void clearInputProperties() throws JposException;
}
