package com.alnolix.api.jpos.services;

import jpos.services.MSRService16;

/**
 * Adds nothing; it only lines up with MSRService16.
 */
public interface IngenicoMSRService16 extends IngenicoMSRService15, MSRService16 {

	// No ingenico specific methods

}
