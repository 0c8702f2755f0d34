/*
 * Collects the shared constants for driving a card-payment terminal: device model numbers, poll
 * rates, one-byte command codes and subcodes, device response codes, card-track marker bytes,
 * prebuilt command frames, configuration property names and values, and message and format
 * strings. There are no methods and no state beyond these fixed values. Several groups repeat one
 * another's numbers, such as the ING_DIO_* and JPOS_FC_* codes for the same command, or the
 * ING_CONFIG_* bytes and the JPOS_CS_CONFIG_* ints. A value must therefore be read against the
 * family it came from.
 */
package com.alnolix.jpos;

/**
 * Every field of an interface is implicitly public, static and final. The int, byte and String
 * constants here are compile-time constants, so javac copies their values into each class that
 * reads them. After changing one, every such class must be recompiled or it keeps the old value.
 * The byte and int arrays are not compile-time constants: only the reference is final, and their
 * elements stay writable and are shared by every user.
 */
public interface IngenicoConst {
	/**
	 * Model ids are the digits in each constant's name, except ET1K, which is 1000. All seven
	 * values differ, so they can sit together as case labels in one switch.
	 */
	public static final int ING_DEVICE_ET1K = 1000;
	public static final int ING_DEVICE_I6770 = 6770;
	public static final int ING_DEVICE_I6550 = 6550;
	public static final int ING_DEVICE_I6580 = 6580;
	public static final int ING_DEVICE_I6780 = 6780;
	public static final int ING_DEVICE_I6510 = 6510;
	public static final int ING_DEVICE_I3070 = 3070;
	
	// jpos entry properties
	// jposconfig linedisplay prop key
	public static final String JPOSCONFIG_PROP_LINEDISPHTM = "linedisplay";
	public static final int LD_MAX_WINDOWS = 5;

	
	/**
	 * The three poll rates share one unit that the code does not state; EMV_POLL_RATE at 250 is a
	 * third of JPOS_POLL_RATE at 750.
	 */
	public static final int JPOS_POLL_RATE = 750;
	public static final int MSR_POLL_RATE = 350;
	public static final int EMV_POLL_RATE = 250;

	public static final int JPOS_IMPL_VER = 1007306;
	public static final int JPOS_IMPL_VER_T = 1013101;

	
	/**
	 * Kept apart from MAX_PACKET_DATA_LENGTH further down, which works out to 8184; 4000 is under
	 * half of that.
	 */
	public static final int ING_SAVE_FILE_BUFFER_SIZE = 4000;
	/**
	 * The four ING_IMPL_* values run 0 to 3 with no gaps, so they can index an array of length 4.
	 * Values 0 to 2 carry ET1K in their names, and 3 carries I6K.
	 */
	public static final int ING_IMPL_ET1K_DEF = 0;
	public static final int ING_IMPL_ET1K_IBM4690 = 1;
	public static final int ING_IMPL_ET1K_IBMLIN = 2;
	public static final int ING_IMPL_I6K_DEF = 3;
	
	//Errors
	public static final String ING_ERRORMSG_NORESP = "Could not receive message from device";
	/**
	 * Each ING_COMM_ERROR_* code sits beside the message text for the same condition: 0 no
	 * response, 1 no write, 2 detached. Code 3, reset, has no message string of its own.
	 */
	public static final int ING_COMM_ERROR_NORESP = 0;
	/**
	 * Takes one integer argument for %d. String.format(ING_ERRORMSG_NODATA, 0) ends with "Byte
	 * count is 0", and calling it with no argument throws MissingFormatArgumentException.
	 */
	public static final String ING_ERRORMSG_NODATA = "Could not receive message from device. Byte count is %d";
	public static final String ING_ERRORMSG_NOWRITE = "Could not write message to port";
	public static final int ING_COMM_ERROR_NOWRITE = 1;
	public static final String ING_ERRORMSG_TIMEOUT = "Timeout On Read Data";
	public static final String ING_ERRORMSG_OWNED = "Port currently owned by Unknown Windows Application";
	public static final String ING_ERRORMSG_DETACH = "Device is detached";
	public static final String ING_ERRORMSG_NOTOPEN = "Device can not be openned";
	public static final int ING_COMM_ERROR_DETACH = 2;
	public static final int ING_COMM_ERROR_RESET = 3;
	
	
	
	//MsgResp
	public static final String ING_MSGRESP_TIMEOUT = "timeOut2";
	public static final String ING_MSGIO_RETRY = "commRetry";
	
	/**
	 * The ING_JEMSG_* texts contain no format specifiers and can be passed as exception messages
	 * as they are. ING_JEMSG_DIO_ERROR_FORMAT further down is the one in this family that needs
	 * String.format.
	 */
	public static final String ING_JEMSG_CLOSED = "Device is not opened";
	public static final String ING_JEMSG_RELEASED = "Device is not claimed";
	public static final String ING_JEMSG_DISABLED = "Device is not enabled";
	public static final String ING_JEMSG_ENABLED = "Device is still enabled";
	public static final String ING_JEMSG_CLAIMED = "Device is still claimed";
	public static final String ING_JEMSG_BUSY = "Device is busy";
	public static final String ING_JEMSG_NOSUP = "Feature not supported";
	public static final String ING_JEMSG_CRC_INVALID = "CRC check failed";
	public static final String ING_JEMSG_ICK_DISPLAY = "Could not display data entry .ICK form";
	public static final String ING_JEMSG_KEYPAD_DISPLAY = "Could not display numeric keypad";
	public static final String ING_JEMSG_DEL_IMG = "Could not delete image file";
	public static final String ING_JEMSG_LOAD_FILE = "Could not load file";
	public static final String ING_JEMSG_CLOSE_IO = "Could not close io stream";
	public static final String ING_JEMSG_IMGFILE_NOEXIST = "Image file does not exist";
	
	/**
	 * Property keys are matched as exact, case-sensitive strings, so "5992_Compatible" must keep
	 * its digits, underscore and capital C.
	 */
	public static final String ING_PROP_5992_COMPATIBLE_FLAG = "5992_Compatible";
	public static final String ING_PROP_RETRIEVE_FILE_DIR = "retrieveFileDirectory";
	public static final String ING_PROP_POWER_REPORTING_FLAG = "EnablePowerReporting";
	
	
	//FormService strings
	public static final String ING_FILE_OBJECT_NULL_OR_EMPTY = "File object is null or empty";
	/**
	 * Needs one integer argument, printed as at least two upper-case hex digits: an int status of
	 * 0xE6 gives "Error status from device: 0xE6" and 5 gives "0x05". A status held in a byte must
	 * be widened with & 0xFF first, because the int -26 that (byte)0xE6 widens to prints as
	 * FFFFFFE6.
	 */
	public final static String ING_JEMSG_DIO_ERROR_FORMAT = "Error status from device: 0x%02X";
	//Date time format
	public static final String ING_DATETIME_FORMAT = "MM/dd/yyyy HH:mm:ss";
	/**
	 * In the pattern above, HH is the 24-hour clock (0 to 23) and MM is the month, while mm is
	 * minutes. A SimpleDateFormat set to the GMT zone prints one instant the same way whatever the
	 * host's default zone is.
	 */
	public static final String ING_DATETIME_GMT_TIMEZONE = "GMT";	
	/**
	 * (byte)0xFF is -1 as a Java byte, so comparing it with the int 0xFF (255) fails. Mask the
	 * other side with & 0xFF, or compare byte to byte.
	 */
	public static final byte ING_DATETIME_SEPARATOR = (byte)0xFF;
	
