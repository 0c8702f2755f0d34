package com.alnolix.jpos.services.telium;

import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.KeyExchangeConnect;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.util.SortedMap;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
* <b>Description:</b> This class implements the Diffie - Hellman Key Exchange Services.
*/
public class KeyExchangeConnect_Telium extends KeyExchangeConnect implements UIAConst, JposConst
{
  /**
  * Device information map obtained from the message handler
  */
  private SortedMap<String, String>  __m_oSoftwareInfoMap = null;

  /**
  * Create context for logging
  */
  private static Logger s_Logger = Logger.getLogger(KeyExchangeConnect_Telium.class);

  /**
   * Hexadecimal digit characters
   */
  protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

  /**
   * To hex string. Converts the byte[] to a String object that represents the hexadecimal
   * value of the original code.
   * @param bytes
   */
  public static String bytesToHex(byte[] bytes) {
      // Each byte becomes two uppercase hex digits, high nibble first, so the result is always
      // twice the input length; for example 0x0A, 0xFF gives "0AFF".
      char[] hexChars = new char[bytes.length * 2];
      for ( int j = 0; j < bytes.length; j++ ) {
          // Masking with 0xFF turns a negative byte into 0..255, so the shift and the mask each
          // yield an index from 0 to 15.
          int v = bytes[j] & 0xFF;
          hexChars[j * 2] = hexArray[v >>> 4];
          hexChars[j * 2 + 1] = hexArray[v & 0x0F];
      }
      return new String(hexChars);
  }

 /**
  * Method setExecuteKeyExchangeFlag
  * @param pi_bKeyExchangeFlag
  */
  public void setExecuteKeyExchangeFlag(boolean pi_bKeyExchangeFlag)
  {
    m_bExecuteKeyExchangeFlag=pi_bKeyExchangeFlag;
  }

 /**************************************************************************************************
 * <b>Description:</b> This method is called to carry out the Telium Key Exchange,
 * unless the device has already been configured by another control.
 * @param pi_oEntry - the JposEntry object
 * @param pi_oContextObj - Context object
 * @param pi_oMessageHandler - message handler so we can invoke it's various functions.
 * @throws JposException  in case of error
 ***************************************************************************************************/
  public synchronized void executeKeyExchange(JposEntry pi_oEntry, MessageHandlerClient pi_oContextObj, MessageHandler pi_oMessageHandler)
    throws JposException
  {
    s_Logger.debug("execute key exchange");

    // The client is registered before the flag check, so a control that finds the exchange already
    // done is still added as a client.
    addClient(pi_oContextObj);

    // Once one control has finished the exchange, later calls return here and never run it again.
    if(isExecuteKeyExchangeFlag())
    {
      s_Logger.debug("physic device has already been configured by other controls");
      return;
    }
    // The flag stays false while the exchange runs; if performKeyExchange throws, it is never set
    // to true, so the next call tries again.
    setExecuteKeyExchangeFlag(false); //Assume key exchange has not finished

    performKeyExchange(pi_oEntry, pi_oContextObj, pi_oMessageHandler);

    setExecuteKeyExchangeFlag(true); //Now assume key exchange has finished
  }

  @Override
  public UIAMessageMapper performKeyExchangeSend(JposEntry pi_oEntry, MessageHandlerClient pi_oContextObj, MessageHandler pi_oMessageHandler, BigInteger pi_oKETerminalMixingValue, byte pi_bFunction) throws InvalidAlgorithmParameterException, Exception
  {
    // BigInteger.toByteArray is two's complement, so a leading zero sign byte can make the array
    // one byte longer than the cipher length.
    byte[] bTerminalMixValueB = pi_oKETerminalMixingValue.toByteArray();

    int iCipherLength = getKEDiffieHellman().getByteLength();

    // This keeps only the low iCipherLength bytes and drops any leading sign byte. For example, a
    // 129-byte array with a 128-byte cipher length starts at index 1. The last argument is the
    // last index, bTerminalMixValueB.length-1.
    byte[] bConvertedIntArray = IngenicoUtility.subArray(bTerminalMixValueB, (bTerminalMixValueB.length-iCipherLength > 0) ?
            bTerminalMixValueB.length-iCipherLength:0, bTerminalMixValueB.length-1);
    // A shorter array is left-padded with zero bytes up to the cipher length.
    if(bConvertedIntArray.length < iCipherLength)
    {
      byte[] bPadded = new byte[iCipherLength];
      System.arraycopy(bConvertedIntArray, 0, bPadded, iCipherLength - bConvertedIntArray.length, bConvertedIntArray.length);
      bConvertedIntArray = bPadded;
    }
    String sTerminalMiXValueB = bytesToHex(bConvertedIntArray);

    s_Logger.debug(sTerminalMiXValueB.length() + " : " + sTerminalMiXValueB);
    // The value goes to the device as ASCII hex text rather than raw bytes, so it is twice the
    // cipher length in characters.
    return sendParam(pi_oEntry, pi_oContextObj, pi_oMessageHandler, (byte) -89, pi_bFunction, sTerminalMiXValueB.getBytes("US-ASCII"));
  }

