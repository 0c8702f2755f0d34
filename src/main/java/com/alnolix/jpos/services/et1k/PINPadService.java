package com.alnolix.jpos.services.et1k;

import com.alnolix.api.jpos.services.IngenicoPINPadService17;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.MessageHandler_Et1k;
import com.alnolix.jpos.services.BasePINPadService;
import com.alnolix.util.IngenicoUtility;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public class PINPadService extends BasePINPadService implements IngenicoPINPadService17, Interface5992Const
                                                                 , Runnable {
   /** Logger . */
   private static Logger s_Logger = Logger.getLogger(PINPadService.class);

   /**
    * Constructs the service for the specified JPOS registry entry.
    * 
    * @param sLogicalName -
    *           the logical device name
    * @param theJposEntry -
    *           the JPOS registry entry
    * @throws JposException
    */
   public PINPadService(final String sLogicalName, final JposEntry theJposEntry)
         throws JposException {

      super(sLogicalName, theJposEntry);
      /*
       * Use the Et1K MessageHandler for this service.
       */
      __m_MessageHandler = new MessageHandler_Et1k(this, theJposEntry);

   }


   /**
    * Gets a readable description of the service.
    * 
    * @return a <code>String</code> describing the service
    */
   @Override
   public String toString() {

      StringBuffer sb = new StringBuffer();

      sb.append("\nHash code: ").append(hashCode());
      sb.append("\nDevice Service Description: ").append(
            __m_sDeviceServiceDescription);
      sb.append("\nDevice Service Version: ").append(
            __m_nDeviceServiceVersion);

      return sb.toString();

   }


   /**
    * Opens the service, sets the initial PIN pad state and marks the
    * service as opened.
    * 
    * @param sLogicalName -
    *           the logical device name
    * @param theJposEventCallBack -
    *           the generic EventCallbacks
    * @throws JposException
    * @see jpos.services.BaseService#open
    */
   @Override
   public synchronized void open(final String sLogicalName,
         final EventCallbacks theJposEventCallBack) throws JposException {

      super.open(sLogicalName, theJposEventCallBack);
      /*
       * Set device initial state
       */
      __m_nPPadSOState = 1;
      if (s_Logger.isDebugEnabled()) {
         s_Logger.debug(__m_sDeviceServiceDescription);
      }
      /*
       * If here without exception, then update the Opened state or
       * exception thrown
       */
      setOpenedStatus(true);
      /*
       * Log device information.
       */
      if (s_Logger.isDebugEnabled()) {
         s_Logger.debug(toString());
      }
   }


   /**
    * This method is used to enable and disable the device.
    * 
    * @param bState - true to enable, false to disable
    * @throws JposException
    */
   public synchronized void setDeviceEnabled(final boolean bState)
         throws JposException {

      if (!getOpen()) {
         s_Logger.fatal("Device is not opened");
         throw new JposException(JposConst.JPOS_E_CLOSED,
               "Device is not opened");
      }

      if (!getClaimed()) {
         s_Logger.fatal("Device is not claimed");
         throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
               "Device is not claimed");
      }

      if (getDeviceEnabled() && bState) {
         s_Logger.debug("PINPad already enabled");
         return;
      }
      __m_bPINEntryEnabled = false;
      __m_nPPadSOState = 1;

      setDeviceEnabledStatus(bState);

   }


   /**
    * This method allows the Electronic Payment application to begin an EFT
    * transaction, clears any previous PIN, and begins processing of EFT
    * transaction and sets up the pin process. For example,
    * to begin the DUKPT PIN algorithm with transaction host 0, you would use
    * <code>beginEFTTransaction ("DUKPT", 0)</code>.
    * 
    * @param sEncType -
    *           PIN pad management system ("M/S" or "DUKPT")
    * @param nKey -
    *           Key index to use for pin algorithm
    * 
    * @exception jpos.JposException
    */
   public void beginEFTTransaction(final String sEncType, final int nKey)
         throws JposException {

      if (!getDeviceEnabled()) {
         throw new JposException(JposConst.JPOS_E_FAILURE,
               "Device is not enabled");
      }

      if (__m_bPINEntryEnabled) {
         throw new JposException(JposConst.JPOS_E_FAILURE, "Device is busy");
      }

      clearInput();

      if ((__m_sAccountNumber.length() < 1)
            || (__m_sAccountNumber.length() > 24)) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL,
               "Account Number invalid");
      }

      if (sEncType.equalsIgnoreCase("M/S")) {
         if ((nKey < 0) || (nKey > 9)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                  "Invalid Transaction Host");
         }
         __m_nCurrentKey = nKey;
      } else if (sEncType.equalsIgnoreCase("DUKPT")) {
         if ((nKey < 0) || (nKey > 4)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                  "Invalid Transaction Host");
         }
         __m_nCurrentKey = nKey;
      } else {
         throw new JposException(JposConst.JPOS_E_ILLEGAL,
               "Invalid PIN Pad Management system");
      }

      if (sEncType.equalsIgnoreCase("M/S") & !__s_bMacEnabled) {
         //check the keys are loaded in case of Ingenico Master Session
         byte[] data = new byte[2];
         data[0] = (byte) 0x38; // key status query
         data[1] = (byte) __m_nCurrentKey;

         byte[] answer = __m_MessageHandler.sendRcvMsg(
               (byte) 0x61, data, 2);
         int nLen = ((answer[1] & 0xff));
         //Verify CRC
         if (IngenicoUtility.calcCRC(answer, (nLen - 1)) != answer[nLen - 1]) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
         }

         if (nLen < 8) {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                  "Failed to retrieve key status");
         }
         //the reported key must match the key selected and its status be 0x33
         if ((answer[5] != (byte) nKey) || (answer[6] != (byte) 0x33)) {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                  "One or both key parts not loaded");
         }
      }

      /*
       * Everything checked OK.
       */
      __m_bBeginEFTTransaction = true;
      __m_sEncryptionType = sEncType;
      __m_nCurrentKey = nKey;
   }


   /**
    * Enables PIN entry using the default PIN screen.
    * 
    * @exception JposException
    */
   public void enablePINEntry() throws JposException {

      if (!getDeviceEnabled()) {
         s_Logger.fatal("Device not enabled");
         throw new JposException(JposConst.JPOS_E_DISABLED,
               "Device is not enabled");
      }
      if (__m_bPINEntryEnabled) {// Already enabled.
         s_Logger.fatal("PIN entry is enabled.");
         throw new JposException(JposConst.JPOS_E_FAILURE,
               "PIN Entry Enabled");
      }
      try {
         s_Logger.debug("Enabling PIN using default PIN screen");
         enablePINEntry(1);
      }      
      catch (JposException excToThrow) {
         s_Logger.fatal("JposException: Could not enable PIN entry using default "
               + "PIN screen", excToThrow);
         throw excToThrow;
      } catch (Exception e) {
         s_Logger.fatal("Exception. Could not enable PIN entry using "
               + "default PIN screen.", e);
         throw (new JposException(JposConst.JPOS_E_FAILURE,
               "Could not enable PIN entry", e));
      }
   }


   /**
    * Enables PIN entry using the given PIN screen. Starts the event threads
    * if they are not running, sends the PIN entry command to the device and
    * sets DataEventEnabled to true.
    * 
    * @param nScreenId - PIN screen (0 - 127)
    * @exception JposException
    */
   public void enablePINEntry(final int nScreenId) throws JposException {

      if (!getDeviceEnabled()) {
         s_Logger.fatal("Device not enabled");
         throw new JposException(JposConst.JPOS_E_DISABLED,
               "Device not enabled");
      }

      if (__m_bPINEntryEnabled) {// Already enabled.
         s_Logger.fatal("PIN entry is enabled.");
         throw new JposException(JposConst.JPOS_E_FAILURE,
               "PIN Entry Enabled");
      }
      
      try {
         if (!is__m_bThreadAlive()) {
            set__m_bIsThreadAlive(true);
            __m_QueueThread = new Thread(this, "TAG_INGENICO_PINPadQueue");
            __m_QueueThread.start();
            
            s_Logger.debug("Start Queue Thread");

            __m_IOThread = new Thread(this, "TAG_INGENICO_PINPadEvents");
            __m_IOThread.start();
            s_Logger.debug("Started IO Thread");
         }

      } catch (Exception e) {
         s_Logger.fatal("Exception at enabledPINEntry", e);
         throw new JposException(JposConst.JPOS_E_FAILURE,
               "Could not enable/disable device", e);
      }

      byte[] cmd = new byte[64]; // Buffer for the
      // command to ET1K.

      int cmdLength = 0; // Number of bytes.
      // Pin selection method.
      int nPinSelMethod = nScreenId;
      if ((__m_nCurrentKey == -1)) {
         throw new JposException(JposConst.JPOS_E_DISABLED,
               "Transaction not started");
      }
      if ((nPinSelMethod < 0) || (nPinSelMethod > 127)) { // Is 0 - 127
         throw new JposException(100,
               "Not a valid PIN Screen");
      }

      // checking for DUKPT
      if (__m_sEncryptionType.equalsIgnoreCase("DUKPT")) {

         if (__m_sAccountNumber.length() > 18) {
            __m_sAccountNumber = __m_sAccountNumber.substring(
                     (__m_sAccountNumber.length()) - 18);// last 18 digits only.
         }
         if (nPinSelMethod == 2) {
            cmd[cmdLength++] = (byte) 0x10;
         }else{
            cmd[cmdLength++] = (byte) 0x70;
         }
         byte[] cardNum = __m_sAccountNumber.getBytes();

         for (int i = 0; i < __m_sAccountNumber.length(); i++) {
            if ((i % 2) == 0) {
               cmd[cmdLength] = (byte) ((cardNum[i] - 0x30) << 4);
            } else {
               cmd[cmdLength++] |= (byte) ((cardNum[i] - 0x30) & 0x0F);
            }
         }

         cardNum = Long.toString((__m_lAmount / 100)).getBytes();   

         // Account number length is even
         if (__m_sAccountNumber.length() % 2 == 0) {

            // Pack in Auth. Amount
            // Amount tag is FD for transaction type 1, else FC
            if (__m_nTransactionType == 1) {
               cmd[cmdLength++] = (byte) 0xFD;
            } else {
               cmd[cmdLength++] = (byte) 0xFC;
            }

            for (int i = 0; i < cardNum.length; i++) {
               if ((i % 2) == 0) {
                  cmd[cmdLength] = (byte) ((cardNum[i] - 0x30) << 4);
               } else {
                  cmd[cmdLength++] |= (byte) ((cardNum[i] - 0x30) & 0x0F);
               }
            }
         }
         // Account number length is odd
         else {
            cmd[cmdLength++] |= 0x0F;
            if (__m_nTransactionType == 1) {
               cmd[cmdLength] = (byte) 0xD0;
            } else {
               cmd[cmdLength] = (byte) 0xC0;
            }
            for (int i = 0; i < cardNum.length; i++) {
               if ((i % 2) != 0) {
                  cmd[cmdLength] = (byte) ((cardNum[i] - 0x30) << 4);
               } else {
                  cmd[cmdLength++] |= (byte) ((cardNum[i] - 0x30) & 0x0F);
               }
            }
         }
         // Checking if Auth. Amt tag ended at byte or not
         if (cardNum.length % 2 == 0) { // If yes, 0xFF followed by PIN Prompt
            // Msg.
            cmd[cmdLength] = (byte) 0xFF;
         } else { // If no, 1 Byte of 0xFF followed by PIN Prompt Msg.
            cmdLength++;
            cmd[cmdLength] = (byte) 0xFF;
         }
         cmdLength++;
      } else if (__m_sEncryptionType.equalsIgnoreCase("M/S")) {
         if (nPinSelMethod == 2) {
            cmd[cmdLength++] = (byte) 0x10;
         } else {
            cmd[cmdLength++] = (byte) 0x20;
         }
         cmd[cmdLength++] = (byte) (__m_nCurrentKey);
         if (__s_bMacEnabled) {
            cmd[cmdLength++] = (byte) 0x0F;
         } else {
            cmd[cmdLength++] = (byte) 0xFF;
         }

         byte[] cardNum = IngenicoUtility.
            getAccntNumBytes(__m_sAccountNumber);

         for (int i = 0; i < cardNum.length;) {
            cmd[cmdLength + i] = cardNum[i];
            i++;
         }
         cmdLength += cardNum.length;
      }
      // PIN Prompt.
      byte[] msg = IngenicoUtility.getCp850Bytes(__m_sPINPrompt);
      for (int i = 0; i < msg.length;) {
         cmd[cmdLength + i] = msg[i];
         i++;
      }
      cmdLength += msg.length;

      if (__s_bMacEnabled) {
         cmd[cmdLength++] = (byte) 0xFF;
         // PIN prompt MAC
         byte[] macKeyIndex = __m_sPINPromptMAC.getBytes();

         for (int i = 0; i < 8;) {
            cmd[cmdLength + i] = macKeyIndex[i];
            i++;
         }
         cmdLength += 8;
         macKeyIndex = null;

         byte[] secureMCAFormat = __m_sFormatSpecifier.getBytes();
         for (int i = 0; i < secureMCAFormat.length;) {
            cmd[cmdLength + i] = secureMCAFormat[i];
            i++;
         }
         cmdLength += secureMCAFormat.length;
         secureMCAFormat = null;

         cmd[cmdLength++] = (byte) 0xFF;
         // Format specifier MAC
         macKeyIndex = __m_sFormatSpecifierMac.getBytes();

         for (int i = 0; i < 8;) {
            cmd[cmdLength + i] = macKeyIndex[i];
            i++;
         }
         cmdLength += 8;
         macKeyIndex = null;

         cmd[cmdLength++] = (byte) nScreenId;
      }

      try {
         byte[] rspnsBt;
         if (__m_sEncryptionType.equalsIgnoreCase("DUKPT")) {
            cmd[cmdLength++] = (byte) (__m_nCurrentKey);
            rspnsBt = __m_MessageHandler.sendRcvMsg((byte) 0x62,
                     cmd, cmdLength);
         } else {
            rspnsBt = __m_MessageHandler.sendRcvMsg((byte) 0x61,
                     cmd, cmdLength);
         }
         s_Logger.debug(IngenicoUtility.getMsgBytes(rspnsBt, rspnsBt
                  .length));
         int nLen = ((rspnsBt[1] & 0xff));

         // Verify CRC
         if (IngenicoUtility.calcCRC(rspnsBt, nLen - 1) != rspnsBt[nLen - 1]) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
         }
         if (rspnsBt[3] != 0) {
            throw new JposException(JposConst.JPOS_E_FAILURE,
            "Device Enable Failure");
         }
         setDataEventEnabled(true);
         setState(JposConst.JPOS_S_BUSY);// Start PIN Entry.
         __m_nPPadSOState = 4;
         __m_bPINEntryEnabled = true;
      } catch (Exception Msgerce) {
         // Device ENABLE Failure
         throw new JposException(JposConst.JPOS_E_FAILURE,
               "Could not enable PIN entry", Msgerce);
      }
   }



   public void run() {

      Thread thisThread = Thread.currentThread();

      while (is__m_bThreadAlive()) {
         Object theEvent = null;
         if (thisThread == __m_QueueThread) {
            try{
               if (getDataEventEnabled() && !getFreezeEvents() ) {
                  theEvent = dequeueEvent();
                  if (theEvent != null) {
                     setDataEventEnabled(false);
                  
                     if ( theEvent instanceof DataEvent) {
                        __m_EventCallbacks.fireDataEvent((DataEvent) theEvent);
                     } else if ( theEvent instanceof byte[]) {
                        __m_nDirectIOCount++;
                        __m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(
                           __m_EventCallbacks.getEventSource(),
                           __m_nDirectIOCount, ((byte[]) theEvent).length, theEvent ));
                        
                     } else {
                        __m_EventCallbacks.fireErrorEvent((ErrorEvent) theEvent);
                     }
                  }
               }
            }catch (JposException je){}
         } else if (thisThread == __m_IOThread) {
            try{
               if (__m_nPPadSOState == 4) {
                  bWaitOnPIN();
               } else if (__m_nPPadSOState == 16) {
                  bWaitOnKeypadData();
               }
            } catch (JposException je) {
               enqueueEvent(
                  new ErrorEvent(
                        __m_EventCallbacks.getEventSource(),
                        JposConst.JPOS_E_FAILURE,
                        0,
                        (__m_nDataCount> 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT ),
                        JposConst.JPOS_ER_CLEAR),
                        3);
               if (__m_nPPadSOState == 16) {
                  __m_bAmountVerified = false;
                  __m_bAmountVerification = true;
                  __m_nPPadSOState = 1;
               }
            }
            
         }

         Sleep(750, s_Logger);
      }
   }


   private boolean bWaitOnKeypadData() throws JposException {

      final byte[] sndTohost = { 0x05, 0x04, (byte) 0x16, (byte) 0x17 };
      byte[] husRsp;

      try {
         husRsp = __m_MessageHandler.sendMyMsg(
                  sndTohost, 4);
         if (husRsp == null) {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                  "Could not verify amount");
         }
         // Check the CRC of the payload.
         int nLen = ((husRsp[1] & 0xff));
         if (IngenicoUtility.calcCRC(husRsp, (nLen - 1)) != husRsp[nLen - 1]) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
         }

         switch(husRsp[3]) {
            case 0:
               if (husRsp[4] == '\u0045') {// verified
                  enqueueEvent(new DataEvent(__m_EventCallbacks
                           .getEventSource(), 0), JposConst.JPOS_EL_OUTPUT);

                  __m_bAmountVerified = true;
                  __m_bAmountVerification = true;
                  __m_nPPadSOState = 1;
                  return true;
               }
               break;

            // Cancel key press
            case (byte) 0xED:
               enqueueEvent(new DataEvent(__m_EventCallbacks
                     .getEventSource(), -1), JposConst.JPOS_EL_OUTPUT);

               __m_bAmountVerified = false;
               __m_bAmountVerification = true;
               __m_nPPadSOState = 1;
               return true;

            // No data ready
            case (byte) 0xF0:
               return false;

            default:
               throw new JposException(JposConst.JPOS_E_FAILURE,
                     "Verify Amount Failed");
         }
      } catch (Throwable throwExcep) {
         throw throwExcep;
      }
      return true;
   }


   /*
    * Description: This method bWaitOnPIN, it waits for Pin Pad data. Return:
    * Returns true if it has completed a state change and false if it needs
    * to wait again.
    */
   private boolean bWaitOnPIN() throws JposException {

      char[] hex = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8',
               '9', 'A', 'B', 'C', 'D', 'E', 'F' };

      final byte[] sndToPrntr = { 0x05, 0x05, (byte) 0x63, (byte) 0x6A,
               (byte) 0x09 };
      byte[] husRsp = __m_MessageHandler.sendMyMsg(sndToPrntr, 5);
      if (husRsp == null){
         throw new JposException(JposConst.JPOS_E_FAILURE, 
                                 "Could not get PIN");
      }
      int nLen = ((husRsp[1] & 0xff));

      //Verify CRC
      if (IngenicoUtility.calcCRC(husRsp, (nLen - 1)) != husRsp[nLen - 1]) {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                  "CRC check failed");
      }

      int msgLen = nLen;
      switch (husRsp[3]) {
         // No data ready
         case (byte) 0xF0:
            return false;
         
         case '\u003B':
         case (byte) 0xED:
            __m_sEncryptedPIN = "";
            __m_sAdditionalSecurityInformation = "";
            setState(JposConst.JPOS_S_IDLE);
            __m_nPPadSOState = 1;
            __m_bPINEntryEnabled = false;
            enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(),
                     2),
                  JposConst.JPOS_EL_OUTPUT);
            return true;
         
         case 0:
            byte[] tmp = new byte[10];
            char[] tmp2 = new char[20];
            
            if (__m_sEncryptionType.equalsIgnoreCase("DUKPT")) { // DUKPT

               if ((husRsp[4] != (byte) 0x71)
                        || (msgLen < 16)) {
                  throw new JposException(JposConst.JPOS_E_FAILURE,
                        "PIN error");
               }

               for (int i = 0; i < 8;) {
                  tmp[i] = husRsp[msgLen - 9 + i];
                  i++;
               }
               for (int i = 0; i < 8; i++) {
                  tmp2[i * 2] = hex[((tmp[i] >> 4) & 0xF)];
                  tmp2[i * 2 + 1] = hex[(tmp[i] & 0xF)];
               }

               __m_sEncryptedPIN = new String(tmp2, 0, 16);

               for (int i = 0; i < msgLen - 15;) {
                  tmp[i] = husRsp[i + 6];
                  i++;
               }
               for (int i = 0; i < 10; i++) {
                  tmp2[i * 2] = hex[((tmp[i] >> 4) & 0xF)];
                  tmp2[i * 2 + 1] = hex[(tmp[i] & 0xF)];
               }

               __m_sAdditionalSecurityInformation = new String(tmp2);
            } else if (__m_sEncryptionType.equalsIgnoreCase("M/S")) { // Master Session
               if ((husRsp[4] != (byte) 0x64))
                {
                  throw new JposException(JposConst.JPOS_E_FAILURE,
                        "PIN error");
               }

               for (int i = 0; i < 8;) {
                  tmp[i] = husRsp[i + 5];
                  i++;
               }
               for (int i = 0; i < 8; i++) {
                  tmp2[i * 2] = hex[((tmp[i] >> 4) & 0xF)];
                  tmp2[i * 2 + 1] = hex[(tmp[i] & 0xF)];
               }

               __m_sEncryptedPIN = new String(tmp2, 0, 16);
               __m_sAdditionalSecurityInformation = null;
            }
            setState(JposConst.JPOS_S_IDLE);
            __m_nPPadSOState = 1;
            __m_nCurrentKey = -1;
            __m_bPINEntryEnabled = false;
            enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(),
                     1),
                  JposConst.JPOS_EL_OUTPUT);
            return true;

         default:
            throw new JposException(JposConst.JPOS_E_FAILURE,
                  "PIN input error");
      }
   }


   /**
    * This method displays the total transaction amount using the standard
    * PIN entry screen layout.
    * 
    * @param nResponse -
    *           Ask of question Tells if there's an amount to verify.
    * @return bAcknowledge: true if ok the amount was verified, false
    *         otherwise
    */
   public boolean verifyAmount(final int nResponse) throws JposException {

      if (!getDeviceEnabled()) {
         throw new JposException(JposConst.JPOS_E_DISABLED,
               "Device is not enabled");
      }

      boolean bUseAltMsg = false;
      byte[] tstAltMsg = new byte[0];

      String tstamt = Long.toString(__m_lAmount);

      if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK")) {
         tstAltMsg = ((String) __m_JposEntry
                  .getPropertyValue("PPAD_MSG_AMOUNTOK"))
                  .getBytes();
         if (tstAltMsg.length > 20) {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                  "Prompt text cannot be greater than twenty");
         }
         bUseAltMsg = true;
      }

      __m_bAmountVerified = false;

      byte[] tstCmd = new byte[tstAltMsg.length + tstamt.length() + 4];
      int cmdcnt = 0;
      tstCmd[cmdcnt++] = '\u0005';
      tstCmd[cmdcnt++] = (byte) tstCmd.length;
      tstCmd[cmdcnt++] = '\u001C';
      tstCmd[cmdcnt++] = (byte) nResponse;
      if (bUseAltMsg) {
         for (int i = 0; i < tstAltMsg.length;) {
            tstCmd[cmdcnt++] = tstAltMsg[i];
            i++;
         }
      }
      tstCmd[cmdcnt++] = (byte) 0xFF;

      byte[] cardNum = tstamt.getBytes();

      for (int i = 0; i < cardNum.length - 2;) {
         tstCmd[cmdcnt++] = cardNum[i];
         i++;
      }
      // add on the checksum
      tstCmd[tstCmd.length - 1] = IngenicoUtility.calcCRC(tstCmd, tstCmd.length - 1);
      byte[] husRsp;
      husRsp = __m_MessageHandler.sendMyMsg(tstCmd, tstCmd.length);
      int nLen = ((husRsp[1] & 0xff));

      // Verify CRC
      if (IngenicoUtility.calcCRC(husRsp, (nLen - 1)) != husRsp[nLen - 1]) {
         throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
      }

      if (husRsp[3] != 0) {
         throw new JposException(JposConst.JPOS_E_FAILURE,
               "Verify Amount Failed");
      }

      __m_nPPadSOState = 16;

      // Wait for the IO thread to change the value
      while (__m_bAmountVerification == false) {
         if (!is__m_bThreadAlive()) {
            __m_nPPadSOState = 1;
            throw new JposException(JposConst.JPOS_E_FAILURE,
                  "Could not verify amount");
         }
         try {
            Thread.sleep(20);
         } catch (InterruptedException excInterrupted) {
            Thread.currentThread().interrupt();
            __m_nPPadSOState = 1;
            throw new JposException(JposConst.JPOS_E_FAILURE,
                  "Could not verify amount", excInterrupted);
         }
      }

      // Set the amount verification to false for the next call to this
      // method
      __m_bAmountVerification = false;
      return __m_bAmountVerified;
   }


   public void computeMAC(final String sdata, final String[] amount)
         throws JposException {

      throw (new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported."));
   }


   /**
    * This method allows the Electronic Payment application end EFT
    * transaction
    * 
    * @exception jpos.JposException
    */
   public void endEFTTransaction(final int nCompletionCode)
         throws JposException {

      if (!getDeviceEnabled()) {
         s_Logger.fatal("Device is not enabled");
         throw new JposException(JposConst.JPOS_E_DISABLED,
               "Device is not enabled");
      }

      if (!__m_bBeginEFTTransaction) {
         s_Logger.fatal("EFT Transaction never started");
         throw new JposException(JposConst.JPOS_E_ILLEGAL,
               "EFTTransaction never started");
      }

      try {
         // Set the state of alive to false.
         set__m_bIsThreadAlive(false);

         __m_IOThread = null;
         __m_QueueThread = null;

      } catch (Exception e) {
         s_Logger.fatal("Exception at endEFTTransaction", e);
         throw new JposException(JposConst.JPOS_E_FAILURE,
               "Could not enable/disable device", e);
      }
      /*
       * Reset the PIN pad state.
       */
      __m_nPPadSOState = 1;

      byte[] husRsp;// hold the response code form the message sent.
      try {
         if (__m_bPINEntryEnabled) {
            byte[] buf = new byte[1];
            if (__m_sEncryptionType.equalsIgnoreCase("DUKPT")) { // DUKPT
               // en/decryption
               buf[0] = (byte) 0x72;
               husRsp = __m_MessageHandler.sendRcvMsg((byte) 0x62,
                        buf, 1);
            } else {// Master Session
               buf[0] = (byte) 0x51;
               husRsp = __m_MessageHandler.sendRcvMsg((byte) 0x61,
                        buf, 1);
            }

            int nLen = ((husRsp[1] & 0xff));

            // Verify CRC
            if (IngenicoUtility.calcCRC(husRsp, (nLen - 1)) != husRsp[nLen - 1]) {
               throw new JposException(JposConst.JPOS_E_FAILURE,
                     "Invalid CRC");
            }
            if (husRsp[3] != 0) {
               throw new JposException(JposConst.JPOS_E_FAILURE,
                     "Device Termination Failure");
            }
         }
      }
      /*
       * Any failure is reported as a JposException
       */
      catch (Exception excToThrow) {
         s_Logger.fatal("Could not end PIN transaction. Get last error."
                  + "  Throw JposException", excToThrow);
         throw (new JposException(JposConst.JPOS_E_FAILURE,
               "Could not end PIN transaction", excToThrow));

      }
      // Changed State to Idle
      __m_nCurrentKey = -1;
      setState(JposConst.JPOS_S_IDLE);
      __m_nPPadSOState = 1;
      __m_bPINEntryEnabled = false;
      __m_bBeginEFTTransaction = false;
   }


   /**
    * Computes the MAC of a message on the device. The message is sent in
    * blocks of at most 200 bytes.
    * 
    * @param kID -
    *           key used to MAC/verify the transaction
    * @param num -
    *           amount offset used to create the MAC'd TXN
    * @param message -
    *           the message to MAC.
    * @return the MAC returned by the device
    * @throws JposException
    *            that occurs during a failure
    */
   public String computeMAC(final int kID, final int num, final String message)
         throws JposException {

      if (!getDeviceEnabled()) {
         throw new JposException(JposConst.JPOS_E_DISABLED,
               "Device is not enabled");
      }

      /*
       * Check MACING enabled
       */
      if (!__s_bMacEnabled) {
         throw new JposException(JposConst.JPOS_E_FAILURE,
               "MACing not enabled");
      }

      byte[] mess = message.getBytes();
      int mlen = mess.length;
      int mptr = 0;
      int cont = 7; // first data byte of the first block
      byte mbn = 0;
      byte[] mcommand;
      StringBuffer sb = new StringBuffer();
      sb.append("KID: ").append(kID);
      sb.append("\nAmount Offset: ").append(num);
      sb.append("\ndata: ").append(message);
      byte[] hsubRsp;// hold the response code form the message sent.
      try {
         mcommand = new byte[208];

         mcommand[0] = 0x05;
         mcommand[2] = 0x1A;

         mcommand[4] = (byte) kID;

         // amount offset, low byte first
         if (num > 255) {
            mcommand[5] = (byte) num;
            mcommand[6] = (byte) (num >> 8);
         } else {
            mcommand[5] = (byte) num;
            mcommand[6] = 0;
         }

         while (mlen > mptr) // still data to send?
         {
            int c = 0; // bytes in this block
            mcommand[3] = mbn;
            mbn++;

            // beware, the last block may be smaller

            int rem = mlen - mptr; // remaining

            for (int d = 0; d < rem; d++) {
               mcommand[cont + d] = mess[mptr++];
               c++;
               if (c >= 200) {
                  break;
               }
            }

            mcommand[1] = (byte) (c + cont + 1);
            mcommand[cont + c] = IngenicoUtility.calcCRC(mcommand, cont
                     + c);

            byte[] husRsp;// hold the response code form the message sent.

            husRsp = __m_MessageHandler.sendMyMsg(mcommand,
                     cont + c + 1);
            int nLen = ((husRsp[1] & 0xff));

            // Verify CRC
            if (IngenicoUtility.calcCRC(husRsp, (nLen - 1)) != husRsp[nLen - 1]) {
               throw new JposException(JposConst.JPOS_E_FAILURE,
                     "Invalid CRC");
            }
            if (husRsp[3] != 0) {
               throw new JposException(JposConst.JPOS_E_FAILURE,
                     "Transaction MAC could not be processed");
            }

            if ((mcommand[1] & 255) < 200) {
               break;
            }

            // next block's data begins on the 4th byte
            cont = 4;

         }

         // ---------------------------
         mcommand[1] = 5;
         mcommand[3] = mbn;
         mcommand[4] = IngenicoUtility.calcCRC(mcommand, 4);

         hsubRsp = __m_MessageHandler.sendMyMsg(mcommand, 5);
         int nLen = ((hsubRsp[1] & 0xff));

         // Verify CRC
         if (IngenicoUtility.calcCRC(hsubRsp, (nLen - 1)) != hsubRsp[nLen - 1]) {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                  "In-valid CRC");
         }

         if (hsubRsp[3] != 0) {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                  "Transaction MAC could not be processed");
         }
      } catch (Exception e) {
         throw new JposException(JposConst.JPOS_E_FAILURE,
               "Transaction MAC could not be processed", e);

      }

      return new String(hsubRsp, 4, 8);
   }


   /**
    * Returns true if the MAC Matched and false if no MAC match.
    * 
    * @param kID -
    *           key used to MAC/verify the transaction
    * @param message -
    *           the message to MAC verify
    * @param MAC -
    *           the MAC to verify
    * @throws JposException
    *            that occurs during a failure
    */

   public boolean verifyMAC(final int kID, final String message,
         final String MAC) throws JposException {

      if (!getDeviceEnabled()) {
         throw new JposException(JposConst.JPOS_E_DISABLED,
               "Device is not enabled");
      }

      /*
       * Check MACING enabled
       */
      if (!__s_bMacEnabled) {
         throw new JposException(JposConst.JPOS_E_FAILURE,
               "Device is not enabled");
      }
      byte[] mac = MAC.getBytes();
      int mlen = mac.length;
      int mptr = 0;
      int cont = 14; // first data byte of the first block
      byte[] dmessage = message.getBytes();
      byte mbn = 0;
      byte[] mcommand;
      byte[] hsubRsp;// hold the response code form the message sent.

      try {
         // ----------------------------

         mcommand = new byte[215];

         mcommand[0] = 0x05;
         mcommand[2] = 0x1B;

         // MAC key
         mcommand[4] = 1;
         mcommand[5] = (byte) kID;

         for (int e = 0; e < dmessage.length; e++) {
            mcommand[6 + e] = dmessage[e];
         }

         // loop through sending data to MAC
         while (mlen > mptr) // still data to send?
         {
            int c = 0; // bytes in this block
            mcommand[3] = mbn;
            mbn++;

            // beware, the last block may be smaller

            int rem = mlen - mptr; // remaining

            for (int d = 0; d < rem; d++) {
               mcommand[cont + d] = mac[mptr++];
               c++;
               if (c >= 200) {
                  break;
               }
            }

            mcommand[1] = (byte) (c + cont + 1);
            mcommand[cont + c] = IngenicoUtility.calcCRC(mcommand, cont
                     + c);

            byte[] husRsp;// hold the response code form the message sent.

            husRsp = __m_MessageHandler.sendMyMsg(mcommand,
                     cont + c + 1);
            int nLen = ((husRsp[1] & 0xff));

            // Verify CRC
            if (IngenicoUtility.calcCRC(husRsp, (nLen - 1)) != husRsp[nLen - 1]) {
               throw new JposException(JposConst.JPOS_E_FAILURE,
                     "Invalid CRC");
            }

            if (husRsp[3] != 0) {
               throw new JposException(JposConst.JPOS_E_FAILURE,
                     "ICK Form download failed (Block ");
            }

            if ((mcommand[1] & 255) < 200) {
               break;
            }

            // next block's data begins on the 4th byte
            cont = 4;

         }

         // ---------------------------
         mcommand[1] = 5;
         mcommand[3] = mbn;
         mcommand[4] = IngenicoUtility.calcCRC(mcommand, 4);

         hsubRsp = __m_MessageHandler.sendMyMsg(mcommand, 5);
         int nLen = ((hsubRsp[1] & 0xff));

         // Verify CRC
         if (IngenicoUtility.calcCRC(hsubRsp, (nLen - 1)) != hsubRsp[nLen - 1]) {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                  "Invalid CRC");
         }
         //no match
         if (hsubRsp[3] != 0) {
            return false;
         }

      } catch (Exception E) {
         throw new JposException(JposConst.JPOS_E_FAILURE,
               "Transaction MAC could not be processed");
      }
      if (hsubRsp[3] == 0) {
         return true;
      }
      return false;
   }


   /**
    * Method updateKey: Send a work key encryption and updates the
    * usedKeys. Return: non
    * 
    * @param nKeyNum
    *           - Number of the key (a # between 0 and 8).
    * @param sKey -
    *           Key in hex format.
    * @exception jpos.JposException
    */
   public void updateKey(final int nKeyNum, final String sKey)
         throws JposException {

      if (!__m_bBeginEFTTransaction) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL,
               "Can not update key before beginEFTTransaction is called");
      }

      // Check the length.
      int keyLength = sKey.length();
      byte[] strBytes = new byte[keyLength + 4];

      // Device enabled?
      if (!getDeviceEnabled()) {
         throw new JposException(JposConst.JPOS_E_DISABLED,
               "Device is not enabled");
      }

      // Check for device busy to throw exception
      if (getState() != JposConst.JPOS_S_IDLE) {
         throw new JposException(JposConst.JPOS_E_FAILURE, "Device in use");
      }
      // Change the state.
      setState(JposConst.JPOS_S_IDLE);

      // Check the key number.
      if ((nKeyNum < 0) || (nKeyNum > 8)) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL,
               "Invalid Key Index");
      }

      // Check the length.
      if ((keyLength != 16) && (keyLength != 32)) {
         throw new JposException(JposConst.JPOS_E_ILLEGAL,
               "Invalid Working Key Length");
      }

      // Check that the key is all hex.
      for (int nCnt = 0; nCnt < keyLength; nCnt++) {
         if (IngenicoUtility.isHex(sKey.charAt(nCnt)) == -1) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                  "Invalid Working Key");
         }
      }

      strBytes[0] = (byte) 0x30;
      strBytes[1] = (byte) nKeyNum;
      strBytes[2] = 4;
      int nCurIndex = 3;
      byte[] tmpstr = new byte[keyLength];

      // Convert the hex string to a byte string.
      int nCnt = 0;
      for (nCnt = 0; nCnt < keyLength; nCnt++) {
         if (Character.isDigit(sKey.charAt(nCnt)) == true) {
            tmpstr[nCnt] = (byte) ((byte) sKey.charAt(nCnt) - (byte) '0');
         } else {
            tmpstr[nCnt] = (byte) ((byte) sKey.charAt(nCnt) - (byte) 'A' + 10);
         }
         tmpstr[nCnt] &= 0x0F;
      }

      for (nCnt = 0; nCnt < keyLength; nCnt += 2) {
         strBytes[nCurIndex++] = (byte) ((tmpstr[nCnt] << 4) | tmpstr[nCnt + 1]);
      }
      strBytes[nCurIndex++] = 1;

      //Send message to device.
      byte[] husRsp = __m_MessageHandler.sendRcvMsg((byte) 0x61,
               strBytes, nCurIndex);
      int nLen = husRsp[1] & 0xff;
      /* Check the checksum. */
      if (IngenicoUtility.calcCRC(husRsp, (nLen - 1)) != husRsp[nLen - 1]) {
         throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
      }

      if (husRsp[3] != JposConst.JPOS_SUCCESS) {
         throw new JposException(JposConst.JPOS_E_FAILURE,
               "Device Key Failure");
      }
   }
}
