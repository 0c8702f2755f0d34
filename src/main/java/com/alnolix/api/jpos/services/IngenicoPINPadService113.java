package com.alnolix.api.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;

import jpos.JposException;
import jpos.services.PINPadService113;

/**
 * Adds a directIO that returns DirectIOData alongside the base directIO.
 */
public interface IngenicoPINPadService113 extends IngenicoPINPadService112, PINPadService113 {
	/**
	 * Performs direct communication between an application and a service.
	 */
	DirectIOData directIO (int command, int number, Object object) throws JposException; 
	
}
