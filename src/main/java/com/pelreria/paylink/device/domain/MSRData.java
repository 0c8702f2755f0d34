/*
 * Keeps one magnetic stripe read as independent fields on top of the account, status and texts of
 * BasicCardData. Each accessor stores or returns its value exactly as given, with no checks,
 * parsing or links between fields, so whoever fills it decides what each one holds.
 */
package com.pelreria.paylink.device.domain;

/**
 * A magnetic stripe read: the tracks as read (plain and encrypted, base64), the fields the reader parsed
 * from them, the key serial number and the entry mode (MAGNETICSWIPE, MANUAL ...). The accessors of the
 * entry mode are spelled setentryMode/getentryMode, as the drivers call them.
 */
public class MSRData extends BasicCardData {
	/**
	 * Serialization goes through BasicCardData's Serializable. Keeping this value at 1 lets
	 * streams written before a compatible field change still be read, while changing it makes
	 * those streams fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The four plain tracks and the four encrypted ones pair up by number, but nothing here ties a
	 * plain track to its encrypted one, so both, one or neither may be set.
	 */
	private String track1Data;
	private String track2Data;
	private String track3Data;
	private String track4Data;
	private String track1EncryptedData;
	private String track2EncryptedData;
	private String track3EncryptedData;
	private String track4EncryptedData;
	/**
	 * Only tracks 1 and 2 have a discretionary field here.
	 */
	private String track1DiscretionaryData;
	private String track2DiscretionaryData;
	private String additionalSecurityInfo;
	private String msrSecureFormat;
	private String msrKSN;
	/**
	 * The name parts are held apart, so a caller that wants the full name must join them itself.
	 */
	private String firstName;
	private String middleInitial;
	private String surName;
	private String suffix;
	private String title;
	private String serviceCode;
	private String entryMode;
	/**
	 * Both ints read 0 until set, unlike the String fields, which stay null, so a 0 cannot be told
	 * apart from an unset value.
	 */
	private int dataCount;
	private int encryptionType;

	/**
	 * Every accessor below only stores or returns its field. A setter takes null, and nothing is
	 * trimmed, validated or derived.
	 */
	public String getTrack1Data() {
		return track1Data;
	}

	public void setTrack1Data(String track1Data) {
		this.track1Data = track1Data;
	}

	public String getTrack2Data() {
		return track2Data;
	}

	public void setTrack2Data(String track2Data) {
		this.track2Data = track2Data;
	}

	public String getTrack3Data() {
		return track3Data;
	}

	public void setTrack3Data(String track3Data) {
		this.track3Data = track3Data;
	}

	public String getTrack4Data() {
		return track4Data;
	}

	public void setTrack4Data(String track4Data) {
		this.track4Data = track4Data;
	}

	public String getTrack1EncryptedData() {
		return track1EncryptedData;
	}

	public void setTrack1EncryptedData(String track1EncryptedData) {
		this.track1EncryptedData = track1EncryptedData;
	}

	public String getTrack2EncryptedData() {
		return track2EncryptedData;
	}

	public void setTrack2EncryptedData(String track2EncryptedData) {
		this.track2EncryptedData = track2EncryptedData;
	}

	public String getTrack3EncryptedData() {
		return track3EncryptedData;
	}

	public void setTrack3EncryptedData(String track3EncryptedData) {
		this.track3EncryptedData = track3EncryptedData;
	}

	public String getTrack4EncryptedData() {
		return track4EncryptedData;
	}

	public void setTrack4EncryptedData(String track4EncryptedData) {
		this.track4EncryptedData = track4EncryptedData;
	}

	public String getTrack1DiscretionaryData() {
		return track1DiscretionaryData;
	}

	public void setTrack1DiscretionaryData(String track1DiscretionaryData) {
		this.track1DiscretionaryData = track1DiscretionaryData;
	}

	public String getTrack2DiscretionaryData() {
		return track2DiscretionaryData;
	}

	public void setTrack2DiscretionaryData(String track2DiscretionaryData) {
		this.track2DiscretionaryData = track2DiscretionaryData;
	}

	public String getAdditionalSecurityInfo() {
		return additionalSecurityInfo;
	}

	public void setAdditionalSecurityInfo(String additionalSecurityInfo) {
		this.additionalSecurityInfo = additionalSecurityInfo;
	}

	public String getMsrSecureFormat() {
		return msrSecureFormat;
	}

	public void setMsrSecureFormat(String msrSecureFormat) {
		this.msrSecureFormat = msrSecureFormat;
	}

	public String getMsrKSN() {
		return msrKSN;
	}

	public void setMsrKSN(String msrKSN) {
		this.msrKSN = msrKSN;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleInitial() {
		return middleInitial;
	}

	public void setMiddleInitial(String middleInitial) {
		this.middleInitial = middleInitial;
	}

	public String getSurName() {
		return surName;
	}

	public void setSurName(String surName) {
		this.surName = surName;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	/**
	 * JavaBeans introspection still names this property entryMode, matching the field, because the
	 * text after get already starts in lower case.
	 */
	public String getentryMode() {
		return entryMode;
	}

	public void setentryMode(String entryMode) {
		this.entryMode = entryMode;
	}

	public int getDataCount() {
		return dataCount;
	}

	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}

	public int getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(int encryptionType) {
		this.encryptionType = encryptionType;
	}
}