	//Config files
	public static final String SECUR_PROMPT_FILE = "securprompt.xml";
	/**
	 * These are bare file names with no directory. The names manifest, manifestfrm and
	 * manifestcrc32 differ only by suffix, so a prefix match on "manifest" would hit all three.
	 */
	public static final String CUST_PROMPT_FILE = "custprompt.xml";
	public static final String MANIFEST_FILE = "manifest";
	public static final String MANIFESTFRM_FILE = "manifestfrm";
	public static final String MANIFESTCRC32_FILE = "manifestcrc32";
	//Tone parameters in custprompt.xml
	public static final String TONE1_TIMER = "tone1Timer";
	public static final String TONE1_FREQUENCY = "tone1Frequency";
	public static final String TONE2_TIMER = "tone2Timer";
	public static final String TONE2_FREQUENCY = "tone2Frequency";
	
	public static final byte ING_NULL = 0x00;
	/**
	 * The ING_SO_COMM_* states are not independent bit flags, even though several are powers of
	 * two. SEND_SCRIPT_REQUEST is 0x03 = 0x01 | 0x02, SURVEY is 0x06 = 0x02 | 0x04, KEYED is 0x05
	 * = 0x01 | 0x04 and FUNCKEY is 0x09 = 0x01 | 0x08. So (state & 0x02) != 0 is true for
	 * SEND_ENABLE, SCRIPT and SURVEY alike, and RESET at 0x00 passes no mask test. States must be
	 * compared with ==.
	 */
	public static final int ING_SO_COMM_SEND_RESET = 0x00;
	public static final int ING_SO_COMM_SEND_ENABLE = 0x02;
	public static final int ING_SO_COMM_POLL_DATA = 0x04;	
	public static final int ING_SO_COMM_SEND_ABORT = 0x08;
	public static final int ING_SO_COMM_SEND_POLL_REQUEST =0x01;
	public static final int ING_SO_COMM_IDLE = 0x10;
	public static final int ING_SO_COMM_SEND_NEXT_DATA_BLOCK = 0x20;
	public static final int ING_SO_COMM_SEND_SIG_REQUEST = 0x40;
	public static final int ING_SO_COMM_SEND_SCRIPT_REQUEST = 0x03;
	public static final int ING_SO_COMM_SEND_SURVEY_REQUEST = 0x06;
	public static final int ING_SO_COMM_GET_KEYED_INPUT = 0x05;
	public static final int ING_SO_COMM_GET_FUNCKEY_INPUT  = 0x09;


	
	//Pre Flags
	public static final int JPOS_PK_TERMINAL_TO_HOST = 0x00;
	/**
	 * Every ING_SO_* and ING_CMD_* byte array in this interface begins with 0x05, the value of
	 * JPOS_PK_HOST_TO_TERMINAL.
	 */
	public static final int JPOS_PK_HOST_TO_TERMINAL = 0x05;

	//Function codes
	public static final int JPOS_FC_DEFAULT = 0x00;
	public static final int JPOS_FC_DEBUG = 0x01;
	public static final int JPOS_FC_GET_SIG = 0x02;
	public static final int JPOS_FC_GET_NEXT = 0x05;
	public static final int JPOS_FC_ID = 0x08;
	public static final int JPOS_FC_RESET_DEVICE = 0x09;
	public static final int JPOS_FC_ABORT_MAG = 0x0a;
	public static final int JPOS_FC_CONFIG = 0x0b;
	public static final int JPOS_FC_ID2 = 0x0c;
	public static final int JPOS_FC_HEALTH_STATS = 0x0d;
	public static final int JPOS_FC_FORM = 0x11;	
	public static final int JPOS_FC_TRANSMIT_CHECKBOX_DATA = 0x12;
	public static final int JPOS_FC_TRANSMIT_SURVEY_DATA = 0x13;
	public static final int JPOS_FC_CLEAR_ENTRY = 0x15;
	public static final int JPOS_FC_POLL_ENTRY = 0x16;
	public static final int JPOS_FC_FORMATTED_ENTRY = 0x17;
	public static final int JPOS_FC_KEYBOARD_ENTRY = 0x18;
	public static final int JPOS_FC_COMPUTE_MAC = 0x1a;
	public static final int JPOS_FC_VERIFY_MAC = 0x1b;
	public static final int JPOS_FC_VERIFY_AMOUNT = 0x1c;
	public static final int JPOS_FC_SHOW = 0x21;
	public static final int JPOS_FC_LOOP = 0x23;
	public static final int JPOS_FC_DELETE = 0x25;
	public static final int JPOS_FC_CLEAR_LD = 0x30;
	public static final int JPOS_FC_CLEAR = 0x31;
	public static final int JPOS_FC_TEXT = 0x32;
	public static final int JPOS_FC_FONT = 0x33;
	public static final int JPOS_FC_TEXT_AT = 0x34;
	public static final int JPOS_FC_TEXT_DELETE = 0x35;
	public static final int JPOS_FC_TEXT_CURSOR = 0x36;
	public static final int JPOS_FC_START_MAG = 0x41;
	public static final int JPOS_FC_POLL_MAG = 0x42;
	public static final int JPOS_FC_STORE_BITMAP = 0x51;
	public static final int JPOS_FC_MS_PIN = 0x61;
	public static final int JPOS_FC_DUKPT_PIN = 0x62;
	public static final int JPOS_FC_POLL_PIN = 0x63;
	public static final int JPOS_FC_START_SMART = 0x66;
	public static final int JPOS_FC_POLL_SMART = 0x67;
	public static final int JPOS_FC_ABORT_SMART = 0x68;
	public static final int JPOS_FC_INSTALL_FIRMWARE = 0x6a;

	/**
	 * ING_DIO_PING holds the same 0x71, and ING_CMD_X71 carries 0x71 as its third byte.
	 */
	public static final int JPOS_FC_TURNARROUND = 0x71;
	public static final int JPOS_FC_LAST_ERROR = 0x81;
	public final static int JPOS_FC_DUMP_LOG = 0x82;
	public static final int JPOS_FC_SET_DATE_TIME = 0x84;
	public static final int JPOS_FC_BEEP = 0x85;
	public static final int JPOS_FC_GET_REAL_TIME_SIG_DATA = 0x88;
	public static final int JPOS_FC_SAVE_FILE = 0x91;
	public static final int JPOS_FC_RUN_FILE = 0x92;
	public static final int JPOS_FC_DELETE_FILE = 0x93;

	public static final int JPOS_FC_RETRIEVE_FILE = 0x94;
	public static final int JPOS_FC_FILE_STATUS = 0x95;
	public static final int JPOS_FC_CLEAR_REGION = 0x96;
	public static final int JPOS_FC_STOP_ANIMATION = 0x97;
	public static final int JPOS_FC_SET_VARIABLE = 0xA1;
	public static final int JPOS_FC_GET_VARIABLE = 0xA2;
	public static final int JPOS_FC_KEY_STTAUS = 0xA3;
	public static final int JPOS_FC_LIGHT_CONTROL = 0xA6;
	public static final int JPOS_FC_KEY_EXCHANGE = 0xA7;
	/**
	 * 0x200 is 512, above the byte range of every other function code, so it can never travel as a
	 * single code byte. (byte)0x200 is 0, which would read as JPOS_FC_DEFAULT.
	 * ING_DIO_UPDATE_POLL_STATE repeats the same value.
	 */
	public static final int JPOS_FC_UPDATE_POLL_STATE = 0x200;
	public static final int JPOS_FC_SCC = 0xA8;
	public static final int JPOS_FC_PROCESS_VAS = 0xE7;
	public static final int JPOS_FC_TMS_TRIGGER = 0xEF;
	/**
	 * 0xFF here equals JPOS_RC_BAD_CHECKSUM and JPOS_DATA_START_FILE_INDICATOR. The meaning
	 * depends on whether the byte is a function code being sent or a response being read.
	 */
	public static final int JPOS_FC_SINGLE_BUTTON = 0xFF;

