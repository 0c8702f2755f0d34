package com.alnolix.jpos;

import com.alnolix.util.IngenicoUtility;

import jpos.JposException;

import org.apache.log4j.Logger;

/**
 * This class provides support for converting UIA packets of data into a more easily managed and read Object form
 */
public class UIAMessageMapper implements UIAConst, JposDeviceServiceConst {

	private boolean m_packetExtendedFlag;
	private byte[] m_originalInput;
	private byte[] m_input;
	private byte[] m_data;
	private byte m_packetIndicator;
	private byte m_commandCode;
	private byte m_responseCode;
	private byte m_resultCode;
	private byte m_msrSourceCode;
	private byte m_lrc;
	private int m_packetLength;
	private int m_packetIndicatorPosition;
	private int m_commandCodePosition;
	private int m_responseCodePosition;
	private int m_resultCodePosition;
	private int m_msrSourceCodePosition;
	private int m_dataPosition;
	private int m_dataLength;
	private int m_lrcPosition;

	protected void setPacketExtendedFlag(boolean packetExtendedFlag) {
		m_packetExtendedFlag = packetExtendedFlag;
	}

	/**
	 * Determine Packet Extended Flag with low-level UIA packet fields
	 * 
	 * @return true indicates extended UIA packet length.
	 */
	public boolean isPacketExtendedFlag() {
		return m_packetExtendedFlag;
	}

	protected void setInput(byte[] input) {
		m_input = input;
	}

	/**
	 * Get the input data that was last parsed.
	 * 
	 * @return input data
	 */
	public byte[] getInput() {
		return m_input;
	}

	protected void setOriginalInput(byte[] originalInput) {
		m_originalInput = originalInput;
	}

	/**
	 * Get the original raw packet passed to the constructor.
	 * 
	 * @return raw input data
	 */
	public byte[] getOriginalInput() {
		return m_originalInput;
	}

	/**
	 * Set Packet data field.
	 * 
	 * @param data
	 *            packet data.
	 */
	public void setData(byte[] data) {
		m_data = data;
	}

	/**
	 * Get the Packet data field of a low-level UIA packet
	 * 
	 * @return input data
	 */
	public byte[] getData() {
		return m_data;
	}

	protected void setPacketIndicator(byte packetIndicator) {
		m_packetIndicator = packetIndicator;
	}

	/**
	 * Get the Packet Indicator field of a low-level UIA packet
	 * 
	 * @return packet indicator.
	 */
	public byte getPacketIndicator() {
		return m_packetIndicator;
	}

	protected void setCommandCode(byte commandCode) {
		m_commandCode = commandCode;
	}

	/**
	 * Get the command code field from the low-level UIA packet
	 * 
	 * @return command code.
	 */
	public byte getCommandCode() {
		return m_commandCode;
	}

	protected void setResponseCode(byte responseCode) {
		m_responseCode = responseCode;
	}

	/**
	 * Get the response code field from the low-level UIA packet
	 * 
	 * @return response code.
	 */
	public byte getResponseCode() {
		return m_responseCode;
	}

	public void setResultCode(byte resultCode) {
		m_resultCode = resultCode;
	}

	/**
	 * Get the result code field from the low-level UIA packet
	 * 
	 * @return result code.
	 */
	public byte getResultCode() {
		return m_resultCode;
	}

	protected void setMSRSourceCode(byte msrSourceCode) {
		m_msrSourceCode = msrSourceCode;
	}

	/**
	 * Get the MSR source code field from the low-level UIA packet
	 * 
	 * @return MSR source code
	 */
	public byte getMSRSourceCode() {
		return m_msrSourceCode;
	}

	protected void setLrc(byte lrc) {
		m_lrc = lrc;
	}

	/**
	 * Get the LRC field from the low-level UIA packet
	 * 
	 * @return LRC
	 */
	public byte getLrc() {
		return m_lrc;
	}

	protected void setPacketLength(int packetLength) {
		m_packetLength = packetLength;
	}

	/**
	 * Get the Packet Length field from the low-level in the UIA packet
	 * 
	 * @return the length of the packet from the Packet Length field
	 */
	public int getPacketLength() {
		return m_packetLength;
	}

	protected void setDataLength(int dataLength) {
		m_dataLength = dataLength;
	}

