package com.alnolix.jpos.services.i6k;

import com.alnolix.api.jpos.IngenicoPINPadConst;
import com.alnolix.api.jpos.services.IngenicoPINPadService17;
import com.alnolix.form.ICGForm;
import com.alnolix.jpos.IngenicoConst;
import com.alnolix.jpos.MessageHandler_I6k;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.BasePINPadService;
import com.alnolix.jpos.services.KeyExchangeManager;
import com.alnolix.util.IngenicoUtility;

import java.io.File;
import java.util.Iterator;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * PINPad service for Ingenico i6k devices.
 */
public class PINPadService extends BasePINPadService
	implements IngenicoPINPadService17, UIAConst, IngenicoPINPadConst,
	Runnable
{

	/**
	 * DUKPT key number extracted from the config file. Initialized to
	 * -1 (no DUKPT number). If present, it overrides the key index
	 * passed in beginEFTTransaction.
	 */
	private int m_nDUKPTkeyslot = -1;

	/**
	 * MasterSession key number extracted from config file.
	 * Initialized to -1 (no MasterSession number). If present, it overrides the key index passed in beginEFTTransaction
	*/
    private int m_nMSkeyslot = -1;

    /**
     * Mac key number extracted from the config file. Initialized to
     * -1. If present, this is the key used for computing and verifying MACs.
     */

    private int m_nMACkeyslot = -1;

    private String m_sPinEncryptionSystem ="";
	/**
	 * Flag to indicate that we are going to get the PIN using a Display File
	 */
	private boolean m_bUsePinEntryForm;

	/**
	 * Name of the PIN Entry Form
	 */
	public static final String s_sPinEntryForm = "pinentry";

	/**
	 * Flag to indicate that forms are not downloaded before use.
	 */
	private boolean m_bOptimize;

	/**
	 * Internal error locus
	 * <p>
	 * 0 ....... unused
	 * </p><p>
	 * 10 ...... communication error
	 * </p>
	 */
	private int m_nErrorLocus;

	/**
	 * Main Logger instance for the PINPad Service
	 */
	private static Logger s_Logger = Logger.getLogger( PINPadService.class );

	/**
	 * Constructor for the PINPad Service
	 * @param Name Logical Name for the Ingenico device - from jpos.xml
	 * @param JposEntry JposEntry associated with logical name - from jpos.xml
	 * @exception JposException Constructor overrides super constructor
	 * which can throw an exception
	 */
	public PINPadService( String Name, JposEntry JposEntry ) throws JposException
	{
		super( Name, JposEntry );
		// create an instance specific of the service specific MessageHandler
		this.__m_MessageHandler = new MessageHandler_I6k( this, JposEntry );
	}


	/**
	 * Retrieve the description for this Service Instance
	 * @return String Description of Ingenico Service
	 */

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "\nHash code: " ).append( this.hashCode() );
		sb.append( "\nDevice Service Description: " ).append
			(__m_sDeviceServiceDescription);
		sb.append ("\nDevice Service Version: ").append
			(__m_nDeviceServiceVersion);
		return sb.toString();
    }


	/**
	 * Opens the service class and initialize device specific properties
	 * @param Request ProgID (e.g. "IngenicoPP0") for the device being
	 * opened by the application
	 * @param EventCallback Object with events that can be fired by the
	 * device
	 * @exception JposException On error
	 */
	synchronized public void open( String Request, EventCallbacks EventCallback )
		throws JposException

	{
		// passed up to read incomming callbacks
		super.open( Request, EventCallback );

		// reset error locus on open
		m_nErrorLocus = 0;

	  	// check if pinentry property exists
	  	this.m_bUsePinEntryForm = false;
		// "pinentry" names the PIN entry form file; a name that is not empty turns the form on.
		if (( __m_JposEntry.hasPropertyWithName("pinentry"))
			 &&  ((String)__m_JposEntry.getPropertyValue("pinentry")).
				length() > 0) {
			this.m_bUsePinEntryForm = true;
		}

		this.m_bOptimize = false;
		if (__m_JposEntry.hasPropertyWithName("optimize")) {
			if ( ((Boolean) __m_JposEntry.getPropertyValue("optimize")).booleanValue()) {
				this.m_bOptimize = true;
				s_Logger.debug("Property optimize is set to true" );
			}
		}

		// Sets the configuration information

		// PIN Managment system is set on a beginEFTTransaction call
		if (__m_JposEntry.hasPropertyWithName("dukptPin"))	{
			// A configured slot replaces the key index the application passes to
			// beginEFTTransaction for DUKPT. -1 means no slot is configured.
			m_nDUKPTkeyslot = ( (Integer)__m_JposEntry.getPropertyValue("dukptPin")).intValue();
		}
		if (__m_JposEntry.hasPropertyWithName("msPin"))	{
			this.m_nMSkeyslot = ((Integer)__m_JposEntry.getPropertyValue("msPin")).intValue();
		}

		// The encryption system is read after the PIN slots and before the MAC slot.
		// beginEFTTransaction relies on it through getPinEncryptionSystem.
		this.readPinEncryptionSystem();
		if (__m_JposEntry.hasPropertyWithName("msMac"))	{
			this.m_nMACkeyslot = ((Integer)__m_JposEntry.getPropertyValue("msMac")).intValue();
		}

		// start the key exchange
		KeyExchangeManager.startKeyExchange(__m_JposEntry, this,__m_MessageHandler);

		// Set the S.O. State
		__m_nPPadSOState = 1;

		// State 1 is the initialised state, and the I/O thread polls the terminal only while in
		// this state.
		setOpenedStatus(true);

		// show device status at info level
		if (s_Logger.isInfoEnabled()) {
			// get last response status message
			String sStatus = __m_MessageHandler.getLastError();
			if( sStatus == null ) {
				sStatus = "Could not get last error";
			}
			s_Logger.info(sStatus);
		}

		// do not disply information in run mode
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(toString());
		}

	}



    /**
     * To enable or disable the device. Enabling starts the event queue
     * and I/O threads, disabling stops them.
     * @param newDeviceEnabled Boolean value of the enabled property to set
     * @exception JposException on error
     */
	synchronized public void setDeviceEnabled (boolean newDeviceEnabled)
		throws JposException
	{
		if( getOpen() == false ) {
			s_Logger.fatal( "Device is not opened" );
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		// if the app is claiming exclusive use of the device
		if( getClaimed() == false ) {
			s_Logger.fatal( "Device is not claimed" );
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

		// if this is a late attempt to enable the device
		if( getDeviceEnabled() == true && newDeviceEnabled == true ) {
			// return w/ out throwing an exception
			s_Logger.debug ("PINPad already enabled");
			return;
		}

		// reset the current PIN entry state
		this.__m_bPINEntryEnabled = false;
		try {
			if( newDeviceEnabled ) {
				if( is__m_bThreadAlive() == false ) {
					// enable event thread
					set__m_bIsThreadAlive(true);
					// Initialize Main Thread for processing events into the event queue
					this.__m_QueueThread = new Thread( this, "TAG_INGENICO_PINPadQueue" );
					// start Queue Thread if enabled
					this.__m_QueueThread.start();
					s_Logger.debug ("Start Queue Thread");
					// Initialize and start the input thread
					this.__m_IOThread = new Thread( this, "TAG_INGENICO_PINPadEvents" );
					this.__m_IOThread.start();
					s_Logger.debug ("Started IO Thread");
				}
			} else {
				// stop Input Thread
				set__m_bIsThreadAlive(false);
				// clean up threads
				this.__m_IOThread = null;
				this.__m_QueueThread = null;
			}
		} catch( Exception ex ) {
			if( newDeviceEnabled ) {
				s_Logger.fatal( "Could not enable device", ex );
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not enable/disable device", ex);
			} else {
				s_Logger.fatal( "Could not disable device", ex );
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not enable/disable device", ex);
			}
		}

		this.__m_nPPadSOState = 1;

		// set the DeviceEnabled on logical device
		this.setDeviceEnabledStatus( newDeviceEnabled );

	}


	/**
	 * This method prepares the PINPad for the EFT transaction.
	 * The encryption system configured for the PINPad (DUKPT, M/S or RSA)
	 * overrides the encryption type supplied by the application. EMVPIN
	 * can always be set at beginEFTTransaction call.
	 * Before calling this method the device must be enabled.
	 * @param sEncryptionType Encryption type of the subsequent PIN entry:
	 * DUKPT, M/S, EMVPIN or RSA. If null, the configured system is used.
	 * @param iKeyIndex Key slot to use. For DUKPT and M/S it is used only
	 * when no key slot is configured in jpos.xml and must be between 0 and 9.
	 * @exception JposException Cannot begin EFT transaction
	 */
	public void beginEFTTransaction (String sEncryptionType, int iKeyIndex)
		throws JposException
	{
		// if the app provide null EncryptionType
		// the service get PIN encyrption system from the
		// configuration file.

		String sEncryptionSys = sEncryptionType == null ?
								getPinEncryptionSystem():sEncryptionType;

		if ( getDeviceEnabled() == false )
		{
			throw new JposException(JposConst.JPOS_E_FAILURE,
			"Device is not enabled");
		}

		// Can not carry out this function while the device enabled
		// and a PIN entry is in progress
		if (this.__m_bPINEntryEnabled == true)
		{
			s_Logger.fatal( "Can not carry out this function while PIN entry is enabled" );
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is busy");
		}


		if ( sEncryptionType == null) {
				s_Logger.warn(String.format("Configure Encryption is %s and supplied Encryption is null", getPinEncryptionSystem() ));
		}

		// Check the encryption system defined in the configuration file.
		// The encryption system defined in the configuration  file
		// overrides the application definition.
		if (getPinEncryptionSystem().equalsIgnoreCase("DUKPT")
		   ||getPinEncryptionSystem().equalsIgnoreCase("M/S")
		   || getPinEncryptionSystem().equalsIgnoreCase("RSA"))
		{
			if ( sEncryptionType != null) {
				// now lets check EMVPIN can always be sent
				if (sEncryptionType.equalsIgnoreCase("EMVPIN")) {
					// sEncryptionSys equals sEncryptionType here because the type is not null, so
					// EMVPIN is kept.
					this.__m_sEncryptionType = sEncryptionSys;
				}
				// now lets check that the supplied type equals the configured type
				else if (getPinEncryptionSystem().equalsIgnoreCase(sEncryptionSys)) {
					this.__m_sEncryptionType = sEncryptionType;
					s_Logger.warn(String.format("Configure Encryption is %s and supplied Encryption is %s", getPinEncryptionSystem(), sEncryptionSys ));
				}
				// otherwise the configured type is used
				else {
					this.__m_sEncryptionType = getPinEncryptionSystem();
				}
			}
			else {
				this.__m_sEncryptionType = getPinEncryptionSystem();
			}
		}
		else {
			this.__m_sEncryptionType = sEncryptionSys;
		}

		if( s_Logger.isDebugEnabled() ) {
			s_Logger.debug( this.__m_sEncryptionType == null ? "PINPadSystem is NULL" : this.__m_sEncryptionType );
			s_Logger.debug( "Key index: " + iKeyIndex );
		}

		// The input is cleared before the account number is validated. The check below must see
		// the number set for this transaction.
		clearInput();

		// the account number must have 1 to 24 digits, except for RSA
		if (this.__m_sEncryptionType.equalsIgnoreCase("RSA") != true) {
			// The account number must have 1 to 24 characters for all types except RSA.
			if (this.__m_sAccountNumber.length() < 1 || this.__m_sAccountNumber.length() > 24)
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Account Number invalid");
			}
		}

		if (this.__m_sEncryptionType.equalsIgnoreCase("M/S")) {
			// If the application has a PIN Key defined in the msPin entry,
			// it must be the one used. If not, the iKeyIndex must have a value
			// between 0 - 9 which are MS Key slots
			if ((iKeyIndex < 0) || (iKeyIndex > 9)) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Transaction Host");
			}
			if (this.m_nMSkeyslot == -1) {
				__m_nCurrentKey = iKeyIndex;
			} else {
				// use msPin
				__m_nCurrentKey = this.m_nMSkeyslot;
			}
		} else if (this.__m_sEncryptionType.equalsIgnoreCase("DUKPT")) {
			// If the application has a PIN Key defined in the dukptPin entry,
			// it must be the one used. If not, the iKeyIndex must have a value
			// between 0 - 9
			if ((iKeyIndex < 0) || (iKeyIndex > 9)) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Transaction Host");
			}
			if (this.m_nDUKPTkeyslot == -1) {
				__m_nCurrentKey = iKeyIndex;
			} else {
				// use dukptPin
				__m_nCurrentKey = this.m_nDUKPTkeyslot;
			}

		} else if (this.__m_sEncryptionType.equalsIgnoreCase("RSA")) {
			__m_nCurrentKey = iKeyIndex;
		} else if (this.__m_sEncryptionType.equalsIgnoreCase("EMVPIN")) {
			__m_nCurrentKey = iKeyIndex;
		} else {
			s_Logger.fatal( "Invalid PIN Management system" );
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
				"Invalid PIN Pad Management system");
		}

		// download the PIN entry form and its images
		if( this.m_bUsePinEntryForm && !this.m_bOptimize) {
			if( !(__m_JposEntry.hasPropertyWithName("ConfigPath")) ||
				!(__m_JposEntry.hasPropertyWithName("pinentry")) ) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Configuration entry error");
			}
			StringBuffer sbFileName = new StringBuffer();
			sbFileName.append( (String)__m_JposEntry.getPropertyValue("ConfigPath") );
			sbFileName.append( (String)__m_JposEntry.getPropertyValue("pinentry") );
			File fForm = new File( sbFileName.toString() );
			ICGForm Form = new ICGForm();
			try {
				downloadFile(fForm);
				Form.vReadData( fForm );
			} catch (Exception ex) {
				s_Logger.fatal("Exception", ex);
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not download pinentry.icg");
			}

			Iterator itImageFile = Form.getImgFileSet().iterator();
			while( itImageFile.hasNext() ) {
				File fBitmap = new File( (String)itImageFile.next() );
				// An image that is not found is looked up again under the form path.
				if( !fBitmap.exists() ) {
					fBitmap = new File( __m_sFormPath + fBitmap.getPath() );
				}
				try {
					downloadFile(fBitmap);
				} catch( Exception ex ) {
					s_Logger.fatal("Could not download file", ex);
					throw new JposException(JposConst.JPOS_E_FAILURE, "Could not download file", ex);
				}

			}
		}

		// This flag gates computeMAC, verifyMAC and endEFTTransaction.
		this.__m_bBeginEFTTransaction = true;

		// The key chosen above is chosen again here with the same rules, so for RSA and EMVPIN the
		// raw index is used.
		if (this.__m_sEncryptionType.equalsIgnoreCase("DUKPT") && (this.m_nDUKPTkeyslot != -1)) {
				__m_nCurrentKey = this.m_nDUKPTkeyslot;
		}
		else if (this.__m_sEncryptionType.equalsIgnoreCase("M/S") && (this.m_nMSkeyslot != -1)) {
				__m_nCurrentKey = this.m_nMSkeyslot;
		}
		else {
		  __m_nCurrentKey = iKeyIndex;
		}
		s_Logger.debug(__m_bBeginEFTTransaction ? "__m_bBeginEFTTransaction == true":"__m_bBeginEFTTransaction == false");
	}


	/**
	 * The enablePINEntry method enables the entry (by the cardholder) of a PIN through
	 * the keypad using the default PIN screen. DeviceEnabled property must be TRUE
	 * before enablePINEntry is called. At the completion of the PIN entry, the
	 * DataEvent event occurs.
	 * @throws JposException
	 */
	public void enablePINEntry() throws JposException
	{
		 // device must be enabled
		if (getDeviceEnabled() == false) {
			s_Logger.fatal("Device not enabled");
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// PIN entry must not be enabled
		if( this.__m_bPINEntryEnabled == true ) {
			s_Logger.fatal( "PIN entry is enabled." );
			throw new JposException(JposConst.JPOS_E_FAILURE, "PIN Entry Enabled");
		}
		try
		{
			s_Logger.debug("Enabling PIN using default PIN screen");
			// Field 1 stands for the default PIN screen.
			enablePINEntry( 1 );
		}
		catch (JposException ex)
		{
			s_Logger.fatal("JposException: Could not enable PIN entry using default PIN screen", ex);
			throw ex;
		}
		catch (Exception ex)
		{
			s_Logger.fatal("Exception. Could not enable PIN entry using default PIN screen.", ex);
			throw new JposException( JposConst.JPOS_E_FAILURE, "Could not enable PIN entry" , ex);
		}
		s_Logger.debug(__m_bBeginEFTTransaction ? "enbl__m_bBeginEFTTransaction == true":"enbl__m_bBeginEFTTransaction == false");
	}


	/**
	 * Sends the PIN entry request to the device for the encryption type
	 * selected in beginEFTTransaction. On success the service is busy and the
	 * I/O thread waits for the PIN; the result is reported by a DataEvent or
	 * an ErrorEvent.
	 * @param iPINInputField PIN input field
	 * @throws JposException
	 */

	public void enablePINEntry (int iPINInputField) throws JposException
	{

		// device must be enabled
		if(getDeviceEnabled() == false) {
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// The account bytes are computed even for EMVPIN, where they are not sent.
		byte [] sAccountNumber_uinBytes = IngenicoUtility.getAccntNumBytes(this.__m_sAccountNumber);
		// mark last occurance of '^' is end of the data area
		int iPrompt_end = this.__m_sPINPrompt.lastIndexOf('^');
		// get prompt string and convert to unicode.
		byte[] bPrompt_unicode = IngenicoUtility.getUniCapt32Bytes(__m_sPINPrompt);

		byte[] arrCMD ;

		// only for EMVPIN, the account number field will be ignored.
		if (this.__m_sEncryptionType.equals("EMVPIN")) {
			// now initialize the application command buffer
			arrCMD = new byte[bPrompt_unicode.length + (__s_bMacEnabled ? 9 : 0)];
		}
		else {
			// now initialize the application command buffer
			arrCMD = new byte[sAccountNumber_uinBytes.length + bPrompt_unicode.length + 2 + (__s_bMacEnabled ? 9 : 0)];
		}

		/* The following shows the byte order for the PIN Entry command string
		   (the EMVPIN command consists of only the prompt string):

			command ............. 0x70 for DUKPT, 0x20 for M/S
			key ID
			account number
			prompt .............. unicode prompt, its last '^' replaced by 0xFF
		 */


		int nBufInd = 0;

		if (this.__m_sEncryptionType.equalsIgnoreCase("RSA") != true) {
			// -1 means no transaction key is set; it is reset to -1 after a completed PIN entry
			// and by endEFTTransaction.
			if (this.__m_nCurrentKey == -1) {
				throw new JposException(JposConst.JPOS_E_DISABLED, "Transaction not started");
			}

			if (this.__m_sEncryptionType.equalsIgnoreCase("EMVPIN") != true) {
				//command
				arrCMD[nBufInd++] = (
					this.__m_sEncryptionType.equalsIgnoreCase("DUKPT")
					?(byte) 0x70
					: (byte) 0x20);
				//key id
				arrCMD[nBufInd++] = (byte) this.__m_nCurrentKey;

				for ( int x = 0; x < sAccountNumber_uinBytes.length; x++)
				{
					arrCMD[nBufInd ++] = sAccountNumber_uinBytes[x];
				}
			}

			// append prompt
			for (int x=0; x < bPrompt_unicode.length; x++) {
			    arrCMD[nBufInd++] = bPrompt_unicode[x];
			    // The prompt byte whose index equals the position of the last '^' in the string is
			    // replaced by 0xFF. The byte index and the character index only line up for a
			    // one-byte-per-character encoding.
			    if ((iPrompt_end != -1) && (iPrompt_end == x)) {
				arrCMD[nBufInd - 1] = (byte) 0xff; // mark the end of the prompt
			    }
			}


			// Now looks if we need to add the message autentication code blocks
			if (__s_bMacEnabled) {

			    // 0xFF separates the prompt from the 8 initial MAC bytes. These 9 bytes are
			    // counted in the buffer size computed above.
			    arrCMD[nBufInd++] = (byte) 0xff;

			    //put eight bytes of initial values for MAC result at the end
			    byte[] sInitMAC= this.__m_sPINPromptMAC.getBytes();
			    for (int x=0; x < 8; x++) {
				  arrCMD[nBufInd++] = sInitMAC[x];
			    }
			}
		}
		else {

			StringBuffer sRSAinfo = new StringBuffer();
			sRSAinfo.append("RSA_ENCRYPT=").append(1);
			// For RSA the command buffer stays empty. The device is told to encrypt through an
			// application variable, and the prompt is sent as a separate 0x15 message.
			this.updateAppVars(new String(sRSAinfo));
		}  // End else

		boolean bReportPrinterCommError = false;
		byte[] rx = arrCMD;

		try	{

			if (this.__m_sEncryptionType.equalsIgnoreCase("EMVPIN")) {
				rx = this.__m_MessageHandler.sendRcvMsg((byte) 0xA5, arrCMD, nBufInd);
			}
			else if (this.__m_sEncryptionType.equalsIgnoreCase("DUKPT")) {
				// send message for PIN entry
				rx = this.__m_MessageHandler.sendRcvMsg((byte) 0x62, arrCMD, nBufInd);
			} else if (this.__m_sEncryptionType.equalsIgnoreCase("RSA")) {
				StringBuffer szCaptionDataBuffer = new StringBuffer();
				if (this.__m_sPINPrompt.equals("") == true) {
					s_Logger.debug("Prompt Property is empty");
					// A no-break space stands in for an empty prompt, so the device always gets a
					// caption.
					szCaptionDataBuffer.append("\u00A0"); // Blank prompt
				} else {
					szCaptionDataBuffer.append(this.__m_sPINPrompt);
					if (this.__m_bMacEnabled == true) {
						// Append a blank char to enable MAC.
						szCaptionDataBuffer.append("\u00A0");
						szCaptionDataBuffer.append(this.__m_sPINPromptMAC);
					}
				}

				byte[] arrUinBytes = IngenicoUtility
					.getUniCapt32Bytes(szCaptionDataBuffer.toString());

				rx = this.__m_MessageHandler.sendRcvMsg((byte) 0x15,
					 arrUinBytes, arrUinBytes.length);
			}
			else {

				rx = this.__m_MessageHandler.sendRcvMsg((byte) 0x61, arrCMD, nBufInd);
			}
			// Byte 1 of the response is its total length including the trailing check byte, so the
			// check covers bytes 0 to length-2 and is compared with the byte at length-1. For
			// example, a length byte of 6 means bytes 0..4 are checked against rx[5].
			int uiaMsgLen = (rx[1] & 0xFF);

			if (IngenicoUtility.calcCRC(rx, (uiaMsgLen - 1)) != rx[uiaMsgLen - 1]) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			}

			// 18 is UIA_RC_VERIF_FAIL
			if (rx[3] == 18) {
				bReportPrinterCommError = true;
				s_Logger.fatal("Error status from device: UIA_RC_VERIF_FAIL. Could not enable DUKPT");
				throw new JposException(JposConst.JPOS_E_FAILURE, "PIN entry enable Failure: UIA_RC_VERIF_FAIL");
			}

			// check that we got UIA response OK back
			if (rx[3] != 0) {
				bReportPrinterCommError = true;
				s_Logger.fatal("Error status from device. Could not enable PIN");
				throw new JposException(JposConst.JPOS_E_FAILURE, "PIN entry enable Failure");
			}

			// successful transfer of PIN Prompt,
			// the I/O thread now waits for the PIN entry
			this.setState(JposConst.JPOS_S_BUSY);
			// State 4 makes the I/O thread poll for the PIN instead of the terminal.
			this.__m_nPPadSOState = 4;
			this.__m_bPINEntryEnabled = true;
		} catch (Exception ex) {
			s_Logger.fatal( "Could not enable PIN Entry. Get last error.  Throw JposException", ex );
			// Get the last error, log it, and re-throw the exception.
			String sStatus = "Could not enable pin entry.";
			if( bReportPrinterCommError == true ) {
				s_Logger.fatal( "Getting last error from device" );
				try {
					sStatus = this.__m_MessageHandler.getLastError();
					s_Logger.fatal( sStatus == null ? "Could not get last error" : sStatus );
				} catch (Exception sstex) {
					s_Logger.fatal( "Could not get last error", sstex );
				}
			}
	        // rx still refers to the request buffer when sendRcvMsg threw before returning, so
	        // rx[3] here can be a byte of the outgoing command rather than a device status.
	        if (rx[3] == 18) {
				throw new JposException( JposConst.JPOS_E_EXTENDED, 200 + 2, sStatus, ex );
			}

        throw new JposException(JposConst.JPOS_E_FAILURE, sStatus, ex);


		}
	}

	/**
	 * Handles thread events detected.
	 */
	public void run() {

		// throw the active thread object into a catch all
		Thread thTemp = Thread.currentThread();

		// keep looping forever - or until the event flag is turned to false
		while( is__m_bThreadAlive() ) {

			// One run() serves both threads. The queue thread delivers events to the application,
			// and the I/O thread polls the device.
			if( thTemp == this.__m_QueueThread ) {
				try {
					// if events are enabled event
					// check to see if the queue is empty
					if( getDataEventEnabled() == true && getFreezeEvents() == false ) {
						Object object = dequeueEvent();
						if( object != null ) {
							// Data events are turned off before each delivery, so the application
							// must enable them again to get the next event.
							setDataEventEnabled( false );
							if( object instanceof DataEvent ) {
								s_Logger.debug( "Firing DataEvent" );
								__m_EventCallbacks.fireDataEvent( (DataEvent) object );
							} else if( object instanceof byte[] ) {
								s_Logger.debug( "Firing Direc__m_IOThread event" );
								// increment the direct i/o object counter
								this.__m_nDirectIOCount++;
								// fire the event
								this.__m_EventCallbacks.fireDirectIOEvent(
									new DirectIOEvent( this.__m_EventCallbacks.getEventSource(),
														this.__m_nDirectIOCount,
														((byte[])object).length,
														(Object)object )
								);
							} else {
								s_Logger.debug( "Firing ErrorEvent" );
								__m_EventCallbacks.fireErrorEvent( (ErrorEvent) object );
							}
						}
					}
				} catch( JposException jposex ) {
					s_Logger.fatal( "Caught JposException in Queue Thread", jposex );
				} catch( Exception ex ) {
					s_Logger.fatal( "Caught Exception in QUEUE Thread", ex );
				}
			} else if( thTemp == this.__m_IOThread ) {
				// process the response/events from the device
				// this routine routes events from the hardware
				// to the event queue.
				try {
					// what state are we in?
					if( this.__m_nPPadSOState == 4) {
						// wait on PIN completion/timeout
						bWaitOnPIN();
					} else if (this.__m_nPPadSOState == 16) {
						bWaitOnKeypadData();
					} else {
						// The terminal is polled only when the device is idle and power
						// notification is enabled.
						if( PowerNotify() == JposConst.JPOS_PN_ENABLED ) {
							executePollTerminal(this);
						}

					}
				} catch (JposException jex) {
					s_Logger.fatal("Caught JposException in IO Thread" , jex);
					// Locus 10 marks a communication failure, set when the message handler reports
					// a read or write error. Otherwise, the locus depends on whether data is
					// already queued.
					enqueueEvent(new ErrorEvent(this.__m_EventCallbacks.getEventSource(),
					JposConst.JPOS_E_FAILURE, 0, (this.m_nErrorLocus == 10) ? 10 : (this.__m_nDataCount > 0) ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR), 3);
				}
			}

			// sleep for 750
			Sleep( 750, s_Logger );
		}
	}

	/**
	 * Polls the device for the key pressed on the amount verification form.
	 * @exception JposException
	 */
	private void bWaitOnKeypadData() throws JposException {
		UIAMessageMapper msg_rx;
		byte[] rx ;
		boolean bDone = false;

		msg_rx = null;
		// init key data vector
		this.getPollDataVector().clear();

		try {
			while (!bDone) {
				rx = this.__m_MessageHandler.sendMyMsg(UIA_MSG_X16, UIA_MSG_X16.length);

				// should at least get a status and a crc
				IngenicoUtility.validateLength(rx, 5, JposConst.JPOS_E_FAILURE, "Could not get PIN", s_Logger);

				msg_rx = UIAMessageMapper.parseUIAPacket(rx);
				this.getPollDataVector().add(msg_rx);

				msg_rx.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);

				msg_rx.getData();

				// -128 (0x80) means more data follows, and -16 ends the wait without an event. -14
				// is a timeout, and 0 means done; any other code is an error.
				if (msg_rx.getResponseCode() == -128){
					// continue polling
				}
				else if (msg_rx.getResponseCode() == -16) {
					bDone = true;
				}
				else if (msg_rx.getResponseCode() == -14){
					bDone = true;
				}
				else if (msg_rx.getResponseCode() != 0) {
					s_Logger.fatal("Error status from device.  JposException thrown");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Failure Reading key Data on PIN Input");
				}
				else  {
					bDone = true;
				}

			} // while not done getting UIA messages


			byte[] data = null;
			for (int i = 0; i < this.getPollDataVector().size(); i++) {
				msg_rx = (UIAMessageMapper) this.getPollDataVector().elementAt(i);
				// The data from every polled fragment is joined in order before it is decrypted.
				data = IngenicoUtility.append(data, msg_rx.getData());
			}

			byte[] EncData = KeyExchangeManager.decrypt(__m_JposEntry,this,__m_MessageHandler,data);
			// Without key exchange, decrypt gives null. The single status byte at index 4 of the
			// last response is used instead.
			if (EncData == null) {
				EncData = new byte[1];
				EncData[0] = msg_rx.getInput()[4];
			}
			switch ( msg_rx.getResponseCode() ) {
				case -16:
					return;
				case 0:
					// 0x3A and 0x3B are the keys for rejecting and accepting the amount, reported
					// as data events 3 and 4.
					if (EncData[0] == 0x3a) {
						// amount not verified
						this.enqueueEvent( new DataEvent(
								this.__m_EventCallbacks.getEventSource(),
								3),
								1 );
						this.__m_bAmountVerified = false;
						this.__m_bAmountVerification = true;
						this.__m_nPPadSOState = 1;
					}
					else if (EncData[0] ==0x3b) {
						// amount verified
						this.enqueueEvent( new DataEvent(
								this.__m_EventCallbacks.getEventSource(),
								4),
								1 );
						this.__m_bAmountVerified = true;
						this.__m_bAmountVerification = true;
						this.__m_nPPadSOState = 1;
					}
					this.__m_nPPadSOState = 1;
					break;
				default:
					break;
			}

			// This exception is reached when the wait ends without a key, such as on a timeout.
			// The catch below returns to state 1 and passes the failure on, so run() sends an
			// error event.
			if (msg_rx.getResponseCode() != 0) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Verify Amount Failed");
			}


		} catch (Exception ex) {
			this.getLastError();

			if ("Could not receive message from device".equalsIgnoreCase(ex.getMessage()) || "Could not write message to port".equalsIgnoreCase(ex.getMessage())) {
				m_nErrorLocus = 10;
			}
			this.__m_nPPadSOState = 1;
			throw new JposException(JposConst.JPOS_E_FAILURE, "Verify Amount Failed", ex);
		}

	}


	/**
	 * Polls the device for the entered PIN and fires the resulting event.
	 * @exception JposException
	 */
  private boolean bWaitOnPIN() throws JposException{
		UIAMessageMapper msg_rx;
		byte[] rx = null;
		boolean bDone = false;
		byte[] msg_tx = IngenicoConst.ING_SO_POLL_KEYED_DATA;

		msg_rx=null;
		// init key data vector
		this.getPollDataVector().clear();

		try {
			while (!bDone){
				rx = this.__m_MessageHandler.sendMyMsg(msg_tx, msg_tx.length);
				// should at least get a status and a crc
				IngenicoUtility.validateLength(rx, 5, JposConst.JPOS_E_FAILURE, "Could not get PIN", s_Logger);
				msg_rx = UIAMessageMapper.parseUIAPacket(rx);
				this.getPollDataVector().add(msg_rx);
				// claculate and compare crc

				msg_rx.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);

				msg_rx.getData();

				if (msg_rx.getResponseCode() == -128 ) {
					// A -128 code keeps polling without a pause, and each fragment's data is kept
					// for joining.
					continue;
				}
				else {
					if (msg_rx.getResponseCode() == -16) {
						// -16 leaves the PIN wait without an event. The state stays 4, so the I/O
						// thread polls again on its next pass.
						return false;
					}
					else if (msg_rx.getResponseCode() == -14) {
						bDone = true;
					}
					else if (msg_rx.getResponseCode() != 0) {
						s_Logger.fatal("Error status from device.  JposException thrown");
						throw new JposException(JposConst.JPOS_E_FAILURE, "Failure Reading Data on PIN Input");
					}
				else  {
					bDone = true;  // Got a good response code
				}
				}

			} // while not done getting UIA messages

			byte[] data2 = null;
			for (int i = 0; i < this.getPollDataVector().size(); i++) {
				msg_rx = (UIAMessageMapper) this.getPollDataVector().elementAt(i);
				data2 = IngenicoUtility.append(data2, msg_rx.getData());
			}

			byte[] EncData = KeyExchangeManager.decrypt(__m_JposEntry,this,__m_MessageHandler,data2);
			if (EncData == null) {
				EncData = new byte[1];
				EncData[0] = msg_rx.getInput()[4];
			}

			if (this.__m_sEncryptionType.equalsIgnoreCase("EMVPIN") != true) {
				switch ( msg_rx.getResponseCode() ) {
					case 0 :
						if (KeyExchangeManager.IsImplementKeyEchange(__m_JposEntry) && (KeyExchangeManager.hasKeyExchangeConnect(__m_JposEntry,this))) {
							// got cancelled by user
							if (msg_rx.getPacketLength() >= 6 && ((EncData[0] == 0x3b) || (EncData[0] == 0x3d))) {
								// flush the encrypted PIN block
								this.__m_sEncryptedPIN= "";
								this.__m_sAdditionalSecurityInformation="";

								this.setState(JposConst.JPOS_S_IDLE);
								// set the S.O. State back to initialized - for power_notify
								this.__m_nPPadSOState = 1;
								// beginEFTTranaction must be done to re-enable the S.O. state
								this.__m_bPINEntryEnabled = false;
								// fire data event Cancelled
								this.enqueueEvent( new DataEvent(this.__m_EventCallbacks.getEventSource(), 2), 1 );
								s_Logger.info("PIN entry cancelled by user");
								return true;
							}
						}
						else if ((msg_rx.getPacketLength() == 6) && ((EncData[0] == 0x3b) || (EncData[0] == 0x3d))) {
							// got cancelled by user
							// flush the encrypted PIN block
							this.__m_sEncryptedPIN= "";
							this.__m_sAdditionalSecurityInformation="";

							this.setState(JposConst.JPOS_S_IDLE);
							// set the S.O. State back to initialized - for power_notify
							this.__m_nPPadSOState = 1;
							// beginEFTTranaction must be done to re-enable the S.O. state
							this.__m_bPINEntryEnabled = false;
							// fire data event Cancelled
							this.enqueueEvent( new DataEvent(this.__m_EventCallbacks.getEventSource(), 2), 1 );
							s_Logger.info("PIN entry cancelled by user");
							return true;
						}
					if (this.__m_sEncryptionType.equalsIgnoreCase("DUKPT")) {
						// The DUKPT result must hold 16 hex characters of PIN block followed by 20
						// of key serial data, 36 bytes in all.
						if ((EncData == null) || (EncData.length < 36)) {
								int datalen = (EncData == null) ? 0 : EncData.length;
								// flush the encrypted PIN block
								this.__m_sEncryptedPIN= "";
								this.__m_sAdditionalSecurityInformation="";

								this.setState(JposConst.JPOS_S_IDLE);
							// set the S.O. State back to initialized - for power_notify
							this.__m_nPPadSOState = 1;
							// beginEFTTranaction must be done to re-enable the S.O. state
							this.__m_bPINEntryEnabled = false;

							// fire error event input complete and clear
							this.enqueueEvent(new ErrorEvent(this.__m_EventCallbacks.getEventSource(), 300, datalen,
								(this.getDataCount() > 0)? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
								JposConst.JPOS_ER_CLEAR), 3);

							s_Logger.fatal("PIN input error status. Data length is " + ((EncData == null) ? "0" : String.valueOf(EncData.length)));
							return true;
						}


						// get first 16 bytes(ASCII),
						// each byte is representation of a hex digit
						this.__m_sEncryptedPIN = new String(EncData, 0, 16);
						// get next 20 bytes(ASCII),
						// each byte is representation of a hex digit
						this.__m_sAdditionalSecurityInformation = new String(EncData, 16, 20);
					} else if (this.__m_sEncryptionType.equalsIgnoreCase("M/S")) {
						// An M/S result needs only the 16-character PIN block.
						if ((EncData == null) || (EncData.length < 16)) {
								int datalen = (EncData == null) ? 0 : EncData.length;
								// flush the encrypted PIN block
								this.__m_sEncryptedPIN= "";
								this.__m_sAdditionalSecurityInformation="";

								this.setState(JposConst.JPOS_S_IDLE);
							// set the S.O. State back to initialized - for power_notify
							this.__m_nPPadSOState = 1;
							// beginEFTTranaction must be done to re-enable the S.O. state
							this.__m_bPINEntryEnabled = false;
							// fire error event input complete and clear
							this.enqueueEvent(new ErrorEvent(this.__m_EventCallbacks.getEventSource(), 300, datalen,
								(this.getDataCount() > 0)? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
								JposConst.JPOS_ER_CLEAR), 3);

							s_Logger.fatal("PIN input error status. Data length is " + ((EncData == null) ? "0" : String.valueOf(EncData.length)));
							return true;
						}
						this.__m_sEncryptedPIN = new String(EncData, 0, 16);
						this.__m_sAdditionalSecurityInformation = "";
					} else if (this.__m_sEncryptionType.equalsIgnoreCase("RSA")) {
						// RSA output is binary, so it is passed to the application in Base64.
						this.__m_sEncryptedPIN = KeyExchangeConnect_i6k.encodeBase64(EncData);
						this.__m_sAdditionalSecurityInformation = "";
					}
					// enablePINEntry received good response so we fall out as Idle
					// and fire DataEvent
					this.setState(JposConst.JPOS_S_IDLE);
					// set the S.O. State back to initialized - for power_notify
					this.__m_nPPadSOState = 1;
					// key slot returns -1
					this.__m_nCurrentKey = -1;
					// beginEFTTranaction must be done to re-enable the S.O. state
					this.__m_bPINEntryEnabled = false;
					if (this.__m_sEncryptionType.equalsIgnoreCase("RSA")) {
						 // fire data event with RSA encrypted data
						 this.enqueueEvent(new DataEvent(this.__m_EventCallbacks.getEventSource(),
							 5), 1);
					}
					else {
						// fire data event Success
						this.enqueueEvent(new DataEvent(this.__m_EventCallbacks.getEventSource(),
							 1), 1);
					}
					return true;

				case -14:
					// flush the encrypted PIN block
					this.__m_sEncryptedPIN= "";
					this.__m_sAdditionalSecurityInformation="";

					this.setState(JposConst.JPOS_S_IDLE);
					// set the S.O. State back to initialized - for power_notify
					this.__m_nPPadSOState = 1;
					// beginEFTTranaction must be done to re-enable the S.O. state
					this.__m_bPINEntryEnabled = false;
					 this.enqueueEvent( new ErrorEvent(
						 this.__m_EventCallbacks.getEventSource(),
						 JposConst.JPOS_E_TIMEOUT, 0,
						 (this.getDataCount() > 0) ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
						 JposConst.JPOS_ER_CLEAR), 3
					 );
					s_Logger.warn("PIN entry timeout");
					return true;

				default:
					s_Logger.fatal("PIN input error status");
					throw new JposException(JposConst.JPOS_E_FAILURE, "PIN input error");
			}   // end switch (msg_rx.getResponseCode())
		}

		else {     // Chip processing
			switch (msg_rx.getResponseCode()) {
				case 0:
					// For EMVPIN, a 6-byte packet carries a one-byte status that is passed on as
					// the data event status. A 7-byte packet carries a two-byte error, low byte
					// first; for example, EncData {0x01, 0x02} gives 0x0201.
					if  (msg_rx.getPacketLength() == 6) {
						          // enablePINEntry received good response
								  // so we hang IDLE and fire DataEvent
								  this.__m_sEncryptedPIN= "";
								this.__m_sAdditionalSecurityInformation="";

								this.setState(JposConst.JPOS_S_IDLE);
								// set the S.O. State back to initialized - for power_notify
								this.__m_nPPadSOState = 1;

								// beginEFTTranaction must be done to re-enable the S.O. state
								this.__m_bPINEntryEnabled = false;
								// fire data event with the status byte of the response
								this.enqueueEvent(new DataEvent(this.__m_EventCallbacks.getEventSource(),
									rx[4]), 1);
								s_Logger.info("Offline PIN entry 6.");
						   return true;
					}
					else if  (msg_rx.getPacketLength() == 7) {
							// copy status held in 2 bytes
							int ppinpadstatus = ((EncData[1] & 0xFF)<<8) | (EncData[0] & 0xFF );

							  this.__m_sEncryptedPIN= "";
							this.__m_sAdditionalSecurityInformation="";

							this.setState(JposConst.JPOS_S_IDLE);
							// set the S.O. State back to initialized - for power_notify
							this.__m_nPPadSOState = 1;

						 // beginEFTTranaction must be done to re-enable the S.O. state
						 this.__m_bPINEntryEnabled = false;
						 // fire error event with deviceStatus returned in Extended Error
						 this.enqueueEvent(new ErrorEvent(this.__m_EventCallbacks.getEventSource(),
								 300, ppinpadstatus,
								 (this.getDataCount() > 0) ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
								 JposConst.JPOS_ER_CLEAR), 3);
						 s_Logger.info("Offline PIN entry with 16-bit error code.");
						  return true;
					   }
					else {
						 s_Logger.fatal("Offline PIN input error. Unknown uia message");
						throw new JposException(JposConst.JPOS_E_FAILURE,"Offline PIN input error. Unknown uia message");
					}
				default:
					 s_Logger.fatal("Offline PIN input error status");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Offline PIN input error");

			} // end switch (msg_rx.getResponseCode())

		   } // end else Chip processing
		  } catch (Exception ex) {
			s_Logger.fatal( "Exception at poll for PIN: " + ex.getMessage(), ex );
				// Read and write failures of the message handler are recorded as locus 10 so that
				// the error event built in run() reports a communication error.
				if ("Could not receive message from device".equalsIgnoreCase(ex.getMessage()) || "Could not write message to port".equalsIgnoreCase(ex.getMessage())) {
					m_nErrorLocus = 10;
				}
				this.getLastError();
				// flush the encrypted PIN block and leave the PIN wait
				this.__m_sEncryptedPIN= "";
				this.__m_sAdditionalSecurityInformation="";
				this.setState(JposConst.JPOS_S_IDLE);
				this.__m_nPPadSOState = 1;
				this.__m_bPINEntryEnabled = false;
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not poll for PIN", ex);
			}
	}


  public boolean verifyAmount(int iAmount) throws JposException {

  	// device must be enabled
	if (getDeviceEnabled() == false)
	{
		s_Logger.fatal("Device not enabled");
		throw new JposException(JposConst.JPOS_E_DISABLED,
				"Device is not enabled");
	}
	// PIN entry must not be enabled
	if (this.__m_bPINEntryEnabled == true) {
			s_Logger.fatal("PIN entry is enabled.");
			throw new JposException(JposConst.JPOS_E_FAILURE, "PIN Entry Enabled");
		}

	// Download the amount verification form
	if ((this.__m_bCodeMacEnabled) || (this.m_bOptimize==true)) {
			// validate the file existence
			boolean bRc = this.validateFile("amt_ver.icg", true);
			if (bRc == false) {
				s_Logger.debug("Do not store amount verify form.");
			}
	} else {
		if( !(__m_JposEntry.hasPropertyWithName("ConfigPath")) ||
			!(__m_JposEntry.hasPropertyWithName("amt_ver")) ) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Configuration entry error");
		}
				StringBuffer sbFileName = new StringBuffer();
				sbFileName.append( (String)__m_JposEntry.getPropertyValue("ConfigPath") );
				sbFileName.append( (String)__m_JposEntry.getPropertyValue("amt_ver") );
				File fForm = new File( sbFileName.toString() );
				try {
						downloadFile(fForm);
						ICGForm Form = new ICGForm();
					try {
							Form.vReadData( fForm );
					} catch (Exception ex) {
							s_Logger.fatal("Exception", ex);
					}
						Iterator itImageFile = Form.getImgFileSet().iterator();
						while( itImageFile.hasNext() ) {
						File fBitmap = new File( (String)itImageFile.next() );
						// An image that is not found is looked up again under the form path.
						if( !fBitmap.exists() ) {
							// append form location and try again
							String sBitmapFile = __m_sFormPath + fBitmap.getPath();
							fBitmap = new File( sBitmapFile );
						}
						// Applications from version 282 on must be told the image length before
						// the download.
						if( __m_nAppVersion >= 282 ) {
							if( fBitmap.exists() ) {
								updateAppVars( "FILE_LEN=" + Long.toString( fBitmap.length() ) );
							}
						}
						downloadFile(fBitmap);
					}
				} catch( Exception ex ) {
					this.getLastError();
					throw new JposException(JposConst.JPOS_E_FAILURE, "Could not downloadFile", ex);
				}
		}

		boolean hasCapt = false;
		byte [] bCaptions = new byte[0];
		String szAmount = Long.toString(__m_lAmount);


		// Get the caption
		if( __m_JposEntry.hasPropertyWithName( "PPAD_MSG_AMOUNTOK" ) ) {
			bCaptions = ((String)__m_JposEntry.getPropertyValue( "PPAD_MSG_AMOUNTOK" )).getBytes();
			// maximum number of bytes is 20.
			if( bCaptions.length > 20 ) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Prompt text cannot be greater than twenty");
			}
			hasCapt = true;
		} else {
			hasCapt = false;
		}

		try	{
			this.__m_bAmountVerified = false;
			// The buffer size is header, length and command (3 bytes) plus caption plus amount.
			// The 0xFF separator and the trailing check byte take the two amount characters that
			// are not sent, so the sizes only agree when the amount has at least two digits.
			byte[] bCommand = new byte[szAmount.length() +  bCaptions.length + 3];
			int nBufInd = 0;
			bCommand[nBufInd++] = 0x05;
			// The length byte is a single byte, so a command longer than 255 bytes is truncated by
			// the cast.
			bCommand[nBufInd++] = (byte) bCommand.length;
			// command
			bCommand[nBufInd++] = 0x1c;

			// append prompt
			if (hasCapt) {
				for (int x=0; x < bCaptions.length; x++) {
				    bCommand[nBufInd++] = bCaptions[x];
				}
			}
			bCommand[nBufInd++] = (byte) 0xff;
			// the last two digits of the amount are not sent
			byte[] bAmount = szAmount.getBytes();
			// The last two characters of the decimal amount are left out. For example, an amount
			// of 12345 becomes "123"; an amount of fewer than three digits sends no digits at all.
			for (int x=0; x < (bAmount.length - 2); x++) {
			    bCommand[nBufInd++] = bAmount[x];
			}

			// The last byte holds the check value over every byte before it, and it overwrites
			// whatever the loops placed there.
			bCommand[bCommand.length - 1] = IngenicoUtility.calcCRC(bCommand, bCommand.length - 1);
			byte[] rx = this.__m_MessageHandler.sendMyMsg(bCommand, bCommand.length);

			UIAMessageMapper msg_rx = UIAMessageMapper.parseUIAPacket(rx);
			int uiaMsgLen = msg_rx.getPacketLength();

			int nCrcInt = IngenicoUtility.calcCRC(rx, (uiaMsgLen - 1));
			if (nCrcInt != rx[uiaMsgLen - 1]) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			}

			if (rx[3] != 0) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Verify Amount Failed");
			} else {
				// State 16 makes the I/O thread poll for the accept or reject key.
				this.__m_nPPadSOState = 16;
				this.__m_bAmountVerification =false;
				return true;
			}
		} catch (JposException ex) {
			this.getLastError();
			throw ex;
		}
	}


	public void endEFTTransaction(int iCompletionCode)	throws JposException
	{
		 // see if the device is enabled
		 if( getDeviceEnabled() == false ) {
			 s_Logger.fatal( "Device is not enabled" );
			 throw new JposException(JposConst.JPOS_E_DISABLED,
				 "Device is not enabled");
		 }
		 s_Logger.debug(__m_bBeginEFTTransaction ? "end__m_bBeginEFTTransaction == true":"__m_bBeginEFTTransaction == false");
		 if (__m_bBeginEFTTransaction == false) {
			 s_Logger.fatal( "EFT Transaction never started" );
			 throw new JposException(JposConst.JPOS_E_ILLEGAL,
				 "EFTTransaction never started");
		 }

		 // set the SO state back to initialized - this ends the PIN polling
		 this.__m_nPPadSOState = 1;

		 byte[] rx;
		 boolean failed = false;
		 try {
			if (this.__m_bPINEntryEnabled == true) {
			 byte[] msg_tx = {(byte)0};
			  // A pending PIN entry is cancelled with a sub-command that matches how it was
			  // started: 0x72 under 0x62 for DUKPT, 0x51 under 0x61 for the others.
			  if (this.__m_sEncryptionType.equalsIgnoreCase("DUKPT")) {
					msg_tx[0] = (byte)0x72;
					rx = this.__m_MessageHandler.sendRcvMsg(
							 (byte) 0x62, msg_tx, msg_tx.length );

			  } else {
					msg_tx[0] = (byte)0x51;
					rx =  this.__m_MessageHandler.sendRcvMsg(
							(byte) 0x61, msg_tx, msg_tx.length );
				}
					// check LRC
					int msgLen = (rx[1] & 0xFF);
					if (IngenicoUtility.calcCRC(rx, msgLen - 1) != rx[msgLen - 1]) {
						throw new JposException(JposConst.JPOS_E_FAILURE,
							"Invalid CRC");
					}
					if (rx[3] != 0) {
						failed = true;
						s_Logger.fatal("Error response from device");
						throw new JposException(JposConst.JPOS_E_FAILURE,
							"Device Termination Failure");
					}
				}  // end if (this.__m_bPINEntryEnabled == true)
			} catch (Exception jposex) {
				s_Logger.fatal(
					"Could not end PIN transaction. Get last error.  Throw JposException",
					jposex);
				if (failed == true) {
					s_Logger.fatal("Getting last error from device");
					try {
						String sStatus = this.__m_MessageHandler.getLastError();
						s_Logger.fatal(sStatus == null
								? "Could not get last error"
								: sStatus);
						}
					catch (Exception lasterrorex) {
						s_Logger.fatal("Could not get last error", lasterrorex);
					}
				}

				throw new JposException( JposConst.JPOS_E_FAILURE, "Could not end PIN transaction", jposex);
		    }
           // The key, the state and the flags are reset only when the cancel succeeded or no PIN
           // entry was pending. After a failure, the transaction stays open.
           this.__m_nCurrentKey = -1;
           this.setState(JposConst.JPOS_S_IDLE);
		   this.__m_nPPadSOState = 1;
		   this.__m_bPINEntryEnabled = false;

		    this.__m_bBeginEFTTransaction = false;
	}



	/**
	 * To update key
	 *
	 * @param iKeyIndexType Specifies the key index, between 0 and 8.
	 * @param szwkUpdateInfo Specifies the key value as 16 or 32 ASCII hex digits
	 * @exception JposException on error
	 */
	public void updateKey(int iKeyIndexType,
						  String szwkUpdateInfo) throws JposException
	{

		int iInfoLength = szwkUpdateInfo.length();
		// The 3 extra bytes are the command 0x30, the key index and the 0xCC marker, followed by
		// the 16 or 32 ASCII hex characters of the key.
		byte[] bCommand = new byte[iInfoLength + 3];

		boolean hasError = false;

		// RESET THE SO STATE
		this.setState(JposConst.JPOS_S_IDLE);
		if ( this.getDeviceEnabled() == false )
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		if( this.getState() != JposConst.JPOS_S_IDLE ) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
									"Device in use");
		}
		// check for valid working key index
		if ( (iKeyIndexType < 0) || (iKeyIndexType > 8) ) {
			s_Logger.fatal( "Invalid key index" );
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Key Index");
		}

		if( (iInfoLength != 16) && (iInfoLength != 32) ) {
			s_Logger.fatal("Invalid working key length");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Working Key Length");
		}

		for( int i = 0; i < iInfoLength; i++) {
			if (IngenicoUtility.isHex(szwkUpdateInfo.charAt(i)) == -1)
			{
				// report error character must be hex digit
				s_Logger.fatal( "Invalid working key. Key must be ASCII HEX");
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Working Key");
			}
		}

			bCommand[0] = (byte) 0x30;
			bCommand[1] = (byte) iKeyIndexType;
			bCommand[2] = (byte) 0xcc;

			String sStatus = "Could not update key, error status returned.";
			byte[] rx;
			try	{
				byte[] tmpBytes = szwkUpdateInfo.getBytes();
				System.arraycopy(tmpBytes,0,bCommand,3,tmpBytes.length);

				rx =  this.__m_MessageHandler.sendRcvMsg((byte) 0x61, bCommand, bCommand.length);

				int msgLen = (rx[1] & 0xFF);

				if( IngenicoUtility.calcCRC( rx, msgLen - 1 ) != rx[ msgLen - 1 ] ) {
					s_Logger.fatal( "CRC check failed on response message from device" );
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
				}
				// Now check for error codes
				if( rx[3] == (byte) 0xf1 ) {
				    sStatus = "No key present.";
				    s_Logger.fatal( sStatus );
				    hasError = true;
				    throw new JposException(JposConst.JPOS_E_FAILURE, sStatus);
				}
				if( rx[3] != 0 ) {
				    s_Logger.fatal( sStatus );
				    hasError = true;
				    throw new JposException(JposConst.JPOS_E_FAILURE, sStatus);
				}
			} catch( Exception ex ) {
				s_Logger.fatal( "Error response from device. Get last error" );
				if( hasError == true ) {
					s_Logger.fatal( "Getting last error from device" );
					try {
						String sLastError = this.__m_MessageHandler.getLastError();
						s_Logger.fatal( sLastError == null ? "Could not get last error from device" : sLastError );
						if( sLastError != null ) {
							sStatus = sLastError;
						}
					} catch( Exception lasterrorex ) {
						s_Logger.fatal( "Could not get last error", lasterrorex );
					}
				}
				// The device's last-error text is mapped to extended codes 202 to 207 by matching
				// substrings. Any other text becomes a plain failure.
				if( sStatus.lastIndexOf( "No such key" ) != -1 ) {
					throw new JposException( JposConst.JPOS_E_EXTENDED, 200 + 2, sStatus, ex );
				} else if( sStatus.lastIndexOf( "No master key injected" ) != -1 ) {
					throw new JposException( JposConst.JPOS_E_EXTENDED, 200 + 3, sStatus, ex );
				} else if( sStatus.lastIndexOf( "Wrong key length" ) != -1 ) {
					throw new JposException( JposConst.JPOS_E_EXTENDED, 200 + 4, sStatus, ex );
				} else if( sStatus.lastIndexOf( "Invalid atalla key block" ) != -1 ) {
					throw new JposException( JposConst.JPOS_E_EXTENDED, 200 + 5, sStatus, ex );
				} else if( sStatus.lastIndexOf( "Missing atalla key block" ) != -1 ) {
					throw new JposException( JposConst.JPOS_E_EXTENDED, 200 + 6, sStatus, ex );
				} else if( sStatus.lastIndexOf( "Error injecting key" ) != -1 ) {
					throw new JposException( JposConst.JPOS_E_EXTENDED, 200 + 7, sStatus, ex );
				}
				throw new JposException(JposConst.JPOS_E_FAILURE, sStatus, ex);
			}


	}

    /**
     * To compute MAC
     *
	 * <p>
	 * The method calculates a MAC on a message using the key configured in the
	 * msMac property.
	 * </p><p>
	 * The method fails if the PINEntryEnabled property is true,
	 * a beginEFTTransaction method was not performed or no msMac key is configured.
	 * </p>
     *
     * @param sData Data to be work from.
     * @param sMessageAuthenCode Receives the MAC calculated by the device in its first element.
     */

	public void computeMAC(String sData, String[] sMessageAuthenCode) throws JposException {
		if (getDeviceEnabled() == false) {
			s_Logger.fatal("Device is not enabled");
			throw new JposException(JposConst.JPOS_E_DISABLED,
				"Device is not enabled");
		}
		if (this.__m_bBeginEFTTransaction == false) {
			s_Logger.fatal("A beginEFTTransaction method has not been performed.");
			throw new JposException(JposConst.JPOS_E_DISABLED,
				"A beginEFTTransaction method has not been performed.");
		}
		if (this.__m_bPINEntryEnabled == true) {
			s_Logger.fatal("PINEntryEnabled is true.  The PIN Pad cannot perform a MAC calculation during PIN Entry.");
			throw new JposException(JposConst.JPOS_E_BUSY,
				"PINEntryEnabled is true.  The PIN Pad cannot perform a MAC calculation during PIN Entry.");
		}
		if (this.m_nMACkeyslot == -1) {
			s_Logger.fatal("Missing msMac property.");
			throw new JposException(JposConst.JPOS_E_FAILURE,
				"Missing msMac property.");
		}

		/*
		 * [0-1] MAC key to use
		 * [2] Key mode
		 * [3] Algorithm
		 * [4+] Data to MAC
		 */
			byte[] _data = sData.getBytes();

			// The 4 leading bytes are the two-byte key number, the key mode and the algorithm, all
			// zero except the slot.
			byte[] _pmpibuff = new byte[ 4 + _data.length];
			s_Logger.debug(sData + "len= " + _pmpibuff.length);
			// key index
			_pmpibuff[0] = 0;
			_pmpibuff[1] = (byte) this.m_nMACkeyslot;

			_pmpibuff[2] = 0;
			_pmpibuff[3] = 0;  // algorithm

			System.arraycopy(_data, 0, _pmpibuff, 4, _pmpibuff.length -4);

			boolean failed = false;
			byte[] rx = null;

			try {
				// Payloads longer than 255 bytes do not fit a one-byte length field, so they go
				// through the long-message path.
				if (_pmpibuff.length > 255) {
					rx = this.__m_MessageHandler.sendLongMsg( (byte) 0x1a, _pmpibuff, _pmpibuff.length);
				} else {
					rx = this.__m_MessageHandler.sendRcvMsg( (byte) 0x1a, _pmpibuff, _pmpibuff.length);
				}

				// The check is first done over the whole received array and then again over the
				// length given in the first frame. Both checks must pass.
				if (IngenicoUtility.calcCRC(rx, rx.length - 1) != rx[rx.length - 1]) {
					throw new JposException(JposConst.JPOS_E_FAILURE,	"Invalid CRC");
				}

				int msgLen = (rx[1] & 0xFF);

				// check LRC of the first frame
				if (IngenicoUtility.calcCRC(rx, msgLen - 1) != rx[msgLen - 1]) {
					s_Logger.fatal( "CRC check failed on response message from device");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
				}
				if (rx[3] != 0) {
					failed = true;
					s_Logger.fatal("Error status from device.  JposException thrown");
					throw new JposException(JposConst.JPOS_E_FAILURE,
						"[" + rx[2] + "] compute mac failed.");
				}
				 // The MAC is read as 8 bytes starting right after the status byte, at index 4.
				 sMessageAuthenCode[0] = new String(rx, 4, 8);
			} catch (Exception ex) {
				s_Logger.fatal( "Could not compute mac.", ex);
				// Get the last error, log it, and re-throw the exception.
				String sStatus = "Could not compute mac.";
				if (failed == true) {
					s_Logger.fatal( "Getting last error from device:");
					try {
						String sLastError = this.__m_MessageHandler.getLastError();
						s_Logger.fatal( sLastError == null
							? "Could not get last error from device"
							: sLastError);
						if (sLastError != null) {
							sStatus = sLastError;
						}
					}
					catch (Exception lasterrorex) {
						s_Logger.fatal( "Could not get last error");
					}
				}

				if (sStatus.lastIndexOf("No such key") != -1) {
					throw new JposException(JposConst.JPOS_E_EXTENDED, 200 + 2, sStatus, ex);
				} else if (sStatus.lastIndexOf("Mac did not verify") != -1) {
					throw new JposException(JposConst.JPOS_E_EXTENDED, 200 + 8, sStatus, ex);
				} else if (sStatus.lastIndexOf("ssaSecVerifyMacCon() error") != -1) {
					throw new JposException(JposConst.JPOS_E_EXTENDED, 200 + 9, sStatus, ex);
				} else {
					throw new JposException(JposConst.JPOS_E_FAILURE, sStatus, ex);
				}
			}

	}

	public String computeMAC(int iKeyNumber,
			   int iKeyEncryptionAlgorithm,
			   String sData) throws JposException
			{

		if (getDeviceEnabled() == false) {
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		/*
		 * [0] header
		 * [1] message length
		 * [2] command
		 * [3-4] MAC key to use
		 * [5] Algorithm to use
		 * [6+] Data to MAC, followed by LRC
		 */
			byte[] _data = sData.getBytes();
			// The frame is 7 bytes plus the data: header, length, command, two key bytes,
			// algorithm, and a trailing check byte.
			byte[] _msg = new byte[_data.length + 7];
			int _index = 0;
			_msg[_index++] = 0x05;
			_msg[_index++] = (byte)_msg.length;
			_msg[_index++] = 0x1a;
			_msg[_index++] = 0; // key index

			_msg[_index++] = (byte) iKeyNumber;
			_msg[_index++] = (byte) iKeyEncryptionAlgorithm;   // algorithm
			System.arraycopy(_data, 0, _msg, _index, _data.length);

			byte[] rx = null;

			try {
				// The check byte is written last so that it covers every field already placed in
				// the frame.
				_msg[ _msg.length - 1] = IngenicoUtility. calcCRC( _msg, _msg.length - 1);
				rx = this.__m_MessageHandler.sendMyMsg(_msg, _msg.length);

				UIAMessageMapper msg_rx = UIAMessageMapper.parseUIAPacket(rx);
				int msgLen = msg_rx.getPacketLength();

				if (IngenicoUtility.calcCRC(rx, msgLen - 1) != rx[msgLen - 1]) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
				}

				if (rx[3] != 0) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "Transaction MAC could not be processed" );
				}

				return (new String(rx, 4, 8));
			} catch (Exception ex) {
				this.getLastError();
				throw new JposException(JposConst.JPOS_E_FAILURE, "Transaction MAC could not be processed", ex);
			}

	}


    /**
     * To verify MAC result
     *
	 * <p>
	 * This method verifies the MAC sent to the PIN Pad from the host and returns
	 * true if the MAC verifies.
	 * </p><p>
	 * The method fails if the PINEntryEnabled property is true
	 * or a beginEFTTransaction method was not performed.
	 * </p><p>
	 * If present, the key configured in the msMac property is used for verifying MACs.
	 * If absent, iKeyIdentifier is used.
	 *
     * @return boolean true if success.
     * @param iKeyIdentifier The key will be used for validation.
     * @param msMac sessionMac It is an 8-character string.
     * @param sData Data to be work from.
     */

	public boolean verifyMAC(int iKeyIdentifier, String msMac, String sData) throws JposException
    {

		if( getDeviceEnabled() == false ) {
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		if( this.__m_bBeginEFTTransaction == false ) {
			s_Logger.fatal( "A beginEFTTransaction method has not been performed." );
			throw new JposException(JposConst.JPOS_E_DISABLED, "A beginEFTTransaction method has not been performed.");
		}

		if( this.__m_bPINEntryEnabled == true ) {
			s_Logger.fatal("PINEntryEnabled is true.  The PIN Pad cannot perform a MAC calculation during PIN Entry.");
			throw new JposException(JposConst.JPOS_E_BUSY, "PINEntryEnabled is true.  The PIN Pad cannot perform a MAC calculation during PIN Entry.");
		}
        // The configured msMac slot always takes precedence over the identifier passed in.
        int nMACKey = iKeyIdentifier;

		// if the mac key is configured then use this key index value
		if( this.m_nMACkeyslot != -1 ) {
			nMACKey = this.m_nMACkeyslot;
		}

		// [0-1] MAC key to use
		// [2+] Data followed by 0xFF and the MAC
		byte[] _msg;
		int _index;
		byte [] _data = sData.getBytes();
			// The buffer has room for the 2-byte key field, the data, one 0xFF separator and an
			// 8-byte MAC. A MAC string longer than 8 bytes overflows the array; a shorter one
			// leaves trailing zero bytes.
			_msg = new byte[ _data.length + 8 + 3];
			_index = 0;
			_msg[_index++] = 0x00;
			_msg[_index++] = (byte) nMACKey; // key index
			System.arraycopy(_data, 0, _msg, _index, _data.length);
			_index += _data.length;
			byte [] byMSmac = msMac.getBytes();
			// -1 is the byte 0xFF, which separates the data from the MAC.
			_msg[_index++] = -1;
			System.arraycopy(byMSmac, 0, _msg, _index, byMSmac.length);

			boolean failed = false;
			byte[] rx;

			try {
				if( _msg.length > 255 ) {
					rx = this.__m_MessageHandler.sendLongMsg( (byte) 0x1b, _msg, _msg.length );
				} else {
					rx = this.__m_MessageHandler.sendRcvMsg( (byte) 0x1b, _msg, _msg.length );
				}

				if (IngenicoUtility.calcCRC(rx, rx.length - 1) != rx[rx.length - 1]) {
					throw new JposException(JposConst.JPOS_E_FAILURE,	"Invalid CRC");
				}

				int msgLen = (rx[1] & 0xFF);

				// check LRC of the first frame
				if (IngenicoUtility.calcCRC(rx, msgLen - 1) != rx[msgLen - 1]) {
					s_Logger.fatal( "CRC check failed on response message from device");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
				}

				if (rx[3] != 0) {
					failed = true;
					s_Logger.fatal("Error status from device.  JposException thrown");
					throw new JposException(JposConst.JPOS_E_FAILURE, "[" + rx[2] + "] verify mac failed." );
				}
                return true;
			} catch (Exception ex) {
				s_Logger.fatal( "Could not verify mac.", ex);
				// Get the last error, log it, and re-throw the exception.
				String sStatus = "Could not verify mac.";
				if (failed == true) {
					s_Logger.fatal( "Getting last error from device:");
					try {
						String sLastError = this.__m_MessageHandler.getLastError();
						s_Logger.fatal( sLastError == null? "Could not get last error from device": sLastError);
						if (sLastError != null) {
							sStatus = sLastError;
						}
					} catch (Exception lasterrorex) {
						s_Logger.fatal( "Could not get last error");
						}
					}

					if (sStatus.lastIndexOf("No such key") != -1) {
						throw new JposException(JposConst.JPOS_E_EXTENDED, 200 + 2, sStatus, ex);
					} else if (sStatus.lastIndexOf("Mac did not verify") != -1) {
						throw new JposException(JposConst.JPOS_E_EXTENDED, 200 + 8, sStatus, ex);
					} else if (sStatus.lastIndexOf("ssaSecVerifyMacCon() error") != -1) {
						throw new JposException(JposConst.JPOS_E_EXTENDED, 200 + 9, sStatus, ex);
					} else {
						throw new JposException(JposConst.JPOS_E_FAILURE, sStatus, ex);
					}
				}

	}


	/**
	 * Retrieves the contents of a form file from the device. The response may
	 * arrive in several fragments, which are concatenated.
	 * @param formName Name of a jpos.xml property holding the file name, or the file name itself
	 * @return The contents returned by the device.
	 * @exception JposException Could not retrieve the file.
	 */
	public String retrieveFile(String formName) throws JposException
	{
		byte[] rx;
		File fForm = null;

		s_Logger.debug(formName);
		try {
			if( __m_JposEntry.hasPropertyWithName(formName) ) {
				s_Logger.debug("formName property exists");
				StringBuffer sbFileName = new StringBuffer();
				// ConfigPath is simply placed in front of the file name, so it must end with a
				// path separator.
				sbFileName.append( __m_JposEntry.getPropertyValue("ConfigPath") );
				sbFileName.append( __m_JposEntry.getPropertyValue(formName) );
				fForm = new File( sbFileName.toString() );
			} else {
				if( formName != null) {
				s_Logger.debug("Form name property contains fully qualified file name");
					fForm = new File(formName);
				} else {
					s_Logger.fatal("Form name property contains invalid value");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Error collecting formName in startForm()");
	      }
	      }
		} catch( Exception ex ) {
			s_Logger.fatal("Form name does not specify an actual file");
			throw new JposException(JposConst.JPOS_E_FAILURE, "Form name does not specify an actual file", ex);
		}

		String sGetForm = fForm.getName();
		byte byFormName[] = sGetForm.getBytes();

		// the file name must be 8.3
		if(byFormName.length > 8+1+3){
			s_Logger.fatal("Can not display file. File name must be 8.3");
			throw new JposException(JposConst.JPOS_E_FAILURE, "File name must be 8.3");
		}

		int nByteInd = 0;
		byte[] byGetForm = new byte[ byFormName.length + 4 ];
		byGetForm[nByteInd++] = 0x05;
		// The length byte counts header, length, command, name and check byte. For example, a
		// 12-byte name gives 16.
		byGetForm[nByteInd++] = (byte)(byFormName.length + 4);
		byGetForm[nByteInd++] = (byte) 0x94;
		System.arraycopy(byFormName,0,byGetForm,nByteInd,byFormName.length);
		nByteInd += byFormName.length;

		byGetForm[byGetForm.length - 1] = IngenicoUtility.calcCRC(byGetForm, byGetForm.length - 1);

		StringBuffer rxString = new StringBuffer();

		boolean bMoreFragments = true;

		try {
			while( bMoreFragments == true ) {
				rx = this.__m_MessageHandler.sendMyMsg(byGetForm, byGetForm.length);

				int nFormDataIndex = 2;
				int nMsgLen = (rx[1] & 0xFF);
				int nResponseCodeIndex = 3;

				// a zero length byte means a two byte length follows
				if( nMsgLen == 0 && rx.length > 3 ) {
					// When the one-byte length is zero, bytes 2 and 3 carry a 16-bit length, low
					// byte first. For example, rx[2]=0x2C and rx[3]=0x01 give 0x012C = 300. This
					// moves the response code from index 3 to index 5.
					nMsgLen = ( (rx[3] & 0xFF ) << 8 ) | (rx[2] & 0xFF);
					nResponseCodeIndex = 5;
					nFormDataIndex = 4;
				}

				// Now calc CRC to verify
				if( IngenicoUtility.calcCRC( rx, nMsgLen - 1 ) != rx[ nMsgLen - 1 ] ) {
					s_Logger.fatal("Device response message CRC check failed");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
				}

				// only "no error" and "more data" are valid response codes
				if( (rx[nResponseCodeIndex] != 0) & (rx[nResponseCodeIndex] != -128) ) {
					s_Logger.fatal("Invalid response code from device");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display form");
				}

				// place data section in rxString
				byte byBuffer[] = new byte[rx.length - (nFormDataIndex + 3)];
				System.arraycopy(rx, (nFormDataIndex + 2),byBuffer,0,byBuffer.length);
				rxString.append(new String(byBuffer));

				if( (rx[nResponseCodeIndex] != 0) & (rx[nResponseCodeIndex] != -128) ) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "Error retrieving form file");
				}

				// A response code of -128 (0x80 as a signed byte) marks a fragment with more to
				// follow. The same request is sent again until a frame with code 0 arrives.
				bMoreFragments = rx[nResponseCodeIndex] == -128;
			} // fragmented message read loop

			s_Logger.debug( rxString.toString() );

			return rxString.toString();
		} catch (Exception ex) {
			this.getLastError();
			s_Logger.fatal("Could not display file", ex);
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display file", ex);
		}
	}


}