	/**
	 * JPOS_FC2_* values are second-level codes whose numbers overlap other families.
	 * FC2_SINGLE_BUTTON is 0x10, while the first-level JPOS_FC_SINGLE_BUTTON is 0xFF.
	 */
	public static final int JPOS_FC2_FORM_EXIST = 0x01;
	public static final int JPOS_FC2_FORM_COMPLETE = 0x02;
	public static final int JPOS_FC2_SINGLE_BUTTON = 0x10;
	public static final int JPOS_FC2_MS_PIN_START = 0x20;
	public static final int JPOS_FC2_MS_PIN_INJECT_SESSION_KEY = 0x30;
	public static final int JPOS_FC2_MS_PIN_ABORT = 0x51;
	public static final int JPOS_FC2_DUKPT_PIN_START = 0x70;
	public static final int JPOS_FC2_DUKPT_PIN_ABORT = 0x72;

	// Config sub IDs
	public static final int JPOS_CS_CONFIG_LOGGING = 0x01;
	public static final int JPOS_CS_CONFIG_SIG_1ST_TIMEOUT = 0x02;
	public static final int JPOS_CS_CONFIG_SIG_TOTAL_TIMEOUT = 0x03;
	public static final int JPOS_CS_CONFIG_FOREGROUND = 0x04;
	public static final int JPOS_CS_CONFIG_BACKGROUND = 0x05;
	public static final int JPOS_CS_CONFIG_FONT = 0x06;
	public static final int JPOS_CS_CONFIG_KEYMASK = 0x07;
	public static final int JPOS_CS_CONFIG_KEYBEEP = 0x08;
	public static final int JPOS_CS_CONFIG_RESET_DEVICE = 0x09;
	public static final int JPOS_CS_CONFIG_MSRBEEP = 0x0a;
	public static final int JPOS_CS_CONFIG_CONTACTLESS = 0x0b;
	public static final int JPOS_CS_CONFIG_PIN_1ST_BUTTON_TIMEOUT = 0xfa;
	public static final int JPOS_CS_CONFIG_PIN_INTERBUTTON_TIMEOUT = 0xf8;
	public static final int JPOS_CS_CONFIG_BACKLIGHT = 0xf9;
	public static final int JPOS_CS_CONFIG_MAX_SIG_SIZE = 0xfe;

	// Config sub values
	public static final int JPOS_CS_CONFIG_VALUE_OFF = 0x00;
	public static final int JPOS_CS_CONFIG_VALUE_ON = 0x01;

	// Response codes
	public static final int JPOS_RC_SUCCESS = 0x00;
	public static final int JPOS_RC_SMC_INSERTED = 0x05;
	public static final int JPOS_RC_SMC_REMOVED = 0x06;
	public static final int JPOS_RC_SMC_SSA_CLOSED = 0x07;
	/**
	 * 0x80 has the high bit set, so as a Java byte it is -128, and b == JPOS_RC_MORE_DATA is never
	 * true for a byte b. Test (b & 0xFF) == JPOS_RC_MORE_DATA instead.
	 */
	public static final int JPOS_RC_MORE_DATA = 0x80;
	public static final int JPOS_RC_OBSOLETE = 0xe1;
	public static final int JPOS_RC_NO_DATA = 0xf0;
	public static final int JPOS_RC_NOT_FOUND = 0xf6;
	public static final int JPOS_RC_NOT_PRESENT = 0xfa;
	public static final int JPOS_RC_MISSING_MS_DUKPT_KEY = 0x03;
	public static final int JPOS_RC_INVALID_ROW_COL = 0x40;
	public static final int JPOS_RC_BOX_OVERFLOW_ON_RIGHT = 0x41;
	public static final int JPOS_RC_BOX_OVERFLOW_ON_BOTTOM = 0x42;
	public static final int JPOS_RC_TEXT_TRUNCATED = 0x45;
	public static final int JPOS_RC_NO_OS_LOADED = 0x70;
	public static final int JPOS_RC_SCRIPT_RUNNING = 0x81;
	public static final int JPOS_RC_SCRIPT_COMPLETE = 0x82;
	public static final int JPOS_RC_NO_APP_LOADED = 0x90;
	public static final int JPOS_RC_DIGITIZER_ERROR = 0xdd;
	public static final int JPOS_RC_MSR_BUSY_ALREADY_ENABLE = 0xe0;
	public static final int JPOS_RC_INVALID_HOST_DATA_FLD = 0xe6;
	public static final int JPOS_RC_INVALID_HARDWARE_CONFIG = 0xe7;
	public static final int JPOS_RC_INVALID_REC_TYPE = 0xe8;
	public static final int JPOS_RC_INVALID_PAGE = 0xe9;
	public static final int JPOS_RC_INVALID_PAGE_OFFET = 0xea;
	public static final int JPOS_RC_INVALID_DATA_FLD_PARAM = 0xec;
	public static final int JPOS_RC_INSUFFICIENT_MEMEORY = 0xee;
	/**
	 * This run is not in numeric order: 0xed sits between 0xee and 0xef, and 0xeb has no constant.
	 */
	public static final int JPOS_RC_CANCEL_KEY_PRESS = 0xed;
	public static final int JPOS_RC_POWER_FAILURE = 0xef;
	/**
	 * Unlike its neighbours, 0x12 is low, and it shares its value with
	 * JPOS_FC_TRANSMIT_CHECKBOX_DATA and ING_DIO_GET_CHECKBOX, which are codes that are sent.
	 */
	public static final int JPOS_RC_VERIFICATION_FAILED = 0x12; //Diffie-Hellman
	public static final int JPOS_RC_NO_KEY = 0xf1;
	public static final int JPOS_RC_TIMEOUT = 0xf2;
	public static final int JPOS_RC_BAD_PARAMETER = 0xf4;
	public static final int JPOS_RC_SECURITY_FAIL = 0xf7;
	public static final int JPOS_RC_SYSTEM = 0xf8;
	public static final int JPOS_RC_SIGCAP_BUF_FULL = 0xf9;
	public static final int JPOS_RC_BAD_STX_COMMAND = 0xfc;
	public static final int JPOS_RC_UNKNOWN_COMMAND = 0xfd;
	public static final int JPOS_RC_BAD_CHECKSUM = 0xff;

	// Diffie-Hellman key exchange success subcommands
	public static final int JPOS_RC_FC2_SECURITY_ENABLE = 0x01;
	public static final int JPOS_RC_FC2_SECURITY_DISABLE = 0x02;

	// Button Codes

	public static final int JPOS_SBC_DEFAULT = 0x00;
	/**
	 * Function keys are contiguous, so key Fn is 0x3F + n; for F3 that is 0x3F + 3 = 0x42. The
	 * navigation keys fill 0x3a to 0x3f, with 0x3e unused.
	 */
	public static final int JPOS_SBC_F1 = 0x40;
	public static final int JPOS_SBC_F2 = 0x41;
	public static final int JPOS_SBC_F3 = 0x42;
	public static final int JPOS_SBC_F4 = 0x43;
	public static final int JPOS_SBC_DOWN = 0x3c;
	public static final int JPOS_SBC_UP = 0x3f;
	public static final int JPOS_SBC_CANCEL = 0x3b;
	public static final int JPOS_SBC_CLEAR = 0x3d;
	public static final int JPOS_SBC_ENTER = 0x3a;