	/**
	 * Get the Data Length from the low-level in the UIA packet
	 * 
	 * @return the length of the data field
	 */
	public int getDataLength() {
		return m_dataLength;
	}

	protected void setPacketIndicatorPosition(int packetIndicatorPosition) {
		m_packetIndicatorPosition = packetIndicatorPosition;
	}

	/**
	 * Get the Packet Indicator field from the low-level in the UIA packet
	 * 
	 * @return the position of the Packet Indicator field or -1 if no Packet Indicator was set
	 */
	public int getPacketIndicatorPosition() {
		return m_packetIndicatorPosition;
	}

	protected void setCommandCodePosition(int commandCodePosition) {
		m_commandCodePosition = commandCodePosition;
	}

	/**
	 * Get the Command Code field from the low-level in the UIA packet
	 * 
	 * @return the position of the Command Code field or -1 if no Command Code was set
	 */
	public int getCommandCodePosition() {
		return m_commandCodePosition;
	}

	protected void setResponseCodePosition(int responseCodePosition) {
		m_responseCodePosition = responseCodePosition;
	}

	/**
	 * Get the Response Code field from the low-level in the UIA packet
	 * 
	 * @return the position of the Response Code field or -1 if no Response Code was set
	 */
	public int getResponseCodePosition() {
		return m_responseCodePosition;
	}

	protected void setResultCodePosition(int resultCodePosition) {
		m_resultCodePosition = resultCodePosition;
	}

	/**
	 * Get the Result Code field from the low-level in the UIA packet
	 * 
	 * @return the position of the Result Code field or -1 if no Result Code was set
	 */
	public int getResultCodePosition() {
		return m_resultCodePosition;
	}

	protected void setMSRSourceCodePosition(int msrSourceCodePosition) {
		m_msrSourceCodePosition = msrSourceCodePosition;
	}

	/**
	 * Get the MSR Source Code field from the low-level in the UIA packet
	 * 
	 * @return the position of the MSR Source Code field or -1 if no MSR Source Code was set
	 */
	public int getMSRSourceCodePosition() {
		return m_msrSourceCodePosition;
	}

	protected void setDataPosition(int dataPosition) {
		m_dataPosition = dataPosition;
	}

	/**
	 * Get the Data field from the low-level in the UIA packet
	 * 
	 * @return the position of the Data field or -1 if no Data was set
	 */
	public int getDataPosition() {
		return m_dataPosition;
	}

	protected void setLrcPosition(int lrcPosition) {
		m_lrcPosition = lrcPosition;
	}

	/**
	 * Get the LRC field from the low-level in the UIA packet
	 * 
	 * @return the position of the LRC field or -1 if no LRC was set
	 */
	public int getLrcPosition() {
		return m_lrcPosition;
	}

	/**
	 * Resets all of the UIA packet fields and sets positions to defaults.
	 */
	public void reset() {
		setPacketExtendedFlag(false);
		setInput(null);
		setData(null);
		setPacketIndicator((byte) 0);
		setCommandCode((byte) 0);
		setResponseCode((byte) 0);
		setResultCode((byte) 0);
		setMSRSourceCode((byte) 0);
		setLrc((byte) 0);
		setPacketLength(0);
		setDataLength(0);
		setPacketIndicatorPosition(-1);
		setCommandCodePosition(-1);
		setResponseCodePosition(-1);
		setResultCodePosition(-1);
		setMSRSourceCodePosition(-1);
		setDataPosition(-1);
		setLrcPosition(-1);
	}

	/**
	 * Default Constructor for UIAMessageMapper Class.
	 */
	public UIAMessageMapper() {
		this.setOriginalInput(null);
		reset();
	}

	/**
	 * Overloaded Constructor for UIAMessageMapper Class.
	 * 
	 * @param input
	 *            data
	 */
	public UIAMessageMapper(byte[] input) {
		this.setOriginalInput(input);
		parse(input);
	}

