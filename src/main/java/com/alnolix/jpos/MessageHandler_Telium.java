/*
 * Opens, configures and exchanges messages with a payment terminal over a framed command protocol.
 * openDevice runs in a fixed order: it asks with 0xA7 whether key exchange is supported, runs the
 * exchange, reads a software-info block, parses it into a key/value map, and checks the reported
 * model, app version and build. configureDevice then sends the date and time and, optionally, the
 * MSR beep settings, both passed through KeyExchangeManager.encrypt. Nearly every exchange goes
 * through sendMyMsg, which wraps the base transport with logging and recovery by port reset,
 * resend or a request for the last response. openDevice sets the shared state that later calls
 * read: __CapkeyExchange, the software-info map (read by getMockUpModel and getMaxPacketLength)
 * and the bus-reset flag (which raises sendMyMsg's retry count).
 */
package com.alnolix.jpos;

import com.alnolix.jpos.services.KeyExchangeManager;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.jpos.services.telium.IngDeviceManager;
import com.alnolix.util.IngenicoUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeMap;

import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * Reuses the base class transport and adds the terminal-specific open, configure, direct IO and
 * recovery logic on top of it.
 */
public class MessageHandler_Telium extends MessageHandler_Base implements UIAConst {

	private static Logger s_Logger = Logger.getLogger(MessageHandler_Telium.class);
	/**
	 * openDevice sets this from the CapUSBReset property and the 0xC0 reply; when it is true,
	 * sendMyMsg starts from two recovery attempts instead of one, unless the commRetry property
	 * overrides the count.
	 */
	public boolean _m_TerminalResetBus = false;

	public MessageHandler_Telium(MessageHandlerClient _oClient,
			JposEntry _oJPOS_Entry) throws JposException {
		super(_oClient, _oJPOS_Entry);

		// Keeps the client in __m_oClient, which later calls pass to KeyExchangeManager for key
		// exchange, encrypt and decrypt.
		__m_oClient = _oClient;
	}

	/**
	 * Does no I/O unless pinging is enabled and the terminal is not activated. A null reply, a bad
	 * check byte or any other exception is logged and rethrown as code 111, with the original as
	 * the cause.
	 */
	public synchronized void pingPort() throws JposException {

		if (__m_bEnablePing && !getTerminalActivated()) {

			/* 0x05, 0x05, 0x71, 0x62, 0x13 */
			byte[] a_byteCommand = { 0x05, 0x05, 0x71, 0x62, 0x13 };

			try {

				byte[] a_byteResBuffer = sendMyMsg(a_byteCommand,
						a_byteCommand.length);

				if (a_byteResBuffer == null)
					throw new JposException(111,
							"Null data received");

				UIAMessageMapper mapper = UIAMessageMapper
						.parseUIAPacket(a_byteResBuffer);
				// The last byte of the packet is its check byte. calcCRC is given the count of
				// bytes before it, taken from the parsed packet length rather than the array
				// length; for example, a 5-byte packet is checked over bytes 0 to 3 against byte
				// 4.
				if (IngenicoUtility.calcCRC(a_byteResBuffer,
						mapper.getPacketLength() - 1) != a_byteResBuffer[mapper
						.getPacketLength() - 1]) {
					throw new JposException(111, "Invalid CRC");
				}

			} catch (Exception e) {
				s_Logger.fatal("Exception at pingPort: " + e.getMessage(), e);
				throw new JposException(111, e.getMessage(), e);
			}

		}
	}

