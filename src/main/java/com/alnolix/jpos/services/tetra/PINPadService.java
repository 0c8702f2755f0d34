/*
 * Builds the Tetra EFT start message by appending newline-terminated KEY=value lines for every
 * mode except 2, which leaves the buffer untouched. Optional PIN timeouts come from the
 * configuration entry. The key index, account number (under two keys), prompt index and the mode
 * as PINENCRYPTION are always added. Key size lines from retrieveKeyMinMaxProperties are added
 * only when they are not empty.
 */
package com.alnolix.jpos.services.tetra;

import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * PINPad service for Tetra terminals.
 */
public class PINPadService extends com.alnolix.jpos.services.telium.PINPadService
{
	// Logger for this class
	private static Logger		s_Logger	= Logger.getLogger(PINPadService.class);

	public PINPadService(String s, JposEntry entry)
			throws JposException
	{
		super(s, entry);
	}

	@Override
	public void config_beginEFT(StringBuffer sMsg, int mode)
	{
		if (mode != 2)
		{
			// Timeout properties must hold Byte values; each is appended as a decimal number.
			if (__m_JposEntry.hasPropertyWithName("pinTimeout1"))
				sMsg.append("PINFIRSTTIMEOUT=").append(((Byte)__m_JposEntry.getPropertyValue("pinTimeout1")).byteValue()).append('\n');

			if (__m_JposEntry.hasPropertyWithName("pinTimeout2"))
				sMsg.append("PININTERKEYTIMEOUT=").append(((Byte)__m_JposEntry.getPropertyValue("pinTimeout2")).byteValue()).append('\n');

			sMsg.append("KEYINDEX=").append(__m_nCurrentKey).append('\n');
			sMsg.append("CARDNUMBER=").append(__m_sAccountNumber).append('\n');
			sMsg.append("s_PINCARDNUMBER=").append(__m_sAccountNumber).append('\n');
			sMsg.append("PROMPTINDEX=" + __m_nPrompt).append('\n');
			sMsg.append("PINENCRYPTION=" + mode).append('\n');
			String sKeySize = retrieveKeyMinMaxProperties();
			// A null or empty key size result adds no line.
			if (null!= sKeySize && sKeySize.length() > 0)
				sMsg.append(sKeySize).append('\n');
		}
	}
}
