/*
 * Collects the fixed values shared by the JPOS device service. They cover terminal family and
 * model codes, USB vendor and product ids, PIN encryption kinds and RSA property names, and
 * per-model form file names for line display, PIN, card reader and signature screens. They also
 * cover card prompts, JposException message texts, control object and reader type codes, and
 * communication state flags. As interface fields they are implicitly public static final, so a
 * class implementing the interface uses them unqualified. Several groups pair an int code with a
 * string or file name, and nothing here links the two, so the pairing rests on the code that reads
 * them.
 */
package com.alnolix.jpos;

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//    Interface representing the constants for the JPOS Device Service class.
//
////////////////////////////////////////////////////////////////////////////////////////////////////////////
public interface JposDeviceServiceConst {

    //-------------------------------------------------------------------------
    // Terminal family constants.
    //-------------------------------------------------------------------------
    int ING_U32   =  0;
    /**
     * Family codes start at 0 for ING_U32. The terminal type codes below reuse 1 for Telium and 2
     * for Tetra, so family values 1 and 2 equal the matching terminal type, while family 0 has no
     * terminal type counterpart.
     */
    int ING_TELIUM = 1;
    int ING_TETRA = 2;

    int TERMINAL_TYPE_TELIUM_2 = 1;
    int TERMINAL_TYPE_TETRA = 2;

    
	
	
    /**
     * By name these codes pair with the M/S, DUKPT and RSA property strings further down (MS is 0,
     * DUKPT is 1, RSA is 2); the MAC and EMVPIN strings have no int code here.
     */
    int PINENCRYPTION_RSA = 2;
    int PINENCRYPTION_DUKPT = 1;
    int PINENCRYPTION_MS = 0;
    
   


    // The name of the form file that we use for the amount verification 
    String FORM_AMT_VERIFY = "amt_ver.icg";

   

    //-------------------------------------------------------------------------
    // The property constants for encryption type (values).
    //-------------------------------------------------------------------------
    String SVC_ENCRYPTTYPE_DUKPT = "DUKPT";
    String SVC_ENCRYPTTYPE_MS = "M/S";
	String SVC_ENCRYPTTYPE_RSA = "RSA";
    String SVC_ENCRYPTTYPE_MAC = "MAC";
    String SVC_ENCRYPTTYPE_OFFLINEPIN = "EMVPIN";

    //-------------------------------------------------------------------------
    // The following two constants enumerate the properties supported by
    // the RSA encryption keys which needs to be contained inside the simple
    // property string.
    //-------------------------------------------------------------------------
    String SVC_ENCRYPTTYPE_RSA_PROP_KEYFILENAME = "KEYFILENAME";
    String SVC_ENCRYPTTYPE_RSA_PROP_PCANCAPTUREFORM = "PCANCAPTUREFORM";


    //-------------------------------------------------------------------------
    // These are special strings that are used for the special cases without
    // a type specified.
    //-------------------------------------------------------------------------
    String DISPLAYNAME_UNKNOWN = "UNKNOWN";
    String DISPLAYNAME_N_A = "N/A";

    //-------------------------------------------------------------------------
    // This section contains the display readable name for the LD files.
    //-------------------------------------------------------------------------
    String LD_FILE_NAME_ISC480_HTM = "LDSC480.HTM";
    /**
     * Each model has an .HTM and a .K3Z line display form, named LD plus SC or PP plus the model
     * number, so ISC480 maps to LDSC480.HTM and LDSC480.K3Z.
     */
    String LD_FILE_NAME_ISC350_HTM = "LDSC350.HTM";
    String LD_FILE_NAME_ISC250_HTM = "LDSC250.HTM";
    String LD_FILE_NAME_IPP350_HTM = "LDPP350.HTM";
    String LD_FILE_NAME_IPP320_HTM = "LDPP320.HTM";
	
    String LD_FILE_NAME_ISC480_K3Z = "LDSC480.K3Z";
    String LD_FILE_NAME_ISC350_K3Z = "LDSC350.K3Z";
    String LD_FILE_NAME_ISC250_K3Z = "LDSC250.K3Z";
    String LD_FILE_NAME_IPP350_K3Z = "LDPP350.K3Z";
	String LD_FILE_NAME_IPP320_K3Z = "LDPP320.K3Z";

