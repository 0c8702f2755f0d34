package com.alnolix.jpos;

/* *******************************************************************************************************
 * UIAConst.java - All constants used in the UIA commands
 *
 *******************************************************************************************************
 */

public interface UIAConst
{
     
    //! Bitmask to enable MSR on UIAPoll
    int ENABLE_MSR = 0x01;
    //! Bitmask to enable RFID on UIAPoll		 
    int ENABLE_RFID = 0x02;
    //! Bitmask to enable SMARTCARD on UIAPoll
    int ENABLE_SMC = 0x04;
    //! Bitmask to enable both MSR && RFID on UIAPoll
    int ENABLE_MSR_RFID = 0x03;
    //! Bitmask to enable both MSR &&  SMARTCARD on UIAPoll
    int ENABLE_MSR_SMC = 0x05;
    //! Bitmask to enable both RFID && SMARTCARD on UIAPoll
    int ENABLE_RFID_SMC = 0x06;
    //! Bitmask to enable MSR && RFID && SMARTCARD on UIAPoll
    int ENABLE_MSR_RFID_SMC = 0x07;
    
    /* Variables associated with the display */
    //! Pattern to reference the display columns for a specific display type or a variable.
    String LD_STR_COLSIZE_PATTERN = "LD%sCOLSIZE";
    //! Pattern to reference the display rows for a specific display type or a variable.
    String LD_STR_ROWSIZE_PATTERN = "LD%sROWSIZE";
    //! Pattern to reference the display pixels per row for a specific display type or a variable.
    String LD_STR_HORSIZE_PATTERN = "LD%sHORSIZE";
    //! Pattern to reference the display pixels per column for a specific display type or a variable.
    String LD_STR_VERSIZE_PATTERN = "LD%sVERSIZE";
    //! Pattern to reference the display number of columns for a specified display id.
    String LD_INT_COLSIZE_PATTERN = "LD%dCOLSIZE";
    //! Pattern to reference the display number of rows for a specified display id.
    String LD_INT_ROWSIZE_PATTERN = "LD%dROWSIZE";
    //! Pattern to reference the display number of pixels per row for a specified display id.
    String LD_INT_HORSIZE_PATTERN = "LD%dHORSIZE";
    //! Pattern to reference the display number of pixels per column for a specified display id.
    String LD_INT_VERSIZE_PATTERN = "LD%dVERSIZE";
    //! Pattern to reference the display posX for a specified display id.
    String LD_CURSOR_X_PATTERN = "LD%dCURSORX";
    //! Pattern to reference the display posY for a specified display id.
    String LD_CURSOR_Y_PATTERN = "LD%dCURSORY";

    /* language for numeric PIN prompt */
    //! Available language list while using numeric PIN prompt.
    //!<p>\code String AVBL_LANG_LIST = "en,US;fr,CA;en,CA;es,US" \endcode
    String AVBL_LANG_LIST = "en,US;fr,CA;en,CA;es,US";
    //! Spanish language for numeric PIN prompt.
    //!<p>\code String SPANISH_PRMPT_LANG = "es,US" \endcode
    String SPANISH_PRMPT_LANG = "es,US";
    //! English language for numeric PIN prompt.
    //!<p>\code String ENGLISH_PRMPT_LANG = "en,US" \endcode
    String ENGLISH_PRMPT_LANG = "en,US";
    //! English-Canadian language for numeric PIN prompt.
    //!<p> \code String ENGLISHCA_PRMPT_LANG = "en,CA" \endcode
    String ENGLISHCA_PRMPT_LANG = "en,CA";
    //! French-Canadian language for numeric PIN prompt.
    //!<p>\code String FRENCH_PRMPT_LANG = "fr,CA" \endcode
    String FRENCH_PRMPT_LANG = "fr,CA";

    /* primary PIN language */
    //! string to designate Spanish as the primary PIN language
    //!<p>\code String SPANISH_PRIMARY_LANG = "es" \endcode
    String SPANISH_PRIMARY_LANG = "es";
    //! string to designate English as the primary PIN language
    //!<p>\code String ENGLISH_PRIMARY_LANG = "en" \endcode
    String ENGLISH_PRIMARY_LANG = "en";
    //! string to designate French as the primary PIN language
    //!<p>\code String FRENCH_PRIMARY_LANG = "fr" \endcode
    String FRENCH_PRIMARY_LANG = "fr";

    /* jposConfig prop names */
    //! Property to force the parsing of track 2 in the JPOS layer.
    //!<p>\code String JPOSCONFIG_PROP_PARSETR2 = "forceT2Parsing" \endcode
    String JPOSCONFIG_PROP_PARSETR2 = "forceT2Parsing";
    //! Property to disable the MSR.
    //!<p>\code String JPOSCONFIG_PROP_DISABLEMSR = "disableMsr" \endcode
    String JPOSCONFIG_PROP_DISABLEMSR = "disableMsr";
    //! Property to log UIA Messages in a file named ulog.txt
    //!<p>\code String JPOSCONFIG_PROP_ULOG = "ulog" \endcode
    String JPOSCONFIG_PROP_ULOG = "ulog";

