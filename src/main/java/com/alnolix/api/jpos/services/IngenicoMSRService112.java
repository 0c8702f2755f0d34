/*
 * Level 1.12 adds card and device authentication, data encryption and track masking to the
 * magnetic stripe reader. The encrypted data for tracks 1 to 4 is exposed as byte arrays, each
 * with its own int length getter. Authentication and card property calls return nothing and take
 * their inputs or results as array arguments.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.MSRService112;

public interface IngenicoMSRService112 extends IngenicoMSRService111, MSRService112 {

	/**
	 * Card authentication capability is a String, while data encryption and device authentication
	 * capabilities are ints.
	 */
	String getCapCardAuthentication() throws JposException;

	int getCapDataEncryption() throws JposException;

	int getCapDeviceAuthentication() throws JposException;

	boolean getCapTrackDataMasking() throws JposException;

	byte[] getAdditionalSecurityInformation() throws JposException;

	byte[] getCardAuthenticationData() throws JposException;

	int getCardAuthenticationDataLength() throws JposException;

	String getCardPropertyList() throws JposException;

	String getCardType() throws JposException;

	String getCardTypeList() throws JposException;

	int getDataEncryptionAlgorithm() throws JposException;

	void setDataEncryptionAlgorithm(int dataEncryptionAlgorithm) throws JposException;

	boolean getDeviceAuthenticated() throws JposException;

	int getDeviceAuthenticationProtocol() throws JposException;

	/**
	 * Each track's encrypted bytes have a matching length getter; the two are separate calls and
	 * could be read at different moments.
	 */
	byte[] getTrack1EncryptedData() throws JposException;

	int getTrack1EncryptedDataLength() throws JposException;

	byte[] getTrack2EncryptedData() throws JposException;

	int getTrack2EncryptedDataLength() throws JposException;

	byte[] getTrack3EncryptedData() throws JposException;

	int getTrack3EncryptedDataLength() throws JposException;

	byte[] getTrack4EncryptedData() throws JposException;

	int getTrack4EncryptedDataLength() throws JposException;

	String getWriteCardType() throws JposException;

	void setWriteCardType(String writeCardType) throws JposException;

	/**
	 * The challenge goes in as bytes; deauthenticateDevice below takes a response byte array in
	 * the same way.
	 */
	void authenticateDevice(byte[] challenge) throws JposException;

	void deauthenticateDevice(byte[] response) throws JposException;

	/**
	 * Results come back through the String array argument.
	 */
	void retrieveCardProperty(String cardType, String[] cardProperties) throws JposException;

	void retrieveDeviceAuthenticationData(byte[] eventData) throws JposException;

	void updateKey(String physicalName, String LogicalName) throws JposException;

}
