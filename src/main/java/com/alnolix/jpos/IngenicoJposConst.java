/*
 * Declares int codes that extend the standard JavaPOS error and status numbers for the MSR, power,
 * printer, PIN pad, key-exchange and smart-card services, plus PIN pad capability, screen and
 * message identifiers. Java inlines each of these constant values into every class that reads it,
 * so changing a value here requires rebuilding those classes. Codes are grouped by device, and the
 * groups reuse numbers. For example, 212 appears under MSR, key exchange and smart card, so a code
 * has meaning only together with the device that reported it.
 */
package com.alnolix.jpos;

public interface IngenicoJposConst
{
    // Errors in addition to JPOS errors
    //MSR
    public static final int IJPOS_EMSR_NORFID = 212;
    public static final int IJPOS_EMSR_NOSMC = 214;
    public static final int IJPOS_EMSR_OFFLINEPIN = 215;

    /**
     * Shares 214 with IJPOS_EMSR_NOSMC, IJPOS_KEYEXCHANGE_ERR_FAILED_TO_ENABLE_DH and
     * JPOS_SCC_ERR_CARD_INSERTED_AFTER_REMOVAL, so one switch cannot list two of them as cases,
     * since Java rejects duplicate case labels.
     */
    public static final int IJPOS_EDIO_BADLRC = 214;

    public static final int IJPOS_EMSR_DEVICE_READER_MAINTENANCE_FAILED = 299;

    //Power
    public static final int IJPOS_EL_IO = 10;
    /**
     * Power codes run from 10 to 12 and start at the same number as IJPOS_PR_THREAD below.
     */
    public static final int IJPOS_EL_NOHW = 11;
    public static final int IJPOS_EL_REBOOT = 12;

    //Printer interface errors
    public static final int IJPOS_PR_THREAD = 10;

    // IPPAD extended errors
    public static final int IJPOS_E_OFFLINEPIN = 300;

    //IPPAD CAPABILITES
    public static final int IPPAD_AMTVERIF_SUCCESS = 3;
    /**
     * These results are the consecutive values 3, 4 and 5, separate from the capability flags
     * IPPAD_DEBIT and IPPAD_DEBIT_CREDIT further down.
     */
    public static final int IPPAD_AMTVERIF_FAILURE = 4;
    public static final int IPPAD_RSA_SUCCESS = 5;

    //IPPAD extended key errors
    public static final int IJPOS_EPPAD_BAD_KEY = 201;
    /**
     * Key errors occupy 201 to 209 with no gap, and the key-exchange range continues directly from
     * 210 to 223.
     */
    public static final int IJPOS_EPPAD_ERR_NO_SUCH_KEY = 202;
    public static final int IJPOS_EPPAD_ERR_NO_MASTER_KEY = 203;
    public static final int IJPOS_EPPAD_ERR_WRONG_KEY_LENGTH = 204;
    public static final int IJPOS_EPPAD_ERR_INVLD_KEY_BLOCK = 205;
    public static final int IJPOS_EPPAD_ERR_MISSING_KEY_BLOCK = 206;
    public static final int IJPOS_EPPAD_ERR_INJECTING_KEY = 207;
    public static final int IJPOS_EPPAD_ERR_MAC_NO_VERIFY = 208;
    public static final int IJPOS_EPPAD_ERR_SSA_MAC_VERIFY = 209;

    // Diffie-Hellman key exchange errors
    public static final int IJPOS_KEYEXCHANGE_ERR_MISSING_DH_ENABLED = 210;
    public static final int IJPOS_KEYEXCHANGE_ERR_MISSING_DH_SESSION = 211;

    /**
     * From here on, key-exchange numbers coincide with MSR and smart-card codes. For example, 212
     * is also IJPOS_EMSR_NORFID and JPOS_SCC_ERR_INVALID_PARAMETER.
     */
    public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_TO_RETRIEVE_DATA_DURING_DH = 212;
    public static final int IJPOS_KEYEXCHANGE_ERR_MISSING_DH_ENABLED_SESSION = 213;
    public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_TO_ENABLE_DH = 214;
    public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_TO_DISABLE_DH = 215;
    public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_TO_RETRIEVE_DH_PARAM_MISSING = 216;
    public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_TO_RETRIEVE_DH_PARAM_LENGTH_MISMATCH = 217;
    public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_TERMINAL_NUMBER_MISMATCH = 218;
    public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_NOT_CONFIGURED_FOR_HASH_VERIFICATION = 219;
    public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_NOT_CONFIGURED_FOR_DH = 220;
    public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_NO_HASH_RECEIVED = 221;
    public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_HASH_RECEIVED_ERROR_DECODING = 222;
    public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_DH_NOT_IMPLEMENTED = 223;

