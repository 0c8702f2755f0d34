/*
 * Talks to a terminal with signature, PIN-timeout and card-swipe settings over a framed
 * request/reply protocol, using the send and receive methods inherited from MessageHandler_Base.
 * pingPort and online send the turnaround command 0x71 to test that the device answers. openDevice
 * reads the software and product text and stores the application version, the model number,
 * __m_bOnGuardEnabled and, from version 300, the MAC and code-signing flags. configureDevice reads
 * the stored model and version to decide which settings to send, so it relies on openDevice having
 * run first. Replies are judged by the status byte at index 3 and, for many commands, a trailing
 * CRC whose position comes from the length in byte 1. directIO passes caller commands through and
 * returns the raw reply.
 */
package com.alnolix.jpos;

import com.alnolix.jpos.services.KeyExchangeManager;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * Message Handler class for i6xx0 devices. Sets up the appropriate messages for i6xx0 device and interfaces with the device handler to get
 * UIA messages , parse the response and pass back the results to the device handler.
 */
public class MessageHandler_I6k extends MessageHandler_Base implements UIAConst {

	/**
	 * Shared by every instance; the isDebugEnabled guards around the byte-count messages below
	 * keep those strings from being built when debug output is off.
	 */
	private static Logger s_Logger = Logger.getLogger(MessageHandler_I6k.class);

	/**
	 * Passes the client and configuration entry to the base handler and also keeps the client in
	 * __m_oClient, which the 0xA7 direct IO case hands to KeyExchangeManager.
	 */
	public MessageHandler_I6k(MessageHandlerClient mh, JposEntry jposentry) throws JposException {
		super(mh, jposentry);
		__m_oClient = mh;
	}

