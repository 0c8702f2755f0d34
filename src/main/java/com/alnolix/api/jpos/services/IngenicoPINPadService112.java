/*
 * Joins IngenicoPINPadService111 with JavaPOS PINPadService112, so one implementation satisfies
 * both.
 */
package com.alnolix.api.jpos.services;

import jpos.services.PINPadService112;

public interface IngenicoPINPadService112 extends IngenicoPINPadService111, PINPadService112 {

	// No extended features

}
