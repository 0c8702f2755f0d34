package com.alnolix.jpos;

//
// Description: This interface contains the command codes for the Ingenico 5992
//              and general 5992 information.
//
//------------------------------------------------------------------------------

public interface Commands5992
{
    //
    // Signature functions
    //
    public final static byte FX_GET_COMPRESSED_SIG = (byte) 0x02;
    /**
     * Values are cast to byte, so 0x80 and above are stored as negative numbers.
     */
    public final static byte FX_GET_SIG_BLOCK = (byte) 0x88;
    public final static byte FX_SEND_NEXT_DATA_BLOCK = (byte) 0x05;
    public final static byte FX_RESEND_LAST_DATA_BLOCK = (byte) 0x06;
    public final static byte FX_RESET = (byte) 0x09;
    public final static byte FX_ABORT = (byte) 0x0A;
    public final static byte FX_CONFIGURE = (byte) 0x0B;
    public final static byte FX_CARRIAGE_RETURN = (byte) 0x0D;

    //
    // Leave room for other commands here
    //
    // Form Processing
    public final static byte FX_ENABLE_FORM = (byte) 0x11;
    public final static byte FX_GET_CONTROLBOX_DATA = (byte) 0x12;
    public final static byte FX_GET_SURVEYBOX_DATA = (byte) 0x13;
    public final static byte FX_GET_SCRIPTBOX_DATA = (byte) 0x14;

    public final static byte FX_DISPLAY_NUM_KEYPAD = (byte) 0x15;

    // Used with FX_POLL_KEYPAD_DATA func as on of the data bytes
    public final static byte FX_GET_KEYPAD_DATA = (byte) 0x16;
    public final static byte FX_DISPLAY_ALPHA_KEYBOARD = (byte) 0x17;

    // Leave room for other commands here
    // Used in Enable Form B400
    public final static byte FX_DISPLAY_STORED_FORM = (byte) 0x21;

    /**
     * Several codes in this interface share a value, such as 0x15, 0x18, 0x19 and 0x1A, so a code
     * only means something together with the command context it is sent in.
     */
    public final static byte FX_DISPLAY_MULTPL = (byte) 0x23;

    public final static byte FX_DISPLAY_LCD_SCREEN = (byte) 0x24;

    public final static byte FX_DELETE_FORMS = (byte) 0x25;

    // Display text commands
    public final static byte FX_CLEAR_SCROLL_TEXT_AREA = (byte) 0x30;
    public final static byte FX_CLEAR_SCREEN = (byte) 0x31;
    public final static byte FX_DISPLAY_TEXT = (byte) 0x32;
    public final static byte FX_SET_FONT_ATTRIBUTES = (byte) 0x33;
    public final static byte FX_DISPLAY_TEXT_AT = (byte) 0x34;
    public final static byte FX_DISPLAY_TEXT_STRING = (byte) 0x1A;

    // Polled POS Functions
    public final static byte FX_ENABLE_MSR = (byte) 0x41;
    public final static byte FX_POLL_MSR_DATA = (byte) 0x42;

    // User Functions
    public final static byte FX_SEND_ADVERTISEMENT = (byte) 0x51;

    // DUKPT Functions
    public final static byte FX_4430_EMULATION = ((byte) 0x61);
    public final static byte FX_DUKPT_PIN_INPUT = ((byte) 0x62);
    public final static byte FX_GET_PIN_DATA = ((byte) 0x63);

    // POS System Debug Commands
    public final static byte FX_COMM_TEST = (byte) 0x71;

    /**
     * Status codes are signed bytes; negative values report errors, and FX_MORE_DATA_READY is also
     * negative once cast.
     */
    public final static byte FX_SUCCESS = 0;
    public final static byte FX_MORE_DATA_READY = (byte) 0x80;
    /**
     * Has the same value as FX_INVALID_PORT_STATE, so the two cannot be told apart by value alone.
     */
    public final static byte FX_CONTROL_NOT_DISPLAYED = (byte) -6;
    public final static byte FX_NO_DATA_READY = (byte) -16;
    public final static byte FX_KEYPAD_CANCELED = (byte) -19;

    public final static byte FX_PIN_CANC = 0x3b;
    public final static byte FX_CLEAR_DISPLAY = 0x31;
    public final static byte FX_SET_SCROLL_TEXT = 0x15;

    /**
     * The first byte is a bit mask of the selected items: bit 1 for item 1, bit 2 for item 2, bit
     * 4 for item 3, e.g. 1 and 3 give 6. The second byte is always 1.
     */
    public final static byte[] DATA_FX_ENABLE_1_2 = {4,1};
    public final static byte[] DATA_FX_ENABLE_1 = {1,1};
    public final static byte[] DATA_FX_ENABLE_2 = {2,1};
    public final static byte[] DATA_FX_ENABLE_2_3 = {5,1};
    public final static byte[] DATA_FX_ENABLE_3 = {3,1};
    public final static byte[] DATA_FX_ENABLE_1_3 = {6,1};
    public final static byte[] DATA_FX_ENABLE_1_2_3 = {7,1};

