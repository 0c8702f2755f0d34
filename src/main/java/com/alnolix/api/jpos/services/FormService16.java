package com.alnolix.api.jpos.services;

/**
 * Methods a FormService 1.6 offers. The Service Developer 
 * must implement these methods when implementing a FormService 1.6.
 */

public interface FormService16 extends FormService15
{
	
}
