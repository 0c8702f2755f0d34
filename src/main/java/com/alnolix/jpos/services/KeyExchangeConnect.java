package com.alnolix.jpos.services;

import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.MessageHandler_Base;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.telium.KeyExchangeConnect_Telium;
import com.alnolix.util.IngenicoUtility;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * Base class for the DH key exchange with the terminal. It frames class 0xA7 parameter commands
 * (ids 1 to 5 for G, P, U, V and the enabled state), checks CRC and response status, and tracks
 * registered clients. Subclasses override the methods at the end.
 */
public abstract class KeyExchangeConnect implements UIAConst, JposConst
{

	/**
	 * Clients that use this object
	 */
	protected Vector<MessageHandlerClient>						m_MessageHandlerClientVector		= new Vector<MessageHandlerClient>();

	/**
	 * Logger for this class
	 */
	private static Logger				s_Logger					= Logger.getLogger(KeyExchangeConnect_Telium.class);

	/**
	 * Flag indicating whether we should or not execute key exchange protocol
	 */
	protected boolean					m_bExecuteKeyExchangeFlag	= false;

	/**
	 * The object handling the Diffie-Hellman algorithm
	 */
	protected KeyExchangeDiffieHellman	m_KeyExchangeDiffieHellman	= null;
	
	/**
	 * The platform
	 */
	public int __m_Platform;

	public static final String s_BASE64CODE				 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	public static final String s_0DTERMSERNUM_PREFIX	     = "/*";
	public static final String s_0DTERMSERNUM_POSTFIX	     = "*/";

	/**
	 * Terminal public key (V) received during the key exchange
	 */
	protected byte[]					m_bTerminalPublicKey		= null;

	/**
	 * Timeout used while sending key exchange commands
	 */
	protected int 						m_nTimeOut = 20000;

	protected byte[]					m_bGetIdsData						= null;
	
	protected byte[]					m_bGetStatsData						= null;
	
	protected byte[]					m_bGetStatsEncryptData						= null;

	protected byte[]					m_bGetStatsDecryptData						= null;

	protected byte[]					m_bGetLastError						= null;

	protected String					m_sGetLastError = "";

	protected String					m_sGetLastErrorCode = "";

	protected String					m_sGetLastErrorDescription = "";

	protected String					m_sSessionID = null;
	
	public byte[] getBytesTerminalPublicKey()
	{
		return m_bTerminalPublicKey;
	}

	public void setBytesTerminalPublicKey(byte[] bTerminalPublicKey)
	{
		m_bTerminalPublicKey = bTerminalPublicKey;
	}

	/**
	 * Set flag m_bExecuteKeyExchangeFlag, which tells whether the key exchange
	 * should be executed
	 */
	public void setExecuteKeyExchangeFlag(boolean b)
	{
		m_bExecuteKeyExchangeFlag = b;
	}

	/**
	 * See setExecuteKeyExchangeFlag(boolean b)
	 */
	public boolean getExecuteKeyExchangeFlag()
	{
		return m_bExecuteKeyExchangeFlag;
	}

	/**
	 * Return an already initiated KeyExchangeDiffieHellman object, or create
	 * one
	 */
	public KeyExchangeDiffieHellman getKEDiffieHellman()
	{
		if (m_KeyExchangeDiffieHellman == null)
		{
			m_KeyExchangeDiffieHellman = new KeyExchangeDiffieHellman();
		}
		return m_KeyExchangeDiffieHellman;
	}

	/**
	 * Set the DH seeds to something specific
	 * 
	 * @throws Exception
	 * @throws InvalidAlgorithmParameterException
	 */
	public void performKeyExchangeResetDHSeeds() throws InvalidAlgorithmParameterException, Exception
	{
		BigInteger KA = null, KB = null;
		boolean bFinished = false;
		getKEDiffieHellman().createSpecificKey();
		int nByteLength = getKEDiffieHellman().getByteLength();

		while (!bFinished)
		{
			KA = getKEDiffieHellman().getG();
			KB = getKEDiffieHellman().getP();
			byte[] bKA = KA.toByteArray();
			byte[] bKB = KB.toByteArray();

			// Finished when neither G nor P has one byte more than the DH
			// byte length
			bFinished = bKA.length != nByteLength + 1 && bKB.length != nByteLength + 1;
			if (!bFinished)
			{
				// a number with one extra byte is only accepted when that
				// first byte equals 0
				if (bKA.length == nByteLength + 1)
				{
					if (bKB.length == nByteLength + 1)
					{
						bFinished = bKA[0] == 0 && bKB[0] == 0;
					}
					else
					{
						bFinished = bKA[0] == 0;
					}
				}
				else
				{
					bFinished = bKB[0] == 0;
				}
			}
			// Loops with no limit until both values qualify.
			if (!bFinished)
			{
				getKEDiffieHellman().createSpecificKey();
			}
		}
	}