	// MSC star command types
	public static final int JPOS_MSC_STARTCMD_SEND_ENABLE_MSR = 0x01;
	public static final int JPOS_MSC_STARTCMD_SEND_ENABLE_CPEM = 0x02;
	public static final int JPOS_MSC_STARTCMD_RECV_ENABLE_MSR = 0x01;
	public static final int JPOS_MSC_STARTCMD_RECV_ENABLE_CPEM = 0x02;
	public static final int JPOS_MSC_STARTCMD_RECV_ENABLE_SMARTCARD = 0x04;

	// SMC Poll Recv Event Sources
	public static final int JPOS_MSC_POLLCMD_RECV_SOURCE_MSR = 0x00;
	public static final int JPOS_MSC_POLLCMD_RECV_SOURCE_CPEM = 0x01;
	public static final int JPOS_MSC_POLLCMD_RECV_SOURCE_SMARTCARD = 0x02;
	public static final int JPOS_MSC_POLLCMD_RECV_SOURCE_MANUALENTRY = 0x03;

	// MSR response codes -- need to map these to actual JPOS response codes
	public static final int JPOS_DATA_START_FILE_INDICATOR = 0xff;

	/**
	 * Track error bytes follow no single pattern: tracks 1 and 2 are 0xf1 and 0xf2, but track 3 is
	 * 0x73. The code cannot be computed from the track number and must be looked up per track.
	 * 0xf1 and 0xf2 also equal JPOS_RC_NO_KEY and JPOS_RC_TIMEOUT.
	 */
	public static final int JPOS_MSR_ERR_TRACK_1 = 0xf1;
	public static final int JPOS_MSR_ERR_TRACK_2 = 0xf2;
	public static final int JPOS_MSR_ERR_TRACK_3 = 0x73;

	/**
	 * Good-track markers are consecutive, 0x61 to 0x63 for tracks 1 to 3, so marker = 0x60 +
	 * track; track 2 gives 0x62.
	 */
	public static final int JPOS_MSR_GOOD_TRACK_1 = 0x61; // bank card
	/**
	 * Track 1 uses '%' and '^', while tracks 2 and 3 share ';' and '='. All three end on '?', so
	 * the end sentinel alone never identifies a track.
	 */
	public static final int JPOS_MSR_START_SENTINEL_TRACK_1 = 0x25; // '%'
	public static final int JPOS_MSR_FIELD_SEP_TRACK_1 = 0x5e; // '^'
	public static final int JPOS_MSR_END_SENTINEL_TRACK_1 = 0x3f; // '?'

	public static final int JPOS_MSR_GOOD_TRACK_2 = 0x62; // bank card
	public static final int JPOS_MSR_START_SENTINEL_TRACK_2 = 0x3b; // ';'
	public static final int JPOS_MSR_FIELD_SEP_TRACK_2 = 0x3d; // '='
	public static final int JPOS_MSR_END_SENTINEL_TRACK_2 = 0x3f; // '?'

	public static final int JPOS_MSR_GOOD_TRACK_3 = 0x63; // not banking card
	public static final int JPOS_MSR_START_SENTINEL_TRACK_3 = 0x3b; // ';'
	public static final int JPOS_MSR_FIELD_SEP_TRACK_3 = 0x3d; // '='
	public static final int JPOS_MSR_END_SENTINEL_TRACK_3 = 0x3f; // '?'
	/**
	 * Equal to the track 1 start sentinel, 0x25, rather than the ';' used by the other track 3
	 * start sentinel.
	 */
	public static final int JPOS_MSR_START_SENTINEL_TRACK_3_SIXBIT = 0x25; 

	/**
	 * This sits in the same 0x6_ range as the good-track markers 0x61 to 0x63, so a range check
	 * over 0x61 to 0x6f would accept it as a track marker. It must be compared by exact value.
	 */
	public static final int JPOS_MSR_END_OF_DATA = 0x6f; // 'o' means all data is
														 // sent

	
	public static final int JPOS_RC_GOOD_READ = 0x00;
	/**
	 * JPOS_RC_GOOD_READ to JPOS_RC_TOO_MANY_CARDS run 0x00 to 0x0a with no gaps, so a value v in
	 * that span can index an eleven-entry array directly. JPOS_RC_NO_TRACK_DATA, for instance, is
	 * index 6.
	 */
	public static final int JPOS_RC_READ_ERROR = 0x01;
	public static final int JPOS_RC_PARITY_ERROR = 0x02;
	public static final int JPOS_RC_LRC_ERROR = 0x03;
	public static final int JPOS_RC_NO_END_SENTINEL = 0x04;
	public static final int JPOS_RC_NO_START_SENTINEL = 0x05;
	public static final int JPOS_RC_NO_TRACK_DATA = 0x06;
	public static final int JPOS_RC_MISSING_FIELD_SEP = 0x07;
	public static final int JPOS_RC_NOT_BANKING = 0x08;
	public static final int JPOS_RC_TRACK_PARSE_ERROR = 0x09;
	public static final int JPOS_RC_TOO_MANY_CARDS = 0x0a;

	public static final String TAG_INGENICO = "TAG_INGENICO_";
	public static final String MSR_TRACK_ERROR_STR = "[Error]";
	/**
	 * String.getBytes() with no argument uses the platform default charset. For the seven ASCII
	 * characters of "[Error]", any ASCII-compatible charset yields seven bytes. The array is built
	 * once when the interface is initialised and is shared, so writing into it changes it for
	 * every reader.
	 */
	public static final byte[] MSR_TRACK_ERROR_STR_BYTES = MSR_TRACK_ERROR_STR
			.getBytes();

	/**
	 * The five *_EMPTY aliases below (LT, SC, AT, DURATION, INTENSITY) all point at this one
	 * constant, so changing it changes the unset value of every group at once.
	 */
	public static final String LIGHT_CONTROL_EMPTY_STRING = "";
	public static final String LIGHT_CONTROL_LT_EMPTY = LIGHT_CONTROL_EMPTY_STRING;
	/**
	 * Light names and options are upper-case strings, and String.equals is case-sensitive, so
	 * "display" does not match LIGHT_CONTROL_LT_DISPLAY.
	 */
	public static final String LIGHT_CONTROL_LT_DISPLAY = "DISPLAY";
	public static final String LIGHT_CONTROL_LT_KEYBOARD = "KEYBOARD";
	public static final String LIGHT_CONTROL_LT_MSR = "MSR";
	public static final String LIGHT_CONTROL_LT_SMART = "SMART";
	public static final String LIGHT_CONTROL_LT_DISPLAY_DEFAULT = "DISPLAY_DEFAULT";
	public static final String LIGHT_CONTROL_LT_KEYBOARD_DEFAULT = "KEYBOARD_DEFAULT";
	public static final String LIGHT_CONTROL_LT_MSR_POLL_DEFAULT = "MSR_POLL_DEFAULT";
	public static final String LIGHT_CONTROL_LT_MSR_ERROR_DEFAULT = "MSR_ERROR_DEFAULT";
	public static final String LIGHT_CONTROL_LT_SMART_DEFAULT = "SMART_DEFAULT";
	public static final String LIGHT_CONTROL_SC_EMPTY = LIGHT_CONTROL_EMPTY_STRING;
	public static final String LIGHT_CONTROL_SC_ON = "ON";
	public static final String LIGHT_CONTROL_SC_OFF = "OFF";
	public static final String LIGHT_CONTROL_SC_RED = "RED";
	public static final String LIGHT_CONTROL_SC_GREEN = "GREEN";
	public static final String LIGHT_CONTROL_AT_EMPTY = LIGHT_CONTROL_EMPTY_STRING;
	public static final String LIGHT_CONTROL_AT_L_TO_R = "L_TO_R";
	public static final String LIGHT_CONTROL_AT_R_TO_L = "R_TO_L";
	public static final String LIGHT_CONTROL_AT_BLINK = "BLINK";
	public static final String LIGHT_CONTROL_AT_NONE = "NONE";
	public static final String LIGHT_CONTROL_DURATION_EMPTY = LIGHT_CONTROL_EMPTY_STRING;
	public static final String LIGHT_CONTROL_INTENSITY_EMPTY = LIGHT_CONTROL_EMPTY_STRING;

