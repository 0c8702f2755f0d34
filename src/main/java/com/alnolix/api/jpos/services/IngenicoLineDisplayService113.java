package com.alnolix.api.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;

import jpos.JposException;
import jpos.services.LineDisplayService113;

/**
 * directIO returns a DirectIOData result and does not depend only on the in/out parameters of the
 * base directIO.
 */
public interface IngenicoLineDisplayService113 extends IngenicoLineDisplayService112, LineDisplayService113 {

	/**
	 * Performs direct communication between an application and a Service.
	 */
	DirectIOData directIO (int command, int data, Object object) throws JposException;

}