    /* jposConfig prop names - Items in the Set Atributes*/
    //! Property to set the font to use
    //!<p>\code String JPOSCONFIG_PROP_FONT = "font" \endcode
    String JPOSCONFIG_PROP_FONT = "font";
    //! Property to set the attribute to use
    //!<p>\code String JPOSCONFIG_PROP_ATTR = "attribute" \endcode
    String JPOSCONFIG_PROP_ATTR = "attribute";
    //! Property to set / get the UIA configuration item value for PIN INACTIVITY TIMEOUT
    //!<p>\code String JPOSCONFIG_PROP_PINTO1 = "pinTimeout1" \endcode
    String JPOSCONFIG_PROP_PINTO1 = "pinTimeout1";
    //! Property to set / get the UIA configuration item value for PIN INTER KEY TIMEOUT
    //!<p>\code String JPOSCONFIG_PROP_PINTO2 = "pinTimeout2" \endcode
    String JPOSCONFIG_PROP_PINTO2 = "pinTimeout2";
    //! Property to set / get the UIA configuration item value for SIGNATURE INITIAL TIMEOUT
    //!<p>\code String JPOSCONFIG_PROP_SIGSTART = "sigStart" \endcode
    String JPOSCONFIG_PROP_SIGSTART = "sigStart";
    //! Property to set / get the UIA configuration item value for SIGNATURE TOTAL TIMEOUT
    //!<p>\code String JPOSCONFIG_PROP_SIGTOTAL = "sigTotal" \endcode
    String JPOSCONFIG_PROP_SIGTOTAL = "sigTotal";
    //! Property to get / set the UIA configuration item value for FOREGROUND COLOR
    //!<p>\code String JPOSCONFIG_PROP_FOREGRNDCLR = "foreground" \endcode
    String JPOSCONFIG_PROP_FOREGRNDCLR = "foreground";
    //! Property to get / set the UIA configuration item value for BACKGROUND COLOR
    //!<p>\code String JPOSCONFIG_PROP_BACKGRNDCLR = "background" \endcode
    String JPOSCONFIG_PROP_BACKGRNDCLR = "background";
    //! Property to get / set the UIA configuration item value for BACKLIGHT
    //!<p>\code String JPOSCONFIG_PROP_BACKLIGHT = "backLight" \endcode
    String JPOSCONFIG_PROP_BACKLIGHT = "backLight";
    //! Property to get / set the UIA configuration item value for MAXIMUM SIGNATURE SIZE
    //!<p>\code String JPOSCONFIG_PROP_MAXSIGSIZE = "maxSigSize" \endcode
    String JPOSCONFIG_PROP_MAXSIGSIZE = "maxSigSize";
    //! Property to get / set the UIA configuration item value to enable MSR BEEP
    //!<p>\code String JPOSCONFIG_PROP_MSRBEEP = "msrBeep" \endcode
    String JPOSCONFIG_PROP_MSRBEEP = "msrBeep";
    //! Property to get / set the UIA configuration item value to enable KEY BEEP
    //!<p>\code String JPOSCONFIG_PROP_KEYBEEP = "beep" \endcode
    String JPOSCONFIG_PROP_KEYBEEP = "beep";
    //! Property to enable / disable timeOut for Pin GetData Method during POLL state.
    //!<p>\code String JPOSCONFIG_PROP_PINGTO = "timeOut" \endcode
    String JPOSCONFIG_PROP_PINGTO = "timeOut";
    //! Property to get / set if Logging of configuration data is enabled or disabled.
    //!<p>\code String JPOSCONFIG_PROP_CONFIGLOG = "ConfigLog" \endcode
    String JPOSCONFIG_PROP_CONFIGLOG = "ConfigLog";
    //! Property to get / set the path to be used for configuring the device.
    //!<p>\code String JPOSCONFIG_PROP_CONFIGPATH = "ConfigPath" \endcode
    String JPOSCONFIG_PROP_CONFIGPATH = "ConfigPath";
    //! Property to set if display is cleared on the device before sending data. This could have a negative effect on \
    //! throughput if used with loops and many fonts are being sent.
    //!<p>\code String JPOSCONFIG_PROP_CLRSCRN = "clearScreen" \endcode
    String JPOSCONFIG_PROP_CLRSCRN = "clearScreen";
    //! Property to set the file validation mode used when Download method is called. Default value is VALIDATE_LRC
    //!<p>\code String JPOSCONFIG_PROP_VALIDATEFILE = "validateFile" \endcode
    String JPOSCONFIG_PROP_VALIDATEFILE = "validateFile";
    //! Property to get / set the format used for fetching a signature.
    //!<p>\code String JPOSCONFIG_PROP_SIGFORMAT = "sigFormat" \endcode
    String JPOSCONFIG_PROP_SIGFORMAT = "sigFormat";
    //! Property to get / set the Firing of Event for Progress. Default is 1 set to 0 to disable the Progress Events
    //! This property is valid for some of the UIA and CMA command like Run File, Update Key and Emv_Updatekey.
    //!<p>\code String JPOSCONFIG_PROP_FIRE_PROGRESS_EVENT = "FireProgressEvent" \endcode
    String JPOSCONFIG_PROP_FIRE_PROGRESS_EVENT = "FireProgressEvent";
    //! Property to get / set the Current Prompt Language for PIN prompt. The default is "en,US". 
    //! Available language list while using numeric PIN prompt is listed in #AVBL_LANG_LIST.
    //!<p>\code String JPOSCONFIG_PROP_CURRENT_PROMPT_LANGUAGE = "currentPromptLanguage" \endcode
    String JPOSCONFIG_PROP_CURRENT_PROMPT_LANGUAGE = "currentPromptLanguage";
    //! Property to enable/disable USB Reset. This property is valid for the vp8800 library.
    //!<p>\code String JPOSCONFIG_PROP_USBRESET = "CapUSBReset" \endcode
    String JPOSCONFIG_PROP_USBRESET = "CapUSBReset";
    //! Property to set the Display Form name to open during direct I/O open/claim. This property is valid for the vp8800 library.
    //!<p>\code String JPOSCONFIG_PROP_DISPLAYFORMACTION_CLAIM = "DisplayFormActionClaim" \endcode
    String JPOSCONFIG_PROP_DISPLAYFORMACTION_CLAIM = "DisplayFormActionClaim";
    //! Property to set the Display Form name to open during direct I/O enable. This property is valid for the vp8800 library.
    //!<p>\code String JPOSCONFIG_PROP_DISPLAYFORMACTION_DEVICEENABLE = "DisplayFormActionDeviceEnable" \endcode
    String JPOSCONFIG_PROP_DISPLAYFORMACTION_DEVICEENABLE = "DisplayFormActionDeviceEnable";
    //! Property to set the Display Form name to open during direct I/O disable. This property is valid for the vp8800 library.
    //!<p>\code String JPOSCONFIG_PROP_DISPLAYFORMACTION_DEVICEDISABLE = "DisplayFormActionDeviceDisable" \endcode
    String JPOSCONFIG_PROP_DISPLAYFORMACTION_DEVICEDISABLE = "DisplayFormActionDeviceDisable";
    //! Property to set the Display Form name to open during direct I/O data event. This property is valid for the vp8800 library.
    //!<p>\code String JPOSCONFIG_PROP_DISPLAYFORMACTION_DEVICEDATAEVENT = "DisplayFormActionDataEvent" \endcode
    String JPOSCONFIG_PROP_DISPLAYFORMACTION_DEVICEDATAEVENT = "DisplayFormActionDataEvent";
    //! Property to set the Display Form name to open during direct I/O error event. This property is valid for the vp8800 library.
    //!<p>\code String JPOSCONFIG_PROP_DISPLAYFORMACTION_DEVICEERROREVENT = "DisplayFormActionErrorEvent" \endcode
    String JPOSCONFIG_PROP_DISPLAYFORMACTION_DEVICEERROREVENT = "DisplayFormActionErrorEvent";
    //! Property to set the Display Form name to open during direct I/O release. This property is valid for the vp8800 library.
    //!<p>\code String JPOSCONFIG_PROP_DISPLAYFORMACTION_RELEASE = "DisplayFormActionRelease" \endcode
    String JPOSCONFIG_PROP_DISPLAYFORMACTION_RELEASE = "DisplayFormActionRelease";

