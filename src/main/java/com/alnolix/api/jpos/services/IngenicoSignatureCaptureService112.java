package com.alnolix.api.jpos.services;

import jpos.services.SignatureCaptureService112;

/**
 * Interface for back end class of the SignatureCapture control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoSignatureCaptureService112 extends IngenicoSignatureCaptureService111, SignatureCaptureService112 {

}
