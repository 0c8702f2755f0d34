package com.misanor.service;

import com.misanor.connector.JNIConnector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.JposConst;
import jpos.MSRConst;
import jpos.util.tracing.Tracer;

/**
 * The class sends commands to configure the device.
 *
 * The commands chosen depend on the firmware version, the connector flag and
 * the security level.
 *
 */
public class DeviceConfigurer implements JposConst, MSRConst {

	private JNIConnector connector = null;
	/**
	 * Constructor
	 *
	 * @param conn
	 *            JNI connector to the device.
	 * @param mode
	 *            Connector flag.
	 */
	public DeviceConfigurer(JNIConnector conn, int mode) {
		connector = conn;
		// A version of 0 makes configureDevice and resumeDevice take the FW1.68-and-above path
		// until getFmVer sets a real version.
		fmVersion = 0; // invalid FW Version, default;
		fmVerString = "";
		securityLevel = 1;
		outputEncryptedFormat = 49;
		encryptAlgorithm = 1;
		capDataEncryption = 1;
		capTrackDataMasking = false;
		flag = mode;
	}

	/**
	 * Configure the device according to its firmware version.
	 */
	public boolean configureDevice(int interfaceKBHID) {
		// These are exact double comparisons, so only versions parsed from exactly "1.30", "1.61",
		// "1.66" or "1.67" pick the older paths.
		if (fmVersion == 1.30 || (fmVersion == 1.61))
			return configureDevice130();

		if (fmVersion == 1.66 || (fmVersion == 1.67))
			return configureDevice166();

		// FW1.68 above
		return configureDevice168(interfaceKBHID);
	}

	/**
	 * Reset the device to its work mode according to its firmware version.
	 */
	public boolean resumeDevice() {
		if (fmVersion == 1.30 || (fmVersion == 1.61))
			return resumeDevice130();

		if (fmVersion == 1.66 || (fmVersion == 1.67))
			return resumeDevice166();

		// FW1.68 above
		return resumeDevice168();
	}

	/**
	 * Configure the MSR, entering ctl and Opos mode. FW1.30
	 */
	private boolean configureDevice130() {
		boolean bret = true;

		bret = enterCtlMode();
		// A non-short-circuit & still sends the decode command when the earlier mode change
		// failed; the result is false if either step fails.
		bret = bret & enterDecodeOpos(1); // Enter decoding mode

		return bret;
	}

	/**
	 * Reset the MSR , exiting OPOS mode. FW1.30
	 */
	private boolean resumeDevice130() {
		return exitOpos();
	}

	/**
	 * Configure the MSR, entering alt and engineer mode, then opos mode. FW1.66
	 */
	private boolean configureDevice166() {
		boolean bret = true;

		bret = enterAltAndEng();
		bret = bret & enterDecodeOpos(1); // Enter decoding mode

		return bret;
	}

	/**
	 * Reset the MSR , exiting OPOS mode and alt mode. FW1.66
	 */
	private boolean resumeDevice166() {
		boolean ret;
		ret = exitOpos();
		ret = ret & exitAltMode(); // exit alt mode

		return ret;
	}

	/**
	 * Configure the MSR, entering alt and opos mode. FW1.68 above
	 *
	 * @param mode
	 *            Passed on to enterDecodeOpos
	 */
	private boolean configureDevice168(int mode) {
		boolean bret = true;

		// The result is ignored, so failing to drop the serial number does not fail configuration.
		sendInnCmd(cmdNoSerialNumber, 1000);

		bret = enterAltMode();
		if (!bret)
			Tracer.getInstance().println("Warning: fail to enter ALT mode.");

		bret = bret & enterDecodeOpos(mode);
		if (!bret)
			Tracer.getInstance().println("Warning: fail to enter ALT or OPOS mode.");

		return bret;
	}

	private boolean resumeDevice168() {
		boolean ret = exitOpos();
		if (!ret)
			Tracer.getInstance().println("Warning: fail to exit OPOS mode.");

		return ret;
	}

	/**
	 * Basic commands.
	 */
	public char mask = '*';
	private byte[] bufSettings;