	public synchronized void openDevice() throws JposException {

		int productName;
		// 0xA7 command support; get Communication key exchange command support
		// flag

		try {

			// Payload 0x0F for the 0xA7 query; keyExchangEnabled sends the same payload.
			byte[] a_byteA7CommandBuffer = new byte[1];
			a_byteA7CommandBuffer[0] = 0x0F;

			try {
				s_Logger.debug("test key exchange command supported or not");
				byte[] a_Res = sendRcvMsg((byte) 0xA7,
						a_byteA7CommandBuffer, a_byteA7CommandBuffer.length);
				// Byte 3 of the reply is read as the status byte, as in configureDevice. A zero
				// turns encryption on unless the CapCommEncryption property overrides it with its
				// Boolean value. A null reply or a nonzero status leaves encryption off.
				if (a_Res != null && a_Res[3] == 0x00) {
					__CapkeyExchange = true;
					if (__m_JposEntry.hasPropertyWithName("CapCommEncryption")) {
						__CapkeyExchange = (Boolean) __m_JposEntry
								.getPropertyValue("CapCommEncryption");
						s_Logger.debug("comm encryption: "
								+ __CapkeyExchange);
					}
				}else{
					__CapkeyExchange = false;
				}
				s_Logger.debug("key exchange : " + __CapkeyExchange);
			} catch (JposException e) {
				s_Logger.error("Cannot get response for key exchange command");
				__CapkeyExchange = false;
				// Reports the failure with code 111; an exception raised here is caught by the
				// outer catch below, which maps it again.
				IngenicoUtility.throwIfCondition(true, 111,
						"Could not send 0xA7 command", e);
			}

			try {
				// if encryption is enabled, send key exchange message
				if (__CapkeyExchange) {
					s_Logger.debug("start key exchange if needed");
					KeyExchangeManager.startKeyExchange(__m_JposEntry,
							__m_oClient, this);
				}
			} catch (JposException e) {
				// A failed key exchange does not stop the open: encryption is turned off, the
				// exchange is ended and the session continues unencrypted.
				__CapkeyExchange = false;
				KeyExchangeManager.endKeyExchange(__m_JposEntry, __m_oClient,
						this);
				s_Logger.warn("Failed on key exchange, can not encrypt communication data");
			}

			byte[] a_byteSoftwareInfo = null;
			boolean shortHealthStat = false;
			if (__m_JposEntry.hasPropertyWithName("shortHealthStat")) {
				shortHealthStat = (Boolean) __m_JposEntry
						.getPropertyValue("shortHealthStat");
				s_Logger.debug("retrieve short health stat list: "
						+ shortHealthStat);
			}
			// Without shortHealthStat, the predefined UIA_MSG_X0D packet is sent as it is. With
			// it, a list of requested keys is passed through KeyExchangeManager.encrypt and sent
			// as the payload of a 0x0D command.
			if (!shortHealthStat)
				a_byteSoftwareInfo = sendMyMsg(UIA_MSG_X0D, UIA_MSG_X0D.length);
			else {
				byte[] a_byteTEST = null;
				a_byteTEST = KeyExchangeManager.encrypt(__m_JposEntry,
						__m_oClient, this,
						"APP,DEVICE,APP_VERS,BUILD,MOCKUP_MODE,MAX_INPUT_MSG,RESET".getBytes());

				a_byteSoftwareInfo = sendRcvMsg((byte) 0x0D, a_byteTEST,
						a_byteTEST.length);
			}

			if (s_Logger.isDebugEnabled())
				if (a_byteSoftwareInfo == null)
					s_Logger.debug("x0D Null byte rec'd");
				else
					s_Logger.debug("x0D Bytes rec'd: " + a_byteSoftwareInfo.length);

			if (null == a_byteSoftwareInfo) {
				s_Logger.fatal("Could not open x0D device");
				IngenicoUtility.throwIfCondition(true, 111,
						"Could not open x0D device");
				return;
			}

			int a_iRespLen = a_byteSoftwareInfo.length;
			// Uses the same trailing check byte rule as pingPort, but the length comes from the
			// full array rather than the parsed packet length.
			if (IngenicoUtility.calcCRC(a_byteSoftwareInfo, a_iRespLen - 1) != a_byteSoftwareInfo[a_iRespLen - 1]) {
				IngenicoUtility.throwIfCondition(true, 111,
						"Invalid LRC");
			}

			UIAMessageMapper a_oMapper = UIAMessageMapper
					.parseUIAPacket(a_byteSoftwareInfo);
			// The data section goes through decrypt only while key exchange is still on; the
			// resulting text is what buildSoftwareInfoMap later splits.
			if (__CapkeyExchange) {
				byte[] decryptedBytes = KeyExchangeManager.decrypt(
						__m_JposEntry, __m_oClient, this, a_oMapper.getData());
				m_sSoftwareInfo = new String(decryptedBytes);
			} else {
				m_sSoftwareInfo = new String(a_oMapper.getData());
			}

			if (s_Logger.isInfoEnabled())
				s_Logger.info(m_sSoftwareInfo);

		} catch (Exception e) {
			s_Logger.fatal("Could not open x0D device", e);
			// These two transport messages map to code 108, the same code that sendMyMsg handles
			// by resending; every other error maps to 111, with the cause text appended.
			if (e.getMessage().equalsIgnoreCase(
					"Could not receive message from device")
					|| e.getMessage().equalsIgnoreCase(
							"Could not write message to port"))
				IngenicoUtility.throwIfCondition(true, 108,
						e.getMessage(), e);
			else
				IngenicoUtility.throwIfCondition(true, 111,
						"Could not open x0D device" + e.getMessage(), e);
		}

		// Must run after m_sSoftwareInfo has been set, because the model, version and build checks
		// below read the map it builds.
		buildSoftwareInfoMap(); // need to build map.

		productName = 0;

		// This block sits outside the try, so a non-numeric DEVICE value throws
		// NumberFormatException straight out of openDevice.
		if (__m_oSoftwareInfoMap.containsKey("DEVICE")) {
			String prodName = __m_oSoftwareInfoMap
					.get("DEVICE");
			productName = new Integer(prodName).intValue();
		} else {
			// When the map has no DEVICE key, the code takes the characters from just after
			// "DEVICE=" (7 characters) up to 11 characters past the key's start, which is four
			// characters: "DEVICE=2250" gives "2250".
			int iIndex = m_sSoftwareInfo.indexOf("DEVICE=");
			StringBuffer a_sbDevice = new StringBuffer(m_sSoftwareInfo
					.substring(iIndex + "DEVICE=".length(), iIndex + 11));
			productName = new Integer(a_sbDevice.toString()).intValue();
		}

		// A device that reports 1320 is accepted when the configured model is 2250. Any other
		// mismatch fails the open with code 111.
		if (productName == 1320 && __m_nTerminalModel == 2250) {
			productName = 2250;
			s_Logger.warn("treats ipp320 as iun250 device");
		}

		IngenicoUtility
				.throwIfCondition(productName != __m_nTerminalModel,
						111, "Product name does not match terminal model: "
								+ productName);

		String appVers = "";
		{

			if (__m_oSoftwareInfoMap.containsKey("APP_VERS")) {
				appVers = __m_oSoftwareInfoMap.get("APP_VERS");
			} else {
				// When the map has no APP_VERS key, the code takes the 10 characters after
				// "APP_VERS=", which is 9 characters long and ends at index plus 19.
				int iAppveIndex = m_sSoftwareInfo
						.indexOf("APP_VERS=");
				appVers = new StringBuffer(m_sSoftwareInfo.substring(iAppveIndex
					     + "APP_VERS=".length(), iAppveIndex + 19)).toString();
			}

			String a_sVers = IngenicoUtility.removeChar(
					appVers.substring(0, appVers.lastIndexOf('.')), '.');

			__m_nAppVersion = new Integer(a_sVers.trim());
			s_Logger.info("App version : " + a_sVers);

			s_Logger.info("App version : openDevice().__m_nAppVersion{\"APP_VERS\"}=" + __m_nAppVersion);

		}

		if (__m_oSoftwareInfoMap.containsKey("BUILD")) {
			String verString = __m_oSoftwareInfoMap
					.get("BUILD");

			// BUILD is parsed as decimal first, then as hexadecimal: "0A1F" fails as decimal and
			// becomes 2591. Anything else is logged and stored as 0. If BUILD is absent, the field
			// keeps whatever value it had.
			try {
				__m_nBuildNumber = new Integer(verString.trim());
			} catch (Exception e) {
				try {
					__m_nBuildNumber = Integer.parseInt(verString.trim(), 16);
				} catch (Exception ep) {
					s_Logger.fatal("Can not recognize this build number: "
							+ verString.trim());
					__m_nBuildNumber = 0;
				}
			}

		}

		s_Logger.info("Build Number : " + __m_nBuildNumber);

		Boolean capUSBReset = false;
		if (__m_JposEntry
				.hasPropertyWithName("CapUSBReset")) {
			capUSBReset = (Boolean) __m_JposEntry
					.getPropertyValue("CapUSBReset");
			s_Logger.info("Jpos entry has CapUSBReset set to: " + capUSBReset);
		}
		// The terminal is asked about bus reset, with 0xC0 and payload 0x02, only when CapUSBReset
		// is true. Support requires reply byte 3 to be 0 and byte 4 to be 1. A short reply or any
		// error leaves the flag false instead of failing the open.
		if (capUSBReset){

			//** query whether the UIA support USB bus reset on 0xC0
			//** send 0xC0, cbu16_bitmap = 0x02
			try {
				byte[] busResetByctCommand = new byte[1];
				busResetByctCommand[0] = 0x02;
				byte[] a_Res = sendRcvMsg((byte) 0xC0, busResetByctCommand, busResetByctCommand.length);

				if (a_Res != null && a_Res.length >= 5) {
					if (a_Res[3] == 0x00 && a_Res[4] == 0x01) {
						_m_TerminalResetBus = true;
					} else {
						_m_TerminalResetBus = false;
					}

				} else {
					_m_TerminalResetBus = false;
				}
			} catch (Exception e) {
				s_Logger.warn("not knowing UIA supports reset USB bus or not");
				_m_TerminalResetBus = false;
			}

		}else{
			_m_TerminalResetBus = false;
		}

		s_Logger.info("device usb bus reset: " + _m_TerminalResetBus);

	}