    /* constants for I/O */
    //! The signature parsing format.
    //!<p>\code String UIA_4BYTERAW_SIGFORMAT = "SIG_FORMAT=0" \endcode
    String UIA_4BYTERAW_SIGFORMAT = "SIG_FORMAT=0";
    //! The signature parsing format.
    //!<p>\code String UIA_3BYTEASCII_SIGFORMAT = "SIG_FORMAT=1" \endcode
    String UIA_3BYTEASCII_SIGFORMAT = "SIG_FORMAT=1";
    //! The card number variable
    //!<p>\code String UIA_VAR_CARDNUMBER = "CARDNUMBER=" \endcode
    String UIA_VAR_CARDNUMBER = "CARDNUMBER=";
    //! The key index variable
    //!<p>\code String UIA_VAR_KEYINDEX = "KEYINDEX=" \endcode
    String UIA_VAR_KEYINDEX = "KEYINDEX=";
    //! The prompt index variable
    //!<p>\code String UIA_VAR_PROMPTINDEX = "PROMPTINDEX=" \endcode
    String UIA_VAR_PROMPTINDEX = "PROMPTINDEX=";
    //! The PIN encryption variable
    //!<p>\code String UIA_VAR_PINENCRYPTION = "PINENCRYPTION=" \endcode
    String UIA_VAR_PINENCRYPTION = "PINENCRYPTION=";
    //! The correct card number used as seed for Ansi X9.8 encryption
    //!<p>\code String UIA_VAR_s_PINCARDNUMBER = "s_PINCARDNUMBER=" \endcode
    String UIA_VAR_s_PINCARDNUMBER = "s_PINCARDNUMBER=";
    //! Use RSA for PIN Encryption. \see Run the P2PE_LoadKeyRSA PIN Encryption type before using RSA encryption.
    //!< p> \code String UIA_VAR_RSA_ENCRYPT = "RSA_ENCRYPT=" \endcode
    String UIA_VAR_RSA_ENCRYPT = "RSA_ENCRYPT=";
    //! The RSA Key group. \see Run the P2PE_LoadKeyRSA PIN Encryption type before using RSA encryption.
    //!< p> \code String UIA_VAR_RSA_KEY = "RSA_KEY=" \endcode
    String UIA_VAR_RSA_KEY = "RSA_KEY=";
    //! \cond INTERNALDOCUMENTATION
    //! The timeout for the first key in a PIN sequence
    //!<p>\code String UIA_VAR_PINFIRSTTIMEOUT = "PINFIRSTTIMEOUT=" \endcode
    String UIA_VAR_PINFIRSTTIMEOUT = "PINFIRSTTIMEOUT=";
    //! The timeout for subsequent keys in a PIN sequence
    //!<p>\code String UIA_VAR_PININTERKEYTIMEOUT = "PININTERKEYTIMEOUT=" \endcode
    String UIA_VAR_PININTERKEYTIMEOUT = "PININTERKEYTIMEOUT=";
    //! \endcond
    //! The default prompt for an MSR read in the MSR window
    //!<p>\code String UIA_VAR_CARDPROMPT = "CARDPROMPT=" \endcode
    String UIA_VAR_CARDPROMPT = "CARDPROMPT=";
    //! The beep for a bad MSR read event
    //!<p>\code String UIA_VAR_MSRBADBEEP = "MSRBADBEEP=" \endcode
    String UIA_VAR_MSRBADBEEP = "MSRBADBEEP=";
    //! The beep for a good MSR read event
    //!<p>\code String UIA_VAR_MSRGOODBEEP = "MSRGOODBEEP=" \endcode
    String UIA_VAR_MSRGOODBEEP = "MSRGOODBEEP=";
    //! The current prompt language for PIN numeric prompts
    //!<p>\code String UIA_VAR_CURRENTPROMPTLANG = "CURRENTLANGUAGE=" \endcode
    String UIA_VAR_CURRENTPROMPTLANG = "CURRENTLANGUAGE=";
    //! The index for Format Specifier. (Index of the display forms).
    //!<p>\code String UIA_VAR_FORMATSPECIFIERINDEX = "FORMATSPECIFIERINDEX=" \endcode
    String UIA_VAR_FORMATSPECIFIERINDEX = "FORMATSPECIFIERINDEX=";
    //! The Format Specifier. (Index name of the Display Forms).
    //!<p>\code String UIA_VAR_FORMATSPECIFIER = "FORMATSPECIFIER=" \endcode
    String UIA_VAR_FORMATSPECIFIER = "FORMATSPECIFIER=";
    //! The tone time for Tone 1 (Terminal only)
    //!<p>\code String UIA_VAR_TONE1_TIMER = "TONE1TIMER=" \endcode
    String UIA_VAR_TONE1_TIMER = "TONE1TIMER=";
    //! The frequency for Tone 1 (Terminal only)
    //!<p>\code String UIA_VAR_TONE1_FREQUENCY = "TONE1FREQUENCY=" \endcode
    String UIA_VAR_TONE1_FREQUENCY = "TONE1FREQUENCY=";
    //! The tone time for Tone 2 (Terminal only)
    //!<p>\code String UIA_VAR_TONE2_TIMER = "TONE2TIMER=" \endcode
    String UIA_VAR_TONE2_TIMER = "TONE2TIMER=";
    //! The frequency for Tone 2 (Terminal only)
    //!<p>\code String UIA_VAR_TONE2_FREQUENCY = "TONE2FREQUENCY=" \endcode
    String UIA_VAR_TONE2_FREQUENCY = "TONE2FREQUENCY=";
    //! The has download status variable
    //!<p>\code String UIA_VAR_HASDOWNLOADSTATUS = "ro_HASDOWNLOADSTATUS" \endcode
    String UIA_VAR_HASDOWNLOADSTATUS = "ro_HASDOWNLOADSTATUS";
    //! The prompt list for numeric PINs read-only variable
    //!<p>\code String UIA_VAR_PINPROMPTLIST = "ro_PINPROMPTLIST" \endcode
    String UIA_VAR_PINPROMPTLIST = "ro_PINPROMPTLIST";
    //! Maximum length of a signature.
    //!<p>\code String UIA_VAR_SIG_MAX_LEN = "SIGMAXLEN=" \endcode
    String UIA_VAR_SIG_MAX_LEN = "SIGMAXLEN=";
    //! Minimum length of PIN to be entered by user.
    //!<p>\code String UIA_VAR_PIN_MIN = "PINMINKEY=" \endcode
    String UIA_VAR_PIN_MIN = "PINMINKEY=";
    //! Maximum length of PIN to be entered by user.
    //!<p>\code String UIA_VAR_PIN_MAX = "PINMAXKEY=" \endcode
    String UIA_VAR_PIN_MAX = "PINMAXKEY=";

    /* constants for getIDs() */
    //! The terminal has DH enabled.
    //!<p>\code String GETIDS_PROP_NAME_DH_ENABLED = "DH_ENABLED" \endcode
    String GETIDS_PROP_NAME_DH_ENABLED = "DH_ENABLED";
    //! The terminal has started a DH session.
    //!<p>\code String GETIDS_PROP_NAME_DH_SESSION = "DH_SESSION" \endcode
    String GETIDS_PROP_NAME_DH_SESSION = "DH_SESSION";

    /* constants for getStats() */
    //! The serial number of the terminal.
    //!<p> \code String GETSTATS_PROP_NAME_TERMINAL_SERIAL_NUMBER = "TERM_SERIAL#" \endcode
    String GETSTATS_PROP_NAME_TERMINAL_SERIAL_NUMBER = "TERM_SERIAL#";

    /* constants for Calling Message IDs */

    //! Bitmask Flag for callingMessageID. 
    //! The message included a control button
    byte UIA_RSP_HASCTRLBTN = (byte)0x01;
    //! Bitmask Flag for callingMessageID
    //! The message included a checkbox
    byte UIA_RSP_HASCHKBOX = (byte)0x02;
    //! Bitmask Flag for callingMessageID
    //! The message included a radio button
    byte UIA_RSP_HASRADIO = (byte)0x04;
    //! Bitmask Flag for callingMessageID
    //! The message included a key shortcut array
    byte UIA_RSP_KEYMASK = (byte)0x08;
    //! Bitmask Flag for callingMessageID
    //! The message included a signature box
    byte UIA_RSP_HASSIGBOX = (byte)0x10;
    //! The default seperator for the variables returned from \see UIAPoll
    char UIA_VAR_DEFAULT_SEPARATOR = '\n';