	/*
	 * Pings the port to see if it is actually responding
	 */
	public synchronized void pingPort() throws JposException {
		// One-byte payload 0x62 for the turnaround command 0x71; a responsive device echoes this
		// byte as the status at index 3 of its reply, which the checks below compare against.
		byte buff[] = new byte[1];
		buff[0] = 0x62;
		// Only a placeholder; it is replaced by the reply array returned by the first sendRcvMsg
		// call.
		byte[] resp = new byte[5];
		// Default reply timeout of 5000, replaced by the optional timeOut property, which must
		// hold an Integer for the cast to succeed.
		int interval = 5000;

		if (__m_JposEntry.hasPropertyWithName("timeOut"))
			interval = ((Integer) __m_JposEntry.getPropertyValue("timeOut")).intValue();
		setTimeOut(interval);
		try {
			s_Logger.debug("Send a message turnaround to i6xx0");
			// Send two messages x71 in case the terminal is in a power up state
			for (int i = 0; i < 2; i++) {
				resp = sendRcvMsg((byte) 0x71, buff, 1);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "x71 Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "x71 Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}

				// A null reply is reported as a failure through throwIfCondition, and that
				// JposException is then handled by the catch below like any other.
				if (resp == null) {
					s_Logger.fatal("Caught JposException at Message turnaround test 0x71");
					IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not send a message turnaround test 0x71");
				}

				// Status 0x62 ends the loop at once; 0xEF marks a reply sent after power up and
				// lets the loop make its second attempt. Any other status also falls through to
				// the next attempt, and after the second attempt only 0x62 passes the check after
				// the try block.
				if (resp[3] == 0x62) {
					s_Logger.debug("Got a valid response. Device present");
					break; // exit for-loop
				} else if (resp[3] == (byte) 0xEF) {
					s_Logger.warn("Device power up occurred.");
				}

			}
		} catch (JposException eje) {
			s_Logger.fatal("Caught JposException at Message turnaround test 0x71", eje);
			// Only the two transport messages matched here map to JPOS_E_OFFLINE; every other
			// JposException becomes JPOS_E_FAILURE with the turnaround text put in front of its
			// message.
			if (eje.getMessage().equalsIgnoreCase("Could not receive message from device")
					|| eje.getMessage().equalsIgnoreCase("Could not write message to port"))
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_OFFLINE, eje.getMessage(), eje);
			else
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not send a message turnaround test 0x71"
						+ eje.getMessage(), eje);
		} finally {
			// Runs whether the exchange succeeded or threw, so the timeout set above applies only
			// to this ping.
			resetTimeOut();
		}
		// Covers the case where both attempts returned a status other than 0x62, for example two
		// power-up replies in a row.
		if ((resp[3] != 0x62)) {
			s_Logger.fatal("Invalid Message turnaround response status");
			IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Device Not Responding");
		}
		return;
	}

	/*
	 * Gets software information from the device and also sets the model of the i6xx0 deivce.
	 */
	public synchronized void openDevice() throws JposException {
		// Replies in this method are read with the status byte at index 3 and the text payload
		// starting at index 4; the same variable is reused for the 0x0C exchange.
		byte resp[] = null;

		try {
			// UIA_MSG_X08 is a complete predefined frame, so sendMyMsg is used rather than
			// sendRcvMsg with a command byte and payload.
			resp = sendMyMsg(UIA_MSG_X08, UIA_MSG_X08.length);
			if (s_Logger.isDebugEnabled()) {
				String tempstr = "x08 Null byte rec'd";
				if (resp == null)
					s_Logger.debug(tempstr);
				else {
					tempstr = "x08 Bytes rec'd: " + resp.length;
					s_Logger.debug(tempstr);
				}
			}

			if (resp == null) {
				s_Logger.fatal("Could not open x08 device");
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not open x08 device");
				return;
			}
		} catch (Exception ex) {
			// Catches Exception, so a JposException raised above for a null reply is also
			// reclassified here: OFFLINE for the two transport messages, FAILURE with the x08 text
			// in front otherwise.
			s_Logger.fatal("Could not open x08 device", ex);
			if (ex.getMessage().equalsIgnoreCase("Could not receive message from device")
					|| ex.getMessage().equalsIgnoreCase("Could not write message to port"))
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_OFFLINE, ex.getMessage(), ex);
			else
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not open x08 device" + ex.getMessage(), ex);
		}

		// A nonzero status means the device refused the software-information request.
		if ((resp[3] != 0)) {
			s_Logger.fatal("Invalid x08 response status");
			IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Device Not Opened");

		}
		// Takes the text between the four header bytes and the last two bytes of the frame; for a
		// 30-byte reply that is bytes 4 through 27, 24 characters.
		m_sSoftwareInfo = new String(resp, 4, resp.length - 6);
		int indexAppVers = m_sSoftwareInfo.indexOf("APP VERS=");
		StringBuffer versNo = new StringBuffer();
		// Builds a three-digit version from one digit, skips the character after it, then appends
		// the next two; for text such as APP VERS=2.40 this yields 2 and 40, joined as 240.
		versNo.append(this.m_sSoftwareInfo.substring(indexAppVers + 9, indexAppVers + 10));
		versNo.append(this.m_sSoftwareInfo.substring(indexAppVers + 11, indexAppVers + 13));
		// __m_nAppVersion gates the rest of this method and several settings in configureDevice;
		// non-digit characters at those positions make the Integer parse throw
		// NumberFormatException.
		__m_nAppVersion = new Integer(versNo.toString()).intValue();
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(m_sSoftwareInfo);
		}
		// From version 240 the model and product flags come from a separate 0x0C request; older
		// versions have the model inferred from the display dimensions in the else branch.
		if (__m_nAppVersion >= 240) {
			resp = null;
			try {
				resp = sendMyMsg(UIA_MSG_X0C, UIA_MSG_X0C.length);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "x0C Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "x0C Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}

				if (resp == null) {
					s_Logger.fatal("Could not open x08 device");
					IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not open x08 device");
					return;
				}
			} catch (Exception ex) {
				s_Logger.fatal("Could not open x0C device", ex);
				if (ex.getMessage().equalsIgnoreCase("Could not receive message from device")
						|| ex.getMessage().equalsIgnoreCase("Could not write message to port"))
					IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_OFFLINE, ex.getMessage(), ex);
				else
					IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not open x0C device" + ex.getMessage(), ex);
			}

			// Same rule as for 0x08: a nonzero status means the product-information request was
			// refused.
			if ((resp[3] != 0)) {
				s_Logger.fatal("Invalid x0C response status");
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Device Not Opened");
			}
			// Unlike the software text, only the final byte of the frame is dropped here.
			String m_sProductInfo = new String(resp, 4, resp.length - 5);
			if (s_Logger.isDebugEnabled()) {
				s_Logger.debug(m_sProductInfo);
			}
			// Four characters at offset 12 of the reply are the product name that is matched
			// against the configuration and against the model numbers below.
			String sProdName = new String(resp, 12, 4);
			// The configured productDescription must contain these four characters somewhere; for
			// example a description containing 6780 accepts a terminal whose name field reads
			// 6780.
			String sProdNameConfig = (String) __m_JposEntry.getPropertyValue("productDescription");

			// Model detection and the name check run only for a zero status.
			if (resp[3] == 0) {
				try {
					// the configured product description must contain the terminal's product name
					IngenicoUtility.throwIfCondition(sProdNameConfig.lastIndexOf(sProdName) == -1,
							JposConst.JPOS_E_FAILURE, String.format("Product name does not match terminal Model. "
									+ "Configuration setting is [%s], Terminal info is [%s].", sProdNameConfig, sProdName));
				} catch (Exception e) {
					// Any exception from the check, including the mismatch JposException itself,
					// is raised again as JPOS_E_FAILURE carrying the same message.
					IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, e.getMessage(), e);
				}

				// Define Model.
				if (sProdName.indexOf("6550") != -1)
					__m_nTerminalModel = 6550;
				else if (sProdName.indexOf("6770") != -1)
					__m_nTerminalModel = 6770;
				else if (sProdName.indexOf("6780") != -1)
					__m_nTerminalModel = 6780;
				else if (sProdName.indexOf("6580") != -1)
					__m_nTerminalModel = 6580;
				else if (sProdName.indexOf("6510") != -1)
					__m_nTerminalModel = 6510;
				else if (sProdName.indexOf("3070") != -1)
					__m_nTerminalModel = 3070;
				else
					__m_nTerminalModel = 0;
			}

			// The product text is scanned for MSR_ENCR=1; this method only ever sets
			// __m_bOnGuardEnabled to true and does not reset it when the flag is absent.
			if (m_sProductInfo.lastIndexOf("MSR_ENCR=1") != -1)
				__m_bOnGuardEnabled = true;
		} else { // versions below 2.40
			// Reads exactly three characters after WIDTH=, for example 320, and parses them as the
			// display width.
			int nIndexWidth = m_sSoftwareInfo.indexOf("WIDTH=");
			StringBuffer nWidth = new StringBuffer(this.m_sSoftwareInfo.substring(nIndexWidth + 6, nIndexWidth + 9));
			int width = new Integer(nWidth.toString()).intValue();
			// extract the display specs and find out the name of the terminal model
			int nIndexHeight = m_sSoftwareInfo.indexOf("HEIGHT=");
			// Also takes three characters; a two-digit height such as 64 followed by a line break
			// reads as 64 plus the newline, which the next step removes before parsing.
			StringBuffer nHeight = new StringBuffer(this.m_sSoftwareInfo.substring(nIndexHeight + 7, nIndexHeight + 10));
			// drop a trailing newline when the height has only two digits
			if (nHeight.charAt(nHeight.length() - 1) == '\n')
				nHeight.deleteCharAt(nHeight.length() - 1);
			int height = new Integer(nHeight.toString()).intValue();
			// Width 240 maps to 6550 and 128 to 6510; width 320 needs the height to choose between
			// 6770, 6780 and 6580; any other width, or 320 with another height, leaves
			// __m_nTerminalModel unchanged.
			switch (width) {
			case 240:
				__m_nTerminalModel = 6550;
				break;
			case 320:
				if (height == 240)
					__m_nTerminalModel = 6770;
				else if (height == 234)
					__m_nTerminalModel = 6780;
				else if (height == 220)
					__m_nTerminalModel = 6580;
				break;
			case 128:
				__m_nTerminalModel = 6510;
				break;
			default:
				break;

			}
		}

		// Security flags are queried only from version 300 on; for older versions this method
		// leaves __m_bMacEnabled and __m_bCodeSignEnabled untouched.
		if (__m_nAppVersion >= 300) {
			checkSecurity();
		}
		return;
	}

	/**
	 * Checks if the MAC is enabled in the i6xx0 device. Sets the __m_bCodeSignEnabled Boolean accordingly.
	 * 
	 * @throws JposException
	 */
	private synchronized void checkSecurity() throws JposException {
		// Both flags are cleared before the request so that a failure below leaves them false
		// rather than holding values from an earlier call.
		__m_bCodeSignEnabled = false;
		__m_bMacEnabled = false;

		byte[] resp = sendMyMsg(UIA_MSG_X2F, UIA_MSG_X2F.length);

		if (s_Logger.isDebugEnabled()) {
			String tempstr = "x2E Null byte rec'd.";
			if (resp == null)
				s_Logger.debug(tempstr);
			else {
				tempstr = "x2E Bytes rec'd: " + resp.length;
				s_Logger.debug(tempstr);
			}
		}

		if (resp == null) {
			s_Logger.fatal("Could not checkSecurity");
			IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not checkSecurity");
			return;
		}

		// Byte 1 gives the frame length including the trailing CRC; the CRC is computed over the
		// bytes before it and compared with the last byte. For resp[1] = 7, bytes 0 to 5 are
		// checked against resp[6]. Masking with 0xff keeps lengths above 127 positive.
		int nMsgLength = resp[1] & 0x00ff;
		if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
			s_Logger.fatal("x2E. CRC check failed");
			IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
		}

		if (resp[3] != 0) {
			s_Logger.fatal("x2E failed response code");
			IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not get code mac info");
		}

		// Byte 4 equal to 1 marks MAC as enabled; any other value leaves it disabled.
		if (resp[4] == 1) {
			__m_bMacEnabled = true;
		} else {
			__m_bMacEnabled = false;
		}

		// Only a seven-byte frame carries the second flag at index 5; other lengths leave
		// __m_bCodeSignEnabled false from the reset above.
		if (resp[1] == 7) {
			if (resp[5] == 1)
				__m_bCodeSignEnabled = true;
			else
				__m_bCodeSignEnabled = false;
		}
		return;
	}

	/*
	 * Configures i6xx0 by adjusting the display, signature screen and terminal time
	 */
	public synchronized void configureDevice() throws JposException {
		// One try block covers every setting, so the first failure stops the remaining settings
		// and is reported through the catch at the end.
		try {
			// set date
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			// The same instant is formatted twice, once in the default time zone and once in GMT,
			// so both strings describe one moment.
			Date dNow = new Date(); // capture current date
			String sLocal = sdf.format(dNow); // save local time
			sdf.setTimeZone(TimeZone.getTimeZone("GMT")); // switch to GMT
			String sGmt = sdf.format(dNow); // save GMT time
			// Payload is local time, a 0xFF separator, then GMT time; with the 19-character
			// pattern that is 19 + 1 + 19 = 39 bytes sent with command 0x84.
			byte[] timeBuff = IngenicoUtility.concateString(sLocal.getBytes(), new byte[] { (byte) 0xff }, sGmt.getBytes());

			s_Logger.debug("Configure Date time to: " + new String(timeBuff));
			// Send and receive to update the date & time to module.
			byte[] resp = sendRcvMsg((byte) 0x84, timeBuff, timeBuff.length);

			// A nonzero status fetches the device's last error text through getLastError so it can
			// be added to the failure message.
			if (resp[3] != 0) {
				String errString = getLastError();
				s_Logger.fatal("x84 set Date Time failed response code " + errString);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not set time. " + errString);
			}

			// The reply is also parsed by UIAMessageMapper and checked through validateLRC with
			// JPOS_E_FAILURE as the error code; the response code itself is only logged.
			UIAMessageMapper uiaResp = UIAMessageMapper.parseUIAPacket(resp);
			uiaResp.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);

			String sReturn = String.format("0x%02X", uiaResp.getResponseCode());

			s_Logger.debug("Resp code GMT Time: " + sReturn);

			if (__m_JposEntry.hasPropertyWithName("ulog")) {

				// Each 0x0B setting below follows one pattern: the first payload byte selects the
				// setting, 0x01 here, and the next carries its value; the six-byte buffer is
				// larger than needed and only nMsgLength bytes are sent.
				byte buffer[] = new byte[6];
				int nMsgLength = 0;
				buffer[nMsgLength++] = 0x01;
				// The ulog property must hold a Byte; another type fails the cast, and the
				// exception is reported through the catch at the end as a configuration failure.
				buffer[nMsgLength++] = ((Byte) __m_JposEntry.getPropertyValue("ulog")).byteValue();
				if (nMsgLength > 0) {
					resp = sendRcvMsg((byte) 0x0B, buffer, nMsgLength);
					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x0B ulog. Null byte rec'd.";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x0B ulog. Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}

					if (resp == null) {
						s_Logger.fatal("Could not configureDevice");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configureDevice");
						return;
					}

					// Same frame check as in checkSecurity: byte 1 is the total length and the
					// last byte is the CRC over everything before it.
					nMsgLength = resp[1] & 0x00ff;
					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("x0B beep. CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					}

					if (resp[3] != 0) {
						s_Logger.fatal("x0B beep.x0B failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
					}
				}// end if (nMsgLength > 0)
			} // end if (__m_JposEntry.hasPropertyWithName("ulog"))

			if (__m_JposEntry.hasPropertyWithName("sigFormat")) {

				int nMsgLength = 0;
				// Only a sigFormat of 1 sends SIG_FORMAT=1; every other value, including 0, sends
				// SIG_FORMAT=0 as ASCII text to command 0xA1.
				String sPayload = "SIG_FORMAT=" + 0;
				switch (((Byte) __m_JposEntry.getPropertyValue("sigFormat")).byteValue()) {
				case 1:
					sPayload = "SIG_FORMAT=" + 1;
					break;
				default:
					break;
				}

				byte[] buffer = sPayload.getBytes();
				resp = sendRcvMsg((byte) 0xa1, buffer, buffer.length);

				if (s_Logger.isDebugEnabled()) {
					String tempstr = "x0B sigStart. Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "x0B sigStart. Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}

				if (resp == null) {
					s_Logger.fatal("xA1 set sig format. CRC check failed");
					IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "xA1 set sig format. CRC check failed");
					return;
				}

				nMsgLength = resp[1] & 0x00ff;
				if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
					s_Logger.fatal("xA1 set sig format. CRC check failed");
					IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
				}

				if (resp[3] != 0) {
					s_Logger.fatal("xA1 set sig format failed response code");
					IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
				}

			} // end if (__m_JposEntry.hasPropertyWithName("sigFormat"))

			// signature screen size. Adjust according to the display type
			if (__m_JposEntry.hasPropertyWithName("sigStart")
					&& __m_nTerminalModel != 6510) {
				// Selector 0x02 carries the sigStart byte; the block is skipped when the detected
				// model is 6510.
				byte buffer[] = new byte[6];
				int nMsgLength = 0;
				buffer[nMsgLength++] = 0x02;
				buffer[nMsgLength++] = ((Byte) __m_JposEntry.getPropertyValue("sigStart")).byteValue();
				if (nMsgLength > 0) {
					resp = sendRcvMsg((byte) 0x0B, buffer, nMsgLength);

					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x0B sigStart. Null byte rec'd";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x0B sigStart. Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}

					if (resp == null) {
						s_Logger.fatal("x0B sigStart failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "x0B sigStart failed response code");
						return;
					}

					nMsgLength = resp[1] & 0x00ff;
					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("x0B sigStart. CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					}

					if (resp[3] != 0) {
						s_Logger.fatal("x0B sigStart failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
					}
				}// end if (nMsgLength > 0)
			} // end if (__m_JposEntry.hasPropertyWithName("sigStart"))

			// signature screen size. Adjust according to the display type

			if (__m_JposEntry.hasPropertyWithName("sigTotal")
					&& __m_nTerminalModel != 6510) {
				// Selector 0x03 carries the sigTotal byte, also skipped for model 6510.
				byte[] buffer = new byte[6];
				int nMsgLength = 0;
				buffer[nMsgLength++] = 0x03;
				buffer[nMsgLength++] = ((Byte) __m_JposEntry.getPropertyValue("sigTotal")).byteValue();
				if (nMsgLength > 0) {
					resp = sendRcvMsg((byte) 0x0B, buffer, nMsgLength);

					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x0B sigTotal. Null byte rec'd";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x0B sigTotal. Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}

					if (resp == null) {
						s_Logger.fatal("x0B sigTotal. failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "x0B sigTotal. failed");
						return;
					}

					nMsgLength = resp[1] & 0x00ff;
					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("x0B sigTotal. CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					}

					if (resp[3] != 0) {
						s_Logger.fatal("x0B sigTotal. failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
					}
				} // end if (nMsgLength > 0)
			} // end if (__m_JposEntry.hasPropertyWithName("sigTotal"))

			// beep control
			if (__m_JposEntry.hasPropertyWithName("beep")
					&& (__m_nTerminalModel != 6770 && __m_nAppVersion > 220)) {
				// Selector 0x08 carries the beep value; it is sent only when the model is not 6770
				// and the version is above 220, so a version of exactly 220 skips it.
				byte[] buffer = new byte[6];
				int nMsgLength = 0;
				buffer[nMsgLength++] = 0x08;
				buffer[nMsgLength++] = ((Byte) __m_JposEntry.getPropertyValue("beep")).byteValue();
				if (nMsgLength > 0) {
					resp = sendRcvMsg((byte) 0x0B, buffer, nMsgLength);

					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x0B beep. Null byte rec'd";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x0B beep. Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}

					if (resp == null) {
						s_Logger.fatal("x0B beep. failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "x0B beep. failed");
						return;
					}

					nMsgLength = resp[1] & 0x00ff;
					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("x0B beep. CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					}

					if (resp[3] != 0) {
						s_Logger.fatal("x0B beep.x0B failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
					}
				} // end if (nMsgLength > 0)
			} // end if (__m_JposEntry.hasPropertyWithName("beep"))

			// Config MSR scan beep.
			if (__m_JposEntry.hasPropertyWithName("msrBeep") && __m_nAppVersion >= 250) {
				byte buffer[] = new byte[6];
				int nMsgLength = 0;
				buffer[nMsgLength++] = 0x0A;
				// msrBeep must hold a Boolean, mapped to 0x01 for true and 0x00 for false, and is
				// sent with selector 0x0A only from version 250.
				buffer[nMsgLength++] = (((Boolean) __m_JposEntry.getPropertyValue("msrBeep")) == true ? (byte) 0x01
						: (byte) 0x00);
				if (nMsgLength > 0) {
					resp = sendRcvMsg((byte) 0x0B, buffer, nMsgLength);

					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x0B beep. Null byte rec'd";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x0B beep. Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}

					if (resp == null) {
						s_Logger.fatal("x0B beep. failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "x0B beep. failed");
						return;
					}

					nMsgLength = resp[1] & 0x00ff;
					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("x0B beep. CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					}

					if (resp[3] != 0) {
						s_Logger.fatal("x0B beep.x0B failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
					}
				} // end if (nMsgLength > 0)
			} // end if (__m_JposEntry.hasPropertyWithName("msrBeep"))

			// Config max signature size
			if (__m_JposEntry.hasPropertyWithName("maxSigSize") && __m_nAppVersion >= 300) {
				// maxSigSize is an Integer multiplied by 1024 and sent low byte first after
				// selector 0xFE; for 32 the product 32768 = 0x8000 goes out as 0x00 then 0x80.
				// Values up to 63 fit in the two bytes.
				int meg = (Integer) __m_JposEntry.getPropertyValue("maxSigSize");
				byte buffer[] = new byte[6];
				int nMsgLength = 0;
				buffer[nMsgLength++] = (byte) 0xFE;
				buffer[nMsgLength++] = (byte) ((meg * 1024) & 0xFF);
				buffer[nMsgLength++] = (byte) ((meg * 1024) >> 8);
				if (nMsgLength > 0) {
					resp = sendRcvMsg((byte) 0x0B, buffer, nMsgLength);

					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x0B beep. Null byte rec'd";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x0B beep. Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}

					if (resp == null) {
						s_Logger.fatal("x0B beep. failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "x0B beep. failed");
						return;
					}

					nMsgLength = resp[1] & 0x00ff;
					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("x0B beep. CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					}

					if (resp[3] != 0) {
						s_Logger.fatal("x0B beep.x0B failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
					}
				} // end if (nMsgLength > 0)
			} // end if (__m_JposEntry.hasPropertyWithName("maxSigSize"))

			// backlight control
			if (IngenicoUtility.hasPropertyWithName(__m_JposEntry, "backLight", false)) {
				byte buffer[] = new byte[6];
				int nMsgLength = 0;
				buffer[nMsgLength++] = (byte) 0xF9;// backlight cmd
				buffer[nMsgLength++] = (Byte) IngenicoUtility.getPropertyValue(__m_JposEntry, "backLight", false);
				if (nMsgLength > 0) {
					resp = sendRcvMsg((byte) 0x0B, buffer, nMsgLength);

					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x0B backlight. Null byte rec'd.";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x0B backlight. Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}

					if (resp == null) {
						s_Logger.fatal("x0B backlight. failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "x0B backlight. failed");
						return;
					}

					nMsgLength = resp[1] & 0x00ff;
					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("x0B backlight. CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					}

					if (resp[3] != 0) {
						s_Logger.fatal("x0B backligth.x0B failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
					}
				} // end if (nMsgLength > 0)
			}

			// foreground color control
			if (__m_JposEntry.hasPropertyWithName("foreground")
					&& (__m_nTerminalModel == 6770
							|| __m_nTerminalModel == 6780 || __m_nTerminalModel == 6580)) {
				byte[] buffer = new byte[6];
				int nMsgLength = 0;
				buffer[nMsgLength++] = 0x04;
				// foreground is an Integer cut to its low byte by the cast, so 300 becomes 44; it
				// is sent with selector 0x04 only for models 6770, 6780 and 6580.
				byte lcStir = (byte) ((Integer) __m_JposEntry.getPropertyValue("foreground")).intValue();
				buffer[nMsgLength++] = lcStir;
				if (nMsgLength > 0) {
					resp = sendRcvMsg((byte) 0x0B, buffer, nMsgLength);

					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x0B foreground. Null byte rec'd.";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x0B foreground. Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}

					if (resp == null) {
						s_Logger.fatal("x0B foreground. failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "x0B foreground. failed");
						return;
					}

					nMsgLength = resp[1] & 0x00ff;

					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("x0B foreground. CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					}

					if (resp[3] != 0) {
						s_Logger.fatal("x0B foreground.x0B failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
					}
				} // end if (nMsgLength > 0)
			} // end if (__m_JposEntry.hasPropertyWithName("foreground"))

			// background color control
			if (__m_JposEntry.hasPropertyWithName("background")
					&& (__m_nTerminalModel == 6770
							|| __m_nTerminalModel == 6780 || __m_nTerminalModel == 6580)) {
				byte[] buffer = new byte[6];
				int nMsgLength = 0;
				buffer[nMsgLength++] = 0x05;
				// background goes through the same Integer-to-byte cut and is sent with selector
				// 0x05 under the same model restriction.
				byte lcStir = (byte) ((Integer) __m_JposEntry.getPropertyValue("background")).intValue();

				buffer[nMsgLength++] = lcStir;
				if (nMsgLength > 0) {
					resp = sendRcvMsg((byte) 0x0B, buffer, nMsgLength);

					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x0B background. Null byte rec'd.";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x0B background. Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}

					if (resp == null) {
						s_Logger.fatal("x0B background. failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "x0B background. failed");
						return;
					}

					nMsgLength = resp[1] & 0x00ff;

					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("x0B background. CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					}

					if (resp[3] != 0) {
						s_Logger.fatal("x0B background.x0B failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
					}
				} // end if (nMsgLength > 0)
			} // end if (__m_JposEntry.hasPropertyWithName("background"))

			// pinTimeout1
			if (__m_JposEntry.hasPropertyWithName("pinTimeout1")) {
				byte[] buffer = new byte[6];
				int nMsgLength = 0;
				buffer[nMsgLength++] = (byte) 0xFA;// timeout1 cmd code
				// pinTimeout1 must hold a Byte and is sent with selector 0xFA for every model and
				// version.
				byte lcStir = ((Byte) __m_JposEntry.getPropertyValue("pinTimeout1")).byteValue();
				buffer[nMsgLength++] = lcStir;
				if (nMsgLength > 0) {
					resp = sendRcvMsg((byte) 0x0B, buffer, nMsgLength);

					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x0B pinTimeout1. Null byte rec'd.";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x0B pinTimeout1. Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}

					if (resp == null) {
						s_Logger.fatal("x0B pinTimeout1. failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "x0B pinTimeout1. failed");
						return;
					}

					nMsgLength = resp[1] & 0x00ff;

					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("x0B pinTimeout1. CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					}

					if (resp[3] != 0) {
						s_Logger.fatal("x0B pinTimeout1.x0B failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
					}
				} // end if (nMsgLength > 0)
			} // end if (__m_JposEntry.hasPropertyWithName("pinTimeout1"))

			// pinTimeout2
			if (__m_JposEntry.hasPropertyWithName("pinTimeout2")) {
				byte[] buffer = new byte[6];
				int nMsgLength = 0;
				buffer[nMsgLength++] = (byte) 0xF8;
				// pinTimeout2 must hold a Byte and uses selector 0xF8, again with no model or
				// version condition.
				byte lcStir = ((Byte) __m_JposEntry.getPropertyValue("pinTimeout2")).byteValue();
				buffer[nMsgLength++] = lcStir;
				if (nMsgLength > 0) {
					resp = sendRcvMsg((byte) 0x0B, buffer, nMsgLength);

					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x0B pinTimeout2. Null byte rec'd.";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x0B pinTimeout2. Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}

					if (resp == null) {
						s_Logger.fatal("x0B pinTimeout2. failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "x0B pinTimeout2. failed");
						return;
					}

					nMsgLength = resp[1] & 0x00ff;

					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("x0B pinTimeout2. CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					}

					if (resp[3] != 0) {
						s_Logger.fatal("x0B pinTimeout2.x0B failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
					}
				} // end if (nMsgLength > 0)
			} // end if (__m_JposEntry.hasPropertyWithName("pinTimeout2"))

			// i6xxx device font config
			if (__m_JposEntry.hasPropertyWithName("font") && __m_JposEntry.hasPropertyWithName("attribute")) {
				byte buffer[] = new byte[6];
				int nMsgLength = 0;

				// Packs attribute into the high four bits and font into the low four bits of one
				// byte; attribute 1 and font 2 give 0x12. Sent with selector 0x06 only when both
				// properties exist.
				byte lcStir = (byte) ((((Byte) __m_JposEntry.getPropertyValue("attribute")).byteValue() << 4) | ((Byte) __m_JposEntry
						.getPropertyValue("font")).byteValue());
				buffer[nMsgLength++] = 0x06;
				buffer[nMsgLength++] = lcStir;
				if (nMsgLength > 0) {
					resp = sendRcvMsg((byte) 0x0B, buffer, nMsgLength);

					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x0B font. Null byte rec'd.";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x0B font. Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}

					if (resp == null) {
						s_Logger.fatal("x0B font. failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "x0B font. failed");
						return;
					}

					nMsgLength = resp[1] & 0x00ff;
					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("x0B font. CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					}

					if (resp[3] != 0) {
						s_Logger.fatal("x0B font.x0B failed response code");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
					}
				} // end if (nMsgLength > 0)
			} // end if
				// (__m_JposEntry.hasPropertyWithName("font")&&__m_JposEntry.hasPropertyWithName("attribute"))
		} catch (Exception ex) {
			// Every exception from the block lands here, including the JposExceptions raised above
			// for a bad reply; they keep their own text only when it matches one of the two
			// transport messages, otherwise the 0x0B text is put in front.
			s_Logger.fatal("Caught Exception at x0B configure device", ex);
			if (ex.getMessage().equalsIgnoreCase("Could not receive message from device")
					|| ex.getMessage().equalsIgnoreCase("Could not write message to port"))
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_OFFLINE, ex.getMessage(), ex);
			else
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device 0x0B" + ex.getMessage(), ex);
		}

		return;
	}

	/**
	 * Sets the default font for the i6xx0 device.
	 * 
	 * @param font
	 *            The default font. Refer to IngenicoConst interface for use.
	 */
	public void setDefaultFont(byte font) throws JposException {
		// X33 message to set default font
		byte reqBuff[] = new byte[1];
		// The font byte is sent with command 0x33 up to twice; a reply with a valid CRC and zero
		// status ends the loop, while a nonzero status lets it send again. If both replies carry a
		// nonzero status the method returns without reporting an error.
		byte[] resp = null;

		// send message
		reqBuff[0] = font;
		// Null replies and CRC mismatches are reported at once and caught below, where they become
		// JPOS_E_FAILURE unless the message matches one of the two transport texts.
		try {
			// Send up to two messages x33 until the device accepts the font
			for (int i = 0; i < 2; i++) {
				resp = sendRcvMsg((byte) 0x33, reqBuff, reqBuff.length);

				if (s_Logger.isDebugEnabled()) {
					String tempstr = "default font. Null byte rec'd.";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "default font. Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}
				if (resp == null) {
					s_Logger.fatal("default font. failed");
					IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "default font. failed");
					return;
				} else {
					int nMsgLength = resp[1] & 0x00ff;
					if (IngenicoUtility.calcCRC(resp, nMsgLength - 1) != resp[nMsgLength - 1]) {
						s_Logger.fatal("default font CRC check failed");
						IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
					} else if (resp[3] == 0)
						break;
				}
			}
		} catch (JposException eje) {
			s_Logger.fatal("Caught JposException Could  not set default font", eje);
			if (eje.getMessage().equalsIgnoreCase("Could not receive message from device")
					|| eje.getMessage().equalsIgnoreCase("Could not write message to port"))
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_OFFLINE, eje.getMessage(), eje);
			else
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not set font " + eje.getMessage(), eje);
		}
		return;
	}

	/**
	 * compressFlashMemory empty method, not supported by i6xx0 devices
	 * 
	 * @throws JposException
	 */
	public void compressFlashMemory() throws JposException {
		// Only logs at debug level; nothing is sent to the device and nothing is raised.
		s_Logger.debug("Compression of flash memory not supported in i6xx0");
	}

	/**
	 * Checks whether the device is online by doing a message turnaround test
	 * 
	 * @return - 0 for online and 1 after a power up
	 * @throws JposException
	 */
	public int online() throws JposException {
		// Returns 0 when the turnaround reply echoes 0x62 and 1 when it reports power up with
		// 0xEF; any other status is reported as a failure.
		int status = 0;
		byte[] resp = null;
		byte reqBuf[] = new byte[1];
		reqBuf[0] = 0x62;

		try {
			resp = sendRcvMsg((byte) 0x71, reqBuf, reqBuf.length);

			if (s_Logger.isDebugEnabled()) {
				String tempstr = "online. Null byte rec'd.";
				if (resp == null)
					s_Logger.debug(tempstr);
				else {
					tempstr = "online. Bytes rec'd: " + resp.length;
					s_Logger.debug(tempstr);
				}
			}

			if (resp == null) {
				s_Logger.fatal("online. failed");
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "online. failed");
				return -1;
			}
			if (resp[3] == 0x62) {
				s_Logger.debug("Message turnaround a success");
				status = 0;
			} else if (resp[3] == (byte) 0xEF) {
				s_Logger.warn("Power up occurred.");
				status = 1;
			} else {
				s_Logger.fatal("Could not get online status from device");
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not get a valid reponse.");
				return status;
			}
		} catch (JposException eje) {
			// Every JposException, including read and write errors that pingPort would map to
			// JPOS_E_OFFLINE, is raised again here with JPOS_E_FAILURE and a fixed message.
			s_Logger.fatal("Caught JposException at online", eje);
			IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not get online status. Fx 0x71", eje);
		} catch (Exception ex) {
			s_Logger.fatal("Caught Excpetion at online", ex);
			IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not get online status. Fx 0x71", ex);
		}
		return status;
	}

	/**
	 * getLastError to get the last error occurred in the device
	 * 
	 * @throws JposException
	 * @return String representation of the last error code received from the device
	 */
	public String getLastError() throws JposException {
		// Passes this handler and its logger to the static base routine, then returns the
		// description text held by the base class.
		MessageHandler_Base.getLastError(this, s_Logger);
		return getStringGetLastErrorDescription();
	}

	/**
	 * Handles Direct IO commands to the i6xx0 device.
	 * 
	 * @param command
	 * @param data
	 * @return response array of bytes from the device.
	 * @throws JposException
	 */
	public byte[] directIOCall(byte command, byte[] data) throws JposException {
		// Commands 0x08, 0x09, 0x0A, 0x0C, 0x0D, 0x31 and 0x71 ignore data and send a predefined
		// frame; 0x0B, 0x35, 0xA1 and the default case send the caller's bytes after the command
		// byte. The reply is returned without status or CRC checks and can be null.
		byte[] resp = null;
		switch (command) {
		case 0x08: // x08 command
			try {
				resp = sendMyMsg(IngenicoConst.ING_CMD_X08, IngenicoConst.ING_CMD_X08.length);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "x08 Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "x08 Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}
			} catch (JposException ex1) {
				// JposExceptions pass through unchanged; only other exception types are wrapped as
				// JPOS_E_FAILURE, the same split used by every case below.
				throw ex1;
			} catch (Exception ex) {
				s_Logger.fatal("Could not directIO -x08.", ex);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -x08", ex);
			}
			break;
		case 0x09: // x09 command
			try {
				resp = sendMyMsg(IngenicoConst.ING_CMD_X09, IngenicoConst.ING_CMD_X09.length);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "x08 Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "x08 Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}
			} catch (JposException ex1) {
				throw ex1;
			} catch (Exception ex) {
				s_Logger.fatal("Could not directIO -x09.", ex);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -x09", ex);
			}
			break;
		case 0x0a: // x0A command
			try {
				resp = sendMyMsg(IngenicoConst.ING_CMD_X0A, IngenicoConst.ING_CMD_X0A.length);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "x0A Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "x0A Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}
			} catch (JposException ex1) {
				throw ex1;
			} catch (Exception ex) {
				s_Logger.fatal("Could not directIO -x0A.", ex);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -x0A", ex);
			}
			break;
		case 0x0b: { // x0B command
			// Copies the caller's bytes into a new array of the same length, which is what gets
			// sent with command 0x0B.
			byte[] data1 = new byte[data.length];
			for (int i = 0; i < data1.length; i++)
				data1[i] = data[i];
			try {
				resp = sendRcvMsg((byte) 0x0B, data1, data1.length);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "x0B Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "x0B Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}
			} catch (JposException ex1) {
				throw ex1;
			} catch (Exception ex) {
				s_Logger.fatal("Could not directIO -x0B.", ex);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -x0B", ex);
			}
		}
			break;
		case 0x0c: // x0C command
			try {
				resp = sendMyMsg(IngenicoConst.ING_CMD_X0C, IngenicoConst.ING_CMD_X0C.length);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "x08 Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "x08 Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}
			} catch (JposException ex1) {
				throw ex1;
			} catch (Exception ex) {
				s_Logger.fatal("Could not directIO -x0C.", ex);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -x0C", ex);
			}
			break;

		case 0x0d: // x0D command
			try {
				resp = sendMyMsg(IngenicoConst.ING_CMD_X0D, IngenicoConst.ING_CMD_X0D.length);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "x0D Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "x0D Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}
			} catch (JposException ex1) {
				throw ex1;
			} catch (Exception ex) {
				s_Logger.fatal("Could not directIO -x0D.", ex);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -x0D", ex);
			}
			break;
		case 0x31: // x31 command
			try {
				resp = sendMyMsg(IngenicoConst.ING_CMD_X31, IngenicoConst.ING_CMD_X31.length);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "x31 Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "x31 Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}
			} catch (JposException ex1) {
				throw ex1;
			} catch (Exception ex) {
				s_Logger.fatal("Could not directIO -x31.", ex);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -x31", ex);
			}
			break;
		case 0x35: { // x35 command, sends the first two data bytes
			byte[] data1 = new byte[data.length];
			for (int i = 0; i < data1.length; i++)
				data1[i] = data[i];
			try {
				// Only the first two bytes of the copy are sent; any further bytes are ignored.
				resp = sendRcvMsg((byte) 0x35, data1, 2);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "x35 Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "x35 Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}
			} catch (JposException ex1) {
				throw ex1;
			} catch (Exception ex) {
				s_Logger.fatal("Could not directIO -x35.", ex);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -x35", ex);
			}
		}
			break;
		case 0x67: // x67 command; sends the predefined message if no data specified
			// With data null the predefined UIA_MSG_X67 frame is sent; otherwise the payload size
			// picks the transport, so a 239-byte payload goes through sendRcvMsg and a 240-byte
			// one through sendLongMsg.
			if (data == null) {
				try {
					resp = sendMyMsg(UIA_MSG_X67, UIA_MSG_X67.length);
					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x67 Null byte rec'd";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x67 Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}
				} catch (JposException ex1) {
					throw ex1;
				} catch (Exception ex) {
					s_Logger.fatal("Could not directIO -x67.", ex);
					IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -x67", ex);
				}
			} else {
				try {
					if (data.length < 240)
						resp = sendRcvMsg((byte) 0x67, data, data.length);
					else
						resp = sendLongMsg((byte) 0x67, data, data.length);
					if (s_Logger.isDebugEnabled()) {
						String tempstr = "x67 Null byte rec'd";
						if (resp == null)
							s_Logger.debug(tempstr);
						else {
							tempstr = "x67 Bytes rec'd: " + resp.length;
							s_Logger.debug(tempstr);
						}
					}
				} catch (JposException ex1) {
					throw ex1;
				} catch (Exception ex) {
					s_Logger.fatal("Could not directIO -x67.", ex);
					IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -x67", ex);
				}
			}
			break;
		case 0x71: // x71 command
			try {
				resp = sendMyMsg(IngenicoConst.ING_CMD_X71, IngenicoConst.ING_CMD_X71.length);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "x71 Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "x71 Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}
			} catch (JposException ex1) {
				throw ex1;
			} catch (Exception ex) {
				s_Logger.fatal("Could not directIO -x71.", ex);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -x71", ex);
			}
			break;

		// 0xA1 is the command configureDevice uses for the SIG_FORMAT text; here the caller
		// supplies the payload.
		case (byte) 0xa1: {
			byte[] data1 = new byte[data.length];
			for (int i = 0; i < data1.length; i++)
				data1[i] = data[i];
			try {
				resp = sendRcvMsg((byte) 0xa1, data1, data1.length);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "xA1 Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "xA1 Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}
			} catch (JposException ex1) {
				throw ex1;
			} catch (Exception ex) {
				s_Logger.fatal("Could not directIO -xA1.", ex);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -xA1", ex);
			}
		}
			break;
		case (byte) 0xa7: {
			try {
				// 0xA7 is handed to KeyExchangeManager with the configuration entry, the client
				// stored by the constructor and this handler, and its result is returned as the
				// reply.
				resp = KeyExchangeManager.directIO(__m_JposEntry, __m_oClient, this, data);
			} catch (JposException ex1) {
				throw ex1;
			} catch (Exception ex) {
				s_Logger.fatal("Could not directIO -xA7.", ex);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO -xA7", ex);
			}
		}
			break;
		default:
			// Any other command byte is sent as given with the caller's data; the log shows the
			// command unsigned, so (byte) 0xC8 is logged as 200.
			s_Logger.info("default: DirectIO command+ " + (command & 0x00ff));
			try {
				resp = sendRcvMsg(command, data, data.length);
				if (s_Logger.isDebugEnabled()) {
					String tempstr = "Null byte rec'd";
					if (resp == null)
						s_Logger.debug(tempstr);
					else {
						tempstr = "Bytes rec'd: " + resp.length;
						s_Logger.debug(tempstr);
					}
				}
			} catch (JposException ex1) {
				throw ex1;
			} catch (Exception ex) {
				s_Logger.fatal("Could not directIO default.", ex);
				IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not directIO default, command+ " + (command & 0x00ff), ex);
			}
			break;
		}
		return resp;

	}

	/**
	 * Does nothing and returns at once; no message is sent.
	 */
	public void echo() throws JposException {
		return;
	}

	/**
	 * Reports false whatever the configuration holds.
	 */
	public boolean keyExchangEnabled() {
		return false;
	}

	/**
	 * Reports the __CapkeyExchange flag held by the base class.
	 */
	public boolean capKeyExchange() {
		if (__CapkeyExchange)
			return true;
		return false;
	}
}
