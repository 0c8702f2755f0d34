/*
 * Joins IngenicoLineDisplayService110 with JavaPOS LineDisplayService111, so one implementation
 * satisfies both.
 */
package com.alnolix.api.jpos.services;

import jpos.services.LineDisplayService111;

public interface IngenicoLineDisplayService111 extends IngenicoLineDisplayService110, LineDisplayService111 {

	// No extended features
	
}
