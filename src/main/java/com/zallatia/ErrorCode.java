/*
 * Defines numeric result codes as constants and turns a code into readable text by searching a
 * private table of code/name pairs. The table is an instance field built from the inner class
 * CodeString, so one static ErrorCode instance is created to back the static lookup.
 */
package com.zallatia;

public class ErrorCode {
	public static final int FAIL = 0x00;

	public static final int SUCCESS = 0x01;

	public static final int PARAMETER_ERR = 0x63;

	public static final int COMMAND_UNSUPPORTED = 0x64;

	public static final int INVALID_COMMAND = 0x65;

	public static final int COMMAND_PROCESS = 0x66;

	public static final int TIME_OUT = 0x67;

	public static final int NO_DATA_AVAILABLE = 0x68;

	public static final int ACTION_CANCELED = 0x69;

	public static final int ACTION_ABORTED = 0x6a;

	public static final int WRONG_KEY_TYPE = 0x6b;

	public static final int KEYS_NOT_LOADED = 0x6c;

	public static final int DUKPT_OVER = 0x6d;

	public static final int KEY_EXIST = 0x6e;

	public static final int PORT_OPENED = 0xc8;

	public static final int PORT_CLOSED = 0xc9;

	public static final int PIN_MODEL = 0xca;

	public static final int CLEAR_TEXT_MODEL = 0xcb;

	public static final int MSR_MODEL = 0xcc;

	public static final int USIGN_MODEL = 0xcd;

	public static final int KEY_FUNCT_MODEL = 0xce;

	private class CodeString {

		private CodeString(int code, String desc) {
			this.code = code;
			this.desc = desc;
		}

		private int code;

		private String desc;
	}

	/**
	 * Entries mirror the constants above; a code added there also needs an entry here, or
	 * getCodeString reports it as unknown.
	 */
	private CodeString[] codeStrings = {

	new CodeString(0x00, "FAIL,"), new CodeString(0x01, "SUCCESS"), new CodeString(0x63, "PARAMETER_ERR"),
			new CodeString(0x64, "COMMAND_UNSUPPORTED"), new CodeString(0x65, "INVALID_COMMAND"),
			new CodeString(0x66, "COMMAND_PROCESS"), new CodeString(0x67, "TIME_OUT"),
			new CodeString(0x68, "NO_DATA_AVAILABLE"), new CodeString(0x69, "ACTION_CANCELED"),
			new CodeString(0x6a, "ACTION_ABORTED"), new CodeString(0x6b, "WRONG_KEY_TYPE"),
			new CodeString(0x6c, "KEYS_NOT_LOADED"), new CodeString(0x6d, "DUKPT_OVER"),
			new CodeString(0x6e, "KEY_EXIST"), new CodeString(0xc8, "PORT_OPENED"), new CodeString(0xc9, "PORT_CLOSED"),
			new CodeString(0xca, "PIN_MODEL"), new CodeString(0xcb, "CLEAR_TEXT_MODEL"),
			new CodeString(0xcc, "MSR_MODEL"), new CodeString(0xcd, "USIGN_MODEL"),
			new CodeString(0xce, "KEY_FUNCT_MODEL"), };

	/**
	 * This is created during class initialization, which fills codeStrings before any static
	 * lookup can read it.
	 */
	private static ErrorCode ec = new ErrorCode();

	/**
	 * Searches the table in order and returns the name, a space and the decimal code, so 0x67
	 * gives "TIME_OUT 103"; a code not in the table gets the unknown-code message.
	 */
	public static String getCodeString(int code) {
		for (int i = 0; i < ec.codeStrings.length; i++) {
			if (code == ec.codeStrings[i].code) {
				return ec.codeStrings[i].desc + " " + code;
			}
		}

		return String.format("Unknown erro code %d", code);
	}

}
