package com.alnolix.jpos.services;

import com.alnolix.api.jpos.FormConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.io.File;
import java.util.Vector;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * JPOS Ingenico Form base class
 */
public abstract class BaseFormService extends BaseJposDeviceService implements FormConst, Runnable {

    // Storage for properties between open-ups
    /**
     * State of service object.
     */
    protected int __m_nSOState;
    /**
     * Error Status of the device
     */
    protected int __m_nErrorStatus;

    /**
     * Vector holding JPOS events and out of sequence data;
     */
    protected Vector __m_VectorOfEventsQueue;
    /**
     * Data count used to hold how many data sequences are sent.
     */
    protected int __m_nDataCount;
    /**
     * Display Capability of the Terminal
     */
    protected boolean __m_bCapDisplay;
    /**
     * Real Time Data Capability of the Terminal
     */
    protected boolean __m_bCapRealTimeData;
    /**
     * User Terminated Capability of the Terminal
     */
    protected boolean __m_bCapUserTerminated;
    /**
     * Physical Keypad Capability of the Terminal
     */
    protected boolean __m_bCapPhysicalKeypad;
    /**
     * Bitmap capability of the Terminal
     */
    protected int __m_nCapBitmap;

    // Ingenico specific
    /**
     * Format Specifier Capability of the Terminal
     */
    protected boolean __m_bCapFormatSpecifier;
    /**
     * MAC Key Capability of the Terminal
     */
    protected boolean __m_bCapMAC;
    /**
     * Survey Capability of the Terminal
     */
    protected boolean __m_bCapSurvey;
    /**
     * Data Entry Form Capability of the Terminal
     */
    protected boolean __m_bCapDataEntryForm;
    /**
     * Split Screen Capability of the Terminal
     */
    protected boolean __m_bCapSplitScreen;
    /**
     * AutoDisable state of the service object.
     */
    protected boolean _m_bAutoDisable;
    /**
     * Maximum Rows of the terminal
     */
    protected int __m_nMaxRows;
    /**
     * Maximum Columns of the Terminal
     */
    protected int __m_nMaxCols;


    // Performance section
    /**
     * Marquee Type Capability of the Terminal
     */
    protected int __m_nMarqueeType;
    /**
     * Byte Array holding the Survey Data
     */
    protected byte[] __m_SurveyDatabyteArray;

    /**
     * Byte Array holding the Button Data
     */
    protected byte[] __m_ButtonDatabyteArray;

    /**
     * String holding the Keyed Data
     */
    protected String __m_sKeyedData;
    /**
     * Font Style of the Terminal
     */
    protected byte __m_yFontStyle;
    /**
     * Instance of the SignatureDataDecoder class used to decode signature data.
     */
    protected SignatureDataDecoder __m_SignatureDataDecoder;
    /**
     * Vector containing the Raw Script Data
     */
    protected Vector __m_VectorOfRawScriptData;
    /**
     * Vector of Points of the Script Data.
     */
    protected Vector __m_VectorOfPointsOfScriptData;
    /**
     * Byte Array of Raw Data
     */
    protected byte[] __m_byteArrayOfRawData;
    /**
     * Array of Java Points
     */
    protected java.awt.Point[] __m_PointArray;
    /**
     * Bool hold keypad state
     */
    protected boolean __m_bKeypadRunning;
    /**
     * Bool hold form state
     */
    protected boolean __m_bFormRunning;
    /**
     * Array holding Fx11 event data
     */
    protected byte[][] __m_Fx11byteArrays;
    /**
     * Number of stored forms.
     */
    protected int __m_nStoredFormNumber;
    /**
     * Form name
     */
    protected String __m_sFormName;
    /**
     * Active Thread
     */
    protected boolean __m_bIsThreadAlive;
    /**
     * Form Language Parameter
     */
    protected int __m_nLanguage;
    /**
     * State of service object.
     */
    protected int _m_nSOState;
    protected Vector<UIAMessageMapper> m_PollDataVector = new Vector<>();
    private static Logger s_Logger = Logger.getLogger(BaseFormService.class);

    /**
     * BaseFormService constructor comment.
     *
     * @param Name      String Device Name
     * @param DeviceDef JPOSEntry Device Definition
     * @throws JposException
     */
    public BaseFormService(String Name, JposEntry DeviceDef) throws JposException {
        super(Name, DeviceDef);
        _m_nSOState = 1;
        setState(1);
        // PowerReporting
        __m_nCapPowerReporting = 1;
    }

