package com.alnolix.api.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;

import jpos.JposException;
import jpos.services.MSRService113;

/**
 * directIO returns a DirectIOData result alongside the base directIO.
 */
public interface IngenicoMSRService113 extends IngenicoMSRService112, MSRService113 {

	/**
	 * Performs direct communication between an application and a Service.
	 */
	DirectIOData directIO(int command, int data, Object object) throws JposException;

}
