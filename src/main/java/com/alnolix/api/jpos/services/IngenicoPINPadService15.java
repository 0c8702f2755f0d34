/*
 * Adds the version 1.5 members on top of the 1.4 contract and mixes in JposServiceInstance, the
 * jpos loader's interface for a service instance. New overloads return their results directly
 * instead of through an array argument. New getter and setter pairs cover track 4 data, the PIN
 * prompt and the format specifier, and each of the last two has a separate MAC variant.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.PINPadService15;

/**
 * Interface for back end class of the PINPad control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoPINPadService15 extends IngenicoPINPadService14, JposServiceInstance, PINPadService15 {

	/* --- Property getters --- */

	public byte[] getTrack4Data() throws JposException;

	public void setTrack4Data(byte[] p0) throws JposException;

	/* --- Method executors --- */
	public void enablePINEntry(int p0) throws JposException;

	public String computeMAC(int p0, int p1, String p2) throws JposException;

	public String computeMAC(int p0, String p1) throws JposException;

	/**
	 * Reports the verification outcome as a boolean, unlike the single-argument void form
	 * inherited from the 1.3 contract.
	 */
	public boolean verifyMAC(int p0, String p1, String p2) throws JposException;

	public boolean verifyAmount(int p0) throws JposException;

	public String getTerminalSerialNumber() throws JposException;

	public void setPINPrompt(String p0) throws JposException;

	public String getPINPrompt() throws JposException;

	public void setPINPromptMAC(String p0) throws JposException;

	public String getPINPromptMAC() throws JposException;

	public void setFormatSpecifier(String p0) throws JposException;

	public String getFormatSpecifier() throws JposException;

	public void setFormatSpecifierMAC(String p0) throws JposException;

	public String getFormatSpecifierMAC() throws JposException;

}
