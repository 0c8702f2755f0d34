/*
 * Defines the byte and int constants for a framed serial exchange with a card terminal: function
 * and response codes, card-reader and aux-port parameters, control characters, message
 * identifiers, timeouts and several prebuilt command frames. The short frames are assembled from
 * FX_ENQ, FX_EQT, a function code and a check byte equal to the XOR of those three. The keyboard
 * and keypad frames follow the same XOR rule. A display position is packed into one int, whose
 * bytes the masks at the end select. Every array member is a shared object whose elements any user
 * can overwrite, so callers should copy an array before changing it.
 */
package com.alnolix.jpos;

//-------------------------------------------------------------------------
//    FUNCTION CODES:
//-------------------------------------------------------------------------
public interface Interface5992Const
{
	// Terminal Functions :
	public static final byte I92_FC_GET_COMPRESSED_SIG = 0x02;
	/**
	 * 0x88 exceeds Byte.MAX_VALUE, so the cast stores it as -120. Received bytes must be compared
	 * as bytes, because an int read of 0x88 is 136 and will not match.
	 */
	public static final byte I92_FC_GET_SIG_BLOCK = (byte) 0x88;
	public static final byte I92_FC_SEND_NEXT_DATA_BLOCK = 0x05;
	public static final byte I92_FC_RESEND_LAST_DATA_BLOCK = 0x06;
	public static final byte I92_FC_RESET = 0x09;
	public static final byte I92_FC_ABORT = 0x0A;
	public static final byte I92_FC_CONFIGURE = 0x0B;
	public static final byte I92_FC_CONFIGURE_BACKLIGHT = (byte) 0xF9;
	public static final byte I92_FC_CONFIGURE_PINTO1 = (byte) 0xFA;
	public static final byte I92_FC_CONFIGURE_PINTO2 = (byte) 0xFA;
	public static final byte I92_FC_GET_ID = 0x08;

	/**
	 * Same value, 0x0D, as CHAR_CR further down.
	 */
	public static final byte I92_FC_CARRIAGE_RETURN = 0x0D;
	// Terminal Screens Functions:
	public static final byte I92_FC_ENABLE_FORM = 0x11;
	public static final byte I92_FC_GET_CTRLBOX_DATA = 0x12;
	public static final byte I92_FC_GET_SURVEYBOX_DATA = 0x13;
	public static final byte I92_FC_GET_SCRIPTBOX_DATA = 0x14;
	public static final byte I92_FC_DISPLAY_NUM_KEYPAD = 0x15;
	public static final byte I92_FC_GET_KEYPAD_DATA = 0x16;
	public static final byte I92_FC_DISPLAY_ALPHA_KEYBOARD = 0x17;
	/**
	 * 0x18 is also I92_FC_LOAD_ICK and I92_FC_LOAD_BINARY_FORM below, so these codes cannot appear
	 * as separate cases in one switch.
	 */
	public static final byte I92_FC_DISPLAY_ALPHA_KB_I6K = 0x18;
	public static final byte I92_FC_DISPLAY_STORED_FORM = 0x21;
	public static final byte I92_FC_LOOP_SCREENS = 0x23;
	public static final byte I92_FC_DISPLAY_LCD_SCREEN = 0x24;
	public static final byte I92_FC_DELETE_FORMS = 0x25;
	public static final byte I92_FC_CLEAR_SCROLL_TEXT_AREA = 0x30;
	/**
	 * Same value as I92_FC_CLEAR_DISPLAY, which is the code that I92_MSG_X31 sends.
	 */
	public static final byte I92_FC_CLR_SCRN = 0x31;
	public static final byte I92_FC_TEXT = 0x32;
	public static final byte I92_FC_SET_FONT_ATTRIBUTES = 0x33;
	public static final byte I92_FC_TEXT_AT = 0x34;
	// Terminal Standard Message Functions:
	public static final byte I92_FC_DISPLAY_TEXT_STRING = 0x1A;

	// Read Card Functions:
	public static final byte I92_FC_ENABLE_MSR = 0x41;
	public static final byte I92_FC_POLL_MSR_DATA = 0x42;

	// Screen saver Function:
	public static final byte I92_FC_SEND_ADVERTISEMENT = 0x51;