    /**
     * reintialize method comment.
     *
     * @throws jpos.JposException The exception description.
     */
    @Override
    protected void reinitialize() throws JposException {
        super.reinitialize();
        // Storage for properties between open-ups
        s_Logger.info("zero out baseformservice properties");
        __m_nSOState = 0;
        __m_nErrorStatus = 0;
        // clear() is called on the events queue without a null check, so reinitialize relies on open
        // having created it.
        __m_VectorOfEventsQueue.clear();
        __m_VectorOfEventsQueue = null;
        __m_nDataCount = 0;
        // Device capabilities section necessary for all device classes
        __m_bCapDisplay = false;
        __m_bCapRealTimeData = false;
        __m_bCapUserTerminated = false;
        __m_bCapPhysicalKeypad = false;
        __m_nCapBitmap = 0;
        // Ingenico specific
        __m_bCapFormatSpecifier = false;
        __m_bCapMAC = false;
        __m_bCapSurvey = false;
        __m_bCapDataEntryForm = false;
        __m_bCapSplitScreen = false;
        _m_bAutoDisable = false;
        __m_nMaxRows = 0;
        __m_nMaxCols = 0;
        // Performance section
        __m_nMaximumX = 0;
        __m_nMaximumY = 0;
        __m_nMarqueeType = 0;
        __m_SurveyDatabyteArray = null;
        __m_ButtonDatabyteArray = null;
        __m_sKeyedData = null;
        __m_yFontStyle = 0;
        __m_SignatureDataDecoder = null;
        if (__m_VectorOfRawScriptData != null)
            __m_VectorOfRawScriptData.clear();
        __m_VectorOfRawScriptData = null;
        if (__m_VectorOfPointsOfScriptData != null)
            __m_VectorOfPointsOfScriptData.clear();
        __m_VectorOfPointsOfScriptData = null;
        __m_byteArrayOfRawData = null;

        __m_PointArray = null; //needed here for reinitialize of close method

        __m_bKeypadRunning = false;
        __m_bFormRunning = false;
        __m_Fx11byteArrays = null;
        __m_nStoredFormNumber = 0;
        __m_sFormName = null;
        __m_bIsThreadAlive = false;
        __m_nLanguage = 0;
        _m_nSOState = 0;
        // State returns to 1, the value the constructor sets and the value the getters treat as
        // "not opened".
        m_PollDataVector = new Vector<>();
        _m_nSOState = 1;
        setState(1);
        // PowerReporting
        __m_nCapPowerReporting = 1;
    }

    /**
     * open method comment.
     *
     * @param logicalName java.lang.String
     * @param eventSource jpos.services.EventCallbacks
     * @throws jpos.JposException The exception description.
     */
    @Override
    public synchronized void open(String logicalName, EventCallbacks eventSource) throws jpos.JposException {

        try {
            super.open(logicalName, eventSource);
        } catch (JposException _jpos) {
            // Throw returned exception from super
            throw _jpos;
        }

        // Only model 1000 keeps zero for MaximumX and MaximumY and the row and column sizes. An
        // unknown model keeps all defaults and is only logged.
        switch (__m_nTerminalModel) {
            case 1000:
                // Set Descriptions  Capabilities are set when open method is executed.
                __m_sDeviceServiceDescription = "Ingenico eN-Touch 1000 Form JPOS Service Driver";
                __m_sPhysicalDeviceName = "Ingenico eN-Touch 1000";
                __m_sPhysicalDeviceDescription = "Ingenico eN-Touch 1000 Form";
                break;
            case 3070:
                // Set Descriptions  Capabilities are set when open method is executed.
                __m_nMaximumX = 2048;
                __m_nMaximumY = 1536;
                __m_sScreenModeList = "8x16";
                __m_nDeviceColumns = 16;
                __m_nDeviceRows = 4;
                __m_nMaxCols = 16;
                __m_nMaxRows = 4;
                __m_bCapPhysicalKeypad = true;
                __m_sDeviceServiceDescription = "Ingenico 3070 Form JPOS Service Driver";
                __m_sPhysicalDeviceName = "Ingenico 3070";
                __m_sPhysicalDeviceDescription = "Ingenico 3070 Form";
                break;
            case 6510:
                // Set Descriptions  Capabilities are set when open method is executed.
                __m_nMaximumX = 2048;
                __m_nMaximumY = 1536;
                __m_sScreenModeList = "8x16";
                __m_nDeviceColumns = 16;
                __m_nDeviceRows = 8;
                __m_nMaxCols = 16;
                __m_nMaxRows = 8;
                __m_bCapPhysicalKeypad = true;
                __m_sDeviceServiceDescription = "Ingenico 6510 Form JPOS Service Driver";
                __m_sPhysicalDeviceName = "Ingenico 6510";
                __m_sPhysicalDeviceDescription = "Ingenico 6510 Form";
                break;
            case 6550:
                // Set Descriptions  Capabilities are set when open method is executed.
                __m_nMaximumX = 2048;
                __m_nMaximumY = 1536;
                __m_sScreenModeList = "10x30";
                __m_nDeviceColumns = 30;
                __m_nDeviceRows = 10;
                __m_nMaxCols = 30;
                __m_nMaxRows = 10;
                __m_bCapPhysicalKeypad = true;
                __m_sDeviceServiceDescription = "Ingenico 6550 Form JPOS Service Driver";
                __m_sPhysicalDeviceName = "Ingenico 6550";
                __m_sPhysicalDeviceDescription = "Ingenico 6550 Form";
                break;
            case 6580:
                // Set Descriptions  Capabilities are set when open method is executed.
                __m_nMaximumX = 2048;
                __m_nMaximumY = 1536;
                __m_sScreenModeList = "14x40";
                __m_nDeviceColumns = 40;
                __m_nDeviceRows = 14;
                __m_nMaxCols = 40;
                __m_nMaxRows = 14;
                __m_bCapPhysicalKeypad = true;
                __m_sDeviceServiceDescription = "Ingenico 6580 Form JPOS Service Driver";
                __m_sPhysicalDeviceName = "Ingenico 6580";
                __m_sPhysicalDeviceDescription = "Ingenico 6580 Form";
                break;
            case 6770:
                // Set Descriptions  Capabilities are set when open method is executed.
                __m_nMaximumX = 2048;
                __m_nMaximumY = 1536;
                __m_sScreenModeList = "15x40";
                __m_nDeviceColumns = 40;
                __m_nDeviceRows = 15;
                __m_nMaxCols = 40;
                __m_nMaxRows = 15;
                __m_bCapPhysicalKeypad = false;
                __m_sDeviceServiceDescription = "Ingenico 6770 Form JPOS Service Driver";
                __m_sPhysicalDeviceName = "Ingenico 6770";
                __m_sPhysicalDeviceDescription = "Ingenico 6770 Form";
                break;
            case 6780:
                // Set Descriptions  Capabilities are set when open method is executed.
                __m_nMaximumX = 2048;
                __m_nMaximumY = 1536;
                __m_sScreenModeList = "14x40";
                __m_nDeviceColumns = 40;
                __m_nDeviceRows = 14;
                __m_nMaxCols = 40;
                __m_nMaxRows = 14;
                __m_bCapPhysicalKeypad = true;
                __m_sDeviceServiceDescription = "Ingenico 6780 Form JPOS Service Driver";
                __m_sPhysicalDeviceName = "Ingenico 6780";
                __m_sPhysicalDeviceDescription = "Ingenico 6780 Form";
                break;
            default:
                s_Logger.warn("Unknown terminal");
                break;
        }

        // Set members to initial values
        __m_VectorOfEventsQueue = new Vector();
        __m_nDataCount = 0;

        // Open leaves the service in state 2, the idle state that the getters accept.
        setState(2);
        __m_nSOState = 1;

        __m_bIsThreadAlive = false;
        __m_ButtonDatabyteArray = null;

        __m_SurveyDatabyteArray = null;
        _m_bAutoDisable = false;

        // Fixed Form Capabilities
        __m_bCapDisplay = true;
        __m_bCapUserTerminated = true;
        __m_nLanguage = 1;

    }