	/**
	 * The two service names use different case styles, "SerialPort" and "usbhid", so lookups must
	 * use the exact text.
	 */
	public static final String RNI_SERVICE_NAME_SERIAL_PORT = "SerialPort";
	public static final String RNI_SERVICE_NAME_USBHID = "usbhid";

	public static final String JPOS_KEY_EXCHANGE_HASH_VERIFICATION_SUCCEED = "Hash Verification of terminal number [%s] succeed";
	/**
	 * MISSING1PARAM takes a %s and then an int for 0x%02X. MISSING2PARAM takes two %s values and
	 * then the int, in that order. format(MISSING1PARAM, "SN", 0xA7) ends with "SN is missing on
	 * 0xA7 command".
	 */
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_DH_NOT_AVAILABLE_MISSING1PARAM = "Diffie-Hellman is not available on the terminal. %s is missing on 0x%02X command";
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_DH_NOT_AVAILABLE_MISSING2PARAM = "Diffie-Hellman is not available on the terminal. %s and %s are missing on 0x%02X command";
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_TO_ENABLE_DH = "Diffie-Hellman key exchange failure on the terminal. Failed to enable DH, Error code 0x%02X";
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_TO_DISABLE_DH = "Diffie-Hellman key exchange failure on the terminal. Failed to disable DH, Error code 0x%02X";
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_TO_RETRIEVE_DATA_DURING_DH = "Diffie-Hellman key exchange failure on the terminal. Failed to retrieve data when executing command 0x%02X";
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_TO_RETRIEVE_DH_PARAM_MISSING = "Diffie-Hellman key exchange failure on the terminal. Failed to retrieve param %d, public data is missing";
	/**
	 * Needs three ints in order: the param number, the received length and the expected length.
	 * format(..., 2, 64, 128) reads "param 2, public data length is 64, it should be 128".
	 */
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_TO_RETRIEVE_DH_PARAM_LENGTH_MISMATCH = "Diffie-Hellman key exchange failure on the terminal. Failed to retrieve param %d, public data length is %d, it should be %d";
	/**
	 * Both %s arguments are terminal numbers: the first is the non-encrypted one and the second is
	 * the one obtained from the encrypted result.
	 */
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_TERMINAL_NUMBER_MISMATCH = "Diffie-Hellman key exchange failure on the terminal. Terminal number mismatch, Non encrypted is [%s] while result from encrypted is [%s]";
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_NOT_CONFIGURED_FOR_HASH_VERIFICATION = "Not Configured for Hash Verification";
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_NOT_CONFIGURED_FOR_DH = "Not Configured for Diffie Hellman";
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_NO_HASH_RECEIVED = "No Hash Received";
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_HASH_RECEIVED_ERROR_DECODING = "Hash Received but with error decoding";
	public static final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_DH_NOT_IMPLEMENTED = "Diffie-Hellman key exchange not implemented";

	/*
	 * JPOS ENTRY PROPERTIES VALUE
	 */
	public static final String JPOSENTRY_PROP_VALUE_FALSE = "false";
	/**
	 * Property values are kept as strings. "true" and "1" are separate constants, so a check
	 * against one does not accept the other, and String.equals is case-sensitive.
	 */
	public static final String JPOSENTRY_PROP_VALUE_TRUE = "true";
	public static final String JPOSENTRY_PROP_VALUE_0 = "0";
	public static final String JPOSENTRY_PROP_VALUE_1 = "1";
	/**
	 * DH seed lengths are in bits: 512 and 1024 bits are 64 and 128 bytes. Integer.parseInt turns
	 * these strings into the bit count.
	 */
	public static final String JPOSENTRY_PROP_VALUE_DH_SEED_LENGTH_512_BITS = "512";
	public static final String JPOSENTRY_PROP_VALUE_DH_SEED_LENGTH_1024_BITS = "1024";
	/**
	 * AES key lengths are in bits; 128, 192 and 256 bits give keys of 16, 24 and 32 bytes.
	 */
	public static final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_LENGTH_128_BITS = "128";
	public static final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_LENGTH_192_BITS = "192";
	public static final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_LENGTH_256_BITS = "256";
	/**
	 * These four are javax.crypto.Cipher transformation strings in algorithm/mode/padding form.
	 * The CBC modes need an initialisation vector the size of one 16-byte AES block, while ECB
	 * takes none.
	 */
	public static final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_MODE_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding";
	public static final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_MODE_ECB_PKCS5PADDING = "AES/ECB/PKCS5Padding";
	/**
	 * With NoPadding, Cipher throws IllegalBlockSizeException unless the input length is a
	 * multiple of the 16-byte AES block, so 20 bytes of data must be padded to 32 before the call.
	 * The PKCS5Padding modes do that inside the cipher.
	 */
	public static final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_MODE_CBC_NOPADDING = "AES/CBC/NoPadding";
	public static final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_MODE_ECB_NOPADDING = "AES/ECB/NoPadding";
	/**
	 * These are fully qualified class names held as plain strings. Renaming or moving those
	 * classes causes no compile error here, so these strings must be edited by hand to match.
	 */
	public static final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_I6K = "com.alnolix.jpos.services.i6k";
	public static final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_I6K_LD = "com.alnolix.jpos.services.i6k.LineDisplayService";
	public static final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_I6K_FORM = "com.alnolix.jpos.services.i6k.FormService";
	public static final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_I6K_MSR = "com.alnolix.jpos.services.i6k.MSRService";
	public static final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_I6K_PINPAD = "com.alnolix.jpos.services.i6k.PINPadService";
	public static final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_I6K_SIG = "com.alnolix.jpos.services.i6k.SignatureCaptureService";
	public static final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_TELIUM = "com.alnolix.jpos.services.telium";
	public static final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_TELIUM_LD = "com.alnolix.jpos.services.telium.LineDisplayService";
	public static final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_TELIUM_MSR = "com.alnolix.jpos.services.telium.MSRService";
	public static final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_TELIUM_PINPAD = "com.alnolix.jpos.services.telium.PINPadService";
	public static final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_TELIUM_SIG = "com.alnolix.jpos.services.telium.SignatureCaptureService";

