package com.alnolix.api.jpos.services;

import jpos.services.PINPadService16;

/**
 * Interface for back end class of the PINPad control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoPINPadService16 extends IngenicoPINPadService15, PINPadService16 {

}