	// Programmable Function Keys, 2-line PIN messages, or "Pin Pad" Mode
	// commands:
	public static final byte I92_FC_4430_EMULATION = 0x61;
	public static final byte I92_FC_DUKPT_PIN_INPUT = 0x62;
	public static final byte I92_FC_GET_PIN_DATA = 0x63;

//	Generic message to indicate data entry.
	public static final byte I92_FC_TURNAROUND = 0x71;
	public static final byte I92_PARM_TURNAROUND = 0x62;
	public static final byte I92_RC_POWERUP = (byte) 0xEF;

	// General Response Codes:
	public static final byte I92_RC_SUCCESS = (byte) 0x00;
	/**
	 * Codes of 0x80 and above need the (byte) cast and become negative: 0x80 is -128, 0xF0 is -16,
	 * 0xFA is -6 and 0xED is -19. 0x3B fits in a byte without the cast.
	 */
	public static final byte I92_RC_MORE_DATA_READY = (byte) 0x80;
	public static final byte I92_RC_CONTROL_NOT_DISPLAYED = (byte) 0xFA;
	public static final byte I92_RC_NO_DATA_READY = (byte) 0xF0;
	public static final byte I92_RC_KEYPAD_CANCELED = (byte) 0xED;
	public static final byte I92_RC_PIN_CANC = (byte) 0x3B;

	// Screen handling commands
	public static final byte I92_FC_CLEAR_DISPLAY = 0x31;
	public static final byte I92_FC_SET_SCROLL_TEXT = 0x15;

	// Read MSR Functions

	public static final byte DATA_MSR_ENABLE = 0x01;
	public static final byte DATA_RFID_ENABLE = 0x02;
	public static final byte DATA_SMARTCARD_ENABLE = 0x04;
	/**
	 * The first byte selects the track set, and the second is 0x01 in every array. The first byte
	 * is not a bit mask of track numbers: tracks 1 and 2 map to 0x04, not 0x03 (which is track 3
	 * alone), and tracks 1 and 3 map to 0x06.
	 */
	public static final byte DATA_FX_ENABLE_1_2[] = { 0x04, 0x01 };
	public static final byte DATA_FX_ENABLE_1[] = { 0x01, 0x01 };
	public static final byte DATA_FX_ENABLE_2[] = { 0x02, 0x01 };
	public static final byte DATA_FX_ENABLE_2_3[] = { 0x05, 0x01 };
	public static final byte DATA_FX_ENABLE_3[] = { 0x03, 0x01 };
	public static final byte DATA_FX_ENABLE_1_3[] = { 0x06, 0x01 };
	public static final byte DATA_FX_ENABLE_1_2_3[] = { 0x07, 0x01 };

	// Default parms for Telium
	public static final byte TELIUM_DATA_FX_ENABLE_1[] = { 0x00, 0x00, 0x01 };
	public static final byte TELIUM_DATA_FX_ENABLE_2[] = { 0x00, 0x00, 0x02 };
	public static final byte TELIUM_DATA_FX_ENABLE_3[] = { 0x00, 0x00, 0x03 };
	public static final byte TELIUM_DATA_FX_ENABLE_1_2[] = { 0x00, 0x00, 0x04 };
	public static final byte TELIUM_DATA_FX_ENABLE_1_3[] = { 0x00, 0x00, 0x06 };
	public static final byte TELIUM_DATA_FX_ENABLE_2_3[] = {0x00,0x00,0x05};
	public static final byte TELIUM_DATA_FX_ENABLE_1_2_3[] = { 0x00, 0x00, 0x07 };

	public static final byte MSR_ERR_NO_START = 0x01; // 1
	public static final byte MSR_ERR_NO_END = 0x03; // 3
	public static final byte MSR_ERR_BAD_PARITY = 0x02; // 2
	public static final byte MSR_ERR_BAD_LRC = 0x04; // 4
	public static final byte MSR_ERR_OVERFLOW = 0x05; // 5
	public static final byte MSR_ERR_NO_TRACK = 0x05; // 5
	public static final byte MSR_ERR_NOT_CONFIG = 0x06; // 6

	//-------------------------------------------------------------------------
	//    FUNCTION CODES for generic forms:
	//-------------------------------------------------------------------------