	/*
	 * JPOS ENTRY PROPERTIES NAME
	 */
	public static final String JPOSENTRY_PROP_NAME_CONFIGPATH = "ConfigPath";
	/**
	 * Property names are exact and case-sensitive, and the block mixes styles such as
	 * "clearScreen", "EnableDHKeyExchange" and "amt_ver", so each must be spelled as given.
	 */
	public static final String JPOSENTRY_PROP_NAME_CLEARSCREEN = "clearScreen";
	public static final String JPOSENTRY_PROP_NAME_ENABLEDHKEYEXCHANGE = "EnableDHKeyExchange";
	public static final String JPOSENTRY_PROP_NAME_JPOSSPEC = "JposSpec";
	public static final String JPOSENTRY_PROP_NAME_OPTIMIZE = "optimize";
	public static final String JPOSENTRY_PROP_NAME_HASHVERIFICATION = "HashVerification";
	public static final String JPOSENTRY_PROP_NAME_DH_SEED_LENGTH = "DHSeedLength";
	public static final String JPOSENTRY_PROP_NAME_DH_AES_KEY_LENGTH = "DHAESKeyLength";
	public static final String JPOSENTRY_PROP_NAME_DH_AES_KEY_MODE = "DHKeyMode";
	public static final String JPOSENTRY_PROP_NAME_ATTRIBUTE = "attribute";
	public static final String JPOSENTRY_PROP_NAME_FONT = "font";
	/**
	 * There are four window keys, Window0 to Window3, numbered from zero.
	 */
	public static final String JPOSENTRY_PROP_NAME_WINDOW0 = "Window0";
	public static final String JPOSENTRY_PROP_NAME_WINDOW1 = "Window1";
	public static final String JPOSENTRY_PROP_NAME_WINDOW2 = "Window2";
	public static final String JPOSENTRY_PROP_NAME_WINDOW3 = "Window3";
	public static final String JPOSENTRY_PROP_NAME_CLEARALLWIN = "ClearAllWindows";
	public static final String JPOSENTRY_PROP_NAME_NEWLINE = "EnableAddNewLine";
	/**
	 * Holds the same text as ING_PROP_POWER_REPORTING_FLAG, so both constants name one property.
	 */
	public static final String JPOSENTRY_PROP_NAME_POWERREPORT = "EnablePowerReporting";
	public static final String JPOSENTRY_PROP_NAME_AMTVER = "amt_ver";
	public static final String JPOSENTRY_PROP_NAME_DUKPTPIN = "dukptPin";
	public static final String JPOSENTRY_PROP_NAME_MSPIN = "msPin";
	public static final String JPOSENTRY_PROP_NAME_MSMAC = "msMac";
	public static final String JPOSENTRY_PROP_NAME_PINPADSYSTEM = "PINPadSystem";
	public static final String JPOSENTRY_PROP_NAME_PPAD_MSG_AMOUNTOK = "PPAD_MSG_AMOUNTOK";
	public static final String JPOSENTRY_PROP_NAME_USEPINENTRYFORM = "usepinentryform";

    public static final String JPOSENTRY_PROP_NAME_RFID = "rfid";
    public static final String JPOSENTRY_PROP_NAME_CPEM = "cpem";
    public static final String JPOSENTRY_PROP_NAME_CHIPCARD = "chipcard";
    public static final String JPOSENTRY_PROP_NAME_EMV = "emv";
    public static final String JPOSENTRY_PROP_NAME_ENABLEMSR = "EnableMsr";

    public static final String JPOSENTRY_PROP_NAME_SAVEFILE_PACKET_SIZE = "saveFilePacketSize";

	/**
	 * Ordinals 0 to 5 with no gaps. Values 0 to 3 share their numbers with the
	 * JPOS_MSC_POLLCMD_RECV_SOURCE_* values, and 4 and 5 have no counterpart there.
	 */
	public static final int READER_MSR_POLL_SOURCE = 0;
    public static final int READER_CLESS_POLL_SOURCE = 1;
    public static final int READER_EMV_SMC_POLL_SOURCE = 2;
    public static final int READER_HANDENTRY_POLL_SOURCE = 3;
    public static final int READER_EMV_CLESS_POLL_SOURCE = 4;
    public static final int READER_SCC_POLL_SOURCE = 5;


	/**
	 * Each frame is a separate array object, so == between two of them is false even where the
	 * bytes match. Use java.util.Arrays.equals to compare contents.
	 */
	public static final byte[] ING_SO_TR_SIG_DATA = { (byte) 0x05, (byte) 0x04,
			(byte) 0x02, (byte) 0x03 };
	public static final byte[] ING_SO_TR_NEXT_BLOCK = { (byte) 0x05,
			(byte) 0x04, (byte) 0x05, (byte) 0x04 };
	/**
	 * Holds the same four bytes as ING_SO_X11_END_BLOCK and ING_CMD_X31.
	 */
	public static final byte[] ING_SO_CLRSCRN = { (byte) 0x05, (byte) 0x04,
			(byte) 0x31, (byte) 0x30 };
	public static final byte[] ING_SO_TR_REAL_DATA = { (byte) 0x05,
			(byte) 0x04, (byte) 0x88, (byte) 0x89 };
	public static final byte[] ING_SO_TR_CTRL_BOX_DATA = { (byte) 0x05,
			(byte) 0x04, (byte) 0x12, (byte) 0x13 };
	public static final byte[] ING_SO_TR_SURVEY_DATA = { (byte) 0x05,
			(byte) 0x04, (byte) 0x13, (byte) 0x12 };
	public static final byte[] ING_SO_POLL_KEYED_DATA = { (byte) 0x05,
			(byte) 0x04, (byte) 0x16, (byte) 0x17 };
	/**
	 * Holds the same bytes as ING_SO_ABORT_FORM and ING_CMD_X0A. The third byte, 0x0A, equals
	 * ING_DIO_ABORT and JPOS_FC_ABORT_MAG.
	 */
	public static final byte[] ING_SO_ABORT = { (byte) 0x05, (byte) 0x04,
			(byte) 0x0A, (byte) 0x0B };
	public static final byte[] ING_SO_X11_END_BLOCK = { (byte) 0x05,
			(byte) 0x04, (byte) 0x31, (byte) 0x30 };
	public static final byte[] ING_SO_ABORT_FORM = { (byte) 0x05,
			(byte) 0x04, (byte) 0x0A, (byte) 0x0B };

	/**
	 * Connection kinds run 0 to 2. Because RS232 is 0, it is also the value of an int field that
	 * was never assigned.
	 */
	public static final int ING_CONN_RS232 = 0;
	public static final int ING_CONN_HID = 1;
	public static final int ING_CONN_ETHERNET = 2;

	/**
	 * Byte forms of JPOS_CS_CONFIG_* ids. The first six fit in a signed byte and equal their int
	 * counterparts directly; the four with a cast do not.
	 */
	public static final byte ING_CONFIG_LOG = 0x01;
	public static final byte ING_CONFIG_SIG_START_TO = 0x02;
	public static final byte ING_CONFIG_SIG_COMPLETE_TO = 0x03;
	public static final byte ING_CONFIG_FOREGRND = 0x04;
	public static final byte ING_CONFIG_BACKGRND = 0x05;
	public static final byte ING_CONFIG_DEF_FONT = 0x06;
	/**
	 * (byte)0xFA is -6, while JPOS_CS_CONFIG_PIN_1ST_BUTTON_TIMEOUT is 250, so comparing the two
	 * with == is false. ING_CONFIG_PIN_FIRSTKEY_TO & 0xFF gives 250 and matches. The same holds
	 * for 0xF8, 0xF9 and 0xFE.
	 */
	public static final byte ING_CONFIG_PIN_FIRSTKEY_TO = (byte) 0xFA;
	public static final byte ING_CONFIG_PIN_INTERKEY_TO = (byte) 0xF8;
	public static final byte ING_CONFIG_BACKLIGHT = (byte) 0xF9;
	public static final byte ING_CONFIG_MAX_SIG_SIZE = (byte) 0xFE;