	/**
	 * Replaces the map on every call. After trimming and cleanString, the text is split on
	 * newlines and then on "=". Keys are upper-cased and only the first two parts are kept, so
	 * "app=a=b" maps APP to "a". A line without "=" maps to an empty value, and a later duplicate
	 * key overwrites an earlier one.
	 */
	public synchronized void buildSoftwareInfoMap() throws JposException {
		__m_oSoftwareInfoMap = new TreeMap<String, String>();

		m_sSoftwareInfo = m_sSoftwareInfo.trim();
		m_sSoftwareInfo = IngenicoUtility.cleanString(m_sSoftwareInfo, 0, 10);

		String sMapDelimitter = "\n";
		String sMapKeyValueDelimitter = "=";

		String[] sMapStringArr = m_sSoftwareInfo.split(sMapDelimitter);

		for (int i = 0; i < sMapStringArr.length; i++) {
			String[] sKeyValueArr = sMapStringArr[i]
					.split(sMapKeyValueDelimitter);
			if (sKeyValueArr.length > 1) {
				String key = sKeyValueArr[0];
				String value = sKeyValueArr[1];
				__m_oSoftwareInfoMap.put(key.toUpperCase(), value);
			} else if (sKeyValueArr.length == 1) {
				String key = sKeyValueArr[0];
				__m_oSoftwareInfoMap.put(key.toUpperCase(), "");
			}

		}

	}