    //
    // Poll MSR Error Conditions
    //
    // No, end, parity, & lrc error is returned when try to read all track at
    // once where as no track error is returned when try to emulate SASS
     public final static byte MSR_ERR_NO_START = 1;
     /**
      * The codes are not in name order, and MSR_ERR_OVERFLOW and MSR_ERR_NO_TRACK share the value
      * 5.
      */
     public final static byte MSR_ERR_NO_END = 3;
     public final static byte MSR_ERR_BAD_PARITY = 2;
     public final static byte MSR_ERR_BAD_LRC = 4;
     public final static byte MSR_ERR_OVERFLOW = 5;
     public final static byte MSR_ERR_NO_TRACK = 5;
     public final static byte MSR_ERR_NOT_CONFIG = 6;

    //
    // DUKPT specific equates
    //
    public final static byte FX_LOAD_ICK = (byte) 0x18;
    public final static byte FX_DISPLAY_ICK = (byte) 0x19;

    public final static byte FX_TRANS_MAC_CALC = (byte) 0x1a;
    public final static byte FX_MAC_VERIFY = ((byte) 0x1b);
    public final static byte FX_TRANS_AMT_VERIFIY = ((byte) 0x1c);

    //
    // Enable Form B400 Functions
    public final static byte FX_LOAD_DATA_ENTRY_FS = ((byte) 0x20);
    public final static byte FX_LOAD_BINARY_FORM = ((byte) 0x18);
    public final static byte FX_DISPLAY_DATA_ENTRY_FORM = ((byte) 0x19);

    // Enable Form B400 Data
    public final static byte FX_CHARGE_RECEIPT		= ((byte) 0x01);
    public final static byte FX_SURVEY				= ((byte) 0x02);
    public final static byte FX_FORM				= ((byte) 0x03);
    public final static byte FX_STORE_IN_FLASH	= ((byte) 0x04);
    public final static byte FX_SET_BACKLIGHT		= ((byte) 0xf9);
    public final static byte FX_SET_PIN_TIMEOUT	= ((byte) 0xfa);
    public final static byte FX_SET_PARMS			= ((byte) 0x0b);
    public final static byte FX_SET_SIG_TYPE			= ((byte) 0x05);

    //
    // Auxiliary Port number Command Data Value
    //
    public final static int   AUX_FUNCTION			=	0xff;
    /**
     * One-element int arrays, unlike the byte constants around them, so callers pass them as data
     * arrays.
     */
    public final static int[]  AUX_ENABLE                  =  {0x02};
    public final static int[]  AUX_DISABLE                 =  {0x03};
    public final static int[]  AUX_SEND                    =  {0x04};
    public final static int[]  AUX_RECEIVE					=	{0x05};


    public final static byte   AUX_PORT_1                   =  0x01;
    public final static byte   AUX_PORT_2                   =  0x02;
    public final static byte   AUX_PORT_3                   =  0x03;
    public final static byte   AUX_PORT_4                   =  0x04;

    //
    // AUX Port Baud Rate
    //
    public final static byte   AUX_BAUD_1200               =  0x01;
    public final static byte   AUX_BAUD_2400               =  0x02;
    public final static byte   AUX_BAUD_4800               =  0x03;
    public final static byte   AUX_BAUD_9600               =  0x04;
    public final static byte   AUX_BAUD_19200              =  0x05;

    // AUX Port Parity Bit
    public final static byte   AUX_PARITY_NONE                =  0x00;
    public final static byte   AUX_PARITY_EVEN                =  0x01;
    public final static byte   AUX_PARITY_ODD                 =  0x02;

    // AUX Port Number of Data bits
    public final static byte   AUX_DATABITS_7                 =  0x07;
    public final static byte   AUX_DATABITS_8                 =  0x08;
    public final static byte   AUX_DATABITS_9                 =  0x09;

    // AUX Port Number of Stop Bits
    public final static byte   AUX_STOPBITS_1                 =  0x01;
    public final static byte   AUX_STOPBITS_2                 =  0x02;

    //
    // These are not 5992 specific bytes
    //
    public final static byte FX_OPERATION_FAILURE	= ((byte) -8);
    public final static byte FX_INVALID_PORT_STATE	= ((byte) -6);
    public final static byte FX_INVALID_PARM		= ((byte) -20);
    public final static byte FX_BUFFER_OVERFLOW	= ((byte) -5);


    public final static byte CHAR_FS = 0x1c;
    public final static char CHAR_CR = '\r';
    public final static char CHAR_NL = '\n';
    public final static char CHAR_LINE = '\n';