    //-------------------------------------------------------------------------
    // This section contains the display readable name for the PIN files.
    //-------------------------------------------------------------------------
    String PIN_FILE_NAME_ISC480_HTM = "PINSC480.HTM";
    /**
     * PIN forms follow the line display naming with a PIN prefix, so IPP320 maps to PINPP320.HTM
     * and PINPP320.K3Z.
     */
    String PIN_FILE_NAME_ISC350_HTM = "PINSC350.HTM";
    String PIN_FILE_NAME_ISC250_HTM = "PINSC250.HTM";
    String PIN_FILE_NAME_IPP350_HTM = "PINPP350.HTM";
	String PIN_FILE_NAME_IPP320_HTM = "PINPP320.HTM";
	
	String PIN_FILE_NAME_ISC480_K3Z = "PINSC480.K3Z";
    String PIN_FILE_NAME_ISC350_K3Z = "PINSC350.K3Z";
    String PIN_FILE_NAME_ISC250_K3Z = "PINSC250.K3Z";
    String PIN_FILE_NAME_IPP350_K3Z = "PINPP350.K3Z";
	String PIN_FILE_NAME_IPP320_K3Z = "PINPP320.K3Z";

    //-------------------------------------------------------------------------
    // This section contains the display readable name for the MSR files.
    //-------------------------------------------------------------------------
    String MSR_FILE_NAME_ISC480_HTM = "SWIPE800.HTM";
    /**
     * Card reader form names do not carry the model number, for example ISC480 uses SWIPE800, so
     * these names have to be taken from the constants rather than built from the model code.
     */
    String MSR_FILE_NAME_ISC350_HTM = "SWIPE640.HTM";
    String MSR_FILE_NAME_ISC250_HTM = "SWIPE480.HTM";
    String MSR_FILE_NAME_IPP350_HTM = "SWIPE320.HTM";
	String MSR_FILE_NAME_IPP320_HTM = "SWIPE128.HTM";
	
	/**
	 * The K3Z reader forms come in three sets, one per non-zero reader type: swipe only,
	 * contactless only, and swipe plus contactless.
	 */
	String MSR_FILE_NAME_ISC480_K3Z_MSR_ONLY = "SWIPE800.K3Z";
    String MSR_FILE_NAME_ISC350_K3Z_MSR_ONLY = "SWIPE640.K3Z";
    String MSR_FILE_NAME_ISC250_K3Z_MSR_ONLY = "SWIPE480.K3Z";
    String MSR_FILE_NAME_IPP350_K3Z_MSR_ONLY = "SWIPE320.K3Z";
	String MSR_FILE_NAME_IPP320_K3Z_MSR_ONLY = "SWIPE128.K3Z";
	
	String MSR_FILE_NAME_ISC480_K3Z_CLESS_ONLY = "CLESS800.K3Z";
    String MSR_FILE_NAME_ISC350_K3Z_CLESS_ONLY = "CLESS640.K3Z";
    String MSR_FILE_NAME_ISC250_K3Z_CLESS_ONLY = "CLESS480.K3Z";
    String MSR_FILE_NAME_IPP350_K3Z_CLESS_ONLY = "CLESS320.K3Z";
	String MSR_FILE_NAME_IPP320_K3Z_CLESS_ONLY = "CLESS128.K3Z";
	
	/**
	 * These are the same strings as the contactless-only set, so ISC480 gets CLESS800.K3Z whether
	 * the contactless-only or the combined constant is chosen.
	 */
	String MSR_FILE_NAME_ISC480_K3Z_MSR_CLESS = "CLESS800.K3Z";
    String MSR_FILE_NAME_ISC350_K3Z_MSR_CLESS = "CLESS640.K3Z";
    String MSR_FILE_NAME_ISC250_K3Z_MSR_CLESS = "CLESS480.K3Z";
    String MSR_FILE_NAME_IPP350_K3Z_MSR_CLESS = "CLESS320.K3Z";
	String MSR_FILE_NAME_IPP320_K3Z_MSR_CLESS = "CLESS128.K3Z";

