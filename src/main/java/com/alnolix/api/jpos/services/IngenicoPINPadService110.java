/*
 * Adds one call at level 1.10, clearInputProperties, to the PIN pad service on top of
 * IngenicoPINPadService19.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.PINPadService110;

public interface IngenicoPINPadService110 extends IngenicoPINPadService19, PINPadService110 {

	void clearInputProperties() throws JposException;

}
