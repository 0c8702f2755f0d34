/*
 * Exception for the uia device service that hands one message string to DeviceException. The
 * public static strings supply the texts to pass in, and several tell the customer to remove,
 * swipe or keep the card inserted.
 */
package com.pelreria.paylink.device.service.uia;

import com.pelreria.paylink.device.service.base.DeviceException;

public class UIAException extends DeviceException {

    /**
     * These are plain message texts. The class adds no code or category field, so the message
     * passed to the constructor is the only thing that tells one failure from another.
     */
    public static String CARD_REMOVED_PREM = "Card removed prematurely";
    public static String SAVE_FILE_FAILED = "Save File Failed";
    public static String FILE_NOT_EXIST = "Specified File Does Not Exist";
    public static String HEALTH_STAT_FAILED = "Health Status Failed";
    public static String RESTART_FAILED = "Restart Failed. Remove Card.";
    public static String PIN_FAILED = "Prompt Pin Failed";
    public static String TENDER_FAILED = "Tender Type Failed";
    public static String CASH_BACK_FAILED = "Cash Back Failed";
    public static String SIGNATURE_FAILED = "Signature Capture Failed";
    public static String SIGNATURE_CANCELED = "Signature Capture Canceled by Customer";
    public static String MSR_FAILED = "Card Read Failed. Remove card.";
    public static String CONNECT_FAILED = "Connect Failed.";
    public static String DISCONNECT_FAILED = "Connect Failed.";
    public static String EMV_DISABLED = "EMV not supported. Swipe card.";
    public static String EMV_DISABLED_TOKEN= "EMV not supported for TokenAdd. Remove and Swipe card.";
    public static String EMV_INIT_FAILED = "EMV initilization failed.";
    public static String EMV_AUTH_FAILED = "EMV authentication failed.";
    public static String EMV_AMOUNT_DECLINED = "Customer declined transaction amount. Please remove card.";
    public static String EMV_FAILED = "Card Read Failed Please Remove Card";
    public static String EMV_AID_FAILED = "Tender Type not found on card.";
    public static String DIO_ERROR = "IO Error. Card Must Stay Inserted.";
    public static String BAD_PIN = "Incorrect Pin";
    public static String ZIP_FAILED = "Prompt Zip Failed.";
    public static String TIMEOUT = "Operation timed out.";
    
    /**
     * The chosen text goes to DeviceException unchanged, so it is the exception's message as
     * callers will read it.
     */
    public UIAException(String message) {
        super(message);
    }
}
