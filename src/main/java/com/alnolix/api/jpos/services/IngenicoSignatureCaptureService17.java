package com.alnolix.api.jpos.services;

import jpos.services.SignatureCaptureService17;

/**
 * Interface for back end class of the SignatureCapture control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoSignatureCaptureService17 extends IngenicoSignatureCaptureService16, SignatureCaptureService17 {

}