	/**
	 * Several ING_DIO_* codes repeat a JPOS_FC_* value. ING_DIO_CONFIG and JPOS_FC_CONFIG are both
	 * 0x0B, ING_DIO_REBOOT and JPOS_FC_RESET_DEVICE are both 0x09, and ING_DIO_SOFTIDS and
	 * JPOS_FC_ID are both 0x08.
	 */
	public static final int ING_DIO_ABORT = 0x0A;
	public static final int ING_DIO_CLEAR_LD = 0x30;
	public static final int ING_DIO_CLRSCRN = 0x31;
	public static final int ING_DIO_CONFIG = 0x0B;
	public static final int ING_DIO_DELTXT = 0x35;
	public static final int ING_DIO_DISPLAY_TEXT = 0x32;
	public static final int ING_DIO_DISPLAY_TEXT_AT = 0x34;
	public static final int ING_DIO_FILE_STATUS = 0x95;
	/**
	 * Checkbox and radio share 0x12 and 0x13 with JPOS_FC_TRANSMIT_CHECKBOX_DATA and
	 * JPOS_FC_TRANSMIT_SURVEY_DATA.
	 */
	public static final int ING_DIO_GET_CHECKBOX = 0x12;
	public static final int ING_DIO_GET_RADIO = 0x13;
	public static final int ING_DIO_GETSTATS = 0x0D;
	public static final int ING_DIO_GET_UIA_VARIABLE = 0xA2;
	public static final int ING_DIO_INSTALL_FIRMWARE = 0x6A;
	public static final int ING_DIO_PING = 0x71;
	public static final int ING_DIO_POLLSMC = 0x67;
	public static final int ING_DIO_POSITION_TEXT_CURSOR = 0x36;
	public static final int ING_DIO_REBOOT = 0x09;
	public static final int ING_DIO_RETRIEVE_FILE = 0x94;
	public static final int ING_DIO_RUN_FILE = 0x92;
	public static final int ING_DIO_DELETE_FILE = 0x93;
	public static final int ING_DIO_SAVE_FILE = 0x91;
	/**
	 * 0x00 is also ING_DIO_RESPONSE_SUCCESS and ING_DIO_EMV_TRANS_INIT, so a bare 0 does not tell
	 * a command code from a result.
	 */
	public static final int ING_DIO_SEND_RAW_DATA = 0x00;
	public static final int ING_DIO_SETVAR = 0xA1;
	public static final int ING_DIO_SOFTIDS = 0x08;
	public static final int ING_DIO_TERMNAME = 0x0C;
	public static final int ING_DIO_UPDATE_POLL_STATE = 0x200;
	public static final int ING_DIO_LIGHT_CONTROL = 0xA6;
	public static final int ING_DIO_KEY_EXCHANGE = 0xA7;
	/**
	 * ING_DIO_VAS below holds the same 0xE7, so the two cannot both be case labels in one switch,
	 * because javac rejects duplicate case values.
	 */
	public static final int ING_DIO_PROCESS_VAS = 0xE7;
	public static final int ING_DIO_TMS_TRIGGER = 0xEF;
	public static final int ING_DIO_BEEP = 0x85;

	public static final int ING_DIO_VAS = 0xE7;
	
	/**
	 * The ING_DIO_SCC_* subcodes 0x01 to 0x04 are second-level values under this 0xA8 code, and
	 * they overlap many other families.
	 */
	public static final int ING_DIO_SCC = 0xA8;
	public static final int ING_DIO_SCC_VERIFY_PSC = 0x01;
	public static final int ING_DIO_SCC_READ = 0x02;
	public static final int ING_DIO_SCC_WRITE = 0x03;
	public static final int ING_DIO_SCC_POLL = 0x04;

	/**
	 * These repeat the *_SUBCOMMAND values in the EMV block further down; for example,
	 * ING_DIO_EMV_AUTH_REQ and ING_DIO_EMV_AUTHREQ_SUBCOMMAND are both 0x03.
	 */
	public static final int ING_DIO_EMV_TRANS_INIT = 0x00;
	public static final int ING_DIO_EMV_STATUS = 0x01;
	public static final int ING_DIO_EMV_TRACK2_EQUIV = 0x02;
	public static final int ING_DIO_EMV_AUTH_REQ = 0x03;
	public static final int ING_DIO_EMV_AUTH_RESPONSE = 0x04;
	public static final int ING_DIO_EMV_AUTH_CONFIRM = 0x05;
	public static final int ING_DIO_EMV_AID_SELECT_REQ = 0x0B;
	public static final int ING_DIO_EMV_AID_SELECT_RESPONSE = 0x0C;
	public static final int ING_DIO_EMV_SYNC_REQ = 0x15;
	public static final int ING_DIO_AMOUNT_CHANGE = 0x16;
	/**
	 * ING_DIO_RESPONSE_ERROR at 100000 equals ING_DIO_RESPONSE_BASE + 1. The derived values below
	 * take BASE + 2 through BASE + 9, that is 100001 to 100008, so the set 100000 to 100008 has no
	 * repeats and stays far above any one-byte device code. Plain success is 0.
	 */
	public static final int ING_DIO_RESPONSE_BASE = 99999;
	public static final int ING_DIO_RESPONSE_ERROR = 100000;
	public static final int ING_DIO_RESPONSE_SUCCESS = 0;
	/**
	 * SUCCESS_IN_PROGRESS is 99999 + 2 = 100001. The next unused offset is BASE + 10, which is
	 * 100009.
	 */
	public static final int ING_DIO_RESPONSE_SUCCESS_IN_PROGRESS = ING_DIO_RESPONSE_BASE + 2;
	public static final int ING_DIO_RESPONSE_SUCCESS_PACKET_IN_PROGRESS = ING_DIO_RESPONSE_BASE + 3;
	/**
	 * Uses the BASE numbering although its name lacks RESPONSE; its value is 100003.
	 */
	public static final int ING_DIO_ACTIVATION_REQUEST = ING_DIO_RESPONSE_BASE + 4;
	public static final int ING_DIO_RESPONSE_ACTIVATION_SUCCESS = ING_DIO_RESPONSE_BASE + 5;
	public static final int ING_DIO_RESPONSE_RESET_SUCCESS = ING_DIO_RESPONSE_BASE + 6;
	public static final int ING_DIO_TMS_TRIGGER_SUCCESS = ING_DIO_RESPONSE_BASE + 7;
	public static final int ING_DIO_RESPONSE_SUCCESS_NODATA = ING_DIO_RESPONSE_BASE + 8;
    public static final int ING_DIO_RESPONSE_ERROR_OFFLINE = ING_DIO_RESPONSE_BASE + 9;

	//EMV
	public static final int ING_DIO_EMV_POLL_SUBCOMMAND = 0x14;
	public static final int ING_DIO_EMV_TRANSINIT_SUBCOMMAND = 0x00;
	public static final int ING_DIO_EMV_STATUS_SUBCOMMAND = 0x01;
	public static final int ING_DIO_EMV_TRANSPREP_SUBCOMMAND = 0x02;
	
	public static final int ING_DIO_EMV_AUTHREQ_SUBCOMMAND = 0x03;
	public static final int ING_DIO_EMV_AUTHRESP_SUBCOMMAND = 0x04;
	/**
	 * AUTHRESP and AUTHRESP_REPLY are both 0x04, so one switch cannot use both as case labels, and
	 * a received 0x04 cannot tell them apart by value alone.
	 */
	public static final int ING_DIO_EMV_AUTHRESP_REPLY_SUBCOMMAND = 0x04;
	public static final int ING_DIO_EMV_CONFRESP_SUBCOMMAND = 0x05;
	public static final int ING_DIO_EMV_SELECT_AID_REQ_SUBCOMMAND = 0x0B;
	public static final int ING_DIO_EMV_SELECT_AID_RESP_SUBCOMMAND = 0x0C;
	public static final int ING_DIO_EMV_SYNREQ_SUBCOMMAND = 0x15;
	public static final int ING_DIO_EMV_EMVAMTCHG_SUBCOMMAND = 0x16;

    public static final int ING_DIO_EMC_CLESS_TRANSINIT = 0x1e;
    public static final int ING_DIO_EMV_FALLBACK_TRACKDATA = 0x2a;