	/**
	 * Each command is framed as 0x02, the payload, 0x03, then a check byte. Editing a payload byte
	 * means recomputing the last byte; setDataEncryptionAlgorithm builds its frames the same way.
	 */
	byte[] cmdNoSerialNumber = new byte[] { 0x02, 0x53, 0x30, 0x01, 0x0,
		0x03, 0x63 }; // S00 to abandon serial number
	byte[] cmdDecodeOpos = new byte[] { 0x02, 0x4d, 0x01, 0x31, 0x03, 0x7c };
	byte[] cmdDecode = new byte[] { 0x02, 0x53, 0x1d, 0x01, 0x31, 0x03, 0x7f };
	byte[] cmdRawOpos = new byte[] { 0x02, 0x4D, 0x01, 0x32, 0x03, 0x7f };
	byte[] cmdRaw = new byte[] { 0x02, 0x53, 0x1d, 0x01, 0x30, 0x03, 0x7e };
	byte[] cmdExitOpos = new byte[] { 0x02, 0x4D, 0x01, 0x30, 0x03, 0x7d };
	byte[] cmdDisableInt = new byte[] { 0x02, 0x53, 0x7a, 0x01, 0x31, 0x03, 0x18 };
	byte[] cmdAltMode = new byte[] { 0x02, 0x53, 0x19, 0x01, 0x39, 0x03, 0x73};
	byte[] cmdCtlMode = new byte[] { 0x02, 0x53, 0x19, 0x01, 0x31, 0x03, 0x7b};
	byte[] cmdAltEng = new byte[] { 0x02, 0x53, 0x19, 0x01, 0x39, 0x24, 0x01, 0x30, 0x03, 0x66};
	private byte[] cmdGetSettings = new byte[] { 0x02, 0x52, 0x1F, 0x03, 0x4C};
	byte[] cmdFmVer = new byte[] { 0x02, 0x52, 0x22, 0x03, 0x71};

	/**
	 * Send command to put the device into Decode mode.
	 *
	 * @param mode not used
	 * @return false if an error occurs. Otherwise true
	 */
	public boolean enterDecodeOpos(int mode) {
		if (fmVerString.contains("ID TECH TM3 SecuRED")) {
			return sendInnCmd(cmdDecodeOpos, 1000);
		}

		// The command chosen depends on the connector flag, then the firmware version, then the
		// security level; levels above 2 use the non-OPOS variant.
		if (fmVersion > 3.24) {
			if (flag == -1) {
				if (securityLevel > 2) {
					return sendInnCmd(cmdDecode, 1000);
				} else {
					return sendInnCmd(cmdDecodeOpos, 1000);
				}
			} else if (flag == 1 ||
				flag == -2) {
				if (fmVersion >= 5.03) {
					return sendInnCmd(cmdDecodeOpos, 1000);
				} else {
					if (securityLevel > 2) {
						// The result of this first command is ignored; only the OPOS command
						// decides the return value.
						sendInnCmd(cmdDecode, 1000);
					}

					return sendInnCmd(cmdDecodeOpos, 1000);
				}
			} else {
				if (fmVersion >= 5.03) {
					if (securityLevel > 2) {
						return sendInnCmd(cmdDecode, 1000);
					}
				}

				return sendInnCmd(cmdDecodeOpos, 1000);
			}
		} else {
			if (securityLevel > 2) {
				return sendInnCmd(cmdDecode, 1000);
			}

			return sendInnCmd(cmdDecodeOpos, 1000);
		}
	}

	public boolean enterRawOpos(int mode) {
		if (fmVerString.contains("ID TECH TM3 SecuRED")) {
			return sendInnCmd(cmdRawOpos, 1000);
		}

		if (fmVersion > 3.24) {
			if (flag == -1) {
				if (securityLevel > 2) {
					return sendInnCmd(cmdRaw, 1000);
				} else {
					return sendInnCmd(cmdRawOpos, 1000);
				}
			} else if (flag == 1 ||
				flag == -2) {
				if (securityLevel > 2) {
					if (fmVersion >= 5.03) {
						return sendInnCmd(cmdRawOpos, 1000);
					} else {
						return sendInnCmd(cmdRaw, 1000);
					}
				}
				return sendInnCmd(cmdRawOpos, 1000);
			} else {
				// Only flag 0 sends the raw command here; any other flag not already handled
				// always gets cmdRawOpos.
				if (flag == 0 && fmVersion >= 5.03 && securityLevel > 2) {
					return sendInnCmd(cmdRaw, 1000);
				}
				return sendInnCmd(cmdRawOpos, 1000);
			}
		} else {
			if (securityLevel > 2) {
				return sendInnCmd(cmdRaw, 1000);
			} else {
				return sendInnCmd(cmdRawOpos, 1000);
			}
		}
	}

	/**
	 * Send command to take the device out of OPOS mode.
	 *
	 * @return false if an error occurs. Otherwise true
	 */
	public boolean exitOpos() {
		return sendInnCmd(cmdExitOpos, 1000);
	}

