/*
 * Lists the level 1.2 magnetic stripe reader calls. They cover ISO and JIS capability flags, the
 * decoded cardholder fields, the raw and discretionary track bytes, and the data event, decoding
 * and error reporting settings. The interface extends both BaseService and JavaPOS MSRService12.
 * Every higher Ingenico MSR level in this package inherits it through IngenicoMSRService13 and on
 * up the chain.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.BaseService;
import jpos.services.MSRService12;

public interface IngenicoMSRService12 extends BaseService, MSRService12 {

	boolean getCapISO() throws JposException;

	boolean getCapJISOne() throws JposException;

	boolean getCapJISTwo() throws JposException;

	String getAccountNumber() throws JposException;

	boolean getAutoDisable() throws JposException;

	void setAutoDisable(boolean autoDisable) throws JposException;

	int getDataCount() throws JposException;

	boolean getDataEventEnabled() throws JposException;

	void setDataEventEnabled(boolean dataEventEnabled) throws JposException;

	/**
	 * decodeData and parseDecodeData are separate boolean settings, each with its own getter and
	 * setter.
	 */
	boolean getDecodeData() throws JposException;

	void setDecodeData(boolean decodeData) throws JposException;

	int getErrorReportingType() throws JposException;

	void setErrorReportingType(int errorReportingType) throws JposException;

	String getExpirationDate() throws JposException;

	String getFirstName() throws JposException;

	String getMiddleInitial() throws JposException;

	boolean getParseDecodeData() throws JposException;

	void setParseDecodeData(boolean parseDecodeData) throws JposException;

	String getServiceCode() throws JposException;

	String getSuffix() throws JposException;

	String getSurname() throws JposException;

	String getTitle() throws JposException;

	/**
	 * Tracks 1 and 2 each have a full data getter and a discretionary data getter; track 3 has
	 * only the full data getter here, and the track 4 getter arrives at level 1.5.
	 */
	byte[] getTrack1Data() throws JposException;

	byte[] getTrack1DiscretionaryData() throws JposException;

	byte[] getTrack2Data() throws JposException;

	byte[] getTrack2DiscretionaryData() throws JposException;

	byte[] getTrack3Data() throws JposException;

	/**
	 * Tracks to read is a single int, not a per-track flag.
	 */
	int getTracksToRead() throws JposException;

	void setTracksToRead(int tracksToRead) throws JposException;

	void clearInput() throws JposException;

}
