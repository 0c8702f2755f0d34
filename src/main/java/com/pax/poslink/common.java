package com.pax.poslink;

/**
 * Helpers shared by the transports.
 */
class common {

    /** The frame check: the XOR of all the characters of data. */
    static byte lrc(String data) {
        int lrc = 0;
        for (int i = 0; i < data.length(); i++) {
            lrc ^= data.charAt(i);
        }
        return (byte) lrc;
    }
}
