/*
 * Joins IngenicoMSRService110 with JavaPOS MSRService111, so one implementation satisfies both.
 */
package com.alnolix.api.jpos.services;

import jpos.services.MSRService111;

public interface IngenicoMSRService111 extends IngenicoMSRService110, MSRService111 {

	// No extended features

}
