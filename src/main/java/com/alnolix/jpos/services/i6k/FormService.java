/*
 * Implements the JavaPOS form service for a terminal that shows forms, text and keypads and
 * captures signatures. Most public methods first check the open, claimed and enabled state. They
 * then either build a framed byte message (start byte, length, command, payload, CRC) or pass a
 * command and payload to __m_MessageHandler, and check the reply's CRC and its status byte at
 * index 3. A form runs in stages: startForm may upload the form and its images through storeForm,
 * displayForm shows it and picks the poll state __m_nSOState, the IO thread in run() polls for
 * input and queues events, and endForm collects check-box, survey and signature data.
 * __m_nSOState, m_nbitOR, m_bScriptRunning and m_IcgForm are shared between caller methods and the
 * two threads that setDeviceEnabled(true) starts on this same Runnable.
 */
package com.alnolix.jpos.services.i6k;

import com.alnolix.api.jpos.services.FormService17;
import com.alnolix.form.ICGForm;
import com.alnolix.jpos.MessageHandler_I6k;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.BaseFormService;
import com.alnolix.jpos.services.KeyExchangeManager;
import com.alnolix.sig.decoder.FourByteRawDecoder;
import com.alnolix.sig.decoder.ThreeByteASCIIDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * JavaPOS Form service for the i6k
 *
 */
public class FormService extends BaseFormService implements FormService17, UIAConst {

    /**
     * Parser for a form file read from local disk. Its hasControlButton, hasCheckBox,
     * hasRadioButton and hasSignatureBox answers choose the poll state in displayForm and the data
     * that vTerminateForm fetches. It holds whatever file was last passed to vReadData by
     * storeForm, checkVersion or displayForm. The version-282 display branch never parses, so
     * after that branch it can describe a different form than the one on screen.
     */
    private ICGForm m_IcgForm;

    /**
     * One prompt shared by setPrompt, setKeypadPrompt, setKeypadPrompts and setKeyboardPrompt, so
     * the last setter called wins. enableKeypad and displayKeyboard read it. open resets it to an
     * empty string.
     */
    private String m_sPrompt;
    /**
     * MAC strings are reset to "00000000" by open. They are added to keypad and keyboard prompts
     * only when __m_bMacEnabled is set.
     */
    private String m_sPromptMac;
    private String m_sFormatSpecifier;
    private String m_sFormatSpecifierMac;

    private int m_nFormData;
    private boolean m_bClearScreen;
    /**
     * Flag byte from the device. displayFile reads it from byte 4 of the display reply on app
     * version 282 or later, and a script button event reads it from byte 6. Bits 1 and 8 start
     * button polling. Bits 4, 2 and 0x10 make vTerminateForm fetch button, survey and signature
     * data. getFormData returns it. It is zeroed by open, displayFile and a successful endForm.
     */
    private int m_nbitOR;

    /**
     * Error code and locus used by run() when a poll throws and an ErrorEvent is queued. The poll
     * methods overwrite them, with 112 and 10 after a transport failure and 111 with 2 or 3 after
     * a device error status. The defaults are 111 and 2.
     */
    private int m_nErrorCode = 111;
    private int m_nErrorLocus = 2;
    /**
     * Set by displayForm when the selected entry names a ".scr" file. waitOnButtonData then
     * reports byte 4 of the raw reply as the event status and reloads m_nbitOR from byte 6.
     */
    private boolean m_bScriptRunning;
    /**
     * When false, displayForm on app version 282 or later skips asking the device whether the form
     * file exists before displaying it.
     */
    private boolean m_bValidateFile;

    private static Logger s_Logger = Logger.getLogger(FormService.class);

    /**
     * Reads two optional Boolean switches from the configuration entry and builds the message
     * handler and the form parser. A failure in either becomes a JposException with code 111 after
     * a fatal log, so no service object exists without both.
     */
    public FormService(String logicalDeviceName, JposEntry entry)
            throws JposException {
        super(logicalDeviceName, entry);
        m_bClearScreen = true;
        // Screen clearing on disable defaults to on. Only an explicit Boolean false in
        // "clearScreen" turns it off. A value of another type makes the cast throw
        // ClassCastException out of the constructor. "validateFile" below follows the same rule.
        if(entry.hasPropertyWithName("clearScreen") &&
           !((Boolean)entry.getPropertyValue("clearScreen")).booleanValue()) {
            m_bClearScreen = false;
        }
        m_bValidateFile = true;
        if(entry.hasPropertyWithName("validateFile") &&
           !((Boolean)entry.getPropertyValue("validateFile")).booleanValue()) {
            m_bValidateFile = false;
        }
        try {
            // Every device exchange in this class goes through this handler. Later methods assume
            // it is non-null, and the constructor guarantees that by failing here instead of
            // continuing.
            __m_MessageHandler = new MessageHandler_I6k(this, entry);
        } catch (Exception e) {
        	s_Logger.fatal("Could not intialize MessageHandler", e);
            throw new JposException(111, "Could not get MessageHandler ", e);
        }
        
        try {
            m_IcgForm = new ICGForm();
        } catch (Exception e) {
        	s_Logger.fatal("Caught Exception while intializing ICGForm", e);
        	throw new JposException(111, "Could not initialize ICGForm", e);
        }
    }

    /**
     * Short diagnostic dump that open writes at debug level. It lists the hash code, the service
     * description and the service version.
     */
    public String toString() {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("\nHash code: ");buffer.append(hashCode());
    	buffer.append("\nDevice Service Description: ");buffer.append(__m_sDeviceServiceDescription);
    	buffer.append("\nDevice Service Version: ");buffer.append(__m_nDeviceServiceVersion);
    	
    	return buffer.toString();
    }
    
    /**
     * Opens the base service, fixes the capabilities, selects the signature decoder, resets
     * buffers and prompts, checks the app version and starts key exchange. Only then does it mark
     * the service opened. A failure in any step after super.open throws before
     * setOpenedStatus(true), so getOpen() stays false.
     */
    public synchronized void open(String physicalDeviceName, EventCallbacks eventCallbacks) throws JposException 
    {
        try
        {
            super.open(physicalDeviceName, eventCallbacks);
        }
        catch(JposException e)
        {
        	s_Logger.fatal("Caught JposException at open", e);
        	throw e;
        }
        //  set Capabilities property variables
        __m_bCapRealTimeData = false;
        __m_bCapSplitScreen = false;
        __m_bCapSurvey = false;
        __m_bCapMAC = false;
        __m_bCapDataEntryForm = false;
        __m_bCapFormatSpecifier = false;
        __m_nCapBitmap = 2;
        m_nbitOR = 0;

        // The optional Byte property "sigFormat" picks how signature bytes become points. A value
        // of 1 selects the three-byte ASCII decoder. A value of 0, any other value or a missing
        // property selects the four-byte raw decoder. vGetSignatureData and vGetScriptData both
        // use whichever decoder is set here.
        byte byteSigFormat = 0;
        if(__m_JposEntry.hasPropertyWithName("sigFormat"))
        {
            byteSigFormat = ((Byte)__m_JposEntry.getPropertyValue("sigFormat")).byteValue();
        }
        switch(byteSigFormat)
        {
        case 1: 
            __m_SignatureDataDecoder = new ThreeByteASCIIDecoder();
            break;

        case 0: 
        default:
            __m_SignatureDataDecoder = new FourByteRawDecoder();
        }

        // Fresh empty containers for every open, so data decoded in an earlier session is not
        // returned. The survey buffer starts at two bytes and the point array starts empty.
        __m_VectorOfRawScriptData = new Vector<byte[]>();
        __m_VectorOfPointsOfScriptData = new Vector<Point[]>();
        __m_byteArrayOfRawData = new byte[0];
        __m_PointArray = new Point[0];
        __m_SurveyDatabyteArray = new byte[2];

        // The app version is compared as a whole number, which the warning text ties to 211
        // meaning 2.11. A lower version fails open with JPOS_E_FAILURE before key exchange, and
        // the opened status is never set.
        if(__m_nAppVersion < 211)
        {
            s_Logger.warn("UIA (UPOS Interface App) must be version 2.11 or higher");
            throw new JposException(JposConst.JPOS_E_FAILURE, "UIA version not supported");
        }
        m_sPrompt = "";
        m_sPromptMac = "00000000";
        m_sFormatSpecifier = "";
        m_sFormatSpecifierMac = "00000000";
        // Key exchange runs before the poll state is set to 1 and the service is marked opened.
        // KeyExchangeManager.decrypt, used later on every poll result, works with the same entry,
        // service and handler objects.
        KeyExchangeManager.startKeyExchange(__m_JposEntry, this, __m_MessageHandler);
        _m_nSOState = 1;
        setOpenedStatus(true);

        // At info level the device's last error string is logged as an open-time diagnostic. A
        // null answer is replaced by a fixed message.
        if (s_Logger.isInfoEnabled()) {
            String lastErr = null;
            lastErr = __m_MessageHandler.getLastError();
            if(lastErr == null) lastErr = "Could not get last error";
            s_Logger.info(lastErr);
        }
        if (s_Logger.isDebugEnabled()) s_Logger.debug(toString());
    }

    /**
     * Needs only open, not claim. It writes the same shared m_sPrompt as the other prompt setters.
     */
    public void setKeypadPrompts(String sPrompt, String sPromptMac) throws JposException {
        if(!getOpen())
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");
        m_sPrompt = sPrompt;
        s_Logger.debug(m_sPrompt);
    }

    /**
     * Asks the handler directly each time instead of caching, so the answer reflects the handler's
     * current code MAC mode. Needs only open.
     */
    public boolean getCodeMac() throws JposException {
        if(!getOpen())
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");

        return __m_MessageHandler.codeMacEnabled();
    }

    /**
     * getCodeSign also asks the handler live. The same flag makes setPrompt and setFormatSpecifier
     * demand a short number.
     */
    public boolean getCodeSign() throws JposException {
        if(!getOpen())
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");

        return __m_MessageHandler.codeSignEnabled();
    }

    public String getKeypadPrompts() throws JposException {
        if(!getOpen())
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");
        return m_sPrompt;
    }

    public void setKeypadPrompt(String sPrompt) throws JposException {
        if(!getOpen())
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");
        m_sPrompt = sPrompt;
        s_Logger.debug(m_sPrompt);
    }

    public String getKeypadPrompt() throws JposException {
        if(!getOpen())
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");
        return m_sPrompt;
    }

    /**
     * Keyboard prompts are refused with JPOS_E_ILLEGAL when the device reports a physical keypad.
     * Otherwise the text goes into the shared m_sPrompt.
     */
    public void setKeyboardPrompt(String sPrompt) throws JposException {
        if(!getOpen())
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");
        if(getCapPhysicalKeypad())
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Feature not supported");
        m_sPrompt = sPrompt;
        s_Logger.debug(m_sPrompt); 
    }

    public String getKeyboardPrompt() throws JposException {
        if(!getOpen())
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");
        if(getCapPhysicalKeypad())
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Feature not supported");
        return m_sPrompt;
    }

    /**
     * Needs a claim. With code signing on, the prompt must be at most two characters and parse as
     * an integer after trimming: "12" and " 7" pass, while "1a" and "123" throw. Every prompt is
     * then limited to 81 characters.
     */
    public void setPrompt(String sPrompt) throws JposException {
    	if (!getClaimed()) 
    		throw new JposException(JposConst.JPOS_E_FAILURE,"Device is not claimed");

    	if (__m_MessageHandler.codeSignEnabled()) {
    		if (sPrompt.length() > 2) {
    			throw new JposException (JposConst.JPOS_E_FAILURE,"Prompt string should be a number between 1 and 32");
    		}

    		try{
    			Integer.parseInt(sPrompt.trim());
    		} catch(NumberFormatException e) { 
    			throw new JposException(JposConst.JPOS_E_FAILURE,"Prompt string should be a number between 1 and 32", e);
    		}
    	}

    	if (sPrompt.length() > 81) {
    		throw new JposException(JposConst.JPOS_E_FAILURE,"Prompt text too long");
    	}
    	m_sPrompt = sPrompt;
        if (s_Logger.isDebugEnabled()) s_Logger.debug(m_sPrompt);
    }
    public String getPrompt() throws JposException {
        if(!getClaimed())
            throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
        return m_sPrompt;
    }

    /**
     * Stored without checks. enableKeypad and displayKeyboard add it after a separator only while
     * MAC is enabled.
     */
    public void setPromptMAC(String Prompt) throws JposException {
        if(!getClaimed())
            throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
        m_sPromptMac = Prompt;
        if (s_Logger.isDebugEnabled()) s_Logger.debug(m_sPromptMac); 
    }

    public String getPromptMAC() throws JposException {
        if(!getClaimed())
            throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
        return m_sPromptMac;
    }