  @Override
  public byte[] performKeyExchangeReceiveV(JposEntry pi_oEntry, MessageHandlerClient pi_oContextObj, MessageHandler pi_oMessageHandler)
          throws InvalidAlgorithmParameterException, Exception
  {
    // The terminal answers with hex text, which is decoded back to bytes here before its length is
    // checked against the cipher length.
    byte[] bResponse = performKeyExchangeReceived(pi_oEntry, pi_oContextObj, pi_oMessageHandler, (byte) 4);
    byte[] bConvertedIntArray = IngenicoUtility.hexStringToByteArray(new String(bResponse));
    performKeyExchangeValidateDataLength((byte) 4, bConvertedIntArray, getKEDiffieHellman().getByteLength());
    setBytesTerminalPublicKey(bConvertedIntArray);
    return bConvertedIntArray;
  }

  @Override
  public synchronized byte[] decrypt(byte[] pi_oDataToDecrypt) throws JposException
  {
    // Null or empty input returns null without calling the cipher.
    if(pi_oDataToDecrypt==null || pi_oDataToDecrypt.length==0)
      return null;

    // Decryption works on 16-byte blocks; input shorter than one block is rejected.
    int realLength = pi_oDataToDecrypt.length/16;
    if(realLength==0) //length of the input data is less than 16 bytes.
      throw new JposException(JPOS_E_FAILURE, "Input data for decrypt is invalid");

    if(pi_oDataToDecrypt.length%16!=0)
    {
      s_Logger.warn("the input data before decrypt is not multiply 16 byte block");
      int extraBytesLength = pi_oDataToDecrypt.length%16;

      // drop the trailing bytes that do not fill a whole 16 byte block
      s_Logger.warn("truncate the last " + extraBytesLength + " bytes just in case");
      // Only whole 16-byte blocks are passed on; for example, 37 bytes becomes indexes 0..31, that
      // is 32 bytes. The last argument is the last index kept.
      pi_oDataToDecrypt = IngenicoUtility.subArray(pi_oDataToDecrypt, 0, pi_oDataToDecrypt.length-extraBytesLength-1);
    }

    byte[] bRawBytes = super.decrypt(pi_oDataToDecrypt);

    // A null result from the base class is turned into a failure, so callers never receive null
    // for non-empty input.
    if (bRawBytes == null)
    {
      throw new JposException(JPOS_E_FAILURE, "Decrypt data error");
    }
    else
    {
      return bRawBytes;
    }
  }

