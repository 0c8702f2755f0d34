package com.solralio.util;

/**
 * Packs small values into one int parameter.
 */
public final class IntegerParam {

    private IntegerParam() {
    }

    /** Packs four bytes over base: t4 is the highest byte and t1 the lowest. */
    public static int makeParam(int base, char t4, char t3, char t2, char t1) {
        // Bits already set in base are ORed in, not cleared; a t4 above 0x7F makes the result
        // negative.
        return base | (t4 & 0xFF) << 24 | (t3 & 0xFF) << 16 | (t2 & 0xFF) << 8 | (t1 & 0xFF);
    }
}
