package com.solralio.util;

import com.evlalio.cardparse.MSRParse;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;

/**
 * Splits an MX8xx card record into tracks and their fields. The record is the reply code "81."
 * followed by tracks 1, 2 and 3, separated by FS, each as read from the card (start sentinel,
 * data, '?', and an optional LRC character); an absent track is empty. The fields of tracks 1 and
 * 2 are parsed by {@link MSRParse}.
 */
public class MSRParser {

    /** When true, the device sends tracks 1 and 2 encrypted: they are kept as encrypted data. */
    public Boolean m_bRSAEncrypt = Boolean.FALSE;

    private boolean m_bDecodeData = true;
    private boolean m_bParseDecodeData = true;
    /**
     * There are four slots for the four JavaPOS track properties; the record fills at most three,
     * so slot 3 stays null.
     */
    private final byte[][] m_tracks = new byte[4][];
    private final byte[][] m_encrypted = new byte[2][];
    private MSRParse m_parse = new MSRParse();
    private int m_nExtendedErrorCode = 0;

    /**
     * Reads the tracks of the record that tracks asks for into the track properties and returns
     * the bit mask of those found (1 = track 1, 2 = track 2, 4 = track 3). A track without its start or end sentinel throws a
     * JPOS_E_EXTENDED exception with JPOS_EMSR_START or JPOS_EMSR_END.
     */
    public int parseData(byte[] data, int tracks) throws JposException {
        clearProperties();
        String record = new String(data);
        // The prefix is optional; a record without it is split as is.
        if (record.startsWith("81.")) {
            record = record.substring(3);
        }
        String[] fields = record.split(String.valueOf(Ascii.FS), -1);
        int found = 0;
        for (int i = 0; i < 3 && i < fields.length; i++) {
            String track = fields[i];
            // A track that is empty or not asked for is skipped and left out of the mask: with
            // tracks = 3, track 3 is never read, even when the card has one.
            if (track.isEmpty() || (tracks & 1 << i) == 0) {
                continue;
            }
            found |= 1 << i;
            // Encrypted tracks are stored whole, without a sentinel check; track 3 is always
            // checked and stripped.
            if (m_bRSAEncrypt.booleanValue() && i < 2) {
                m_encrypted[i] = track.getBytes();
                continue;
            }
            // The start sentinel is '%' for track 1 and ';' for tracks 2 and 3.
            if (track.charAt(0) != (i == 0 ? '%' : ';')) {
                m_nExtendedErrorCode = MSRConst.JPOS_EMSR_START;
                // Tracks read before the failing one stay set, and parsing is skipped; the next
                // parseData clears them.
                throw new JposException(JposConst.JPOS_E_EXTENDED, m_nExtendedErrorCode,
                        "Track " + (i + 1) + " has no start sentinel.");
            }
            // The first '?' ends the data, and the LRC after it is dropped. For example,
            // "%B123^X?L" stores "B123^X".
            int end = track.indexOf('?');
            if (end < 0) {
                m_nExtendedErrorCode = MSRConst.JPOS_EMSR_END;
                throw new JposException(JposConst.JPOS_E_EXTENDED, m_nExtendedErrorCode,
                        "Track " + (i + 1) + " has no end sentinel.");
            }
            m_tracks[i] = track.substring(1, end).getBytes();
        }
        if (m_bParseDecodeData) {
            m_parse.parseTrack1(m_tracks[0]);
            m_parse.parseTrack2(m_tracks[1]);
        }
        return found;
    }

    public void clearProperties() {
        for (int i = 0; i < m_tracks.length; i++) {
            m_tracks[i] = null;
        }
        m_encrypted[0] = null;
        m_encrypted[1] = null;
        // A fresh MSRParse makes the getters give "" instead of the fields of the previous card.
        m_parse = new MSRParse();
        m_nExtendedErrorCode = 0;
    }

    public boolean getDecodeData() {
        return m_bDecodeData;
    }

    /** Turning decoding off turns parsing off too. */
    public void setDecodeData(boolean decodeData) {
        m_bDecodeData = decodeData;
        // Together with setParseDecodeData, this keeps the rule that parsing on means decoding on.
        m_bParseDecodeData &= decodeData;
    }

    public boolean getParseDecodeData() {
        return m_bParseDecodeData;
    }

    /** Parsing needs decoded data, so turning it on turns decoding on. */
    public void setParseDecodeData(boolean parseDecodeData) {
        m_bParseDecodeData = parseDecodeData;
        m_bDecodeData |= parseDecodeData;
    }

    /**
     * Getters give "" instead of null for fields the card did not have.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static byte[] bytes(String value) {
        return text(value).getBytes();
    }

    private static int length(byte[] value) {
        return value == null ? 0 : value.length;
    }

    public String getAccountNumber() {
        return text(m_parse.accountNumber);
    }

    public String getExpirationDate() {
        return text(m_parse.expirationDate);
    }

    public String getFirstName() {
        return text(m_parse.firstName);
    }

    public String getMiddleInitial() {
        return text(m_parse.middleInitial);
    }

    public String getSurname() {
        return text(m_parse.surname);
    }

    public String getTitle() {
        return text(m_parse.title);
    }

    public String getSuffix() {
        return text(m_parse.suffix);
    }

    public String getServiceCode() {
        return text(m_parse.serviceCode);
    }

    public byte[] getTrack1Data() {
        return m_tracks[0];
    }

    public byte[] getTrack2Data() {
        return m_tracks[1];
    }

    public byte[] getTrack3Data() {
        return m_tracks[2];
    }

    /** The MX8xx reads no fourth track, so this stays null. */
    public byte[] getTrack4Data() {
        return m_tracks[3];
    }

    public byte[] getTrack1DiscretionaryData() {
        return bytes(m_parse.track1DiscretionaryData);
    }

    public byte[] getTrack2DiscretionaryData() {
        return bytes(m_parse.track2DiscretionaryData);
    }

    public int getTrack1Length() {
        return length(m_tracks[0]);
    }

    public int getTrack2Length() {
        return length(m_tracks[1]);
    }

    public int getTrack3Length() {
        return length(m_tracks[2]);
    }

    public int getTrack4Length() {
        return length(m_tracks[3]);
    }

    /** JPOS_EMSR_START or JPOS_EMSR_END after a failed parse, else 0. */
    public int getExtendedErrorCode() {
        return m_nExtendedErrorCode;
    }

    /** The card record names no data source, so this is null. */
    public String getCardDataSource() {
        return null;
    }

    /** The card record carries no card authentication data, so this is null. */
    public byte[] getCardAuthenticationData() {
        return null;
    }

    public int getCardAuthenticationDataLength() {
        return 0;
    }

    public byte[] getTrack1EncryptedData() {
        return m_encrypted[0];
    }

    public byte[] getTrack2EncryptedData() {
        return m_encrypted[1];
    }

    public int getEncryptedTrack1Length() {
        return length(m_encrypted[0]);
    }

    public int getEncryptedTrack2Length() {
        return length(m_encrypted[1]);
    }
}