	// Edit Form Functions:
	//    The following Function Codes are for EZ Forms.
	public static final byte I92_FC_LOAD_ICK = 0x18;
	public static final byte I92_FC_DISPLAY_ICK = 0x19;
	/**
	 * 0x1A is also I92_FC_DISPLAY_TEXT_STRING.
	 */
	public static final byte I92_FC_TRANS_MAC_CALC = 0x1A;
	public static final byte I92_FC_MAC_VERIFY = 0x1B;
	public static final byte I92_FC_TRANS_AMT_VERIFIY = 0x1C;
	public static final byte I92_FC_LOAD_DATA_ENTRY_FS = 0x20;
	//	The following Function Codes are of a more generic nature.
	public static final byte I92_FC_LOAD_BINARY_FORM = 0x18;
	/**
	 * Together with I92_FC_LOAD_BINARY_FORM, holds the same values, 0x18 and 0x19, as
	 * I92_FC_LOAD_ICK and I92_FC_DISPLAY_ICK.
	 */
	public static final byte I92_FC_DISPLAY_DATA_ENTRY_FORM = 0x19;

	/**
	 * These small values overlap the terminal function codes: I92_FC_SURVEY equals
	 * I92_FC_GET_COMPRESSED_SIG at 0x02, and I92_FC_SET_PARMS equals I92_FC_CONFIGURE at 0x0B.
	 */
	public static final byte I92_FC_CHARGE_RECEIPT = 0x01;
	public static final byte I92_FC_SURVEY = 0x02;
	public static final byte I92_FC_FORM = 0x03;
	public static final byte I92_FC_STORE_IN_FLASH = 0X04;
	public static final byte I92_FC_SET_PARMS = 0X0B;
	public static final byte I92_FC_SET_SIG_TYPE = 0X05;

	//AUX PORT COMMANDS:
	public static final int AUX_FUNCTION = 0xFF;
	/**
	 * The aux command and its sub-commands are int, not byte. AUX_FUNCTION is 255, which a byte
	 * buffer can hold only after a (byte) cast, which turns it into -1.
	 */
	public static final int AUX_ENABLE[] = { 0x02 };
	public static final int AUX_DISABLE[] = { 0x03 };
	public static final int AUX_SEND[] = { 0x04 };
	public static final int AUX_RECEIVE[] = { 0x05 };

	// For Aux Port Configuration:
	public static final byte AUX_PORT_1 = 0x01;
	/**
	 * Ports are numbered 1 to 4, and baud rates are coded 1 to 5 rather than given as the rates
	 * themselves. Data bits use the actual counts, 7 to 9.
	 */
	public static final byte AUX_PORT_2 = 0x02;
	public static final byte AUX_PORT_3 = 0x03;
	public static final byte AUX_PORT_4 = 0x04;
	public static final byte AUX_BAUD_1200 = 0x01;
	public static final byte AUX_BAUD_2400 = 0x02;
	public static final byte AUX_BAUD_4800 = 0x03;
	public static final byte AUX_BAUD_9600 = 0x04;
	public static final byte AUX_BAUD_19200 = 0x05;
	public static final byte AUX_PARITY_NONE = 0x00;
	public static final byte AUX_PARITY_EVEN = 0x01;
	public static final byte AUX_PARITY_ODD = 0x02;
	public static final byte AUX_DATABITS_7 = 0x07;
	public static final byte AUX_DATABITS_8 = 0x08;
	public static final byte AUX_DATABITS_9 = 0x09;
	public static final byte AUX_STOPBITS_1 = 0x01;
	public static final byte AUX_STOPBITS_2 = 0x02;

	// AUX Port response codes:
	public static final byte FX_OPERATION_FAILURE = (byte) 0xF8;
	/**
	 * 0xFA is shared with I92_RC_CONTROL_NOT_DISPLAYED, so the byte alone does not show which
	 * meaning applies.
	 */
	public static final byte FX_INVALID_PORT_STATE = (byte) 0xFA;
	public static final byte FX_INVALID_PARM = (byte) 0xEC;
	public static final byte FX_BUFFER_OVERFLOW = (byte) 0xFB;

	//-------------------------------------------------------------------------
	//    Other definitions:
	//-------------------------------------------------------------------------

	// Other Characters :
	public static final byte CHAR_FS = 0x1C;
	/**
	 * CHAR_FS is a byte while these are char, and both widen to int in comparisons. The value 0x0A
	 * is defined three times: CHAR_NL, CHAR_LINE and FX_LF.
	 */
	public static final char CHAR_CR = 0x0D;
	public static final char CHAR_NL = 0x0A;
	public static final char CHAR_LINE = 0x0A;