	/**
	 * Parses UIA Packet data using passed in input data.
	 * 
	 * @param input
	 *            data
	 */
	public void parse(byte[] input) {
		// Fields are initially cleared to default values
		reset();

		if (input == null) {
			return;
		}
		setInput(input);

		// At least one byte is required for parsing
		if (input.length < 1) {
			return;
		}

		// Parse LRC field
		// The LRC field is the last field in the UIA packet
		setLrcPosition(input.length - 1);
		setLrc(input[getLrcPosition()]);

		// Parse Packet Indicator
		setPacketIndicatorPosition(0);
		setPacketIndicator(input[getPacketIndicatorPosition()]);

		if (input.length < 2) {
			// At least 2 bytes required for parsing
			return;
		}

		// Byte 1 is the short length, masked to read it as 0..255 rather than a signed byte. A
		// zero here marks an extended packet whose real length sits in bytes 2 and 3.
		int packetLength = input[1] & 0x00FF;
		if ((packetLength == 0) && (input.length > 3)) {
			// Parse extended Packet Length
			packetLength = ((input[3] & 0x00FF) << 8) | (input[2] & 0x00FF);
			setPacketExtendedFlag(true);
		}
		setPacketLength(packetLength);

		// *************** Parse Command Code Field *****************
		if (isPacketExtendedFlag()) {
			// In an extended packet the command code follows the 4-byte header (indicator, 00h,
			// low, high); in a short packet it follows the 2-byte header.
			setCommandCodePosition(4);
		} else {
			setCommandCodePosition(2);
		}
		// On a truncated packet parsing stops here, so every later field keeps its reset default
		// (position -1, value 0).
		if (getCommandCodePosition() >= input.length) {
			// Not enough bytes available to read the Command Code field
			setCommandCodePosition(-1);
			return;
		}
		setCommandCode(input[getCommandCodePosition()]);

		// ********* Parse Response Code Field *********
		if ((getPacketIndicator() == 0x05) || (getPacketIndicator() == 0x07)) {
			// These packet types carry no response code; data follows the command code
			setResponseCodePosition(-1);
			setResponseCode((byte) 0x00);

			setDataPosition(getCommandCodePosition() + 1);
			// If the command code is the last byte, the position difference comes out as zero or
			// negative, so the data length is held at zero. For example, with a length of 3 and the
			// command code at 2, the LRC is also at 2 and 2 - 3 = -1.
			int dataLength = Math.max(0, getLrcPosition() - getDataPosition());
			byte[] data = new byte[dataLength];
			for (int x = getDataPosition(); x < getLrcPosition(); x++) {
				data[x - getDataPosition()] = input[x];
			}
			setData(data);
			setDataLength(dataLength);
		} else if (getCommandCodePosition() < getLrcPosition()) {

			// Parse Response Code if there is length available to read this field
			setResponseCodePosition(getCommandCodePosition() + 1);
			setResponseCode(input[getResponseCodePosition()]);

			// ********* Parse Result Code Field *********
			// Determine if there is length available to read Result Code, Msr Source Code, and Data fields
			if (getResponseCodePosition() + 1 < getLrcPosition()) {
				setDataPosition(getResponseCodePosition() + 1);
				setResultCodePosition(getResponseCodePosition() + 1);
				setMSRSourceCodePosition(getResponseCodePosition() + 1);

				setResultCode(input[getResultCodePosition()]);
				setMSRSourceCode(input[getMSRSourceCodePosition()]);

				// Data runs up to, but not including, the LRC. For example, a 10-byte short packet
				// has its data at 4..8, giving a length of 5.
				byte[] data = new byte[getLrcPosition() - getDataPosition()];
				for (int x = getDataPosition(); x < getLrcPosition(); x++) {
					data[x - getDataPosition()] = input[x];
				}
				setData(data);
				setDataLength(getLrcPosition() - getDataPosition());
			}
		}
	}

	/**
	 * Compares the calculated LRC with the LRC found in the UIA Packet for validity checking.
	 * 
	 * @param data
	 *            Input data
	 * @return True is LRC passed check; False otherwise.
	 */
	static public boolean hasValidLRC(byte[] data) {
		if (data == null) {
			return false;
		}
		if (data.length < 1) {
			return false;
		}

		// The check byte covers every byte before the last one and must equal the last byte. The
		// whole array length is used here, not the parsed Packet Length.
		if (IngenicoUtility.calcCRC(data, data.length - 1) != data[data.length - 1]) {
			return false;
		}
		return true;
	}

