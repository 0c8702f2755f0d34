/*
 * At level 1.5 the line display also extends JposServiceInstance from the JavaPOS loader, so
 * implementors must provide its methods as well.
 */
package com.alnolix.api.jpos.services;

import jpos.loader.JposServiceInstance;
import jpos.services.LineDisplayService15;

public interface IngenicoLineDisplayService15 extends IngenicoLineDisplayService14,
		JposServiceInstance, LineDisplayService15 {

	// No extended features

}
