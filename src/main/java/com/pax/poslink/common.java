package com.pax.poslink;

import com.alnolix.util.IngenicoUtility;

import java.nio.charset.StandardCharsets;

/**
 * Helpers shared by the transports.
 */
class common {

    /** The frame check: the XOR of all the characters of data. */
    static byte lrc(String data) {
        // ISO-8859-1 makes one byte per char, so the byte count equals data.length(). Chars above
        // 0xFF become '?'.
        return IngenicoUtility.calcLRC(data.getBytes(StandardCharsets.ISO_8859_1), data.length());
    }
}