	/**
	 * Generates a UIA Packet from the parameter fields passed in.
	 * 
	 * @param command
	 *            Command code field
	 * @param response
	 *            Response code field
	 * @param data
	 *            Response Data
	 * @return UIA Packet data in byte array format
	 */
	static public byte[] generateUIAMessage(byte command, byte response, byte[] data) {
		if (data == null) {
			return data;
		}
		byte[] msg = null;

		// If the input already ends in a valid check byte it is treated as a packet. A packet with
		// indicator 00h is returned unchanged; any other packet is rebuilt from its command,
		// response and data, which also switches it to indicator 00h.
		if (hasValidLRC(data)) {
			UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket(data);
			if (mapper.getPacketIndicator() == 0x00) {
				// Already a complete packet. No conversion necessary
				return data;
			}
			return UIAMessageMapper.generateUIAMessage(mapper.getCommandCode(), mapper.getResponseCode(),
					mapper.getData());
		}

		// Build a new packet: header, command, response, data, LRC
		int index = 0;
		// Five bytes of overhead (indicator, length, command, response, LRC) must fit in the
		// one-byte length field. Above 255 the 7-byte extended layout is used, and the length
		// written there counts the whole packet, overhead included.
		if ((5 + data.length) > 255) {
			// extended length
			msg = new byte[7 + data.length];
			msg[index++] = (byte) 0x00; // packet indicator
			msg[index++] = (byte) 0x00; // 00h length byte marks extended length
			// The length is stored low byte first, matching the order parse reads it back. For
			// example, 300 bytes of data give 307 = 0x0133, stored as 0x33 then 0x01.
			msg[index++] = (byte) ((7 + data.length) & 0x00FF); // low byte of extended length
			msg[index++] = (byte) ((7 + data.length) >> 8); // high byte of extended length
			msg[index++] = command;
			msg[index++] = response;
			System.arraycopy(data, 0, msg, index, data.length);
			index += data.length;
			// The check byte must be computed last, because it covers every byte already written
			// before it.
			msg[msg.length - 1] = IngenicoUtility.calcCRC(msg, msg.length - 1); // last byte is LRC
		} else {
			msg = new byte[5 + data.length];
			msg[index++] = (byte) 0x00; // packet indicator
			// The length byte counts the whole packet, including the LRC. For example, 3 data
			// bytes give 8.
			msg[index++] = (byte) (5 + data.length);
			msg[index++] = command;
			msg[index++] = response;
			System.arraycopy(data, 0, msg, index, data.length);
			index += data.length;
			msg[msg.length - 1] = IngenicoUtility.calcCRC(msg, msg.length - 1); // last byte is LRC
		}

		return msg;
	}

	/**
	 * Checks if the packet received from the UIA Device is valid, and throws JposException if invalid.
	 * 
	 * @param jposExtendedErrorCode
	 *            jpos error code
	 * @throws JposException
	 */
	public void validateLRC(int jposExtendedErrorCode) throws JposException {
		byte[] input = this.getInput();
		if (!hasValidLRC(input)) {
			throw new JposException(jposExtendedErrorCode, "Invalid CRC");
		}
	}

	/**
	 * Checks if the packet received from the UIA Device is valid, and throws JposException if invalid. Logs an error
	 * using supplied Logger if available if invalid.
	 * 
	 * @param jposExtendedErrorCode
	 *            extended jpos error code
	 * @param loggerParam
	 *            (set to null to disable logging)
	 * @throws JposException
	 */
	public synchronized void validateLRC(int jposExtendedErrorCode, Logger loggerParam) throws JposException {
		byte[] input = this.getInput();
		int packetLength = this.getPacketLength();
		// This check uses the parsed Packet Length, not the array length, so trailing bytes beyond
		// that length are ignored. A length of 0, or one past the end of the input, fails instead
		// of indexing out of range.
		if ((input == null) || (packetLength < 1) || (packetLength > input.length)
				|| (IngenicoUtility.calcCRC(input, packetLength - 1) != input[packetLength - 1])) {
			if (loggerParam != null) {
				loggerParam.fatal("CRC check failed on device response message");
			}
			throw new JposException(jposExtendedErrorCode, "Invalid CRC");
		}
	}

	/**
	 * Parses UIA Packet data from a byte array.
	 * 
	 * @param msg
	 *            byte array of UIA Packet data
	 * @return UIA Packet data in an object format
	 */
	public static UIAMessageMapper parseUIAPacket(byte[] msg) {
		return new UIAMessageMapper(msg);
	}
}
