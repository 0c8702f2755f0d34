/*
 * Catalogue of failure messages for an RBA payment terminal, held by an exception whose only state
 * is the chosen message.
 */
package com.pelreria.paylink.device.service.rba;

import com.pelreria.paylink.device.service.base.DeviceException;

/**
 * Passes the message up to DeviceException unchanged, so the constant chosen at the throw site is
 * the only thing telling one failure from another.
 */
public class RBAException extends DeviceException {

    /**
     * General failure messages
     */
    public static final String RBA_INIT_FAILED = "RBA init failed";
    /**
     * Belongs to the general group with init: the terminal connection could not be made.
     */
    public static final String RBA_CONNECT_FAILED = "RBA connect failed";
    public static final String RBA_GENERAL = "RBA general failure";

    /**
     * Per-operation failures, each naming the terminal step that did not complete, from
     * configuration reads and writes through card reading, amount, EMV, signature, forms, file
     * download, reset and offline.
     */
    public static final String RBA_CONFIG_READ = "RBA config read failed";
    public static final String RBA_CONFIG_WRITE = "RBA config write failed";
    public static final String RBA_CARD_READ = "RBA card read failed";
    public static final String RBA_SET_AMOUNT = "RBA failed to set amount";
    public static final String RBA_SET_CAP = "RBA failed to set terminal capabilities";
    public static final String RBA_EMV_INIT = "RBA EMV init failed";
    public static final String RBA_PAYMENT_TYPE = "RBA set payment type failed";
    public static final String RBA_EMV_AUTH = "RBA EMV Authorization Failed";
    public static final String RBA_HEALTH_STAT = "RBA Health Stat Failed";
    public static final String RBA_SIGNATURE = "RBA Signature Capture Failed";
    public static final String RBA_FORM = "RBA Form Entry Failed";
    public static final String RBA_FILE = "RBA File Download Failed";
    public static final String RBA_RESET = "RBA Reset Failed";
    public static final String RBA_SOFT_RESET = "RBA Soft Reset Failed";
    public static final String RBA_OFFLINE = "RBA Set Offline Failed";
    public static final String RBA_PIN = "Read Pin Failed";
    /**
     * These describe transaction conditions rather than failed commands: a cancel, a card inserted
     * too early or removed, a timeout, or a tender type the card does not carry.
     */
    public static final String RBA_TRX_CANCELED = "Transaction Canceled";
    public static final String RBA_CARD_INSERTED_PREM = "Card Inserted Before Starting Transaction.";
    public static final String RBA_CARD_REMOVED_PREM = "Card Removed";
    public static final String RBA_TIMEOUT = "The Current Action Timed Out";
    public static final String RBA_EMV_AID_FAILED = "Tender Type not found on card.";

    /**
     * RBA exit codes
     */
    public static final String RBA_87_0_GOOD_READ = "Good Read";
    /**
     * Each name puts the code after the 87_ prefix, running 0 to 9 and then R, followed by its
     * meaning.
     */
    public static final String RBA_87_1_BAD_READ = "Bad Read";
    public static final String RBA_87_2_CANCELED = "Canceled";
    public static final String RBA_87_3_BUTTON_PRESSED = "Button Pressed";
    public static final String RBA_87_4_CLESS_FLOOR_LIMIT = "Cless Card Floor Limit Exceeded";
    public static final String RBA_87_5_MAX_FLOOR_LIMIT = "Max Cless Floor Limit Exceeded";
    public static final String RBA_87_6_INVALID_PROMPT = "Invalid Prompt";
    public static final String RBA_87_7_ENCRYPTION_FAILED = "Encryption Failed";
    public static final String RBA_87_8_BAD_KEY_CARD = "Bad Key Card";
    /**
     * This code covers two cases, a malformed 23. message or an on-demand 23. message while one is
     * already running, hence the long text.
     */
    public static final String RBA_87_9_BAD_FORMAT = "Bad format of 23. message and/or on-demand 23. message not allowed at this time since on-demand already running";
    public static final String RBA_87_R_READER_DISABLED = "At least one specified reader is disabled";

    /**
     * Takes one of the constants above as m; no cause is chained.
     */
    public RBAException(String m) {
        super(m);
    }

}
