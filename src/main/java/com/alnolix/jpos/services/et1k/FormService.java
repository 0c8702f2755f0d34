/*
 * Drives a JavaPOS form device by sending framed byte messages through a MessageHandler_Et1k and
 * checking each reply's length byte, status byte and trailing CRC. open fixes the capabilities and
 * picks the signature decoder. setDeviceEnabled starts two threads that both run the same run
 * loop: one hands queued events to the application, the other polls the device according to
 * __m_nSOState. startForm parses a configured form file into an ICForm and downloads its command
 * rows, and the form's flags later decide which data vTerminateForm collects when endForm is
 * called. Prompt, MAC and keypad strings are kept in fields and sent by the data-entry, keypad and
 * keyboard display methods.
 */
package com.alnolix.jpos.services.et1k;

import com.alnolix.api.jpos.services.FormService17;
import com.alnolix.form.ICForm;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.MessageHandler_Et1k;
import com.alnolix.jpos.services.BaseFormService;
import com.alnolix.sig.decoder.NCR5991Decoder;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * Adds device-specific behaviour on top of BaseFormService, reading and writing its protected __m_
 * fields (state, threads, form data buffers, message handler) and calling its helpers such as
 * enqueueEvent, setState and baMakeRawDataArray directly.
 */
public class FormService extends BaseFormService implements FormService17, Interface5992Const
{

	/**
	 * Icf Form object
	 */
	private ICForm	m_IcfForm;	// ICForm object;

	/**
	 * the keyboard prompt string
	 */
	private String	m_sKeyboardPrompt;

	/**
	 * the keypad prompt string
	 */
	private String	m_KeypadPromptsStringArray[];

	/**
	 * display prompt string
	 */
	private String	m_sPrompt;

	/**
	 * the prompt mac string
	 */
	private String	m_sPromptMac;

	/**
	 * the format strings
	 */
	private String	m_sFormatSpecifier;
	/**
	 * the format specifier mac string
	 */
	private String		m_sFormatSpecifierMac;
	/**
	 * flag set true when button data has been received
	 */
	private boolean	m_bGotButtonData;

	/**
	 * static logger used to write information to logging console
	 */
	private static Logger	s_Logger	= Logger.getLogger(FormService.class);

	/**
	 * constructor for FormService, here the MessageHandler is initialized
	 */
	public FormService(String logicalName, JposEntry entry) throws JposException
	{
		super(logicalName, entry);

		try
		{
			// The handler is given this service and the JPOS entry; any failure creating it is
			// logged and rethrown as a JposException with code 111, so construction never finishes
			// without a handler.
			this.__m_MessageHandler = new MessageHandler_Et1k(this, entry);
		}
		catch (Exception e)
		{
			s_Logger.fatal("Could not intialize MessageHandler",e);
			throw new JposException(111, "Could not get MessageHandler ", e);
		}
		// One ICForm is made here and reused; each startForm or storeForm reloads it with
		// vReadData, so its has-element flags describe the form most recently read, and
		// getPointArray and vTerminateForm rely on that.
		this.m_IcfForm = new ICForm();
		
		if (s_Logger.isDebugEnabled())
		{
			s_Logger.debug(this.toString());
		}
	}

	/**
	 * used to output the state as a string
	 */
	@Override
	public String toString()
	{
		// Reports the hash code plus the base description and version fields; the constructor and
		// open log it only when debug logging is on.
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nHash code: ");
		buffer.append(this.hashCode());
		buffer.append("\nDevice Service Description: ");
		buffer.append(this.__m_sDeviceServiceDescription);
		buffer.append("\nDevice Service Version: ");
		buffer.append(this.__m_nDeviceServiceVersion);
		return buffer.toString();
	}

	/**
	 * Opens a device channel, the capabilities of the device are set here,
	 * those variables include: maximum coordinates that can be received from
	 * the device, maximum column and rows for the device, and it is here that
	 * information from the configuration file associated for this form
	 * service is read
	 * 
	 * @param logicalName -
	 *            service name as specified by the jpos.xml file
	 * @param callbacks -
	 *            eventcallbacks object used to fire events to the user
	 */
	@Override
	public synchronized void open(String logicalName, EventCallbacks callbacks) throws JposException
	{

		try
		{
			// A failure from the base open is logged and rethrown unchanged, so none of the
			// capability, decoder or buffer fields below are set in that case.
			super.open(logicalName, callbacks);
		}
		catch (JposException e)
		{
			s_Logger.fatal("Caught JposException at open", e);
			throw e;
		}
		
		// Capability flags and screen sizes are fixed values for this device and are not read from
		// the JPOS entry.
		this.__m_bCapRealTimeData = false;
		this.__m_bCapPhysicalKeypad = false;
		this.__m_bCapSplitScreen = true;
		this.__m_bCapSurvey = true;
		this.__m_bCapMAC = true;
		this.__m_bCapDataEntryForm = true;
		this.__m_bCapFormatSpecifier = true;
		this.__m_nCapBitmap = 1;

		this.__m_nMaxCols = 40;
		this.__m_nMaxRows = 30;
		this.__m_nDeviceColumns = 40;
		this.__m_nDeviceRows = 30;
		
		this.__m_nMaximumX = 2317;
		this.__m_nMaximumY = 1738;

		__m_sScreenModeList = "15x40";

		this.m_bGotButtonData = false;

		// The optional sigDecoder property names a SignatureDataDecoder class, loaded by name and
		// built with its no-argument constructor; each reflective failure becomes a JposException
		// with code 111. Without the property an NCR5991Decoder is used.
		if (__m_JposEntry.hasPropertyWithName("sigDecoder"))
		{
			String str = (String) __m_JposEntry.getPropertyValue("sigDecoder");

			try
			{
				__m_SignatureDataDecoder = (SignatureDataDecoder) (Class.forName(str).newInstance());
			}
			catch (ClassNotFoundException e)
			{
				throw new JposException(111, "Could not find Decoder class", e);
			}
			catch (IllegalAccessException e)
			{
				throw new JposException(111, "IllegalAcces to Decoder", e);
			}
			catch (InstantiationException e)
			{
				throw new JposException(111, "Could not instantiate Decoder", e);
			}
		}
		else
		{
			this.__m_SignatureDataDecoder = (SignatureDataDecoder) new NCR5991Decoder();
		}

		// Point and raw-data holders start empty, so data reads made before any form returns data
		// see empty containers.
		this.__m_VectorOfRawScriptData = new Vector<>();
		this.__m_VectorOfPointsOfScriptData = new Vector<>();
		this.__m_byteArrayOfRawData = new byte[0];
		this.__m_PointArray = new Point[0];
		
		this.m_sPrompt = "";
		// Each MAC field starts as eight '0' characters. displayDataEntryForm sizes its buffer on
		// the basis that the two MAC strings together add 16 bytes, which these defaults meet.
		this.m_sPromptMac = "00000000";
		this.m_sFormatSpecifier = "";
		this.m_sFormatSpecifierMac = "00000000";
		this.m_sKeyboardPrompt = "";
		// Two slots: index 0 is the lower prompt and index 1 the upper. Both start empty, so
		// displayKeypad falls back to the display prompt until slot 0 is set.
		this.m_KeypadPromptsStringArray = new String[2];
		this.m_KeypadPromptsStringArray[0] = "";
		this.m_KeypadPromptsStringArray[1] = "";

		// Opened status is set last, after the decoder and every prompt field are ready.
		setOpenedStatus(true);
		
		if (s_Logger.isDebugEnabled())
		{
			s_Logger.debug(this.toString());
		}
	}

	/**
	 * enables/disables the form device, when the device is enabled form
	 * processing can begin
	 * 
	 * @param enable -
	 *            if true set deviceEnabled property to true
	 */
	public synchronized void setDeviceEnabled(boolean enable) throws JposException
	{

		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");
		if (getClaimed() == false)
			throw new JposException(103, "Device is not claimed");

		// Enabling an already enabled device only logs. Every other call, including a disable of
		// an already disabled device, goes through the branch below.
		if ((getDeviceEnabled()) && (enable))
		{
			s_Logger.debug("Form device already enabled");
		}
		else
		{
			try
			{
				if (enable == true)
				{
					// Both threads run this same Runnable; run tells them apart by comparing
					// Thread.currentThread() with __m_QueueThread and __m_IOThread, which are
					// assigned before each start. The alive flag stops a repeated enable from
					// starting a second pair.
					if (!__m_bIsThreadAlive)
					{
						setState(3);
						__m_bIsThreadAlive = true;
						__m_QueueThread = new Thread(this, "TAG_INGENICO_FormQueue");
						__m_QueueThread.start();

						__m_IOThread = new Thread(this, "TAG_INGENICO_FormEvents");
						__m_IOThread.start();

					}
				}
				else if (enable == false)
				{
					// Clearing the flag makes both run loops leave after their current pass. The
					// thread references are dropped without joining, so a poll already under way
					// can still finish after this returns.
					__m_bIsThreadAlive = false;
					__m_IOThread = null;
					__m_QueueThread = null;
					setState(2);
					__m_MessageHandler.clearTerminalScreen();
				}
			}
			catch (Exception e)
			{
				// Errors from the handler on either path are logged with a matching message and
				// wrapped with code 111, leaving the enabled status unchanged.
				s_Logger.fatal(enable ? "Could not enable device" : "Could not disable device",e);
				throw new JposException(111, "Could not enable/disable device", e);
			}
			// Reached only when nothing threw. SOState 1 means the IO thread polls neither keyed
			// input nor buttons until a form or keypad sets 16 or 4.
			__m_nSOState = 1;
			setDeviceEnabledStatus(enable);
		}
	}