	/**
	 * Retrieves the last error from the terminal
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @throws JposException 
	 */
	public UIAMessageMapper getLastError(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler) throws JposException
	{
		UIAMessageMapper uia = null;
		try
		{
			//reset cached values (in VM)
			m_bGetLastError = null;
			// Cached values are cleared first, so a failed query leaves them empty rather than
			// holding an earlier error.
			m_sGetLastError = m_sGetLastErrorCode = m_sGetLastErrorDescription = "";
			
			uia = MessageHandler_Base.getLastError(messageHandler, s_Logger);
			m_bGetLastError = messageHandler.getBytesGetLastError();
			m_sGetLastError = messageHandler.getStringGetLastError();
			m_sGetLastErrorCode = messageHandler.getStringGetLastErrorCode();
			m_sGetLastErrorDescription = messageHandler.getStringGetLastErrorDescription();
		}
		catch (JposException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			s_Logger.fatal(String.format("Could not execute GetLastError -x81 in KeyExchange. %s", e.getMessage()), e);
            IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, String.format("Could not execute GetLastError -x81 in KeyExchange. %s", e.getMessage()), e);
		}
		return uia;
	}

	/**
	 * Send a command with its data to the terminal and check the response
	 */
	public UIAMessageMapper sendParam(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler, byte messageClass, byte messageId, byte[] bPlainParam) throws JposException
	{
		byte[] bResponse = null;
		UIAMessageMapper uia = null;
		int nIndex = 0;
		// Saved before the try, so the original timeout can be put back after a failed send.
		int oldTimeOut = messageHandler.getTimeOut();
		
		try
		{
			// Add as the data to be sent the DH param + crc byte that is to be
			// calculated

			byte[] bSend = null;

			if (bPlainParam != null && bPlainParam.length != 0)
			{
				// message header has a field limited to 1 byte;
				if (bPlainParam.length + 5 < 256)
				{
					bSend = new byte[bPlainParam.length + 5];
					bSend[nIndex++] = 5;
					bSend[nIndex++] = (byte) (bPlainParam.length + 5);
					bSend[nIndex++] = messageClass;
					bSend[nIndex++] = messageId;
				}
				else
				{
					bSend = new byte[bPlainParam.length + 7];
					bSend[nIndex++] = 5;
					// A zero in the 1-byte length slot marks the long form; the real length
					// follows as two bytes, low byte first.
					bSend[nIndex++] = 0;
					bSend[nIndex++] = (byte) ((bPlainParam.length + 7) & 0xff);
					// Length above 65535 is not checked; the high byte would silently drop bits
					// beyond 16.
					bSend[nIndex++] = (byte) ((bPlainParam.length + 7) >> 8);
					bSend[nIndex++] = messageClass;
					bSend[nIndex++] = messageId;
				}
			}
			else
			{
				// With null or empty data the frame is always 5 bytes: marker, length 5, class,
				// id, CRC.
				bSend = new byte[5];
				bSend[nIndex++] = 5;
				bSend[nIndex++] = 5;
				bSend[nIndex++] = messageClass;
				bSend[nIndex++] = messageId;
			}
			// An empty array copies nothing, so the empty case still leaves its last slot free for
			// the CRC.
			if (bPlainParam != null)
			{
				System.arraycopy(bPlainParam, 0, bSend, nIndex, bPlainParam.length);
				nIndex += bPlainParam.length;
			}
			// set CRC
			bSend[bSend.length - 1] = IngenicoUtility.calcCRC(bSend, bSend.length - 1);

			try
			{
				// The key exchange timeout applies only to this one send; the handler's previous
				// timeout is put back on success and on JposException.
				messageHandler.setTimeOut(m_nTimeOut);
				bResponse = messageHandler.sendMyMsg(bSend, bSend.length);
				messageHandler.setTimeOut(oldTimeOut);
			}
			catch (JposException je)
			{
				messageHandler.setTimeOut(oldTimeOut);
				throw je;
			}

			// Check for package header status
			uia = UIAMessageMapper.parseUIAPacket(bResponse);

			// Check CRC is alright
			if (IngenicoUtility.calcCRC(bResponse, uia.getPacketLength() - 1) != bResponse[uia.getPacketLength() - 1])
			{
				throw new JposException(JPOS_E_FAILURE, "In-valid CRC");
			}

			switch (uia.getResponseCode())
			{
				case 0:
					break;
				default:
					// get the last error
					getLastError(jposEntry, messageHandlerClient, messageHandler);
					s_Logger.fatal(String.format("Error when sending data with 0x%02X command. Error status in package: 0x%02X. Last Error Code: [%s]. Description [%s]", messageClass, uia.getResponseCode(), m_sGetLastErrorCode, m_sGetLastErrorDescription));
					throw new JposException(JPOS_E_FAILURE, String.format("Error when sending data with 0x%02X command. Error status in package: 0x%02X. Last Error Code: [%s]. Description [%s]", messageClass, uia.getResponseCode(), m_sGetLastErrorCode, m_sGetLastErrorDescription));
			}
		}
		catch(JposException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			s_Logger.fatal(String.format("Could not execute 0x%02X in KeyExchange. %s", messageClass, e.getMessage()), e);
            IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, String.format("Could not execute 0x%02X in KeyExchange. %s", messageClass, e.getMessage()), e);
		}
		return uia;
	}

	/**
	 * Wrapper for enabling or disabling the Diffie-Hellman algorithm
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @param bEnable
	 * @throws JposException
	 */
	public synchronized void performKeyExchangeEnableDH(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler, boolean bEnable) throws JposException
	{
		try
		{
			// The exchange runs only when the flag is set. The flag is cleared only after success,
			// so a failure leaves it set and the next call tries again.
			if (isExecuteKeyExchangeFlag())
			{
				performKeyExchangeEnableDH_2(jposEntry, messageHandlerClient, messageHandler, bEnable);
				// Reset value;
				setExecuteKeyExchangeFlag(false);
			}
		}
		catch (JposException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			int nErrorCode = 222;
			String sErrorMessage = String.format("Hash Received but with error decoding")
					+ ". " + e.getMessage();
			s_Logger.debug(sErrorMessage);
			throw new JposException(JPOS_E_EXTENDED, nErrorCode, sErrorMessage, null);
		}
	}

	/**
	 * Set state of the Diffie-Hellman algorithm
	 * 
	 * @throws Exception
	 * @throws InvalidAlgorithmParameterException
	 */
	public UIAMessageMapper performKeyExchangeEnableDH_2(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler, boolean bEnable) throws InvalidAlgorithmParameterException, Exception
	{
		UIAMessageMapper uia = null;

		// Parameter id 5 is written with one byte: 1 enables DH, 0 disables it.
		if (bEnable)
		{
			uia = sendParam(jposEntry, messageHandlerClient, messageHandler, (byte) 0xA7, (byte) 5, new byte[]
			{ 1 });
		}
		else
		{
			uia = sendParam(jposEntry, messageHandlerClient, messageHandler, (byte) 0xA7, (byte) 5, new byte[]
			{ 0 });
		}

		// sendParam already throws on a nonzero response code, so this branch is reached only if
		// that check changes. It gives code 214 for enable and 215 for disable.
		if (uia.getResponseCode() != 0)
		{
			int nErrorCode = 0;
			String sErrorMessage = "";
			if (bEnable)
			{
				nErrorCode = 214;
				sErrorMessage = String.format("Diffie-Hellman key exchange failure on the terminal. Failed to enable DH, Error code 0x%02X", uia.getResponseCode());
			}
			else
			{
				nErrorCode = 215;
				sErrorMessage = String.format("Diffie-Hellman key exchange failure on the terminal. Failed to disable DH, Error code 0x%02X", uia.getResponseCode());
			}
			throw new JposException(JPOS_E_EXTENDED, nErrorCode, sErrorMessage, null);
		}

		return uia;
	}

	/**
	 * Generic call for sending a Diffie-Hellman param to the terminal
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @param bigNumber
	 * @param bID
	 * @throws Exception
	 * @throws InvalidAlgorithmParameterException
	 */
	public UIAMessageMapper performKeyExchangeSend(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler, BigInteger bigNumber, byte bID) throws InvalidAlgorithmParameterException, Exception
	{
		// toByteArray may have a leading 0 sign byte. Only the last getByteLength() bytes are
		// sent. Example: byte length 128 and a 129-byte array send bytes 1..128. A shorter array
		// is sent whole, without padding.
		byte[] b = bigNumber.toByteArray();
		int nByteLength = getKEDiffieHellman().getByteLength();

		// The third subArray argument is used as an inclusive end index, b.length - 1.
		return sendParam(jposEntry, messageHandlerClient, messageHandler, (byte) 0xA7, bID, IngenicoUtility.subArray(b, b.length - nByteLength > 0 ? b.length - nByteLength : 0, b.length - 1));
	}

	/**
	 * Send to the terminal the Diffe-Hellman generator number G
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @throws InvalidAlgorithmParameterException
	 * @throws Exception
	 */
	public UIAMessageMapper performKeyExchangeSendG(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler) throws InvalidAlgorithmParameterException, Exception
	{
		return performKeyExchangeSend(jposEntry, messageHandlerClient, messageHandler, getKEDiffieHellman().getG(), (byte) 1);
	}

	/**
	 * Send to the terminal the Diffe-Hellman prime number P
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @throws InvalidAlgorithmParameterException
	 * @throws Exception
	 */
	public UIAMessageMapper performKeyExchangeSendP(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler) throws InvalidAlgorithmParameterException, Exception
	{
		return performKeyExchangeSend(jposEntry, messageHandlerClient, messageHandler, getKEDiffieHellman().getP(), (byte) 2);
	}

	/**
	 * Send to the terminal the Diffe-Hellman public number U = (G^a)mod(P)
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @throws InvalidAlgorithmParameterException
	 * @throws Exception
	 */
	public UIAMessageMapper performKeyExchangeSendU(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler) throws InvalidAlgorithmParameterException, Exception
	{
		return performKeyExchangeSend(jposEntry, messageHandlerClient, messageHandler, getKEDiffieHellman().getU(), (byte) 3);
	}

	/**
	 * Generic call for retrieving a Diffie-Hellman param from the terminal
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @param bID
	 * @throws Exception
	 * @throws InvalidAlgorithmParameterException
	 */
	public byte[] performKeyExchangeReceived(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler, byte bID) throws InvalidAlgorithmParameterException, Exception
	{
		UIAMessageMapper uia = null;
		byte[] bReceived = null;

		// A read request sends only the parameter id, as a 5-byte frame. The value comes back in
		// the response data after its first byte, which holds the id.
		uia = sendParam(jposEntry, messageHandlerClient, messageHandler, (byte) 0xA7, bID, null);

		// Null when the response data is missing or holds only the id byte.
		bReceived = getDHData(uia);

		if (bReceived == null)
		{
			int nErrorCode = 216;
			String sErrorMessage = String.format("Diffie-Hellman key exchange failure on the terminal. Failed to retrieve param %d, public data is missing", bID);
			throw new JposException(JPOS_E_EXTENDED, nErrorCode, sErrorMessage, null);
		}
		return bReceived;
	}

	/**
	 * Validate received data length from the terminal
	 */
	public void performKeyExchangeValidateDataLength(byte bID, byte[] bReceived, int nExpectedByteLength) throws InvalidAlgorithmParameterException, Exception
	{
		if (bReceived.length != nExpectedByteLength)
		{
			int nErrorCode = 216;
			String sErrorMessage = String.format("Diffie-Hellman key exchange failure on the terminal. Failed to retrieve param %d, public data length is %d, it should be %d", bID, bReceived.length, nExpectedByteLength);
			sErrorMessage += ". Raw is: " + IngenicoUtility.getMsgBytes_(bReceived, bReceived.length);
			throw new JposException(JPOS_E_EXTENDED, nErrorCode, sErrorMessage, null);
		}
	}

	/**
	 * Retrieve terminal Diffie-Hellman G number. It will be a byte array. Must
	 * check it's byte length is == DH seeds byte length. If it is not,
	 * probably DH seeds created on PC are wrong, and need to replace them.
	 * Should be generated again
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @throws InvalidAlgorithmParameterException
	 * @throws Exception
	 */
	public byte[] performKeyExchangeReceiveG(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler) throws InvalidAlgorithmParameterException, Exception
	{
		byte[] bReceived = performKeyExchangeReceived(jposEntry, messageHandlerClient, messageHandler, (byte) 1);

		performKeyExchangeValidateDataLength((byte) 1, bReceived, getKEDiffieHellman().getByteLength());
		return bReceived;
	}

	/**
	 * Retrieve terminal Diffe-Hellman prime P number. It will be a byte array.
	 * Must check it's byte length is == DH seeds byte length. If it is not,
	 * probably DH seeds created on PC are wrong, and need to replace them.
	 * Should be generated again
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @throws InvalidAlgorithmParameterException
	 * @throws Exception
	 */
	public byte[] performKeyExchangeReceiveP(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler) throws InvalidAlgorithmParameterException, Exception
	{
		byte[] bReceived = performKeyExchangeReceived(jposEntry, messageHandlerClient, messageHandler, (byte) 2);

		performKeyExchangeValidateDataLength((byte) 2, bReceived, getKEDiffieHellman().getByteLength());
		return bReceived;
	}

	/**
	 * Retrieve terminal Diffe-Hellman U number. It will be a byte array. U =
	 * (G^a)mod(P), where 'a' is a random number generated by PC software. Must
	 * check it's byte length is == DH seeds byte length. If it is not,
	 * probably DH seeds created on PC are wrong, and need to replace them.
	 * Should be generated again
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @throws InvalidAlgorithmParameterException
	 * @throws Exception
	 */
	public byte[] performKeyExchangeReceiveU(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler) throws InvalidAlgorithmParameterException, Exception
	{
		byte[] bReceived = performKeyExchangeReceived(jposEntry, messageHandlerClient, messageHandler, (byte) 3);

		performKeyExchangeValidateDataLength((byte) 3, bReceived, getKEDiffieHellman().getByteLength());
		return bReceived;
	}

	/**
	 * Retrieve terminal Diffe-Hellman V number, the terminal public key. It
	 * will be a byte array. Must check it's byte length is == DH seeds byte
	 * length. If it is not, probably DH seeds created on PC are wrong, and
	 * need to replace them. Should be generated again
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @throws InvalidAlgorithmParameterException
	 * @throws Exception
	 */
	public byte[] performKeyExchangeReceiveV(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler) throws InvalidAlgorithmParameterException, Exception
	{
		byte[] bReceived = performKeyExchangeReceived(jposEntry, messageHandlerClient, messageHandler, (byte) 4);

		performKeyExchangeValidateDataLength((byte) 4, bReceived, getKEDiffieHellman().getByteLength());
		// The terminal public key is stored only after its length check passes.
		setBytesTerminalPublicKey(bReceived);

		return bReceived;
	}

	/**
	 * Retrieves the state of the Diffie-Hellman algorithm
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @throws InvalidAlgorithmParameterException
	 * @throws Exception
	 */
	public byte[] performKeyExchangeReceiveDHEnabled(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler) throws InvalidAlgorithmParameterException, Exception
	{
		byte[] bReceived = performKeyExchangeReceived(jposEntry, messageHandlerClient, messageHandler, (byte) 5);
		// The DH enabled state is exactly one byte.
		performKeyExchangeValidateDataLength((byte) 5, bReceived, 1);
		return bReceived;
	}

	/**
	 * Execute Diffie-Hellman protocol on terminal, depending onto the platform
	 * type, (Linux, Telium)
	 * 
	 * @param jposEntry
	 * @param messageHandlerClient
	 * @param messageHandler
	 * @throws JposException
	 */
	public void executeKeyExchange(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler) throws JposException
	{

	}

	/**
	 * Is key exchanged executed ?
	 */
	public boolean isExecuteKeyExchangeFlag()
	{
		return m_bExecuteKeyExchangeFlag;
	}

	/**
	 * The status is the packet response code, not a byte taken from the data.
	 */
	public static Byte getDHStatus(UIAMessageMapper uia)
	{
		return uia.getResponseCode();
	}

	public static Byte getDHId(UIAMessageMapper uia)
	{
		return getDHResponseAtPos(uia, 0);
	}

	public static byte[] getDHData(UIAMessageMapper uia)
	{
		return getDHResponseStartingAtPos(uia, 1);
	}

	/**
	 * Returns null when there is no data or pos is past its end, and never throws for those cases.
	 */
	public static Byte getDHResponseAtPos(UIAMessageMapper uia, int pos)
	{
		// Check state is alright
		if (uia.getData() == null)
		{
			return null;
		}

		if (uia.getData().length < pos + 1)
		{
			return null;
		}
		else
		{
			return uia.getData()[pos];
		}
	}

	/**
	 * Returns a copy of the data from pos to the end, or null when there is no data or no byte at
	 * pos. An empty result is never returned.
	 */
	public static byte[] getDHResponseStartingAtPos(UIAMessageMapper uia, int pos)
	{
		// Check state is alright
		if (uia.getData() == null)
		{
			return null;
		}

		if (uia.getData().length < pos + 1)
		{
			return null;
		}
		else
		{
			byte[] bRet = new byte[uia.getData().length - pos];
			for (int k = pos; k < uia.getData().length; k++)
			{
				bRet[k - pos] = uia.getData()[k];
			}
			return bRet;
		}
	}

	/**
	 * Decrypt using Diffie-Hellman
	 * 
	 * @param b
	 * @throws JposException
	 */
	public synchronized byte[] decrypt(byte[] b) throws JposException
	{
		try
		{
			byte[] bDecrypted = null;

			bDecrypted = getKEDiffieHellman().decrypt(b);
			if (s_Logger.isDebugEnabled())
			{
				s_Logger.debug("After decrypt: " + bDecrypted.length + " bytes");
			}
			return bDecrypted;
		}
		catch (Exception e)
		{
			int nErrorCode = 222;
			String sErrorMessage = String.format("Hash Received but with error decoding")
					+ ". " + e.getMessage();
			s_Logger.debug(sErrorMessage);
			throw new JposException(JPOS_E_EXTENDED, nErrorCode, sErrorMessage, e);
		}
	}

	/**
	 * Encrypt using Diffie-Hellman
	 * 
	 * @param b
	 * @throws JposException
	 */
	public synchronized byte[] encrypt(byte[] b) throws JposException
	{
		try
		{
			if (s_Logger.isDebugEnabled())
			{
				s_Logger.debug("Before encrypt: " + b.length + " bytes");
			}
			return getKEDiffieHellman().encrypt(b);
		}
		catch (Exception e)
		{
			int nErrorCode = 222;
			String sErrorMessage = String.format("Hash Received but with error decoding")
					+ ". " + e.getMessage();
			s_Logger.debug(sErrorMessage);
			throw new JposException(JPOS_E_EXTENDED, nErrorCode, sErrorMessage, null);
		}
	}

	/**
	 * Utility method for key exchange
	 */
	synchronized public Vector<MessageHandlerClient> getMessageHandlerClientVector()
	{
		return m_MessageHandlerClientVector;
	}

	/* *****************************
	 * handling list of clients ****************************
	 */
	synchronized public boolean containsClient(MessageHandlerClient messageHandlerClient)
	{
		if (getMessageHandlerClientVector().contains(messageHandlerClient))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The list holds no duplicates. Returns false when the client is already present, and equality
	 * follows MessageHandlerClient.equals.
	 */
	synchronized public boolean addClient(MessageHandlerClient messageHandlerClient)
	{
		if (getMessageHandlerClientVector().contains(messageHandlerClient))
		{
			return false;
		}
		else
		{
			getMessageHandlerClientVector().add(messageHandlerClient);
			return true;
		}
	}

	/**
	 * Not synchronized on this object. It relies on the Vector's own locking.
	 */
	public void removeAllClient()
	{
		getMessageHandlerClientVector().clear();
	}

	/**
	 * Returns false when the client is absent, so the caller can tell whether a removal took
	 * place.
	 */
	synchronized public boolean removeClient(MessageHandlerClient messageHandlerClient)
	{
		if (!getMessageHandlerClientVector().contains(messageHandlerClient))
		{
			return false;
		}
		else
		{
			getMessageHandlerClientVector().remove(messageHandlerClient);
			return true;
		}
	}

	/**
	 * Not synchronized on this object either, so the size may be out of date as soon as it is
	 * read.
	 */
	public int clientSize()
	{
		return getMessageHandlerClientVector().size();
	}

	/********************************
	 * Methods to be overridden ***********************************
	 */
	public UIAMessageMapper executeGetIds(JposEntry jposEntry, MessageHandlerClient messageHandlerClient, MessageHandler messageHandler) throws JposException
	{
		return null;
	}

	public void buildIDsMap() throws JposException
	{
		
	}

	public String getDHEnabled() throws JposException
	{
		return "0";
	}

	public String getSerialNumber() throws JposException
	{
		return null;
	}

	public String getSerialNumberDecrypt() throws JposException
	{
		return null;
	}

	public boolean compareGetStatsHashTerminalSerialNumber(String sTerminalSerialNumberPreviouslySaved) throws JposException
	{
		return false;
	}
}
