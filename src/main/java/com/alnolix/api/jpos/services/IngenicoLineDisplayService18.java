/*
 * Adds the level 1.8 statistics calls to the line display: two capability flags and reset,
 * retrieve and update operations.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.LineDisplayService18;

public interface IngenicoLineDisplayService18 extends IngenicoLineDisplayService17, LineDisplayService18 {

	boolean getCapStatisticsReporting() throws JposException;

	boolean getCapUpdateStatistics() throws JposException;

	void resetStatistics(String statisticsBuffer) throws JposException;

	/**
	 * Results come back through the String array argument, since the method returns nothing.
	 */
	void retrieveStatistics(String[] arrayStatisticsBuffer) throws JposException;

	void updateStatistics(String statisticsBuffer) throws JposException;

}