    // Control characters
    public final static byte FX_STX = 0x02;
    public final static byte FX_ETX = 0x03;
    public final static byte FX_EQT = 0x04;
    public final static byte FX_ENQ = 0x05;
    public final static byte FX_ACK = 0x06;
    public final static byte FX_DC1 = 0x11;
    public final static byte FX_NAK = 0x15;
    public final static byte FX_LF = 0x0a;
    public final static byte FX_FIELD_SEPARATOR = 0x1c;

    // Host Message IDs
    //
    public final static int OFFLINE_REQ_RESP         = 0;
    public final static int ONLINE_REQ_RESP          = 1;
    public final static int PROGRAM_LOAD               = 2;
    public final static int SUPPORT_LEVEL_REQ       = 40;
    public final static int FIRST_REC_REQ               = 41;
    public final static int FIRST_REC_RESP           = 42;
    public final static int REC_SKIP_REQ               = 43;
    public final static int REC_SKIP_RESP              = 44;
    public final static int ONLINE_SUSPEND_TIMEOUT      = 45;
    public final static int SUSPEND_RESP     = 46;
    public final static int PARAM_LOAD_REQ        = 59;

    // Phase between HDT and ICT220
    public final static int GOT_NAKED   = 99;
    public final static int GOT_ACKED   = 100;

    // Host Response IDs.
    public final static int PARAM_LOAD_SUCCESS     = 51;
    public final static int PARAM_LOAD_FAILURE     = 52;
    public final static int CAT_NOT_UNDERSTOOD     = 108;
    public final static int REQUEST_NOT_UNDERSTOOD = 110;
    public final static int REQUEST_NOT_VALID          = 120;

    // Message IDs
    //
    public final static byte[] MI_OFFLINE_REQ_RESP      = { 0x30, 0x30 };
    public final static byte[] MI_ONLINE_REQ_RESP       = { 0x30, 0x31 };
    public final static byte[] MI_PROGRAM_LOAD            = { 0x30, 0x32, 0x2e };
    public final static byte[] MI_SUPPORT_LEVEL_REQ     = { 0x34, 0x30 };
    public final static byte[] MI_FIRST_REC_REQ         = { 0x34, 0x31 };
    public final static byte[] MI_FIRST_REC_RESP        = { 0x34, 0x32, 0x2e };
    public final static byte[] MI_REC_SKIP_REQ          = { 0x34, 0x33 };
    public final static byte[] MI_REC_SKIP_RESP         = { 0x34, 0x34, 0x2e };
    public final static byte[] MI_SUSPEND_REQ           = { 0x34, 0x36 };
    public final static byte[] MI_SUSPEND_RESP          = { 0x34, 0x37, 0x2e };
    public final static byte[] MI_PARAM_LOAD_REQ        = { 0x35, 0x39 };

    /**
     * All timeouts are in milliseconds.
     */
    public final static int ACK_NACK_TIMEOUT            = 1 * 1000;
    public final static int ONLINE_RESPONSE_TIMEOUT     = 6 * 1000;
    public final static int NORMAL_FIRST_BLOCK_RESPONSE_TIMEOUT	= 15 * 1000;
    /**
     * This is 200 * 10000 = 2,000,000 ms, not 200 seconds like the pattern of the other values.
     */
    public final static int EXTEND_FIRST_BLOCK_RESPONSE_TIMEOUT	= 200 * 10000;
    public final static int LAST_PARAM_RESPONSE_TIMEOUT			= 60 * 1000;
    public final static int RESPONSE_TIMEOUT                    = 2 * 1000;
    public final static int SUPPORT_LEVEL_TO_ONLINE_DELAY   = 5 * 1000;


    // Fixed messages
    public final static byte[] ACK = { 0x06 };
    /**
     * The frame is STX, the text "40.01", ETX, and then a trailing byte.
     */
    public final static byte[] INGENICO_MESSAGE = {
        (byte)0x02,        '4',        '0',        '.',        '0',        '1',
        (byte)0x03,        '(',        };
    public final static byte[] OFFLINE_MESSAGE = {
        '0',        '0',        '.',        '0',        '0',        '0',
        '0',        (byte)0x03
        };

    //
    // Overwrite disabling of the keyboard when doing directio
    // this will always leave the keyboard active in the terminal.
    public final static byte[] FX_DISABLE_KB = { 0x05, 0x06, -1, 0x10, 0x00, -20 };
    //
    // Overwrite enabling of the keyboard when doing directio
    // this will always leave the keyboard active in the terminal.
    public final static byte[] FX_ENABLE_KB = { 0x05, 0x06, -1, 0x10, 0x01, -19 };
    //    
    // Overwrite POLL keypad data for directio, this will always have the
    // POS200 send the keypad data.
    public final static byte[] FX_POLL_KEYPAD_DATA = {
    	(byte)5,
    	(byte)4,
    	FX_GET_KEYPAD_DATA,
    	(byte)23
    };
    
    //
    // These are the status codes that may be returned with the FX_POLL_KEYPAD_DATA
    public final static byte STATUS_SUCCESS = (byte)0; 
    	
}