    //-------------------------------------------------------------------------
    // This section contains the display readable name for the SIG files.
    //-------------------------------------------------------------------------
    String SIG_FILE_NAME_ISC480_HTM = "SIGSC480.HTM";
    String SIG_FILE_NAME_ISC350_HTM = "SIGSC350.HTM";
    String SIG_FILE_NAME_ISC250_HTM = "SIGSC250.HTM";
    /**
     * Both IPP models map to DISPLAYNAME_N_A for the HTM and K3Z signature forms, so a signature
     * lookup for them yields "N/A" rather than a file name.
     */
    String SIG_FILE_NAME_IPP350_HTM = DISPLAYNAME_N_A;
	String SIG_FILE_NAME_IPP320_HTM = DISPLAYNAME_N_A;
	
	String SIG_FILE_NAME_ISC480_K3Z = "SIGSC480.K3Z";
    String SIG_FILE_NAME_ISC350_K3Z = "SIGSC350.K3Z";
    String SIG_FILE_NAME_ISC250_K3Z = "SIGSC250.K3Z";
    String SIG_FILE_NAME_IPP350_K3Z = DISPLAYNAME_N_A;
	String SIG_FILE_NAME_IPP320_K3Z = DISPLAYNAME_N_A;
	
    //-------------------------------------------------------------------------
    // These are the card prompts that are shown
    //-------------------------------------------------------------------------
    String MSR_ONLY_CARD_PROMPT = "Swipe Card";
    /**
     * The three prompts line up with the three non-zero reader types further down: swipe only, tap
     * only, and both.
     */
    String CLESS_ONLY_CARD_PROMPT = "Tap Card";
    String MSR_CLESS_CARD_PROMPT = "Tap or Swipe Card";
    
    //-------------------------------------------------------------------------
    // Terminal model constants.
    //-------------------------------------------------------------------------
    int ET1K = 1000;
    //-------------------------------------------------------------------------
    // I6X terminal list.
    //-------------------------------------------------------------------------
    int I6770 = 6770;
    /**
     * I6X model codes are the model number in decimal, so I6780 is 6780.
     */
    int I6780 = 6780;
    int I6580 = 6580;
    int I6790 = 6790;
    int I6550 = 6550;
    int I6510 = 6510;
    //-------------------------------------------------------------------------
    // End of I6X Constants.
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    // ITK Terminal List.
    //-------------------------------------------------------------------------
    int I3070 = 3070;
    int ISC350 = 350;
    /**
     * SC models use the bare number and PP models add 1000, so ISC350 is 350 and IPP350 is 1350.
     * IUN250 adds 2000, so every code stays distinct from ISC250 at 250 and from ET1K at 1000.
     */
    int IPP350 = 1350;
    int ISC250 = 250;
    int ISC220 = 220;
	int IPP320 = 1320;
    int ISC480 = 480;
    int IUN250 = 2250;
    //-------------------------------------------------------------------------
    // End of ITK Terminal List.
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    // LANE/3000 Terminal List.
    //-------------------------------------------------------------------------
    int L7000 = 7000;
    int L5000 = 5000;
    //-------------------------------------------------------------------------
    // End of LANE/3000 Terminal List.
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    // End of Ingenico Retail Terminals.
    //-------------------------------------------------------------------------
    int USB_INGENICO_VENDOR_ID = 0x0B00;
    //-------------------------------------------------------------------------
    // I6X Series Products id.
    //-------------------------------------------------------------------------
    int USB_INGENICO_PRODUCT_ID_6700 = 0x1000;
    /**
     * Most I6X product ids write the model number as hex digits. For example 0x6770 is 26480 in
     * decimal and so does not equal the model code I6770 of 6770. The 6700 id, 0x1000, does not
     * follow that pattern.
     */
    int USB_INGENICO_PRODUCT_ID_6500 = 0x6500;
    int USB_INGENICO_PRODUCT_ID_6550 = 0x6550;
    int USB_INGENICO_PRODUCT_ID_6580 = 0x6580;
    int USB_INGENICO_PRODUCT_ID_6510 = 0x6510;
    int USB_INGENICO_PRODUCT_ID_6770 = 0x6770;
    int USB_INGENICO_PRODUCT_ID_6780 = 0x6780;
    int USB_INGENICO_PRODUCT_ID_6790 = 0x6790;
    //-------------------------------------------------------------------------
    // V1 product ids.
    //-------------------------------------------------------------------------
    int USB_INGENICO_PRODUCT_ID_iSC480_V1 = 0x0061;
    /**
     * iSC480 and iSC350 share 0x0061 here and share 0x0073 in the V2 list, so the product id alone
     * does not tell these two models apart.
     */
    int USB_INGENICO_PRODUCT_ID_iSC350_V1 = 0x0061;
    int USB_INGENICO_PRODUCT_ID_iSC250_V1 = 0x0062;
    int USB_INGENICO_PRODUCT_ID_iSC220_V1 = 0x0063;
    int USB_INGENICO_PRODUCT_ID_iPP350_V1 = 0x0060;
	int USB_INGENICO_PRODUCT_ID_iPP320_V1 = 0x0059;
    //-------------------------------------------------------------------------
    // V2 product ids.
    //-------------------------------------------------------------------------
    int USB_INGENICO_PRODUCT_ID_iSC480_V2 = 0x0073;
    int USB_INGENICO_PRODUCT_ID_iSC350_V2 = 0x0073;
    int USB_INGENICO_PRODUCT_ID_iSC250_V2 = 0x0074;
    int USB_INGENICO_PRODUCT_ID_iSC220_V2 = 0x0075;
    int USB_INGENICO_PRODUCT_ID_iPP350_V2 = 0x0072;
	int USB_INGENICO_PRODUCT_ID_iPP320_V2 = 0x0071;
	//-------------------------------------------------------------------------
    // UIA Name Change.
    //-------------------------------------------------------------------------
    int USB_INGENICO_PRODUCT_ID_iUR250_V2 = 0x0076;
    /**
     * 0x0071 is also the V2 id of iPP320, so a device reporting 0x0071 matches both constants.
     */
    int USB_UIA_V1_V2_CHANGED = 0x0071;
    //-------------------------------------------------------------------------
    // End of Name Change.
    //-------------------------------------------------------------------------
    int SVC_IMPL_DATAEVENT = 1;
    int SVC_IMPL_DIOEVENT = 2;
    int SVC_IMPL_ERROREVENT = 3;
    int SVC_IMPL_SUEVENT = 4;

