/*
 * Links IngenicoLineDisplayService13 with JavaPOS LineDisplayService14; this level adds no
 * methods.
 */
package com.alnolix.api.jpos.services;

import jpos.services.LineDisplayService14;

public interface IngenicoLineDisplayService14 extends IngenicoLineDisplayService13, LineDisplayService14 {

	// No extended features

}
