/*
 * Holds serial port settings (port name, baud rate, data bits, stop bits, parity and timeout) as
 * plain ints, with overloads that accept the same values as text. The numeric setters store
 * whatever they are given. Of the text setters, those for baud rate and timeout parse integers,
 * while those for data bits, stop bits and parity map a fixed set of strings to codes and ignore
 * any other string.
 */
package com.alnolix.comm;

/**
 * This class is added to host the Comm parameters
 * 
 */
public class CommParameters {
	private String m_sPortName;
	private int m_nBaudRate;
	private int m_nDataBits;
	private int m_StopBits;
	private int m_nParity;
	private int m_nTimeout;

	public CommParameters() {
		this("", 9600, 8, 1, 0, 10000); // Reasonable default value
	}

	public CommParameters(String sPortName, int nBaudRate, int nDataBits, int StopBits, int nParity, int nTimeout) {
		m_sPortName = sPortName;
		m_nBaudRate = nBaudRate;
		m_nDataBits = nDataBits;
		m_StopBits = StopBits;
		m_nParity = nParity;
		m_nTimeout = nTimeout;
	}

	/**
	 * The text setters ignore unknown strings, so building with data bits "9" leaves that field at
	 * the int default 0. Baud rate text that is not an integer throws NumberFormatException.
	 */
	public CommParameters(String sPortName, String nBaudRate, String nDataBits, String nStopBits, String nParity, int nTimeout) {
		m_sPortName = sPortName;
		setBaudRate(nBaudRate);
		setDatabits(nDataBits);
		setStopbits(nStopBits);
		setParity(nParity);
		setTimeOut(nTimeout);
	}

	public void setPortName(String sPortName) {
		m_sPortName = sPortName;
	}

	public String getPortName() {
		return m_sPortName;
	}

	public void setTimeOut(int nTimeout) {
		m_nTimeout = nTimeout;
	}

	public void setTimeOut(String nTimeout) {
		m_nTimeout = Integer.parseInt(nTimeout);
	}

	public int getTimeOut() {
		return m_nTimeout;
	}

	public void setBaudRate(int nBaudRate) {
		m_nBaudRate = nBaudRate;
	}

	public void setBaudRate(String sBaudRate) {
		m_nBaudRate = Integer.parseInt(sBaudRate);
	}

	public int getBaudRate() {
		return m_nBaudRate;
	}

	public String getBaudRateString() {
		return Integer.toString(m_nBaudRate);
	}

	public void setDatabits(int nDataBits) {
		m_nDataBits = nDataBits;
	}

	public void setDatabits(String sDataBits) {
		if (sDataBits.equals("5")) {
			m_nDataBits = 5;
		}
		if (sDataBits.equals("6")) {
			m_nDataBits = 6;
		}
		if (sDataBits.equals("7")) {
			m_nDataBits = 7;
		}
		if (sDataBits.equals("8")) {
			m_nDataBits = 8;
		}
	}

	public int getDatabits() {
		return m_nDataBits;
	}

	public void setStopbits(int nStopBits) {
		m_StopBits = nStopBits;
	}

	public void setStopbits(String sStopBits) {
		if (sStopBits.equals("1")) {
			m_StopBits = 1;
		}
		if (sStopBits.equals("1.5")) {
			// A stop-bit setting of 1.5 is stored as code 3, so callers of getStopbits must treat
			// the result as a code rather than a count.
			m_StopBits = 3;
		}
		if (sStopBits.equals("2")) {
			m_StopBits = 2;
		}
	}

	public int getStopbits() {
		return m_StopBits;
	}

	public void setParity(int nParity) {
		m_nParity = nParity;
	}

	public void setParity(String sParity) {
		// Matching is exact and case-sensitive, so "none" or "EVEN" changes nothing. Odd maps to 1
		// and Even to 2.
		if (sParity.equals("None")) {
			m_nParity = 0;
		}
		if (sParity.equals("Even")) {
			m_nParity = 2;
		}
		if (sParity.equals("Odd")) {
			m_nParity = 1;
		}
	}

	public int getParity() {
		return m_nParity;
	}

	@Override
	public String toString() {
		// The timeout is not printed. The appended hashCode comes from Object, so it lets output
		// from different instances be told apart.
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nComm Parameters\n");
		buffer.append("Port name:\t");
		buffer.append(m_sPortName);
		buffer.append("\nBaud rate:\t");
		buffer.append(m_nBaudRate);
		buffer.append("\nData bits:\t");
		buffer.append(m_nDataBits);
		buffer.append("\nStop bits:\t");
		buffer.append(m_StopBits);
		buffer.append("\nParity:\t\t");
		buffer.append(m_nParity);
		buffer.append("\nHash code:\t");
		buffer.append(this.hashCode());
		buffer.append("\n");
		return buffer.toString();
	}
}
