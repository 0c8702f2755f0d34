package com.alnolix.jpos.services;

import com.alnolix.api.jpos.IngenicoPINPadConst;
import com.alnolix.form.ICGForm;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.util.IngenicoUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.Vector;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

// This class serves as the base class for PIN Pad and MSR JavaPOS device services.
public abstract class BasePINPadService extends BaseJposDeviceService implements
		IngenicoPINPadConst, Interface5992Const {

	protected int __m_nCapDisplay, __m_nCapLanguage;
	protected boolean __m_bCapKeyboard, __m_bCapMACCalculation, __m_bCapTone;
	protected String __m_sAccountNumber;
	protected String __m_sAdditionalSecurityInformation;
	protected long __m_lAmount;
	protected String __m_sAvailableLanguageList;
	protected String __m_sAvailablePromptsList;
	protected String __m_sEncryptedPIN;
	protected int __m_nMinimumPINLength, __m_nMaximumPINLength;
	protected String __m_sMerchantID;
	protected boolean __m_bPINEntryEnabled;
	protected int __m_nPrompt;
	protected String __m_sPromptLanguage;
	protected String __m_sTerminalID;
	protected int __m_nTransactionType;

	protected byte[] __m_Track4DatabyteArray;
	protected String __m_sPINPrompt, __m_sPINPromptMAC, __m_sFormatSpecifier,
			__m_sFormatSpecifierMac;
	protected static boolean __s_bMacEnabled = false;
	protected boolean __m_bAmountVerification, __m_bAmountVerified;
	protected boolean __m_nDataReady = false; // Data ready for retrieval
	protected String __m_sEncryptionType;
	protected int __m_nCurrentKey;

	protected boolean __m_bIsThreadAlive;
	protected boolean __m_bBeginEFTTransaction;
	protected int __m_nPPadSOState;
	private String m_sPinEncryptionSystem;

	private static Logger s_Logger = Logger.getLogger(BasePINPadService.class);
	protected Vector __m_VectorOfEventsQueue;
	protected int __m_nDataCount;

	public boolean is__m_bIsThreadAlive() {
		return __m_bIsThreadAlive;
	}

	public void set__m_bIsThreadAlive(boolean bIsThreadAlive) {
		this.__m_bIsThreadAlive = bIsThreadAlive;
	}

	// The services' threads run while this reads true: the flag that set__m_bIsThreadAlive sets.
	@Override
	public boolean is__m_bThreadAlive() {
		return __m_bIsThreadAlive;
	}

	protected Vector<UIAMessageMapper> m_PollDataVector = new Vector<UIAMessageMapper>();

	/**
	 * @throws JposException
	 */
	protected void reinitialize() throws JposException {

		// Call superclass reinitialize method first.
		super.reinitialize();
		// The state is first zeroed and then set to 1 below, so the final state after reinitialize
		// is 1.
		s_Logger.info("zero out pinpad properties");
		// Initialize properties.
		__m_nCapDisplay = 0;
		__m_nCapLanguage = 0;
		__m_bCapKeyboard = false;
		__m_bCapMACCalculation = false;
		__m_bCapTone = false;
		s_Logger.info("zero out account number");
		__m_sAccountNumber = "";
		__m_sAdditionalSecurityInformation = null;
		__m_lAmount = 0;
		__m_sAvailableLanguageList = null;
		__m_sAvailablePromptsList = null;
		__m_sEncryptedPIN = null;
		__m_nMinimumPINLength = 4;
		__m_nMaximumPINLength = 12;
		__m_sMerchantID = null;
		__m_bPINEntryEnabled = false;
		__m_nPrompt = 0;
		__m_sPromptLanguage = "en,US";
		__m_sTerminalID = null;
		__m_nTransactionType = 1;
		__m_Track4DatabyteArray = null;
		__m_sPINPrompt = null;
		__m_sPINPromptMAC = null;
		__m_sFormatSpecifier = null;
		__m_sFormatSpecifierMac = null;
		// MAC enabling is a static flag shared by every instance. Resetting it here also turns it
		// off for other open services.
		BasePINPadService.__s_bMacEnabled = false;
		__m_bAmountVerification = false;
		__m_bAmountVerified = false;
		__m_nDataReady = false;
		__m_sEncryptionType = null;
		__m_nCurrentKey = 0;
		__m_bIsThreadAlive = false;
		__m_bBeginEFTTransaction = false;
		__m_nPPadSOState = 0;

		// A fresh poll vector ensures no directIO results survive a close.
		m_PollDataVector = new Vector<UIAMessageMapper>();
		// Set service object state to idle.
		__m_nPPadSOState = 1;

		// Instantiate the events queue
		__m_VectorOfEventsQueue = new Vector();
		setState(1);

		__m_bIsThreadAlive = false;
		__m_nCapPowerReporting = 0;
		m_sPinEncryptionSystem = "";

	}

	/**
	 * @param _sInLogicalName
	 *            Input parameter: logical name of the JavaPOS device
	 * @exception JposException
	 */
	public BasePINPadService(String _sInLogicalName, JposEntry jposEntry)
			throws JposException {

		// Call the superclass constructor
		super(_sInLogicalName, jposEntry);

		// Set service object state to idle.
		__m_nPPadSOState = 1;

		// Instantiate the events queue
		__m_VectorOfEventsQueue = new Vector();
		setState(1);
		__m_bIsThreadAlive = false;
		__m_nCapPowerReporting = 0;
		m_sPinEncryptionSystem = "";
	}

	/**
	 * @return String - Value assigned to fields
	 */
	public String toString() {

		// Declare and instantiate a string buffer to hold
		// property/value pair combinations.
		StringBuffer sbValue = new StringBuffer();

		// Append properties and their values.
		sbValue.append("\nHash code: ");
		sbValue.append(hashCode());
		sbValue
				.append("\nDevice Service Description: "
						+ __m_sDeviceServiceDescription);
		sbValue.append("\nDevice Service Version: "
				+ __m_nDeviceServiceVersion);

		return sbValue.toString();

	}

	public void readPinEncryptionSystem() {

		if (__m_JposEntry.hasPropertyWithName("PINPadSystem")) {
			m_sPinEncryptionSystem = String.valueOf(
					__m_JposEntry.getPropertyValue("PINPadSystem")).trim();
			s_Logger.info("Encryption type: " + m_sPinEncryptionSystem);
			// Only DUKPT, M/S and RSA (any case) are kept. Any other configured value becomes the
			// empty string.
			if (m_sPinEncryptionSystem.equalsIgnoreCase("DUKPT")
					|| m_sPinEncryptionSystem.equalsIgnoreCase("M/S")
					|| m_sPinEncryptionSystem.equalsIgnoreCase("RSA")) {
			} else {
				m_sPinEncryptionSystem = "";
			}

		}
	}

	public String getPinEncryptionSystem() {
		return m_sPinEncryptionSystem;
	}

	/**
	 * @param _sDeviceName
	 *            Input parameter: logical device name.
	 * @param eventCallbacks
	 *            Input parameter: object holding the events method.
	 * @exception JposException
	 */
	public synchronized void open(String _sDeviceName,
			EventCallbacks eventCallbacks) throws JposException {

		// Call the superclass open method first.
		super.open(_sDeviceName, eventCallbacks);

		// The mac property must hold a Boolean, or the cast fails. A false value leaves the shared
		// flag as it was.
		if (__m_JposEntry.hasPropertyWithName("mac")) {

			if (((Boolean) __m_JposEntry.getPropertyValue("mac"))) {
				__s_bMacEnabled = true;
				s_Logger.debug("MAC enabled");
			}
		}
		// An unlisted model number leaves the description and device name fields unchanged.
		switch (__m_nTerminalModel) {
		case 220:// iSC220 terminal
			__m_sDeviceServiceDescription = "Ingenico iSC220 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico iSC220";
			__m_sPhysicalDeviceDescription = "Ingenico iSC220 PINPad";
			break;
		case 250:// iSC250 terminal
			__m_sDeviceServiceDescription = "Ingenico iSC250 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico iSC250";
			__m_sPhysicalDeviceDescription = "Ingenico iSC250 PINPad";
			break;
		case 350:// iSC350 terminal
			__m_sDeviceServiceDescription = "Ingenico iSC350 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico iSC350";
			__m_sPhysicalDeviceDescription = "Ingenico iSC350 PINPad";
			break;
		case 480:// iSC480 terminal
			__m_sDeviceServiceDescription = "Ingenico iSC480 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico iSC480";
			__m_sPhysicalDeviceDescription = "Ingenico iSC480 PINPad";
			break;
		case 1000:// iSC 1000 terminal
			__m_sDeviceServiceDescription = "Ingenico eN-Touch 1000 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico eN-Touch 1000";
			__m_sPhysicalDeviceDescription = "Ingenico eN-Touch 1000 PINPad";
			break;
		case 1320:// iPP320 terminal
			__m_sDeviceServiceDescription = "Ingenico iPP320 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico iPP320";
			__m_sPhysicalDeviceDescription = "Ingenico iPP320 PINPad";
			break;

		case 1350:// iPP350 terminal
			__m_sDeviceServiceDescription = "Ingenico iPP350 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico iPP350";
			__m_sPhysicalDeviceDescription = "Ingenico iPP350 PINPad";
			break;
		case 3070:// 3070 terminal
			__m_sDeviceServiceDescription = "Ingenico 3070 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 3070";
			__m_sPhysicalDeviceDescription = "Ingenico 3070 PINPad";
			break;
		case 6510:// 6510 terminal
			__m_sDeviceServiceDescription = "Ingenico 6510 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6510";
			__m_sPhysicalDeviceDescription = "Ingenico 6510 PINPad";
			break;
		case 6550:// 6550 terminal
			__m_sDeviceServiceDescription = "Ingenico 6550 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6550";
			__m_sPhysicalDeviceDescription = "Ingenico 6550 PINPad";
			break;
		case 6580:// 6580 terminal
			__m_sDeviceServiceDescription = "Ingenico 6580 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6580";
			__m_sPhysicalDeviceDescription = "Ingenico 6580 PINPad";
			break;
		case 6770:// 6770 terminal
			__m_sDeviceServiceDescription = "Ingenico 6770 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6770";
			__m_sPhysicalDeviceDescription = "Ingenico 6770 PINPad";
			break;
		case 6780:// 6780 terminal
			__m_sDeviceServiceDescription = "Ingenico 6780 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6780";
			__m_sPhysicalDeviceDescription = "Ingenico 6780 PINPad";
			break;
		}

		// The data count starts at zero on every open.
		resetDataCount();

		// Initialize pinpad properties
		__m_bCapMACCalculation = false;
		__m_nCapDisplay = 3;
		__m_nCapLanguage = 2; // single language
		__m_bCapKeyboard = false;
		__m_bCapTone = false;
		__m_nPrompt = 1;
		__m_sAvailableLanguageList = "en,US";
		__m_sPromptLanguage = "en,US";
		__m_sAccountNumber = "";
		__m_lAmount = 0;
		__m_sMerchantID = "";
		__m_sTerminalID = "";
		__m_Track1DatabyteArray = new byte[0];
		__m_Track2DatabyteArray = new byte[0];
		__m_Track3DatabyteArray = new byte[0];
		__m_Track4DatabyteArray = new byte[0];
		__m_nTransactionType = 1;
		__m_nMinimumPINLength = 4;
		__m_nMaximumPINLength = 12;
		__m_bPINEntryEnabled = false;
		__m_sEncryptedPIN = "";
		__m_sAdditionalSecurityInformation = "";
		__m_sPINPrompt = "";
		// The default MAC values are eight '0' characters, which pass the 8-character length rule
		// used by the MAC setters.
		__m_sPINPromptMAC = "00000000";
		__m_sFormatSpecifier = "";
		__m_sFormatSpecifierMac = "00000000";

		__m_bBeginEFTTransaction = false;
		__m_bAmountVerification = false;
		// -1 means no key is selected until a transaction sets one.
		__m_nCurrentKey = -1;

		// If the application version supports PPAD extensions, enable the
		// common service language capability
		if (__m_nAppVersion >= 301) {
			__m_nCapLanguage = 3;
			__m_sAvailableLanguageList = "en,US;fr,CA;en,CA;es,US";
		}

		// Set the list of available prompts
		__m_sAvailablePromptsList = makeAvailablePromptList();

	}

	/**
	 * Claims exclusive access to the device.
	 * 
	 * @param _lTimeout
	 *            Input parameter: timeout.
	 * @exception JposException
	 */
	public synchronized void claim(int _lTimeout) throws JposException {

		// Check for open device.
		if (!getOpen()) {
			throw new JposException(102, "Device is not opened");
		}

		// Check for claimed device.
		if (getClaimed()) {
			throw new JposException(102, "Device already claimed");
		}

		// claimRSA runs before the claimed flag is set. A download failure therefore leaves the
		// device unclaimed.
		claimRSA();

		// Set the claimed property
		setClaimedStatus(true);

		return;
	}

	/*
	 * Command format: 05h | length | 95h | ValidateSubCode (1 = file, 2 = form) | Filename | Checksum
	 * 
	 * Response status at index 3: 00h (Operation successful), F6h (No file name/object found), 12h (One of the
	 * referenced image files not found), F8h (Form parse fail)
	 */
	public boolean validateFile(String _sFilename, boolean bValidateForm)
			throws JposException {
		String tempStr = "";
		byte[] pbFilename = _sFilename.trim().getBytes();
		byte[] ResponseBytes;
		byte[] queryCommand;

		int ptrArrayOffset = 0;

		// Validate length
		if (pbFilename.length > 12) {
			tempStr = "Can not display file. File name must be 8.3";
			s_Logger.fatal(tempStr);
			throw new JposException(111, "File name must be 8.3");
		}

		// Convert and/or transmit input parameters if any
		try {

			// Instantiate command array
			queryCommand = new byte[5 + pbFilename.length];

			// Build the command
			queryCommand[ptrArrayOffset++] = 5;
			// The length byte counts the whole packet, including the leading command byte and the
			// checksum.
			queryCommand[ptrArrayOffset++] = (byte) (5 + pbFilename.length);
			queryCommand[ptrArrayOffset++] = (byte) 0x95;
			queryCommand[ptrArrayOffset++] = bValidateForm ? (byte) 2
					: (byte) 1;

			// Add the file name
			System.arraycopy(pbFilename, 0, queryCommand, ptrArrayOffset,
					pbFilename.length);
			ptrArrayOffset += pbFilename.length;

			// Set the checksum
			queryCommand[queryCommand.length - 1] = IngenicoUtility.calcCRC(
					queryCommand, queryCommand.length - 1);

			// Send the message
			ResponseBytes = __m_MessageHandler.sendMyMsg(queryCommand,
					queryCommand.length);

			// Success
			if (ResponseBytes[3] == (byte) 0x00) {
				s_Logger.debug("Got a status code of 0x00");
				return true;

				// File name/object not found
			} else if (ResponseBytes[3] == (byte) 0xF6) {
				s_Logger.fatal("Got a status code of 0xF6");
				return false;

				// One of the referenced image files not found
			} else if (ResponseBytes[3] == (byte) 0x12) {
				s_Logger
						.fatal("One of the referenced image file does not exist.");
				return false;

			} else if (ResponseBytes[3] != (byte) 0xF8) {
				tempStr = "Specified file is a form that did not parse correctly.";
				s_Logger.fatal(tempStr);
				throw new JposException(111, tempStr);

				// Something failed if got here
			} else if (ResponseBytes[3] != 0) {
				tempStr = "Invalid response code from device";
				s_Logger.fatal(tempStr);
				throw new JposException(111, "Could not validate form");
			} else {
				return false;
			}
		} // try

		catch (Exception e) {

			// Any failure, including a short reply array, ends up here as a JposException with
			// code 111.
			getLastError();

			tempStr = "Could not validate file";
			s_Logger.fatal(tempStr, e);
			throw new JposException(111, tempStr, e);
		}
	}

	/**
	 * Downloads a file to the terminal in blocks of up to 1000 bytes and then commits it.
	 * 
	 * @param fileBeingDownloaded
	 *            The file to be downloaded.
	 * @exception JposException
	 */
	public void downloadFile(File fileBeingDownloaded) throws JposException {

		// Create an input stream for file access
		BufferedInputStream rAccessFile = null;
		String tempStr = null;

		// Set the message buffer
		int nBytesInSourceFile = -1;

		int ptrArrayOffset = 0;
		byte[] MsgHeader;
		// Convert and/or transmit input parameters if any
		byte[] fileBytes = fileBeingDownloaded.getName().getBytes();

		// Length check
		if (fileBytes.length > 12) {
			tempStr = "File name must be 8.3";
			throw new JposException(111, tempStr);
		}

		try {
			rAccessFile = new BufferedInputStream(new FileInputStream(
					fileBeingDownloaded));

			// The byte count comes from available() on a freshly opened file stream. That count
			// decides how many blocks are sent.
			nBytesInSourceFile = rAccessFile.available();

			// Send the file in 'append' messages of 1000 data bytes
			while (nBytesInSourceFile - 1000 > 0) {

				// Set up the command. Notice that the packet size is
				// 1007 + the length of the file name.
				MsgHeader = new byte[fileBytes.length + 7 + 1000];

				// Set the command
				MsgHeader[ptrArrayOffset++] = 5;

				// Set the packet length
				MsgHeader[ptrArrayOffset++] = 0;
				// The length is split into two bytes, low byte first. For an 8-byte name: 8 + 7 +
				// 1000 = 1015 = 0x03F7, so the bytes are F7h then 03h.
				MsgHeader[ptrArrayOffset++] = (byte) ((fileBytes.length + 7 + 1000) & 0x000000FF);
				MsgHeader[ptrArrayOffset++] = (byte) (((fileBytes.length + 7 + 1000) & 0x0000FF00) / 0x100);

				// Set the subcommand
				MsgHeader[ptrArrayOffset++] = (byte) 0x91;

				// Add the file name
				System.arraycopy(fileBytes, 0, MsgHeader, ptrArrayOffset,
						fileBytes.length);
				ptrArrayOffset += fileBytes.length;

				// Set the append marker
				MsgHeader[ptrArrayOffset++] = (byte) 0xFF;

				// Load this portion of the file data
				rAccessFile.read(MsgHeader, ptrArrayOffset, 1000);

				// Set the checksum
				MsgHeader[MsgHeader.length - 1] = IngenicoUtility.calcCRC(
						MsgHeader, MsgHeader.length - 1);

				// Send the block
				byte[] ResponseBytes = __m_MessageHandler.sendMyMsg(
						MsgHeader, MsgHeader.length);

				// Confirm
				if (ResponseBytes[3] != 0) {
					s_Logger
							.fatal("Could not download file. Error status from device. JposException thrown");
					throw new JposException(111, "Could not load file");
				}

				// Adjust counts
				nBytesInSourceFile -= 1000;

				// For next time
				ptrArrayOffset = 0;
			}

			// If there is a partial block left then send it, this is that
			// last portion of the file data
			if (nBytesInSourceFile > 0) {

				// Reset the array offset
				ptrArrayOffset = 0;

				// Set up the command. Notice that the packet size is 7 + the
				// length of the file name + the remaining data.
				MsgHeader = new byte[fileBytes.length + 7
						+ nBytesInSourceFile];

				// Set the command
				MsgHeader[ptrArrayOffset++] = 5;

				// Set the packet length
				MsgHeader[ptrArrayOffset++] = 0;
				// Same low/high split as the full blocks. For an 8-byte name and 500 remaining
				// bytes: 515 = 0x0203, so the bytes are 03h then 02h.
				MsgHeader[ptrArrayOffset++] = (byte) ((fileBytes.length
						+ 7 + nBytesInSourceFile) & 0x000000FF);
				MsgHeader[ptrArrayOffset++] = (byte) (((fileBytes.length
						+ 7 + nBytesInSourceFile) & 0x0000FF00) / 0x100);

				// Set the subcommand
				MsgHeader[ptrArrayOffset++] = (byte) 0x91;

				// Add the file name
				System.arraycopy(fileBytes, 0, MsgHeader, ptrArrayOffset,
						fileBytes.length);
				ptrArrayOffset += fileBytes.length;

				// Set the append marker
				MsgHeader[ptrArrayOffset++] = (byte) 0xFF;

				// Load this portion of the file data
				rAccessFile.read(MsgHeader, ptrArrayOffset,
						nBytesInSourceFile);

				// Set the checksum
				MsgHeader[MsgHeader.length - 1] = IngenicoUtility.calcCRC(
						MsgHeader, MsgHeader.length - 1);

				// Send the block
				byte[] ResponseBytes = __m_MessageHandler.sendMyMsg(
						MsgHeader, MsgHeader.length);

				// Success
				if (ResponseBytes[3] == (byte) 0x00) {
				}

				// Error
				else {
					s_Logger
							.fatal("Could not download file. Error status from device. JposException thrown");
					throw new JposException(111, "Could not load file");
				}
			}

			// Send the Immediate Commit Command

			// Reset the array offset
			ptrArrayOffset = 0;

			// The Immediate Commit is formatted this way
			MsgHeader = new byte[fileBytes.length + 5];

			// Set the command
			MsgHeader[ptrArrayOffset++] = 5;

			// Set the packet length with the CMD at index 0 being factored
			// in
			MsgHeader[ptrArrayOffset++] = (byte) MsgHeader.length;

			// Set the subcommand
			MsgHeader[ptrArrayOffset++] = (byte) 0x91;

			// Add the file name
			System.arraycopy(fileBytes, 0, MsgHeader, ptrArrayOffset,
					fileBytes.length);
			ptrArrayOffset += fileBytes.length;

			// Set the append marker
			MsgHeader[ptrArrayOffset++] = (byte) 0xFF;

			// Set the checksum which will be at the end of the record
			MsgHeader[MsgHeader.length - 1] = IngenicoUtility.calcCRC(
					MsgHeader, MsgHeader.length - 1);

			// Send the commit
			byte[] ResponseBytes = __m_MessageHandler.sendMyMsg(MsgHeader,
					MsgHeader.length);

			// Confirm
			if (ResponseBytes[3] != 0) {
				s_Logger
						.fatal("Could not download file. Error status from device. JposException thrown");
				throw new JposException(111, "Could not load file");
			}

			// The stream is closed here on success and again in finally. A failure on the second
			// close turns into a JposException.
			rAccessFile.close();

		} catch (JposException e) {
			s_Logger.fatal("Could not download file", e);

			getLastError();
			throw e;
		} catch (Exception e) {

			getLastError();
			s_Logger.fatal("Could not download file", e);
			throw new JposException(111, "Could not load file", e);

		}

		finally {
			// Try and close file stream
			try {
				// Any IOException while closing replaces the exception already in flight from the
				// try block.
				if (rAccessFile != null)
					rAccessFile.close();
			} catch (IOException e) {
				s_Logger.fatal("Could not close stream", e);
				throw new JposException(111, "Could not close io stream", e);
			}
		}

	}

	public synchronized void claimRSA() throws JposException {

		String encryptionSystem = "";
		if (__m_JposEntry.hasPropertyWithName("PINPadSystem")) {
			encryptionSystem = (String) __m_JposEntry
					.getPropertyValue("PINPadSystem");
			s_Logger.info("claimRSA(). Encryption type: " + encryptionSystem);

		}

		// Downloads happen only when PINPadSystem is RSA. Any other value, or no property, makes
		// claimRSA do nothing.
		if (encryptionSystem.trim().equalsIgnoreCase("RSA")) {

			if (!__m_JposEntry.hasPropertyWithName("PCANCAPTUREFORM")) {
				throw new JposException(
						111,
						"Configuration entry error for RSA. Missing PCANCAPTUREFORM property");
			}

			// Prepare file for download
			StringBuffer fileBuffer = new StringBuffer();

			// Download configuration file
			if (!__m_JposEntry.hasPropertyWithName("ConfigPath")) {
				throw new JposException(111,
						"Configuration entry error");
			}

			// The path is plain string concatenation, so ConfigPath must already end with a
			// separator.
			fileBuffer.append((String) __m_JposEntry
					.getPropertyValue("ConfigPath"));
			fileBuffer.append((String) __m_JposEntry
					.getPropertyValue("PCANCAPTUREFORM"));

			File curFile = new File(fileBuffer.toString());

			// Validate the form file
			if (!validateFile(curFile.getName(), true)) {

				// Read the PCAN capture form file
				ICGForm curForm = new ICGForm();
				try {

					// Download the PCAN capture form file
					downloadFile(curFile);

					// Record the form
					curForm.vReadData(curFile);

				} catch (Exception e) {

					s_Logger.fatal("Exception", e);
					throw new JposException(111,
							String.format("Could not download %s", fileBuffer
									.toString()));
				}

				// Download each file listed
				for (String tempStr : (Set<String>) curForm.getImgFileSet()) {

					// Instantiate a file object for the download
					File imgFile = new File(tempStr);

					// Download each file listed
					try {
						downloadFile(imgFile);

					} // try
					catch (Exception e) {
						s_Logger.fatal("Could not download file", e);
						throw new JposException(111,
								"Could not download file", e);
					}
				}
			}
		}
	}

	/**
	 * @return The CapDisplay property
	 * @exception JposException
	 */
	public int getCapDisplay() throws JposException {

		// These getters reject only state 1; any other state returns the cached value.
		if (getState() == 1)
			throw new JposException(111, "Device is not opened");

		// Return the property
		return __m_nCapDisplay;

	}

	/**
	 * @return The CapLanguage property
	 * @exception JposException
	 */
	public int getCapLanguage() throws JposException {

		if (getState() == 1)
			throw new JposException(111, "Device is not opened");

		// Return the property
		return __m_nCapLanguage;

	}

	/**
	 * @return The CapKeyboard property
	 * @exception JposException
	 */
	public boolean getCapKeyboard() throws JposException {

		if (getState() == 1)
			throw new JposException(111, "Device is not opened");

		// Return the property
		return __m_bCapKeyboard;

	}

	/**
	 * @return The CapMACCalculation property
	 * @exception JposException
	 */
	public boolean getCapMACCalculation() throws JposException {

		if (getState() == 1)
			throw new JposException(111, "Device is not opened");

		return __m_bCapMACCalculation;

	}

	/**
	 * @return The CapTone property
	 * @exception JposException
	 */
	public boolean getCapTone() throws JposException {

		if (getState() == 1)
			throw new JposException(111, "Device is not opened");

		// Return the property
		return __m_bCapTone;

	}

	/**
	 * @return The AccountNumber property
	 * @exception JposException
	 */
	public String getAccountNumber() throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not opened");
		}

		return __m_sAccountNumber;

	}

	/**
	 * @param accountNumber
	 *            AccountNumber property
	 */
	public void setAccountNumber(String accountNumber) throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not claimed");
		}

		if (accountNumber == null) {
			throw new JposException(111, "AccountNumber property is null");
		}

		// An account number must be 1 to 24 characters, all digits.
		if (accountNumber.length() < 1 || accountNumber.length() > 24) {
			throw new JposException(106,
					"AccountNumber property can not hold more than twenty-four digits");
		}

		// Validate the account number
		for (int nCount = 0; nCount < accountNumber.length(); nCount++) {

			// Character.isDigit also accepts non-ASCII digits.
			if (!Character.isDigit(accountNumber.charAt(nCount))) {
				throw new JposException(106,
						"AccountNumber property can not hold invalid numberic digits");
			}
		}

		// Assign the property
		__m_sAccountNumber = accountNumber;

	}

	/**
	 * @return The AdditionalSecurityInformation property
	 * @exception JposException
	 */
	public String getAdditionalSecurityInformation() throws JposException {

		if (getState() == 1)
			throw new JposException(111, "Device is not opened");

		// Return the property
		return __m_sAdditionalSecurityInformation;

	}

	/**
	 * @return The Amount property
	 * @exception JposException
	 */
	public long getAmount() throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not claimed");
		}

		return __m_lAmount;

	}

	/**
	 * @param amount
	 *            Amount property
	 */
	public void setAmount(long amount) throws JposException {

		if (!getOpen()) {
			throw new JposException(101, "Device is not opened");
		}

		// We must not have the beginEFTTransaction method active
		if (__m_bBeginEFTTransaction) {
			throw new JposException(106, "Can not set property - beginEFTRanscation called");
		}

		// Assign the property
		__m_lAmount = amount;
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("Amount set to: " + __m_lAmount);
		}

	}

	/**
	 * @return The AvailableLanguagesList property
	 * @exception JposException
	 */
	public String getAvailableLanguagesList() throws JposException {

		if (getState() == 1)
			throw new JposException(111, "Device is not opened");

		// Return the property
		return __m_sAvailableLanguageList;

	}

	/**
	 * @return The AvailablePromptsList property
	 * @exception JposException
	 */
	public String getAvailablePromptsList() throws JposException {

		if (getState() == 1)
			throw new JposException(111, "Device is not opened");

		// Return the property
		return __m_sAvailablePromptsList;

	}

	/**
	 * @return The EncryptedPIN property
	 * @exception JposException
	 */
	public String getEncryptedPIN() throws JposException {

		if (getState() == 1)
			throw new JposException(111, "Device is not opened");

		// Return the property
		return __m_sEncryptedPIN;

	}

	/**
	 * @return The MaximumPINLength property
	 * @exception JposException
	 */
	public int getMaximumPINLength() throws JposException {

		if (!getOpen())
			throw new JposException(111, "Device is not claimed");

		return __m_nMaximumPINLength;

	}

	/**
	 * @param length
	 *            MaximumPINLength property
	 */
	public void setMaximumPINLength(int length) throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// *do not* Assign the property
		String tempStr = "Can not set MaximumPINLength";
		s_Logger.fatal(tempStr);
		throw new JposException(106, tempStr);

	}

	/**
	 * @return The MinimumPINLength property
	 * @exception JposException
	 */
	public int getMinimumPINLength() throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not claimed");
		}

		// Return the property value
		return __m_nMinimumPINLength;

	}

	/**
	 * @param length
	 *            MinimumPINLength property
	 */
	public void setMinimumPINLength(int length) throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// *do not* Assign the property
		String tempStr = "Can not set MinimumPINLength";
		s_Logger.fatal(tempStr);
		throw new JposException(106, tempStr);

	}

	/**
	 * @return The MerchantID property
	 * @exception JposException
	 */
	public String getMerchantID() throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not claimed");
		}

		// Return the property
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("MerchantID: " + __m_sMerchantID);
		}
		return __m_sMerchantID;

	}

	/**
	 * @param merchantID
	 *            MerchantID property
	 */
	public void setMerchantID(String merchantID) throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// We must not have the beginEFTTransaction method active
		if (__m_bBeginEFTTransaction) {
			throw new JposException(106, "Cannot set property - beginEFTRanscation called");
		}

		// Assign the property
		__m_sMerchantID = merchantID;

	}

	/**
	 * @return The PINEntryEnabled property
	 * @exception JposException
	 */
	public boolean getPINEntryEnabled() throws JposException {

		if (getState() == 1)
			throw new JposException(111, "Device is not opened");

		// Return the property
		return __m_bPINEntryEnabled;

	}

	/**
	 * @return The Prompt property
	 * @exception JposException
	 */
	public int getPrompt() throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// Return the property
		return __m_nPrompt;

	}

	/**
	 * @param prompt
	 *            The Prompt property
	 */
	public void setPrompt(int prompt) throws JposException {

		StringBuffer debugString;

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// *do not* assign the property if PINEntryEnabled is true
		if (__m_bPINEntryEnabled) {
			String tempStr = "Can not set Prompt property";
			s_Logger.warn(tempStr);
			throw new JposException(106, "Can not set property - " + "enablePINEntry called");
		}

		// Check for valid prompt index
		if (prompt <= 0 || prompt > 14) {
			throw new JposException(106, "Invalid Prompt Selected");
		}

		// Get the message corresponding to this prompt index

		debugString = new StringBuffer();
		debugString.append("\nPrompt " + prompt + ": ");

		// Each case uses the language-specific JposEntry message when that property exists.
		// Otherwise it falls back to the built-in English text.
		switch (prompt) {
		case 1: { // enter PIN

			if (getPromptLanguage().equalsIgnoreCase("en,CA")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_ENCA")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERPIN_ENCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERPIN_ENCA");

			} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_FRCA")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERPIN_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERPIN_FRCA");

			} else if (getPromptLanguage().equalsIgnoreCase("en,US")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERPIN"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERPIN");

			} else if (getPromptLanguage().equalsIgnoreCase("es,US")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_ESUS")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERPIN_ESUS"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERPIN_ESUS");

			} else {

				debugString.append("Enter your PIN number");
				__m_sPINPrompt = "Enter your PIN number";
			}
		}
			break;

		case 2: { // please wait
			if (getPromptLanguage().equalsIgnoreCase("en,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_ENCA")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_PLEASEWAIT_ENCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_PLEASEWAIT_ENCA");

			} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_FRCA")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_PLEASEWAIT_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_PLEASEWAIT_FRCA");
			} else if (getPromptLanguage().equalsIgnoreCase("es,US")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_ESUS")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_PLEASEWAIT_ESUS"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_PLEASEWAIT_ESUS");

			} else if (getPromptLanguage().equalsIgnoreCase("en,US")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_PLEASEWAIT")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_PLEASEWAIT"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_PLEASEWAIT");

			} else {

				debugString.append("The system is processing. Wait.");
				__m_sPINPrompt = "The system is processing. Wait.";
			}
		}
			break;

		case 3: { // enter valid PIN

			if (getPromptLanguage().equalsIgnoreCase("en,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_ENCA")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ENCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ENCA");

			} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_FRCA")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_FRCA");

			} else if (getPromptLanguage().equalsIgnoreCase("es,US")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_ESUS")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ESUS"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ESUS");

			} else if (getPromptLanguage().equalsIgnoreCase("en,US")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERVALIDPIN"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_ENTERVALIDPIN");

			} else {

				debugString.append("Invalid PIN. Enter correct PIN number.");
				__m_sPINPrompt = "Invalid PIN. Enter correct PIN number.";
			}

		}
			break;

		case 4: { // retries exceeded

			if (getPromptLanguage().equalsIgnoreCase("en,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_ENCA")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ENCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ENCA");

			} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_FRCA")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_FRCA");

			} else if (getPromptLanguage().equalsIgnoreCase("es,US")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_ESUS")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ESUS"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ESUS");

			} else if (getPromptLanguage().equalsIgnoreCase("en,US")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED")) {

				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED");

			} else {

				debugString.append("Invalid PIN.  Maximum tries exceeded.");
				__m_sPINPrompt = "Invalid PIN.  Maximum tries exceeded.";
			}

		}
			break;

		case 5: { // approved

			if (getPromptLanguage().equalsIgnoreCase("en,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_APPROVED_ENCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_APPROVED_ENCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_APPROVED_ENCA");

			} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_APPROVED_FRCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_APPROVED_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_APPROVED_FRCA");

			} else if (getPromptLanguage().equalsIgnoreCase("es,US")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_APPROVED_ESUS")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_APPROVED_ESUS"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_APPROVED_ESUS");

			} else if (getPromptLanguage().equalsIgnoreCase("en,US")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_APPROVED"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_APPROVED");

			} else {
				debugString.append("The request has been approved.");
				__m_sPINPrompt = "The request has been approved.";
			}

		}
			break;

		case 6: { // declined

			if (getPromptLanguage().equalsIgnoreCase("en,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_DECLINED_ENCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_DECLINED_ENCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_DECLINED_ENCA");

			} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_DECLINED_FRCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_DECLINED_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_DECLINED_FRCA");

			} else if (getPromptLanguage().equalsIgnoreCase("es,US")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_DECLINED_ESUS")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_DECLINED_ESUS"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_DECLINED_ESUS");

			} else if (getPromptLanguage().equalsIgnoreCase("en,US")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_DECLINED"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_DECLINED");

			} else {
				debugString.append("Request declined by EFT host.");
				__m_sPINPrompt = "Request declined by EFT host.";
			}

		}
			break;

		case 7: { // canceled

			if (getPromptLanguage().equalsIgnoreCase("en,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_CANCELED_ENCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_CANCELED_ENCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_CANCELED_ENCA");

			} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_CANCELED_FRCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_CANCELED_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_CANCELED_FRCA");

			} else if (getPromptLanguage().equalsIgnoreCase("es,US")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_CANCELED_ESUS")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_CANCELED_ESUS"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_CANCELED_ESUS");

			} else if (getPromptLanguage().equalsIgnoreCase("en,US")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_CANCELED"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_CANCELED");

			} else {
				debugString.append("The request is cancelled.");
				__m_sPINPrompt = "The request is cancelled.";
			}

		}
			break;

		case 8: { // amount OK

			if (getPromptLanguage().equalsIgnoreCase("en,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_AMOUNTOK_ENCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_AMOUNTOK_ENCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_AMOUNTOK_ENCA");

			} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_AMOUNTOK_FRCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA");

			} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_AMOUNTOK_FRCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA");

			} else if (getPromptLanguage().equalsIgnoreCase("es,US")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_AMOUNTOK_ESUS")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_AMOUNTOK_ESUS"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_AMOUNTOK_ESUS");

			} else if (getPromptLanguage().equalsIgnoreCase("en,US")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_AMOUNTOK"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_AMOUNTOK");

			} else {
				debugString.append("Enter yes/no to approve the amount.");
				__m_sPINPrompt = "Enter yes/no to approve the amount.";
			}

		}
			break;

		case 9: { // not ready

			if (getPromptLanguage().equalsIgnoreCase("en,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_NOTREADY_ENCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_NOTREADY_ENCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_NOTREADY_ENCA");

			} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_NOTREADY_FRCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_NOTREADY_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_NOTREADY_FRCA");

			} else if (getPromptLanguage().equalsIgnoreCase("es,US")
					&& __m_JposEntry
							.hasPropertyWithName("PPAD_MSG_NOTREADY_ESUS")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_NOTREADY_ESUS"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_NOTREADY_ESUS");

			} else if (getPromptLanguage().equalsIgnoreCase("en,US")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_NOTREADY"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_NOTREADY");

			} else {
				debugString.append("PIN Pad is not ready for use.");
				__m_sPINPrompt = "PIN Pad is not ready for use.";
			}

		}
			break;

		case 10: { // idle

			if (getPromptLanguage().equalsIgnoreCase("en,CA")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_ENCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_IDLE_ENCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_IDLE_ENCA");

			} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_FRCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_IDLE_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_IDLE_FRCA");

			} else if (getPromptLanguage().equalsIgnoreCase("es,US")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_ESUS")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_IDLE_ESUS"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_IDLE_ESUS");

			} else if (getPromptLanguage().equalsIgnoreCase("en,US")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_IDLE_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_IDLE");

			} else {
				debugString.append("The system is idle.");
				__m_sPINPrompt = "The system is idle.";
			}

		}
			break;

		case 11: { // slide card

			// Prompts 11 to 13 ignore the prompt language and always use one message property.
			if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_SLIDE_CARD")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_SLIDE_CARD"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_SLIDE_CARD");

			} else {
				debugString.append("Slide card through the MSR card slot.");
				__m_sPINPrompt = "Slide card through the MSR card slot.";
			}

		}
			break;

		case 12: { // insert card

			if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_INSERTCARD")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_INSERTCARD"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_INSERTCARD");

			} else {
				debugString.append("Insert smart card.");
				__m_sPINPrompt = "Insert smart card.";
			}

		}
			break;

		case 13: { // select card type

			if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_SELECTCARDTYPE")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_SELECTCARDTYPE"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_SELECTCARDTYPE");

			} else {
				debugString.append("Select card type.");
				__m_sPINPrompt = "Select card type.";
			}

		}
			break;

		case 14: { // PayPal PCAN capture

			if (getPromptLanguage().equalsIgnoreCase("en,CA")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL_ENCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_PAYPAL_ENCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_PAYPAL_ENCA");

			} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL_FRCA")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_PAYPAL_FRCA"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_PAYPAL_FRCA");

			} else if (getPromptLanguage().equalsIgnoreCase("es,US")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL_ESUS")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_PAYPAL_ESUS"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_PAYPAL_ESUS");

			} else if (getPromptLanguage().equalsIgnoreCase("en,US")
					&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL")) {
				debugString.append(__m_JposEntry
						.getPropertyValue("PPAD_MSG_PAYPAL"));
				__m_sPINPrompt = (String) __m_JposEntry
						.getPropertyValue("PPAD_MSG_PAYPAL");

			} else {
				debugString.append("PayPal PCAN capture.");
				__m_sPINPrompt = "PayPal PCAN capture.";
			}

		}
			break;

		default:
			__m_sPINPrompt = "";
			break; // should never get here
		}

		// Assign the prompt index
		__m_nPrompt = prompt;

		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("Prompt index: " + __m_nPrompt);
		}

	}

	/**
	 * The result has fourteen messages in prompt order 1 to 14, separated by ';' with no trailing
	 * separator. Only the en,US property names are used.
	 */
	public String makeAvailablePromptList() {

		StringBuffer promptListBuffer = new StringBuffer();
		// Enter your PIN number
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN")) {
			promptListBuffer.append(__m_JposEntry
					.getPropertyValue("PPAD_MSG_ENTERPIN"));
		} else {
			promptListBuffer.append("Enter your PIN number");
		}
		promptListBuffer.append(';');

		// The system is processing. Wait.
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT")) {
			promptListBuffer.append(__m_JposEntry
					.getPropertyValue("PPAD_MSG_PLEASEWAIT"));
		} else {
			promptListBuffer.append("The system is processing. Wait.");
		}
		promptListBuffer.append(';');

		// Invalid PIN. Enter correct PIN number.
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN")) {
			promptListBuffer.append(__m_JposEntry
					.getPropertyValue("PPAD_MSG_ENTERVALIDPIN"));
		} else {
			promptListBuffer.append("Invalid PIN. Enter correct PIN number.");
		}
		promptListBuffer.append(';');

		// Invalid PIN. Maximum tries exceeded.
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED")) {
			promptListBuffer.append(__m_JposEntry
					.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED"));
		} else {
			promptListBuffer.append("Invalid PIN.  Maximum tries exceeded.");
		}
		promptListBuffer.append(';');

		// The request has been approved.
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED")) {
			promptListBuffer.append(__m_JposEntry
					.getPropertyValue("PPAD_MSG_APPROVED"));
		} else {
			promptListBuffer.append("The request has been approved.");
		}
		promptListBuffer.append(';');

		// Request declined by EFT host.
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED")) {
			promptListBuffer.append(__m_JposEntry
					.getPropertyValue("PPAD_MSG_DECLINED"));
		} else {
			promptListBuffer.append("Request declined by EFT host.");
		}
		promptListBuffer.append(';');

		// The request is cancelled.
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED")) {
			promptListBuffer.append(__m_JposEntry
					.getPropertyValue("PPAD_MSG_CANCELED"));
		} else {
			promptListBuffer.append("The request is cancelled.");
		}
		promptListBuffer.append(';');

		// Enter yes/no to approve the amount.
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK")) {
			promptListBuffer
					.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK"));
		} else {
			promptListBuffer.append("Enter yes/no to approve the amount.");
		}
		promptListBuffer.append(';');

		// PIN Pad is not ready for use.
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY")) {
			promptListBuffer.append(__m_JposEntry
					.getPropertyValue("PPAD_MSG_NOTREADY"));
		} else {
			promptListBuffer.append("PIN Pad is not ready for use.");
		}
		promptListBuffer.append(';');

		// The system is idle.
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE")) {
			promptListBuffer
					.append(__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE"));
		} else {
			promptListBuffer.append("The system is idle.");
		}
		promptListBuffer.append(';');

		// Slide card through the MSR card slot.
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_SLIDE_CARD")) {
			promptListBuffer.append(__m_JposEntry
					.getPropertyValue("PPAD_MSG_SLIDE_CARD"));
		} else {
			promptListBuffer.append("Slide card through the MSR card slot.");
		}
		promptListBuffer.append(';');

		// Insert smart card
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_INSERTCARD")) {
			promptListBuffer.append(__m_JposEntry
					.getPropertyValue("PPAD_MSG_INSERTCARD"));
		} else {
			promptListBuffer.append("Insert smart card.");
		}
		promptListBuffer.append(';');

		// Select card type.
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_SELECTCARDTYPE")) {
			promptListBuffer.append(__m_JposEntry
					.getPropertyValue("PPAD_MSG_SELECTCARDTYPE"));
		} else {
			promptListBuffer.append("Select card type.");
		}
		promptListBuffer.append(';');

		// PayPal PCAN capture.
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL")) {
			promptListBuffer.append(__m_JposEntry
					.getPropertyValue("PPAD_MSG_PAYPAL"));
		} else {
			promptListBuffer.append("PayPal PCAN capture.");
		}

		return promptListBuffer.toString();

	}

	/**
	 * @return The Promptlanguage property
	 * @exception JposException
	 */
	public String getPromptLanguage() throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not claimed");
		}

		// Return the property
		return __m_sPromptLanguage;

	}

	/**
	 * @param language
	 *            String value to set property value to.
	 */
	public void setPromptLanguage(String language) throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// With capability 2 only the current language is accepted, ignoring case. Other capability
		// values accept any language without checks.
		if (__m_nCapLanguage == 2) {

			// Only allow a Prompt Language that is the same as the current
			// (and only) prompt language
			if (!(language.equalsIgnoreCase(__m_sPromptLanguage))) {
				throw new JposException(106, "Device supports only one language.");
			}

		} else if (__m_nCapLanguage == 3) {

			// The language can not be changed while PIN entry is enabled
			if (getPINEntryEnabled()) {
				throw new JposException(113, "PINEntryEnabled is true.");
			}

			// Make certain the language is in the available language list
			if (__m_sAvailableLanguageList.lastIndexOf(language) == -1) {
				throw new JposException(106, "Device does not support selected language.");
			}
		}

		// Assign the property
		__m_sPromptLanguage = language;

	}

	/**
	 * @return The TerminalID property
	 * @exception JposException
	 */
	public String getTerminalID() throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not claimed");
		}

		// Return the property
		return __m_sTerminalID;

	}

	/**
	 * @param terminalID
	 *            String value to set property value to.
	 */
	public void setTerminalID(String terminalID) throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// We must not have the beginEFTTransaction method active
		if (__m_bBeginEFTTransaction) {
			throw new JposException(106, "Can not set property - beginEFTRanscation called");
		}

		// Assign the property
		__m_sTerminalID = terminalID;

	}

	/**
	 * @return The Track1Data property
	 * @exception JposException
	 */
	public byte[] getTrack1Data() throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not claimed");
		}

		// Return the property
		return __m_Track1DatabyteArray;

	}

	/**
	 * @param track1Data
	 *            byte array containing property data.
	 */
	public void setTrack1Data(byte[] track1Data) throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// We must not have the beginEFTTransaction method active
		if (__m_bBeginEFTTransaction) {
			throw new JposException(106, "Can not set property - beginEFTRanscation called");
		}

		// Assign the property
		__m_Track1DatabyteArray = track1Data;

	}

	/**
	 * @return The Track2Data property
	 * @exception JposException
	 */
	public byte[] getTrack2Data() throws JposException {

		if (!getOpen())
			throw new JposException(111, "Device is not claimed");

		// Return the property
		return __m_Track2DatabyteArray;

	}

	/**
	 * @param track2Data
	 *            byte array containing property data.
	 */
	public void setTrack2Data(byte[] track2Data) throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// We must not have the beginEFTTransaction method active
		if (__m_bBeginEFTTransaction) {
			throw new JposException(106, "Can not set property - beginEFTRanscation called");
		}

		// Assign the property
		__m_Track2DatabyteArray = track2Data;

	}

	/**
	 * @return The Track3Data property
	 * @exception JposException
	 */
	public byte[] getTrack3Data() throws JposException {

		if (!getOpen())
			throw new JposException(111, "Device is not claimed");

		// Return the property
		return __m_Track3DatabyteArray;

	}

	/**
	 * @param track3Data
	 *            byte array containing property data.
	 */

	public void setTrack3Data(byte[] track3Data) throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// We must not have the beginEFTTransaction method active
		if (__m_bBeginEFTTransaction) {
			throw new JposException(106, "Can not set property - beginEFTRanscation called");
		}

		// Assign the property
		__m_Track3DatabyteArray = track3Data;

	}

	/**
	 * @return The Track4Data property
	 * @exception JposException
	 */
	public byte[] getTrack4Data() throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// Return the property
		return __m_Track4DatabyteArray;

	}

	/**
	 * @param track4Data
	 *            byte array containing property data.
	 */
	public void setTrack4Data(byte[] track4Data) throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// We must not have the beginEFTTransaction method active
		if (__m_bBeginEFTTransaction) {
			throw new JposException(106, "Can not set property - beginEFTRanscation called");
		}

		// Assign the property
		__m_Track4DatabyteArray = track4Data;

	}

	/**
	 * @return The TransactionType property
	 * @exception JposException
	 */
	public int getTransactionType() throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// Return the property
		return __m_nTransactionType;

	}

	/**
	 * @param transactionType
	 *            The TransactionType property
	 */
	public void setTransactionType(int transactionType) throws JposException {

		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// We must not have the beginEFTTransaction method active
		if (__m_bBeginEFTTransaction) {
			throw new JposException(106, "Can not set property - beginEFTRanscation called");
		}

		// Assign the property
		__m_nTransactionType = transactionType;

	}

	/**
	 * @param macData
	 *            MAC data to be verified by the device.
	 */
	public void verifyMAC(String macData) throws JposException {

		String tempstr;

		// Check for open connection
		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// Check for claimed connection
		if (!getClaimed())
			throw new JposException(103, "Device is not claimed");

		if (!getDeviceEnabled())
			throw new JposException(111, "Device is not enabled");

		// Check for begin eft
		if (!__m_bBeginEFTTransaction) {
			tempstr = "Can not carry out this function while begin eft is not enabled";
			s_Logger.fatal(tempstr);
			throw new JposException(105, "A beginEFTTransaction method has not been performed");
		}

		// PIN entry enabled?
		if (__m_bPINEntryEnabled) {

			// ERROR: can not use a pinentry and MAC at the same time
			tempstr = "PIN entry is enabled.";
			s_Logger.fatal(tempstr);
			throw new JposException(113,
					"PIN Entry Enabled. The PIN Pad cannot perform a MAC Verfication during PIN Entry");

		}

		int encType = 0;

		// __m_sEncryptionType must be set before this call; a null value throws here.
		if (__m_sEncryptionType.equalsIgnoreCase("M/S") || __m_sEncryptionType.equalsIgnoreCase("MAC")) {
			encType = 0;

		} else if (__m_sEncryptionType.equalsIgnoreCase("DUKPT")) {
			encType = 1;

		} else if (__m_sEncryptionType.equalsIgnoreCase("RSA")) {
			encType = 2;
		} else {
			throw new JposException(106, "unknow encryption: " + __m_sEncryptionType);
		}

		if (macData != null && macData.length() > 0) {
            if (s_Logger.isDebugEnabled()) {
                s_Logger.debug("verify mac: " + macData);
            }
			// send IXMP command to mac data and store response
			byte[] input = new byte[2 + macData.length()];
			input[0] = (byte) encType;
			input[1] = (byte) __m_nCurrentKey;
			System.arraycopy(macData.getBytes(), 0, input, 2, macData.length());
			UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket(__m_MessageHandler
                    .sendRcvMsg((byte) 27, input, input.length));
			if (mapper.getResponseCode() == 0) {
				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug("mac was successfully verified");
				}
			} else {
				s_Logger.fatal("Error status from device: "
						+ mapper.getResponseCode());
				String str = __m_MessageHandler.getLastError();
				throw new JposException(
						111,
						mapper.getResponseCode(),
						"Failed to Verify MAC: " + str);
			}
		} else {
			// invalid input parameter
			throw new JposException(111, 2,
					"input parameter is null or 0 length");
		}

	}

	/**
	 * @param sPINPrompt
	 *            String value to set property value to.
	 */
	public void setPINPrompt(String sPINPrompt) throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not claimed");
		}

		// Double check value
		if (sPINPrompt.length() > 40) {
			throw new JposException(106, "Invalid Prompt String");
		}

		// Assign the property
		__m_sPINPrompt = sPINPrompt;
		s_Logger.debug(__m_sPINPrompt);
	}

	/**
	 * @return The PINPrompt property
	 * @exception JposException
	 */
	public String getPINPrompt() throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not opened");
		}

		// Return the property
		return __m_sPINPrompt;

	}

	/**
	 * @param sPINPromptMac
	 *            Hexadecimal MAC of 8 or 16 characters
	 * @exception JposException
	 */
	public void setPINPromptMAC(String sPINPromptMac) throws JposException {

		int i;

		if (!getOpen()) {
			throw new JposException(111, "Device is not opened");
		}

		if (!__s_bMacEnabled) {
			throw new JposException(111, "Mac not enabled");
		}

		// Validate length
		if ((sPINPromptMac.length() != 8) & (sPINPromptMac.length() != 16)) {
			throw new JposException(111, "PromptMAC invalid length");
		}

		// Validate number
		for (i = 0; i < sPINPromptMac.length(); i++) {
			if (IngenicoUtility.isHex(sPINPromptMac.charAt(i)) == -1) {
				throw new JposException(106, "Invalid MAC value");
			}
		}

		// Assign the property
		__m_sPINPromptMAC = sPINPromptMac;
		s_Logger.debug(__m_sPINPromptMAC);

	}

	/**
	 * @return The PINPromptMAC property
	 * @exception JposException
	 */
	public String getPINPromptMAC() throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not opened");
		}

		if (!__s_bMacEnabled) {
			throw new JposException(111, "Mac not enabled");
		}

		// Return the property
		return __m_sPINPromptMAC;

	}

	/**
	 * @param sFormatSpecifier
	 *            Format specifier of up to 40 characters
	 * @exception JposException
	 */
	public void setFormatSpecifier(String sFormatSpecifier)
			throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not opened");
		}

		// Validate length
		if (sFormatSpecifier.length() > 40) {
			throw new JposException(111, "Format Specifier string too long");
		}

		// Assign the property
		__m_sFormatSpecifier = sFormatSpecifier;
		s_Logger.debug(__m_sFormatSpecifier);

	}

	/**
	 * @return The FormatSpecifier property
	 * @exception JposException
	 */
	public String getFormatSpecifier() throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not opened");
		}

		// Return the property
		return __m_sFormatSpecifier;

	}

	/**
	 * @param sFormatSpecifierMac
	 *            Hexadecimal MAC of 8 or 16 characters
	 * @exception JposException
	 */
	public void setFormatSpecifierMAC(String sFormatSpecifierMac)
			throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not opened");
		}

		if (!__s_bMacEnabled) {
			throw new JposException(111, "Mac not enabled");
		}

		// Double check length
		if ((sFormatSpecifierMac.length() != 8)
				& (sFormatSpecifierMac.length() != 16)) {
			throw new JposException(111,
					"Format Specifier MAC string invalid length");
		}

		// Validate number
		for (int i = 0; i < sFormatSpecifierMac.length(); i++) {
			if (IngenicoUtility.isHex(sFormatSpecifierMac.charAt(i)) == -1) {
				throw new JposException(106, "Invalid MAC value");
			}
		}

		// Assign the property
		__m_sFormatSpecifierMac = sFormatSpecifierMac;
		s_Logger.debug(__m_sFormatSpecifierMac);

	}

	/**
	 * @return The FormatSpecifierMAC property
	 * @exception JposException
	 */
	public String getFormatSpecifierMAC() throws JposException {

		if (!getOpen()) {
			throw new JposException(111, "Device is not opened");
		}

		if (!__s_bMacEnabled) {
			throw new JposException(111, "Mac not enabled");
		}

		// Return the property
		return __m_sFormatSpecifierMac;

	}

	/**
	 * Not supported by the device.
	 * 
	 * @param keyNumber
	 * @param macValue
	 * @exception JposException
	 */
	public String computeMAC(int keyNumber, String macValue)
			throws JposException {

		// This method always throws; the device does not compute MACs.
		throw new JposException(106,
				"computeMAC(int String) not supported by device");

	}

	/**
	 * @param _lInResponseType
	 *            Input parameter: Health check mode requested.
	 * @exception JposException
	 */
	public void checkHealth(int _lInResponseType) throws JposException {

		// Return if not opened
		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// Return if not claimed
		if (!getClaimed())
			throw new JposException(103, "Device is not claimed");

		// Return if not enabled
		if (!getDeviceEnabled())
			throw new JposException(105, "Device is not enabled");

		// Check health
		switch (_lInResponseType) {

		// Response type = internal
		case 1:
			vSetHealthText("Internal Health Check succeeded");
			break;

		// Response type = external
		case 2:
			vSetHealthText("External Health Check succeeded");
			break;

		// Response type = interactive
		case 3:
			vSetHealthText("Interactive Health Check not implemented");
			break;

		default:
			// ILLEGAL
			throw new JposException(106, "Invalid check value");

		}

	}

	/**
	 * @exception JposException
	 */
	private void abortPinEntry() throws JposException {

		String tempStr;

		// Not enabled?
		if (!getDeviceEnabled()) {
			throw new JposException(105, "Device is not enabled");
		}

		// There never was a begin eft Transaction
		if (!__m_bBeginEFTTransaction) {
			throw new JposException(106, "EFTTransaction never started");
		}

		// Turn off thread
		try {
			// Dropping the thread references does not stop the threads; it only releases them to
			// the garbage collector. The alive flag is cleared first.
			__m_bIsThreadAlive = false;
			__m_IOThread = null;
			__m_QueueThread = null;
		} catch (Exception e) {
			tempStr = "Exception at endEFTTransaction";
			s_Logger.fatal(tempStr, e);
			throw new JposException(111, "Could not enable/disable device", e);
		}

		// Set the object state to idle
		__m_nPPadSOState = 1;
		// Set when the device reports an error status
		boolean debugFlag = false;

		try {

			// Is PIN entry enabled?
			if (__m_bPINEntryEnabled) {

				// End PIN entry transaction
				// DUKPT
				if (__m_sEncryptionType.equalsIgnoreCase("DUKPT")) {

					// The Termination Code = 'r'
					byte[] byPayload = new byte[1];
					byPayload[0] = 0x72;

					// Send the command
					byte[] pbReceivePacketInput = __m_MessageHandler
							.sendRcvMsg((byte) 98, byPayload, 1);

					// LRC check
					int iLen = pbReceivePacketInput[1] & 0xFF;
					byte crc = IngenicoUtility.calcCRC(pbReceivePacketInput,
							iLen - 1);
					if (crc != pbReceivePacketInput[iLen - 1]) {
						throw new JposException(111, "Invalid CRC");
					}

					// Get the status byte
					// Failed?
					if (pbReceivePacketInput[3] != 0) {
						debugFlag = true;
						s_Logger.fatal("Error response from device");
						throw new JposException(111, "Device Termination Failure");

					}

				} // DUKPT

				// MasterSession
				else {

					// The Termination Code = 'Q'
					byte[] byPayload = new byte[1];
					byPayload[0] = 0x51;

					// Send the command
					byte[] pbReceivePacketInput = __m_MessageHandler
							.sendRcvMsg((byte) 97, byPayload, 1);

					// LRC check
					int iLen = pbReceivePacketInput[1] & 0xFF;
					byte lrc = IngenicoUtility.calcCRC(
						pbReceivePacketInput, iLen - 1);
					if (lrc != pbReceivePacketInput[iLen - 1]) {
						throw new JposException(111, "Invalid CRC");
					}

					// Get the status byte
					// Failed?
					if (pbReceivePacketInput[3] != 0) {
						debugFlag = true;
						s_Logger.fatal("Error response from device");
						throw new JposException(111, "Device Termination Failure");
					}

				} // MasterSession

			} // Is PIN entry enabled?

		} // try

		catch (Exception e) {

			s_Logger.fatal("Could not end PIN transaction. Get last error.  " + "Throw JposException", e);
			if (debugFlag) {
				try {
					s_Logger.fatal("Getting last error from device");

					String errorStr = __m_MessageHandler.getLastError();
					if (errorStr == null)
						errorStr = "Could not get last error";
					s_Logger.fatal(errorStr);
				} catch (Exception te) {
					s_Logger.fatal("Could not get last error", te);

				}
			}
			throw new JposException(111, "Could not end PIN transaction", e);
		}

		// Set the current key to an invalid value
		__m_nCurrentKey = -1;
		setState(2);

		// Set the object state to idle
		__m_nPPadSOState = 1;
		// These flags are cleared only after the device confirms termination. A failure leaves the
		// EFT and PIN-entry state set.
		__m_bPINEntryEnabled = false;
		__m_bBeginEFTTransaction = false;

	}

	/**
	 * @exception JposException
	 */
	public void clearInput() throws JposException {

		// Return if device is not enabled
		if (!getDeviceEnabled()) {
			throw new JposException(105, "Device is not enabled");
		}

		// Clear the account number
        if (__m_bOnGuardEnabled) {
        	__m_sAccountNumber = "0000000000000000";
        }
		// Clear other data
		__m_sEncryptedPIN = "";
		__m_sAdditionalSecurityInformation = "";

		// Flush events
		vEmptyEventQueue();

		// Set the object state and device state to idle
		__m_nPPadSOState = 1;
		setState(2);

	}

	/**
	 * @exception JposException
	 */
	public synchronized void close() throws JposException {

		// Key exchange ends first, while the message handler is still open.
		KeyExchangeManager.endKeyExchange(__m_JposEntry, this,
				__m_MessageHandler);

		// Is PIN entry enabled?
		if (__m_bPINEntryEnabled) {
			// Teardown runs innermost first: abort PIN entry, disable, release, and only then
			// close the connection. Each step needs the state the next one removes.
			abortPinEntry();
		}

		// Disable device if in enable state
		if (getDeviceEnabled()) {
			setDeviceEnabled(false);
		}

		// Release device if claimed
		if (getClaimed()) {
			release();
		}

		// Return if device is not opened
		if (!getOpen()) {
			String tempStr = "Device is not opened";
			s_Logger.fatal(tempStr);
			throw new JposException(102, tempStr);
		}

		// Set terminal activated property
		setTerminalActivated(false);

		// Terminate the connection.
		__m_MessageHandler.close();

		// Set the opened property to false
		setOpenedStatus(false);

		// Reinitialize the service
		reinitialize();

	}

	/**
	 * @exception JposException
	 */
	public synchronized void release() throws JposException {

		// Return if the device is not opened.
		if (!getOpen()) {
			throw new JposException(101, "Device is not opened");
		}

		// Return if the device is not claimed.
		else if (!getClaimed()) {
			throw new JposException(103, "Device is not claimed");
		}

		// Disable the device
		if (getDeviceEnabled()) {
			setDeviceEnabled(false);
		}

		// Flush events
		vEmptyEventQueue();

		// Drop the thread references
		__m_QueueThread = null;
		__m_IOThread = null;

		// Set the object state and device state to idle
		setState(2);
		__m_nPPadSOState = 1;

		// Set the property
		setClaimedStatus(false);

	}

	/**
	 * @param command
	 * @param values
	 * @param object
	 * @exception JposException
	 */
	public void directIO(int command, int[] values, Object object)
			throws JposException {

		byte[] input;
		byte[] response;
		int i;
		int numOfAttempt;
		boolean done;
		byte[] value;
		UIAMessageMapper mapper;

		if (!getDeviceEnabled()) {
			throw new JposException(105, "Device is not enabled");
		}

		// Reset working state
		done = false;
		input = null;
		response = null;
		value = null;
		mapper = null;

		// Poll results and raw data from an earlier call are cleared so they never mix into this
		// call's reply.
		getDIOPollDataVector().clear();
		m_sRawData = "";

		// Command 161 needs application version 290 or later and a String poll code in object. Any
		// other object type fails the cast.
		if (command == 161) { // activate card reader
			if (__m_nAppVersion < 290 || object == null) {
				throw new JposException(111, "Feature not supported.");
			}
			
			String pollCode = (String) object;
			input = pollCode.getBytes();
			byte[] message;
			try {
				message = __m_MessageHandler.sendRcvMsg((byte) command,
						input, input.length);

				// LRC check
				int numBytesRead = message[1] & 0xFF;
				byte crc = IngenicoUtility.calcCRC(message, numBytesRead - 1);
				if (crc != message[numBytesRead - 1]) {
					throw new JposException(200, 214, "Invalid LRC");
				}
			} catch (JposException e) {
				s_Logger.fatal("Could not send DirectIO", e);
				throw e;
			} catch (Exception e) {
				s_Logger.fatal("Could not directIO to terminal");
				throw new JposException(111, "Could not directIO", e);
			}
			// Byte 3 is the status. MSR data is fetched only on success with OnGuard enabled, but
			// the reply is queued either way.
			if (message[3] == 0) {
				if (__m_bOnGuardEnabled) {
					try {
						getMSRData();
					} catch (JposException e) {
						s_Logger.fatal("Could not get MSR data");
						throw new JposException(111, "Could not get MSR data", e);
					}
				}
			}

			// Send the data to queue
			enqueueEvent(message, 2);

		} else if (command == 148) {
			// Command 148 is handled entirely by directIOU32, which also fills m_sRawData.
			value = directIOU32(command, values, object, true, true);
			// m_sRawData is set in directIOU32
			if (value != null)
				m_sRawData = new String(value);
		} else {

			// Input precedence is as follows. The object wins over values when both are given. A
			// byte[] is sent as is, and anything else is sent as its toString() bytes. values is
			// used only without an object, keeping the low 8 bits of each int. With neither, null
			// input is sent.
			if (object != null && values != null) {
				if (object instanceof byte[]) {
					input = (byte[]) object;
				} else {
					input = object.toString().getBytes();
				}
			} else if (values != null) {
				input = new byte[values.length];
				for (i = 0; i < input.length; i++)
					input[i] = (byte) values[i];

			} else if (object != null) {
				if (object instanceof byte[]) {
					input = (byte[]) object;
				} else {
					input = object.toString().getBytes();
				}
			}
			numOfAttempt = 0;
			try {
				
				while (!done) {

					numOfAttempt++;
					response = __m_MessageHandler.directIOCall((byte) command,
							input);

					// Under key exchange, command 167 replies are wrapped whole with response code
					// 0. They skip the length, LRC and polling checks and end the loop at once.
					if (KeyExchangeManager.IsImplementKeyEchange(__m_JposEntry)) {
						if (command == 167) {			//	Card screen

							value = UIAMessageMapper.generateUIAMessage(
									(byte) command, (byte) 0, response);
							done = true;

							response = value;
							m_sRawData += new String(value);
							getDIOPollDataVector().clear();

							continue;
						}

						// A reply shorter than 5 bytes is rejected before parsing.
						IngenicoUtility.validateLength(response, 5, 111, null,
								s_Logger);
					} else {
						IngenicoUtility.validateLength(response, 5, 111, null,
								s_Logger);
					}
					mapper = UIAMessageMapper.parseUIAPacket(response);

					// store message in the vector list
					getDIOPollDataVector().add(mapper);

					mapper.validateLRC(111, s_Logger);

					value = mapper.getData();

					// A response code of -128 (80h as a signed byte) means more data follows. Its
					// packet has already been stored, so polling repeats without setting done.
					if (mapper.getResponseCode() == -128) {
						// keep polling while the device reports more data
						continue;
					} else if (mapper.getResponseCode() == -16) {
						// last batch
						done = true;
					} else if (mapper.getResponseCode() != 0) {
						done = true;
						s_Logger
								.fatal("Error status from device.  JposException thrown");
						throw new JposException(111,
								"Failure Reading Card Data");
					} else {
						done = true;
					}
					
				}

				// For every command except 167, the payloads of all polled packets are joined in
				// order into one reply. That reply carries the response code of the last packet.
				if (command != 167) {					//	Card screen

					m_sRawData = "";

					byte[] byPayload = null;
					for (i = 0; i < getDIOPollDataVector().size(); i++) {
						mapper = getDIOPollDataVector()
								.elementAt(i);
						byPayload = IngenicoUtility.append(byPayload, mapper
								.getData());

					}
					// Command 13 payloads go through KeyExchangeManager decryption. If terminal
					// data is encrypted, the terminal number is then replaced before the reply is
					// rebuilt.
					if (command == 13) {
						byte[] encData = KeyExchangeManager.decrypt(
								__m_JposEntry, this, __m_MessageHandler,
								byPayload);

						byte[] finalData;
						if (KeyExchangeManager.isTerminalDataEncrypted(
								__m_JposEntry, this, __m_MessageHandler)) {
							finalData = KeyExchangeManager
									.replaceTermNum(
											__m_JposEntry,
											this,
											__m_MessageHandler,
											encData);
						} else {
							finalData = encData;
						}

						value = UIAMessageMapper.generateUIAMessage(
								(byte) command, mapper.getResponseCode(),
								finalData);
						response = value;

					} else {
						value = UIAMessageMapper.generateUIAMessage(
								(byte) command, mapper.getResponseCode(),
								byPayload);

						response = value;
					}

					if (value != null) {
						m_sRawData = new String(value);
					} else {
						// If no reply could be built, a one-byte value is taken from index 4 of
						// the last packet's input.
						value = new byte[1];
						value[0] = mapper.getInput()[4];
					}

				}

			} catch (JposException e) {

				s_Logger.fatal("Could not send DirectIO", e);
				throw e;
			} catch (Exception e) {
				s_Logger.fatal("Could not directIO to terminal");
				throw new JposException(111, "Could not directIO", e);
			}

			// Send the data to queue
			if (numOfAttempt > 1) {
				enqueueEvent(value, 2);
			} else {
				enqueueEvent(response, 2);
			}

		}

	}

	/**
	 * @return Object
	 * @exception JposException
	 */
	protected synchronized Object dequeueEvent() throws JposException {

		Object oEvent = null;

		// A null queue returns null rather than throwing. enqueueEvent creates the queue lazily if
		// needed.
		if (__m_VectorOfEventsQueue == null) {
			s_Logger.fatal("PINPAD EventsQueue is not initialized");
			return null;
		}

		// Remove the event
		synchronized (__m_VectorOfEventsQueue) {

			// Return if queue is empty
			if (__m_VectorOfEventsQueue.size() > 0) {

				// Remove the item
				oEvent = __m_VectorOfEventsQueue
						.elementAt(__m_VectorOfEventsQueue.size() - 1);
				__m_VectorOfEventsQueue
						.removeElementAt(__m_VectorOfEventsQueue.size() - 1);

				// Only DataEvent, String and byte[] entries count toward the data count, so other
				// events leave it unchanged.
				if ((oEvent instanceof DataEvent)
						|| (oEvent instanceof String)
						|| (oEvent instanceof byte[])) {
					// Decrement data count
					this.setDataCount(-1);
				}

				s_Logger.debug("deque event: "
						+ (oEvent == null ? "null" : oEvent.hashCode()));

			}

			// Notify all waiting
			__m_VectorOfEventsQueue.notifyAll();

		}

		// Return the input object
		return oEvent;

	}

	/**
	 * @param objectToEnqueue
	 *            Object to add to the events queue
	 * @param eventType
	 *            The Event Type indicator
	 */
	protected synchronized void enqueueEvent(Object objectToEnqueue,
			int eventType) {

		if (__m_VectorOfEventsQueue == null) {
			// instantiate the events queue
			__m_VectorOfEventsQueue = new Vector();
		}

		// A null object throws here through hashCode() before anything is queued.
		s_Logger.debug("enqueue event: " + objectToEnqueue.hashCode()
				+ " type: " + eventType);

		// Insert the event
		synchronized (__m_VectorOfEventsQueue) {

			// Depending on event type
			switch (eventType) {

			// Data string event
			case 1:
				// New events go in at index 0 and dequeueEvent takes from the end, so data events
				// come out oldest first.
				__m_VectorOfEventsQueue.insertElementAt(objectToEnqueue, 0);

				// Increment data count
				this.setDataCount(1);
				break;

			// Data byte[] event
			case 2:

				__m_VectorOfEventsQueue.insertElementAt(objectToEnqueue, 0);

				// Increment data count
				this.setDataCount(1);
				break;

			// Output complete event object - whose position in the queue is set
			// onto the queue below any data event objects
			case 3:
				// With data pending, this event is placed at the end of the vector, which is the
				// slot dequeueEvent removes next. With no data pending it goes to the front like a
				// data event.
				__m_VectorOfEventsQueue.insertElementAt(objectToEnqueue,
						__m_nDataCount > 0 ? __m_VectorOfEventsQueue.size()
								: 0);
				setState(4);

				break;
			}

            if (s_Logger.isInfoEnabled()) {
                s_Logger.info("Queue size: " + __m_VectorOfEventsQueue.size());
            }

			// Notify all waiting
			__m_VectorOfEventsQueue.notifyAll();
		}

	}

	protected void vEmptyEventQueue() {

		if (__m_VectorOfEventsQueue == null) {
			return;
		}

		// Remove the event
		synchronized (__m_VectorOfEventsQueue) {

			// Remove all elements in the queue object
			__m_VectorOfEventsQueue.setSize(0);

			// Reset data count
			this.resetDataCount();

			// Notify all waiting
			__m_VectorOfEventsQueue.notifyAll();

		}
	}

	protected void resetDataCount() {

		// Reset the data count
		__m_nDataCount = 0;

	}

	protected void setDataCount(int _nChangeValue) {

		// Increment data count
		__m_nDataCount += _nChangeValue;

	}

	/**
	 * @return int
	 * @exception JposException
	 */
	public int getDataCount() throws JposException {

		if (getState() == 1)
			throw new JposException(101, "Device is not opened");

		// Return data count
		return __m_nDataCount;

	}

	private Object oGetLastDataEvent() {

		// The scan starts at the end, which holds the oldest entry, so the oldest queued String is
		// returned. Non-String events are skipped.
		for (int i = __m_VectorOfEventsQueue.size() - 1; i >= 0; i--) {
			if (__m_VectorOfEventsQueue.elementAt(i) instanceof String) {
				return __m_VectorOfEventsQueue.elementAt(i);
			}
		}

		return null;

	}

	public String retrievedDisplayHTML(String sHtmlContent) {

		String sFullHTMLCmd;

		// Display default html if no command was passed
		if (sHtmlContent == null || sHtmlContent.trim().length() == 0) {
			sFullHTMLCmd = getDefaultHTM(4, __m_nTerminalModel, 0);

			// Display user specified html
		} else {
			sFullHTMLCmd = sHtmlContent;
		}

		return sFullHTMLCmd;

	}

}