    /**
     * Close method for the form object.
     *
     * @throws JposException
     */
    public synchronized void close()
            throws JposException {
        // Key exchange ends before the device is disabled and released, while the message handler
        // is still open.
        KeyExchangeManager.endKeyExchange(__m_JposEntry, this, __m_MessageHandler);

        if (getDeviceEnabled()) {
            setDeviceEnabled(false);
        }
        if (getClaimed())
            release();
        // The open check comes after disable and release, so a closed device still goes through
        // both of those calls first.
        if (!getOpen())
            throw new JposException(102, "Device is not opened");

        // Now close DeviceInterface
        __m_MessageHandler.close();

        // Now reset Service Factory flags
        setOpenedStatus(false);

        // re-init private members for next open
        reinitialize();
    }

    /**
     * Claim method for the form object.
     *
     * @param timeout Int time out value
     * @throws JposException
     */
    public synchronized void claim(int timeout)
            throws JposException {
        if (!getOpen())
            throw new JposException(102, "Device is not opened");
        if (!getClaimed())
            setClaimedStatus(true);
        else
            throw new JposException(102, "Device already claimed");
    }

    /**
     * Release method for the form object.
     *
     * @throws JposException
     */
    public synchronized void release()
            throws JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        if (!getClaimed())
            throw new JposException(103, "Device is not claimed");
        if (getDeviceEnabled())
            setDeviceEnabled(false);

        // Clear Event Queue
        vEmptyEventQueue();

        // Stop the queue thread
        __m_QueueThread = null;
        // Stop the IO thread
        __m_IOThread = null;

