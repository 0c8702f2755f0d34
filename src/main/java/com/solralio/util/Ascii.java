package com.solralio.util;

/**
 * Control characters in readable form: commands are written with bracketed names such as
 * "XIFM&lt;FS&gt;form" and UnBracket turns the names into the bytes; FormatBinaryData does the
 * reverse for device data.
 */
public final class Ascii {

    /**
     * A name's index is its code: 32 names for 0x00 to 0x1F, so FS is index 28 (0x1C).
     */
    private static final String[] NAMES = {"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL",
        "BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK",
        "SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US"};

    public static final char STX = 0x02;
    public static final char ETX = 0x03;
    public static final char FS = 0x1C;
    public static final char RS = 0x1E;

    private Ascii() {
    }

    /** Hex digits of the bytes, with a space between bytes when spaced is true. */
    public static String byteArrayToHexString(byte[] data, boolean spaced) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (spaced && sb.length() > 0) {
                sb.append(' ');
            }
            // Masking keeps negative bytes at two digits: (byte) -1 prints "FF", not "FFFFFFFF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** The bytes as text, each control character written as its bracketed name. */
    public static String FormatBinaryData(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            int c = b & 0xFF;
            // Codes 32 and above pass through as one char each, DEL and bytes above 127 included.
            if (c < NAMES.length) {
                sb.append('<').append(NAMES[c]).append('>');
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** Replaces each bracketed control name, such as &lt;FS&gt;, with its character. */
    public static String UnBracket(String text) {
        for (int c = 0; c < NAMES.length; c++) {
            // Every bracketed name is replaced, so text that really contains "<FS>" still becomes
            // the FS character.
            text = text.replace("<" + NAMES[c] + ">", String.valueOf((char) c));
        }
        return text;
    }
}
