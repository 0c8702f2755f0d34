/*
 * Adds the level 1.10 track writing calls to the magnetic stripe reader service on top of
 * IngenicoMSRService19 and JavaPOS MSRService110.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.MSRService110;

public interface IngenicoMSRService110 extends IngenicoMSRService19, MSRService110 {

	int getCapWritableTracks() throws JposException;

	int getEncodingMaxLength() throws JposException;

	int getTracksToWrite() throws JposException;

	void setTracksToWrite(int tracksToWrite) throws JposException;

	void clearInputProperties() throws JposException;

	/**
	 * Takes an array of byte arrays plus an int timeout and returns nothing.
	 */
	void writeTracks(byte[][] data, int timeout) throws JposException;

}