	//-------------------------------------------------------------------------
	//    Character Constants:
	//-------------------------------------------------------------------------
	public static final byte FX_STX = 0x02;
	public static final byte FX_ETX = 0x03;
	public static final byte FX_EQT = 0x04;
	public static final byte FX_ENQ = 0x05;
	public static final byte FX_ACK = 0x06;
	public static final byte FX_DC1 = 0x11;
	public static final byte FX_NAK = 0x15;
	public static final byte FX_LF = 0x0A;
	/**
	 * Same 0x1C as CHAR_FS above.
	 */
	public static final byte FX_FIELD_SEPARATOR = 0x1C;

	/**
	 * Although written without public, interface fields are implicitly public, static and final,
	 * so these are as visible as every other member.
	 */
	static final int OFFLINE_REQ_RESP = 0x00;
	static final int ONLINE_REQ_RESP = 0x01;
	static final int PROGRAM_LOAD = 0x02;
	static final int SUPPORT_LEVEL_REQ = 0x28;
	static final int FIRST_REC_REQ = 0x29;
	static final int FIRST_REC_RESP = 0x2A;
	static final int REC_SKIP_REQ = 0x2B;
	static final int REC_SKIP_RESP = 0x2C;
	static final int ONLINE_SUSPEND_TIMEOUT = 0x2D;
	static final int SUSPEND_RESP = 0x2E;
	static final int PARAM_LOAD_REQ = 0x3B;

	static final int GOT_NAKED = 0x63;
	static final int GOT_ACKED = 0x64;
	static final int PARAM_LOAD_SUCCESS = 0x33;
	static final int PARAM_LOAD_FAILURE = 0x34;
	static final int CAT_NOT_UNDERSTOOD = 0x6C;
	static final int REQUEST_NOT_UNDERSTOOD = 0x6E;
	static final int REQUEST_NOT_VALID = 0x78;

	/**
	 * MI_PROGRAM_LOAD, MI_FIRST_REC_RESP, MI_REC_SKIP_RESP and MI_SUSPEND_RESP carry a third byte,
	 * 0x2E; the other identifiers are two bytes long.
	 */
	static final byte MI_OFFLINE_REQ_RESP[] = { 0x30, 0x30 };
	static final byte MI_ONLINE_REQ_RESP[] = { 0x30, 0x31 };
	static final byte MI_PROGRAM_LOAD[] = { 0x30, 0x32, 0x2E };
	static final byte MI_SUPPORT_LEVEL_REQ[] = { 0x34, 0x30 };
	static final byte MI_FIRST_REC_REQ[] = { 0x34, 0x31 };
	static final byte MI_FIRST_REC_RESP[] = { 0x34, 0x32, 0x2E };
	static final byte MI_REC_SKIP_REQ[] = { 0x34, 0x33 };
	static final byte MI_REC_SKIP_RESP[] = { 0x34, 0x34, 0x2E };
	static final byte MI_SUSPEND_REQ[] = { 0x34, 0x36 };
	static final byte MI_SUSPEND_RESP[] = { 0x34, 0x37, 0x2E };
	static final byte MI_PARAM_LOAD_REQ[] = { 0x35, 0x39 };

	/**
	 * The extended first-block value, 2000000, is about 133 times the normal one of 15000.
	 */
	static final int ACK_NACK_TIMEOUT = 1000;
	static final int ONLINE_RESPONSE_TIMEOUT = 6000;
	static final int NORMAL_FIRST_BLOCK_RESPONSE_TIMEOUT = 15000;
	static final int EXTEND_FIRST_BLOCK_RESPONSE_TIMEOUT = 2000000;
	static final int LAST_PARAM_RESPONSE_TIMEOUT = 60000;
	static final int RESPONSE_TIMEOUT = 2000;
	static final int SUPPORT_LEVEL_TO_ONLINE_DELAY = 5000;