    /**
     * Same rules as setPrompt: with code signing on, at most two characters that parse as an
     * integer after trimming. The general limit is 40 characters. A non-empty value makes
     * enableKeypad switch to message type 23.
     */
    public void setFormatSpecifier(String Prompt) throws JposException {
        if(!getClaimed())
            throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
        if(__m_MessageHandler.codeSignEnabled())
        {
            if(Prompt.length() > 2)
            {
                throw new JposException(JposConst.JPOS_E_FAILURE, "FormatSpecifier string should be a number between 1 and 32");
            }
            try
            {
                Integer.parseInt(Prompt.trim());
            }
            catch(NumberFormatException e)
            {
                throw new JposException(JposConst.JPOS_E_FAILURE, "FormatSpecifier string should be a number between 1 and 32", e);
            }
        }
        if(Prompt.length() > 40)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Format Specifier string too long");
        }
        m_sFormatSpecifier = Prompt;
        if (s_Logger.isDebugEnabled()) s_Logger.debug(m_sFormatSpecifier);        
    }

    public String getFormatSpecifier() throws JposException {
        if(!getClaimed())
            throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
        return m_sFormatSpecifier;
    }

    /**
     * Stored without checks. It is sent only by enableKeypad, only when a format specifier is set
     * and MAC is enabled.
     */
    public void setFormatSpecifierMAC(String Prompt) throws JposException {
        if(!getClaimed())
            throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
        m_sFormatSpecifierMac = Prompt;
        if (s_Logger.isDebugEnabled()) s_Logger.debug(m_sFormatSpecifierMac);
    }

    public String getFormatSpecifierMAC() throws JposException {
        if(!getClaimed())
            throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
        return m_sFormatSpecifierMac;
    }

    /**
     * Returns the points decoded by the last vGetSignatureData, or the empty array set by open if
     * none has been decoded. The array itself is returned, not a copy.
     */
    public Point[] getPointArray() throws JposException {
        if(!getClaimed())
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not claimed");
        return __m_PointArray;
    }

    /**
     * Accepts font types 0, 1, 2, 3, 5, 6, 8 and 9 and attributes 0, 2 and 4. It packs the
     * attribute into the high nibble and the type into the low nibble: attribute 2 with type 3
     * gives (2<<4)|3 = 0x23. The packed byte is kept as the default style for displayTextAt and
     * sent to the device. A send failure becomes code 111.
     */
    public void setFont(int tp, int attribute) throws JposException {
    	if(!getOpen())
    		throw new JposException(JposConst.JPOS_E_CLOSED, 
    				"Device is not opened");
    	
        if(tp != 8 && tp != 2 && tp != 3 && tp != 0 && tp != 1 && tp != 5 && tp != 6 && tp != 9) {
        	throw new JposException(JposConst.JPOS_E_ILLEGAL, 
        			"FONT TYPE NOT VALID");
        }
        if(attribute != 0 && attribute != 2 && attribute != 4) {
        	throw new JposException(JposConst.JPOS_E_ILLEGAL, 
        			"ATTRIBUTE TYPE NOT VALID");
        }
        __m_yFontStyle = (byte)((attribute<<4) | tp);
        try
        {
            // convert byte to ICG font
            __m_MessageHandler.setDefaultFont(__m_yFontStyle);
        }
        catch(Exception e)
        {
        	s_Logger.fatal("Could not set default font", e);
            throw new JposException(111, "Could not set device default font", e);
        }
    }

    // If fileAlreadyStored is true, the specified form file is displayed without storing it again;
    // otherwise the form is stored first and then displayed.
	public void startForm(String formName, boolean fileAlreadyStored) throws JposException {
		// Checks run in order open, claimed and enabled. The upload restrictions (code MAC off,
		// form path set) apply only when the file is not already stored. An empty __m_sFormPath
		// blocks uploading because storeForm resolves relative names against it.
		if (!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		
		if (!getClaimed()) 
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");

		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

		if(!fileAlreadyStored && __m_bCodeMacEnabled)
			throw new JposException(JposConst.JPOS_E_FAILURE, 
				"Can not download form file when code MAC on.");

		if (!fileAlreadyStored && __m_sFormPath.equals("")) {
            throw new JposException(JposConst.JPOS_E_FAILURE, 
            		"Can not download form file: ConfigPath property not defined.");
		}
        // Runs before any form traffic, whether or not an upload follows.
        clearInput();
		try {
			// have to use the fileAlreadyStored flag to determine our processing (storeForm then displayForm or simply displayForm) 
			if(fileAlreadyStored) {
				// Jump straight into the display.
				displayForm(formName);
			} else {
			    // First, store the form 
				try { 
					// Second param "true" indicates we also want to store any image files referenced by the form.
					storeForm(formName, true);
				} catch(JposException je) {
					// A JposException from storeForm is passed on unchanged. Any other exception
					// is wrapped with code 111. The outer catch then logs it again as a display
					// failure before rethrowing, so display is never attempted after a failed
					// store.
					s_Logger.fatal(String.format("Could not store Form [%s] in startForm()", formName), je);
					throw je;
				} catch(Exception e) {
					s_Logger.fatal(String.format("Could not store Form [%s] in startForm()", formName), e);
					throw new JposException(111, String.format("Could not store Form [%s] in startForm()",formName),e);
				}
	
				// Second, display the stored form.
				displayForm(formName);
			}
		} catch(JposException je) {
			s_Logger.fatal(String.format("Could not display Form [%s] in startForm()", formName), je);
			throw je;
		} catch(Exception e) {
			s_Logger.fatal(String.format("Could not display Form [%s] in startForm()", formName), e);
			throw new JposException(111, String.format("Could not display Form [%s] in startForm()", formName), e);
		} finally {
			if (s_Logger.isDebugEnabled()) {
				s_Logger.debug((fileAlreadyStored?"Display stored form":"Display form without storing"));
				s_Logger.debug(formName);
			}
		}
	}

	/**
	 * Shows a form and decides how the IO thread polls afterwards. There are three paths by app
	 * version: 282 and up trusts the device's flag byte, 273 and below parses the local file, and
	 * versions in between fetch a missing local copy from the device before parsing it. Every path
	 * ends with the form running, the keypad off, keyed data cleared and the state BUSY.
	 */
	private void displayForm(String formName)  throws JposException {
		s_Logger.debug(formName);
		
		File formFile = null;
		m_bScriptRunning = false;
		// A name ending in ".icg" is used as the path itself. Any other name is a configuration
		// property whose value gives the file. A value ending in ".scr" is a script, which needs
		// app version 310 or higher and turns on m_bScriptRunning.
		if(__m_nAppVersion >= 282) {
            try
            {
                if(formName.endsWith(".icg")){
                    formFile = new File(formName);
                } else {
                    String sFormName = (String)__m_JposEntry.getPropertyValue(formName);
                    if(sFormName.endsWith(".scr"))
                    {
                        if(__m_nAppVersion < 310)
                        {
                        	throw new JposException(JposConst.JPOS_E_FAILURE, 
                        			"UIA version does not support scripts");
                        }
                        m_bScriptRunning = true;
                    }
                    formFile = new File(sFormName);
                }
                // Only the bare file name from File.getName is sent to the device, with the
                // "system properties" variant, so any directory part of the configured path is
                // ignored here.
                if(m_bValidateFile && !validateFile(formFile.getName(), true))
                {
                	throw new JposException(111, 
                			String.format("Form file [%s] does not exist", formFile.getName()));
                }
                displayFile(formFile);

                __m_bFormRunning = true;
                __m_bKeypadRunning = false;
                __m_sKeyedData = "";
                setState(JposConst.JPOS_S_BUSY);
                // Poll state 4 makes run() call waitOnButtonData. For example, flags 0x09 set bit
                // 1 and select it, while flags 0x12 leave the state unchanged unless a script is
                // running. Any exception in this branch, including the script version error, is
                // rewrapped with code 111 and the original message.
                if((m_nbitOR & 1) == 1 || (m_nbitOR & 8) == 8 || m_bScriptRunning) {
                    __m_nSOState = 4;
                }
            }
            catch(Exception e)
            {
            	s_Logger.fatal(String.format("Could not display form in displayForm(): %s",
            			e.getMessage()), e);
                throw new JposException(111, 
                		String.format("Could not display form in displayForm(): %s",
                		e.getMessage()), e);
            }
        } 
		else if(__m_nAppVersion <= 273)
		{
			// Path for app version 273 and below. The form is parsed locally so that its controls,
			// not the device, decide whether input must be polled.
			s_Logger.debug(formName);
        try
        {
            if(!__m_JposEntry.hasPropertyWithName(formName))
            {
            	s_Logger.fatal(String.format("Form name property [%s] contains invalid value", formName));
                throw new JposException(111, "Error collecting formName in displayForm(): " + 
                		String.format("Form name property [%s] contains invalid value", formName));
            }
            String sFormName = (String)__m_JposEntry.getPropertyValue(formName);
            formFile = new File(sFormName);
            // A property value that is not an existing file is read as a name relative to
            // __m_sFormPath, joined without a separator, for example "/forms/" + "FORM1.ICG".
            // vReadData is called before the existence check below, so a missing file can fail
            // inside the parser first.
            if(!formFile.isFile())
            {
            	s_Logger.debug("formName property exists");
            	StringBuffer buffer = new StringBuffer();
            	buffer.append(__m_sFormPath);
            	buffer.append(sFormName);
            	formFile = new File(buffer.toString());
                m_IcgForm.vReadData(formFile);
            }
            else
            {
                m_IcgForm.vReadData(formFile);
            }
            if(!formFile.exists())
            {
            	s_Logger.fatal("Form file does not exist!");
            	s_Logger.fatal(formName);
            	throw new JposException(111, "Form name is not valid");
            }
            s_Logger.debug("form file exists");
            displayFile(formFile);
        }
        catch(Exception e)
        {
        	s_Logger.fatal("Could not display form");
        	throw new JposException(111, "Could not display form", e);
        }
        
        __m_bFormRunning = true;
        __m_bKeypadRunning = false;
        __m_sKeyedData = "";
        setState(JposConst.JPOS_S_BUSY);
        // Control buttons always select button polling. On the three model names listed, check
        // boxes, radio buttons or a signature box also select it, and otherwise the state is left
        // as it was. Any other model with no control button gets state 1.
        if(m_IcgForm.hasControlButton())
        {
            s_Logger.debug("Form has action buttons. Polling for button press");
            __m_nSOState = 4;
        } else
        if(__m_sPhysicalDeviceName.equalsIgnoreCase("Ingenico 6550") ||
           __m_sPhysicalDeviceName.equalsIgnoreCase("Ingenico 6780") ||
           __m_sPhysicalDeviceName.equalsIgnoreCase("Ingenico 6580")){
            if(m_IcgForm.hasCheckBox() || m_IcgForm.hasRadioButton() || 
               m_IcgForm.hasSignatureBox()) {
                __m_nSOState = 4;
            } 
        } else {
            s_Logger.debug("Form has no action buttons");
            __m_nSOState = 1;
        }
		
        }
		else 
		{
			// Path for app versions 274 to 281. The local path is the ConfigPath property value
			// directly followed by the form property's value.
			try {
				FileWriter _m_FileWriter;
				StringBuffer buffer = new StringBuffer();
				buffer.append(__m_JposEntry.getPropertyValue("ConfigPath"));
				buffer.append(__m_JposEntry.getPropertyValue(formName));
				String sym = buffer.toString();
				s_Logger.debug(sym);
				formFile = new File(sym);
				// When no local copy exists the device is asked whether it holds the file. If it
				// does, retrieveFile downloads the content and it is written to the local path, so
				// the parser below has a file to read.
				if(!formFile.exists())
				{
                    if(!validateFile(((String)__m_JposEntry.getPropertyValue(formName)).trim(), true))
                    {
                    	s_Logger.fatal("Form file does not exist " + sym);
                        throw new JposException(111, "Form file does not exist");
                    }
                    _m_FileWriter = new FileWriter(formFile);
                    _m_FileWriter.write(retrieveFile(formName));
                    _m_FileWriter.close();
				}

				// Display happens before the local parse, so a parse failure still leaves the form
				// on screen while the method throws.
				displayFile(formFile);

				__m_bFormRunning = true; __m_bKeypadRunning = false;
				__m_sKeyedData = "";
				setState(JposConst.JPOS_S_BUSY);
				
				if(!formFile.exists())
				{
                    _m_FileWriter = new FileWriter(formFile);
                    _m_FileWriter.write(retrieveFile(formName));
                    _m_FileWriter.close();
				}
				
				// This path uses the same poll decision rules as the version-273 path, applied to
				// the freshly written or existing local copy.
				m_IcgForm.vReadData(formFile);
                if(m_IcgForm.hasControlButton())
                {
                    s_Logger.debug("Form has action buttons. Polling for button press");
                    __m_nSOState = 4;
                } else
                if(__m_sPhysicalDeviceName.equalsIgnoreCase("Ingenico 6550") ||
                   __m_sPhysicalDeviceName.equalsIgnoreCase("Ingenico 6780") ||
                   __m_sPhysicalDeviceName.equalsIgnoreCase("Ingenico 6580")){
                    if(m_IcgForm.hasCheckBox() || m_IcgForm.hasRadioButton() || 
                       m_IcgForm.hasSignatureBox()) {
                        __m_nSOState = 4;
                    } 
                } else {
                    s_Logger.debug("Form has no action buttons");
                    __m_nSOState = 1;
                }
                
			} catch (Exception _ex) {
				s_Logger.fatal("Could not start form", _ex);
				throw new JposException(111, "Form file does not exist", _ex);
			}
		}
	}

	/**
	 * Sends the display command for a stored file, using the bare file name only. Frame: 0x05,
	 * 0x00, length low byte, length high byte, command 0x92, name bytes, CRC. For "FORM1.ICG" (9
	 * bytes) the frame is 15 bytes with length bytes 15 and 0, and the CRC sits at index 14.
	 */
	private void displayFile(File formFile) throws JposException
	{
        byte fname[] = formFile.getName().getBytes();
        if(s_Logger.isDebugEnabled()) {
        	s_Logger.debug(IngenicoUtility.getMsgBytes_(fname, fname.length));
        	s_Logger.debug(formFile.getName() + " File length: " + fname.length);
        }
        // A limit of 12 bytes fits an 8.3 name such as "FORMNAME.ICG". Longer names fail before
        // anything is sent.
        if(fname.length > 12)
        {
            s_Logger.fatal("Can not display file. File name must be 8.3");
            throw new JposException(111, "File name must be 8.3");
        }
        int i = 0;
        try
        {
            byte msg[] = new byte[fname.length+6];
            msg[i++] = (byte)0x05; // SOH
            msg[i++] = (byte)0x00;//address
            msg[i++] = (byte)((fname.length+6)&0x00FF);
            msg[i++] = (byte)((fname.length+6)>>8);
            msg[i++] = (byte)0x92;
            System.arraycopy(fname, 0, msg, i, fname.length);
            i += fname.length;
            // The CRC covers every byte before it and fills the final slot, so the name copy above
            // must leave exactly one byte free.
            msg[msg.length-1] = IngenicoUtility.calcCRC(msg, msg.length-1);
            byte byteaRespMsg[] = __m_MessageHandler.sendMyMsg(msg, msg.length);
            m_nbitOR = 0;

            // Flags are reset to 0 first, so versions below 282 or an error reply leave none set.
            // Only a status of 0 on version 282 or later copies byte 4 of the reply into m_nbitOR.
            if(byteaRespMsg[3] == 0 && __m_nAppVersion >= 282) {
                m_nbitOR = byteaRespMsg[4] & 255;
            }
            if(byteaRespMsg[3] != 0) {
            	s_Logger.fatal("Invalid response code from device");
            	throw new JposException(111, "Invalid response code from device");
            }
        }
        catch(Exception e)
        {
        	// On any failure the device's last error is fetched before the exception is logged and
        	// wrapped with code 111.
        	getLastError();
        	s_Logger.fatal("Could not display file", e);
            throw new JposException(111, "Could not display file", e);
        }
	}
	
    /**
     * Needs open, claim and enable, then requires the data-entry-form capability. open sets that
     * capability false, so with it cleared the call ends in JPOS_E_ILLEGAL without sending
     * anything to the device.
     */
    public void storeForm(String formName, int formIndex, boolean isEncrypted) 
        throws JposException {
        if(!getOpen())
        		throw new JposException(JposConst.JPOS_E_CLOSED, 
        				"Device is not opened");

    		if (!getClaimed()) 
    			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, 
    					"Device is not claimed");

    		if (!getDeviceEnabled())
    			throw new JposException(JposConst.JPOS_E_DISABLED, 
    					"Device is not enabled");
    		
    		if(!getCapDataEntryForm())
    		{
    			s_Logger.fatal("Feature not supported. Can not store ICK files.");
    			throw new JposException(JposConst.JPOS_E_ILLEGAL,
    				"Feature not supported. Can not store ICK files.");
    		}
    }
    
    /**
     * Repeats the open, claim and enable checks and then stores the form together with every image
     * it references.
     */
    public void storeForm(String formName) throws JposException {
    	if(!this.getOpen())
    		throw new JposException(JposConst.JPOS_E_CLOSED, 
    				"Device is not opened");

		if (!this.getClaimed()) 
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, 
					"Device is not claimed");

		if (!this.getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, 
					"Device is not enabled");
		this.storeForm(formName, true);
    }

    /**
     * Uploads a form named by a configuration property and, when storeImages is true, every image
     * file the form references. Images go first and the form last. Code MAC mode refuses the
     * upload. A JposException keeps its code, and anything else becomes code 111.
     */
    public void storeForm(String formName, boolean storeImages) throws JposException {
	    if(!getOpen())
	    	throw new JposException(JposConst.JPOS_E_CLOSED, 
	    			"Device is not opened");
	
		if (!getClaimed()) 
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, 
					"Device is not claimed");
		}

		if (!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		
		if(__m_bCodeMacEnabled)
		{
			throw new JposException(JposConst.JPOS_E_FAILURE, "Feature not available.");
		}

        // stop polling and pause before storing the form
        __m_nSOState = 1;
        // Setting state 1 takes the IO thread off button and keypad polling. The pause matches
        // run()'s 750 ms per-loop sleep, so the poll loop can see the new state before upload
        // traffic starts.
        Sleep(750, s_Logger);

        File formFile = null;

        if(s_Logger.isDebugEnabled()) {
            s_Logger.debug(formName);
            s_Logger.debug(storeImages?"Store image files":"Do not store image files");
            s_Logger.debug(__m_JposEntry.hasPropertyWithName("ConfigPath")?"ConfigPath property defined":"Does not have property ConfigPath");
            s_Logger.debug(__m_JposEntry.hasPropertyWithName(formName)?"formName property defined":"Does not have property with formName");
        }
        try
        {
            //throws JposException if it cannot get property
            if(!__m_JposEntry.hasPropertyWithName(formName))
            {
            	s_Logger.fatal("Form name property does not exist.");
                throw new JposException(JposConst.JPOS_E_FAILURE, "Form name property does not exist.");
            }
            // The property value is tried as a path first. If that is not an existing file,
            // __m_sFormPath + value is tried, and when that is also missing the call fails with
            // code 111.
            String sFormName = (String)__m_JposEntry.getPropertyValue(formName);
            formFile = new File(sFormName);
            if(!formFile.isFile())
            {
            	s_Logger.debug("formName property exists");
            	StringBuffer buffer = new StringBuffer();
            	buffer.append(__m_sFormPath);
            	buffer.append(sFormName);
            	formFile = new File(buffer.toString());
                if(formFile.exists())
                {
                	m_IcgForm.vReadData(formFile);
                } 
                else 
                {
                	s_Logger.fatal(String.format("Form name property [%s] contains invalid value", formName));
                    throw new JposException(111, "Error collecting formName in storeForm(): " + 
                    		String.format("Form name property [%s] contains invalid value", formName));
                }
            }


            //if no image files, continue
            //otherwise call vReadData on the file
            //find and download all image files
            if(storeImages) {
            	// Each referenced image is looked up first as written, then as form path + bare
            	// name, then as form path + relative path. For "img/logo.bmp" with form path
            	// "/forms/" the tries are "img/logo.bmp", "/forms/logo.bmp" and
            	// "/forms/img/logo.bmp". If all three are missing the whole store fails before the
            	// form is sent.
            	m_IcgForm.vReadData(formFile);
                Iterator<String> iterator = m_IcgForm.getImgFileSet().iterator();
                while(iterator.hasNext())
                {
                    File imgFile = new File(iterator.next());
                    if(!imgFile.exists())
                    {
                        String simpleName = __m_sFormPath + imgFile.getName();
                        String fullPathName = __m_sFormPath + imgFile.getPath();
                        File file1 = new File(simpleName);
                        if(!file1.exists())
                        {
                        	File file2 = new File(fullPathName);
                            if(!file2.exists())
                            {
                            	s_Logger.fatal(String.format("Form file [%s] has reference file [%s] that doesn't exist. An attempt to locate it in [%s] and [%s] also failed", 
                            			 formFile.getPath(), imgFile.getPath(), file1.getPath(), file2.getPath()));
                                throw new JposException(111, 
                                		String.format("Form file [%s] has reference file [%s] that doesn't exist. An attempt to locate it in [%s] and [%s] also failed", 
                                        					 formFile.getPath(), imgFile.getPath(), file1.getPath(), file2.getPath()));
                            }
                            imgFile = file2;
                        } else {
                        	imgFile = file1;
                        }
                    } 
                    //update fileLength var
                    if(__m_nAppVersion >= 282 && imgFile.exists()) {
                        updateAppVars("FILE_LEN=" + Long.toString(imgFile.length()));
                    }
                    downloadFile(imgFile);
                }
            }

            //now that all files are stored, store the form
            if(!formFile.exists())
            {
            	s_Logger.fatal(String.format("Form file [%s] doesn't exist", formFile.getPath()));
                throw new JposException(111, String.format("Form file [%s] doesn't exist", formFile.getPath()));
            }
            if(__m_nAppVersion >= 282) {
            	s_Logger.debug("Updating file length");
                updateAppVars("FILE_LEN=" + Long.toString(formFile.length()));
            }
            downloadFile(formFile);
        }
        catch(JposException je)
        {
            s_Logger.fatal(String.format("Could not store form [%s]" , formName), je);
            throw je;
        }
        catch(Exception e)
        {
            s_Logger.fatal(String.format("Could not store form [%s]" , formName), e);
            throw new JposException(111, String.format("Could not store form [%s]", formName), e);
        }
        
	}

	/**
	 * Only attribute 0 is accepted, and this is checked before the enabled state. The text is
	 * encoded and sent as command 0x32 through sendLongMsg, and the CRC is checked over the whole
	 * reply except its last byte. Status 0x45 is reported as truncated text, 0xf7 as a security
	 * violation, and any other non-zero status as a general failure.
	 */
	public void displayText(String sTextData, int attribute) throws JposException {
        if(attribute != 0) {
        	s_Logger.fatal("Invalid attribute. Must be 0");
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid text blink attribute");
        }
        if(!getDeviceEnabled())
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        
        boolean exceptionThrown = false;
        byte byteaUniCaptTextData[] = IngenicoUtility.getUniCapt32Bytes(sTextData);
        int nTextLen = byteaUniCaptTextData.length;
        if(s_Logger.isDebugEnabled()) s_Logger.debug(sTextData + "len= " + nTextLen);

        byte byteaTempTextData[] = new byte[nTextLen];

        System.arraycopy(byteaUniCaptTextData, 0, byteaTempTextData, 0, nTextLen);

        try {
        	byte byteaMsgReceived[] = __m_MessageHandler.sendLongMsg((byte)0x32, byteaTempTextData, byteaTempTextData.length);
        	byte crc = IngenicoUtility.calcCRC(byteaMsgReceived, byteaMsgReceived.length-1);
        	if(crc != byteaMsgReceived[byteaMsgReceived.length-1]) {
        		throw new JposException(111, "Invalid CRC");
        	}
			if(byteaMsgReceived[3] == (byte)0x45) {
		            s_Logger.fatal("Text string truncated. JposException thrown");		
		            throw new JposException(111, "[" + byteaMsgReceived[2] + "] Text string truncated (too long)");
		       
		    }
        	if (byteaMsgReceived[3] == (byte)0xf7) {
                    s_Logger.fatal("Security violation. JposException thrown");
		    throw new JposException(111,
		                            "[" + byteaMsgReceived[2]
		                                    + "] Security exception");
                    }
        	
	        	
        	if(byteaMsgReceived[3] != 0) {
        		// Marks only the general-failure case, so only that case fetches and logs the
        		// device's last error below. CRC, truncation and security failures are rethrown
        		// without that lookup.
        		exceptionThrown = true;
                s_Logger.fatal("Error status from device.  JposException thrown");		
                throw new JposException(111, "[" + byteaMsgReceived[2] + "] " + "Display text failed");

            }
		} catch (JposException e) {
			s_Logger.fatal("Could not display text", e);
			if(exceptionThrown) {
	        	s_Logger.fatal("Getting last error from device:");
	        	try{
                String last = __m_MessageHandler.getLastError();
                if(last == null) last = "Could not get last error from device";
                s_Logger.fatal(last);
	        	} catch(Exception retExcept) {
	        		s_Logger.fatal("Could not get last error");
	        	}
			}
			throw e;
		}
	}

    /**
     * Both data-entry-form overloads only check the enabled state and capability and send nothing.
     * With the capability cleared by open they throw JPOS_E_ILLEGAL.
     */
    public void displayDataEntryForm(int formIndex) throws JposException {
        if(!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }
        if(!getCapDataEntryForm()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported");
        }
    }

    public void displayDataEntryForm(int formIndex, int dataType) throws JposException {
        if(!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }
        if(!getCapDataEntryForm()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported");
        }
    }

    public void displayMultipleText(String textByLine[], int lineNumber) throws JposException {
        if(!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }
        throw new JposException(JposConst.JPOS_E_FAILURE, "Not supported");
    }

    /**
     * Checks the enabled state only. No message is sent to the device.
     */
    public void compressFlashMemory()throws JposException {
        if(!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }
    }

    public void splitLCDScreen(int lcd1, int lcd2) throws JposException {
        if(!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }
        throw new JposException(JposConst.JPOS_E_FAILURE, "Feature not supported");
    }

    /**
     * Sends command 0x23 with the image index bytes as the payload. sendRcvMsg takes a command and
     * payload, unlike sendMyMsg, which takes a frame already built here. A reply with status 0
     * ends the loop. After two non-zero replies the finally block throws "Device Not Responding".
     */
    public void loopImages(byte imageIndexes[]) throws JposException {
        if(!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }
        byte response[] = null;
        try
        {
            // The request is sent at most twice. A null response is left to the exception path.
            for(int i = 0; i < 2; i++)
            {
                response = __m_MessageHandler.sendRcvMsg((byte)0x23, imageIndexes, imageIndexes.length);
                // TODO: check the CRC
                if(response[3] == 0)
                {
                    break;
                }
            }
        }
        catch(JposException e)
        {
        	s_Logger.fatal("Could not display multiple forms", e);
            throw new JposException(111, "Could not display multiple forms", e);
        }
        finally
        {
            if(response != null && response[3] != 0) {
                throw new JposException(111, "Device Not Responding");
            }
        }
    }

    /**
     * The argument is a configuration property name, not a path. Its value is tried as a path,
     * then as __m_sFormPath + value. The code MAC check runs before the claim check, unlike
     * storeForm. A missing property or file raises an error, and an existing file is downloaded as
     * is.
     */
    public void storeImage(String imgPath) throws JposException {
	    if(!getOpen())
	    	throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
	
	    if(__m_bCodeMacEnabled)
	    	throw new JposException(JposConst.JPOS_E_FAILURE, "Feature not available.");

		if (!getClaimed()) 
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");

		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

		File f;
		if(__m_JposEntry.hasPropertyWithName(imgPath)) {
			String sFormName = (String)__m_JposEntry.getPropertyValue(imgPath);
			f = new File(sFormName);
			if(!f.isFile()){
				s_Logger.debug("formName property exists");
				StringBuffer buffer = new StringBuffer();
				buffer.append(__m_sFormPath);
				buffer.append(sFormName);
				f = new File(buffer.toString());
			}
		} else {
            s_Logger.fatal(String.format("Form name property [%s] contains invalid value", imgPath));
            throw new JposException(111, 
            		"Error collecting formName in storeImage(): " + 
            		String.format("Form name property [%s] contains invalid value", imgPath));
		}

    	try {
	        if(!f.exists()) {
	        	s_Logger.fatal("Image file does not exist.");
	        	throw new JposException(111, "Image file does not exist");
	        } else {
	            // Send the file to Device
	        	this.downloadFile(f);
	        } // end if f.exists()
	    } catch(JposException je) {
	    	s_Logger.fatal("Could not download image file", je);
	    	throw je;	
	    } catch(Exception e) {
	    	s_Logger.fatal("Could not download image file", e);
	    	throw new JposException(JposConst.JPOS_E_FAILURE,"Image file does not exist", e);
	    } 
    }

    /**
     * Needs open, claim and enable, and code MAC off. The name sent is the property's value when
     * such a property exists, otherwise the argument itself. The frame layout matches displayFile
     * with command 0x93: "LOGO.BMP" (8 bytes) gives a 14-byte frame with length bytes 14 and 0.
     * Any non-zero status fails with code 111 after the last error is fetched.
     */
    public void deleteImage(String imgPath) throws JposException {
    	if(!getOpen())
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");

    	if (!getClaimed()) 
    		throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");

    	if (!getDeviceEnabled())
    		throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

    	if(__m_bCodeMacEnabled)
    		throw new JposException(JposConst.JPOS_E_FAILURE, "Cannot delete from flash.");
        
        if(s_Logger.isDebugEnabled()) {
            s_Logger.debug("Deleting form file:");
            s_Logger.debug(imgPath);
        }
        
        int i = 0;
        try {
            byte tempbas[];
            // if the property exists then use the property to put into msg buffer
            // otherwise just use the formName.
            if(__m_JposEntry.hasPropertyWithName(imgPath))
                tempbas = ((String)__m_JposEntry.getPropertyValue(imgPath)).getBytes();
            else if(imgPath == null) {
            	s_Logger.fatal("formName is null");
                throw new JposException(JposConst.JPOS_E_FAILURE, "Form name is null");
            } else {
                tempbas = imgPath.getBytes();
            }
            byte msg[] = new byte[tempbas.length + 6];
            msg[i++] = (byte)0x05; // SOH
            msg[i++] = (byte)0x00;//address
            msg[i++] = (byte)((tempbas.length+6)&0x00FF);
            msg[i++] = (byte)((tempbas.length+6)>>8);
            msg[i++] = (byte)0x93;
            System.arraycopy(tempbas, 0, msg, i, tempbas.length);
            i += tempbas.length;
            msg[msg.length-1] = IngenicoUtility.calcCRC(msg, msg.length-1);
            byte byteaRespMsg[] = __m_MessageHandler.sendMyMsg(msg, msg.length);
            if(byteaRespMsg[3] != 0) {
            	s_Logger.fatal("Error response from device. JposException thrown");
                throw new JposException(111, "Could not delete image file");
            }
        }
        catch(JposException e) 
        {
        	getLastError();
        	s_Logger.fatal("Could not delete image file", e);
            throw e;
        }
        catch(Exception e)
        {
        	getLastError();
        	s_Logger.fatal("Could not delete image file", e);
            throw new JposException(111, "Could not delete image file", e);
        }
    }

    /**
     * Reads signature bytes in one or more reply packets, checks each CRC, joins the data parts,
     * decrypts them and decodes them into __m_PointArray. Replies use two header forms. A non-zero
     * byte 1 is the length, with the status at 3 and the data from 4. A zero byte 1 means bytes 2
     * and 3 hold a little-endian length, with the status at 5 and the data from 6.
     */
    protected void vGetSignatureData() throws JposException 
    {
        byte byteaRespMsg[] = null;
        Vector<byte[]> vectorOfSignatureData = new Vector<byte[]>();
        int i = 3;
        int j = 5;
        int k = 0;
        try {
            //RUN X02INPUT command with null to get signature data
            byteaRespMsg = __m_MessageHandler.sendMyMsg(UIA_MSG_X02, UIA_MSG_X02.length);
            int nDataLength = byteaRespMsg[1] & 255;
            if(nDataLength == 0 && byteaRespMsg.length > 3)
            {
                // Long-form example: byte 2 = 0x2C and byte 3 = 0x01 give (1<<8)|0x2C = 300 bytes,
                // and the status and data offsets move two bytes later.
                nDataLength  = (byteaRespMsg[3] & 255) << 8 | byteaRespMsg[2] & 255;
                i = 5;
                j = 7;
            }

            // The CRC covers the first nDataLength-1 bytes and must equal the byte at
            // nDataLength-1. A mismatch throws before any data is kept.
            byte crc = IngenicoUtility.calcCRC(byteaRespMsg, nDataLength-1);
            if(crc != byteaRespMsg[nDataLength-1]) {
            	s_Logger.fatal("Device response message CRC check failed");
                throw new JposException(111, "Invalid CRC");
            }
            
            //add signature data to vector
            if(byteaRespMsg[i] != -6 && byteaRespMsg[i] != -16) {
                byte byteaTempMsg[] = new byte[byteaRespMsg.length - j];
                k += byteaTempMsg.length;
                System.arraycopy(byteaRespMsg, j - 1, byteaTempMsg, 0, byteaTempMsg.length);
                vectorOfSignatureData.addElement(byteaTempMsg);
                //while there is more data to be received
                while(byteaRespMsg[i] == -128) {
                    byteaRespMsg = __m_MessageHandler.sendMyMsg(UIA_MSG_X05, UIA_MSG_X05.length);// send ACK
                    nDataLength = byteaRespMsg[1] & 255;
                    i = 3;
                    j = 5;
                    if(nDataLength == 0 && byteaRespMsg.length > 3)
                    {
                        nDataLength  = (byteaRespMsg[3] & 255) << 8 | byteaRespMsg[2] & 255;
                        i = 5;
                        j = 7;
                    }
                    crc = IngenicoUtility.calcCRC(byteaRespMsg, nDataLength-1);
                    if(crc != byteaRespMsg[nDataLength-1]) 
                    {
                    	s_Logger.fatal("Device response message CRC check failed");
                        throw new JposException(111, "Invalid CRC");
                    }
                    byteaTempMsg = new byte[byteaRespMsg.length - j];
                    k += byteaTempMsg.length;
                    System.arraycopy(byteaRespMsg, j - 1, byteaTempMsg, 0, byteaTempMsg.length);
                    vectorOfSignatureData.addElement(byteaTempMsg);
                }
                //error retrieving signature data
                if(byteaRespMsg[i] != 0) {
                	s_Logger.fatal("Error response status from device");
                    throw new JposException(111, "Error retrieving script/signature data");
                }
                else
                {
                    // Packets are joined in arrival order into one array of k bytes, decrypted and
                    // decoded from offset 0. The decoder chosen in open therefore sees the whole
                    // signature at once.
                    byte byteaTmpSigData[] = new byte[k];
                    int byteTmpSigDataPos = 0;
                    int n = vectorOfSignatureData.size();
                    for(i = 0; i < n; i++){
                        byteaTempMsg = (byte[])vectorOfSignatureData.elementAt(i);
                        System.arraycopy(byteaTempMsg, 0, byteaTmpSigData, byteTmpSigDataPos, byteaTempMsg.length);
                        byteTmpSigDataPos += byteaTempMsg.length;
                    }
                    byteaTmpSigData = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, byteaTmpSigData);
                    __m_PointArray = __m_SignatureDataDecoder.decodeBinarySignatureData(byteaTmpSigData, 0);
                }
            } else {
            	getLastError();
            }
        }
        catch(JposException e) {
        	getLastError();
        	s_Logger.fatal("Could not retrieve signature data from device", e);
            throw e;
        }
        catch(Exception e)
        {
        	getLastError();
        	s_Logger.fatal("Could not retreive signature data from device", e);
            throw new JposException(111, "Could not get i6k sig data", e);
        }
    }

    /**
     * Same as enableKeypad, including every state check.
     */
    public void displayKeypad() throws JposException {
        enableKeypad();
    }

    public void enableKeypad() throws JposException {
		if (!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");

		if (!getClaimed())
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");

		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

        // Keyed data from a previous entry is cleared before the new request, so a failed send
        // leaves it empty.
        __m_sKeyedData = "";
        byte keyMask[] = {(byte)0xFF};
        int messageLength = 0;
        StringBuffer sbPrompt = new StringBuffer();
        int messageType;

        // Message type 21 sends the prompt, plus a separator and m_sPromptMac when MAC is on. Type
        // 23 also carries the format specifier. Example with prompt "PIN", specifier "4" and MAC
        // on: "PIN", separator, "4", separator, "00000000", "00000000", with U+00A0 as the
        // separator. An empty prompt becomes a single U+00A0, so the payload is never empty.
        if(m_sFormatSpecifier.equals("")) {
            s_Logger.debug("FormatSpecifier Property is empty");
            messageType = 21;
            if(m_sPrompt.equals(""))
            {
                s_Logger.debug("Prompt Property is empty");
                sbPrompt.append('\u00a0');
            }
            else
            {
                sbPrompt.append(m_sPrompt);
                if(__m_bMacEnabled)
                {
                    sbPrompt.append('\u00a0');
                    sbPrompt.append(m_sPromptMac);
                }
            }
        } else {
            s_Logger.debug(m_sFormatSpecifier);
            messageType = 23;
            if(m_sPrompt.equals(""))
                sbPrompt.append('\u00a0');
            else {
                sbPrompt.append(m_sPrompt);
                // separator between prompt and format specifier
                sbPrompt.append('\u00a0');
            }
            sbPrompt.append(m_sFormatSpecifier);
            if(__m_bMacEnabled){
                sbPrompt.append('\u00a0');
                sbPrompt.append(m_sPromptMac);
                sbPrompt.append(m_sFormatSpecifierMac);
            }
        }

        if(s_Logger.isDebugEnabled()) s_Logger.debug(sbPrompt.toString());

        byte byteaPromptMsg[] = IngenicoUtility.getUniCapt32Bytes(sbPrompt.toString());

        int messageLen = byteaPromptMsg.length;
        byte respMsg[] = null;
        try{
        	respMsg = __m_MessageHandler.sendRcvMsg((byte)messageType, byteaPromptMsg, messageLen);
        }
        catch(JposException e) {
        	s_Logger.fatal("Could not enable keypad", e);
        	throw e;
        }
        catch(Exception e) {
        	s_Logger.fatal("Could not enable keypad", e);
            throw new JposException(111, "Could not display numeric keypad", e);
        }
        // This CRC check reads the length from byte 1 only, the short header form, unlike the
        // packet handling in vGetSignatureData.
        int nDataLength = respMsg[1] & 0x00FF;
        byte crc = IngenicoUtility.calcCRC(respMsg, nDataLength-1);
        if(crc != respMsg[nDataLength-1]) {
        	s_Logger.fatal("Device message response CRC check faile");
            throw new JposException(111, "CRC check failed");
        }
        // A non-zero status throws with the device's last error text as the message. If that
        // lookup itself fails, its exception is thrown instead.
        if(respMsg[3] != 0) {
        	s_Logger.fatal("Error response from device");
        	String errMsg = "";
            try {
            	errMsg = __m_MessageHandler.getLastError();
			} catch (JposException e) {
				s_Logger.fatal("Could not get last error", e);
				throw e;
			}
            throw new JposException(111, errMsg);
        }
        // State 16 makes the IO thread call waitOnClearInput on its next pass. Keypad running and
        // form running are set as a pair, so only one mode is active.
        __m_nSOState = 16;
        __m_bKeypadRunning = true;
        __m_bFormRunning = false;
    }

    /**
     * Like enableKeypad but for free text, sent as command 0x18. Two terminal model numbers are
     * refused with a pointer to enableKeypad.
     */
    public void displayKeyboard() throws JposException {
        if(!getOpen()) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
        }
        if(!getClaimed()) {
        	
        	throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is still claimed");
        }
        if(!getDeviceEnabled())
        {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        }
        if(__m_nTerminalModel == 6550 || __m_nTerminalModel == 6510) {
            s_Logger.warn("Can not enable keyboard.");
            throw new JposException(JposConst.JPOS_E_FAILURE, "Feature not supported. Use Form.enableKeypad");
        }
        __m_sKeyedData = "";
        byte keyMask[] = {(byte)0xFF};
        StringBuffer sbPrompt = new StringBuffer();
        // A non-empty prompt is always followed by U+00A0. With MAC on, a second U+00A0 and the
        // MAC follow, for example "NAME" becomes "NAME", U+00A0, U+00A0, "00000000". An empty
        // prompt becomes a single U+00A0 and the MAC is not added.
        if(m_sPrompt.equals(""))
            sbPrompt.append('\u00a0');
        else {
            sbPrompt.append(m_sPrompt);
            sbPrompt.append('\u00a0');
            if(__m_bMacEnabled){
                sbPrompt.append('\u00a0');
                sbPrompt.append(m_sPromptMac);
            }
        }

        byte byteaPrompt[] = IngenicoUtility.getUniCapt32Bytes(sbPrompt.toString());
        try {

            byte respMsg[] = __m_MessageHandler.sendRcvMsg((byte)0x18, byteaPrompt, byteaPrompt.length);
            int nDataLength = respMsg[1] & 0x00FF;
            byte crc = IngenicoUtility.calcCRC(respMsg, nDataLength-1);
            if(crc != respMsg[nDataLength-1]) {
            	s_Logger.fatal("CRC check failed on device response message");
                throw new JposException(111, "CRC check failed");
            }
            if(respMsg[3] != 0) {
            	s_Logger.fatal("Error response from device");
                throw new JposException(111, "Could not display numeric keypad");
            }
            // 0x10 is the same poll state 16 set by enableKeypad, so keyboard entry is collected
            // by the same waitOnClearInput loop.
            __m_nSOState = 0x10;
            __m_bKeypadRunning = true;
            __m_bFormRunning = false;
        }
        catch(JposException jpe)
        {
        	s_Logger.fatal("Could not enable keyboard", jpe);
        	throw jpe;
        }
        catch(Exception e)
        {
        	s_Logger.fatal("Could not enable keyboard", e);
            throw new JposException(111, "Could not display numeric keypad", e);
        }
    }

    /**
     * Ends the running form and collects its data through vTerminateForm. m_nbitOR is zeroed only
     * after collection succeeds, so after a failure getFormData still returns the old flags.
     */
    public void endForm() throws JposException
    {
        if(!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not enabled");
        }

        boolean flag =  false;
        try{
            vTerminateForm(flag);
        }
        catch(JposException e){
        	s_Logger.fatal("Could not end form", e);
            throw new JposException(111, "Could not end form", e);
        }
        m_nbitOR = 0;
    }

    /**
     * The poll state drops to 1 before any retrieval message, which keeps the IO thread's button
     * poll from mixing with these exchanges. Data is fetched in the order buttons, survey,
     * signature. The finally block returns the service to IDLE even when a fetch fails.
     */
    private void vTerminateForm(boolean v) throws JposException
    {
        __m_bFormRunning = false; __m_bKeypadRunning = false;
        __m_nSOState = 1;
        try {
            // Each fetch runs when either the parsed form has that control or the matching flag
            // bit from the device is set. For example, flags 0x14 fetch button data and signature
            // data but not survey data.
            if(m_IcgForm.hasCheckBox() || (m_nbitOR & 4) == 4) {
            	s_Logger.info("Form has check boxes.");
                bGetButtonData();
            }
            if(m_IcgForm.hasRadioButton() || (m_nbitOR & 2) == 2) {
            	s_Logger.info("Form has survey buttons");
                vGetSurveyData();
            }
            if(m_IcgForm.hasSignatureBox() || (m_nbitOR & 0x10) == 16) {
            	s_Logger.info("Form has signature box");
                vGetSignatureData();
            }
        }
        catch(JposException e) {
        	s_Logger.fatal("Could not terminate form", e);
            throw new JposException(111, "Could not terminate form", e);
        }
        catch(Exception e) {
        	s_Logger.info("Could not terminate form", e);
            throw new JposException(111, "Could not terminate form", e);
        } finally {
            setState(JposConst.JPOS_S_IDLE);// set form service state to IDLE
        }
        __m_nSOState = 1;
    }

    /**
     * Requests button states with a fixed four-byte frame. UIAMessageMapper supplies the packet
     * length used for the CRC check. Status -16 or -6 clears __m_ButtonDatabyteArray to null, 0
     * passes the reply to vMakeButtonData, and any other status throws.
     */
    private void bGetButtonData() throws JposException
    {
        byte byteaRespMsg[] = null;
        byte byteaSendMsg[] = {5, 4, 18, 19};
        try {
        	
			byteaRespMsg = __m_MessageHandler.sendMyMsg(byteaSendMsg, byteaSendMsg.length);
	        UIAMessageMapper h = UIAMessageMapper.parseUIAPacket(byteaRespMsg);
	        byte crc = IngenicoUtility.calcCRC(byteaRespMsg, h.getPacketLength()-1);
	        if(crc != byteaRespMsg[h.getPacketLength()-1]) {
	        	throw new JposException(111, "In-valid CRC");
	        }
			
	        if(byteaRespMsg[3] == -16 || byteaRespMsg[3] == -6) {
                __m_ButtonDatabyteArray = null;
            } else
            if(byteaRespMsg[3] !=  0) {
                s_Logger.fatal("Error response from device");
                throw new JposException(111, "Could not get button data");
            } else {
                //get button data from device response message
                s_Logger.debug("Got button data");
                vMakeButtonData(byteaRespMsg);
            }
			} catch (JposException e) {
				getLastError();
				throw e;
			}
    }

    /**
     * Collects script data packets the same way as signatures, acknowledging with a fixed frame
     * while the status is -128. It then cuts the combined raw bytes from baMakeRawDataArray into
     * segments and decodes each into points. The raw-packet vector is replaced at the start, but
     * the points vector is not, so decoded segments add to those already held.
     */
    private void vGetScriptData() throws JposException
    {
        byte byteaSendMsg[] = {5, 4, 20, 21};
        byte byteaX05[] = {5, 4, 5, 4};
        try {

        	byte byteaRespMsg[] = null;
        	__m_VectorOfRawScriptData = new Vector<byte[]>();
			byteaRespMsg = __m_MessageHandler.sendMyMsg(byteaSendMsg, byteaSendMsg.length);
	        UIAMessageMapper h = UIAMessageMapper.parseUIAPacket(byteaRespMsg);
	        byte crc = IngenicoUtility.calcCRC(byteaRespMsg, h.getPacketLength()-1);
	        if(crc != byteaRespMsg[h.getPacketLength()-1]) {
	        	throw new JposException(111, "Invalid CRC");
	        }
	        if(byteaRespMsg[3] == -6 || byteaRespMsg[3] == -16) {
                getLastError();
	            return;
	        }
            __m_VectorOfRawScriptData.addElement(byteaRespMsg);
            while(byteaRespMsg[3] == -128) {
                byteaRespMsg = __m_MessageHandler.sendMyMsg(byteaX05, byteaX05.length);// send ACK
                h = UIAMessageMapper.parseUIAPacket(byteaRespMsg);
    	        crc = IngenicoUtility.calcCRC(byteaRespMsg, h.getPacketLength()-1);
    	        if(crc != byteaRespMsg[h.getPacketLength()-1]) {
    	        	throw new JposException(111, "Invalid CRC");
    	        }
                __m_VectorOfRawScriptData.addElement(byteaRespMsg);
            }
            if(byteaRespMsg[3] != 0) {
                throw new JposException(111, "Error retrieving script/signature data");
            }
            byte _tmp_ScriptData[] = baMakeRawDataArray();
            // Process the packets each into a raw data segment
            int index = 0;
            while(index < _tmp_ScriptData.length) {
                // Each segment starts with a little-endian two-byte length that counts those two
                // bytes. Bytes 0x0A 0x00 give length 10, so 8 data bytes are copied and the index
                // moves on by 10 in total.
                int len = (_tmp_ScriptData[index + 0] & 0xff)
                        + (_tmp_ScriptData[index + 1] & 0xff) * 256;
                index += 2;
                byte seg[] = new byte[len - 2];
                for(int i = 0; i < len - 2; i++) {
                    seg[i] = _tmp_ScriptData[i + index];
                }
                __m_VectorOfRawScriptData.addElement(seg);
                __m_VectorOfPointsOfScriptData.addElement(__m_SignatureDataDecoder
                                                          .decodeBinarySignatureData(seg, 0));
                index += len - 2;
            }
        }
        catch(JposException e) {
            getLastError();
            throw e;
        }
    }

    /**
     * Fetches the survey answers with a fixed frame. Status -16 or -6 fetches the last error and
     * returns without touching the survey buffer. Any other non-zero status throws.
     * vMakeSurveyData runs only after a reply with status 0.
     */
    private void vGetSurveyData() throws JposException {
        byte byteaSurveyMsg[] = {5, 4, 19, 18};
        byte byteaRespMsg[] = null;

        try {
        	
        	byteaRespMsg = __m_MessageHandler.sendMyMsg(byteaSurveyMsg, byteaSurveyMsg.length);
            
            UIAMessageMapper h = UIAMessageMapper.parseUIAPacket(byteaRespMsg);
            byte crc = IngenicoUtility.calcCRC(byteaRespMsg, h.getPacketLength()-1);
            if(crc != byteaRespMsg[h.getPacketLength()-1]) {
            	s_Logger.fatal("CRC check failed on device response message");
                throw new JposException(111, "CRC check failed");
            }
            if(byteaRespMsg[3] == -16 || byteaRespMsg[3] == -6) {
                getLastError();
            	return;
			} else if(byteaRespMsg[3] !=  0) {
            	s_Logger.fatal("Error status from device");
                throw new JposException(111, "Could not get Survey data");
            }
        }
        catch(JposException e) {
            getLastError();
            s_Logger.fatal("Could not get survey data", e);
            throw e;
        }
        catch(Exception e) {
        	getLastError();
        	s_Logger.fatal("Could not get survey data", e);
            throw new JposException(111, "Could not get Survey data", e);
        }
        vMakeSurveyData(byteaRespMsg);
    }

    //Polling and event firing thread
    public void run() {
        // setDeviceEnabled starts two threads on this one Runnable. Each compares itself with the
        // stored thread references to take the event-queue role or the device-polling role.
        Thread currentThread = Thread.currentThread();
        while(__m_bIsThreadAlive) {
            if(currentThread == __m_QueueThread) {
                Object GenericEvent = null;
                try {
                    // At most one event is taken per pass, and only while data events are enabled
                    // and not frozen. DataEventEnabled is turned off before firing, so the
                    // application must enable it again to get the next event. Byte arrays become
                    // DirectIOEvents, and any object that is not a DataEvent, StatusUpdateEvent or
                    // byte array is cast to ErrorEvent.
                    if(getDataEventEnabled() && !getFreezeEvents()) {
                        GenericEvent = dequeueEvent();
                        if(GenericEvent != null) {
		                    setDataEventEnabled(false);
                            if(GenericEvent instanceof DataEvent) {
		                        s_Logger.info("Firing DataEvent");
                                __m_EventCallbacks.fireDataEvent((DataEvent)GenericEvent);
		                    } else
		                        if(GenericEvent instanceof StatusUpdateEvent) {
		                        s_Logger.info("Firing StatusUpdateEvent");
                                    __m_EventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent)GenericEvent);
		                    } else
		                        if(GenericEvent instanceof byte[])
		                    {
		                        s_Logger.info("Firing DirectIOEvent");
                                __m_nDirectIOCount++;
                                // The event number is a running count kept on the service, and the
                                // numeric value is the byte array's length.
                                __m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), __m_nDirectIOCount, ((byte[])GenericEvent).length, GenericEvent));
		                    } else
		                    {
                                s_Logger.warn("Firing ErrorEvent");
                                __m_EventCallbacks.fireErrorEvent((ErrorEvent)GenericEvent);
		                    }

		                }
                    }
                }
                catch(JposException e) {
                	s_Logger.fatal("JposException in Queue Thread", e);
                }
            }
            else if (currentThread == __m_IOThread) {
                //read from keypad
                if(__m_nSOState == 16) {
                	try {
						waitOnClearInput();
            		} catch(Exception e) {
    	        		s_Logger.fatal("Could not poll for clear text entry", e);
    	        		enqueueEvent(new ErrorEvent(this, m_nErrorCode, 0, m_nErrorLocus, 12), 3);
    	        	}
                } else if(__m_nSOState == 4) {
                    //poll for button data (x16)
                    try {
                    	waitOnButtonData();
                    } catch(Exception e) {
                    	s_Logger.fatal("Caught Exception at polling for button event in IO Thread", e);
                    	enqueueEvent(new ErrorEvent(this, m_nErrorCode, 0, m_nErrorLocus, 12), 3);
                    }
    	        	
                } else {
                	// In any other state the terminal is polled only when PowerNotify() returns 1.
                	if(PowerNotify() == 1) {
                		executePollTerminal(this);
                	}
                }
            }
            // Both roles sleep 750 ms between passes. Clearing __m_bIsThreadAlive ends each loop
            // at its next check, so a thread can run one more pass after disable.
            Sleep(750, s_Logger);
        } // end while(__m_bIsThreadAlive);
    } // end run()

    /**
     * Same packet collection as waitOnButtonData, for function keys, with a shorter result switch.
     * moreData starts false and the loop runs until a packet with status 0 or -16 sets it. A
     * packet with -128 keeps polling, and any other status throws.
     */
    private boolean waitOnFuncKeyData() throws JposException {

        boolean moreData = false;// dont start until we get our first response
        byte[] byteaTempMsg = null;
        getPollDataVector().clear();
        
    	UIAMessageMapper m = null; 
        byte pin[] = null;
        try {
	    	while(!moreData) { 
          	
	        	byteaTempMsg = __m_MessageHandler.sendMyMsg(UIA_MSG_X16, UIA_MSG_X16.length);
	        	IngenicoUtility.validateLength(byteaTempMsg, 5, 111, null, s_Logger);
	
        	    m = UIAMessageMapper.parseUIAPacket(byteaTempMsg);
	        	// Every packet, the final one included, is kept in the poll vector, and the data
	        	// parts are joined in order below.
	        	getPollDataVector().add(m);
        	    m.validateLRC(111, s_Logger);// TODO use this output
        	    byte[] tmpInput = m.getData();// TODO use this output
	                	        	    
        	    // not the last response
        	    if (m.getResponseCode() == -128) // 0x80
        	    	continue;
            	
				// we got last response, nothing to append
        	    if(m.getResponseCode() == -16) {
        	    	moreData = true;
        	    	continue;
        	    }
            	
            	// error status, return no data
	        	if(m.getResponseCode() != 0) {
	        		s_Logger.fatal("Error status from device.  JposException thrown");
		        	throw new JposException(111, "Failure Reading Function Key Data");
	        	}
	        	// last response
	        	moreData = true;
        	}

        	// Multiple Reponse technique
        	// read in all the pieces here
        	// and add them all up
        	byte[] totalMessage = null;

        	for(int index = 0; index < getPollDataVector().size(); index++) {
        		m = (UIAMessageMapper)getPollDataVector().elementAt(index); 
        		totalMessage = IngenicoUtility.append(totalMessage, m.getData());        		
        	}
        	
        	// decrypt returning null marks plain text mode. The single byte at input position 4 of
        	// the last packet is then used as the key value.
        	pin = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, totalMessage);
        	if(pin == null) {
        		// HANDLE PLAIN TEXT MODE 
        		pin = new byte[1];
        		pin[0] = m.getInput()[4]; 
        	}
            
	    } catch(Exception e) {
	    	
	    	getLastError();
	    	s_Logger.fatal("Exception " + e.getMessage(), e);
	    	
        	// Only the two transport messages, matched without regard to case, set error code 112,
        	// locus 10 and poll state 1, which stops polling. Other failures leave the state
        	// alone, so the next pass polls again.
        	if(e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
        	   e.getMessage().equalsIgnoreCase("Could not write message to port")) 
        	{	

        		//set error types
        		m_nErrorCode = 112;
        		m_nErrorLocus = 10;
        		
        		// change polling state
        		__m_nSOState = 1;        			
        	}
        	
        	throw new JposException(111, "Could not get button data", e);
	    }
           
        // m is the last packet here, so this switch acts on the final status. -16 reports no data,
        // 0 queues a DataEvent whose status is the key byte read as 0 to 255, and anything else
        // stops polling with code 111 and locus 10.
        switch(m.getResponseCode()) {

        	// NO DATA, DO NOTHING
	        case -16:
	            s_Logger.debug("No data available");
	        	return false;

        	// DATA AVAILABLE, SEND EVENT
        	case 0:
        		s_Logger.debug("Button event received");
        		enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), pin != null ? (pin[0] & 0xff) : (m.getResultCode() & 0xff)), 1);
        		__m_nSOState = 1;
        		return true;

        	// ERROR
        	default:

        		// get last error
	        	getLastError();
	        	s_Logger.warn("Error status returned. Could not get function key data");

        		// set error types
	        	m_nErrorCode = 111;
	        	m_nErrorLocus = 10;
        		
	        	// change polling state
	        	__m_nSOState = 1;        			
        		
	            throw new JposException(111, "Retrieve Button Data Failed");
		}
    }
    
    /**
     * Polls once for button input with the same multi-packet collection as the function-key poll.
     * It returns true when an event was queued or polling ended with an error event. It returns
     * false when there was no data or no button exists, and it throws on other device errors.
     */
    protected boolean waitOnButtonData() throws JposException {

        boolean moreData = false;// dont start until we get our first response
        byte[] byteaTempMsg = null;
        getPollDataVector().clear();
        
    	UIAMessageMapper m = null; 
        byte pin[] = null;
        try {
	    	while(!moreData) { 
          	
	        	byteaTempMsg = __m_MessageHandler.sendMyMsg(UIA_MSG_X16, UIA_MSG_X16.length);
	        	// Replies shorter than 5 bytes are rejected before parsing.
	        	IngenicoUtility.validateLength(byteaTempMsg, 5, 111, "Could not get input data", s_Logger);
	
        	    m = UIAMessageMapper.parseUIAPacket(byteaTempMsg);
	        	getPollDataVector().add(m);
        	    m.validateLRC(111, s_Logger);// TODO use this output
        	    byte[] tmpInput = m.getData();// TODO use this output
	                	        	    
        	    // not the last response
        	    if (m.getResponseCode() == -128) // 0x80
        	    	continue;
            	
				// we got last response, nothing to append
        	    if(m.getResponseCode() == -16) {
        	    	moreData = true;
        	    	continue;
        	    }
            	
            	// error status, return no data
	        	if(m.getResponseCode() != 0) {
	        		s_Logger.fatal("Error status from device.  JposException thrown");
		        	throw new JposException(111, "Failure Reading Button Data");
	        	}
	        	// last response
	        	moreData = true;
        	}

        	//MULTI-R response new technique
        	//read in all the pieces here
        	//and add them all up.
        	byte[] totalMessage = null;

        	for(int index = 0; index < getPollDataVector().size(); index++) {
        		m = (UIAMessageMapper)getPollDataVector().elementAt(index); 
        		totalMessage = IngenicoUtility.append(totalMessage, m.getData());        		
        	}
        	
        	pin = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, totalMessage);
        	if(pin == null) {
        		// HANDLE PLAIN TEXT MODE 
        		pin = new byte[1];
        		pin[0] = m.getInput()[4]; 
        	}
            
	    } catch(Exception e) {
	    	
	    	getLastError();
	    	s_Logger.fatal("Exception at poll: " + e.getMessage(), e);
	    	
        	if(e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
        	   e.getMessage().equalsIgnoreCase("Could not write message to port")) 
        	{	

        		//set error types
        		m_nErrorCode = 112;
        		m_nErrorLocus = 10;
        		
        		// change polling state
        		__m_nSOState = 1;        			
        	}
        	
        	throw new JposException(111, "Could not get button data", e);
	    }
           
        // The switch acts on the final packet's status. Every case except -16 moves the poll state
        // back to 1, so a result is reported once and polling stops.
        switch(m.getResponseCode()) {

        	// NO DATA, DO NOTHING
	        case -16:
	            s_Logger.debug("No data available");
	        	return false;

        	// SIGNATURE TIMEOUT, STOP POLLING
        	case -14:
        		s_Logger.fatal("Signature time out expired!");
		        __m_nSOState = 1;
		        enqueueEvent(new ErrorEvent(this,
		                                  112,
		                                  0,
		                                  getDataCount() > 0 ? 3 : 2,
		                                  12),
		                   3);
        		return true;
         
        	// BUFFER FULL, STOP POLLING
        	case -7: // 0xF9
        		// Per the case comment, signature buffer full. It queues an ErrorEvent with code
        		// 114, extended code 249 (0xF9) and the same locus rule as the timeout.
        		s_Logger.fatal("0xF9  Signature buffer full");
        		__m_nSOState = 1;
		        enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
	                    114, 249,
	                    getDataCount() > 0 ? 3 : 2,
	                    12),
	            		3); 
        		return true;

        	// NO BUTTON ON DEVICE, STOP POLLING
        	case -6:
        		s_Logger.debug("No button present on device. Stop poll");
        		__m_nSOState = 1;
        		return false;

        	// DATA AVAILABLE, SEND EVENT
        	case 0:
        		s_Logger.debug("Button event received");
        		// While a script runs, the event status is byte 4 of the last raw reply, and byte
        		// 6 replaces m_nbitOR. The new flags then decide what vTerminateForm fetches and
        		// what getFormData returns.
        		if(m_bScriptRunning) {
	            	enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 
	            			byteaTempMsg[4] & 255), 1);
	                __m_nSOState = 1;
	                m_nbitOR = byteaTempMsg[6] & 255;
	                return true;
        		}
        		// The event status is the decrypted pin, or byte 4 of the last packet in
        		// plain-text mode.
        		enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), pin[0] & 255), 1);
                __m_nSOState = 1;
        		return true;

        	// ERROR
        	default:

        		// get last error
	        	getLastError();
	        	s_Logger.warn("Error status returned by device on button poll");

        		// set polling type
	        	__m_nSOState = 1;

        		// set error types
	        	m_nErrorCode = 111;
	        	m_nErrorLocus = 2;        			
        		
	            throw new JposException(111, "Retrieve Button Data Failed");
		}
    }

    /**
     * Polls once for keypad or keyboard entry while the state is 16, with the same packet
     * collection as the other poll methods. Every final outcome other than "no data" puts the
     * state back to 1 and clears the keypad flag.
     */
    private boolean waitOnClearInput() throws JposException {

        boolean moreData = false;// dont start until we get our first response
        byte[] byteaTempMsg = null;
        getPollDataVector().clear();
        
    	UIAMessageMapper m = null; 
        byte pin[] = null;
        try {
	    	while(!moreData) { 
          	
	        	byteaTempMsg = __m_MessageHandler.sendMyMsg(UIA_MSG_X16, UIA_MSG_X16.length);
	        	IngenicoUtility.validateLength(byteaTempMsg, 5, 111, "Could not get input data", s_Logger);
	
        	    m = UIAMessageMapper.parseUIAPacket(byteaTempMsg);
	        	getPollDataVector().add(m);
        	    m.validateLRC(111, s_Logger);// TODO use this output
        	    byte[] tmpInput = m.getData();// TODO use this output
	                	        	    
        	    // not the last response
        	    if (m.getResponseCode() == -128) // 0x80
        	    	continue;
            	
				// we got last response, nothing to append
        	    if(m.getResponseCode() == -16) {
        	    	moreData = true;
        	    	continue;
        	    }
            	
            	// error status, return no data
	        	if(m.getResponseCode() != 0) {
	        		s_Logger.fatal("Error status from device.  JposException thrown");
		        	throw new JposException(111, "Failure Reading Data on Clear Input");
	        	}
	        	// last response
	        	moreData = true;
        	}

        	//MULTI-R response new technique
        	//read in all the pieces here
        	//and add them all up.
        	byte[] totalMessage = null;

        	for(int index = 0; index < getPollDataVector().size(); index++) {
        		m = (UIAMessageMapper)getPollDataVector().elementAt(index); 
        		totalMessage = IngenicoUtility.append(totalMessage, m.getData());        		
        	}
        	
        	pin = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, totalMessage);
        	if(pin == null) {
        		// HANDLE PLAIN TEXT MODE 
        		pin = new byte[1];
        		pin[0] = m.getInput()[4]; 
        	}
            
	    } catch(Exception e) {
	    	
	    	getLastError();
	    	s_Logger.fatal("Exception at poll: " + e.getMessage(), e);
	    	
        	if(e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
        	   e.getMessage().equalsIgnoreCase("Could not write message to port")) 
        	{	

        		//set error types
        		m_nErrorCode = 112;
        		m_nErrorLocus = 10;
        		
        		// change polling state
        		__m_nSOState = 1;        			
        		__m_bKeypadRunning = false;
        	}
        	
        	throw new JposException(111, "Could not get button data", e);
	    }
           
        switch(m.getResponseCode()) {

        	// NO DATA, DO NOTHING
	        case -16:
	        	return false;

        	// DATA AVAILABLE, SEND EVENT
        	case 0:
        		
	        	// If the first entry byte is 61 or 59, a DataEvent with status 2 is queued and no
	        	// keyed data is stored. Otherwise all entry bytes become __m_sKeyedData, using the
	        	// platform default charset, and status 1 is queued. Bytes "1234" give keyed data
	        	// "1234" and status 1.
	        	if(pin != null) {
		        	if(pin[0] == 61 || pin[0] == 59 )
		            {
		                enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 2), 1);
		                __m_nSOState = 1;
		                __m_bKeypadRunning = false;
		                return true;
		            }
		            __m_sKeyedData = new String(pin);
		            enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 1), 1);
                    __m_nSOState = 1;
		            __m_bKeypadRunning = false;
		            return true;
	        	}
		     // TODO: have this always use pin[] ???
		        if(byteaTempMsg[m.getDataPosition()] == 61 || byteaTempMsg[m.getDataPosition()] == 59 )
		        {
		            enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 2), 1);
	                __m_nSOState = 1;
		            __m_bKeypadRunning = false;
		            return true;
		        }
		        __m_sKeyedData = new String(byteaTempMsg,m.getDataPosition(),m.getPacketLength()-m.getDataPosition()-1);
		        enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 1), 1);
                __m_nSOState = 1;
		        __m_bKeypadRunning = false;
		        return true;
        		       		
        	// ERROR
        	default:
	            getLastError();
	            m_nErrorCode = 111;
	            // A device error status sets the locus to 3 if any data has been counted,
	            // otherwise 2, with code 111.
	            m_nErrorLocus = __m_nDataCount > 0 ? 3 : 2;
	            __m_nSOState = 1;
	            __m_bKeypadRunning = false;
	            throw new JposException(111, "Could not poll for keypad data");
		}
    }
    
    /**
     * True as soon as any byte of the last button data is non-zero. Null button data, which
     * bGetButtonData sets for status -16 or -6, gives false.
     */
    private boolean bUserTerminatedForm() {
        if(__m_ButtonDatabyteArray != null) {
            for(int i = 0; i < __m_ButtonDatabyteArray.length; i++) {
                if(__m_ButtonDatabyteArray[i] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uploads a raw file into image slot index as numbered packets. Each packet has start byte,
     * length, command 81, sequence number, slot number and data, followed by a CRC. Every reply is
     * CRC- and status-checked, and the first failure stops the upload.
     */
    public boolean storeImage(String fileName, int index)
        throws JposException {
		if (!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");

		if (__m_bCodeMacEnabled) 		
			throw new JposException(JposConst.JPOS_E_FAILURE, "Feature not available.");

		if (!getClaimed()) 
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");

		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

		int imageDBNumber = index; 
		s_Logger.debug(fileName);
		File file = new File(fileName);
		if(!file.exists()) {
		    s_Logger.fatal("Image file does not exist");
		    throw new JposException(111, "Image file does not exist");
		}
		BufferedInputStream dataInputStream1 = null;
		try {
			dataInputStream1 = new BufferedInputStream(new FileInputStream(file));
			byte byteaTempMsg[] = new byte[230];
			int k1 = 0;
			int i = 0;
			byteaTempMsg[i++] = 5;
			byteaTempMsg[i++] = -122;
			byteaTempMsg[i++] = 81;
			byteaTempMsg[i++] = (byte)k1++;
			byteaTempMsg[i++] = (byte)imageDBNumber;
			
			// The first packet carries up to 128 data bytes starting at index 5. The CRC goes
			// right after the data, and k + 6 bytes are sent.
			int k = dataInputStream1.read(byteaTempMsg, i, 128);
			byteaTempMsg[k + 5] = IngenicoUtility.calcCRC(byteaTempMsg, k + 5);
			byte byteaRespMsg[] = __m_MessageHandler.sendMyMsg(byteaTempMsg, k + 6);
			UIAMessageMapper h = UIAMessageMapper.parseUIAPacket(byteaRespMsg);
	        byte crc = IngenicoUtility.calcCRC(byteaRespMsg, h.getPacketLength() - 1);
	        if(crc != byteaRespMsg[h.getPacketLength() - 1]) {
	        	s_Logger.fatal("CRC check failed on device response message");
	            throw new JposException(111, "CRC check failed");
	        }
			if(byteaRespMsg[3] != 0) {
			    s_Logger.fatal("Error response from device" + (byteaRespMsg[3]&0xFF));
			    throw new JposException(111, "Could not load file");
			}
			// Later packets carry up to 223 bytes each, and only the length and sequence bytes are
			// rewritten. Byte 4 still holds the slot number from the first packet.
			byte byteaTempBuffer[] = new byte[223];
			// send the rest of the file until a short block is read
			while (true) {
			    k = dataInputStream1.read(byteaTempBuffer);
			    if(k < 0) {
			        break;
			    }
			    byteaTempMsg[1] = (byte)(k + 6);
			    byteaTempMsg[3] = (byte)k1++;
			    for(int l = 0; l < k; l++){
			        byteaTempMsg[5 + l] = byteaTempBuffer[l];
			    }
			    byteaTempMsg[k + 5] = IngenicoUtility.calcCRC(byteaTempMsg, k + 5);
			    byteaRespMsg = __m_MessageHandler.sendMyMsg(byteaTempMsg, k + 6);
			    h = UIAMessageMapper.parseUIAPacket(byteaRespMsg);
		        crc = IngenicoUtility.calcCRC(byteaRespMsg, h.getPacketLength() - 1);
		        if(crc != byteaRespMsg[h.getPacketLength() - 1]) {
		        	s_Logger.fatal("CRC check failed on device response message");
		            throw new JposException(111, "CRC check failed");
		        }
			    if(byteaRespMsg[3] != 0) {
			        s_Logger.fatal("Error response from device");
			        throw new JposException(111, "Could not load file");
			    }
			    // The upload stops after a packet whose length byte (data + 6) is below 223, or
			    // when the stream ends. A 400-byte file goes out as 128 bytes with sequence 0, 223
			    // with sequence 1 (length 229, continue) and 49 with sequence 2 (length 55, stop),
			    // then the closing packet with sequence 3.
			    if((byteaTempMsg[1] & 0xff) < 223) {
			        break;
			    }
			}
			// empty packet marks the end of the file
			byteaTempMsg[1] = 6;
			byteaTempMsg[3] = (byte)k1;
			byteaTempMsg[5] = IngenicoUtility.calcCRC(byteaTempMsg, 5);
			byteaRespMsg = __m_MessageHandler.sendMyMsg(byteaTempMsg, 6);
			h = UIAMessageMapper.parseUIAPacket(byteaRespMsg);
	        crc = IngenicoUtility.calcCRC(byteaRespMsg, h.getPacketLength() - 1);
	        if(crc != byteaRespMsg[h.getPacketLength() - 1]) {
	        	s_Logger.fatal("CRC check failed on device response message");
	            throw new JposException(111, "CRC check failed");
	        }
			if(byteaRespMsg[3] != 0) {
			    s_Logger.fatal("Error response from device");
			    throw new JposException(111, "Could not load file");
			}
        } catch(JposException e) {
        	getLastError();
        	s_Logger.fatal("Could not store image", e);
        	throw e;
		} catch (Exception e) {
			getLastError();
			s_Logger.fatal("Could not store image", e);
			throw new JposException(111, "Could not load file", e);
		} finally {
		    try{
		        if(dataInputStream1 != null) {
		            dataInputStream1.close();
		        }
		    }
		    catch(IOException e)
		    {
		    	s_Logger.fatal("Could not close stream", e);
		    	throw new JposException(111, "Could not close io stream", e);
		    }
		}

		// The result is false even after every packet has been acknowledged, so failures show up
		// only as exceptions.
		return false;
	}

	/**
	 * Sends the clear-text frame up to twice and stops at the first reply with status 0. Two
	 * non-zero replies end the method with no error. A CRC mismatch, checked with the short header
	 * length, throws at once.
	 */
	public void clearText() throws JposException 
	{
		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

		byte respMsg[] = null;
		int nDataLength = 0;
		try {
			for (int i = 0; i < 2; i++) 
			{
				respMsg = __m_MessageHandler.sendMyMsg(UIA_MSG_X30, UIA_MSG_X30.length);
				nDataLength = respMsg[1] & 0x00FF;
				byte crc = IngenicoUtility.calcCRC(respMsg, nDataLength-1);
				if(crc != respMsg[nDataLength-1]) {
					throw new JposException(111, "Invalid CRC");
				}
				if (respMsg[3] == 0) {
					break;
				}
			}
		} catch (JposException e) {
			s_Logger.fatal("Could not clear text", e);
			throw new JposException(111, "Could not clear text", e);
		}
	}

    public void displayTextAt(int row, int column, String textData) throws JposException {
        // Uses the packed style set by setFont as the font byte.
        displayTextAt(row, column, textData, (int)__m_yFontStyle);
        if (s_Logger.isDebugEnabled()) s_Logger.debug("row: " + row + "col: " + column + textData);
    }

    public void displayTextAt(int row, int column, String textData, int fontType) 
    	throws JposException 
    {
    	if (!getDeviceEnabled())
    		throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

    	//add row and column to bytearray.
    	byte byteaUniCaptTextData[] = IngenicoUtility.getUniCapt32Bytes(textData);
    	// Payload layout: text length, row, column, font, then the encoded text. Row 2, column 5,
    	// font 0x23 and text encoding to 3 bytes give 3, 2, 5, 0x23 followed by the 3 text bytes.
    	// Each header value is cast to one byte, so values above 255 wrap.
    	byte[] textDataBytes = new byte[byteaUniCaptTextData.length + 4];
    	textDataBytes[1] = (byte)row; // add row
    	textDataBytes[2] = (byte)column; // add column
    	textDataBytes[0] = (byte)(textDataBytes.length-4);
    	textDataBytes[3] = (byte)fontType;
    	System.arraycopy(byteaUniCaptTextData, 0, textDataBytes, 4, byteaUniCaptTextData.length);

    	byte byteaRespMsg[] = null;
    	try {
    		
			byteaRespMsg = __m_MessageHandler.sendRcvMsg((byte)0x34, textDataBytes, textDataBytes.length);
		} catch (JposException e) {
			s_Logger.fatal("Could not display text at");
			throw e;			
        } finally {
        	if (s_Logger.isDebugEnabled()) s_Logger.debug("row: " + row + "col: " + column + textData + "style: " + fontType);
        }
		// Status 0xf7 throws as a security violation. Status 0x45, which displayText treats as
		// truncated text, counts as success here, like 0.
		if(byteaRespMsg[3] == (byte)0xf7) {
   	            s_Logger.fatal("Security violation. JposException thrown");
	            throw new JposException(111, "[" + byteaRespMsg[2] + "] Security exception");
		}
        if(byteaRespMsg[3] != 0 & byteaRespMsg[3] != 0x45) {
            s_Logger.fatal("Error status from device");
            throw new JposException(111, "Could not DisplayTextAt");
        }
    }

    /**
     * Needs only open. It sends the fixed abort frame and checks the reply's CRC using the length
     * from UIAMessageMapper, then its status. Per the log line, the card reader is disabled as a
     * side effect.
     */
    public void abort() throws JposException
    {
		if (!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
        byte byteaRespMsg[] = null;
        
        try {
            s_Logger.info("Form.abort -MSR will be disabled");
			byteaRespMsg = __m_MessageHandler.sendMyMsg(
					UIA_MSG_X0A, UIA_MSG_X0A.length);
	        UIAMessageMapper h = UIAMessageMapper.parseUIAPacket(byteaRespMsg);
	        byte crc = IngenicoUtility.calcCRC(byteaRespMsg, h.getPacketLength()-1);
	        if(crc != byteaRespMsg[h.getPacketLength()-1]) {
	        	s_Logger.fatal("CRC check failed on device response message");
	            throw new JposException(111, "CRC check failed");
	        }
			if (byteaRespMsg[3] != 0) {
	        	s_Logger.fatal("Error status from device");
				throw new JposException(111, "Abort Form Failed");
			}
        } catch(JposException e) {
        	getLastError();
        	s_Logger.fatal("Could not abort", e);
        	throw e;
        } catch (Exception e) {
        	getLastError();
        	s_Logger.fatal("Could not abort", e);
			throw new JposException(111, "Could not abort", e);
		}
    }

    /**
     * Sends a fixed four-byte reboot frame after the open check. A bad CRC or a non-zero status
     * throws with code 111 after the last error is fetched.
     */
    public void reboot() throws JposException {
        byte byteaReboot[] = {5, 4, 9, 8};
		if (!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");

        byte byteaRespMsg[] = null;
        try {
			byteaRespMsg = __m_MessageHandler.sendMyMsg(byteaReboot, byteaReboot.length);
	        UIAMessageMapper h = UIAMessageMapper.parseUIAPacket(byteaRespMsg);
	        byte crc = IngenicoUtility.calcCRC(byteaRespMsg, h.getPacketLength()-1);
	        if(crc != byteaRespMsg[h.getPacketLength()-1]) {
	        	throw new JposException(111, "CRC check failed");
	        }
			if (byteaRespMsg[3] != 0) {
				s_Logger.fatal("Could not get valid response from device");
				throw new JposException(111, "Reboot Failed");
			}
        } catch(JposException e) {
        	getLastError();
        	s_Logger.fatal("Could not reboot device", e);
        	throw e;
        } catch (Exception e) {
        	getLastError();
        	s_Logger.fatal("Could not reboot device", e);
			throw new JposException(111, "Could not reboot", e);
		}
    }

    /**
     * Deletes every stored form by passing index 0 on, which the overload sends as 0xFF.
     */
    public void deleteStoredForms() throws JposException {
		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

		if (__m_bCodeMacEnabled) 
			throw new JposException(JposConst.JPOS_E_FAILURE, "Code MAC. Cannot delete from flash.");
		
		 this.deleteStoredForms(0);
    }

    /**
     * Sends command 0x93 with a one-byte index, where 0 becomes -1 (0xFF). The request goes out up
     * to twice and stops on status 0 or 0xf6. Both count as success, so a reply of 0xf6 does not
     * raise an error.
     */
    public void deleteStoredForms(int formIndex) throws JposException {
		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		
    	if (__m_bCodeMacEnabled) 
    		throw new JposException(JposConst.JPOS_E_FAILURE, "Code MAC. Cannot delete from flash.");

    	byte byteaFormIndexData[] = new byte[1];
    	if(formIndex == 0)
    		byteaFormIndexData[0] = -1;
    	else
    		byteaFormIndexData[0] = (byte)formIndex;

    	byte byteaRespMsg[] = null;
    	try {
            for(int i = 0; i < 2; i++)
            {
                byteaRespMsg = __m_MessageHandler.sendRcvMsg((byte)0x93, 
                										byteaFormIndexData, 
                										byteaFormIndexData.length);
                if(byteaRespMsg[3] == 0 || byteaRespMsg[3] == (byte)0xf6) {
                    break;
                }
            }
        }
        catch(Exception e) {
        	s_Logger.fatal("Could not delete stored forms", e);
        	throw new JposException(111, "Could not delete stored forms", e);
        }
        finally
        {
        	try {
	            // This check runs even after an exception; a null response is skipped so the
	            // original error is kept.
	            if(byteaRespMsg != null && byteaRespMsg[3] != 0 && byteaRespMsg[3] != (byte)0xf6) {
	                throw new JposException(111, "Device Not Responding");
	            }
        	} catch(JposException e) {
        		s_Logger.fatal("Could not get valid reponse from device", e);
        		throw e;
        	} 
        }
    }

    /**
     * Sends the clear-screen frame up to twice and stops on status 0. Two non-zero replies return
     * without error. The finally block sets poll state 1 even on failure, so clearing the screen
     * also ends button or keypad polling.
     */
    public void clearScreen() throws JposException 
    {
		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

		byte respMsg[] = null;
		try {
			for (int i = 0; i < 2; i++) 
			{				
		        respMsg = __m_MessageHandler.sendMyMsg(UIA_MSG_X31, UIA_MSG_X31.length);
		        UIAMessageMapper h = UIAMessageMapper.parseUIAPacket(respMsg);
		        byte crc = IngenicoUtility.calcCRC(respMsg, h.getPacketLength()-1);
		        if(crc != respMsg[h.getPacketLength()-1]) {
		        	throw new JposException(111, "Invalid CRC");
		        }
				if (respMsg[3] == 0) {
					break;
				}
			}
		} catch (JposException e) {
        	getLastError();
			s_Logger.fatal("Could not clear device screen", e);
			throw new JposException(111, "Could not clear screen", e);
		} finally {
			__m_nSOState = 1;
		}
    }

    /**
     * Viewport numbers above 0x27 (39) are refused. Command 0x11 carries a fixed control block
     * ending in the viewport, row, column and width, each cast to one byte. The screen is cleared
     * right after the window is defined.
     */
    public void createWindow(int viewport, int row, int column, int width) throws JposException {
		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

    	if(viewport > 0x27) {
    		throw new JposException(JposConst.JPOS_E_ILLEGAL, "May not create new windows");
    	}
    	//[2 flag bits][2 bits rfu][2 byte relative handle][control and data fields for window]
    	byte[] winCtrlData = {0x00,0x00,0x03,0x00,0x00,0x00,0x00,0x01,0x00,0x00,(byte)0x07,(byte)viewport,(byte)row,(byte)column,(byte)width};
    	byte respMsg[] = null;
    	byte respThreeMsg[] = null;
    	try {
    		respMsg = __m_MessageHandler.sendRcvMsg((byte)0x11, winCtrlData, winCtrlData.length);
    		if (respMsg[3] != 0) {
    			throw new JposException(111, "[" + winCtrlData[3] + "] Could not clear display");
    		}
			
		} catch (JposException e) { 
			s_Logger.fatal("Could not create window", e);
			throw new JposException(111, "Could not create window", e);
		}
		
		// clear the screen after defining the window
		try {
			respThreeMsg = __m_MessageHandler.sendMyMsg(UIA_MSG_X31, UIA_MSG_X31.length);
    		if (respMsg[3] != 0) {
    			throw new JposException(111, "[" + winCtrlData[3] + "] Could not clear display");
    		}
		} catch(JposException e) {
			getLastError();
			s_Logger.fatal("Could not create window");
			throw new JposException(111, "Could not create window", e);
		}
    }

    /**
     * Enabling starts the queue thread and the IO thread once and sets BUSY. Disabling stops both,
     * sets poll state 1 and IDLE, and clears the screen if configured. The enabled status changes
     * only after these steps succeed, so a failure leaves the old status.
     */
    public synchronized void setDeviceEnabled(boolean enable) throws JposException 
    {
		if (!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");

		if (!getClaimed())
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");

		// A repeat enable returns early. A repeat disable still runs the whole disable path,
		// including the screen clear.
		if(getDeviceEnabled() && enable) {
			s_Logger.debug("Form device already enabled");
			return;
		}
	
		try {
		    if(enable) {
		        // Threads are created only when the alive flag is false, so a second enable cannot
		        // start a second pair.
		        if(__m_bIsThreadAlive == false) {
		            setState(JposConst.JPOS_S_BUSY);
		            __m_bIsThreadAlive = true;
		            __m_QueueThread = new Thread(this, "TAG_INGENICO_FormQueue");
		            __m_QueueThread.start();
		            __m_IOThread = new Thread(this, "TAG_INGENICO_FormEvents");
		            __m_IOThread.start();
		        }
		    } else {
		        // Clearing the flag and dropping the references does not wait for the threads.
		        // Each exits at its next loop check, which can be up to one 750 ms sleep later.
		        __m_bIsThreadAlive = false;
		        __m_IOThread = null;
		        __m_QueueThread = null;
		        __m_nSOState = 1;

		       // Set status to idle whenever disabling the device.
		        setState(JposConst.JPOS_S_IDLE);
		        // only clear the screen if property is set
		        if(m_bClearScreen) {
		            __m_MessageHandler.clearTerminalScreen();
		        }
		    }
		} catch(Exception e) {
			s_Logger.fatal(enable?"Could not enable device":
					"Could not disable device", e);
			throw new JposException(111, "Could not enable/disable device", e);			
		}
		// setDeviceEnabledStatus runs only after the enable or disable work completes without an
		// exception.
		setDeviceEnabledStatus(enable);
    }

    /**
     * Sends the fixed enable frame and checks the CRC over the whole reply except its last byte.
     * exceptionThrown separates a device error status, which also logs the device's last error
     * text, from transport or CRC failures. Every failure becomes code 111.
     */
    public void enableFunctionKeys() throws JposException {
		if (!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");

		if (!getClaimed())
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");

		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device is not enabled");
    	boolean exceptionThrown = false;
        byte byteaSendMsg[] = UIA_MSG_XFF_ENABLE_FUNCKEYS;
        byte byteaRespMsg[] = null;
        try {
			byteaRespMsg = __m_MessageHandler.sendMyMsg(byteaSendMsg, byteaSendMsg.length);
			byte crc = IngenicoUtility.calcCRC(byteaRespMsg, byteaRespMsg.length-1);
	        if(crc != byteaRespMsg[byteaRespMsg.length-1]) {
	        	throw new JposException(111, "Invalid CRC");
	        }
			if (byteaRespMsg[3] != 0) {
				exceptionThrown = true;
                s_Logger.fatal("Error status returned. Could not enable function keys");
                throw new JposException(111, "Could not enable function keys");
            }
		} catch (Exception e) {
        	getLastError();
            s_Logger.fatal("Could not enable function keys", e);
			if(exceptionThrown) {
	        	s_Logger.fatal("Getting last error from device:");
	        	try {
					String last = __m_MessageHandler.getLastError();
					if(last == null) last = "Could not get last error from device";
					s_Logger.fatal(last);
				} catch (Exception e1) {
					s_Logger.fatal("Could not get last error", e1);
				}
			}
			throw new JposException(111, "Could not enable function keys", e);
		}
    }

    /**
     * Same as enableFunctionKeys with the disable frame. The finally block always returns the poll
     * state to 1.
     */
    public void disableFunctionKeys() throws JposException 
    {
		if (!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");

		if (!getClaimed())
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");

		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device is not enabled");
    	boolean exceptionThrown = false;
        byte byteaSendMsg[] = UIA_MSG_XEC_DISABLE_FUNCKEYS;
        byte byteaRespMsg[] = null;
        try {
			byteaRespMsg = __m_MessageHandler.sendMyMsg(byteaSendMsg, byteaSendMsg.length);
			byte crc = IngenicoUtility.calcCRC(byteaRespMsg, byteaRespMsg.length-1);
	        if(crc != byteaRespMsg[byteaRespMsg.length-1]) {
	        	throw new JposException(111, "Invalid CRC");
	        }
			if (byteaRespMsg[3] != 0) {
				exceptionThrown = true;
                s_Logger.fatal("Error status returned. Could not disable functionkeys");
                throw new JposException(111, "Could not disable function keys");
            }
		} catch (Exception e) {
        	getLastError();
            s_Logger.fatal("Could not disable function keys", e);
			if(exceptionThrown) {
	        	s_Logger.fatal("Getting last error from device:");
	        	try {
					String last = __m_MessageHandler.getLastError();
					if(last == null) last = "Could not get last error from device";
					s_Logger.fatal(last);
				} catch (Exception e1) {
					s_Logger.fatal("Could not get last error", e1);
				}
			}
			throw new JposException(111, "Could not enable function keys", e);
		} finally {
			__m_nSOState = 1;
		}

    }

    /**
     * Command 0x35 with source and length as one byte each, so 300 is sent as 44. A null reply or
     * status 0xf7 fails. Every other status is accepted. All failures are rewrapped with code 111.
     */
    public void deleteText(int source, int length) throws JposException {
		if (!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");

		if (!getClaimed()) 
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");

		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		
		byte[] data = new byte[2];
		data[0] = (byte)source;
		data[1] = (byte)length;
		
    	byte[] byteaRespMsg = null;
		try {
			byteaRespMsg = __m_MessageHandler.sendRcvMsg((byte)0x35, data, data.length);
            if(s_Logger.isDebugEnabled())
        		s_Logger.debug(byteaRespMsg == null ? "x35 Null byte rec'd" : "x35 Bytes rec'd: " + byteaRespMsg.length);		
            
            if(byteaRespMsg == null) {
        		s_Logger.fatal("deleteText. failed");
            	IngenicoUtility.throwIfCondition(true, 111, "deleteText. failed");
            }
            if(byteaRespMsg[3]  == (byte)0xf7) {
	            s_Logger.fatal("Security violation. JposException thrown");
		    throw new JposException(111,"[" + byteaRespMsg[2]+ "] Security exception");
            }
            
		} catch(Exception e) {
			s_Logger.fatal("Could not directIO -x35.", e);
			throw new JposException(111, "Could not directIO -x35", e);
		}

    }

    /**
     * Compares a local form's build version with the copy stored on the device. The argument may
     * be a property name or any string containing ".icg". The name is resolved like storeForm does
     * and the file is parsed. A form with no build version throws, and otherwise the device's
     * verdict is returned.
     */
    public boolean checkVersion(String formPropName)
        throws JposException {
        s_Logger.debug(formPropName);
        File formFile = null;
        
        try {
	        if(!__m_JposEntry.hasPropertyWithName(formPropName) &&
	                formPropName.lastIndexOf(".icg") == -1)
	            {
	            	s_Logger.fatal("Form name property contains invalid value");
	                throw new JposException(111, "Form name property contains invalid value");	                
	            }
	        String sFormName = __m_JposEntry.hasPropertyWithName(formPropName) ?
	                (String)__m_JposEntry.getPropertyValue(formPropName) : formPropName;
	        formFile = new File(sFormName);
	        if(!formFile.isFile())
	        {
	        	s_Logger.debug("formName property exists");
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append(__m_sFormPath);
	        	buffer.append(sFormName);
	        	formFile = new File(buffer.toString());
	        }

	        s_Logger.debug(sFormName);
	        if(!formFile.exists())
	        {
	        	s_Logger.fatal(String.format(".ICG Form file [FormName {%s} => FileName {%s}] does not exist.",
	        			formPropName, sFormName));
	        	throw new JposException(111, 
	        			String.format(".ICG Form file [FormName {%s} => FileName {%s}] does not exist.",
	        			formPropName, sFormName));
	        }

	        m_IcgForm.vReadData(formFile);

	        // True only when the device answers status 0. Mismatch, not-found and no-data answers
	        // return false, and bad-parameter or parse errors throw.
	        String szBuild = m_IcgForm.getFormVersion();
	        if(szBuild.equalsIgnoreCase("")) {
	        	throw new JposException(111, 
	        			String.format(".ICG file [FormName {%s} => FileName {%s}] does not contain build version.",
	        			formPropName, sFormName));
	        }
	        // validate the contained version against the one already stored on the device
	        return validateFile(sFormName, szBuild);
	    } 
	    catch(Exception e)
	    {
	    	s_Logger.fatal(String.format("Could not validate form file. %s", e.getMessage()));
	        throw new JposException(111, 
	        			String.format("Could not validate form file. %s", e.getMessage()), e);
	    }
	    finally
	    {
	    	s_Logger.debug(formPropName);
	    }
	}
	
	/**
	 * Asks the device whether a stored file matches a build version. Frame: 0x05, total length,
	 * 0x95, 0x03, name, 0xFF, build, CRC. "FORM1.ICG" with build "1.2" gives 9 + 3 + 6 = 18 bytes,
	 * with a single length byte. Names over 12 bytes are refused.
	 */
	private boolean validateFile(String sFormFileName, String szBuild) throws JposException 
    {
        byte byteaFormName[] = sFormFileName.getBytes();
        byte byteaBuild[] = szBuild.getBytes();
        if(s_Logger.isDebugEnabled()) {
        	s_Logger.debug(IngenicoUtility.getMsgBytes_(byteaFormName,byteaFormName.length));
        	s_Logger.debug(sFormFileName + " File length= " + byteaFormName.length);
        }
        if(byteaFormName.length > 12) {
        	s_Logger.fatal("Can not validate file. File name must be 8.3");
            throw new JposException(111, "File name must be 8.3");
        }
        int i = 0;
        try
        {
        	// Message layout:
        	//  byteaMessage[0] {SOH)
        	//  byteaMessage[1] {length of the message}
        	//  byteaMessage[2] {0x95}
        	//  byteaMessage[3] {UIA_OPER_VERIFY_FORM}
            byte byteaMessage[] = new byte[byteaFormName.length+byteaBuild.length+6];
            byteaMessage[i++] = (byte)0x05; // SOH
            byteaMessage[i++] = (byte)(byteaFormName.length+byteaBuild.length+6);// length
            byteaMessage[i++] = (byte)0x95;
            byteaMessage[i++] = (byte)0x03; // UIA_OPER_VERIFY_FORM
            System.arraycopy(byteaFormName, 0, byteaMessage, i, byteaFormName.length);
            i += byteaFormName.length;
            byteaMessage[i++] = (byte)0xFF;
            System.arraycopy(byteaBuild, 0, byteaMessage, i, byteaBuild.length);
            i += byteaBuild.length;
            byteaMessage[byteaMessage.length-1] = IngenicoUtility.calcCRC(byteaMessage, byteaMessage.length-1);
            byte byteaMsgRecdFromDev[] = __m_MessageHandler.sendMyMsg(byteaMessage, byteaMessage.length);
            // Statuses -12 and -8 throw. Statuses -16, -10, 18 and any unknown value return false.
            // Only 0 returns true. Exceptions thrown inside the try, these included, are rewrapped
            // as "Could not check version".
            switch (byteaMsgRecdFromDev[3]) {
                case -16: // UIA_RC_NO_DATA
                    s_Logger.info(String.format("UIA_RC_NO_DATA File [%s] does not have version info.", 
                    		sFormFileName));
                    break;
                case -12: // UIA_RC_BAD_PARAM
                	s_Logger.fatal(String.format("UIA_RC_BAD_PARAM Version parameter not specified/valid. File [%s]", 
    	                    		sFormFileName));
                	throw new JposException(111, String.format("UIA_RC_BAD_PARAM Version parameter not specified/valid. File [%s]",
                            								sFormFileName));
                case -10: // UIA_RC_NOT_FOUND
                	// not treated as an error
                	getLastError();
                	s_Logger.info(String.format("UIA_RC_NOT_FOUND File [%s] not found.", 
                			sFormFileName));
                	break;
                case -8: // UIA_RC_SYSTEM
                    s_Logger.fatal(String.format("UIA_RC_SYSTEM Specified file [%s] is a form and did not parse correctly.",
                    							sFormFileName));
                    throw new JposException(111, String.format("UIA_RC_SYSTEM Specified file [%s] is a form and did not parse correctly.",
                    							sFormFileName));
                case 18: // UIA_RC_VERIFICATION_FAILED
                	getLastError();
                	s_Logger.info(String.format("UIA_RC_VERIFICATION_FAILED File [%s] version did not match.", 
                			sFormFileName));
                	break;
                case 0: // UIA_RC_SUCCESS
                	s_Logger.debug(String.format("UIA_RC_SUCCESS File [%s] exists - current.", 
                			sFormFileName));
                	return true;                    	
                default : 
                	getLastError();
                	s_Logger.warn(String.format("Unknown status. File [%s]", 
                			sFormFileName));
                	break;
            }
            return false;
        }
        catch(Exception e) {
        	getLastError();// set message handler message
        	s_Logger.fatal("Could not validate file", e);
            throw new JposException(111, "Could not check version", e);
        }
    }
    
	/**
	 * If the argument is a property, its value is checked on the device. Otherwise the argument
	 * itself must contain ".icg", ".scr" or ".txt". Every failure is rewrapped as JPOS_E_FAILURE.
	 */
	public boolean formExists(String sFormFileNameProperty, boolean bUseSystemProperties) 
		throws JposException 
	{
		try
	    {
			// First prune the input 
			if (__m_JposEntry.hasPropertyWithName(sFormFileNameProperty)) 
			{
				String sFormFileName = (String)__m_JposEntry.getPropertyValue(sFormFileNameProperty);
				return this.validateFile(sFormFileName, bUseSystemProperties);
			} else
			if ( sFormFileNameProperty.lastIndexOf(".icg") == -1 && 
				sFormFileNameProperty.lastIndexOf(".scr") == -1 && 
				sFormFileNameProperty.lastIndexOf(".txt") == -1 ) 
			{
				// "manifestcrc32", in any case, returns true without asking the device. The ".txt"
				// suffix is added only to the local parameter and has no effect outside.
				if (sFormFileNameProperty.equalsIgnoreCase("manifestcrc32")) {
					sFormFileNameProperty +=  ".txt";
					return true;
				} else {
					s_Logger.fatal("formName parameter contains invalid value");
					throw new JposException(
							JposConst.JPOS_E_FAILURE,
							"formName parameter contains invalid value");
				}
			}
	
	        return this.validateFile(sFormFileNameProperty, bUseSystemProperties);
	    }
	    catch(Exception e)
	    {
	    	s_Logger.fatal("Could not validate form file");
	        throw new JposException(JposConst.JPOS_E_FAILURE, 
	        		"Could not validate form file", e);
	    }
	}
	
	/**
	 * Asks the device whether a file exists, by name only. The frame is 0x05, length, 0x95,
	 * operation byte, name, CRC, so "FORM1.ICG" gives 14 bytes. The operation byte is 0x02 when
	 * system properties are requested and 0x01 otherwise. The result rules match the build-version
	 * overload.
	 */
	private boolean validateFile(String sFormFileName, boolean bUseSystemProperties) 
	throws JposException 
	{
	    byte byteaFormName[] = sFormFileName.getBytes();
	    if(s_Logger.isDebugEnabled()) {
	    	s_Logger.debug(IngenicoUtility.getMsgBytes_(byteaFormName,byteaFormName.length));
	    	s_Logger.debug(sFormFileName + " File length= " + byteaFormName.length);
	    }
	    // Names starting with "manifestcrc32" skip the 12-byte limit, so "manifestcrc32.txt" (17
	    // bytes) is allowed.
	    if(!sFormFileName.toLowerCase().startsWith( 
	    	"manifestcrc32".toLowerCase() ) && 
	    	byteaFormName.length > 12) 
	    {
	    	s_Logger.fatal("Can not validate file. File name must be 8.3");
	        throw new JposException(JposConst.JPOS_E_FAILURE, "File name must be 8.3");
	    }
	    int i = 0;
	    try
	    {
	        byte byteaMessage[] = new byte[byteaFormName.length+5];
	        byteaMessage[i++] = (byte)0x05; // SOH
	        byteaMessage[i++] = (byte)(byteaFormName.length+5);// length
	        byteaMessage[i++] = (byte)0x95;
	        byteaMessage[i++] = bUseSystemProperties ? (byte)0x02 : (byte)0x01; // UIA_OPER_VERIFY_FILE
	        System.arraycopy(byteaFormName, 0, byteaMessage, i, byteaFormName.length);
	        i += byteaFormName.length;
	        byteaMessage[byteaMessage.length-1] = IngenicoUtility.calcCRC(byteaMessage, byteaMessage.length-1);
	        byte byteaMsgRecdFromDev[] = __m_MessageHandler.sendMyMsg(byteaMessage, byteaMessage.length);
	        switch (byteaMsgRecdFromDev[3]) {
	            case -16: // UIA_RC_NO_DATA
	                s_Logger.info("UIA_RC_NO_DATA File .");
	                break;
	            case -12: // UIA_RC_BAD_PARAM
	                s_Logger.fatal("UIA_RC_BAD_PARAM Version .");
	                throw new JposException(JposConst.JPOS_E_FAILURE, 
	                        							"UIA_RC_BAD_PARAM .");
	            case -10: // UIA_RC_NOT_FOUND
	            	getLastError();// set message handler message
	                s_Logger.info("UIA_RC_NOT_FOUND File not found.");
	                break;
	            case -8: // UIA_RC_SYSTEM
	                s_Logger.fatal("UIA_RC_SYSTEM Specified file is a form and did not parse correctly.");
	                throw new JposException(JposConst.JPOS_E_FAILURE, 
	                        					"UIA_RC_SYSTEM Specified file is a form and did not parse correctly.");
	            case 18: // UIA_RC_VERIFICATION_FAILED
	            	getLastError();// set message handler message
	                s_Logger.info("UIA_RC_VERIFICATION_FAILED One of the referenced files does not exist.");
	                break;
	            case 0: // UIA_RC_SUCCESS
	            	s_Logger.debug("UIA_RC_SUCCESS File exists.");
	            	return true;                    	
	            default : 
	            	getLastError();// set message handler message
	            	s_Logger.warn("Unknown status");
	            	break;
	        }
	        return false;
	    }
	    catch(Exception e) 
	    {
	    	getLastError();// set message handler message
        	s_Logger.fatal("Could not validate file", e);
	        throw new JposException(JposConst.JPOS_E_FAILURE, 
	        					"Could not validate file", e);
	    }
	}    
	
   	/**
   	 * Returns the content of a file stored on the device as a String. "manifestcrc32" goes through
   	 * directIOU32 with code 148. Any other name resolves to __m_sFormPath + property value, or
   	 * else to the argument as a path. The file is then read by resending command 0x94 until the
   	 * final packet arrives.
   	 */
   	public String retrieveFile(String sFormPropertyName) throws JposException 
   	{
        s_Logger.debug(sFormPropertyName);
    	File formFile = null;
        
        try
        {
        	if( sFormPropertyName != null && 
        		sFormPropertyName.equalsIgnoreCase("manifestcrc32") )
        	{
                // useProp is true only when the "retrieveFileDirectory" property exists. The
                // result is stored in m_sRawData, and a null result is stored and returned as an
                // empty string.
                boolean useProp = false;

                if( __m_JposEntry.hasPropertyWithName(
                		"retrieveFileDirectory") )
                {
                	useProp = true;
                }
        	    byte[] byteaRetData = 
                  directIOU32(148,  	// 0x94
                    			null,
                    			sFormPropertyName,
                    			useProp,
                    			false
                    			);
        		if( byteaRetData != null )
        			return m_sRawData = new String(byteaRetData);
        		else	
        			return m_sRawData = "";
        	}
        			
        	// get the file from the property if need be
        	if(__m_JposEntry.hasPropertyWithName(sFormPropertyName))
            {
            	s_Logger.debug("formName property exists");
            	StringBuffer buffer = new StringBuffer();
            	buffer.append(__m_sFormPath);
            	buffer.append((String)__m_JposEntry.getPropertyValue(sFormPropertyName));
            	formFile = new File(buffer.toString());
            } else if(sFormPropertyName != null) {
            	s_Logger.debug("Form name property contains fully qualified file name");
            	formFile = new File(sFormPropertyName);
            } else {
            	s_Logger.fatal(String.format("Form name property [%s] contains invalid value", sFormPropertyName));
                throw new JposException(JposConst.JPOS_E_FAILURE, 
                        			"Error collecting formName in retrieveFile(): " + 
                        			String.format("Form name property [%s] contains invalid value", sFormPropertyName));
            }
        	
        }
        catch(Exception e) {
        	s_Logger.fatal("Form name does not specify an actual file");
            throw new JposException(JposConst.JPOS_E_FAILURE,
            		"Form name does not specify an actual file", e);
        }

        // Only the bare file name is sent, and it must fit 12 bytes.
        byte tempbas[] = formFile.getName().getBytes();
        if(tempbas.length > 12)
        {
        	s_Logger.fatal("Can not display file. File name must be 8.3");
            throw new JposException(111, "File name must be 8.3");
        }
        int i = 0;
        // Frame: 0x05, length, 0x94, name, CRC, with a one-byte length. "FORM1.ICG" gives 13
        // bytes.
        byte byteaMessage[] = new byte[tempbas.length+4];
        byteaMessage[i++] = (byte)0x05; // SOH
        byteaMessage[i++] = (byte)(tempbas.length+4);// length
        byteaMessage[i++] = (byte)0x94;
        System.arraycopy(tempbas, 0, byteaMessage, i, tempbas.length);
        i += tempbas.length;
        byteaMessage[byteaMessage.length-1] = IngenicoUtility.calcCRC(byteaMessage, byteaMessage.length-1);
        byte byteaMsgRecdFromDev[] = null;
        boolean moreData = true;
        StringBuffer stringBuffer = new StringBuffer();
        try
        {
            // The same request is resent for each packet. Header form and CRC are checked per
            // reply exactly as in vGetSignatureData. A status other than 0 or 0x80 throws. Each
            // packet's data, minus the trailing CRC, is decoded with the platform charset and
            // appended. 0x80 fetches another packet, and 0 ends the loop.
            while (moreData) {
                byteaMsgRecdFromDev = __m_MessageHandler.sendMyMsg(byteaMessage, byteaMessage.length);
                int nDataLength = byteaMsgRecdFromDev[1] & 0x00FF;
                s_Logger.debug("len = " + nDataLength);
                int j = 3;
                int k = 5;
                if(nDataLength == 0 && byteaMsgRecdFromDev.length > 3)
                {
                    nDataLength = (byteaMsgRecdFromDev[3] & 255) << 8 | byteaMsgRecdFromDev[2] & 255;
                    j = 5;
                    k = 7;
                }
                s_Logger.debug("len = " + nDataLength);
                byte crc = IngenicoUtility.calcCRC(byteaMsgRecdFromDev, nDataLength-1);
                if(crc != byteaMsgRecdFromDev[nDataLength-1]) {
                	s_Logger.fatal("Device response message CRC check failed");
                    throw new JposException(111, "Invalid CRC");
                }
                if((byteaMsgRecdFromDev[j] != 0 ) & (byteaMsgRecdFromDev[j] != -128))
                {
                	s_Logger.fatal("Invalid response code from device" + byteaMsgRecdFromDev[j]);
                    throw new JposException(111, "Could not RETRIEVE FILE");
                }
                byte toBeAppended[] = null;
                toBeAppended = new byte[byteaMsgRecdFromDev.length-k];
                i = toBeAppended.length;
                System.arraycopy(byteaMsgRecdFromDev, k-1, toBeAppended, 0, toBeAppended.length);
                stringBuffer.append(new String(toBeAppended));
                if(((byteaMsgRecdFromDev[j] != 0) & (byteaMsgRecdFromDev[j] != (byte)0x80)))
                {
                    moreData = false;
                    throw new JposException(111, "Error retrieving form file");
                }
                else {
                    if(!(byteaMsgRecdFromDev[j] == (byte)0x80)) {
                        moreData = false;
                    }
                    else {
                        // go back to i6k and get next packet(s)
                    }
                    toBeAppended = null;
                }
            }
            s_Logger.debug(stringBuffer.toString());
            return stringBuffer.toString();
        }
        catch(Exception e) {
        	getLastError();
        	s_Logger.fatal("Could not retrieve file", e);
            throw new JposException(JposConst.JPOS_E_FAILURE, 
            							"Could not retrieve file", e);
        }
    } 	
   	
	/**
	 * Maps 1 to en_us, 2 to en_ca, 3 to fr_ca and 4 to es_us, and sends the choice through
	 * updateAppVars. Any other value throws JPOS_E_ILLEGAL before anything is sent. The stored
	 * language changes only after updateAppVars returns.
	 */
	public void setLanguage(int language) throws JposException {
		if (!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
		String lang = "LANGUAGE=en_us";

        switch(language) {
        	case 1:
        		break;
        	case 2:
        		lang = "LANGUAGE=en_ca";
        		break;
        	case 3:
        		lang = "LANGUAGE=fr_ca";
        		break;
        	case 4:
        		lang = "LANGUAGE=es_us";
        		break;
        	default:
        		throw new JposException(JposConst.JPOS_E_ILLEGAL,
        				"language not supported!");
    	}
        updateAppVars(lang);
		__m_nLanguage = language;
	}
	
    /**
     * Returns the last language stored by setLanguage without any open check.
     */
    public int getLanguage() throws JposException 
    {
		return __m_nLanguage;
    }
    
    /**
     * Command 0x36 with row and column as one byte each. The reply is only logged at debug level
     * and its status is not checked, so only a send failure raises an error.
     */
    public void updateCursor(int row, int col) throws JposException {
		if (!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");

		if (!getClaimed()) 
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");

		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

		byte[] data = new byte[2];
		data[0] = (byte)row;
		data[1] = (byte)col;
		
    	byte[] byteaRespMsg = null;
		try {
			byteaRespMsg = __m_MessageHandler.sendRcvMsg((byte)0x36, data, data.length);
            if(s_Logger.isDebugEnabled())
        		s_Logger.debug(byteaRespMsg == null ? "x35 Null byte rec'd" : "x35 Bytes rec'd: " + byteaRespMsg.length);		
		} catch(Exception e) {
			s_Logger.fatal("Could not directIO -x35.", e);
			throw new JposException(111, "Could not directIO -x35", e);
		}
    }
    
    /**
     * Returns the current m_nbitOR flags. After endForm succeeds this is 0, so read it while the
     * form runs or before ending it.
     */
    public int getFormData() throws JposException
    {
    	if (!getOpen())
    		throw new JposException(JposConst.JPOS_E_ILLEGAL,
    				"Device is not opened");
    	return m_nbitOR;
    }
}