    //! IST Frame Lead byte (Message)
    //! \cond INTERNALDOCUMENTATION
    byte UIA_MSG_LEAD_BYTE = (byte)0x05;
    //! \endcond
    //! IST Frame Lead byte (Response)
    //!<p> \code byte UIA_RSP_LEAD_BYTE = (byte)0x00 \endcode
    byte UIA_RSP_LEAD_BYTE = (byte)0x00;
    //! IST Frame Function Code (Get Signature)
    //! \cond INTERNALDOCUMENTATION
    byte UIA_FC_GET_SIG = (byte)0x02;
    //! IST Frame Function Code (Get Next)
    byte UIA_FC_GET_NEXT = (byte)0x05;
    //! IST Frame Function Code (Get IDs)
    byte UIA_FC_IDS = (byte)0x08;
    //! IST Frame Function Code (Get IDs 2)
    byte UIA_FC_IDS2 = (byte)0x0C;
    //! IST Frame Function Code (Get Stats)
    byte UIA_FC_GETSTATS = (byte)0x0D;
    //! IST Frame Function Code (Abort Magnetic Stripe)
    byte UIA_FC_ABORT_MAG = (byte)0x0A;
    //! IST Frame Function Code (Configuration)
    byte UIA_FC_CONFIG = (byte)0x0B;
    //! IST Frame Function Code (Load Form)
    byte UIA_FC_FORM = (byte)0x11;
    //! IST Frame Function Code (Poll Form Event)
    byte UIA_FC_POLL_FORM = (byte)0x12;
    //! IST Frame Function Code (Numeric Entry)
    byte UIA_FC_NUM_ENTRY = (byte)0x15;
    //! IST Frame Function Code (Buffered Numeric Entry)
    byte UIA_FC_BUFF_NUMERIC_ENTRY = (byte)0x17;
    //! IST Frame Function Code (Buffered Alphanumeric Entry)
    byte UIA_FC_BUFF_ALPNUM_ENTRY = (byte)0x18;
    //! IST Frame Function Code (Poll Numeric Entry)
    byte UIA_FC_POLL_ENTRY = (byte)0x16;
    //! IST Frame Function Code (Compute MAC)
    byte UIA_FC_COMPUTE_MAC = (byte)0x1A;
    //! IST Frame Function Code (Verify MAC)
    byte UIA_FC_VERIFY_MAC = (byte)0x1B;
    //! IST Frame Function Code (Display Screen / Form)
    byte UIA_FC_SHOW = (byte)0x21;
    //! IST Frame Function Code (Send Receipt Data)
    byte UIA_FC_LOOP = (byte)0x23;
    //! IST Frame Function Code (Delete Forms)
    byte UIA_FC_DEL_FORMS = (byte)0x93;
    //! IST Frame Parameter (Delete All Forms)
    byte UIA_PARM_DELALL_FORMS = (byte)0xFF;
    //! IST Frame Function Code (Clear Scroll Window)
    byte UIA_FC_CLR_SCROLL = (byte)0x30;
    //! IST Frame Function Code (Clear Screen)
    byte UIA_FC_CLR_SCRN = (byte)0x31;
    //! IST Frame Function Code (Text Print)
    byte UIA_FC_TEXT = (byte)0x32;
    //! IST Frame Function Code (Set Variables)
    byte UIA_FC_SETVAR = (byte)0xA1;
    //! IST Frame Function Code (Get Variables)
    byte UIA_FC_GETVAR = (byte)0xA2;
    //! IST Frame Function Code (Set Screen Font)
    byte UIA_FC_FONT = (byte)0x33;
    //! IST Frame Function Code (Text Delete Last)
    byte UIA_FC_DEL_TEXT = (byte)0x35;
    //! IST Frame Function Code (Update Cursor Position )
    byte UIA_FC_UPDATE_CURSOR = (byte)0x36;
    //! IST Frame Function Code (Text @ Pixel)
    byte UIA_FC_TEXT_AT = (byte)0x34;
    //! IST Frame Function Code (Enable Magnetic Stripe)
    byte UIA_FC_ENABLE_MSR = (byte)0x41;
    //! IST Frame Function Code (Poll Magnetic Stripe)
    byte UIA_FC_POLL_MSR = (byte)0x42;
    //! IST Frame Function Code (Poll Smart Card)
    byte UIA_FC_POLL_SMC = (byte)0x67;
    //! IST Frame Function Code (Store BMP to Flash)
    byte UIA_FC_STORE_BMP = (byte)0x51;
    //! IST Frame Function Code (Master Session PIN Block Request)
    byte UIA_FC_MS_PIN = (byte)0x61;
    //! IST Frame Function Code (DUKPT PIN Block Request)
    byte UIA_FC_DUKPT_PIN = (byte)0x62;
    //! IST Frame Function Code (Poll PIN Data)
    byte UIA_FC_POLL_PIN = (byte)0x63;
    //! IST Frame Function Code (Turn Around Time)
    byte UIA_FC_TURNAROUND = (byte)0x71;
    //! IST Frame Function Code (Get Log Entry)
    byte UIA_FC_LAST_ERROR = (byte)0x81;
    //! IST Frame Function Code (Dump Logs)
    byte UIA_FC_DUMP_LOG = (byte)0x82;
    //! IST Frame Function Code (Set Time)
    byte UIA_FC_SET_DATIME = (byte)0x84;
    //! \endcond
    //! \prototype byte UIA_FC_BEEP = (byte)0x85;
    //! IST Frame Function Code (Beep)
    byte UIA_FC_BEEP = (byte)0x85;
    //! IST Frame Function Code (File Save to Flash)
    //! \cond INTERNALDOCUMENTATION
    byte UIA_FC_SAVE_FILE = (byte)0x91;
    //! IST Frame Function Code (Run File from Flash)
    byte UIA_FC_RUN_FILE = (byte)0x92;
    //! IST Frame Function Code (Delete File from Flash)
    byte UIA_FC_DEL_FILE = (byte)0x93;
    //! IST Frame Function Code (Retrieve File)
    byte UIA_FC_RETR_FILE = (byte)0x94;
    //! IST Frame Function Code (Get File Status)
    //! \endcond
    //! \prototype byte UIA_FC_FILE_STATUS = (byte)0x95;
    //! IST Frame Function Code (Get File Status)
    byte UIA_FC_FILE_STATUS = (byte)0x95;
    //! IST Frame Function Code 2 (Form Version)
    //! \cond INTERNALDOCUMENTATION
    byte UIA_FC2_FORM_VERSION = (byte)0x03;
    //! IST Frame Function Code 2 (Get Download Status)
    byte UIA_FC2_DOWNLOAD_STATUS = (byte)0x04;
    //! IST Frame Function Code (Secure Card Command)
    byte UIA_FC_SCC = (byte)0xA8;
    //! IST Frame Function Code (Single Button)
    byte UIA_FC_SINGLE_BTN = (byte)0xFF;
    //! IST Frame Function Code (EMV PIN)
    byte UIA_FC_EMV_PIN = (byte)0xA5;
    //! IST Frame Function Code 2 (Master Session)
    byte UIA_FC2_MS_PIN = (byte)0x20;
    //! IST Frame Function Code 2 (Load Master Session Key)
    byte UIA_FC2_LOAD_MS_KEY = (byte)0x30;
    //! IST Frame Function Code 2 (Master Session Abort)
    byte UIA_FC2_MS_ABORT = (byte)0x51;
    //! IST Frame Function Code 2 (DUKPT PIN)
    byte UIA_FC2_DUKPT_PIN = (byte)0x70;
    //! IST Frame Function Code 2 (DUKPT Abort)
    byte UIA_FC2_DUKPT_ABORT = (byte)0x72;
    //! \endcond
    //! RC for PIN cancel from keypad.
    //! \prototype byte UIA_RC_PIN_CANC = (byte)0x3B;
    //! RC for PIN cancel from keypad.
    byte UIA_RC_PIN_CANC = (byte)0x3B;
    //! RC for PIN clear from keypad.
    //! \prototype byte UIA_RC_PIN_CLR = (byte)0x3D;
    //! RC for PIN clear from keypad.
    byte UIA_RC_PIN_CLR = (byte)0x3D;
    //! RC for command success.
    //! \prototype byte UIA_RC_SUCCESS = (byte)0x00;
    //! RC for command success.
    byte UIA_RC_SUCCESS = (byte)0x00;
    //! \cond INTERNALDOCUMENTATION
    //! RC for command with data remaining.
    byte UIA_RC_MORE_DATA = (byte)0x80;
    //! RC when command returns no data.
    byte UIA_RC_NO_DATA = (byte)0xF0;
    //! RC for control button not displayed.
    byte UIA_RC_CTRL_NOT_DISP = (byte)0xFA;
    //! RC for device not found.
    byte UIA_RC_NOT_FOUND = (byte)0xF6;
    //! \endcond
    //! \prototype byte UIA_RC_SECURITY_FAILED = (byte)0xF7;
    //!RC for MSR security failed.
    byte UIA_RC_SECURITY_FAILED = (byte)0xF7;
    //! RC when command return only 1 key.
    //! \cond INTERNALDOCUMENTATION
    byte UIA_RC_KEY_PRESS = (byte)0x01;
    //! RC for invalid poll.
    byte UIA_RC_INVALID_POLL = (byte)0xFE;
    //! RC for EMV contactless without an amount.
    byte UIA_RC_EMV_CLESS_NOAMOUNT = (byte)0xFB;
    //! \prototype byte UIA_RC_VERIFICATION_FAILED = (byte)0x12;
    //! RC for verification failed, user could not have pressed keys.
    byte UIA_RC_VERIFICATION_FAILED = (byte)0x12;
    //! RC for no key was pressed or command timedout.
    byte UIA_RC_NO_KEY = (byte)0xF1;
    //! RC for timedout / invalid windowID.
    byte UIA_RC_TIMEO = (byte)0xF2;
    //! RC for bad parameter.
    byte UIA_RC_BAD_PARAM = (byte)0xF4;
    //! RC for system error.
    byte UIA_RC_SYSTEM = (byte)0xF8;
    //! RC for Signature Buffer Full.
    byte UIA_RC_SIGBUFF_FULL = (byte)0xF9;
    //! USB Specific. RC for bad STX or CMD over USB.
    byte UIA_RC_BAD_STX_CMD = (byte)0xFC;
    //! Serial Specific. RC for Unknown command over RS 232.
    byte UIA_RC_UNKNOWN_CMD = (byte)0xFD;
    //! Serial Specific. Terminal RC for bad CRC.
    byte UIA_RC_BAD_CRC = (byte)0xFF;
    //! RC for power up.
    //! \prototype byte UIA_RC_POWERUP = (byte)0xEF;
    byte UIA_RC_POWERUP = (byte)0xEF;
    //! \endcond
    //! RC for Keypad canceled a form.
    byte UIA_RC_KEYPAD_CANC = (byte)0xED;
    //! \cond INTERNALDOCUMENTATION
    //! RC if command is already in progress.
    byte UIA_RC_IN_PROGRESS = (byte)0xE2;
    //! Bad PIN ( PINb != PINc)
    byte UIA_RC_PINB_NOT_EQUALS_PINC = (byte)0xC1;
    //! Bad PIN ( PINa == PINb)
    byte UIA_RC_PINA_EQUALS_PINB = (byte)0xC2;
    //! Bad PIN (PINc is Weak PIn )
    byte UIA_RC_PINC_WEAK = (byte)0xC3;
    //! \endcond
    //! \prototype byte UIA_MSR_ERR_TR1 = (byte)0xF1;
    //! MSR track 1 error.
    byte UIA_MSR_ERR_TR1 = (byte)0xF1;
    //! MSR track 2 error.
    byte UIA_MSR_ERR_TR2 = (byte)0xF2;
    //! MSR track 3 error.
    byte UIA_MSR_ERR_TR3 = (byte)0x73;
    //! MSR track 1 good read.
    byte UIA_MSR_GOOD_TR1 = (byte)0x61;
    //! MSR track 2 good read.
    byte UIA_MSR_GOOD_TR2 = (byte)0x62;
    //! MSR track 3 good read.
    byte UIA_MSR_GOOD_TR3 = (byte)0x63;
    //! MSR end of data.
    byte UIA_MSR_END_OF_DATA = (byte)0x6F;
    //! MSR hidden internal error codes - Bad LRC on track
    byte UIA_MSR_HIDDEN_BAD_LRC = (byte)0x01;
    //! MSR hidden internal error codes - Bad LRC Parity on track
    //! \cond INTERNALDOCUMENTATION
    byte UIA_MSR_HIDDEN_BAD_LRC_PARITY = (byte)0x02;
    //! MSR hidden internal error codes - Bad Data Parity on track
    byte UIA_MSR_HIDDEN_BAD_DATA_PARITY = (byte)0x03;
    //! MSR hidden internal error codes - Bad End Of Track and Track Marker
    byte UIA_MSR_HIDDEN_BAD_END_OF_TR = (byte)0x04;
    //! MSR hidden internal error codes - Bad Start Of Track and Track Marker
    byte UIA_MSR_HIDDEN_BAD_START_OF_TR = (byte)0x05;
    //! MSR hidden internal error codes - No Track Found
    byte UIA_MSR_HIDDEN_NO_TRACK_FOUND = (byte)0x06;
    //! MSR hidden internal error codes - MSR Failure Internally
    byte UIA_MSR_HIDDEN_INTERNAL_ERROR = (byte)0x07;
    //! \endcond
    //! Font Attribute Fixed width 16x08.
    //! \prototype byte UIA_FONT_FXD_8_16 = (byte)0x02;
    //! Font Attribute Fixed width 16x08.
    byte UIA_FONT_FXD_8_16 = (byte)0x02;
    //! \cond INTERNALDOCUMENTATION
    //! Font Attribute Fixed Width Bold 16x08.
    //! \prototype byte UIA_FONT_FXDB_8_16 = (byte)0x03;
    //! Font Attribute Fixed Width Bold 16x08.
    byte UIA_FONT_FXDB_8_16 = (byte)0x03;
    //! Font Attribute Fixed Width 8x6.
    //! \prototype byte UIA_FONT_FXD_6_8 = (byte)0x08;
    //! Font Attribute Fixed Width 8x6.
    byte UIA_FONT_FXD_6_8 = (byte)0x08;
    //! Font Attribute Proportional Variable 6.
    //! \prototype byte UIA_FONT_VAR6 = (byte)0x00;
    //! Font Attribute Proportional Variable 6.
    byte UIA_FONT_VAR6 = (byte)0x00;
    //! Font Attribute Proportional Variable 8.
    //! \prototype byte UIA_FONT_VAR8 = (byte)0x01;
    //! Font Attribute Proportional Variable 8.
    byte UIA_FONT_VAR8 = (byte)0x01;
    //! Font Attribute Serif 16.
    //! \prototype byte UIA_FONT_ROMAN16 = (byte)0x05;
    //! Font Attribute Serif 16.
    byte UIA_FONT_ROMAN16 = (byte)0x05;
    //! Font Attribute SansSerif 20.
    //! \prototype byte UIA_FONT_SANS20 = (byte)0x06;
    //! Font Attribute SansSerif 20.
    byte UIA_FONT_SANS20 = (byte)0x06;
    //! Font Attribute SansSerif 29.
    //! \prototype byte UIA_FONT_SANS29 = (byte)0x09;
    //! Font Attribute SansSerif 29.
    byte UIA_FONT_SANS29 = (byte)0x09;
    //! Default font..
    //! \prototype byte UIA_FONT_DEFAULT = (byte)0x02;
    //! Default font..
    byte UIA_FONT_DEFAULT = (byte)0x02;
    //! UIA Parameter - Set / Get Parameter
    //! UIA Parameter Pin Timeouts. 
    byte UIA_PARM_CONFIG_PIN_1ST_BTN_TIMEO = (byte)0xFA;
    //! UIA Parameter Pin Timeouts.
    byte UIA_PARM_CONFIG_PIN_INTERBTN_TIMEO = (byte)0xF8;
    //! UIA Parameter Backlight.
    byte UIA_PARM_CONFIG_BACKLIGHT = (byte)0xF9;
    //! UIA Parameter Maximum Size for a Signature.
    byte UIA_PARM_CONFIG_MAX_SIG_SIZE = (byte)0xFE;
    //! UIA Parameter Enable / Disable Logging
    byte UIA_PARM_CONFIG_LOGGING = (byte)0x01;
    //! UIA Parameter initial timeout for Signatures.
    byte UIA_PARM_CONFIG_SIG_IST_TIMEO = (byte)0x02;
    //! UIA Parameter total timeout for Signatures.
    byte UIA_PARM_CONFIG_SIG_TOTAL_TIMEO = (byte)0x03;
    //! UIA Parameter Foreground color.
    byte UIA_PARM_CONFIG_FOREGRND = (byte)0x04;
    //! UIA Parameter Background color.
    byte UIA_PARM_CONFIG_BACKGRND = (byte)0x05;
    //! UIA Parameter Default Font.
    byte UIA_PARM_CONFIG_FONT = (byte)0x06;
    //! UIA Parameter Keymask.
    byte UIA_PARM_CONFIG_KEYMASK = (byte)0x07;
    //! UIA Parameter enable / disable Keybeep.
    byte UIA_PARM_CONFIG_KEYBEEP = (byte)0x08;
    //! UIA Parameter Reset device.
    byte UIA_PARM_CONFIG_RESET_DEVICE = (byte)0x09;
    //! UIA Parameter enable / disable MSR Beep.
    byte UIA_PARM_CONFIG_MSRBEEP = (byte)0x0A;
    //! \endcond
    //! \prototype byte UIA_PARM_FC95_ALLFILES = (byte)0x02;
    //! UIA Parameter PP External and / or ICG. 
    byte UIA_PARM_FC95_ALLFILES = (byte)0x02;
    //! UIA Parameter ICG.
    byte UIA_PARM_FC95_ICG = (byte)0x01;
    //! UIA Parameter Turn Around Time.
    byte UIA_PARM_TURNAROUND = (byte)0x62;
    //! \cond INTERNALDOCUMENTATION
    //! Diffie-hellman parameter  g
    byte UIA_KE_DH_G = (byte)0x01;
    //! Diffie-hellman parameter  p
    byte UIA_KE_DH_P = (byte)0x02;
    //! Diffie-hellman parameter  u
    byte UIA_KE_DH_U = (byte)0x03;
    //! Diffie-hellman parameter  v
    byte UIA_KE_DH_V = (byte)0x04;
    //! Diffie-hellman parameter  Enable / Disable Session Key Exchange
    byte UIA_KE_DH_ENABLED = (byte)0x05;
    //! \endcond 
    //! Diffie-hellman test
    //! \cond INTERNALDOCUMENTATION
    byte UIA_KE_DH_TEST = (byte)0x07;
    //! DH Session Key Exchange enabled value 0
    byte UIA_KE_DH_ENABLED_VALUE0 = (byte)0x00;
    //! DH Session Key Exchange enabled value 1
    byte UIA_KE_DH_ENABLED_VALUE1 = (byte)0x01;
    //! Get File - file download completed on terminal
    byte UIA_DS_COMPLETE = (byte)0x00;
    //! Get File - file download aborted
    byte UIA_DS_ABORTED = (byte)0x01;
    //! Get File - file downloading in progress
    byte UIA_DS_IN_PROGRESS = (byte)0x02;
    //! Get File - file transfer completed and being processed on terminal
    byte UIA_DS_PROCESSING = (byte)0x03;
    //! Get File - error has occured
    byte UIA_DS_ERROR = (byte)0x04;
    //! \endcond

