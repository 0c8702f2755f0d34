/*
 * Runs a key exchange with a terminal over a MessageHandler, and first decides from the terminal's
 * 0x0C reply whether a new exchange is needed at all. executeKeyExchange sends 0x0C and parses the
 * key=value reply into a sorted map. It then compares the DH_SESSION value with the stored session
 * ID and calls executeKeyExchange_2 when they differ. That path reads the plain 0x0D stats, sends
 * the G, P and U values and enables DH. It then reads 0x0D again encrypted, decrypts it and checks
 * a SHA-1/Base64 hash of the plain serial number against the decrypted TERM_SERIAL#. The three
 * lazily created maps and the inherited byte arrays carry data between steps, so each map must be
 * built after its command has run.
 */
package com.alnolix.jpos.services.i6k;

import com.alnolix.jpos.IngenicoConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.KeyExchangeConnect;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.SortedMap;
import java.util.TreeMap;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * Keeps the parsed reply maps and the session ID on the instance, so one object tracks one
 * terminal's exchange state across calls.
 */
public class KeyExchangeConnect_i6k extends KeyExchangeConnect implements
		UIAConst, JposConst {
	private static Logger s_Logger = Logger
			.getLogger(KeyExchangeConnect_i6k.class);
	/**
	 * All three maps hold keys upper-cased by buildInfoMap; each build clears and refills its map,
	 * so a map shows only the latest reply of its kind.
	 */
	protected SortedMap<String, String> __m_oIdsInfoMap = null; // Map for 0x0C
	protected SortedMap<String, String> __m_oOdInfoMap = null; // Map for 0x0D
	protected SortedMap<String, String> __m_oOdInfoDecryptMap = null; // Map for
																	// decrypted
																	// 0x0D

	public KeyExchangeConnect_i6k() throws JposException {
	}

	/**
	 * Synchronized, so two clients cannot interleave command sequences on the same exchange state.
	 */
	@Override
	public synchronized void executeKeyExchange(JposEntry propEntry,
			MessageHandlerClient cliend, MessageHandler msgHandler)
			throws JposException {
		try {
			this.addClient(cliend);
			String strTempDH_Enabled = "";
			executeGetIds(propEntry, cliend, msgHandler);
			buildIDsMap();
			// Both DH keys are checked before they are read, so the get calls below never return
			// null (a value may still be an empty string).
			validateGetIdsDHEntry();
			// Read Ids map to know DH_enabled
			strTempDH_Enabled = getIdsInfoMap().get(
					"DH_ENABLED".toUpperCase());

			// If Not DH
			if (!strTempDH_Enabled.trim().equalsIgnoreCase("true") && !strTempDH_Enabled.trim().equalsIgnoreCase("1")) {
				// With DH off, a null, blank or different stored session each trigger a full
				// exchange; only a case-insensitive match (stored "ab12", received "AB12") skips
				// it.
				String strTempDHSession = getIdsInfoMap().get(
						"DH_SESSION".toUpperCase());
				// First time Executing Key Exchange Session ID is NULL
				if (getSessionID() == null) {
					s_Logger.debug("DH Key Exchange - First time (Session ID is NULL)");
					executeKeyExchange_2(propEntry, cliend, msgHandler);
				} else {
					// No session ID stored, so the key exchange has to be
					// executed
					if (getSessionID().trim().length() < 1) {
						s_Logger.debug("DH Key Exchange - No session founded  (Session ID is empty)");
						executeKeyExchange_2(propEntry, cliend, msgHandler);
					} else {
						// If doesn't match, there is a new session
						if (!getSessionID().equalsIgnoreCase(strTempDHSession)) {
							s_Logger.debug(String
									.format("DH Key Exchange - New session founded  (Session ID is doesn't match. Stored [%s] Received [%s])",
											strTempDHSession, getSessionID()));
							executeKeyExchange_2(propEntry, cliend, msgHandler);
						}
						else
							s_Logger.debug("DH Key Exchange - OK");
					}
				}
			}
			// DH enabled
			else {
				// With DH on, only a null or mismatched session triggers the exchange, and DH is
				// switched off on the terminal before the exchange turns it back on.
				String strTempDHSession = getIdsInfoMap().get(
						"DH_SESSION".toUpperCase());
				// Session ID is NULL or doesn't match the terminal session
				if (getSessionID() == null || !getSessionID().equalsIgnoreCase(strTempDHSession)) {
					s_Logger.debug(String
							.format("DH Key Exchange - New session founded  (Session ID is doesn't match. Stored [%s] Received [%s]. DH_ENABLE [%s])",
									strTempDHSession, getSessionID(), strTempDH_Enabled));
					// Disable DH before running the Key Exchange again
					performKeyExchangeEnableDH_2(propEntry, cliend, msgHandler,
							false);
					executeKeyExchange_2(propEntry, cliend, msgHandler);
				}
				else
					s_Logger.debug("DH Key Exchange - OK");
			}
		} 
		catch (JposException e) 
		{
			// JposExceptions pass through untouched so inner extended codes such as 210–218 reach
			// the caller; any other exception becomes extended code 222 below.
			throw e;
		}
		catch (Exception e) 
		{
			// HASH Received but with error
			int nEC = 222;
			String strError = String
					.format("Hash Received but with error decoding")
					+ ". "
					+ e.getMessage();
			s_Logger.debug(strError);

			throw new JposException(JposConst.JPOS_E_EXTENDED, nEC, strError,
					null);

		}

	}

	/**
	 * Lazy creation under the object lock means each getter hands out the same map instance every
	 * time, even on first concurrent use.
	 */
	public synchronized SortedMap<String, String> getIdsInfoMap()
			throws JposException {
		if (__m_oIdsInfoMap == null)
			__m_oIdsInfoMap = new TreeMap<String, String>();

		return __m_oIdsInfoMap;
	}

	public synchronized SortedMap<String, String> getOdInfoMap()
			throws JposException {
		if (__m_oOdInfoMap == null)
			__m_oOdInfoMap = new TreeMap<String, String>();

		return __m_oOdInfoMap;
	}

	public synchronized SortedMap<String, String> getOdInfoDecryptMap()
			throws JposException {
		if (__m_oOdInfoDecryptMap == null)
			__m_oOdInfoDecryptMap = new TreeMap<String, String>();

		return __m_oOdInfoDecryptMap;
	}

	public void setSessionID(String strSessionID) {
		this.m_sSessionID = strSessionID;
	}

	public void setBytesStatsDecryptData(byte[] GetStatsDecryptData) {
		this.m_bGetStatsDecryptData = GetStatsDecryptData;
	}

	/**
	 * Null until setSessionID is called; executeKeyExchange treats null as "no exchange done yet".
	 */
	public String getSessionID() {
		return m_sSessionID;
	}

	public byte[] getBytesIdsData() {
		return m_bGetIdsData;
	}

	public byte[] getBytesStatsData() {
		return m_bGetStatsData;
	}

	public byte[] getBytesStatsEncryptData() {
		return m_bGetStatsEncryptData;
	}

	public byte[] getBytesStatsDecryptData() {
		return m_bGetStatsDecryptData;
	}

	public String getStrLastError() {
		return m_sGetLastError;
	}

	public String getStrLastErrorCode() {
		return m_sGetLastErrorCode;
	}

	public String getStrLastErrorDescription() {
		return m_sGetLastErrorDescription;
	}

	/**
	 * Parses newline-separated key=value text; the key is the part before the first '=' and the
	 * value keeps everything after it, so "dh_session=A1=B" gives key "DH_SESSION" and value
	 * "A1=B". Lines with no '=' or starting with '=' are dropped, a repeated key keeps its last
	 * value, and values are not trimmed, which is why callers trim.
	 */
	public static void buildInfoMap(SortedMap<String, String> sortedMap,
			String strIdsInfo) throws JposException {

		sortedMap.clear();

		String strXX = IngenicoUtility.cleanString(strIdsInfo.trim(),
				0, 10);

		final String strNEW_LINE = "\n";
		final String strIDEQUALS = "=";

		String[] df = strXX.split(strNEW_LINE);

		for (int s = 0; s < df.length; s++) {
			String str = df[s];
			int nIndex = str.indexOf(strIDEQUALS);
			if (nIndex > 0) {
				String strAux = str.substring(0, nIndex);
				String strAux2 = "";
				// A line ending in '=' such as "DH_ENABLED=" stores an empty value rather than
				// being skipped.
				if (nIndex < (str.length() - 1))
					strAux2 = str.substring(nIndex + 1, str.length());

				sortedMap.put(strAux.toUpperCase(), strAux2);
			}
		}
	}

	// m_bGetIdsData is set at this point
	@Override
	public UIAMessageMapper executeGetIds(JposEntry propEntry,
			MessageHandlerClient cliend, MessageHandler msgHandler)
			throws JposException {
		UIAMessageMapper uiaMapper = null;

		try 
		{
			// Sends the fixed 0x0C command and expects one framed reply whose length comes from
			// the parsed header.
			byte[] bytesResponse = msgHandler.sendMyMsg(
					IngenicoConst.ING_CMD_X0C,
					IngenicoConst.ING_CMD_X0C.length);

			uiaMapper = UIAMessageMapper.parseUIAPacket(bytesResponse);

			// The last byte of the packet must equal the CRC of all bytes before it; for a packet
			// length of 20, bytes 0–18 are checked against byte 19.
			if (IngenicoUtility
					.calcCRC(bytesResponse, uiaMapper.getPacketLength() - 1) != bytesResponse[uiaMapper
					.getPacketLength() - 1])
				throw new JposException(JPOS_E_FAILURE, "In-valid CRC");

			// Response 0 stores the payload for buildIDsMap; -16 becomes extended code 212; any
			// other code fetches the last-error fields before they are formatted into the failure.
			switch (uiaMapper.getResponseCode()) {
			case -16:
				int nErrorCode = 212;
				String strError = String
						.format("Diffie-Hellman key exchange failure on the terminal. Failed to retrieve data when executing command 0x%02X",
								Integer.valueOf(12));
				s_Logger.fatal(strError);
				throw new JposException(JposConst.JPOS_E_EXTENDED, nErrorCode,
						strError, null);

			case 0:
				s_Logger.debug("Got Ids data");
				m_bGetIdsData = uiaMapper.getData();
				break;
				
			default:
				// Get Error
				getLastError(propEntry, cliend, msgHandler);
				s_Logger
						.fatal(String
								.format("Error when executing GetIds -x0C in KeyExchange. Error status in package: 0x%02X. Last Error Code: [%s]. Description [%s]",
										uiaMapper.getResponseCode(),
										m_sGetLastErrorCode,
										m_sGetLastErrorDescription));
				throw new JposException(
						JposConst.JPOS_E_FAILURE,
						String
								.format("Error when executing GetIds -x0C in KeyExchange. Error status in package: 0x%02X. Last Error Code: [%s]. Description [%s]",
										uiaMapper.getResponseCode(),
										m_sGetLastErrorCode,
										m_sGetLastErrorDescription));
			}
		} 
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception ex) 
		{
			s_Logger.fatal(String.format(
					"Could not GetIds -x0C in KeyExchange. %s", ex
							.getMessage()), ex);
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, String.format(
					"Could not GetIds -x0C in KeyExchange. %s", ex
							.getMessage()), ex);
		} 
		
		// Returns the parsed packet so a caller can use buildIDsMap(UIAMessageMapper) instead of
		// the stored field.
		return uiaMapper;
	}

	// This will build Map
	public void buildIDsMap(UIAMessageMapper uiaMapper) throws JposException {
		buildMap(this.getIdsInfoMap(), uiaMapper.getData());
	}

	// This will build Map
	@Override
	public void buildIDsMap() throws JposException {
		// Requires a prior successful executeGetIds, since it decodes m_bGetIdsData directly.
		buildMap(this.getIdsInfoMap(), this.m_bGetIdsData);
	}

	public void buildMap(SortedMap<String, String> sortedMap, byte[] bytesData)
			throws JposException {
		// The bytes are decoded with the platform default charset before parsing.
		buildInfoMap(sortedMap, new String(bytesData));
	}

	// m_bGetStatsData or m_bGetStatsEncryptData is set at this point
	public UIAMessageMapper executeGetStats(JposEntry propEntry,
			MessageHandlerClient cliend, MessageHandler msgHandler,
			boolean bEncrpted) throws JposException {

		UIAMessageMapper uiaMapper = null;

		try 
		{
			// Same framing, CRC check and response handling as executeGetIds, but for the 0x0D
			// stats command.
			byte[] bytesResponse = msgHandler.sendMyMsg(
					IngenicoConst.ING_CMD_X0D,
					IngenicoConst.ING_CMD_X0D.length);

			uiaMapper = UIAMessageMapper.parseUIAPacket(bytesResponse);

			if (IngenicoUtility
					.calcCRC(bytesResponse, uiaMapper.getPacketLength() - 1) != bytesResponse[uiaMapper
					.getPacketLength() - 1])
				throw new JposException(JPOS_E_FAILURE, "In-valid CRC");

			switch (uiaMapper.getResponseCode()) {
			case -16:
				int nErrorCode = 212;
				String strError = String
						.format("Diffie-Hellman key exchange failure on the terminal. Failed to retrieve data when executing command 0x%02X",
								Integer.valueOf(13));
				s_Logger.fatal(strError);
				throw new JposException(JposConst.JPOS_E_EXTENDED, nErrorCode,
						strError, null);

			case 0:
				s_Logger.debug("Got Stat data");
				// The flag picks which field receives the payload, so plain and encrypted replies
				// can both be kept for the later comparison.
				if (bEncrpted)
					m_bGetStatsEncryptData = uiaMapper.getData();
				else
					m_bGetStatsData = uiaMapper.getData();
				break;
				
			default:
				
				// Get Error
				getLastError(propEntry, cliend, msgHandler);
				s_Logger
						.fatal(String
								.format("Error when executing GetIds -x0C in KeyExchange. Error status in package: 0x%02X. Last Error Code: [%s]. Description [%s]",
										uiaMapper.getResponseCode(),
										m_sGetLastErrorCode,
										m_sGetLastErrorDescription));
				throw new JposException(
						JposConst.JPOS_E_FAILURE,
						String
								.format("Error when executing GetIds -x0C in KeyExchange. Error status in package: 0x%02X. Last Error Code: [%s]. Description [%s]",
										uiaMapper.getResponseCode(),
										m_sGetLastErrorCode,
										m_sGetLastErrorDescription));
			}
		} 
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception ex) {
			s_Logger.fatal(String.format(
					"Could not GetIds -x0C in KeyExchange. %s", ex
							.getMessage()), ex);
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, String.format(
					"Could not GetIds -x0C in KeyExchange. %s", ex
							.getMessage()), ex);
		}
		
		return uiaMapper;
	}

	public void retrieveAndDecryptGetStats(JposEntry propEntry,
			MessageHandlerClient cliend, MessageHandler msgHandler)
			throws JposException 
			{
		try 
		{
			// Runs before the cipher is initialised, because initialisation uses
			// getBytesTerminalPublicKey.
			performKeyExchangeReceiveV(propEntry, cliend, msgHandler);

			executeGetStats(propEntry, cliend, msgHandler, true);
			s_Logger.debug("Got Stat data encrypted");

			// Debug
			IngenicoUtility.removeSpaces(IngenicoUtility.getMsgBytes_(this
					.getBytesStatsEncryptData(), this
					.getBytesStatsEncryptData().length));

			// The encrypted payload is decrypted only after the encrypted 0x0D read, using the
			// terminal key obtained above.
			this.getKEDiffieHellman().initializedDHCipher(
					getBytesTerminalPublicKey(), 0);
			s_Logger.debug("Initialized DH encryption");

			byte[] bStatsEncryptReceived = getBytesStatsEncryptData();

			byte[] bytesStatsDecryptData = this.getKEDiffieHellman().decrypt(
					bStatsEncryptReceived);

			// Debug
			IngenicoUtility.removeSpaces(IngenicoUtility.getMsgBytes_(
					bStatsEncryptReceived, bStatsEncryptReceived.length));

			// Debug
			IngenicoUtility.removeSpaces(IngenicoUtility.getMsgBytes_(
					bytesStatsDecryptData, bytesStatsDecryptData.length));

			this.setBytesStatsDecryptData(bytesStatsDecryptData);
			s_Logger.debug("Stat data Decrypted");
			s_Logger.debug("Build Map with Decrypted Stat data");
			// Fills the decrypted map that compareGetStatsHashTerminalSerialNumber(String) reads
			// TERM_SERIAL# from.
			this.buildMap(getOdInfoDecryptMap(), getBytesStatsDecryptData());
		} 
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			// HASH Received but with error
			int nEC = 222;
			String strError = String
					.format("Hash Received but with error decoding")
					+ ". "
					+ e.getMessage();
			s_Logger.debug(strError);

			throw new JposException(JposConst.JPOS_E_EXTENDED, nEC, strError,
					null);

		}

	}

	// Should be invoked after retrieveAndDecryptGetStats
	public boolean compareGetStatsFromPlainTextAndFromCipher()
			throws JposException {
		// Just compare terminal Serial Number.
		return compareGetStatsHashTerminalSerialNumber();
	}

	/**
	 * Hashes the ISO-8859-1 bytes of the input, always giving a 20-byte digest.
	 */
	public static byte[] convertToSHA1(String inputData)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest crypt = MessageDigest.getInstance("SHA-1");
		String converted = inputData;
		byte[] sha = crypt.digest(converted.getBytes("iso-8859-1"));
		return sha;
	}

	/**
	 * A 20-byte SHA-1 digest encodes to 28 characters on one line, so no separator is appended; a
	 * 57-byte input would give 76 characters plus the separator.
	 */
	public static String encodeBase64(byte[] sha) {
		String nl = System.lineSeparator();
		String encoded = Base64.getMimeEncoder(76, nl.getBytes()).encodeToString(sha);
		// as before, each full line of 57 bytes ends with a line break, the last one too
		return (sha.length > 0 && sha.length % 57 == 0) ? encoded + nl : encoded;
	}

	/**
	 * The MIME decoder skips line separators, so output of encodeBase64 decodes back to the same
	 * bytes.
	 */
	public static byte[] decodeBase64(String result) throws IOException {
		byte[] decodedBytes = null;
		decodedBytes = Base64.getMimeDecoder().decode(result);
		return decodedBytes;

	}

	/**
	 * Either returns true or throws extended code 218; it never returns false.
	 */
	@Override
	public boolean compareGetStatsHashTerminalSerialNumber(String strTermSN)
			throws JposException {
		boolean bResult = true;
		String strHashTermSn_Received = null;
		String strHashTermSN_Calculated = null;
		try 
		{
			byte[] bEncryptedTermSN;
			try 
			{
				bEncryptedTermSN = convertToSHA1("/*" + strTermSN + "*/");
			} 
			catch (NoSuchAlgorithmException e) 
			{
				// HASH Received but with error
				int nEC = 222;
				String strError = String.format(
						"Hash Received but with error decoding")
						+ ". "
						+ e.getMessage();
				s_Logger.debug(strError);

				throw new JposException(JposConst.JPOS_E_EXTENDED, nEC,
						strError, null);
			} 
			catch (UnsupportedEncodingException e) 
			{
				// HASH Received but with error
				int nEC = 222;
				String strError = String.format(
						"Hash Received but with error decoding")
						+ ". "
						+ e.getMessage();
				s_Logger.debug(strError);

				throw new JposException(JposConst.JPOS_E_EXTENDED, nEC,
						strError, null);
			}

			// Convert byte[] into base 64 and compare
			strHashTermSN_Calculated = encodeBase64(bEncryptedTermSN);
			strHashTermSn_Received = getOdInfoDecryptMap().get(
					"TERM_SERIAL#".toUpperCase());

			// The strings must match exactly, including any line separator added by encodeBase64.
			bResult = strHashTermSN_Calculated != null
					&& strHashTermSn_Received != null
					&& strHashTermSN_Calculated.equals(strHashTermSn_Received);
			if (!bResult) {
				int nErrorCode = 218;
				String strError = String
						.format("Diffie-Hellman key exchange failure on the terminal. Terminal number mismatch, Non encrypted is [%s] while result from encrypted is [%s]",
								strTermSN, strHashTermSn_Received);
				throw new JposException(JposConst.JPOS_E_EXTENDED, nErrorCode,
						strError, null);
			}

		} 
		catch (JposException e) 
		{
			throw e;
		}

		return bResult;
	}

	/**
	 * Reads the plain map, so performKeyExchangeExecuteGetStatToGetNotEncryptedData must have run
	 * first.
	 */
	public boolean compareGetStatsHashTerminalSerialNumber()
			throws JposException {
		String strTermSN = getOdInfoMap().get(
				"TERM_SERIAL#".toUpperCase());
		return compareGetStatsHashTerminalSerialNumber(strTermSN);
	}

	public void performKeyExchangeExecuteGetStatToGetNotEncryptedData(
			JposEntry propEntry, MessageHandlerClient cliend,
			MessageHandler msgHandler)
			throws InvalidAlgorithmParameterException, Exception {

		executeGetStats(propEntry, cliend, msgHandler, false);
		s_Logger.debug("Got Stat data not encrypted");
		this.buildMap(getOdInfoMap(), getBytesStatsData());
	}

	public void performKeyExchange(JposEntry propEntry,
			MessageHandlerClient cliend, MessageHandler msgHandler)
			throws InvalidAlgorithmParameterException, Exception {

		// The plain stats are read before any DH change so the reference serial number comes from
		// the unencrypted reply.
		performKeyExchangeExecuteGetStatToGetNotEncryptedData(propEntry,
				cliend, msgHandler);

		// Seeds are reset and then G, P and U are sent in that order; a failure here propagates
		// without the disable attempt below.
		performKeyExchangeResetDHSeeds();
		performKeyExchangeSendG(propEntry, cliend, msgHandler);
		performKeyExchangeSendP(propEntry, cliend, msgHandler);
		performKeyExchangeSendU(propEntry, cliend, msgHandler);

		// Only a JposException in these three steps triggers the attempt to switch DH off; a
		// failure of that attempt is only logged, and the original exception is rethrown.
		try {
			performKeyExchangeEnableDH_2(propEntry, cliend, msgHandler, true);
			retrieveAndDecryptGetStats(propEntry, cliend, msgHandler);
			compareGetStatsFromPlainTextAndFromCipher();
		} catch (JposException ex) {
			try {
				s_Logger
						.debug("An error occurred during Diffie-Helman Key Exchange. An Attempt to disable Diffie-Helman Key Exchange will be performed. Error: "
								+ ex.getMessage());
				performKeyExchangeEnableDH_2(propEntry, cliend, msgHandler,
						false);
			} catch (Exception e) {
				s_Logger
						.debug("Attempt to disable Diffie-Helman Key Exchange failed. Error: "
								+ e.getMessage());
			}
			throw ex;
		}
	}

	public synchronized void executeKeyExchange_2(JposEntry propEntry,
			MessageHandlerClient cliend, MessageHandler msgHandler)
			throws InvalidAlgorithmParameterException, Exception {

		// The flag stays false if any step throws, and becomes true only after the new session ID
		// is stored.
		setExecuteKeyExchangeFlag(false);
		performKeyExchange(propEntry, cliend, msgHandler);
		// 0x0C is read again because the terminal reports the new DH_SESSION only after the
		// exchange.
		executeGetIds(propEntry, cliend, msgHandler);
		buildIDsMap();
		validateGetIdsDHEntry();
		setSessionID(getIdsInfoMap().get(
				"DH_SESSION".toUpperCase()).trim());
		setExecuteKeyExchangeFlag(true);
	}

	/**
	 * Returns silently only when both keys are present; otherwise code 210 means DH_ENABLED is
	 * missing, 211 means DH_SESSION is missing, and 213 means both are missing.
	 */
	public void validateGetIdsDHEntry() throws JposException {
		boolean bContainsDH_Enabled = getIdsInfoMap().containsKey(
				"DH_ENABLED".toUpperCase());
		boolean bContainsDH_Session = getIdsInfoMap().containsKey(
				"DH_SESSION".toUpperCase());
		if (bContainsDH_Enabled && bContainsDH_Session)
			return;

		int nErrorCode = -1;
		String strError = "";
		if (!bContainsDH_Enabled && bContainsDH_Session) {
			nErrorCode = 210;
			strError = String
					.format("Diffie-Hellman is not available on the terminal. %s is missing on 0x%02X command",
							"DH_ENABLED", Integer.valueOf(12));
		} else if (bContainsDH_Enabled && !bContainsDH_Session) {
			nErrorCode = 211;
			strError = String
					.format("Diffie-Hellman is not available on the terminal. %s is missing on 0x%02X command",
							"DH_SESSION",
							Integer.valueOf(12));
		} else {
			nErrorCode = 213;
			strError = String
					.format("Diffie-Hellman is not available on the terminal. %s and %s are missing on 0x%02X command",
							"DH_ENABLED",
							"DH_SESSION",
							Integer.valueOf(12));
		}

		throw new JposException(JposConst.JPOS_E_EXTENDED, nErrorCode, strError,
				null);
	}

	/**
	 * Returns an empty string when DH_ENABLED is absent; otherwise it returns the trimmed value.
	 */
	@Override
	public String getDHEnabled() throws JposException {
		String strDHEnabled = "";
		if (getIdsInfoMap().containsKey(
				"DH_ENABLED".toUpperCase()))
			strDHEnabled = getIdsInfoMap().get(
					"DH_ENABLED".toUpperCase()).trim();

		return strDHEnabled;
	}

	@Override
	public String getSerialNumber() throws JposException {
		// Null until the plain 0x0D map has been built.
		return getOdInfoMap()
				.get("TERM_SERIAL#".toUpperCase());
	}

	@Override
	public String getSerialNumberDecrypt() throws JposException {
		// Null until retrieveAndDecryptGetStats has built the decrypted map.
		return getOdInfoDecryptMap().get(
				"TERM_SERIAL#".toUpperCase());
	}
}