  /**
   * perform the complete steps of Diffie-Helman Key Exchange
   * @param pi_oEntry
   * @param pi_oContextObj
   * @param pi_oMessageHandler
   * @throws JposException
   */
  public void performKeyExchange(JposEntry pi_oEntry, MessageHandlerClient pi_oContextObj, MessageHandler pi_oMessageHandler)
      throws JposException
  {
    UIAMessageMapper oResponse = null;

    try
    {
      s_Logger.debug("rest DH Seeds");
      // The seeds are reset first so that the G, P and U values sent next belong to a fresh
      // exchange.
      performKeyExchangeResetDHSeeds();

      s_Logger.debug("Set G Param");
      oResponse = performKeyExchangeSendG( pi_oEntry, pi_oContextObj, pi_oMessageHandler);
      // Each step must return response code 0 before the next parameter is sent; any other code
      // aborts, and the catch below tries to disable DH.
      if(oResponse.getResponseCode()!=0)
        throw new JposException(JPOS_E_FAILURE, "Set G Param failed");

      s_Logger.debug("Set P Param");
      oResponse = performKeyExchangeSendP( pi_oEntry, pi_oContextObj, pi_oMessageHandler);
      if(oResponse.getResponseCode()!=0)
        throw new JposException(JPOS_E_FAILURE, "Set P Param failed");

      s_Logger.debug("Set U Param");
      oResponse = performKeyExchangeSendU( pi_oEntry, pi_oContextObj, pi_oMessageHandler);
      if(oResponse.getResponseCode()!=0)
        throw new JposException(JPOS_E_FAILURE, "Set U Param failed");

      s_Logger.debug("Enable DH");
      oResponse = performKeyExchangeEnableDH_2(pi_oEntry, pi_oContextObj, pi_oMessageHandler, true);
      if(oResponse.getResponseCode()!=0)
        throw new JposException(JPOS_E_FAILURE, "Enable DH failed");

      //Now receive V value from UIA
      s_Logger.debug("Get Public key from UIA");
      performKeyExchangeReceiveV( pi_oEntry, pi_oContextObj, pi_oMessageHandler);

      // The cipher can only be built after V, the terminal public key, has been received and
      // stored by performKeyExchangeReceiveV.
      getKEDiffieHellman().initializedDHCipher(getBytesTerminalPublicKey(), 1);

      //Ensure the key exchange is correct
      String testString = "Ingenico takes you Beyond Payment";
      s_Logger.debug("Test string: " + testString);
      byte[] dataIn = testString.getBytes();
      getKEDiffieHellman().getEncryptCipher().getIV();

      // This round trip checks that both sides derived the same key; the terminal's answer must
      // decrypt under the new cipher.
      oResponse = sendParam(pi_oEntry, pi_oContextObj, pi_oMessageHandler, (byte) -89, (byte) 7, encrypt(dataIn));

      /**
       * If the test response cannot be decrypted, the test is sent once more
       * with another string and its response decrypted again.
       */
      byte[] response;
      // If the first decrypt fails, a second test string is sent once; a failure on that second
      // try goes to the catch blocks below.
      try{
        response = decrypt(oResponse.getData());
        String returnData = new String(response);
        s_Logger.debug("Result string: " + returnData);
      }catch(Exception e)
      {
        s_Logger.debug("try it again to make sure encryption does work");
        dataIn = ("Hello " + "Ingenico").getBytes();
        oResponse = sendParam(pi_oEntry, pi_oContextObj, pi_oMessageHandler, (byte) -89, (byte) 7, encrypt(dataIn));
        response = decrypt(oResponse.getData());
      }

    }catch(JposException e)
    {
      try{
        s_Logger.debug("An error occurred during Diffie-Helman Key Exchange. An Attempt to disable Diffie-Helman Key Exchange will be performed. Error: " + e.getMessage());

        //Sleep for 500ms
        Thread.sleep(500);
        performKeyExchangeEnableDH_2(pi_oEntry, pi_oContextObj, pi_oMessageHandler, false);
      }catch(Exception ex)
      {
        s_Logger.debug("Attempt to disable Diffie-Helman Key Exchange failed. Error: " + ex.getMessage());
      }

      // On any failure the client registered in executeKeyExchange is removed again.
      removeClient(pi_oContextObj);
      throw e;
    }
    catch(Exception e)
    {
      removeClient(pi_oContextObj);
      // Any other exception is wrapped as JPOS_E_FAILURE and keeps only its message.
      throw new JposException(JPOS_E_FAILURE, e.getMessage());
    }
  }


  /**
   * Get information from device
   */
  @Override
  public UIAMessageMapper executeGetIds(JposEntry pi_oEntry, MessageHandlerClient pi_oContextObj, MessageHandler pi_oMessageHandler) throws JposException
  {
    // Only the handler's device info map is cached here; this method always returns null.
    __m_oSoftwareInfoMap = pi_oMessageHandler.getDeviceInfoMap();

    return null;
  }


  /**
   * No IDs map is built for Telium; this only logs.
   * @throws JposException if error occurs
   */
  @Override
  public void buildIDsMap() throws JposException
  {
    s_Logger.debug("no need to build health status map");
  }

  /**
   * Gets the status of Diffie-Helmen Key Exchange
   * @return the status of Diffie-Helmen Key Exchange
   * @throws JposException
   */
  @Override
  public String getDHEnabled() throws JposException
  {
    // When no info map has been read yet, or it has no "DH" entry, DH is reported as "0".
    if(__m_oSoftwareInfoMap==null || !__m_oSoftwareInfoMap.containsKey("DH"))
    {
      return "0";
    }
    return __m_oSoftwareInfoMap.get("DH");
  }


  public String getSerialNumber() throws JposException
  {
    return null;
  }

  public String getSerialNumberDecrypt() throws JposException
  {
    return null;
  }

  public boolean compareGetStatsHashTerminalSerialNumber(String pi_oTerminalSerialNumber) throws JposException
  {
    return false;
  }
}
