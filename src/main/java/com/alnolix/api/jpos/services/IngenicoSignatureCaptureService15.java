package com.alnolix.api.jpos.services;

import jpos.loader.JposServiceInstance;
import jpos.services.SignatureCaptureService15;

/**
 * Interface for back end class of the SignatureCapture control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoSignatureCaptureService15 extends IngenicoSignatureCaptureService14, JposServiceInstance, SignatureCaptureService15 {

}