	/**
	 * sets the keypad prompts
	 * 
	 * @param lowerPrompt -
	 *            The position 0 prompt
	 * @param upperPrompt -
	 *            The position 1 prompt
	 */
	public void setKeypadPrompts(String lowerPrompt, String upperPrompt) throws JposException
	{
		if (getOpen() == false)
			throw new JposException(106, "Device is not opened");

		// Stored exactly as given. displayKeypad sends slot 0 immediately followed by slot 1 with
		// no separator, and only when slot 0 is non-empty.
		this.m_KeypadPromptsStringArray[0] = lowerPrompt;
		this.m_KeypadPromptsStringArray[1] = upperPrompt;
	}

	/**
	 * gets the position 0 and position 1 keypad prompts
	 */
	public String getKeypadPrompts() throws JposException
	{
		if (getOpen() == false)
			throw new JposException(106, "Device is not opened");

		// The ", " join is only for reporting; it is not the text sent to the device.
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.m_KeypadPromptsStringArray[0]);
		buffer.append(", ");
		buffer.append(this.m_KeypadPromptsStringArray[1]);

		return buffer.toString();
	}

	/**
	 * sets the first keypad prompt
	 */
	public void setKeypadPrompt(String keypadPrompt) throws JposException
	{
		if (getOpen() == false)
			throw new JposException(106, "Device is not opened");

		// Setting the single prompt also clears the upper slot, so a later displayKeypad sends
		// only this text.
		this.m_KeypadPromptsStringArray[0] = keypadPrompt;
		this.m_KeypadPromptsStringArray[1] = "";
	}

	/**
	 * gets the first keypad prompt
	 */
	public String getKeypadPrompt() throws JposException
	{
		if (getOpen() == false)
			throw new JposException(106, "Device is not opened");

		return this.m_KeypadPromptsStringArray[0];
	}

	/**
	 * sets the keyboard prompt
	 */
	public void setKeyboardPrompt(String keyboardPrompt) throws JposException
	{

		if (getOpen() == false)	throw new JposException(106, "Device is not opened");
		// Allowed only while getCapPhysicalKeypad is false; the getter below applies the same
		// rule.
		if (getCapPhysicalKeypad())	throw new JposException(106, "Feature not supported");
		this.m_sKeyboardPrompt = keyboardPrompt;
	}

	/**
	 * gets the keyboard prompt
	 */
	public String getKeyboardPrompt() throws JposException
	{

		if (getOpen() == false)throw new JposException(106, "Device is not opened");
		if (getCapPhysicalKeypad())throw new JposException(106, "Feature not supported");
		return this.m_sKeyboardPrompt;
	}

	/**
	 * sets the prompt string
	 */
	public void setPrompt(String prompt) throws JposException
	{

		if (getClaimed() == false)
			throw new JposException(111, "Device is not claimed");

		// Prompts up to 81 characters are accepted. An 82-character prompt throws and leaves the
		// previous prompt in place; a null prompt throws NullPointerException from length().
		if (prompt.length() <= 81)
		{
			this.m_sPrompt = prompt;
		}
		else
		{
			throw new JposException(111, "Prompt text too long");
		}

		if (s_Logger.isDebugEnabled())
		{
			s_Logger.debug(this.m_sPrompt);
		}
	}

	/**
	 * gets the prompt
	 */
	public String getPrompt() throws JposException
	{

		if (getClaimed() == false)
			throw new JposException(111, "Device is not claimed");

		return this.m_sPrompt;
	}

	/**
	 * sets the prompt MAC string
	 */
	public void setPromptMAC(String promptMAC) throws JposException
	{

		if (getClaimed() == false)
			throw new JposException(111, "Device is not claimed");

		// No length or format check here; displayDataEntryForm copies this string byte for byte
		// after a 0xff separator, and its length affects that frame's size.
		this.m_sPromptMac = promptMAC;
		
		if (s_Logger.isDebugEnabled())
		{
			s_Logger.debug(this.m_sPromptMac);
		}
	}

	/**
	 * gets the prompt MAC string
	 */
	public String getPromptMAC() throws JposException
	{

		if (getClaimed() == false)
			throw new JposException(111, "Device is not claimed");

		return this.m_sPromptMac;
	}

	/**
	 * sets the format specifier string, max of 40 length
	 */
	public void setFormatSpecifier(String formatSpecifier) throws JposException
	{

		if (getClaimed() == false)
			throw new JposException(111, "Device is not claimed");

		// At most 40 characters; a longer string throws and keeps the previous value.
		if (formatSpecifier.length() <= 40)
		{
			this.m_sFormatSpecifier = formatSpecifier;
		}
		else
		{
			throw new JposException(111, "Format Specifier string too long");
		}

		if (s_Logger.isDebugEnabled())
		{
			s_Logger.debug(this.m_sFormatSpecifier);
		}
	}

	/**
	 * gets the format specifier string
	 */
	public String getFormatSpecifier() throws JposException
	{

		if (getClaimed() == false)
			throw new JposException(111, "Device is not claimed");

		return this.m_sFormatSpecifier;
	}

	/**
	 * sets the format specifier string MAC
	 */
	public void setFormatSpecifierMAC(String formatSpecifierMAC) throws JposException
	{

		if (getClaimed() == false)
			throw new JposException(111, "Device is not claimed");

		this.m_sFormatSpecifierMac = formatSpecifierMAC;
		
		if (s_Logger.isDebugEnabled())
		{
			s_Logger.debug(this.m_sFormatSpecifierMac);
		}
	}

	/**
	 * gets the format specifier string MAC
	 */
	public String getFormatSpecifierMAC() throws JposException
	{

		if (getClaimed() == false)
			throw new JposException(111, "Device is not claimed");

		return this.m_sFormatSpecifierMac;
	}

	/**
	 * gets the point data, index 0 for forms with a signature, -1 otherwise
	 */
	public Point[] getPointArray() throws JposException
	{
		if (getClaimed() == false)
			throw new JposException(106, "Device is not claimed");

		// The chosen index depends on whichever form m_IcfForm last loaded, so calling this before
		// any form is read uses the flags of an empty ICForm.
		if (m_IcfForm.bFormHasSignature())
			return getPointArray(0);
		else
			return getPointArray(-1);

	}

	/**
	 * sets the default font type and attribute of the device
	 */
	public void setFont(int fontType, int fontAttribute) throws JposException
	{

		if (getClaimed() == false)
			throw new JposException(106, "Device is not claimed");

		// Font types 0, 1, 2 and 6 and attributes 0 to 7 are the only values accepted, both
		// checked before anything is stored.
		if (fontType != 0
				&& fontType != 1
				&& fontType != 2
				&& fontType != 6)
		{
			throw new JposException(106, "FONT TYPE NOT VALID");
		}

		if (fontAttribute != 0
				&& fontAttribute != 1
				&& fontAttribute != 2
				&& fontAttribute != 3
				&& fontAttribute != 4
				&& fontAttribute != 5
				&& fontAttribute != 6
				&& fontAttribute != 7)
		{
			throw new JposException(106, "ATTRIBUTE TYPE NOT VALID");
		}

		// The attribute goes in the high nibble and the type in the low nibble: attribute 3 with
		// type 2 gives (3 << 4) | 2 = 0x32. The style is stored before the device call, so it
		// stays updated even when setDefaultFont fails, and the three-argument displayTextAt uses
		// it as its attribute.
		this.__m_yFontStyle = (byte) ((fontAttribute << 4) | fontType);

		try
		{
			this.__m_MessageHandler.setDefaultFont(__m_yFontStyle);
		}
		catch (Exception e)
		{
			s_Logger.fatal("Could not set default font", e);
			throw new JposException(111, "Could not set device default font", e);
		}
	}

	/**
	 * starts the display of a form, prior to starting the form however we get
	 * the binary form file and place it into our internal ByteArray Form
	 * 
	 * @param formName -
	 *            form name to look up in config file and display to user
	 * @param storedForm -
	 *            a boolean that signifies whether the form has been stored
	 *            previously with the storeform api
	 */
	public void startForm(String formName, boolean storedForm) throws JposException
	{

		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");
		if (getClaimed() == false)
			throw new JposException(103, "Device is not claimed");
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");

		// The base clearInput runs before the form name is resolved, so it happens even when
		// loading the form then fails.
		clearInput();

		if (s_Logger.isDebugEnabled())
		{
			s_Logger.debug(formName);
			
			if (storedForm)
			{
				s_Logger.info("Displaying stored form: " + formName);
			}
			else
			{
				s_Logger.info("Display form not previously stored: " + formName);
			}
		}

		try
		{
			StringBuffer buffer = new StringBuffer();

			// The form name is a property key in the JPOS entry; its value is a file name appended
			// to __m_sFormPath with no separator added, so path "forms/" and value "sale.icf" give
			// "forms/sale.icf".
			if (__m_JposEntry.hasPropertyWithName(formName) == false)
			{
				//form name specified does not exist
				s_Logger.fatal("Form file name specified in configuration file does not exist");
				throw new JposException(111, "Form name specified is not valid");
			}

			buffer.append(__m_sFormPath);
			buffer.append((String) __m_JposEntry.getPropertyValue(formName));
			
			if (s_Logger.isDebugEnabled())
			{
				s_Logger.info(buffer.toString());
			}
			
			File formFile = new File(buffer.toString());

			if (formFile.exists() == false)
			{
				//file specified by formName could not be found
				s_Logger.fatal("Form file does not exist");
				throw new JposException(111, buffer.toString());
			}
			
			// vReadData parses the file; makeDownloadData returns a table of command frames, one
			// per row, each with its length at index 1, and the table ends at a row whose first
			// byte is 0.
			m_IcfForm.vReadData(formFile);
			__m_Fx11byteArrays = m_IcfForm.makeDownloadData();
		}
		catch (JposException e)
		{
			s_Logger.fatal("Caught JposException", e);
			throw e;
		}
		catch (Exception e)
		{
			s_Logger.fatal("Caught Exception", e);
			throw new JposException(111, "Form name does not specify an actual file", e);
		}

		// Form numbers outside 0 to 200 fall back to 1, so both -5 and 250 become 1. This number
		// goes into the change-form message and, for stored forms, into the single replacement
		// frame.
		__m_nStoredFormNumber = m_IcfForm.iGetFormNumber();

		if (__m_nStoredFormNumber < 0 || __m_nStoredFormNumber > 200)
		{
			__m_nStoredFormNumber = 1;
		}

		// Keyboard and keypad forms return right after the prompt is shown: no rows are
		// downloaded, and the mode flags are whatever displayKeyboard or displayKeypad set, which
		// is keyed-input polling.
		if (m_IcfForm.bFormHasKeyboard())
		{
			displayKeyboard();
			return;
		}

		if (m_IcfForm.bFormHasKeypad())
		{
			displayKeypad();
			return;
		}

		if (storedForm == false)
		{
			// For a form not yet stored, its bitmap, if any, is downloaded first by vSendImage,
			// and the full table from makeDownloadData is sent below.
			if (m_IcfForm.bFormHasBitmap())
			{			
				vSendImage();
			}
		}
		else
		{
			//form is stored, change command array to
			//just firenext message, and send correct form number
			__m_Fx11byteArrays = new byte[3][20];

			__m_Fx11byteArrays[0][0] = 5;
			__m_Fx11byteArrays[0][1] = 6;
			__m_Fx11byteArrays[0][2] = 33;
			__m_Fx11byteArrays[0][3] = 0;
			__m_Fx11byteArrays[0][4] = (byte) __m_nStoredFormNumber;
			__m_Fx11byteArrays[0][5] = IngenicoUtility.calcCRC(__m_Fx11byteArrays[0], 5);

			__m_Fx11byteArrays[1][0] = 0;
		}

		try
		{
			//do this only if the form has a bitmap associated with it!!!
			//need to send change to that form
			if (m_IcfForm.bFormHasBitmap())
			{				
				s_Logger.debug("Form has a bitmap");
				// A 5-byte frame with the form number at index 3 and a CRC at index 4 over the
				// first four bytes.
				byte[] pBytes = new byte[5];
				pBytes[0] = 5;
				pBytes[1] = 5;
				pBytes[2] = 33;
				pBytes[3] = (byte) __m_nStoredFormNumber;
				pBytes[4] = IngenicoUtility.calcCRC(pBytes, 4);

				byte[] replyArray = __m_MessageHandler.sendMyMsg(pBytes, pBytes.length);

				// Each reply carries its total length at index 1 and a CRC in its last byte: for
				// nLen 8, calcCRC over bytes 0 to 6 must equal byte 7.
				int nLen = replyArray[1] & 0xff;

				if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
					throw new JposException(111, "CRC check failed");
			}
			
			int k = 0;
			// The table is sent only when the form has at least one of these elements; a form with
			// only a bitmap stops after the change-form message above.
			if ((m_IcfForm.bFormHasScript()) ||
				(m_IcfForm.bFormHasSignature()) ||
				(m_IcfForm.bFormHasLineDisplay()) ||
				(m_IcfForm.bFormHasButtons()) ||
				(m_IcfForm.bFormHasText()) ||
				(m_IcfForm.bFormHasSurvey()))
			{

				//sends all commands stored in local variable.
				while (__m_Fx11byteArrays[k][0] != 0)
				{
					// Each row is sent with its own length byte. k is advanced before the reply is
					// checked, so k == 1 means the first row was just acknowledged.
					byte[] replyArray = __m_MessageHandler.sendMyMsg(__m_Fx11byteArrays[k], (int) __m_Fx11byteArrays[k][1] & 0xff);
					k++;
					int nLen = (int) replyArray[1] & 0xff;

					if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
					{
						s_Logger.fatal("CRC check failed");
						throw new JposException(111, "CRC check failed");
					}

					// A reply byte 2 of 0 straight after the first row resets k to 0 and resends
					// from the top. Any other nonzero status at index 3 fails the whole form.
					if (((replyArray[2] == 0) && (k == 1)))
					{
						//need to go back and restart
						//possible powerup event!
						s_Logger.debug("Device may have powered up");
						k = 0;
					}
					else if (replyArray[3] != 0)
					{
						
						s_Logger.fatal("Error status code returned by device");
						throw new JposException(111, "Could not display form.");
					}
				}
			}
		}

		catch (JposException e)
		{
			s_Logger.fatal("Caught JposException", e);
			throw e;
		}
		
		catch (Exception e)
		{
			s_Logger.fatal("Caught Exception", e);
			throw new JposException(111, "Could not display form", e);
		}
		
		// Reached only after every row was accepted. Keyed data is cleared so old keypad input is
		// not reported for this form. SOState 4 makes the IO thread call pollButtonData; 1 leaves
		// it idle until endForm.
		this.__m_bFormRunning = true;
		this.__m_bKeypadRunning = false;
		this.__m_sKeyedData = null;
		setState(3);
		if (m_IcfForm.bFormHasButtons())
		{
			s_Logger.debug("Form has buttons");
			this.__m_nSOState = 4;
		}
		else
			this.__m_nSOState = 1;
	}

	/**
	 * Sends an image to be loaded down into the device, in this case used with
	 * the storeForm API
	 * 
	 */
	private void vSendImage() throws JposException
	{
		// The same 0 to 200 clamp as startForm, applied separately because the number is written
		// into every image frame.
		int nFormNum = m_IcfForm.iGetFormNumber();

		if (nFormNum < 0 || nFormNum > 200)
		{
			nFormNum = 1;
		}

		BufferedInputStream bis = null;
		// The image file name comes from the form itself and is used as a path as it stands,
		// without __m_sFormPath.
		String sImageFileName = m_IcfForm.sGetImageFileName();

		File file = new File(sImageFileName);

		if (file.exists() == false)
		{
			if (s_Logger.isDebugEnabled())
			{
				s_Logger.debug("Image file does not exist " + sImageFileName);
			}
			throw new JposException(111, "Image file does not exist");
		}
		
		try
		{
			bis = new BufferedInputStream(new FileInputStream(file));

			// The available() count is taken as the file size, and the block loop below ends when
			// exactly that many bytes have been read.
			int nTotalFileSize = bis.available();
			int nTotalRead = 0;
			// Frame layout: byte 0 is 0x05, byte 1 the total length, byte 2 the value 81, byte 3 a
			// block counter starting at 0, byte 4 the form number, then data, then a CRC. The
			// 230-byte buffer fits the largest frame, 223 data bytes plus 6 framing bytes.
			byte startPacket[] = new byte[230];
			byte nBlockNum = 0x00;	//for data append, 0x00 is correct
			startPacket[0] = 0x05;
			startPacket[1] = -122;
			startPacket[2] = (byte) 81;
			startPacket[3] = nBlockNum++;
			startPacket[4] = (byte) nFormNum;

			// The first block carries up to 128 bytes. Its length byte is preset to -122, which
			// read unsigned is 134 = 128 + 6. n + 6 is the frame size and the CRC goes in its last
			// byte, at index 133 for a full 128-byte read.
			int n = bis.read(startPacket, 5, 128);
			nTotalRead += n;

			n = n + 6;

			startPacket[n - 1] = IngenicoUtility.calcCRC(startPacket, n - 1);
			byte[] replyArray = __m_MessageHandler.sendMyMsg(startPacket, n);

			int nLen = replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "CRC check failed");
			
			if (replyArray[3] != 0)
				throw new JposException(111, "Could not load file");
			
			byte[] data = new byte[223];

			// send the rest of the file in blocks until all of it has been read
			while (true)
			{
				// Later blocks carry up to 223 bytes, so a 500-byte file goes out as 128, 223 and
				// 149 bytes in blocks 0, 1 and 2, each with its length byte set to data size + 6.
				if (nTotalFileSize == nTotalRead)
					break;
				
				n = bis.read(data);				
				
				nTotalRead += n;
				startPacket[1] = (byte) (n + 6);
				startPacket[3] = nBlockNum++;
				
				for (int x = 0; x < n; x++)
				{
					startPacket[x + 5] = data[x];
				}

				startPacket[n + 5] = IngenicoUtility.calcCRC(startPacket, n + 5);
				replyArray = __m_MessageHandler.sendMyMsg(startPacket, n + 6);

				nLen = replyArray[1] & 0xff;
				if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
					throw new JposException(111, "CRC check failed");
				
				if (replyArray[3] != 0)
					throw new JposException(111, "Could not load file");				
				
			}
			
			// A closing 6-byte frame with no data and the next block number, 3 in that example,
			// ends the transfer; its CRC at index 5 covers bytes 0 to 4.
			startPacket[1] = 6;
			startPacket[3] = nBlockNum;
			startPacket[5] = IngenicoUtility.calcCRC(startPacket, 5);
			
			replyArray = __m_MessageHandler.sendMyMsg(startPacket, 6);
			
			nLen = replyArray[1] & 0xff;
			
			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "CRC check failed");
			
			if (replyArray[3] != 0)
				throw new JposException(111, "Could not load file");		
				
		}
		
		catch (JposException e)
		{
			s_Logger.fatal("Caught JposException", e);
			throw e;
		}
		
		catch (Exception e)
		{
			s_Logger.fatal("Caught Exception", e);
			throw new JposException(111, "Could not load file", e);
		}
		
		finally
		{
			try
			{
				// The stream is closed on every path; a close failure becomes a JposException that
				// replaces any exception thrown from the try block.
				if (bis != null)
					bis.close();
			}
			catch (IOException e)
			{
				s_Logger.fatal("Caught IOException", e);
				throw new JposException(111, "Could not close io stream", e);
			}
		}
	}

	/**
	 * stores a data entry form in the non volatile memory of the device,
	 * other formats are not supported
	 */
	public void storeForm(String strFormName, int nFormNum, boolean format) throws JposException
	{

		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");
		if (getClaimed() == false)
			throw new JposException(103, "Device is not claimed");
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");
		if (!getCapDataEntryForm())
			throw new JposException(106, "Not supported");
		// Only format true is handled, by downloading the file into slot nFormNum; format false
		// falls through to the same "Not supported" error as a missing capability.
		if (format == true)
		{
			storeDataEntryForm(strFormName,nFormNum);
			return;
		}

		throw new JposException(106, "Not supported");
	}

	/**
	 * downloads a data entry form file into the given form slot, used by store form
	 */
	private void storeDataEntryForm(String strFormName, int formSlot) throws JposException
	{
		FileInputStream fstream = null;
		byte nBlockNum = 0x00;
		File file = null;
		StringBuffer strBuff = new StringBuffer();
		// The path is built as in startForm: the form path followed by the property value for
		// strFormName.
		strBuff.append(__m_sFormPath);
		strBuff.append(__m_JposEntry.getPropertyValue(strFormName));
		file = new File(strBuff.toString());

		if (file.exists() == false)
		{
			s_Logger.warn("File does not exist");
			throw new JposException(111, "Form name specified is not a valid form name");
		}

		try
		{
			fstream = new FileInputStream(file);
			// Frames are up to 206 bytes: 0x05, length, the value 24, block counter, slot, up to
			// 200 data bytes and a CRC.
			byte ImagePacket[] = new byte[206];
			ImagePacket[0] = 0x05;
			ImagePacket[2] = 24;
			ImagePacket[4] = (byte) formSlot;
			byte data[] = new byte[200];

			do
			{
				// The length byte is written before the range check. A full 200-byte read gives
				// 206 and keeps the loop going; a short read ends it after that block is sent. At
				// end of file read returns -1 and the loop breaks without sending, so a 400-byte
				// file sends blocks 0 and 1 and breaks on the third read.
				int n = fstream.read(data);
				
				ImagePacket[1] = (byte) (n + 6);
				
				if (n < 0 || n > 200)
				{
					break;
				}

				ImagePacket[3] = nBlockNum++;
				
				for (int x = 0; x < n; x++)
				{
					ImagePacket[x + 5] = data[x];
				}

				ImagePacket[n + 5] = IngenicoUtility.calcCRC(ImagePacket, n + 5);
				byte[] readArray = __m_MessageHandler.sendMyMsg(ImagePacket, n + 6);
				int nLen = readArray[1] & 0xff;
				
				if (IngenicoUtility.calcCRC(readArray, nLen - 1) != readArray[nLen - 1])
				{
					throw new JposException(111, "Invalid CRC");
				}
				
				if (readArray[3] != 0)
				{
					throw new JposException(111, "ICK Form download failed (Block " + (nBlockNum - 1) + ")");
				}
			}
			while ((ImagePacket[1] & 0xff) >= 206);

			// The closing 6-byte frame carries the next block number, 2 for that 400-byte file,
			// with its CRC at index 5.
			ImagePacket[1] = (byte) 6;
			ImagePacket[3] = (byte) nBlockNum;
			ImagePacket[5] = IngenicoUtility.calcCRC(ImagePacket, 5);
			byte[] readArray = __m_MessageHandler.sendMyMsg(ImagePacket, 6);
			int nLen = readArray[1] & 0xff;
			
			if (IngenicoUtility.calcCRC(readArray, nLen - 1) != readArray[nLen - 1])
			{
				throw new JposException(111, "Invalid CRC");
			}
			
			if (readArray[3] != 0)
			{
				throw new JposException(111, "Image download failed (Block " + (nBlockNum - 1) + ")");
			}
		}
		catch (Exception e)
		{
			s_Logger.fatal("Image file could not be processed", e);
			throw new JposException(111, "Image file could not be processed");
		}
	}

	/**
	 * Stores a form in the non volatile memory of the device.
	 * 
	 * @param formName -
	 *            is the name of the form file to store in the non volatile
	 *            memory of the device.
	 */
	public void storeForm(String formName, boolean storedForm) throws JposException
	{
		// The storedForm flag is not read; the call goes straight to the one-argument overload.
		storeForm(formName);
	}

	/**
	 * Stores a form in the non volatile memory of the device.
	 * 
	 * @param formName -
	 *            is the name of the form file to store in the non volatile
	 *            memory of the device.
	 */
	public void storeForm(String formName) throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");
		if (getClaimed() == false)
			throw new JposException(103, "Device is not claimed");
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");

		File file = null;

		if (__m_JposEntry.hasPropertyWithName(formName) == true)
		{
			StringBuffer strBuff = new StringBuffer();
			strBuff.append(__m_sFormPath);
			strBuff.append(__m_JposEntry.getPropertyValue(formName));
			file = new File(strBuff.toString());

			if (file.exists() == true)
			{
				try
				{
					// Same load as startForm, except that the first row is passed through
					// baConvertToStored before sending, and the bitmap, if any, goes out before
					// the rows.
					m_IcfForm.vReadData(file);
					__m_Fx11byteArrays = m_IcfForm.makeDownloadData();
					__m_Fx11byteArrays[0]= m_IcfForm.baConvertToStored(__m_Fx11byteArrays[0]);
				}
				catch (Exception e)
				{
					throw new JposException(111, "Could not prepare downloadable form data", e);
				}
				if (m_IcfForm.bFormHasBitmap())
					vSendImage();

				int k = 0;
				try
				{
					if ((m_IcfForm.bFormHasScript()) ||
					    (m_IcfForm.bFormHasSignature()) ||
						(m_IcfForm.bFormHasLineDisplay()) ||
						(m_IcfForm.bFormHasButtons()) ||
						(m_IcfForm.bFormHasText()) ||
						(m_IcfForm.bFormHasSurvey()))
					{
						//sends all commands stored in local variable.
						while (__m_Fx11byteArrays[k][0] != 0)
						{
							// Same sending loop and first-row restart rule as startForm: a reply
							// byte 2 of 0 after row 0 resends from the top.
							byte[] replyArray = __m_MessageHandler.sendMyMsg(__m_Fx11byteArrays[k], (int) __m_Fx11byteArrays[k][1] & 0xff);
							k++;
							int nLen = (int) replyArray[1] & 0xff;

							if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
								throw new JposException(111, "CRC check failed");

							if (((replyArray[2] == 0) && (k == 1)))
								k = 0;
							else if (replyArray[3] != 0)
								throw new JposException(111, "Store Form Failed");
						}
					}
				}
				catch (JposException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					throw new JposException(111, "Store Form Failed", e);
				}

			}

			else
			{
				// The error names the form key whose property value does not point to an existing
				// file.
				StringBuffer errBuff = new StringBuffer();
				errBuff.append("Form name, ");
				errBuff.append(formName);
				errBuff.append(", does not specify an actual file.");
				s_Logger.warn("Form file name not valid");
				throw new JposException(111, errBuff.toString());
			}
		}
		else
		{
			s_Logger.warn("Form property does not exist");
			throw new JposException(111, "Form property does not exist");
		}
	}

	/**
	 * Displays a line of text
	 * 
	 * @param data The text data to send to the device
	 * @param attribute The blink attribute. Blink attributes are not supported on
	 *            terminal devices. (Static)
	 */
	public void displayText(String data, int attribute) throws JposException
	{
		// Only attribute 0 is accepted. The text is also printed to standard output before being
		// sent.
		if (attribute != 0)
			throw new JposException(106, "Invalid text blink attribute");
		System.out.println(data);

		byte[] text = IngenicoUtility.getCp850Bytes(data);

		try
		{
			// Sent with the value 50 as the first sendRcvMsg argument; reply status 0 or 69 both
			// count as success, and no CRC check is made on this reply.
			byte[] replyArray = __m_MessageHandler.sendRcvMsg((byte) 50, text, text.length);

			if (replyArray[3] != 0 & replyArray[3] != 69)
			{
				throw new JposException(111, "Could not DisplayText");
			}
		}
		catch (JposException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new JposException(111, "Could not display text", e);
		}
	}

	/**
	 * Displays a form that is already stored in non-volatile memory on the
	 * device.
	 * 
	 * @param nFormNum the number which identifies the form
	 */
	public void displayDataEntryForm(int nFormNum) throws JposException
	{
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");
		if (!getCapDataEntryForm())
			throw new JposException(106, "Not supported");

		// Passes 0 as the prompt count; the two-argument overload repeats both checks.
		displayDataEntryForm(nFormNum, 0);
	}

	/**
	 * Displays a form that is already stored in non-volatile memory on the device.
	 * @param formSlot -
	 *            the number which identifies the form
	 * @param arrayLength -
	 *            number of prompts associated with this form
	 */
	public void displayDataEntryForm(int formSlot, int arrayLength) throws JposException
	{
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");
		if (!getCapDataEntryForm())
			throw new JposException(106, "Not supported");

		int n = 0;
		int fn = formSlot;
		// Frame size is 21 + prompt length + format specifier length. With prompt "Amount" (6) and
		// an empty format it is 27: 3 header bytes, 6 prompt bytes, 0xff, 8 MAC bytes, 0xff, 8 MAC
		// bytes. The fixed 21 requires the two MAC strings to total 16 bytes, as the defaults do.
		int dataLength = (18 + 3) + m_sPrompt.length() + m_sFormatSpecifier.length();

		byte[] textToSend = new byte[dataLength];
		// Header is the prompt count, the form slot and a zero byte, each truncated to one byte.
		textToSend[n++] = (byte) arrayLength;
		textToSend[n++] = (byte) fn;
		textToSend[n++] = 0;

		if (dataLength > 20)
		{
			// getBytes uses the platform default charset while the loop copies one byte per
			// character, so the prompt is expected to be single-byte text; the same holds for the
			// MAC and format strings below.
			byte[] temp = m_sPrompt.getBytes();
			for (int i = 0; i < m_sPrompt.length(); i++)
				textToSend[n++] = temp[i];
		}

		textToSend[n++] = (byte) 0xff;
		byte[] temp = m_sPromptMac.getBytes();
		for (int i = 0; i < m_sPromptMac.length(); i++)
			textToSend[n++] = temp[i];
		
		if (dataLength > 20)
		{
			temp = m_sFormatSpecifier.getBytes();
			for (int i = 0; i < m_sFormatSpecifier.length(); i++)
				textToSend[n++] = temp[i];
		}
		
		textToSend[n++] = (byte) 0xff;
		temp = m_sFormatSpecifierMac.getBytes();
		
		for (int i = 0; i < m_sFormatSpecifierMac.length(); i++)
			textToSend[n++] = temp[i];

		try
		{
			// Sent with the value 25. Statuses 16 and 18 get their own authentication messages;
			// success switches the IO thread to keyed-input polling through SOState 16.
			byte[] replyArray = __m_MessageHandler.sendRcvMsg((byte) 25, textToSend, dataLength);
			int nLen = (int) replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "CRC check failed");

			if (replyArray[3] == 16)
				throw new JposException(111, "Authentication failed for the Text String");
			else if (replyArray[3] == 18)
				throw new JposException(111, "Authentication failed for the Data Entry Form");
			else if (replyArray[3] != 0)
				throw new JposException(111, "Display of data entry form Failed");
			else
			{
				__m_nSOState = 16;
				__m_bKeypadRunning = true;
				__m_bFormRunning = false;
			}
		}

		catch (JposException e)
		{
			throw e;
		}

		catch (Exception e)
		{
			throw new JposException(111, "Could not display data entry .ICK form", e);
		}

	}

	/**
	 * Displays a set of lines of text data.
	 * 
	 * @param data the data to be displayed
	 * @param attribute the display attribute
	 */
	public void displayMultipleText(String[] data, int attribute) throws JposException
	{
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");

		StringBuffer buffer = new StringBuffer();
		// Each line is followed by a carriage return, so {"Total", "12.00"} becomes
		// "Total\r12.00\r", all sent in one message with the same status rule as displayText.
		char CR = '\r';

		for (int i = 0; i < data.length; i++)
		{
			buffer.append(data[i]);
			buffer.append(CR);
		}

		byte[] text = IngenicoUtility.getCp850Bytes(buffer.toString());

		try
		{
			byte[] replyArray = __m_MessageHandler.sendRcvMsg((byte) 50, text, text.length);

			if (replyArray[3] != 0 & replyArray[3] != 69)
				throw new JposException(111, "Could not DisplayMultipleText");
		}
		catch (JposException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new JposException(111, "Could not DisplayMultipleText", e);
		}
	}

	/**
	 * Compresses the flash memory of the device.
	 */
	public void compressFlashMemory() throws JposException
	{
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");

		try
		{
			// Any failure from the handler becomes code 111 with the original as cause.
			__m_MessageHandler.compressFlashMemory();
		}
		catch (Exception e)
		{
			throw new JposException(111, "Could not compress flash", e);
		}
	}

	/**
	 * split a lcd screen into those areas that will be needed to show different
	 * parts of the form.
	 * 
	 * @param line1Number -
	 *            Number of lines to split at the top of the LCD display
	 * @param line2Number -
	 *            Number of lines to split at the bottom of the LCD display
	 */
	public void splitLCDScreen(int line1Number, int line2Number) throws JposException
	{
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");

		// Both line counts are truncated to bytes. The message is sent with the value 36 at most
		// twice, stopping at the first status 0; a CRC mismatch throws at once.
		byte[] pBytes = new byte[2];
		pBytes[0] = (byte) line1Number;
		pBytes[1] = (byte) line2Number;

		for (int i = 0; i < 2; i++)
		{
			byte[] replyArray = __m_MessageHandler.sendRcvMsg((byte) 36, pBytes, pBytes.length);
			int nLen = (int) replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "Invalid CRC");

			if (replyArray[3] == 0)
				break;
		}

	}

	/**
	 * used internally to get signature data from the device
	 */
	protected void vGetSignatureData() throws JposException
	{
		byte[] replyArray = null;
		int nLen;

		try
		{
			// I92_MSG_X02 starts retrieval. Statuses -6 and -16 return without data and leave
			// __m_PointArray as it was.
			replyArray = __m_MessageHandler.sendMyMsg(I92_MSG_X02, I92_MSG_X02.length);
			nLen = (int) replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "CRC check failed");

			if (replyArray[3] == -6 || replyArray[3] == -16)
			{
				return;
			}

			// Each reply frame is kept whole. While its status is -128 the loop asks again with
			// I92_MSG_X05 and keeps that reply too; the final frame must carry status 0.
			__m_VectorOfRawScriptData.addElement(replyArray);

			while (replyArray[3] == -128)
			{
				replyArray = __m_MessageHandler.sendMyMsg(I92_MSG_X05, I92_MSG_X05.length);
				nLen = (int) replyArray[1] & 0xff;

				if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
					throw new JposException(111, "CRC check failed");

				__m_VectorOfRawScriptData.addElement(replyArray);
			}


			if (replyArray[3] != 0)
			{
				throw new JposException(111, "Error retrieving script/signature data");
			}

			// baMakeRawDataArray builds one byte array from the collected replies, and the
			// configured decoder turns it into points starting at offset 0.
			byte[] tempByteArray = baMakeRawDataArray();
			__m_PointArray = __m_SignatureDataDecoder.decodeBinarySignatureData(tempByteArray, 0);
		}
		catch (JposException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new JposException(111, "Could not get et1k sig data", e);
		}

	}

	/**
	 * used to enable device keypad for input
	 */
	public void enableKeypad() throws JposException
	{
		// Same checks and behaviour as displayKeypad.
		displayKeypad();
	}

	/**
	 * Displays a numeric keypad and enables input from the device's keypad.
	 */
	public void displayKeypad() throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");
		if (getClaimed() == false)
			throw new JposException(103, "Device is not claimed");
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");

		byte[] textToSend = new byte[] { 0 };
		StringBuffer strBuff = new StringBuffer();

		// Prompt choice: keypad slot 0 with slot 1 appended directly, else the trimmed display
		// prompt, else a single zero byte; slots "Enter" and "PIN" send "EnterPIN".
		if (!this.m_KeypadPromptsStringArray[0].equals(""))
		{
			strBuff.append(this.m_KeypadPromptsStringArray[0]);

			if (!this.m_KeypadPromptsStringArray[1].equals(""))
				strBuff.append(this.m_KeypadPromptsStringArray[1]);

			textToSend = IngenicoUtility.getCp850Bytes(strBuff.toString());
		}
		else if (!this.getPrompt().trim().equals(""))
		{
			strBuff.append(this.getPrompt().trim());
			textToSend = IngenicoUtility.getCp850Bytes(strBuff.toString());
		}

		try
		{
			// Sent with the value 21; success puts the service in keypad mode, which makes the IO
			// thread call waitOnClearInput on each pass.
			byte[] replyArray = __m_MessageHandler.sendRcvMsg((byte) 21, textToSend, textToSend.length);
			int nLen = (int) replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "CRC check failed");

			if (replyArray[3] != 0)
				throw new JposException(111, "Could not display numeric keypad");
			else
			{
				__m_nSOState = 16;
				__m_bKeypadRunning = true;
				__m_bFormRunning = false;
			}
		}
		catch (JposException e)
		{
			throw e;
		}

		catch (Exception e)
		{
			throw new JposException(111, "Could not display numeric keypad", e);
		}
	}

	/**
	 * Switches from numeric keypad mode to alphanumeric keyboard mode
	 */
	public void displayKeyboard() throws JposException
	{

		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");
		if (getClaimed() == false)
			throw new JposException(103, "Device is still claimed");
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");

		// Prompt choice: the keyboard prompt, or two spaces when it is null or empty. Two spaces
		// are then swapped for the display prompt when that is non-empty, so a keyboard prompt set
		// to exactly "  " also yields the display prompt.
		String prompt = this.m_sKeyboardPrompt;

		if (prompt == null || prompt.length() < 1)
			prompt = "  ";
		if (prompt.equals("  ") && m_sPrompt.length() >= 1)
			prompt = this.m_sPrompt;

		try
		{
			// The length argument is the character count of the prompt, not the length of the
			// encoded byte array.
			byte[] replyArray = __m_MessageHandler.sendRcvMsg((byte) 23, IngenicoUtility.getCp850Bytes(prompt), prompt.length());
			int nLen = (int) replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "CRC check failed");

			if (replyArray[3] != 0)
				throw new JposException(111, "Could not display numeric keypad");
			else
			{
				__m_nSOState = 16;
				__m_bKeypadRunning = true;
				__m_bFormRunning = false;
			}
		}
		catch (JposException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new JposException(111, "Could not display numeric keypad", e);
		}
	}

	/**
	 * Ends the display of a form previously started using startForm. This
	 * method is called by the application when reading a form whose terminate
	 * condition is onclick and the user has pressed the terminating key.
	 */
	public void endForm() throws JposException
	{
		// Only the enabled state is checked here. Errors while collecting data do not reach the
		// caller; vTerminateForm reports them as queued ErrorEvents.
		if (getDeviceEnabled() == false)
			throw new JposException(106, "Device is not enabled");

		System.out.println("Form.endForm");
		vTerminateForm();
	}


	/**
	 * helper used when form processing is ended, collects the data of the form
	 */
	private void vTerminateForm()
	{
		// Mode flags are cleared first, so the IO thread stops polling buttons and keyed input
		// before the retrieval messages below are sent.
		this.__m_bFormRunning = false;
		this.__m_bKeypadRunning = false;
		this.__m_nSOState = 1;

		System.out.println(__m_bFormRunning ? "Form is running" : "Form not running");

		try
		{
			// Button data is fetched here only when pollButtonData has not already got it.
			// Signature, script and survey data follow in that order, each only when the form has
			// it. vGetScriptData replaces the raw-data vector, so signature chunks never enter the
			// script parse.
			if ((m_bGotButtonData == false) && (m_IcfForm.bFormHasButtons()))
			{
				bGetButtonData();
			}

			if (m_IcfForm.bFormHasSignature())
			{
				vGetSignatureData();
			}

			if (m_IcfForm.bFormHasScript())
			{
				vGetScriptData();
			}

			if (m_IcfForm.bFormHasSurvey())
			{
				vGetSurveyData();
			}
		}
		catch (JposException e)
		{
			
			// Any failure stops the remaining retrievals and queues an ErrorEvent with code 111,
			// extended code 0, locus 3 when __m_nDataCount is above 0 and 2 otherwise, and
			// response 12.
			enqueueEvent(new ErrorEvent(
					__m_EventCallbacks.getEventSource(),
					111, 0,
					__m_nDataCount > 0 ? 3 : 2,
					12), 3);
			return;
		}
		catch (Exception e)
		{
			
			enqueueEvent(new ErrorEvent(
					__m_EventCallbacks.getEventSource(),
					111, 0,
					__m_nDataCount > 0 ? 3 : 2,
					12), 3);
			return;
		}
		finally
		{
			// Runs even after the returns above, so the button flag is reset and state 2 is set on
			// every exit.
			m_bGotButtonData = false;
			setState(2);
		}

	}


	/**
	 * Gets button data from the device.
	 */
	private byte bGetButtonData() throws JposException
	{
		// A fixed four-byte request: 5, length 4, the value 18 and a precomputed check byte.
		byte[] textToSend =
		{
				5,
				/* len byte */4,
				18,
				/* CRC calc byte */19 };

		try
		{
			byte[] replyArray = __m_MessageHandler.sendMyMsg(textToSend, textToSend.length);
			int nLen = (int) replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "In-valid CRC");

			// Statuses -6 and -16 are handed back without building button data; vTerminateForm
			// ignores the returned value.
			if (replyArray[3] == -6 || replyArray[3] == -16)
			{
				return replyArray[3];
			}
			else if (replyArray[3] != 0)
				throw new JposException(111, "Could not get button data");

			vMakeButtonData(replyArray);
		}
		catch (JposException e)
		{
			throw e;
		}

		return 0;
	}

	/**
	 * Gets script processing data from the device.
	 */
	private void vGetScriptData() throws JposException
	{
		byte[] textToSend_a =
		{
				5,
				/* len byte */4,
				20,
				/* CRC calc byte */21 };

		byte[] textToSend_b =
		{
				5,
				/* len byte */4,
				5,
				/* CRC calc byte */4 };

		try
		{
			// Only the raw-data vector is replaced; the points vector is not, so each decoded
			// script is appended after any points collected earlier.
			__m_VectorOfRawScriptData = new Vector<>();
			byte[] replyArray = __m_MessageHandler.sendMyMsg(textToSend_a, textToSend_a.length);
			int nLen = (int) replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "Invalid CRC");

			if (replyArray[3] == -6 || replyArray[3] == -16)
			{
				return;
			}

			__m_VectorOfRawScriptData.addElement(replyArray);

			// The same chunk rule as signature retrieval, with textToSend_b as the follow-up
			// request.
			while (replyArray[3] == -128)
			{
				replyArray = __m_MessageHandler.sendMyMsg(textToSend_b, textToSend_b.length);
				nLen = (int) replyArray[1] & 0xff;

				if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
					throw new JposException(111, "Invalid CRC");
					
				__m_VectorOfRawScriptData.addElement(replyArray);
			}

			if (replyArray[3] != 0)
				throw new JposException(111, "Error retrieving script/signature data");

			byte[] tempByteArray = baMakeRawDataArray();

			// The raw data is a run of records, each led by a two-byte little-endian length that
			// counts those two bytes. Bytes 0x0A, 0x00 give 10, so bytes 2 to 9 are decoded and
			// the next record starts at 10: x += 2 inside the body plus the step nTempLen - 2
			// advance exactly nTempLen.
			for (int x = 0, nTempLen = 0; x < tempByteArray.length; x += nTempLen - 2)
			{
				nTempLen = (int) tempByteArray[x] & 0xff;
				nTempLen += ((int) tempByteArray[x + 1] & 0xff) * 256;
				x += 2;
				byte[] tempArray = new byte[nTempLen - 2];

				for (int y = 0; y < nTempLen - 2; y++)
				{
					tempArray[y] = tempByteArray[y + x];
				}

				__m_VectorOfPointsOfScriptData.addElement(__m_SignatureDataDecoder.decodeBinarySignatureData(tempArray, 0));
			}
		}
		catch (JposException e)
		{
			throw e;
		}
	}


	/**
	 * Gets survey data from the device.
	 */
	private void vGetSurveyData() throws JposException
	{
		byte[] textToSend =
			{
					5,
					/* len byte */4,
					19,
					/* CRC calc byte */18 };

		byte[] replyArray;
		
		try
		{
			// A fixed four-byte request with the value 19. Statuses -6 and -16 return without
			// survey data.
			replyArray = __m_MessageHandler.sendMyMsg(textToSend, textToSend.length);
			int nLen = (int) replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "CRC check failed");

			if (replyArray[3] == -6 || replyArray[3] == -16)
			{
				return;
			}
			else if (replyArray[3] != 0)
			{
				throw new JposException(111, "Could not get Survey data");
			}

		}
		catch (JposException e)
		{
			throw e;
		}

		catch (Exception e)
		{
			throw new JposException(111, "Could not get Survey data", e);
		}

		// vMakeSurveyData runs outside the try block, so its exceptions are not wrapped here.
		vMakeSurveyData(replyArray);
	}


	/**
	 * called by EventThread, polls the device for keyed input
	 */
	private boolean waitOnClearInput() throws JposException
	{
		// Polled by the IO thread while SOState is 16; a fixed four-byte request with the value
		// 22.
		byte[] textToSend =
			{
				5,
				/* len byte */4,
				22,
				/* CRC calc byte */23, };

		try
		{
			byte[] replyArray = __m_MessageHandler.sendMyMsg(textToSend, textToSend.length);
			int nLen = (int) replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "Invalid CRC");

			switch (replyArray[3])
			{

				// Status -16 returns false with keypad mode left on, so the next pass polls again.
				case -16:
					return false;

				case -19:
					// Status -19 yields empty keyed data and a DataEvent with status 2, and ends
					// keypad mode.
					this.__m_sKeyedData = new String();
					enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(),
							 2),
							 1);
					this.__m_nSOState = 1;
					this.__m_bKeypadRunning = false;
					return true;

				case 0:
					// Keyed data is the reply between the four header bytes and the CRC: for nLen
					// 9 that is bytes 4 to 7. The String constructor uses the platform default
					// charset.
					this.__m_sKeyedData = new String(replyArray, 4, nLen - 5);
					enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 1),
							1);
					this.__m_nSOState = 1;
					this.__m_bKeypadRunning = false;
					return true;

				default:
					// Any other status ends keypad mode before throwing; run turns the exception
					// into a queued ErrorEvent.
					this.__m_nSOState = 1;
					this.__m_bKeypadRunning = false;
					throw new JposException(111,
							"Could not poll for keypad data");
			}
		}
		catch (JposException e)
		{
			throw e;
		}
	}

	/*
	 * EventThread Helper Routines
	 */

	/**
	 * process run method, used mainly with thread initiation
	 */
	public void run()
	{

		Thread currentThread = Thread.currentThread();

		while (__m_bIsThreadAlive)
		{
			// dequeue events only

			if (currentThread == __m_QueueThread)
			{
				try
				{
					// Events are handed out only while DataEventEnabled is true and events are not
					// frozen. Each dispatch sets DataEventEnabled false first, so the application
					// must enable it again to get the next event, whatever its type.
					if (getDataEventEnabled() != false && getFreezeEvents() == false)
					{
						Object obj = dequeueEvent();

						if (obj != null)
						{
							setDataEventEnabled(false); // doesn't reset till enabled
							// again by the user

							if (obj instanceof DataEvent)
								__m_EventCallbacks.fireDataEvent((DataEvent) obj);
							else if (obj instanceof byte[])
							{
								// A queued byte array becomes a DirectIOEvent numbered by the
								// incremented __m_nDirectIOCount, with the array length as its
								// data value; every other non-DataEvent object is cast to
								// ErrorEvent.
								__m_nDirectIOCount++;
								__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(
									__m_EventCallbacks.getEventSource(), __m_nDirectIOCount, 
									((byte[]) obj).length, obj));
							}
							else
								__m_EventCallbacks.fireErrorEvent((ErrorEvent) obj);
						}
					}
				}
				catch (JposException e){}
			}

			else if (currentThread == __m_IOThread)
			{

				// Determine operational state
				try
				{
					// The IO thread polls by mode: 16 polls keyed input, 4 polls buttons, any
					// other value does nothing. Poll failures are queued as ErrorEvents and the
					// loop goes on.
					if (this.__m_nSOState == 16)
					{
						waitOnClearInput();
					}
					else if (this.__m_nSOState == 4)
					{
						pollButtonData();
					}
				}
				catch (JposException e)
				{					
					enqueueEvent(new ErrorEvent(
							__m_EventCallbacks.getEventSource(),
							111, 0,
							__m_nDataCount > 0 ? 3 : 2,
							12), 3);
				}
			}
			// Both threads sleep with 750 passed to Sleep at the end of every pass, so each thread
			// does at most one poll or dispatch per pass.
			Sleep(750, s_Logger);
		}

	}


	/**
	 * Polls with I92_MSG_X12 while SOState is 4; -6 and -16 give false. On status 0 the reply from
	 * index 4 is read as pairs, and the first pair whose second byte is nonzero ends the poll.
	 * That pair's first byte becomes the DataEvent status, so bytes 3, 1 at indices 4 and 5 give
	 * status 3. State goes to 2, SOState to 1, and m_bGotButtonData keeps vTerminateForm from
	 * asking again.
	 */
	private boolean pollButtonData() throws JposException
	{
		boolean bRetVal = false;
		byte[] replyArray = null;

		try
		{
			replyArray = __m_MessageHandler.sendMyMsg(I92_MSG_X12, I92_MSG_X12.length);
			int n = (int) replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, n - 1) != replyArray[n - 1])
				throw new JposException(111, "CRC check failed");

			if ((replyArray[3] != -6) && (replyArray[3] != -16))
			{
				if (replyArray[3] == 0)
				{
					for (int i = 5; i < n; i += 2)
					{
						if (replyArray[i] != 0)
						{
							setState(2);
							this.__m_nSOState = 1;
							enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), replyArray[i - 1]), 
										 1);
							bRetVal = true;
							m_bGotButtonData = true;
							vMakeButtonData(replyArray);
							break;
						}
					}
				}
				else
					throw new JposException(111, "Retrieve Button Data Failed "
							+ (replyArray[3] & 0xff));
			}
		}
		catch (JposException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new JposException(111, "Could not get button data", e);
		}

		return bRetVal;
	}


	/**
	 * Scans the stored button data in pairs and is true when a pair's first byte is not 2 and its
	 * second byte is 1, so {2, 1, 5, 1} is true from the second pair; a null array gives false.
	 */
	private boolean bUserTerminatedForm()
	{
		boolean bRetVal = false;

		if (__m_ButtonDatabyteArray != null)
		{

			for (int x = 0; x < __m_ButtonDatabyteArray.length; x += 2)
			{
				if ((__m_ButtonDatabyteArray[x] != 2)
						&& (__m_ButtonDatabyteArray[x + 1] == 1))
				{
					return true;
				}
			}
		}

		return bRetVal;
	}

	/**
	 * The body is empty: any name is accepted and nothing is sent to the device.
	 */
	public void deleteImage(String imageName) throws JposException
	{

	}


	/**
	 * The body is empty: no file is read and nothing is sent.
	 */
	public void storeImage(String fileName) throws JposException
	{
	}

	/**
	 * Returns false for every file name and format, without device traffic.
	 */
	public boolean storeImage(String fileName, int binaryformat) throws JposException
	{
		return false;
	}

	/**
	 * After the enabled check this does the same as clearScreen, which checks again.
	 */
	public void clearText() throws JposException
	{
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");
		clearScreen();
	}

	/**
	 * Uses the style last built by setFont as the attribute byte.
	 */
	public void displayTextAt(int column, int row, String text) throws JposException
	{
		this.displayTextAt(column, row, text, this.__m_yFontStyle);
	}

	/**
	 * Payload is text length, column, row, attribute, then the text bytes, each number truncated
	 * to a byte: "Hi" at column 3, row 4, attribute 0 gives 2, 3, 4, 0, 'H', 'i'. It is sent with
	 * the value 52, and status 0 or 69 counts as success.
	 */
	public void displayTextAt(int column, int row, String text, int attribute)
	throws JposException
	{
		byte[] r = IngenicoUtility.getCp850Bytes(text);

		byte[] textToSend = new byte[(r.length) + 4];
		textToSend[0] = (byte) (textToSend.length - 4);
		textToSend[1] = (byte) column;
		textToSend[2] = (byte) row;
		textToSend[3] = (byte) attribute;
		System.arraycopy(r, 0, textToSend, 4, r.length);
		try
		{
			byte[] replyArray = __m_MessageHandler.sendRcvMsg((byte) 52, textToSend, textToSend.length);

			if (replyArray[3] != 0 & replyArray[3] != 69)
			{
				throw new JposException(111, "Could not DisplayTextAt");
			}
		}
		catch (JposException e)
		{
			throw e;
		}
	}

	/**
	 * Requires only an open device; sends I92_MSG_X0A and treats any nonzero status as a failed
	 * abort.
	 */
	public void abort() throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");

		try
		{
			byte[] replyArray = __m_MessageHandler.sendMyMsg(I92_MSG_X0A, I92_MSG_X0A.length);
			int nLen = (int) replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "CRC check failed");

			if (replyArray[3] != 0)
				throw new JposException(111, "Abort Form Failed");
		}
		catch (JposException e)
		{
			throw e;
		}

		catch (Exception e)
		{
			throw new JposException(111, "Could not abort", e);
		}
	}

	/**
	 * Requires only an open device; a fixed four-byte request with the value 9 and a precomputed
	 * check byte.
	 */
	public void reboot() throws JposException
	{

		byte[] textToSend =
		{
				5,
				/* len byte */4,
				9,
				/* CRC calc byte */8 };

		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");

		try
		{
			byte[] replyArray = __m_MessageHandler.sendMyMsg(textToSend, textToSend.length);
			int nLen = (int) replyArray[1] & 0xff;

			if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
				throw new JposException(111, "CRC check failed");

			if (replyArray[3] != 0)
				throw new JposException(111, "Reboot Failed");
		}
		catch (JposException e)
		{
			throw e;
		}

		catch (Exception e)
		{
			throw new JposException(111, "Could not reboot", e);
		}
	}

	/**
	 * Deletes all stored forms on the device.
	 */
	public void deleteStoredForms() throws JposException
	{
		if (getDeviceEnabled() == false)
		throw new JposException(105, "Device is not enabled");	
		// Form number 0 selects the delete-all case of the overload below.
		deleteStoredForms(0);
	}


	/**
	 * Form number 0 is sent as the byte 0xff; other numbers are truncated to one byte. The message
	 * goes out with the value 37 at most twice, and statuses 0 and -10 both count as success. The
	 * finally block rechecks the last reply and throws when neither status came back.
	 */
	public void deleteStoredForms(int formNumber) throws JposException
	{
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");

		byte pBytes[] = new byte[1];

		if (formNumber == 0)
			pBytes[0] = -1;
		else
			pBytes[0] = (byte) formNumber;

		byte[] replyArray = null;

		try
		{
			for (int i = 0; i < 2; i++)
			{
				replyArray = __m_MessageHandler.sendRcvMsg((byte) 37, pBytes, pBytes.length);

				if (replyArray[3] == 0 || replyArray[3] == -10)
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			throw new JposException(111, "Could not delete stored forms", e);
		}
		finally
		{
			try
			{
				if (replyArray != null && replyArray[3] != 0 && replyArray[3] != -10)
				{
					throw new JposException(111, "Device Not Responding");
				}
			}
			catch (JposException e)
			{
				throw e;
			}
		}
	}

	/**
	 * Clears the form area on the display
	 */
	public void clearScreen() throws JposException
	{
		// Sends I92_MSG_X31 at most twice, stopping at status 0. SOState is reset to 1 in the
		// finally block, so the IO thread stops polling even when clearing fails.
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");

		try
		{
			for (int i = 0; i < 2; i++)
			{
				byte[] replyArray = __m_MessageHandler.sendMyMsg(I92_MSG_X31, I92_MSG_X31.length);
				int nLen = (int) replyArray[1] & 0xff;

				if (IngenicoUtility.calcCRC(replyArray, nLen - 1) != replyArray[nLen - 1])
					throw new JposException(111, "Invalid CRC");

				if (replyArray[3] == 0)
				{
					break;
				}
			}
		}
		catch (JposException e)
		{
			throw new JposException(111, "Could not clear screen", e);
		}
		finally
		{
			this.__m_nSOState = 1;
		}
	}


	/**
	 * Creates a window on the device display.
	 */
	public void createWindow(int viewport, int viewportX1, int viewportY1,
			int viewportX2) throws JposException
	{
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");

		// Viewports above 39 are rejected. The payload is eleven fixed bytes followed by the
		// viewport, X1, Y1 and X2, each truncated to one byte, sent with the value 17; I92_MSG_X31
		// is then sent.
		if (viewport > 39)
			throw new JposException(106, "May not create new windows");

		byte[] textToSend = new byte[15];
		textToSend[0] = 0x00;
		textToSend[1] = 0x00;
		textToSend[2] = 0x03;
		textToSend[3] = 0x00;
		textToSend[4] = 0x00;
		textToSend[5] = 0x00;
		textToSend[6] = 0x00;
		textToSend[7] = 0x01;
		textToSend[8] = 0x00;
		textToSend[9] = 0x00;
		textToSend[10] = 0x07;
		textToSend[11] = (byte) viewport;
		textToSend[12] = (byte) viewportX1;
		textToSend[13] = (byte) viewportY1;
		textToSend[14] = (byte) viewportX2;

		try
		{
			byte[] replyArray = __m_MessageHandler.sendRcvMsg((byte) 17, textToSend, textToSend.length);

			if (replyArray[3] != 0)
				throw new JposException(111, "[" + textToSend[3]
						+ "] Could not clear display");
		}
		catch (JposException e)
		{
			throw new JposException(111, "Could not create window", e);
		}

		try
		{
			byte[] replyArray = __m_MessageHandler.sendMyMsg(I92_MSG_X31, I92_MSG_X31.length);
			
			if (textToSend[3] != 0)
				throw new JposException(111, "[" + textToSend[3]
							+ "] Could not clear display");
		}
		catch (JposException e)
		{
			throw new JposException(111, "Could not create window", e);
		}

	}

	/**
	 * Enables function keys. Not implemented
	 */
	public void enableFunctionKeys() throws JposException
	{
	}

	/**
	 * Disables function keys. Not implemented
	 */
	public void disableFunctionKeys() throws JposException
	{

	}

	/**
	 * displays multiple forms
	 */
	public void loopImages(byte[] dataToDisplay) throws JposException
	{
		// The caller's bytes are passed unchanged with the value 35, at most twice, stopping at
		// status 0. A nonzero status on the last reply becomes "Device Not Responding".
		if (getDeviceEnabled() == false)
			throw new JposException(105, "Device is not enabled");

		byte[] replyArray = null;

		try
		{
			for (int i = 0; i < 2; i++)
			{
				replyArray = __m_MessageHandler.sendRcvMsg((byte) 35, dataToDisplay, dataToDisplay.length);

				if (replyArray[3] == 0)
				{
					break;
				}
			}
		}
		catch (JposException e)
		{
			throw new JposException(111, "Could not display multiple forms", e);
		}
		finally
		{
			try
			{
				if (replyArray != null && replyArray[3] != 0)
					throw new JposException(111, "Device Not Responding");
			}
			catch (JposException e)
			{
				throw e;
			}
		}
	}

	/**
	 * Like formExists, retrieveFile, updateCursor, getCodeMac, updateAppVars, getCodeSign,
	 * checkVersion and getFormData below, this only checks that the device is open and then throws
	 * code 111.
	 */
	public void deleteText(int textFormat, int textLine) throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");

		throw new JposException(111, "Unsupported functionality.");
	}


	public boolean formExists(String fileName, boolean format) throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");

		throw new JposException(111, "Unsupported functionality.");
	}

	public String retrieveFile(String fileName) throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");

		throw new JposException(111, "Unsupported functionality.");
		
	}

	public void updateCursor(int column, int row) throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");

		throw new JposException(111, "Unsupported functionality.");
		
	}

	public boolean getCodeMac() throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");

		throw new JposException(111, "Unsupported functionality.");
		
	}

	@Override
	public void updateAppVars(String ampVars) throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");

		throw new JposException(111, "Unsupported functionality.");
		
	}

	public boolean getCodeSign() throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");

		throw new JposException(111, "Unsupported functionality.");
		
	}

	/**
	 * Returns 1 for any open device.
	 */
	public int getLanguage() throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");

		return 1;
	}

	/**
	 * Checks only that the device is open; the language value is not stored or sent.
	 */
	public void setLanguage(int language) throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");
	}

	public boolean checkVersion(String versionNumber) throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");

		throw new JposException(111, "Unsupported functionality.");
		
	}

	public int getFormData() throws JposException
	{
		if (getOpen() == false)
			throw new JposException(101, "Device is not opened");

		throw new JposException(111, "Unsupported functionality.");
		
	}
}