	/**
	 * Returns true only when MOCKUP_MODE parses to a positive integer. It returns false before the
	 * map exists, when the key is absent, or when the value does not parse.
	 */
	public synchronized boolean getMockUpModel() {
		if (__m_oSoftwareInfoMap == null)
			return false;

		String a_sVal = __m_oSoftwareInfoMap.get("MOCKUP_MODE");
		if (a_sVal == null)
			return false;
		try {
			Integer a_iVal = Integer.valueOf(Integer.parseInt(a_sVal));
			return a_iVal.intValue() > 0;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Returns MAX_INPUT_MSG from the map when it parses as an int, even if it is zero or negative.
	 * Otherwise it returns the base class value, including before openDevice has built the map.
	 */
	public synchronized int getMaxPacketLength() {
		if (__m_oSoftwareInfoMap == null)
			return super.getMaxPacketLength();

		if (__m_oSoftwareInfoMap.containsKey("MAX_INPUT_MSG")) {
			String sVal = __m_oSoftwareInfoMap
					.get("MAX_INPUT_MSG");

			try {
				int iVal = Integer.parseInt(sVal);
				return Integer.valueOf(iVal).intValue();
			} catch (Exception e) {
			}

		}

		return super.getMaxPacketLength();

	}

	/**
	 * Sends local time, GMT time and the offset in seconds, joined by 0xFF bytes, as command 0x84,
	 * then the optional beep settings as 0xA1. Any exception, including a failed status check, is
	 * mapped to code 111.
	 */
	public synchronized void configureDevice() throws JposException {

		try {
			SimpleDateFormat a_oSimpleDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			Date a_oDate = new Date();
			String currentDateStr = a_oSimpleDate.format(a_oDate);
			s_Logger.debug("current date: " + currentDateStr);

			a_oSimpleDate.setTimeZone(TimeZone.getTimeZone("GMT"));
			String GMTDateStr = a_oSimpleDate.format(a_oDate);
			s_Logger.debug("GMT Date: " + GMTDateStr);

			// The GMT text is parsed back in the default zone and subtracted from the current
			// instant, which gives the local offset. For example, local 10:00 at 15:00 GMT parses
			// as 15:00 local, so diff is -18000.
			Date GMTDateParsed = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
					.parse(GMTDateStr);
			String diff = String.valueOf((a_oDate.getTime() - GMTDateParsed
					.getTime()) / 1000);
			s_Logger.debug("time diff: " + diff);

			byte[] allVal = IngenicoUtility.concateString(
					IngenicoUtility.concateString(currentDateStr.getBytes(), new byte[] { (byte) 0xff },
							GMTDateStr.getBytes()), new byte[] { (byte) 0xff }, diff
							.getBytes());
			byte[] encrytiMsg = KeyExchangeManager.encrypt(__m_JposEntry,
					__m_oClient, this, allVal);

			byte[] a_byteDateBytes = sendRcvMsg((byte) 0x84,
					encrytiMsg, encrytiMsg.length);

			// status byte equal to 0 if successful
			if (a_byteDateBytes[3] != (byte) 0x00) {
				s_Logger.fatal("x84 failed response code: " + a_byteDateBytes[3]);
				s_Logger.debug(getLastError());
				IngenicoUtility.throwIfCondition(true, 111, "Could not set time");
			}

			if (__m_JposEntry.hasPropertyWithName("msrBeep")) {
				Boolean beep = (Boolean) __m_JposEntry.getPropertyValue("msrBeep");

				String onOff = null;
				if (beep)
					onOff = "1";
				else
					onOff = "0";
				// The bad-swipe and good-swipe beep keys both get the same 1 or 0 and are
				// separated by a line feed (0x0A), in key=value form.
				byte[] byteMSRGOODBEEP = ("MSRBADBEEP=" + onOff + String.format("%c",0x0A)
						+ "MSRGOODBEEP=" + onOff).getBytes();

				byte[] secondBytes = KeyExchangeManager.encrypt(
						__m_JposEntry, __m_oClient, this, byteMSRGOODBEEP);

				byte[] byteTEST = sendRcvMsg((byte) 0xA1,
						secondBytes, secondBytes.length);

				if (byteTEST == null) {
					s_Logger.fatal("MSR beep. Null byte rec'd");
					IngenicoUtility.throwIfCondition(true, 111, "Null data received");
				}

				// Here the packet length comes from reply byte 1, masked to 0 to 255, and the
				// check byte sits at that length minus one.
				int iRespLen = (int) byteTEST[1] & 0xff;

				if (IngenicoUtility.calcCRC(byteTEST, iRespLen - 1) != byteTEST[iRespLen - 1]) {
					s_Logger.fatal("MSR beep. CRC check failed");
					IngenicoUtility.throwIfCondition(true, 111, "Invalid CRC");
				}

				if (byteTEST[3] != (byte) 0x00) {
					s_Logger.fatal("MSR beep. MSR beep failed response code");
					IngenicoUtility.throwIfCondition(true, 111, "Could not configure device");
				}

			}

		} catch (Exception e) {
			IngenicoUtility.throwIfCondition(true, 111, "Could not configure device", e);
		}

	}

	public synchronized void setDefaultFont(byte byteFont) throws JposException {

	}

	/**
	 * Sends 0xFF with payload 0x01 at most twice under a 60 second timeout and stops at the first
	 * reply whose byte 3 is zero. The finally block restores the timeout even when a send throws.
	 * A nonzero status after both tries ends in code 111.
	 */
	public synchronized void compressFlashMemory() throws JposException {

		byte[] a_byteCommandBuffer = new byte[1];
		byte[] a_byteResBuffer = null;
		setTimeOut(60000);

		try {

			int i = 0;
			a_byteCommandBuffer[i++] = 0x01;

			for (int j = 0; j < 2; j++) {
				a_byteResBuffer = sendRcvMsg((byte) 0xFF,
						a_byteCommandBuffer, 1);
				if (s_Logger.isDebugEnabled())
					if (a_byteResBuffer == null)
						s_Logger.debug("default font. Null byte rec'd.");
					else
						s_Logger.debug("default font. Bytes rec'd: "
								+ a_byteResBuffer.length);

				if (null == a_byteResBuffer) {
					s_Logger.fatal("Compression failed error status occurred");
					IngenicoUtility.throwIfCondition(true, 111, "Device Not Responding");
				}

				if (a_byteResBuffer[3] == 0) {
					s_Logger.debug("Compression successful");
					break;
				}
			}
		} finally {
			resetTimeOut();
		}

		if (a_byteResBuffer[3] != 0) {
			s_Logger.fatal("Compression failed error status occurred");
			IngenicoUtility.throwIfCondition(true, 111, "Device Not Responding");
		}

	}

	public int online() throws JposException {

		// Currently does not do anything

		return 0;
	}

	/**
	 * The reply data goes through KeyExchangeManager.decrypt before it becomes text. If a
	 * JposException occurs, the fixed fallback text is returned instead.
	 */
	public synchronized String getLastError() throws JposException {
		String a_string = "Cannot get last error string";

		try {
			byte[] GetLastErrorCommand = IngenicoConst.ING_CMD_X81;
			// Send and receive
			UIAMessageMapper mapper = UIAMessageMapper
					.parseUIAPacket(sendMyMsg(GetLastErrorCommand,
							GetLastErrorCommand.length));

			byte[] decryptedBytes = KeyExchangeManager.decrypt(__m_JposEntry,
					__m_oClient, this, mapper.getData());
			a_string = new String(decryptedBytes);

		} catch (JposException e) {
			s_Logger.debug("Cannot get last error");
		}

		return a_string;

	}

	/**
	 * Maps a direct IO code to one predefined packet and returns the raw reply. Transport errors
	 * become code 111, and an unknown code is only logged and returns null.
	 */
	public synchronized byte[] directIOCall(byte _iCMD, byte[] _aArray)
			throws JposException {
		byte a_byteCommand = _iCMD;

		byte[] directIOReply = null;
		switch (a_byteCommand) {
		// directIO CMD 08
		case 8: {
			try {
				directIOReply = sendMyMsg(IngenicoConst.ING_CMD_X08,
						IngenicoConst.ING_CMD_X08.length);

				if (s_Logger.isDebugEnabled())
					if (directIOReply == null)
						s_Logger.debug("x08 Null byte rec'd");
					else
						s_Logger.debug("x08 Bytes rec'd: "
								+ directIOReply.length);

			} catch (Exception e) {
				s_Logger.fatal("Could not directIO -x08.", e);
				IngenicoUtility.throwIfCondition(true, 111,
						"Could not directIO -x08", e);
			}
			break;
		}

		// directIO CMD 09
		case 9: {
			try {

				directIOReply = sendMyMsg(IngenicoConst.ING_CMD_X09,
						IngenicoConst.ING_CMD_X09.length);

				if (s_Logger.isDebugEnabled())
					if (directIOReply == null)
						s_Logger.debug("x08 Null byte rec'd");
					else
						s_Logger.debug("x08 Bytes rec'd: "
								+ directIOReply.length);

			} catch (Exception e) {
				s_Logger.fatal("Could not directIO -x09.", e);
				IngenicoUtility.throwIfCondition(true, 111,
						"Could not directIO -x09", e);
			}
			break;

		}

		// directIO CMD 0A
		case 10: {
			try {
				directIOReply = sendMyMsg(IngenicoConst.ING_CMD_X0A,
						IngenicoConst.ING_CMD_X0A.length);

				if (s_Logger.isDebugEnabled())
					if (directIOReply == null)
						s_Logger.debug("x0A Null byte rec'd");
					else
						s_Logger.debug("x0A Bytes rec'd: "
								+ directIOReply.length);
			} catch (Exception e) {
				s_Logger.fatal("Could not directIO -x0A.", e);
				IngenicoUtility.throwIfCondition(true, 111,
						"Could not directIO -x0A", e);
			}

			break;
		}

		// directIO CMD 31
		case 49: {
			try {

				directIOReply = sendMyMsg(IngenicoConst.ING_CMD_X31,
						IngenicoConst.ING_CMD_X31.length);

				if (s_Logger.isDebugEnabled())
					if (directIOReply == null)
						s_Logger.debug("x31 Null byte rec'd");
					else
						s_Logger.debug("x31 Bytes rec'd: "
								+ directIOReply.length);

			} catch (Exception e) {
				s_Logger.fatal("Could not directIO -x31.", e);
				IngenicoUtility.throwIfCondition(true, 111,
						"Could not directIO -x31", e);
			}

			break;
		}

		// directIO CMD 71
		case (byte) 113: {
			try {

				directIOReply = sendMyMsg(IngenicoConst.ING_CMD_X71,
						IngenicoConst.ING_CMD_X71.length);

				if (s_Logger.isDebugEnabled())
					if (directIOReply == null)
						s_Logger.debug("x71 Null byte rec'd");
					else
						s_Logger.debug("x71 Bytes rec'd: "
								+ directIOReply.length);

			} catch (Exception e) {
				s_Logger.fatal("Could not directIO -x71.", e);
				IngenicoUtility.throwIfCondition(true, 111,
						"Could not directIO -x71", e);
			}
			break;
		}

		default: {
			s_Logger.info("DirectIO command unknown.");
		}
		} // end switch

		return directIOReply;

	}

	public byte[] directIOCall(byte _iCMD, byte[] _aArray, Object arg2)
			throws JposException {

		return null;
	}

	/**
	 * Wraps the base send and logs the outgoing and incoming bytes, with control characters shown
	 * as "?". On failure it picks a recovery path by error code. The retry count starts at 1,
	 * becomes 2 when bus reset is supported, and is replaced outright by commRetry when that
	 * property exists.
	 */
	public synchronized byte[] sendMyMsg(byte[] a_byteMessageReceive, int length)
			throws JposException {
		byte[] a_byteRes = null;
		byte[] b4Command = { 05, 04, -76, -75 };
		try {
			if (s_Logger.isDebugEnabled()) {
				s_Logger.debug("Out (bytes): "
						+ IngenicoUtility
								.getMsgBytes_(a_byteMessageReceive));
				s_Logger.debug("Out (String): " + new String(a_byteMessageReceive).replaceAll("\\p{C}","?"));
			}
			a_byteRes = super.sendMyMsg(a_byteMessageReceive, length);
			if (s_Logger.isDebugEnabled()) {
				s_Logger.debug("In (bytes): "
						+ IngenicoUtility.getMsgBytes_(a_byteRes));
				s_Logger.debug("In (String): " + new String(a_byteRes).replaceAll("\\p{C}","?"));
			}
		} catch (JposException ex) {
			s_Logger.error("send msg error: " + ex);
			int nRetry = 1;
			if (_m_TerminalResetBus)
					nRetry = 2;
			if (__m_JposEntry
					.hasPropertyWithName("commRetry")) {
				Integer comRetry = (Integer) __m_JposEntry
						.getPropertyValue("commRetry");

				nRetry = comRetry.intValue();
			}
			s_Logger.info("comm retry is set to: " + nRetry);
			// 112: timeout, ask the device for its last response (0xB4)
			if (ex.getErrorCode() == 112) {
				boolean b_OK = false;
				// The first recovery is a reset with argument 0 followed by one request for the
				// last response. If that fails, up to nRetry more tries follow, each after
				// resetCommunication(3). When all fail, the port is reset and the original
				// exception is rethrown; with nRetry 0 there are no extra tries.
				try {
					s_Logger.warn("try to reset device port");
					resetCommunication(0);
					s_Logger.warn("send B4 command to get the last response");
					a_byteRes = super.sendMyMsg(b4Command, b4Command.length);
					s_Logger.info("B4 success with response: "
							+ IngenicoUtility.getMsgBytes_(a_byteRes));
				} catch (JposException e) {
					while (nRetry > 0) {
						try {
							s_Logger.warn("try to reset device port second time");
							resetCommunication(3);
							s_Logger.warn("resend B4 command to get the last response");
							a_byteRes = super.sendMyMsg(b4Command,
									b4Command.length);
							s_Logger.info("B4 success with response: "
									+ IngenicoUtility.getMsgBytes_(a_byteRes));
							b_OK = true;
							break;
						} catch (JposException eb4) {
							nRetry--;
							s_Logger.error("cannot recovery communication: "
									+ e);
						}

					}

					if (!b_OK) {
						s_Logger.error("failed after retry, give up");
                        resetCommunication(3);
                        throw ex;
					}
				}

			// 108: device offline, resend the original command
			} else if (ex.getErrorCode() == 108) {

				// Resends the original packet up to nRetry times, each after
				// resetCommunication(3): with nRetry 2 there are at most two resends.
				int nLoop = 0;
				boolean b_OK = false;
				s_Logger.warn("try to resend the command again");
				while (nLoop < nRetry) {
					try {
						resetCommunication(3);
						a_byteRes = super.sendMyMsg(a_byteMessageReceive,
								length);
						s_Logger.info("success recovery after resend");
						b_OK = true;
						break;
					} catch (JposException e) {
						nLoop++;
						s_Logger.error("still cannot resend the command: " + e);
					}
				}

				if (!b_OK) {
					s_Logger.error("failed after resend, give up");
                    resetCommunication(3);
                    throw ex;
				}
			} else {
				s_Logger.error("unknown error, just return without retry");
                resetCommunication(3);
                throw ex;
			}
		}

		// Even a send that succeeded is followed up: a null reply or a bad LRC triggers one
		// request for the last response, and that reply is returned without further checks.
		if (a_byteRes == null || !UIAMessageMapper.hasValidLRC(a_byteRes)) {
			s_Logger.error("res is null, or packet does not has valid LRC");
			// There might be some miss data in the communication data stream
			s_Logger.warn("request for the last response");

			a_byteRes = super.sendMyMsg(b4Command, b4Command.length);

		}

		return a_byteRes;
	}

	public synchronized void close() throws JposException {
		super.close();
	}

	/**
	 * Returns the flag that openDevice sets; it stays false unless the 0xA7 reply had a zero
	 * status.
	 */
	public boolean capKeyExchange() {
		return __CapkeyExchange;
	}

	/**
	 * An attach event (2001) is passed to IngDeviceManager as 2001, and a detach event (2003) is
	 * passed on as 2004. Other codes are only logged.
	 */
	public void deviceStatusChanged(DeviceStatusEvent _event) {
		switch (_event.getStatus()) {
		case 2001:
			s_Logger.warn("Device status changed: device attached.");
			IngDeviceManager.getInstance()
					.DeviceStatusChanged(__m_JposEntry, 2001);
			break;
		case 2003:
			s_Logger.warn("Device status changed: device unattached.");
			IngDeviceManager.getInstance()
					.DeviceStatusChanged(__m_JposEntry, 2004);
			break;
		default:
			s_Logger.warn("unknown device status: " + _event.getStatus());

		}
	}

	/**
	 * Sends the same 0xA7 query as openDevice, but here the answer is the first data byte, where
	 * nonzero means enabled. A nonzero response code, empty data or a JposException gives false.
	 */
	public synchronized boolean keyExchangEnabled() {

		byte[] a_byteA7CommandBuffer = new byte[1];
		boolean a_keyExchangEnabled = false;

		a_byteA7CommandBuffer[0] = 0x0F;

		try {
			s_Logger.debug("query key exchange has been enabled or not");
            UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket(sendRcvMsg((byte) 0xA7, a_byteA7CommandBuffer, a_byteA7CommandBuffer.length));
			if (mapper.getResponseCode() == 0) {
				byte[] data = mapper.getData();
				if (data != null && data.length > 0)
					a_keyExchangEnabled = (data[0] != (byte) 0);
			}

		} catch (JposException e) {
			s_Logger.error("Cannot get response for key exchange command: "
					+ e.getMessage());
		}

		return a_keyExchangEnabled;
	}

	public boolean getTerminalResetBus(){
		return _m_TerminalResetBus;
	}

	public void setTerminalResetBus(boolean terminalResetBus){
		_m_TerminalResetBus = terminalResetBus;
	}

	/**
	 * Sends a different fixed packet without pingPort's enable and activation checks. Beyond
	 * sendMyMsg's own LRC follow-up, the reply is not checked, and any failure becomes code 111.
	 */
	public void echo() throws JposException {

			/* 05 05 71 EC 9D */
			byte[] a_byteCommand = { 0x05, 0x05, 0x71, (byte)0xEC, (byte)0x9D };

			try {
				sendMyMsg(a_byteCommand, a_byteCommand.length);
			} catch(Exception e) {
					s_Logger.fatal( "Exception at pingPort: " + e.getMessage(), e );
					throw new JposException(111, e.getMessage(), e);
			}
	}

}