    /* Turn Around Time */
    //! Turn Around Time message.
    byte[] UIA_MSG_X71 = {UIA_MSG_LEAD_BYTE, UIA_MSG_LEAD_BYTE, UIA_FC_TURNAROUND, UIA_PARM_TURNAROUND, (byte)0x13}; // last byte is the checksum
    //! get IDs 0x08 - displays and SN#
    byte[] UIA_MSG_X08 = {UIA_MSG_LEAD_BYTE, 0x04, UIA_FC_IDS, 0x09};
    //! Get IDs2 0x0C
    byte[] UIA_MSG_X0C = {UIA_MSG_LEAD_BYTE, 0x04, UIA_FC_IDS2, 0x0D}; // get terminal info
    //! get COMMON ID's 0x0D
    byte[] UIA_MSG_X0D = {UIA_MSG_LEAD_BYTE, 0x04, UIA_FC_GETSTATS, 0x0C}; // get terminal info
    //! get LOCAl CTS ID's 0x2F
    byte[] UIA_MSG_X2F = {UIA_MSG_LEAD_BYTE, 0x04, 0x2F, 0x2E}; // get terminal info Display / Onguard id's

    //! \cond INTERNALDOCUMENTATION
    //! Message 0x07
    byte[] UIA_RBA_MSG_07 = { (byte)0x02, (byte)0x30
     , (byte)0x37, (byte)0x2e, 0x03, 0x2a }; /* checksum = XOR of the bytes after STX */

