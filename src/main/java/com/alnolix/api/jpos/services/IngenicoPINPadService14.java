package com.alnolix.api.jpos.services;

import jpos.services.PINPadService14;

/**
 * Interface for back end class of the PINPad control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoPINPadService14 extends IngenicoPINPadService13, PINPadService14 {

}