	/**
	 * Send the cmdDisableInt command to the device.
	 *
	 * @return false if an error occurs. Otherwise true
	 */
	public boolean disableInt() {
		Tracer.getInstance().println("send command during beep.");
		return sendInnCmd(cmdDisableInt, 1000);
	}

	/**
	 * Send command to put the device into ALT mode
	 *
	 * @return false if an error occurs. Otherwise true
	 */
	private boolean enterAltMode() {
		return sendInnCmd(cmdAltMode, 1000);
	}

	/**
	 * Send command to exit the device from ALT mode
	 *
	 * @return false if an error occurs. Otherwise true
	 */
	private boolean exitAltMode() {
		return sendInnCmd(cmdCtlMode, 1000);
	}

	/**
	 * Send command to exit the device from ALT mode
	 *
	 * @return false if an error occurs. Otherwise true
	 */
	private boolean enterCtlMode() {
		return exitAltMode();
	}

	/**
	 * Send command to enter ALT mode and engineer mode.
	 *
	 * @return False if an error occurs. Otherwise True
	 */
	private boolean enterAltAndEng() {
		return sendInnCmd(cmdAltEng, 1500);
	}

	/**
	 * Communicate with MSR devices. Write command to device, and receive and
	 * understand the response.
	 *
	 * @param cmd
	 *            The command to device
	 * @param timeout
	 *            The time-out value for writing and reading.
	 * @return True if the response starts with ACK, PS2ACK or WARNING;
	 *         otherwise false.
	 */
	public boolean sendInnCmd(byte[] cmd, final int timeout) {
		if (connector == null || !connector.isOpened() || cmd == null) {
			Tracer.getInstance().println(">> bad condtion");
			return false;
		}

		// Interrupts any pending native operation before the write, so the reply read below
		// belongs to this command.
		connector.interrupt(1);
		// 1. write command
		if (connector.write(cmd, timeout) <= 0) {
			Tracer.getInstance().println(">> fail to write command out");
			return false; // write fails
		}

		if (!fmVerString.contains("ID TECH TM3 SecuRED")) {
			try { // wait before reading the response
				Thread.sleep(100);
			} catch(Exception e) {
			}
		}

		// 2. receive msr's items
		byte[] rec = new byte[256];
		int ret = connector.read(rec, timeout);
		// pause between consecutive commands
		try {
			// Waits TIME_2_CMDS (300 ms) after every command, even a failed one, so back-to-back
			// commands take at least 300 ms each.
			Thread.sleep(TIME_2_CMDS);
		} catch(Exception e) {
		}

		if (ret > 0) {
			// Only the first reply byte is checked: ACK 0x06, PS2 ACK 0xFA or WARNING 0x17 count
			// as success.
			if (rec[0] == CMD_ACK || rec[0] == CMD_PS2ACK ||
				rec[0] == CMD_WARNING) {
				return true;
			}
			return false;
		}

		Tracer.getInstance().println("Warning: fail to send command.");
		Tracer.getInstance().println("\t" + ret + "bytes received.");
		return false;
	}