	static final byte ACK[] = { FX_ACK };
	/**
	 * The last byte, 0x28, is the XOR of every byte after FX_STX up to and including FX_ETX:
	 * 0x34^0x30^0x2E^0x30^0x31^0x03 = 0x28. Editing any of those bytes requires recomputing it.
	 * The first three bytes after FX_STX are MI_SUPPORT_LEVEL_REQ followed by 0x2E.
	 */
	static final byte INGENICO_MESSAGE[] = { FX_STX, 0x34, 0x30, 0x2E, 0x30,
			0x31, FX_ETX, 0x28 };
	/**
	 * Begins with the MI_OFFLINE_REQ_RESP bytes and ends at FX_ETX, with no FX_STX before and no
	 * check byte after, unlike INGENICO_MESSAGE.
	 */
	static final byte OFFLINE_MESSAGE[] = { 0x30, 0x30, 0x2E, 0x30, 0x30, 0x30,
			0x30, FX_ETX };
	/**
	 * The check byte is the XOR of all earlier bytes: 0x05^0x06^0xFF^0x10^0x00 = 0xEC. Setting the
	 * fifth byte to 0x01 for enable gives 0xED on the next line.
	 */
	static final byte FX_DISABLE_KB[] = { FX_ENQ, FX_ACK, (byte) 0xFF, 0x10, 0x00, (byte) 0xEC };
	static final byte FX_ENABLE_KB[] = { FX_ENQ, FX_ACK, (byte) 0xFF, 0x10, 0x01, (byte) 0xED };
	/**
	 * Same XOR rule: 0x05^0x04^0x16 = 0x17.
	 */
	static final byte FX_POLL_KEYPAD_DATA[] = { FX_ENQ, FX_EQT, 0x16, 0x17 };
	static final byte STATUS_SUCCESS = 0x00;

	//-------------------------------------------------------------------------
	//    X XX COMMANDS
	//    (last byte is the XOR of the preceding bytes)
	//-------------------------------------------------------------------------

	public static final byte I92_MSG_X02[] = { FX_ENQ, FX_EQT,
			I92_FC_GET_COMPRESSED_SIG, (byte) (I92_FC_GET_COMPRESSED_SIG ^ FX_ENQ ^ FX_EQT) };
	/**
	 * FX_ENQ ^ FX_EQT is 0x01, so each frame's check byte is its function code with the low bit
	 * flipped: 0x02 gives 0x03, 0x05 gives 0x04, 0x0A gives 0x0B and 0x31 gives 0x30. The (byte)
	 * cast is needed because ^ on bytes yields an int.
	 */
	public static final byte I92_MSG_X05[] = { FX_ENQ, FX_EQT,
			I92_FC_SEND_NEXT_DATA_BLOCK,
			(byte) (I92_FC_SEND_NEXT_DATA_BLOCK ^ FX_ENQ ^ FX_EQT) };
	public static final byte I92_MSG_X12[] = { FX_ENQ, FX_EQT,
			I92_FC_GET_CTRLBOX_DATA, (byte) (I92_FC_GET_CTRLBOX_DATA ^ FX_ENQ ^ FX_EQT) };
	public static final byte I92_MSG_X0A[] = { FX_ENQ, FX_EQT,
			I92_FC_ABORT, (byte) (I92_FC_ABORT ^ FX_ENQ ^ FX_EQT) };
	public static final byte I92_MSG_X31[] = { FX_ENQ, FX_EQT,
			I92_FC_CLEAR_DISPLAY, (byte) (I92_FC_CLEAR_DISPLAY ^ FX_ENQ ^ FX_EQT) };
	/**
	 * 0x88 ^ 0x01 = 0x89, which is 137 as an int, so the cast is required to store it, leaving
	 * -119.
	 */
	public static final byte I92_MSG_X88[] = { FX_ENQ, FX_EQT,
			I92_FC_GET_SIG_BLOCK, (byte) (I92_FC_GET_SIG_BLOCK ^ FX_ENQ ^ FX_EQT) };
	public static final byte I92_MSG_X08[] = { FX_ENQ, FX_EQT,
			I92_FC_GET_ID, (byte) (I92_FC_GET_ID ^ FX_ENQ ^ FX_EQT) };


	//-------------------------------------------------------------------------
//	Masks for row, column and font
	public static final int DISPLAY_TEXT_5992_ROW_MASK = 0xFF000000;
	/**
	 * The row sits in the top byte, the column in the next byte and the font in the lowest byte;
	 * no mask covers bits 8 to 15. For 0x0305000A, (v & ROW) >>> 24 is 3, (v & COL) >>> 16 is 5
	 * and v & FONT is 0x0A. ROW_MASK is a negative int, so shifting a masked row of 0x80 or more
	 * with >> gives a negative number, while >>> keeps it within 0 to 255.
	 */
	public static final int DISPLAY_TEXT_5992_COL_MASK = 0x00FF0000;
	public static final int DISPLAY_TEXT_5992_FONT_MASK = 0x000000FF;
}
