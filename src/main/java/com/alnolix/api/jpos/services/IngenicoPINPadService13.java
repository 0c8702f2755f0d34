/*
 * Declares the version 1.3 back-end contract of a PIN pad service: capability getters, property
 * getters with setters for the writable properties, and the device method executors, each of which
 * can fail with JposException. Extending both BaseService and the jpos library's PINPadService13
 * lets one implementing class act as this package's base and as the library's version 1.3 service.
 * The higher-numbered PIN pad interfaces in this package each extend the one before.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.BaseService;
import jpos.services.PINPadService13;

/**
 * Interface for the back end class of the PINPad control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoPINPadService13 extends BaseService, PINPadService13 {

	/* --- Property getters --- */
	public int getCapDisplay() throws JposException;

	public int getCapLanguage() throws JposException;

	public boolean getCapKeyboard() throws JposException;

	public boolean getCapMACCalculation() throws JposException;

	public int getCapPowerReporting() throws JposException;

	public boolean getCapTone() throws JposException;

	public String getAccountNumber() throws JposException;

	public void setAccountNumber(String p0) throws JposException;

	/**
	 * Read-only here: no setter is declared, as with EncryptedPIN, DataCount, PINEntryEnabled,
	 * PowerState and the capability values.
	 */
	public String getAdditionalSecurityInformation() throws JposException;

	/**
	 * Amount is a long; in JavaPOS, currency values carry four implied decimal places, so 1250000
	 * stands for 125.00.
	 */
	public long getAmount() throws JposException;

	public void setAmount(long p0) throws JposException;

	public String getAvailableLanguagesList() throws JposException;

	public String getAvailablePromptsList() throws JposException;

	public int getDataCount() throws JposException;

	public boolean getDataEventEnabled() throws JposException;

	public void setDataEventEnabled(boolean p0) throws JposException;

	public String getEncryptedPIN() throws JposException;

	public int getMaximumPINLength() throws JposException;

	public void setMaximumPINLength(int p0) throws JposException;

	public String getMerchantID() throws JposException;

	public void setMerchantID(String p0) throws JposException;

	public int getMinimumPINLength() throws JposException;

	public void setMinimumPINLength(int p0) throws JposException;

	public boolean getPINEntryEnabled() throws JposException;

	public int getPowerNotify() throws JposException;

	public void setPowerNotify(int p0) throws JposException;

	public int getPowerState() throws JposException;

	public int getPrompt() throws JposException;

	public void setPrompt(int p0) throws JposException;

	public String getPromptLanguage() throws JposException;

	public void setPromptLanguage(String p0) throws JposException;

	public String getTerminalID() throws JposException;

	public void setTerminalID(String p0) throws JposException;

	/**
	 * Track data travels as raw byte arrays rather than strings, and each track has its own getter
	 * and setter.
	 */
	public byte[] getTrack1Data() throws JposException;

	public void setTrack1Data(byte[] p0) throws JposException;

	public byte[] getTrack2Data() throws JposException;

	public void setTrack2Data(byte[] p0) throws JposException;

	public byte[] getTrack3Data() throws JposException;

	public void setTrack3Data(byte[] p0) throws JposException;

	public int getTransactionType() throws JposException;

	public void setTransactionType(int p0) throws JposException;

	/* --- Method executors --- */
	public void beginEFTTransaction(String p0, int p1) throws JposException;

	public void clearInput() throws JposException;

	/**
	 * This method returns void, so in the JavaPOS pattern the computed MAC is handed back in the
	 * first element of the array argument.
	 */
	public void computeMAC(String p0, String[] p1) throws JposException;

	public void enablePINEntry() throws JposException;

	public void endEFTTransaction(int p0) throws JposException;

	public void updateKey(int p0, String p1) throws JposException;

	public void verifyMAC(String p0) throws JposException;
}
