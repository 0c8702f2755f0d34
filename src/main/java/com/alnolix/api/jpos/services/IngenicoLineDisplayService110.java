/*
 * Joins IngenicoLineDisplayService19 with JavaPOS LineDisplayService110, so one implementation
 * satisfies both.
 */
package com.alnolix.api.jpos.services;

import jpos.services.LineDisplayService110;

public interface IngenicoLineDisplayService110 extends IngenicoLineDisplayService19, LineDisplayService110 {

	// No extended features

}