    //Smart card extended errors
    public static final int JPOS_SCC_ERR_NO_HANDLE = 211;
    /**
     * Smart-card errors run from 211 to 221, and each of these numbers is also a key-exchange
     * code, so a lookup by number must be scoped to the smart-card service.
     */
    public static final int JPOS_SCC_ERR_INVALID_PARAMETER = 212;
    public static final int JPOS_SCC_ERR_CARD_REMOVED_DURING_OPERATION = 213;
    public static final int JPOS_SCC_ERR_CARD_INSERTED_AFTER_REMOVAL = 214;
    public static final int JPOS_SCC_ERR_CARD_PROBLEM = 215;
    public static final int JPOS_SCC_ERR_CARD_IS_MUTE = 216;
    public static final int JPOS_SCC_ERR_UNABLE_TO_GET_ATR = 217;
    public static final int JPOS_SCC_ERR_CARD_IS_BLOCKED = 218;
    public static final int JPOS_SCC_ERR_PSC_ERROR = 219;
    public static final int JPOS_SCC_ERR_INVALID_ATR = 220;
    public static final int JPOS_SCC_ERR_API_FAILURE = 221;

    //Extended Statuses as Events
    public static final int SCC_SUE_BASE = 20;
    /**
     * Derived from SCC_SUE_BASE, giving 20, 21 and 22; changing the base moves all three together.
     */
    public static final int SCC_SUE_NO_CARD = SCC_SUE_BASE;
    public static final int SCC_SUE_CARD_PRESENT_NO_PSC_VF = SCC_SUE_BASE + 1;
    public static final int SCC_SUE_CARD_PRESENT_PSC_VF = SCC_SUE_BASE + 2;

    //IPPAD Capabilites
    public static final int IPPAD_DEBIT = 0x01;
    /**
     * Capability values 0x01 and 0x02 match IPPAD_SCRN_DEBIT and IPPAD_SCRN_DEBIT_CREDIT one for
     * one.
     */
    public static final int IPPAD_DEBIT_CREDIT = 0x02;

    //Screen Types
    public static final int IPPAD_SCRN_DEBIT = 0x01;
    public static final int IPPAD_SCRN_DEBIT_CREDIT = 0x02;

    //Screen MSG Types French
    public static final int IPPAD_MSG_ENTERPIN_FR = 0x01;
    /**
     * The French and Spanish sets carry identical numbers, 0x01 to 0x0E, so the number alone does
     * not say which language is meant.
     */
    public static final int IPPAD_MSG_PLEASEWAIT_FR = 0x02;
    public static final int IPPAD_MSG_ENTERVALIDPIN_FR = 0x03;
    public static final int IPPAD_MSG_RETRIESEXCEEDED_FR = 0x04;
    public static final int IPPAD_MSG_APPROVED_FR = 0x05;
    public static final int IPPAD_MSG_DECLINED_FR = 0x06;
    public static final int IPPAD_MSG_CANCELED_FR = 0x07;
    public static final int IPPAD_MSG_AMOUNTOK_FR = 0x08;
    public static final int IPPAD_MSG_NOTREADY_FR = 0x09;
    public static final int IPPAD_MSG_IDLE_FR = 0x0A;
    public static final int IPPAD_MSG_SLIDE_CARD_FR = 0x0B;
    public static final int IPPAD_MSG_INSERTCARD_FR = 0x0C;
    public static final int IPPAD_MSG_SELECTCARDTYPE_FR = 0x0D;
    public static final int IPPAD_MSG_PAYPAL_FR = 0x0E;

    //Screen MSG Types Spanish
    public static final int IPPAD_MSG_ENTERPIN_SP = 0x01;
    public static final int IPPAD_MSG_PLEASEWAIT_SP = 0x02;
    public static final int IPPAD_MSG_ENTERVALIDPIN_SP = 0x03;
    public static final int IPPAD_MSG_RETRIESEXCEEDED_SP = 0x04;
    public static final int IPPAD_MSG_APPROVED_SP = 0x05;
    public static final int IPPAD_MSG_DECLINED_SP = 0x06;
    public static final int IPPAD_MSG_CANCELED_SP = 0x07;
    public static final int IPPAD_MSG_AMOUNTOK_SP = 0x08;
    public static final int IPPAD_MSG_NOTREADY_SP = 0x09;
    public static final int IPPAD_MSG_IDLE_SP = 0x0A;
    public static final int IPPAD_MSG_SLIDE_CARD_SP = 0x0B;
    public static final int IPPAD_MSG_INSERTCARD_SP = 0x0C;
    public static final int IPPAD_MSG_SELECTCARDTYPE_SP = 0x0D;
    /**
     * The last message, 0x0E (14), equals IPPAD_MSG_MAX_NUMBER below, so message numbers run from
     * 1 to 14, and adding a message means raising that maximum too.
     */
    public static final int IPPAD_MSG_PAYPAL_SP = 0x0E;

    //Highest screen message number
    public static final int IPPAD_MSG_MAX_NUMBER = 0x0E;

}
