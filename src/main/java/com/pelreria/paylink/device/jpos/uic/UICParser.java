/*
 * Decodes one fixed-size 213E reader record into a map of named fields. The map holds raw byte
 * arrays, hex strings of the encrypted tracks, ASCII masked tracks, and values taken from the
 * masked text: account number, cardholder name parts and expiry. bytesToHex gives the hex form of
 * the encrypted track data and the DUKPT bytes. Text parsing relies on the "^", ";", "=" and "?"
 * separators in the masked tracks; when one is missing, a StringIndexOutOfBoundsException reaches
 * the caller.
 */
package com.pelreria.paylink.device.jpos.uic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Utility for parsing data from the 213E MSR
 *
 */
public class UICParser {

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final Logger LOG = LoggerFactory.getLogger(UICParser.class);

    /**
     * Writes each byte as two uppercase hex digits, high nibble first, so {0x0A, 0xFF} becomes
     * "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static Map<String, Object> parseMSR213E(byte[] buf, int len) throws Exception {
        LOG.debug("parseMSR213E");
        Map<String, Object> result = new HashMap<>();
        // Any length other than exactly 1016 yields null rather than a map, so callers must check
        // for null.
        if (len != 1016) {
            return null;
        }
        byte t1status = buf[0];
        byte t2status = buf[1];
        byte t3status = buf[2];
        byte t1len = buf[3];
        byte t2len = buf[4];
        byte t3len = buf[5];
        byte decodeType = buf[6];
        byte encMode = buf[7];
        // Layout: an 8-byte header, then 160-byte encrypted areas at offsets 8, 168 and 328, 10
        // DUKPT bytes at 488, 16 serial bytes at 498, and mask lengths at 514 to 516.
        byte[] t1EncData = Arrays.copyOfRange(buf, 8, 8 + 160);
        byte[] t2EncData = Arrays.copyOfRange(buf, 8 + 160, 8 + 160 * 2);
        byte[] t3EncData = Arrays.copyOfRange(buf, 8 + 160 * 2, 8 + 160 * 3);
        byte[] dukpt = Arrays.copyOfRange(buf, 8 + 160 * 3, 8 + 160 * 3 + 10);
        byte[] serial = Arrays.copyOfRange(buf, 8 + 160 * 3 + 10, 8 + 160 * 3 + 10 + 16);
        byte t1MaskLen = buf[8 + 160 * 3 + 10 + 16];
        byte t2MaskLen = buf[8 + 160 * 3 + 10 + 16 + 1];
        byte t3MaskLen = buf[8 + 160 * 3 + 10 + 16 + 2];
        // The masked areas start at 517, 677 and 837, each 160 bytes long; the session ID is the
        // 16 bytes at 997.
        byte[] t1MaskData = Arrays.copyOfRange(buf, 488 + 29, 488 + 29 + 160);
        byte[] t2MaskData = Arrays.copyOfRange(buf, 488 + 29 + 160, 488 + 29 + 2 * 160);
        byte[] t3MaskData = Arrays.copyOfRange(buf, 488 + 29 + 2 * 160, 488 + 29 + 3 * 160);
        byte[] encSessionId = Arrays.copyOfRange(buf, 997, 997 + 16);
        // The lengths are stored as boxed Byte values, which MSRDataEvent.getStatus casts back
        // with (byte).
        result.put("TK1_LEN", t1len);
        result.put("TK2_LEN", t2len);
        result.put("TK3_LEN", t3len);
        result.put("ENC_MODE", encMode);
        result.put("DECODE_TYPE", decodeType);
        result.put("DUKPT", dukpt);
        result.put("SERIAL", serial);
        result.put("ENC_SESSION_ID", encSessionId);
        try {
            String dukptStr = bytesToHex(dukpt);
            String serialStr = new String(serial, "US-ASCII");
            LOG.debug("dukptstr " + dukptStr);
            LOG.debug("serialstr " + serialStr);
            result.put("DUKPT_STR", dukptStr);
            result.put("SERIAL_STR", serialStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LOG.debug("enc mode " + encMode);
        LOG.debug("decode type " + decodeType);
        LOG.debug("dukpt " + dukpt);
        LOG.debug("serial " + serial);
        LOG.debug("enc session id " + encSessionId);
        String track1Enc = bytesToHex(t1EncData);
        String track2Enc = bytesToHex(t2EncData);
        String track3Enc = bytesToHex(t3EncData);
        LOG.debug("track1Enc: " + track1Enc);
        LOG.debug("track2Enc: " + track2Enc);
        LOG.debug("track3Enc: " + track3Enc);
        // Lengths are signed bytes, so they are read as unsigned values from 0 to 255.
        t1EncData = Arrays.copyOf(t1EncData, t1len & 0xFF);
        t2EncData = Arrays.copyOf(t2EncData, t2len & 0xFF);
        t3EncData = Arrays.copyOf(t3EncData, t3len & 0xFF);
        result.put("TK1_ENC", t1EncData);
        result.put("TK2_ENC", t2EncData);
        result.put("TK3_ENC", t3EncData);
        // Each track length must be at most 160, since the hex string has 320 characters; a larger
        // length makes substring throw.
        track1Enc = track1Enc.substring(0, (t1len & 0xFF) * 2); // two hex chars per byte
        track2Enc = track2Enc.substring(0, (t2len & 0xFF) * 2); // two hex chars per byte
        track3Enc = track3Enc.substring(0, (t3len & 0xFF) * 2); // two hex chars per byte
        LOG.debug("track1Enc trunc: " + track1Enc);
        LOG.debug("track2Enc trunc: " + track2Enc);
        LOG.debug("track3Enc trunc: " + track3Enc);
        result.put("TK1_ENC_STR", track1Enc);
        result.put("TK2_ENC_STR", track2Enc);
        result.put("TK3_ENC_STR", track3Enc);
        // The masks are decoded at the full 160 bytes first. In US-ASCII each byte becomes one
        // char, so the later substring lengths match the byte lengths.
        String t1Mask = "", t2Mask = "", t3Mask = "";
        try {
            t1Mask = new String(t1MaskData, "US-ASCII");
            t2Mask = new String(t2MaskData, "US-ASCII");
            t3Mask = new String(t3MaskData, "US-ASCII");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The mask lengths are not masked with 0xFF, so each must be 0 to 127. A value above 127
        // reads as negative and makes copyOf throw.
        t1MaskData = Arrays.copyOf(t1MaskData, t1MaskLen);
        t2MaskData = Arrays.copyOf(t2MaskData, t2MaskLen);
        t3MaskData = Arrays.copyOf(t3MaskData, t3MaskLen);
        result.put("TK1_MASK", t1MaskData);
        result.put("TK2_MASK", t2MaskData);
        result.put("TK3_MASK", t3MaskData);
        t1Mask = t1Mask.substring(0, t1MaskLen);
        t2Mask = t2Mask.substring(0, t2MaskLen);
        t3Mask = t3Mask.substring(0, t3MaskLen);
        LOG.debug("t1Mask " + t1Mask);
        LOG.debug("t2Mask " + t2Mask);
        LOG.debug("t3Mask " + t3Mask);
        result.put("TK1_MASK_STR", t1Mask);
        result.put("TK2_MASK_STR", t2Mask);
        result.put("TK3_MASK_STR", t3Mask);
        // account number is between ; and = on track two
        String accountNumber = "";
        // Example: ";1234=5678?" becomes "1234". Without both separators, the whole track 2 mask
        // is kept as the account number.
        if (t2Mask.contains(";") && t2Mask.contains("=")) {
            t2Mask = t2Mask.substring(t2Mask.indexOf(";") + 1, t2Mask.indexOf("="));
        }
        accountNumber = t2Mask;
        result.put("ACCT_NUM", accountNumber);
        LOG.debug("ACCOUNT NUMBER MASKED IS: " + accountNumber);
        // t2Mask now holds only the account number, so the full track 2 text is not part of this
        // concatenation.
        String maskedTracks = t1Mask + t2Mask + t3Mask;
        LOG.debug("maskedTracks " + maskedTracks);
        // The name is the text between the first and last "^". For example, "%B1234^DOE/JOHN
        // A^2512101?" gives "DOE/JOHN A".
        String nameOnCard = maskedTracks.substring(maskedTracks.indexOf("^") + 1, maskedTracks.lastIndexOf("^"));
        String firstName = nameOnCard, mi = "", lastName = "";
        LOG.debug("nameOnCard " + nameOnCard);
        // Example: "DOE/JOHN A" gives last "DOE", first "JOHN" and mi "A". A name ending in "/"
        // has no element [1], so split indexing throws.
        if (nameOnCard.contains("/")) {
            firstName = nameOnCard.split("/")[1];
            if (firstName.contains(" ")) {
                mi = firstName.substring(firstName.lastIndexOf(" ") + 1, firstName.length());
                firstName = firstName.substring(0, firstName.lastIndexOf(" "));
            }
            lastName = nameOnCard.split("/")[0];
        }
        result.put("NAME_ON_CARD", nameOnCard);
        result.put("FIRST", firstName);
        result.put("MI", mi);
        result.put("LAST", lastName);
        // Takes the first four characters after the last "^" as YYMM. For example, "2512101" gives
        // "2512", so YY is "25" and MM is "12".
        String expDate = maskedTracks.substring(maskedTracks.lastIndexOf("^") + 1, maskedTracks.lastIndexOf("?")).substring(0, 4);
        String expDateMM = expDate.substring(2, 4);
        String expDateYY = expDate.substring(0, 2);
        LOG.debug("expDate " + expDate);
        LOG.debug("expDateMM " + expDateMM);
        LOG.debug("expDateYY " + expDateYY);
        result.put("EXP", expDate);
        result.put("EXP_MM", expDateMM);
        result.put("EXP_YY", expDateYY);
        return result;
    }

}