	//EMV notification status
	public static final int ING_EMV_STATUS_INSERT_REMOVE = 0x03;
	/**
	 * Status codes are not contiguous (0x03, 0x0B, 0x0D, 0x1C, 0x1D, 0x21, 0x22), so they suit a
	 * switch or a map rather than array indexing.
	 */
	public static final int ING_EMV_STATUS_AMOUNT_CONFIRMATION = 0x0B;
	public static final int ING_EMV_STATUS_OFFLINE_PIN = 0x0D;
	public static final int ING_EMV_STATUS_TRANSACTION_FLOW = 0x1C;
	public static final int ING_EMV_STATUS_ONLINE_PIN_REQUEST = 0x1D;
	public static final int ING_EMV_STATUS_CASHBACK_AFTER_PIN_REQUEST = 0x21;
    public static final int ING_EMV_STATUS_CLESS_STATUS = 0x22;


	// Diffie-Hellman key exchange subcommands
	public static final int ING_DIO_KEY_EXCHANGE_OPTION_GET_SN = 0x00;

	/**
	 * ING_IMGDWLD_TIMEOUT is 100 times this value, 300000 against 3000, in the same unspecified
	 * unit.
	 */
	public static final int ING_RESP_TIMEOUT = 3000;
	public static final int ING_IMGDWLD_TIMEOUT = 300000;
	
	
	/**
	 * Each ING_CMD_X* name carries the hex of its third byte: ING_CMD_X08 has 0x08 there and
	 * ING_CMD_X71 has 0x71.
	 */
	public static final byte[] ING_CMD_X08 = { (byte) 0x05, (byte) 0x04,
			(byte) 0x08, (byte) 0x09 };
	public static final byte[] ING_CMD_X0C = { (byte) 0x05, (byte) 0x04,
			(byte) 0x0C, (byte) 0x0D };
	public static final byte[] ING_CMD_X09 = { (byte) 0x05, (byte) 0x04,
			(byte) 0x09, (byte) 0x08 };
	public static final byte[] ING_CMD_X0D = { (byte) 0x05, (byte) 0x04,
			(byte) 0x0D, (byte) 0x0C };
	public static final byte[] ING_CMD_X0A = { (byte) 0x05, (byte) 0x04,
			(byte) 0x0A, (byte) 0x0B };
	public static final byte[] ING_CMD_X31 = { (byte) 0x05, (byte) 0x04,
			(byte) 0x31, (byte) 0x30 };
	public static final byte[] ING_CMD_X36 = { (byte) 0x05, (byte) 0x06,
			(byte) 0x36, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	public static final byte[] ING_CMD_X71 = { (byte) 0x05, (byte) 0x05,
			(byte) 0x71, (byte) 0xF0, (byte) 0x81 };
	public static final byte[] ING_CMD_X6A = { (byte) 0x05, (byte) 0x04,
			(byte) 0x6A, (byte) 0x6B };

    public static final byte[] ING_CMD_X81 = { (byte) 0x05, (byte) 0x04,
            (byte) 0x81, (byte) 0x80 }; 

    /**
     * At fifteen bytes this is the longest frame here. Its third byte, 0xEF, equals
     * ING_DIO_TMS_TRIGGER and JPOS_FC_TMS_TRIGGER.
     */
    public static final byte[] ING_CMD_TMS_TRIGGER = { (byte) 0x05, (byte) 0x0F,
            (byte) 0xEF, (byte) 0x30, (byte) 0x31, (byte) 0x2E, (byte) 0x30,
            (byte) 0x54, (byte) 0x4D, (byte) 0x53, (byte) 0x30, (byte) 0x54,
            (byte) 0x4D, (byte) 0x53, (byte) 0xCA };

	public static final byte[] ING_CMD_X35 = { (byte) 0x05, (byte) 0x07,
			(byte) 0x35, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	/**
	 * The third and fourth bytes equal ING_DIO_SCC (0xA8) and ING_DIO_SCC_POLL (0x04).
	 */
	public static final byte[] ING_CMD_SCC_POLL = { (byte) 0x05, (byte) 0x05,
			(byte) 0xA8,(byte) 0x04, (byte) 0xAC };

	/**
	 * Window clear masks put window n on bit n - 1. Windows 2 and 4 give 0x02 | 0x08 = 0x0A, which
	 * is CLRWIN24, and all four windows give 0x0F. Each mask is a one-element int array, so the
	 * value is element [0], and that element stays writable.
	 */
	public static final int[] CLRWIN1 = { 0x01 };
	public static final int[] CLRWIN2 = { 0x02 };
	public static final int[] CLRWIN12 = { 0x03 };
	public static final int[] CLRWIN23 = { 0x06 };
	public static final int[] CLRWIN123 = { 0x07 };
	public static final int[] CLRWIN24 = { 0x0A };
	public static final int[] CLRWIN34 = { 0x0C };
	public static final int[] CLRWIN234 = { 0x0E };
	public static final int[] CLRWIN1234 = { 0x0F };
	
	public static final int BUFFER_SIZE_1K = 1024;	
	/**
	 * 8 * 1024 - 8 = 8184 bytes of packet data, eight short of 8K.
	 */
	public static final int MAX_PACKET_DATA_LENGTH = BUFFER_SIZE_1K*8 - 8;
	
	/**
	 * Overwrite is 0, so a display-mode int left at its default selects overwrite.
	 */
	public static final int LD_DISP_MODE_OVERWRITE = 0;
	public static final int LD_DISP_MODE_INSERTION = 1;
	
	// VAS
	// ---
	public static final String VAS_COMMAND_SEPARATOR="#VCS#";
	/**
	 * VAS_COMMAND_SEPARATOR above has no regex metacharacters, so String.split on it matches
	 * literally: "a#VCS#b" gives ["a", "b"]. The VAS_* ids that follow are not contiguous: no
	 * constant uses 2, and 54, 55, 81, 91 and 1100 sit apart from the low run.
	 */
	public static final int VAS_AID=0;
	public static final int VAS_INIT=1;
	public static final int VAS_SET_MODE=3;
	public static final int VAS_SET_FILTER=4;
	public static final int VAS_SET_MERCHANTID=5;
	public static final int VAS_GET_MERCHANTS_COUNT=54;
	public static final int VAS_CLEAR_MERCHANTS=55;
	public static final int VAS_SET_SIGN_UPURL=6;
	public static final int VAS_SET_UNPREDICTABLE_NUMBER=7;
	public static final int VAS_SET_APPLICATION_VERSION=8;
	public static final int VAS_GET_APPLICATION_VERSION=81;
	public static final int VAS_ACTIVATE_EXCHANGED_MESSAGES_LOG=9;
	public static final int VAS_DEACTIVATE_EXCHANGED_MESSAGES_LOG=10;
	public static final int VAS_GET_EXCHANGED_MESSAGES_LOG=11;
	public static final int VAS_START_VAS=12;
	public static final int VAS_GET_VAS_DATA=13;
	public static final int VAS_GET_ERROR_MESSAGE=14;
	public static final int VAS_SET_PLSE_STATE=15;
	public static final int VAS_LOG_SIZE=91;
	public static final int VAS_PAYMENT_PARAM=1100;
	
	/**
	 * Merchant ids run 0 to 6 without gaps. 0, MERCHANT_UNKNOWN, is also what an unassigned int
	 * field holds.
	 */
	public static final int MERCHANT_UNKNOWN=0;
	public static final int MERCHANT_GOOGLE_WALLET=1;
	public static final int MERCHANT_GWVIVO_TECH=2;
	public static final int MERCHANT_PAYPAL=3;
	public static final int MERCHANT_ISIS=4;
	public static final int MERCHANT_KEYCARD=5;
	public static final int MERCHANT_VAS=6;


}
