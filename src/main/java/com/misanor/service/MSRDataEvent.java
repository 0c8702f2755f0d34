/*
 * Carries one card swipe as a JavaPOS DataEvent, holding the raw bytes of four tracks, a card type
 * string and, in the longer constructor, the encrypted tracks and extra security bytes. Both
 * constructors pack the four track lengths into the event status through setStatus. The arrays are
 * stored and returned by reference, so the getters hand back the same arrays that were passed in.
 */
package com.misanor.service;

import jpos.events.DataEvent;

/**
 * Indicate there is track data received
 *
 *
 */
public class MSRDataEvent extends DataEvent {
	protected byte[] track1;
	protected byte[] track2;
	protected byte[] track3;
	protected byte[] track4;

	protected String cardType;

	protected byte[] track1Encryption;
	protected byte[] track2Encryption;
	protected byte[] track3Encryption;
	protected byte[] track4Encryption;
	protected byte[] additionalSecurityInfo;

	public MSRDataEvent(Object source, byte[] t1, byte[] t2, byte[] t3,
		byte[] t4, String strCardType) {
		// The status of 0 passed here is replaced at once by setStatus below.
		super(source, 0);

		// A null track counts as length 0 in the status but is stored as null.
		int t1len = t1 == null ? 0 : t1.length;
		int t2len = t2 == null ? 0 : t2.length;
		int t3len = t3 == null ? 0 : t3.length;
		int t4len = t4 == null ? 0 : t4.length;
		setStatus(t1len, t2len, t3len, t4len);
		track1 = t1;
		track2 = t2;
		track3 = t3;
		track4 = t4;
		cardType = strCardType;
	}

	public MSRDataEvent(Object source, byte[] t1, byte[] t2, byte[] t3,
		byte[] t4, String strCardType, byte[] t1enc, byte[] t2enc,
		byte[] t3enc, byte[] t4enc, byte[] additionalSecurityInfo) {
		// The encrypted tracks and security info are not counted in the status; only the plain
		// track lengths are.
		super(source, 0);

		int t1len = t1 == null ? 0 : t1.length;
		int t2len = t2 == null ? 0 : t2.length;
		int t3len = t3 == null ? 0 : t3.length;
		int t4len = t4 == null ? 0 : t4.length;
		setStatus(t1len, t2len, t3len, t4len);
		track1 = t1;
		track2 = t2;
		track3 = t3;
		track4 = t4;
		cardType = strCardType;

		track1Encryption = t1enc;
		track2Encryption = t2enc;
		track3Encryption = t3enc;
		track4Encryption = t4enc;
		this.additionalSecurityInfo = additionalSecurityInfo;
	}

	public byte[] getTrack1() {
		return track1;
	}

	public byte[] getTrack2() {
		return track2;
	}

	public byte[] getTrack3() {
		return track3;
	}

	public byte[] getTrack4() {
		return track4;
	}

	public String getCardType() {
		return cardType;
	}

	public byte[] getTrack1Encryption() {
		return track1Encryption;
	}

	public byte[] getTrack2Encryption() {
		return track2Encryption;
	}

	public byte[] getTrack3Encryption() {
		return track3Encryption;
	}

	public byte[] getTrack4Encryption() {
		return track4Encryption;
	}

	public byte[] getAdditionalSecurityInfo() {
		return additionalSecurityInfo;
	}

	/**
	 * Returns this same object, already a DataEvent.
	 */
	public DataEvent getDataEvent() {
		return this;
	}

	/**
	 * Puts track 1 in the low byte and track 4 in the high byte. For lengths 76, 37, 0 and 0 this
	 * gives 76 + 37 * 256 = 9548. Each length stays in its own byte only while it is below 256.
	 */
	public void setStatus(int t1len, int t2len, int t3len, int t4len) {
		status = t1len + (t2len << 8) + (t3len << 16) + (t4len << 24);
	}
}