    //! get IPP ID's 0x81
    byte[] UIA_MSG_X81 = {UIA_MSG_LEAD_BYTE, 0x04, (byte)0x81, (byte)0x80}; // Get IPP id's

    //! get signature 0x02	
    byte[] UIA_MSG_X02 = {UIA_MSG_LEAD_BYTE, 0x04, 0x02, 0x03};
    //! get key mask, poll for touch 0x05	
    byte[] UIA_MSG_X05 = {UIA_MSG_LEAD_BYTE, 0x04, 0x05, 0x04}; // poll for touch command	
    //! message 0x31
    byte[] UIA_MSG_X31 = {UIA_MSG_LEAD_BYTE, 0x04, 0x31, 0x30};
    //! get cardnumber 0x30	
    byte[] UIA_MSG_X30 = {UIA_MSG_LEAD_BYTE, 0x04, 0x30, 0x31};
    //! poll form 0x12
    byte[] UIA_MSG_X12 = {UIA_MSG_LEAD_BYTE, 0x04, 0x12, 0x13}; // poll form	
    //! poll Numeric entry 0x16		
    byte[] UIA_MSG_X16 = {UIA_MSG_LEAD_BYTE, 0x04, 0x16, 0x17}; // poll Numeric entry	
    //! abort MSR 0x0a	
    byte[] UIA_MSG_X0A = {UIA_MSG_LEAD_BYTE, 0x04, 0x0A, 0x0B}; // abort MSR	
    //! poll MSR 0x42	
    byte[] UIA_MSG_X42 = {UIA_MSG_LEAD_BYTE, 0x04, 0x42, 0x43}; // poll MSR	
    //! poll SMARTCARD 0x67
    byte[] UIA_MSG_X67 = {UIA_MSG_LEAD_BYTE, 0x04, 0x67, 0x66}; // poll Smart Card
    //! disable function keys, no function buttons displayed, send param = 06
    byte[] UIA_MSG_XEC_DISABLE_FUNCKEYS = {UIA_MSG_LEAD_BYTE, 
     (byte)0x06, (byte)0xFF, (byte)0x10, 
     (byte)0x00, (byte)0xEC};
    //! enable function keys, function buttons only displayed, send param == 06
    byte[] UIA_MSG_XFF_ENABLE_FUNCKEYS = {UIA_MSG_LEAD_BYTE,
     (byte)0x06, (byte)0xFF, (byte)0x10,
     (byte)0x01, (byte)0xED};
    //! \endcond

