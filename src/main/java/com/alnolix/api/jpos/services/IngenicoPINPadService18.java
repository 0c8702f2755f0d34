package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.PINPadService18;

/**
 * Interface for back end class of the PINPad control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoPINPadService18 extends IngenicoPINPadService17, PINPadService18 {

	public boolean getCapStatisticsReporting() throws JposException;

	public boolean getCapUpdateStatistics() throws JposException;

	/**
	 * The statistics methods take their selection as strings, and retrieveStatistics returns its
	 * result through the array argument.
	 */
	public void resetStatistics(String p0) throws JposException;

	public void retrieveStatistics(String[] p0) throws JposException;

	public void updateStatistics(String p0) throws JposException;

}
