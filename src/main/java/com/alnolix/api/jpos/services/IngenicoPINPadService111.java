/*
 * Joins IngenicoPINPadService110 with JavaPOS PINPadService111, so one implementation satisfies
 * both.
 */
package com.alnolix.api.jpos.services;

import jpos.services.PINPadService111;

public interface IngenicoPINPadService111 extends IngenicoPINPadService110, PINPadService111 {

	// No extended features
	
}