    //-------------------------------------------------------------------------
    // Control Object Types.
    //-------------------------------------------------------------------------
	int CONTROL_OBJECT_TYPE_UNKNOWN = 0;
    /**
     * Control object types are single bits (1, 2, 4, 8 and 16), with 0 meaning unknown. Several
     * types can therefore share one int through OR and be tested with AND; for example LD | PIN is
     * 5, and 5 & PIN is non-zero.
     */
    int CONTROL_OBJECT_TYPE_LD = 1;
    int CONTROL_OBJECT_TYPE_MSR = 2;
    int CONTROL_OBJECT_TYPE_PIN = 4;
    int CONTROL_OBJECT_TYPE_SIG = 8;
    int CONTROL_OBJECT_TYPE_FORM = 16;
	
    //-------------------------------------------------------------------------
    // Types of Card Readers.
    //-------------------------------------------------------------------------
	int UNKNOWN_READER_TYPE = 0;
    /**
     * Reader type 3 equals MSR_READER_TYPE | CLESS_READER_TYPE, so a bit test for 1 or for 2 also
     * matches the combined reader.
     */
    int MSR_READER_TYPE = 1;
    int CLESS_READER_TYPE = 2;
    int MSR_CLESS_READER_TYPE = 3;

    //-------------------------------------------------------------------------
    // Service implementation types.
    //-------------------------------------------------------------------------
    int SVC_IMPL_DEFAULT = 0;

    /**
     * Implementation codes are plain values 0 to 4, not bits, and are listed out of numeric order:
     * ET1K default is 4 and I6K default is 3.
     */
    int SVC_IMPL_ET1K_DEF = 4;
    int SVC_IMPL_ET1K_IBM4690 = 1;
    int SVC_IMPL_ET1K_IBMLIN = 2;
    int SVC_IMPL_I6K_DEF = 3;


