/*
 * Joins IngenicoLineDisplayService111 with JavaPOS LineDisplayService112, so one implementation
 * satisfies both.
 */
package com.alnolix.api.jpos.services;

import jpos.services.LineDisplayService112;

public interface IngenicoLineDisplayService112 extends IngenicoLineDisplayService111, LineDisplayService112 {

	// No extended features

}