    //! \cond INTERNALDOCUMENTATION
    byte UIA_RC_BAD_CHECKSUM = UIA_RC_BAD_CRC;
    /**
     * Alias of UIA_RC_VERIFICATION_FAILED (0x12), so the short and long names always compare equal
     * and can be used interchangeably when checking a return code.
     */
    byte UIA_RC_VERIF_FAIL = UIA_RC_VERIFICATION_FAILED;
    /**
     * Same value (0x03) as UIA_FC2_FORM_VERSION. Where a form-version request is built, the
     * parameter byte and the second function code hold the same number.
     */
    byte UIA_PARM_FORM_VERSION = (byte)0x03;
    /**
     * A zero value selects the default single-button behaviour. It shares 0x00 with UIA_RC_SUCCESS
     * and UIA_FONT_VAR6, so the meaning depends on which field the byte is placed in.
     */
    byte UIA_SBC_DEFAULT = (byte)0x00;
    /**
     * The function keys use consecutive codes from 0x40, so key Fn is 0x40 + (n - 1); for example,
     * F3 = 0x40 + 2 = 0x42. Keep F1 to F4 contiguous if the range is ever extended.
     */
    byte UIA_SBC_F1 = (byte)0x40;
    byte UIA_SBC_F2 = (byte)0x41;
    byte UIA_SBC_F3 = (byte)0x42;
    byte UIA_SBC_F4 = (byte)0x43;
    /**
     * The navigation and control keys sit in the range 0x3A to 0x3F, just below the function-key
     * block at 0x40. A range check on 0x3A to 0x43 therefore covers every key in this group except
     * the default.
     */
    byte UIA_SBC_DOWN = (byte)0x3C;
    byte UIA_SBC_UP = (byte)0x3F;
    /**
     * Same value (0x3B) as UIA_RC_PIN_CANC, so a cancel key press and a PIN-cancel return code
     * cannot be told apart by value alone. Changing either one without the other breaks
     * comparisons that rely on them matching.
     */
    byte UIA_SBC_CANCEL = (byte)0x3B;
    /**
     * Same value (0x3D) as UIA_RC_PIN_CLR. The clear key and the PIN-clear return code must stay
     * equal for the same reason as cancel.
     */
    byte UIA_SBC_CLEAR = (byte)0x3D;
    /**
     * Enter is 0x3A, the lowest code in the key group. All of these values are below 0x80, so
     * casting them to byte never produces a negative number.
     */
    byte UIA_SBC_ENTER = (byte)0x3A;
    //! \endcond

