/*
 * Adds the level 1.8 statistics calls to the reader: two capability flags and reset, retrieve and
 * update operations.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.MSRService18;

public interface IngenicoMSRService18 extends IngenicoMSRService17, MSRService18 {

	boolean getCapStatisticsReporting() throws JposException;

	boolean getCapUpdateStatistics() throws JposException;

	void resetStatistics(String statisticsBuffer) throws JposException;

	/**
	 * Results come back through the String array argument.
	 */
	void retrieveStatistics(String[] arrayStatisticsBuffer) throws JposException;

	void updateStatistics(String statisticsBuffer) throws JposException;

}
