package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.PINPadService17;

/**
 * Interface for back end class of the PINPad control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoPINPadService17 extends IngenicoPINPadService16, PINPadService17 {

	/**
	 * Takes the application variables as a single string.
	 */
	public void updateAppVars(String p0) throws JposException;

}