    //! No encrypion scheme for SECRET DATA
    //! \prototype int UIA_ENCRYPT_DISABLE = 0;
    //! No encrypion scheme for SECRET DATA
    int UIA_ENCRYPT_DISABLE = 0; /* 0 Disables all encryption schemes */
    //! \cond INTERNALDOCUMENTATION
    //! MagneSafe encryption scheme
    int UIA_ENCRYPT_MAGNESAFE = 1;
    //! Not in use
    int UIA_ENCRYPT_ONGUARD = 2;
    //! CBC - DES used for EPS Solutions
    //! \endcond
    //! \prototype int UIA_ENCRYPT_EPS = 3;
    //! CBC - DES used for EPS Solutions
    int UIA_ENCRYPT_EPS = 3;
    //! CBC - AES used for EPS Solutions, Format 1
    //! \prototype int UIA_ENCRYPT_VOLTAGE1 = 4;
    //! CBC - AES used for EPS Solutions, Format 1
    int UIA_ENCRYPT_VOLTAGE1 = 4; /* Format-preserving encryption (FPE) cbc - AES with post AES -15/16 bytes*/
    //! CBC - AES used for EPS Solutions, Format 2.
    //! \endcond
    //! \prototype int UIA_ENCRYPT_VOLTAGE2 = 5;
    //!  CBC - AES used for EPS Solutions, Format 2.
    int UIA_ENCRYPT_VOLTAGE2 = 5; /* Format-preserving encryption (FPE) cbc - AES with post AES - 24/32 bytes vector*/
    //! CBC AES used for BCX and AMEX
    //! \endcond
    //! \prototype int UIA_ENCRYPT_VOLTAGE3 = 6;
    //! CBC AES used for BCX and AMEX
    int UIA_ENCRYPT_VOLTAGE3 = 6; /* Format-preserving encryption (FPE) cbc - AES with post AES - 48byte CCH, 5-8 byte Sig*/
    //! \cond INTERNALDOCUMENTATION
    //! Monetra is a simple ECB DES creating 8 byte ( 64 bit response)
    //! \endcond
    //! \prototype int UIA_ENCRYPT_MONETRA = 7;
    //! Monetra is a simple ECB DES creating 8 byte ( 64 bit response)
    int UIA_ENCRYPT_MONETRA = 7;
    //! \cond INTERNALDOCUMENTATION
    //! AES in ECB creating 16bytes ( 128 bit response)
    //! \endcond
    //! \prototype int UIA_ENCRYPT_MERCURY = 8;
    //! AES in ECB creating 16bytes ( 128 bit response)
    int UIA_ENCRYPT_MERCURY = 8;
    //! RSA _AOAEP advancedd security scheme with key size of 1024 bits
    //! \prototype int UIA_ENCRYPT_RSAOAEP = 9;
    //! RSA _AOAEP advancedd security scheme with key size of 1024 bits
    int UIA_ENCRYPT_RSAOAEP = 9;
    //! \cond INTERNALDOCUMENTATION
    //! TransArmor encryption scheme
    int UIA_ENCRYPT_TRANSARMOR = 10;
    //! Triple DES DUKPT encryption scheme
    //! \endcond 
    //! \prototype int UIA_ENCRYPT_TDESDUKPT = 11;
    //! Triple DES DUKPT encryption scheme
    int UIA_ENCRYPT_TDESDUKPT = 11;
    //! \cond INTERNALDOCUMENTATION
    //! Frequency and duration used to generate online beeps
    //! CLICK is the beep that occurs every time you press a key. Ingenico's Voltage uses this to signify successful display and sending of information( for Voltage), Another card beep when card is first read.
    //! \endcond
    //! \prototype int UIA_BEEP_DURATION_CLICK = 10;
    //! CLICK is the beep that occurs every time you press a key. Ingenico's Voltage uses this to signify successful display and sending of information( for Voltage), Another card beep when card is first read.
    int UIA_BEEP_DURATION_CLICK = 10;
    //! \cond INTERNALDOCUMENTATION
    //! SHORT is the beep that occurs at the end of some Apps. Ingenico's Voltage uses this to signify a successful card read
    //! \endcond
    //! \prototype int UIA_BEEP_DURATION_SHORT = 15;
    //! SHORT is the beep that occurs at the end of some Apps. Ingenico's Voltage uses this to signify a successful card read
    int UIA_BEEP_DURATION_SHORT = 15;
    //! \cond INTERNALDOCUMENTATION
    //! LONG is the beep that occurs at the end of some Apps. Ingenico's Voltage uses this to signify success for Voltage.
    //! \endcond
    //! \prototype int UIA_BEEP_DURATION_LONG = 50;
    //! LONG is the beep that occurs at the end of some Apps. Ingenico's Voltage uses this to signify success for Voltage.
    int UIA_BEEP_DURATION_LONG = 50;
    //! \cond INTERNALDOCUMENTATION
    //! LOW - Frequency Beep Tone
    //! \endcond
    //! \prototype int UIA_BEEP_FREQUENCY_LOW = 1400;
    //!  LOW Frequency Beep tone
    int UIA_BEEP_FREQUENCY_LOW = 1400;
    //! \cond INTERNALDOCUMENTATION
    //! MEDIUM - Frequency Beep Tone
    //! \endcond
    //! \prototype int UIA_BEEP_FREQUENCY_MEDIUM = 2500;
    //!  MEDIUM Frequency Beep tone
    int UIA_BEEP_FREQUENCY_MEDIUM = 2500;
    //! \cond INTERNALDOCUMENTATION
    //! HIGH - Frequency Beep Tone
    //! \endcond
    //! \prototype int UIA_BEEP_FREQUENCY_HIGH = 4000;
    //!  HIGH Frequency Beep tone
    int UIA_BEEP_FREQUENCY_HIGH = 4000;
    //! \cond INTERNALDOCUMENTATION
    //! Card Priority for RSC64
    //! \endcond
    //! \prototype int UIA_CLESSMODE_PPSE = 1;
    //!  Card Priority for RSC64
    int UIA_CLESSMODE_PPSE = 1;
    //! \cond INTERNALDOCUMENTATION
    //! PPSE then MIFARE
    //! \endcond
    //! \prototype int UIA_CLESSMODE_PPSE_THEN_MIFARE = 2;
    //!  PPSE then MIFARE
    int UIA_CLESSMODE_PPSE_THEN_MIFARE = 2;
    //! \cond INTERNALDOCUMENTATION
    //! MIFARE then PPSE
    //! \endcond
    //! \prototype int UIA_CLESSMODE_MIFARE_THEN_PPSE = 3;
    //!  MIFARE then PPSE
    int UIA_CLESSMODE_MIFARE_THEN_PPSE = 3;
    //! \cond INTERNALDOCUMENTATION
    //! MIFARE Only
    //! \endcond
    //! \prototype int UIA_CLESSMODE_MIFARE = 4;
    //!  MIFARE Only
    int UIA_CLESSMODE_MIFARE = 4;
    //! \cond INTERNALDOCUMENTATION
    //! EMV => PPS E , Mifare => ST Micro
    //! \endcond
    //! \prototype int UIA_CLESSMODE_PPSE_THEN_ISIS = 5;
    //!  EMV => PPS E , Mifare => ST Micro
    int UIA_CLESSMODE_PPSE_THEN_ISIS = 5;
    //! \cond INTERNALDOCUMENTATION
    //! ISIS then PPSE
    //! \endcond
    //! \prototype int UIA_CLESSMODE_ISIS_THEN_PPSE = 6;
    //!  ISIS then PPSE
    int UIA_CLESSMODE_ISIS_THEN_PPSE = 6;
    //! \cond INTERNALDOCUMENTATION
    //! ST Micro only
    //! \endcond
    //! \prototype int UIA_CLESSMODE_ISIS = 7;
    //!  ST Micro only
    int UIA_CLESSMODE_ISIS = 7;
    //! \cond INTERNALDOCUMENTATION
    //! Keycard in cless zone
    //! \endcond
    //! \prototype int UIA_CLESSMODE_KEYCARD = 8;
    //!  Keycard in cless zone
    int UIA_CLESSMODE_KEYCARD = 8;
    //! \prototype int UIA_CLESSMODE_EMV = 9;
    int UIA_CLESSMODE_EMV = 9;
    //! \cond INTERNALDOCUMENTATION
    //! PayPal
    //! \endcond
    //! \prototype int UIA_CLESSMODE_PAYPAL = 10;
    //!  PayPal
    int UIA_CLESSMODE_PAYPAL = 10;
    //! \cond INTERNALDOCUMENTATION
    //! VAS sign up
    //! \endcond
    //! \prototype int UIA_CLESSMODE_VAS_SIGNUP = 11;
    //!  VAS sign up
    int UIA_CLESSMODE_VAS_SIGNUP = 11;
    //! \cond INTERNALDOCUMENTATION
    //! VAS when ppse founded first
    //! \endcond
    //! \prototype int UIA_CLESSMODE_VAS_PPSE = 12;
    //!  VAS when ppse founded first
    int UIA_CLESSMODE_VAS_PPSE = 12;
    //! \cond INTERNALDOCUMENTATION
    //! only VAS
    //! \endcond
    //! \prototype int UIA_CLESSMODE_VAS_ONLY = 13;
    //!  only VAS
    int UIA_CLESSMODE_VAS_ONLY = 13;
    //! \cond INTERNALDOCUMENTATION
    //! VAS sign up once
    //! \endcond
    //! \prototype int UIA_CLESSMODE_VAS_SIGNUPONCE = 14;
    //!  VAS sign up once
    int UIA_CLESSMODE_VAS_SIGNUPONCE = 14;
    //! \cond INTERNALDOCUMENTATION
    //! VAS single
    //! \endcond
    //! \prototype int UIA_CLESSMODE_VAS_SINGLE = 15;
    //!  VAS single
    int UIA_CLESSMODE_VAS_SINGLE = 15;
    //! \cond INTERNALDOCUMENTATION
    //! EMV GAM else VAS EMV
    //! \endcond
    //! \prototype int UIA_CLESSMODE_VAS_EMV = 16;
    //!  EMV GAM else VAS EMV
    int UIA_CLESSMODE_VAS_EMV = 16;
}
