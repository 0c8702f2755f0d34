/*
 * Builds UIA frames with makeUIAMessage, reads them back with UIAMessageMapper, and checks the
 * frame layout. The short form is an indicator byte, a one-byte total length, the command, the
 * data and a check byte. The long form puts a zero byte and a two-byte length in place of the
 * one-byte length. In every frame shown, the last byte is the XOR of all the bytes before it.
 */
package com.alnolix.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jpos.UIAMessageMapper;

import jpos.JposConst;
import jpos.JposException;

import org.junit.jupiter.api.Test;

/**
 * UIA frames as the message handlers build them (makeUIAMessage, calcCRC) and read them back (UIAMessageMapper).
 */
class IngenicoUtilityTest {

	@Test
	void shortFrameCarriesLengthCommandDataAndCheckByte() throws JposException {
		// Check byte worked out: 05 ^ 05 ^ 71 ^ 62 = 13. The length byte 05 counts all five bytes,
		// one data byte plus four of framing.
		assertArrayEquals(new byte[] {0x05, 0x05, 0x71, 0x62, 0x13}, IngenicoUtility.makeUIAMessage((byte) 0x71, new byte[] {0x62}, 1));

		byte[] frame = IngenicoUtility.makeUIAMessage((byte) 0x32, "HELLO".getBytes(), 5);
		// Five data bytes plus four framing bytes give length 09. The check byte 7C is 05^09^32
		// with the five letters folded in.
		assertArrayEquals(new byte[] {0x05, 0x09, 0x32, 'H', 'E', 'L', 'L', 'O', 0x7C}, frame);
		assertEquals(0x7C, IngenicoUtility.calcCRC(frame, frame.length - 1));

		UIAMessageMapper parsed = UIAMessageMapper.parseUIAPacket(frame);
		assertFalse(parsed.isPacketExtendedFlag());
		assertEquals(0x05, parsed.getPacketIndicator());
		assertEquals(frame.length, parsed.getPacketLength());
		assertEquals(0x32, parsed.getCommandCode());
		assertArrayEquals("HELLO".getBytes(), parsed.getData());
		// Passes silently on a matching check byte; aChangedByteFailsTheCheck shows that it throws
		// on a mismatch.
		parsed.validateLRC(JposConst.JPOS_E_FAILURE, null);
	}

	@Test
	void lengthsFrom250OnTakeTheLongFormAndParseBack() {
		byte[] data = new byte[249];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		// the last short frame: its length byte 253 reads back unsigned
		byte[] frame = IngenicoUtility.makeUIAMessage((byte) 0xA2, data, 249);
		UIAMessageMapper parsed = UIAMessageMapper.parseUIAPacket(frame);
		// 249 data bytes plus 4 framing bytes give 253, which still fits the one-byte length.
		assertEquals(253, frame.length);
		assertFalse(parsed.isPacketExtendedFlag());
		assertEquals(253, parsed.getPacketLength());
		assertArrayEquals(data, parsed.getData());
		assertTrue(UIAMessageMapper.hasValidLRC(frame));

		data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		frame = IngenicoUtility.makeUIAMessage((byte) 0x91, data, 300);
		// 300 data bytes plus 6 framing bytes give 306. The length goes out as 01 32, since 0x0132
		// = 306, after the 00 that marks the long form.
		assertEquals(306, frame.length);
		assertArrayEquals(new byte[] {0x05, 0x00, 0x32, 0x01, (byte) 0x91}, java.util.Arrays.copyOf(frame, 5));
		parsed = UIAMessageMapper.parseUIAPacket(frame);
		assertTrue(parsed.isPacketExtendedFlag());
		assertEquals(306, parsed.getPacketLength());
		assertEquals((byte) 0x91, parsed.getCommandCode());
		assertArrayEquals(data, parsed.getData());
		assertTrue(UIAMessageMapper.hasValidLRC(frame));
	}

	@Test
	void aChangedByteFailsTheCheck() {
		byte[] frame = IngenicoUtility.makeUIAMessage((byte) 0x32, "HELLO".getBytes(), 5);
		// Flipping one bit of a data byte changes the XOR, so the stored check byte no longer
		// matches.
		frame[4] ^= 0x01;
		assertFalse(UIAMessageMapper.hasValidLRC(frame));
		JposException e = assertThrows(JposException.class,
				() -> UIAMessageMapper.parseUIAPacket(frame).validateLRC(JposConst.JPOS_E_FAILURE, null));
		assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
	}

	@Test
	void terminalReplyGivesStatusAndData() {
		byte[] reply = UIAMessageMapper.generateUIAMessage((byte) 0xA2, (byte) 0xF6, "LD0VERSIZE=13".getBytes());
		assertEquals(0x00, reply[0]);
		// A reply frame starts with 00 instead of 05, then its total length, and also carries a
		// response code after the command.
		assertEquals(reply.length, reply[1]);
		UIAMessageMapper parsed = UIAMessageMapper.parseUIAPacket(reply);
		assertEquals((byte) 0xA2, parsed.getCommandCode());
		assertEquals((byte) 0xF6, parsed.getResponseCode());
		assertArrayEquals("LD0VERSIZE=13".getBytes(), parsed.getData());
		assertTrue(UIAMessageMapper.hasValidLRC(reply));
	}

	@Test
	void commandCodeAsTheLastByteGivesEmptyData() {
		// A three-byte frame has no data and no check byte; the parser returns an empty array
		// rather than null.
		UIAMessageMapper parsed = UIAMessageMapper.parseUIAPacket(new byte[] {0x05, 0x03, 0x71});
		assertEquals(0x71, parsed.getCommandCode());
		assertArrayEquals(new byte[0], parsed.getData());
	}

	@Test
	void textIsPaddedWithSpacesToTheLength() {
		assertEquals("   ab", IngenicoUtility.padLeft("ab", 5));
		assertEquals("ab   ", IngenicoUtility.padRight("ab", 5));
	}
}
