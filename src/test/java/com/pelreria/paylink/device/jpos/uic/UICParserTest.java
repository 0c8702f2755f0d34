/*
 * Builds MSR213E swipe reports by hand and checks the card map that UICParser.parseMSR213E returns
 * for them. It then opens the registered MSR213E_MSR entry through JavaPOS and expects it to fail
 * for lack of hardware. Each report is a 1016-byte array laid out by offset: encrypted track
 * lengths at 3 and 4, encrypted track 1 from 8, the key serial number at 488, the reader serial at
 * 498, masked track lengths at 514 and 515, and masked tracks 1 and 2 at 517 and 677. The tests
 * share only the two masked track constants.
 */
package com.pelreria.paylink.device.jpos.uic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;

import org.junit.jupiter.api.Test;

/**
 * The swipe report of the MSR213E reader as UICMSRService hands it to the parser (there is no HID reader here): a
 * report built with the layout the parser reads, the card fields UICMSRService and UICDeviceService turn into MSRData;
 * and jpos.xml's MSR213E_MSR, whose service finds no reader.
 */
class UICParserTest {

    /**
     * Masked tracks as the reader sends them; each length goes into a single length byte of the
     * report, so each track must fit in one byte.
     */
    static final String TRACK1 = "%B4111********1111^DOE/JOHN Q^2512101000000000?";
    static final String TRACK2 = ";4111********1111=2512101000000000?";

    @Test
    void parsesASwipeReportAndDropsOneOfAnotherLength() throws Exception {
        // Only the bytes the parser reads are set; every other byte stays zero.
        byte[] report = new byte[1016];
        report[3] = 48; // encrypted track lengths
        report[4] = 24;
        Arrays.fill(report, 8, 8 + 48, (byte) 0x5A);
        byte[] ksn = {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01};
        // The ten key serial bytes come back as the uppercase hex string DUKPT_STR.
        System.arraycopy(ksn, 0, report, 488, 10);
        System.arraycopy("B123456789012345".getBytes(StandardCharsets.US_ASCII), 0, report, 498, 16);
        report[514] = (byte) TRACK1.length(); // masked track lengths
        report[515] = (byte) TRACK2.length();
        System.arraycopy(TRACK1.getBytes(StandardCharsets.US_ASCII), 0, report, 517, TRACK1.length());
        System.arraycopy(TRACK2.getBytes(StandardCharsets.US_ASCII), 0, report, 677, TRACK2.length());

        // The length argument is checked against the report's size: passing the whole array lets
        // it parse, while the same bytes with a length of 64 give null further down.
        Map<String, Object> card = UICParser.parseMSR213E(report, report.length);

        assertEquals("4111********1111", card.get("ACCT_NUM"));
        // Track 1's name field "DOE/JOHN Q" splits at the slash into the last name, then the first
        // name and middle initial.
        assertEquals("JOHN", card.get("FIRST"));
        assertEquals("Q", card.get("MI"));
        assertEquals("DOE", card.get("LAST"));
        // EXP keeps the track's own YYMM order, 2512.
        assertEquals("2512", card.get("EXP"));
        assertArrayEquals(TRACK1.getBytes(StandardCharsets.US_ASCII), (byte[]) card.get("TK1_MASK"));
        assertArrayEquals(TRACK2.getBytes(StandardCharsets.US_ASCII), (byte[]) card.get("TK2_MASK"));
        assertEquals(48, ((byte[]) card.get("TK1_ENC")).length);
        assertEquals(24, ((byte[]) card.get("TK2_ENC")).length);
        assertEquals("FFFF9876543210E00001", card.get("DUKPT_STR"));
        assertEquals("B123456789012345", card.get("SERIAL_STR"));

        assertNull(UICParser.parseMSR213E(report, 64));
    }

    @Test
    void readsAnEncryptedTrackLengthAbove127AsUnsigned() throws Exception {
        byte[] report = new byte[1016];
        report[3] = (byte) 144; // an encrypted track 1 of 144 bytes
        Arrays.fill(report, 8, 8 + 144, (byte) 0x5A);
        report[514] = (byte) TRACK1.length();
        report[515] = (byte) TRACK2.length();
        System.arraycopy(TRACK1.getBytes(StandardCharsets.US_ASCII), 0, report, 517, TRACK1.length());
        System.arraycopy(TRACK2.getBytes(StandardCharsets.US_ASCII), 0, report, 677, TRACK2.length());

        Map<String, Object> card = UICParser.parseMSR213E(report, report.length);

        assertEquals(144, ((byte[]) card.get("TK1_ENC")).length);
        // TK1_ENC_STR is the hex of the encrypted bytes at two characters per byte, so 144 bytes
        // of 0x5A give 288 characters.
        assertEquals("5A".repeat(144), card.get("TK1_ENC_STR"));
        assertEquals("4111********1111", card.get("ACCT_NUM"));
    }

    @Test
    void theRegisteredServiceLooksForItsHidReader() {
        // The open reaches the registered service, which fails with JPOS_E_NOHARDWARE because no
        // HID reader is attached.
        JposException open = assertThrows(JposException.class, () -> new MSR().open("MSR213E_MSR"));
        assertEquals(JposConst.JPOS_E_NOHARDWARE, open.getErrorCode());
    }
}
