/*
 * Feeds hex BER-TLV strings to EmvHelper and checks two things: the raw tag lookups and the card
 * fields derived from them. It also covers a host response set afterwards and the receipt line
 * built from both.
 */
package com.pelreria.paylink.device.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** EmvHelper over the BER-TLV reading of the EMV parser stand-in. */
class EmvHelperTest {

	/** 4F, 5A, 57 (track 2 equivalent), 5F20 "DOE/JOHN", 5F24, 9F12 "VISA CREDIT", 9F39. */
	private static final String CARD = "4F07A0000000031010" + "5A084761730000000010"
			+ "57114761730000000010D25122010000000000" + "5F2008444F452F4A4F484E" + "5F2403251231"
			+ "9F120B56495341204352454449549F390105";

	@Test
	void cardFieldsComeFromTheTags() {
		EmvHelper emv = new EmvHelper(CARD);
		assertEquals("4761730000000010", emv.getAccountNumber());
		assertEquals("0010", emv.getAccountNumberLast4());
		assertEquals(";4761730000000010=25122010000000000", emv.getTrack2Data());
		// Tag 5F24 holds 251231 as YYMMDD; the accessory takes its month and year, giving 1225.
		assertEquals("1225", emv.getAccountAccessory());
		// The slash between surname and first name becomes a space.
		assertEquals("DOE JOHN", emv.getHolderName());
		assertEquals("VISA CREDIT", emv.getCardApplicationName());
		assertEquals("05", emv.getCardEntryMode());
		assertEquals("251231", emv.getRequestTagValue("5F24"));
		assertEquals("11", emv.getRequestTagLength("57"));
	}

	@Test
	void longLengthsAndTheHostAnswer() {
		String value = "AB".repeat(130);
		// 8182 is a long-form length: 81 says one length byte follows, and 82 hex is 130, which
		// matches the 130 value bytes.
		EmvHelper emv = new EmvHelper("9F10" + "8182" + value);
		assertEquals(value, emv.getRequestTagValue("9F10"));
		assertEquals("8182", emv.getRequestTagLength("9F10"));
		emv.setResponseEmvData("8A023030910A11223344556677880000");
		assertEquals("0A", emv.getResponseTagLength("91"));
		// Receipt tags that the request lacks give empty values. Tag 91's bytes are shown as
		// characters, with a dot for each unprintable byte.
		assertEquals("4F:;95:;9F10:" + value + ";9B:;91:.\"3DUfw...;8A:00", emv.getReceiptTagData());
	}

	@Test
	void aTruncatedTlvLeavesTheCardFieldsUnset() {
		// The second TLV claims 8 bytes but carries only 3. Looking up 5A still works, but the
		// derived card fields stay null.
		EmvHelper emv = new EmvHelper("5A084761730000000010" + "5F2008444F45");
		assertEquals("4761730000000010", emv.getRequestTagValue("5A"));
		assertNull(emv.getAccountNumber());
		assertNull(emv.getHolderName());
	}
}