	public boolean getSettings() {
		if (connector == null || !connector.isOpened()) {
			return false;
		}

		if (connector.write(cmdGetSettings, 2000) <= 0) {
			return false;
		}

		byte[] bufTemp = new byte[1024];
		try {
			Thread.sleep(100);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		int cntRec = connector.read(bufTemp, 1000);
		// Keeps only the received bytes; the getEncryptionType, getSecurityLevel and
		// getOutputEncryptedFormat parsers need bufSettings, so getSettings must succeed first.
		if (cntRec > 0) { // copy out received bytes
			bufSettings = new byte[cntRec];
			for (int i = 0; i < cntRec; i++) {
				bufSettings[i] = bufTemp[i];
			}
			return true;
		}
		return false;
	}

	public boolean getFmVer() {
		int cntRec = 0;
		byte[] rec = new byte[256];

		if (connector == null || !connector.isOpened()) {
			return false;
		}

		// 1. request the firmware version
		if (connector.write(cmdFmVer, 1000) <= 0) {
			return false;
		}

		cntRec = connector.read(rec, 1000);
		// Three bytes or fewer is treated as no reply; the request is sent once more after 500 ms.
		if (cntRec <= 3) { // no usable reply, try once more
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (connector.write(cmdFmVer, 1000) <= 0) {
				// write the command second time
				return false;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			cntRec = connector.read(rec, 1000);
		}
		Tracer.getInstance().println("rec counter: " + cntRec);

		// 3. understand received items
		if (cntRec > 3) {
			// skip non-printable 1st and 2nd bytes
			int start = 0;
			// Up to two leading non-printable bytes are skipped, and two trailing bytes are always
			// dropped. For example, 20 bytes with two framing bytes gives a string of 20-(2+2)=16
			// characters.
			if (!isChar(rec[0]))
				start++;
			if (!isChar(rec[1]))
				start++;
			fmVerString = new String(rec, start, cntRec - (start + 2));

			Tracer.getInstance().println("Firmware Version:" + fmVerString);

			// find the version number
			Pattern patVer = Pattern.compile("[0-9]+\\.[0-9]+");
			Matcher mtVer = patVer.matcher(fmVerString);
			// Takes the first "digits.digits" match, so "V1.68" parses to 1.68. With no match,
			// fmVersion keeps its earlier value.
			if (mtVer.find()) {
				fmVersion = Double.parseDouble(fmVerString.substring(
					mtVer.start(), mtVer.end()));
				Tracer.getInstance().println("Firmware version: " + fmVersion);
				return true;
			}
		}

		Tracer.getInstance().println(">> Fail to find version number");
		return false;
	}

	static int count = 0;
	public double fmVersion;
	public String fmVerString;

	/**
	 * Printable ASCII test; a signed byte is never above 127, so this is simply b >= 32.
	 */
	boolean isChar(byte b) {
		if (b >= 32 && b <= 127) {
			return true;
		}
		return false;
	}

	private static byte CMD_ACK = 0x06;
	private static byte CMD_PS2ACK = (byte) 0xfa;
	private static byte CMD_WARNING = 0x17;
	private static long TIME_2_CMDS = 300;

	public int flag;
	public int securityLevel;
	public int capDataEncryption;
	public int encryptAlgorithm;
	public boolean capTrackDataMasking;
	public int outputEncryptedFormat;

	public static final int MSR_DE_AES_DUKPT = 3;


	public boolean getEncryptionType() {
		byte temp = 0;
		int len = bufSettings.length;
		for (int i = 0; i < len; i++) {
			// Reads two bytes past the first 0x4C marker; a marker near the end of the buffer goes
			// out of bounds.
			if (bufSettings[i] == 0x4c) {
				temp = bufSettings[i + 2];
				break;
			}
		}
		// 0x31 selects algorithm 2 and 0x32 selects AES DUKPT (3), both with masking; any other
		// value, or no marker, resets to 1 without masking.
		if (temp == (byte)0x31) {
			encryptAlgorithm      = 2;
			capDataEncryption     = 2;
			capTrackDataMasking   = true;
		} else if (temp == (byte)0x32) {
			encryptAlgorithm      = MSR_DE_AES_DUKPT;
			capDataEncryption     = MSR_DE_AES_DUKPT;
			capTrackDataMasking   = true;
		} else {
			encryptAlgorithm    = 1;
			capDataEncryption   = 1;
			capTrackDataMasking = false;
		}
		return true;
	}

	public boolean getSecurityLevel() {
		if (!getSettings())
			return false;

		byte temp = 0;
		int len = bufSettings.length;

		// Scans the whole buffer, so the last matching 0x7E 0x01 or 0x4B 0x01 pair wins. An
		// unknown level byte leaves securityLevel as it was.
		for (int i = 0; i < len - 2; i++) {
			if (bufSettings[i] == (byte)0x7e && bufSettings[i+1] == 0x01) {
				temp = bufSettings[i + 2];
			} else if (bufSettings[i] == 0x4b && bufSettings[i + 1] == 0x01) {
				mask = (char) bufSettings[i + 2];
			}
		}

		if (temp == (byte)0x31)	{
			securityLevel = 1;
		} else if (temp == (byte)0x32) {
			securityLevel = 2;
		} else if (temp == (byte)0x33) {
			securityLevel = 3;
		} else if (temp == (byte)0x34) {
			securityLevel = 4;
		}

		return true;
	}

	public boolean setDataEncryptionAlgorithm(int algo) {
		int cntRec = 0;
		byte[] cmdDEA;
		byte[] rec;

		if (connector == null || !connector.isOpened())
			return false;

		rec = new byte[256];
		cmdDEA = new byte[7];
		cmdDEA[0] = 0x02;
		cmdDEA[1] = 0x53; //'S'
		cmdDEA[2] = 0x4c; //'L'
		cmdDEA[3] = 0x01;
		cmdDEA[5] = 0x03;

		// Byte 4 is the ASCII code (0x30 plus algo-1), and byte 6 is the check byte that matches
		// it.
		if (algo == 1) {
			cmdDEA[4] = 0x30;
			cmdDEA[6] = 0x2f;
		} else if (algo == 2) {
			cmdDEA[4] = 0x31;
			cmdDEA[6] = 0x2e;
		} else if (algo == MSR_DE_AES_DUKPT) {
			cmdDEA[4] = 0x32;
			cmdDEA[6] = 0x2d;
		} else {
			return false;
		}

		if (connector.write(cmdDEA, 1000) <= 0) {
			return false;
		}

		if (!fmVerString.contains("ID TECH TM3 SecuRED")) {
			try { // wait before reading the response
				Thread.sleep(100);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		}

		cntRec = connector.read(rec, 1000);
		// A reply starting with ACK, PS2ACK or WARNING updates the cached fields.
		if (cntRec > 0 && (rec[0] == CMD_ACK || rec[0] == CMD_PS2ACK ||
			rec[0] == CMD_WARNING)) {
			if (algo == 1) {
				encryptAlgorithm        = 1;
				capDataEncryption   = 1;
				capTrackDataMasking     = false;
			} else if (algo == 2) {
				encryptAlgorithm    = 2;
				capDataEncryption   = 2;
				capTrackDataMasking = true;
			} else if (algo == MSR_DE_AES_DUKPT) {
				encryptAlgorithm    = MSR_DE_AES_DUKPT;
				capDataEncryption   = MSR_DE_AES_DUKPT;
				capTrackDataMasking = true;
			} else {
				return false;
			}
			return true;
		}

		return false;
	}

	public boolean getOutputEncryptedFormat() {
		byte temp = 0;
		int len = bufSettings.length;
		for (int i = 0; i < len; i++) {
			if (bufSettings[i] == (byte)0x85) {
				temp = bufSettings[i + 2];
				break;
			}
		}

		if (temp == 0x30) {
			outputEncryptedFormat   = 48;
		} else if (temp == 0x31) {
			outputEncryptedFormat   = 49;
		}

		return true;
	}

	public boolean retrieveDeviceAuthenticationData(byte[] data) {
		int i, cntRec = 0;
		byte[] rec;
		byte[] cmdActivateAuthentication;

		if (connector == null || !connector.isOpened())
			return false;

		rec = new byte[256];
		cmdActivateAuthentication = new byte[] { 0x02, 0x52, (byte) 0x80, 0x02,
			0x00, 0x00, 0x03, (byte) 0xd1};

		if (connector.write(cmdActivateAuthentication, 1000) <= 0) {
			return false;
		}

		for (i = 0; i < 10; i++) { // MAX 10 times
			cntRec = connector.read(rec, 100);
			if (cntRec > 0) {
				break;
			}
			try { // wait for effective items 100 ms
				Thread.sleep(100);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		}

		// An ACK reply of 30 bytes copies 26 bytes from offset 2; an STX reply of 29 bytes copies
		// 26 bytes from offset 1. The data array must hold at least 26 bytes.
		if (cntRec == 30 && rec[0] == 0x06) {
			for (i = 0; i < cntRec - 4; i++) {
				data[i] = rec[i+2];
			}
			return true;
		} else if (cntRec == 29 && rec[0] == 0x02) {
			for (i = 0; i < cntRec - 3; i++) {
				data[i] = rec[i+1];
			}
			return true;
		}

		return false;
	}

	public boolean sendChallengeReply(byte[] data, int wlen, int delay) {
		if (connector == null || !connector.isOpened() || wlen <= 0)
			return false;

		int i, cntRec = 0;
		byte[] rec = new byte[256];

		byte[] cmdChallengeReply = new byte[wlen];
		for (i = 0; i < wlen; i++) {
			cmdChallengeReply[i] = data[i];
		}

		if (connector.write(cmdChallengeReply, 1000) <= 0) {
			return false;
		}

		for (i = 0; i < 10; i++) { // MAX 10 rounds

			cntRec = connector.read(rec, 100);

			if (cntRec > 0) {
				break;
			}

			try { // wait for effective items
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Polls at most 10 times, with delay ms between reads.
		if (cntRec > 0 && (rec[0] == 6 || rec[0] == 2))
			return true;

		// For flag 1, a PS2 ACK or a delay of exactly 101 counts as success even when nothing was
		// read.
		if (flag == 1 &&
			(cntRec > 0 && rec[0] == (byte) 0xfa || delay == 101)){
			return true;
		}

		return false;
	}
}