    //-------------------------------------------------------------------------
    // Jpos Exception Messages.
    //-------------------------------------------------------------------------
    String SVC_JEMSG_ABORT_FORM_FAILED = "Abort Form Failed";
    /**
     * Texts for JposException messages. Each constant keeps its own wording, so the text an
     * application sees depends on which constant a caller picks.
     */
    String SVC_JEMSG_BUSY = "Device is busy";
    String SVC_JEMSG_CLAIMED = "Device is still claimed";
    String SVC_JEMSG_CLOSE_IO = "Could not close io stream";
    String SVC_JEMSG_CLOSED =  "Device is not opened";
	String SVC_JEMSG_COLUMN_OUTSIDE_OF_RANGE = "Column outside of range";
    String SVC_JEMSG_COULD_NOT_ABORT = "Could not abort";
    String SVC_JEMSG_COULD_NOT_DISPLAY_TEXT = "Could not display text";
    String SVC_JEMSG_COULD_NOT_DISPLAY_TEXT_AT = "Could not display text at";
    String SVC_JEMSG_COULD_NOT_ENABLE_DEVICE = "Could not enable device";
    String SVC_JEMSG_COULD_NOT_GET_LAST_ERROR = "Could not get last error";
    String SVC_JEMSG_COULD_NOT_GET_LAST_ERROR_FROM_DEVICE = "Could not get last error from device";
    String SVC_JEMSG_COULD_REBOOT = "Could not reboot";
    String SVC_JEMSG_CRC_INVALID = "CRC check failed";
    String SVC_JEMSG_DEL_IMG = "Could not delete image file";
    String SVC_JEMSG_DEVICE_ALREADY_CLAIMED = "Device already claimed";
    String SVC_JEMSG_DISABLED = "Device is not enabled";
    String SVC_JEMSG_DISPLAY_TEXT_FAILED = "Display text failed";
    String SVC_JEMSG_ENABLED = "Device is still enabled";
    /**
     * Unlike the other texts this one ends with a colon, so it reads as a lead-in to detail placed
     * after it.
     */
    String SVC_JEMSG_GETTING_LAST_ERROR_FROM_DEVICE = "Getting last error from device:";
    String SVC_JEMSG_ICK_DISPLAY = "Could not display data entry .ICK form";
    String SVC_JEMSG_IMGFILE_NOEXIST = "Image file does not exist";
    String SVC_JEMSG_INVALID_CRC = "Invalid CRC";
    String SVC_JEMSG_INVALID_TEXT_BLINK_ATTRIBUTE = "Invalid text blink attribute";
    String SVC_JEMSG_INVALID_WINDOW = "Invalid window";
    String SVC_JEMSG_KEYPAD_DISPLAY = "Could not display numeric keypad";
    String SVC_JEMSG_LOAD_FILE = "Could not load file";
    String SVC_JEMSG_DOWNLOAD_STATUS = "verified download status.";
    String SVC_JEMSG_NOSUP = "Feature not supported";
    String SVC_JEMSG_NOT_AVAILABLE = "Feature not available.";
    String SVC_JEMSG_NOT_SUPPORTED = "Not supported";
    String SVC_JEMSG_REBOOT_FAILED = "Reboot Failed";
    String SVC_JEMSG_RELEASED = "Device is not claimed";
    String SVC_JEMSG_ROW_OUTSIDE_OF_RANGE = "Row outside of range";
    String SVC_JEMSG_SECURITY_EXCEPTION = "Security exception";
    String SVC_JEMSG_UNSUPPORTED_FUNCTIONALITY = "Unsupported functionality.";
    String SVC_JEMSG_NULL_DATA_RECEIVED = "Null data received";

    //-------------------------------------------------------------------------
    // Communication state flags.
    //-------------------------------------------------------------------------
    byte SVC_NULL = (byte) 0x00;
    /**
     * SVC_NULL is a byte zero kept apart from the flags. The flags are single bits from 0x01 to
     * 0x200, so several states fit in one int mask; for example POLL_MSR | POLL_PIN is 0x0A.
     * Because 0x100 and 0x200 exceed eight bits, that mask has to be an int rather than a byte.
     */
    int SVC_COMM_IDLE = 0x01;
    int SVC_COMM_POLL_MSR = 0x02;
    int SVC_COMM_POLL_BUTTON_DATA = 0x04;
    int SVC_COMM_POLL_PIN = 0x08;
    int SVC_COMM_POLL_CLRTEXT = 0x10;
    int SVC_COMM_POLL_SIG = 0x20;
    int SVC_COMM_TRICKLEDWNLD = 0x40;
    int SVC_COMM_POLL_SCRIPT = 0x80;
	int SVC_COMM_POLL_EMV = 0x100;
	int SVC_COMM_POLL_SCC = 0x200;

}
