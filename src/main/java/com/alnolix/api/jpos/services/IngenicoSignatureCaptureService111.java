package com.alnolix.api.jpos.services;

import jpos.services.SignatureCaptureService111;

/**
 * Interface for back end class of the SignatureCapture control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoSignatureCaptureService111 extends IngenicoSignatureCaptureService110, SignatureCaptureService111 {}
