/*
 * Links IngenicoMSRService13 with JavaPOS MSRService14; this level adds no methods.
 */
package com.alnolix.api.jpos.services;

import jpos.services.MSRService14;

public interface IngenicoMSRService14 extends IngenicoMSRService13, MSRService14 {

	// No extended features

}