        // State 2 marks the device as open but no longer claimed.
        setState(2);
        __m_nSOState = 1;
        setClaimedStatus(false);
    }

    /**
     * Returns the AutoDisable property
     *
     * @return boolean return if auto disabled.
     * @throws JposException
     */
    public boolean getAutoDisable()
            throws JposException {
        if (!__m_bOpen)
            throw new JposException(111, "Device is not opened");
        return _m_bAutoDisable;
    }

    /**
     * Sets the AutoDisable property
     *
     * @param AutoDisable Boolean
     * @throws JposException
     */
    public void setAutoDisable(boolean AutoDisable)
            throws JposException {
        // This check uses the state field, not the open flag, so it rejects state 1, the closed
        // state.
        if (__m_nState == 1)
            throw new JposException(111, "Device is not opened");
        _m_bAutoDisable = AutoDisable;
    }

    /**
     * This method returns Boolean values for Cap Display
     *
     * @return boolean
     * @throws JposException
     */
    public boolean getCapDisplay()
            throws JposException {
        if (getState() == 1)
            throw new JposException(106, "Device is not opened");
        return __m_bCapDisplay;
    }

    /**
     * This method returns Boolean RealTime Data values
     *
     * @return boolean
     * @throws JposException
     */
    public boolean getCapRealTimeData()
            throws JposException {
        if (getState() == 1)
            throw new JposException(106, "Device is not opened");
        return __m_bCapRealTimeData;
    }

    /**
     * This method returns the bitmap capability.
     *
     * @return int
     * @throws JposException
     */
    public int getCapBitmap()
            throws JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return __m_nCapBitmap;
    }

    /**
     * This method returns Boolean User Terminate values
     *
     * @return boolean
     * @throws JposException
     */
    public boolean getCapUserTerminated()
            throws JposException {
        if (getState() == 1)
            throw new JposException(106, "Device is not opened");
        return __m_bCapUserTerminated;
    }

    /**
     * Returns the maximum X coordinate
     *
     * @return int
     * @throws JposException
     */
    @Override
    public int getMaximumX()
            throws JposException {
        if (getState() == 1)
            throw new JposException(106, "Device is not opened");
        return __m_nMaximumX;
    }

    /**
     * Returns the maximum Y coordinate
     *
     * @return int
     * @throws JposException
     */
    @Override
    public int getMaximumY()
            throws JposException {
        if (getState() == 1)
            throw new JposException(106, "Device is not opened");
        return __m_nMaximumY;
    }

    /**
     * getPointArray method comment.
     *
     * @param Index
     * @return java.awt.Point[]
     * @throws jpos.JposException
     */
    public java.awt.Point[] getPointArray(int Index)
            throws jpos.JposException {
        if (!getClaimed())
            throw new JposException(106, "Device is not claimed");

        if (Index == 0) {
            return (__m_PointArray);
        }
        // Index -1 returns the first stored entry, and Index 0 returns the single point array
        // instead. Any other index outside the vector's range returns null.
        if ((Index == -1) && (__m_VectorOfPointsOfScriptData.size() > 0)) {
            return ((Point[]) __m_VectorOfPointsOfScriptData.elementAt(0));
        }

        for (int i = 0; i < __m_VectorOfPointsOfScriptData.size(); i++) {
            if (i == Index) {
                return ((Point[]) __m_VectorOfPointsOfScriptData.elementAt(i));
            }
        }
        return (null);
    }

    /**
     * getRawData method comment.
     *
     * @return byte[]
     * @throws jpos.JposException
     */
    public byte[] getRawData()
            throws jpos.JposException {
        if (!getClaimed())
            throw new JposException(106, "Device is not claimed");
        // The first entry of the raw script vector is returned as raw data when present, and the field
        // holds the fallback. The casts assume that entry is a byte array.
        if (__m_VectorOfRawScriptData.size() > 0)
            if (__m_VectorOfRawScriptData.elementAt(0) != null)
                return ((byte[]) __m_VectorOfRawScriptData.elementAt(0));
            else
                return (__m_byteArrayOfRawData);
        else
            return (__m_byteArrayOfRawData);
    }

    /**
     * getRawSigData method comment.
     *
     * @return byte[]
     * @throws jpos.JposException
     */
    public byte[] getRawSigData()
            throws jpos.JposException {
        if (!getClaimed())
            throw new JposException(106, "Device is not claimed");
        return (__m_byteArrayOfRawData);
    }

    /**
     * This method returns Script Data
     *
     * @return byte[]
     * @throws JposException
     */
    public byte[] getRawScriptData()
            throws JposException {
        if (!getClaimed())
            throw new JposException(106, "Device is not claimed");

        // This throws ArrayIndexOutOfBoundsException when no script data has been stored, for
        // example right after clearInput.
        return ((byte[]) __m_VectorOfRawScriptData.elementAt(0));
    }

    /**
     * getKeyedData method comment.
     *
     * @return java.lang.String
     * @throws jpos.JposException
     */
    public java.lang.String getKeyedData()
            throws jpos.JposException {
        if (!getDeviceEnabled())
            throw new JposException(106, "Device is not enabled");
        return (__m_sKeyedData);
    }

    /**
     * getSurveyData method comment.
     *
     * @return byte[]
     * @throws jpos.JposException
     */
    public byte[] getSurveyData()
            throws jpos.JposException {
        if (!getDeviceEnabled())
            throw new JposException(106, "Device is not enabled");

        return (__m_SurveyDatabyteArray);

    }

    /**
     * getFont method comment.
     *
     * @return int
     * @throws jpos.JposException
     */
    public int getFont()
            throws jpos.JposException {
        if (!getClaimed())
            throw new JposException(106, "Device is not claimed");
        return (__m_yFontStyle);
    }

    /**
     * This method returns the terminal info
     *
     * @return java.lang.String
     * @throws JposException
     */
    public java.lang.String getTerminalInfo()
            throws JposException {
        if (!getClaimed())
            throw new JposException(106, "Device is not claimed");
        return (__m_sTerminalInfo);
    }

    /**
     * Checks health of the Ingenico device
     *
     * @param Level Integer value
     * @throws JposException
     */
    public void checkHealth(int Level)
            throws JposException {
        // Validate Level
        switch (Level) {
            case 1: {
                vSetHealthText("Internal Health Check succeeded");
                break;
            }
            case 2: {
                vSetHealthText("External Health Check succeeded");
                break;
            }
            case 3: {
                vSetHealthText("Interactive Health Check not implemented");
                break;
            }
            default:
                // Levels outside 1 to 3 are rejected, and level 3 only sets a text without running
                // any check.
                throw new JposException(106, "Invalid check value");
        }
    }

    /**
     * This method returns the Button Data
     *
     * @return byte[]
     * @throws JposException
     */
    public byte[] getButtonData()
            throws JposException {
        if (!getDeviceEnabled())
            throw new JposException(106, "Device is not enabled");
        return (__m_ButtonDatabyteArray);
    }

    protected void vMakeButtonData(byte cbaInPut[]) {
        // The button payload is the packet length in byte 1 minus 5, copied from offset 4. For
        // example, a length of 12 gives 7 bytes. Byte 1 is read as signed here, so a length of 128
        // or more gives a negative size and throws NegativeArraySizeException.
        __m_ButtonDatabyteArray = new byte[cbaInPut[1] - 5];
        int i = 0;
        for (; i < __m_ButtonDatabyteArray.length; i++)
            __m_ButtonDatabyteArray[i] = cbaInPut[i + 4];
    }

    protected void vMakeSurveyData(byte cbaInPut[])
            throws JposException {
        try {
            // This uses the same framing as the button data: byte 1 minus 5 bytes, starting at
            // offset 4. Any failure, such as a short or negative length, is wrapped in a
            // JposException.
            __m_SurveyDatabyteArray = new byte[cbaInPut[1] - 5];
            System.arraycopy(cbaInPut, 4, __m_SurveyDatabyteArray, 0, __m_SurveyDatabyteArray.length);
        } catch (Exception T) {
            throw new JposException(111, "Could not make survey data", T);
        }
    }

    protected byte[] baMakeRawDataArray()
            throws JposException {
        byte baOutPut[] = null;

        int iLen = 0;
        int i = 0;

        for (; i < __m_VectorOfRawScriptData.size(); i++) {
            byte cbaTemp[] = (byte[]) __m_VectorOfRawScriptData.elementAt(i);
            // Each raw script packet holds its length in byte 1, read as unsigned. Six bytes of
            // each packet are not point data. For example, a packet with length 0x2A (42) gives 36
            // data bytes.
            iLen += (int) (cbaTemp[1] & 255) - 6;
        }
        baOutPut = new byte[iLen];

        int iTotLen = 0;
        int iEndLen = 0;
        i = 0;
        // This is a second pass over the same packets, copying each data span one after another
        // into the buffer sized by the first pass.
        do {
            if (i >= __m_VectorOfRawScriptData.size()) {
                break;
            }
            byte cbaTemp[] = (byte[]) __m_VectorOfRawScriptData.elementAt(i);
            try {
                iEndLen = (int) (cbaTemp[1] & 255) - 6;
                for (int x = 0; x < iEndLen; x++) {
                    // The point data starts at offset 5 of each packet. A packet shorter than its
                    // length byte claims ends in ArrayIndexOutOfBoundsException, which is rethrown
                    // as a JposException.
                    baOutPut[iTotLen + x] = cbaTemp[5 + x];
                }

                iTotLen += iEndLen;
            } catch (ArrayIndexOutOfBoundsException ibx) {
                throw new JposException(111, "Invalid Point Data Read", ibx);
            }
            i++;
        } while (true);
        return baOutPut;
    }

    /**
     * getMaximumCols method comment.
     *
     * @return int
     * @throws jpos.JposException
     */
    public int getMaximumCols() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return (__m_nMaxCols);
    }

    /**
     * getMaximumRows method comment.
     *
     * @return int
     * @throws jpos.JposException
     */
    public int getMaximumRows() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return (__m_nMaxRows);
    }

    /**
     * getCapPhysicalKeypad method comment.
     *
     * @return boolean
     * @throws jpos.JposException
     */
    public boolean getCapPhysicalKeypad() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return (__m_bCapPhysicalKeypad);
    }

    /**
     * getCapMAC method comment.
     *
     * @return boolean
     * @throws jpos.JposException
     */
    public boolean getCapMAC() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return (__m_bCapMAC);
    }

    /**
     * getCapSurvey method comment.
     *
     * @return boolean
     * @throws jpos.JposException
     */
    public boolean getCapSurvey() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return (__m_bCapSurvey);
    }

    /**
     * getCapDataEntryForm method comment.
     *
     * @return boolean
     * @throws jpos.JposException
     */
    public boolean getCapDataEntryForm() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return (__m_bCapDataEntryForm);
    }

    /**
     * getCapSplitScreen method comment.
     *
     * @return boolean
     * @throws jpos.JposException
     */
    public boolean getCapSplitScreen() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return (__m_bCapSplitScreen);
    }

    /**
     * getDeviceRows method comment.
     *
     * @return int
     * @throws jpos.JposException
     */
    public int getDeviceRows() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return (__m_nMaxRows);
    }

    /**
     * Returns the maximum number of columns
     *
     * @return int maximum number of columns
     * @throws jpos.JposException
     */
    public int getDeviceColumns() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return (__m_nMaxCols);
    }

    /**
     * the maximum number of columns
     *
     * @return int
     * @throws jpos.JposException
     */
    public int getColumns() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return (__m_nMaxCols);
    }

    /**
     * This method returns the maximum number of columns
     *
     * @return int
     * @throws jpos.JposException
     */
    public int getCols() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return (__m_nMaxCols);
    }

    /**
     * This function returns the maximum number of rows
     *
     * @return int
     * @throws jpos.JposException
     */
    public int getRows() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        return (__m_nMaxRows);
    }

    /**
     * getRealTimeDataEnabled method comment.
     *
     * @return boolean
     * @throws jpos.JposException
     */
    public boolean getRealTimeDataEnabled() throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
        // Real-time data is always reported as disabled, and the setter below only checks that the
        // device is open.
        return (false);
    }

    /**
     * setsRealTimeDataEnabled method comment.
     *
     * @param realtimedataenabled
     * @throws jpos.JposException
     */
    public void setRealTimeDataEnabled(boolean realtimedataenabled) throws jpos.JposException {
        if (!getOpen())
            throw new JposException(101, "Device is not opened");
    }

    /**
     * directIO method comment.
     *
     * @param command    int command code
     * @param otherData1 int[] data values
     * @param otherData2 java.lang.Object extra data
     * @throws jpos.JposException
     */
    public void directIO(int command, int[] otherData1, Object otherData2) throws jpos.JposException {

        if (!getDeviceEnabled())
            throw new JposException(105, "Device is not enabled");

        byte[] msg = null;
        byte[] rspBfr = null;
        boolean bLoop = true;
        UIAMessageMapper maqMsg = null;

        // Poll data from an earlier directIO call is cleared so that accumulation only sees this
        // call's packets.
        getDIOPollDataVector().clear(); // Clear the received data vector, if any
        m_sRawData = "";

        if (command == 161) {
            // Command 161 needs terminal application version 290 or later and a String in
            // otherData2. A non-String otherData2 fails the cast below.
            if (__m_nAppVersion < 290 || otherData2 == null)
                throw new JposException(111, "Feature not supported.");
            byte[] baRequest = ((String) otherData2).getBytes();
            try {
                rspBfr = __m_MessageHandler.sendRcvMsg((byte) command, baRequest, baRequest.length);
                // Byte 1 of the response holds the packet length, and the last byte of the packet
                // holds the check value over everything before it.
                int nLength = rspBfr[1] & 0xff;
                if (IngenicoUtility.calcCRC(rspBfr, nLength - 1) != rspBfr[nLength - 1])
                    throw new JposException(200, 214, "Invalid LRC");
            } catch (JposException jpos) {
                s_Logger.fatal("Could not send DirectIO", jpos);
                throw jpos;
            } catch (Exception t) {
                s_Logger.fatal("Could not directIO to terminal");
                throw new JposException(111, "Could not directIO", t);
            }
            // On success read the card data when OnGuard is enabled
            if (rspBfr[3] == 0 && __m_bOnGuardEnabled) {
                try {
                    getMSRData();
                } catch (JposException jpos) {
                    s_Logger.fatal("Could not get MSR data");
                    throw new JposException(111, "Could not get MSR data", jpos);
                }
            }
            enqueueEvent(rspBfr, 2);
        } else {
            byte baLocalData1[] = null;

            // If no data convert otherData1 into byte array
            // Values in otherData1 directly convert to array
            if ((otherData2 == null) && (otherData1 != null)) {
                msg = new byte[otherData1.length];
                for (int nIndex = 0; nIndex < msg.length; nIndex++) {
                    msg[nIndex] = (byte) otherData1[nIndex];
                }
            }
            // assume otherData contains extra data;
            else if ((otherData2 != null) && (otherData1 != null)) {
                if (otherData2 instanceof byte[]) {
                    msg = (byte[]) otherData2;
                } else {
                    msg = (byte[]) (otherData2.toString().getBytes());
                }
            }
            // Return raw data
            else if ((otherData2 != null) && (otherData1 == null)) {
                if (otherData2 instanceof byte[]) {
                    msg = (byte[]) otherData2;
                } else {
                    msg = (byte[]) otherData2.toString().getBytes();
                }
            }

            int nPollCount = 0;
            do {
                try {
                    // Once bLoop is false, the continue above re-enters the loop, skips the poll
                    // and goes on to build the result.
                    if (bLoop) {
                        nPollCount++;
                        rspBfr = __m_MessageHandler.directIOCall(((byte) command), msg);

                        // With key exchange, the serial number response (0xA7) only gets
                        // UIA framing and no further processing.
                        if (KeyExchangeManager.IsImplementKeyEchange(__m_JposEntry)) {
                            // With key exchange active, the serial number response (167) is framed
                            // and returned as is, without polling or LRC checks.
                            if (command == 167) {
                                baLocalData1 = UIAMessageMapper.generateUIAMessage((byte) command, (byte) 0, rspBfr);
                                rspBfr = baLocalData1;
                                // m_sRawData builds a String from the framed bytes using the
                                // platform default charset.
                                m_sRawData += new String(rspBfr);
                                getDIOPollDataVector().clear();
                                break;
                            } else {
                                IngenicoUtility.validateLength(rspBfr, 5, 111, null, s_Logger);
                            }
                        } else {
                            IngenicoUtility.validateLength(rspBfr, 5, 111, null, s_Logger);
                        }

                        // Break Fx success packet into primitive UIA packets
                        maqMsg = UIAMessageMapper.parseUIAPacket(rspBfr);
                        getDIOPollDataVector().add(maqMsg);
                        maqMsg.validateLRC(111, s_Logger);

                        baLocalData1 = maqMsg.getData();

                        // Response code of 80 means no data was present
                        if (maqMsg.getResponseCode() == -128) {
                            continue;
                        } else if (maqMsg.getResponseCode() == -16) {
                            bLoop = false;
                            continue;
                        } // Input error or cancel
                        else if (maqMsg.getResponseCode() != 0) {
                            bLoop = false;

                            s_Logger.fatal("Error status from device.  JposException thrown");
                            throw new JposException(111, "Failure Reading Card Data");
                        } else {
                            bLoop = false;
                            continue;
                        }
                    }

                    // return accumulated data
                    if (command != 167) {
                        m_sRawData = "";
                        byte[] baAccumulated = null;
                        // This joins the payloads of every polled packet, including empty no-data
                        // polls, into one buffer.
                        for (int i = 0; i < getDIOPollDataVector().size(); i++) {
                            maqMsg = (UIAMessageMapper) getDIOPollDataVector().elementAt(i);
                            baAccumulated = IngenicoUtility.append(baAccumulated, maqMsg.getData());
                        }
                        // Command 0x0D: decrypt the card data
                        if (command == 0x0D) {
                            byte[] baTemp = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, baAccumulated);

                            byte[] baTemp2 = null;
                            // If terminal is encrypted, replace term num
                            if (KeyExchangeManager.isTerminalDataEncrypted(__m_JposEntry, this, __m_MessageHandler)) {
                                baTemp2 = KeyExchangeManager.replaceTermNum(__m_JposEntry, this, __m_MessageHandler, baTemp);
                            } else {
                                baTemp2 = baTemp;
                            }

                            // Add msg header
                            baLocalData1 = UIAMessageMapper.generateUIAMessage((byte) command, maqMsg.getResponseCode(), baTemp2);
                            rspBfr = baLocalData1;
                        } else {
                            // Add msg header
                            baLocalData1 = UIAMessageMapper.generateUIAMessage((byte) command, maqMsg.getResponseCode(), baAccumulated);
                            rspBfr = baLocalData1;
                        }

                        if (baLocalData1 == null) {
                            baLocalData1 = new byte[1];
                            // If no message could be built, the result falls back to a single
                            // status byte taken from offset 4 of the last raw input.
                            baLocalData1[0] = maqMsg.getInput()[4]; // status Code
                            break;
                        } else {
                            m_sRawData = new String(baLocalData1);
                            break;
                        }
                    } else
                        {
                        break;
                        }
                } catch (JposException jpos) {
                    s_Logger.fatal("Could not send DirectIO", jpos);
                    throw jpos;
                }
                catch (Exception t) {
                    s_Logger.fatal("Could not directIO to terminal");
                    throw new JposException(111, "Could not directIO", t);
                }
            } while (true);

            // return accumulated data
            if (nPollCount > 1) {
                enqueueEvent(baLocalData1, 2);
            } else {
                enqueueEvent(rspBfr, 2);
            }
        }
    }

    /**
     * This method dequeues events stored in the queue
     *
     * @return Object - Event stored in queue
     * @throws JposException
     */
    synchronized protected Object dequeueEvent() throws JposException {
        Object oOutput = null;

        if (__m_VectorOfEventsQueue == null) {
            s_Logger.fatal("Form EventsQueue is not initialized");
            return null;
        }

        synchronized (__m_VectorOfEventsQueue) {
            // If exists get first element on queue, remove and return
            if (__m_VectorOfEventsQueue.size() > 0) {
                // The queue is used from the end: enqueueEvent inserts normal events at index 0,
                // so the last element is the oldest and events come out first in, first out.
                oOutput = __m_VectorOfEventsQueue.elementAt(__m_VectorOfEventsQueue.size() - 1);
                __m_VectorOfEventsQueue.removeElementAt(__m_VectorOfEventsQueue.size() - 1);
                // Subtract if data event
                if (oOutput instanceof java.lang.String)
                    setDataCount(-1);
                __m_VectorOfEventsQueue.notifyAll();
            }
        }
        return oOutput;
    }

    /**
     * Manages the event queue existance and adds an event to it.
     * Data, status and output events are queued behind pending events and raise the
     * data count; error events are placed ahead of pending data and set the error state.
     *
     * @param oPollData          java.lang.Object event to queue
     * @param EVENT_IN_XXXX_TYPE int event type
     */
    @Override
    protected synchronized void enqueueEvent(Object oPollData, int EVENT_IN_XXXX_TYPE) {
        if (__m_VectorOfEventsQueue == null) {
            __m_VectorOfEventsQueue = new Vector();
        }

        synchronized (__m_VectorOfEventsQueue) {
            switch (EVENT_IN_XXXX_TYPE) {
                // Types 1, 2 and 4 are handled alike: insert at the head, the newest position, and
                // add one to the data count.
                case 1:
                    __m_VectorOfEventsQueue.insertElementAt(oPollData, 0);
                    setDataCount(1);
                    break;
                case 2:
                    __m_VectorOfEventsQueue.insertElementAt(oPollData, 0);
                    setDataCount(1);
                    break;
                case 3:
                    // Error events go at the tail when data is pending, so they come out ahead of
                    // all queued data; with no data pending they go to the head like any other
                    // event.
                    __m_VectorOfEventsQueue.insertElementAt(oPollData, __m_nDataCount > 0 ? __m_VectorOfEventsQueue.size() : 0);
                    // Queuing an error event moves the service to state 4.
                    setState(4);
                    break;
                case 4:
                    __m_VectorOfEventsQueue.insertElementAt(oPollData, 0);
                    setDataCount(1);
            }
            // Wakes any thread waiting on the queue monitor for a new event.
            __m_VectorOfEventsQueue.notifyAll();
        }
    }

    /**
     * This method clears the event queue
     */
    synchronized protected void vEmptyEventQueue() {
        if (__m_VectorOfEventsQueue == null) {
            return;
        }

        synchronized (__m_VectorOfEventsQueue) {
            // setSize(0) drops all events and the data count returns to zero with them.
            __m_VectorOfEventsQueue.setSize(0);
            resetDataCount();
            __m_VectorOfEventsQueue.notifyAll();
        }
    }

    /**
     * Resets the Data Count
     */
    protected void resetDataCount() {
        __m_nDataCount = 0;
    }

    /**
     * This method make sures that dataCount is thread safe
     *
     * @param nIncrement Integer value used for decrement and incrementing
     */
    synchronized protected void setDataCount(int nIncrement) {
        __m_nDataCount += nIncrement;
    }

    /**
     * setFormPath method comment.
     *
     * @param formpath String
     * @throws jpos.JposException
     */
    public void setFormPath(String formpath) throws jpos.JposException {
        if (!getOpen())
            throw new JposException(111, "Device is not claimed");
        // The path must already exist as a directory. It is stored as given, without normalising.
        if (!new File(formpath).isDirectory())
            throw new JposException(111, "Form path is not a valid directory.");
        __m_sFormPath = formpath;
        if (s_Logger.isDebugEnabled()) s_Logger.debug(__m_sFormPath);
    }

    /**
     * This method returns the full path to the directory that contains the forms
     *
     * @return String Full path to the forms directory
     * @throws JposException
     */
    public String getFormPath()
            throws JposException {
        if (!getOpen())
            throw new JposException(111, "Device is not claimed");
        return (__m_sFormPath);
    }

    /**
     * This method returns the data count from the event queue
     *
     * @return Event queue data count
     * @throws JposException
     */
    public int getDataCount()
            throws JposException {
        if (getState() == 1)
            throw new JposException(101, "Device is not opened");
        return __m_nDataCount;
    }

    /**
     * This method returns last data event
     *
     * @return Object last data event
     */
    private Object oGetLastDataEvent() {
        // The search runs from the tail, the oldest end, so this finds the oldest queued String
        // event.
        for (int i = __m_VectorOfEventsQueue.size() - 1; i >= 0; i--) {
            if (__m_VectorOfEventsQueue.elementAt(i) instanceof java.lang.String)
                return (__m_VectorOfEventsQueue.elementAt(i));
        }
        return (null);
    }

    /**
     * clearInput method comment.
     *
     * @exception jpos.JposException The exception description.
     */
    protected void clearInput()
            throws JposException {
        // Set new data
        __m_PointArray = new Point[0];
        __m_byteArrayOfRawData = new byte[0];
        __m_VectorOfRawScriptData = new Vector();
        __m_VectorOfPointsOfScriptData = new Vector();
        // Survey data is reset to two zero bytes instead of null, so getSurveyData returns an
        // empty-looking payload rather than null.
        __m_SurveyDatabyteArray = new byte[2];
        __m_ButtonDatabyteArray = null;
        __m_bFormRunning = false;
        __m_bKeypadRunning = false;
        __m_sKeyedData = "";

        // Reset state
        setState(2);
        __m_nSOState = 1;
    }

    /**
     * clearFormInput method comment.
     *
     * @exception jpos.JposException The exception description.
     */
    public void clearFormInput()
            throws JposException {
        // Check if claimed
        if (!getClaimed()) {
            s_Logger.fatal("Device is not claimed");
            throw new JposException(111, "Device is not claimed");
        }
        // Clear Input
        this.clearInput();

        // Determine if need to abort form
        // If form or keypad running Abort Form
        if (__m_bFormRunning || __m_bKeypadRunning) {
            s_Logger.debug("Form or keypad active");
            try {
                vAbortForm();
            } catch (JposException jpos) {
                s_Logger.fatal("Could not clearFormInput", jpos);
                throw jpos;
            }
        }
    }

    /**
     * This method aborts the form
     *
     * @exception jpos.JposException
     */
    private void vAbortForm()
            throws JposException {
        boolean bSuccess = true;
        // This is a fixed abort-form request: the first two bytes look like the framing and length
        // (4) used by other packets here.
        byte[] AbortForm = {0, 4, 10, 11};
        byte baInPut[] = null;

        try {
            UIAMessageMapper msg = null;
            baInPut = __m_MessageHandler.sendMyMsg(AbortForm, AbortForm.length);
            // Get current packet
            msg = UIAMessageMapper.parseUIAPacket(baInPut);
            // The last byte of the packet must match the check value over the preceding bytes,
            // using the packet length from the parsed header.
            if (IngenicoUtility.calcCRC(baInPut, msg.getPacketLength() - 1) != baInPut[msg.getPacketLength() - 1]) {
                bSuccess = false;
                throw new JposException(111, "Invalid CRC");
            }
            // If status - success
            if (baInPut[3] != 0) {
                bSuccess = false;
                s_Logger.fatal("Error status returned during abort form");
                throw new JposException(111, "Abort Form Failed");
            }
        } catch (Exception t) {
            getLastError();
            bSuccess = false;
            s_Logger.fatal("Could not abort form");
            throw new JposException(111, "Could not abort form", t);
        } finally {
            if (bSuccess)
                s_Logger.info("Form aborted");
            else
                s_Logger.info("Form could not be aborted");
        }
    }

}
