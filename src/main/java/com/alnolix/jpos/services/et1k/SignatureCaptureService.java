/*
 * Runs signature capture on a terminal as a JavaPOS service, with all messages going through a
 * message handler. Once the service is opened, claimed and enabled, two threads share the run
 * method. One passes queued events to the callbacks, and the other polls the terminal according to
 * m_nSigCapSOState. beginCapture downloads a form file and, if the form has buttons or real-time
 * data is on, sets that state to 32. The I/O thread then polls for live signature data or for a
 * button press. endCapture, or a detected press, stops capture and, outside real-time mode,
 * downloads and decodes the stored signature into _m_PointArray. Each terminal reply is checked by
 * recomputing a CRC over all but its last counted byte.
 */
package com.alnolix.jpos.services.et1k;

import com.alnolix.api.jpos.services.IngenicoSignatureCaptureService17;
import com.alnolix.form.ICForm;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.MessageHandler_Et1k;
import com.alnolix.jpos.services.BaseSignatureCaptureService;
import com.alnolix.sig.decoder.FourByteRawDecoder;
import com.alnolix.sig.decoder.NCR5991Decoder;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.io.File;
import java.util.Vector;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public class SignatureCaptureService extends BaseSignatureCaptureService
        implements IngenicoSignatureCaptureService17, Interface5992Const, Runnable {
    //~ Static fields/initializers ------------------------------------------------------------------------------------

    private static Logger s_Logger = Logger.getLogger(SignatureCaptureService.class);

    //~ Instance fields -----------------------------------------------------------------------------------------------

    // 1 = idle/startup, 32 = polling for button or signature data
    private   int                   m_nSigCapSOState;
    /**
     * Holds the form read by beginCapture; its download data is sent to the terminal, and its
     * bFormHasButtons result decides whether polling starts.
     */
    private   ICForm                m_IcfForm;
    /**
     * Set by beginCapture and cleared by endCapture; the real-time polling loop in run continues
     * only while it is true.
     */
    private   boolean               m_bGettingData;
    /**
     * Decodes the replies read while real-time data is enabled; open always sets it to a
     * FourByteRawDecoder, separate from the configurable _m_SignatureDecoder used for the stored
     * signature downloaded by getSignatureData.
     */
    private   SignatureDataDecoder  m_SignatureDecoder;

    //~ Constructors --------------------------------------------------------------------------------------------------

    public SignatureCaptureService(String strLogicalName, JposEntry InitEntry) throws JposException {
        super(strLogicalName, InitEntry);
        // All terminal traffic of this service goes through this handler, via sendMyMsg,
        // sendRcvMsg, directIOCall and clearTerminalScreen.
        __m_MessageHandler = new MessageHandler_Et1k(this, InitEntry);
        m_IcfForm          = new ICForm();
    }

    //~ Methods -------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        // Builds the text that open logs at debug level, from the hash code and the description
        // and version fields.
        StringBuffer sb = new StringBuffer();

        sb.append("\nHash code: ");
        sb.append(this.hashCode());
        sb.append("\nDevice Service Description: ");
        sb.append(__m_sDeviceServiceDescription);
        sb.append("\nDevice Service Version: ");
        sb.append(__m_nDeviceServiceVersion);

        return sb.toString();
    }

    @Override
    public synchronized void open(String strLogicalName, EventCallbacks eventCallbacks) throws JposException {
        super.open(strLogicalName, eventCallbacks);

        // The sigDecoder property, when present, names a class loaded by reflection, so it needs a
        // public no-argument constructor; each of the three caught reflective failures becomes a
        // JPOS_E_FAILURE exception with the cause attached.
        if (__m_JposEntry.hasPropertyWithName("sigDecoder")) {
            String content = (String) __m_JposEntry.getPropertyValue("sigDecoder");

            try {
                _m_SignatureDecoder = (SignatureDataDecoder) Class.forName(content).newInstance();
            } catch (ClassNotFoundException e) {
                throw new JposException(JPOS_E_FAILURE, "Could not find Decoder class", e);
            } catch (IllegalAccessException e) {
                throw new JposException(JPOS_E_FAILURE, "IllegalAcces to Decoder", e);
            } catch (InstantiationException e) {
                throw new JposException(JPOS_E_FAILURE, "Could not instantiate Decoder", e);
            }
        } else {
            // default to the NCR 5991 decoder
            _m_SignatureDecoder = new NCR5991Decoder();
        }

        // Starts with empty buffers so the getters return zero-length arrays before any capture.
        _m_VectorOfRawPointData = new Vector<byte[]>();
        _m_RawDatabyteArray     = new byte[0];
        _m_PointArray           = new Point[0];
        m_SignatureDecoder      = new FourByteRawDecoder();

        // Leaves the I/O thread idle until beginCapture selects polling.
        m_nSigCapSOState = 1;
        setOpenedStatus(true);

        if (s_Logger.isDebugEnabled()) {
            s_Logger.debug(this.toString());
        }
    }

    /**
     * Requires a claim; returns whatever the last decode left, which is a zero-length array after
     * open, after clearInput or after a real-time endCapture.
     */
    public Point[] getPointArray() throws JposException {
        if (!getClaimed()) {
            throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
        }

        if (this.getRealTimeDataEnabled()) {
            return _m_PointArray;
        } else {
            return _m_PointArray;
        }
    }

    /**
     * Returns the raw byte buffer, which open and clearInput reset to empty.
     */
    public byte[] getRawData() throws JposException {
        if (!getClaimed()) {
            throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
        }

        return _m_RawDatabyteArray;
    }

    public void clearInput() throws JposException {
        if (!getClaimed()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
        }

        // clears the signature data
        _m_PointArray           = new Point[0];
        _m_RawDatabyteArray     = new byte[0];
        // getSignatureData only appends to this vector, so it is replaced here for each new
        // capture.
        _m_VectorOfRawPointData = new Vector<byte[]>();

        //  Also gets rid of all outstanding events which were queued
        this.vEmptyEventQueue();
        s_Logger.debug("SignatureCapture clearInput");
    }

    /**
     * Begin to capture signature data given a formName
     */
    public void beginCapture(String s_FormNameArg) throws JposException {
        // Needs an enabled device; clearInput then resets the buffers and empties the event queue,
        // so no data from an earlier capture is delivered.
        if (!getDeviceEnabled()) {
            throw new JposException(JPOS_E_ILLEGAL, "Device is not enabled");
        }

        clearInput();

        Object FormAsObj = null;
        File   pFormFile = null;

        try {
            // reading the form which will be placed on the screen
            StringBuffer sbTemp = new StringBuffer();

            // The file path is the ConfigPath property followed by the value of the property named
            // by the argument; for example, ConfigPath forms/ and a form property valued sig.frm
            // give forms/sig.frm.
            sbTemp.append(__m_JposEntry.getPropertyValue("ConfigPath"));
            sbTemp.append(__m_JposEntry.getPropertyValue(s_FormNameArg));
            pFormFile = new File(sbTemp.toString());

            if (!pFormFile.exists()) {
                throw new JposException(JPOS_E_FAILURE, "Form file does not exist");
            }
        } catch (JposException e) {
            // Rethrown unchanged so the specific message is not wrapped by the generic handler
            // below.
            throw e;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Could not load sig form", e);
        }

        try {
            // Any failure while reading or converting the form is reported with the form name.
            m_IcfForm.vReadData(pFormFile);
            __m_FormDatabyteArrays = m_IcfForm.makeDownloadData();
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, s_FormNameArg + " does not specify an actual file", e);
        }

        try {
            int d = 0;

            // Sends each download array in turn until one whose first byte is 0, so the arrays
            // from makeDownloadData must end with such an entry; byte 1 of each array is its
            // length. Each reply must pass the CRC check and carry 0 in byte 3, or capture does
            // not start.
            while (__m_FormDatabyteArrays[d][0] != 0) {
                // write the file header
                byte[] ba92Reply = __m_MessageHandler.sendMyMsg(__m_FormDatabyteArrays[d],
                        __m_FormDatabyteArrays[d][1] & 0xff);

                ++d;

                // Byte 1 is the reply length; with a length of 10, the CRC is computed over bytes
                // 0 to 8 and must equal byte 9. The same check is repeated for the other terminal
                // replies in this class.
                int nLen = ba92Reply[1] & 0xff;
                byte bCalc = IngenicoUtility.calcCRC(ba92Reply, nLen - 1);

                if (bCalc != ba92Reply[nLen - 1]) {
                    throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
                }

                if (ba92Reply[3] != 0) {
                    throw new JposException(JPOS_E_FAILURE, "Start Form Failed " + (ba92Reply[3] & 0xff));
                }
            }

            // With no buttons and real-time data off, the state stays 1, and the I/O thread does
            // nothing until endCapture downloads the signature.
            if (m_IcfForm.bFormHasButtons() || getRealTimeDataEnabled()) {
                m_nSigCapSOState = 32;
            }
        } catch (JposException e) {
            throw e;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Could not begin signature", e);
        }

        // Both flags are set only after the form start succeeded; endCapture acts only while
        // __m_bGotSignature is false.
        m_bGettingData      = true;
        __m_bGotSignature = false;    // signifies that user started getting sig again
    }

    /**
     * Disables first when needed, which stops the threads and clears the screen, then resets the
     * polling state and the queue so a later claim starts idle.
     */
    public synchronized void release() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        }

        if (!getClaimed()) {
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        }

        if (getDeviceEnabled()) {
            setDeviceEnabled(false);
        }

        //  stop what's going on
        m_nSigCapSOState = 1;
        this.vEmptyEventQueue();
        // Once these fields are null, a thread still inside run no longer matches either field and
        // so neither delivers events nor polls.
        __m_QueueThread  = null;
        __m_IOThread     = null;
        setState(JPOS_S_IDLE);
        setClaimedStatus(false);

        s_Logger.debug("SignatureCapture released");
    }

    /**
     * Shared by the queue and I/O threads created in setDeviceEnabled. Each pass compares the
     * current thread with the two thread fields, so a thread whose field was replaced or nulled
     * does nothing, and the loop ends once the alive flag is cleared.
     */
    public void run() {
        Thread thisThread = Thread.currentThread();

        while (is__m_bThreadAlive()) {
            if (thisThread == __m_QueueThread) {

                try {
                    // Events are held back while data events are disabled or frozen.
                    // DataEventEnabled is cleared before each delivery, so the application must
                    // enable it again to receive the next event.
                    if (getDataEventEnabled() && !getFreezeEvents()) {
                        Object o = dequeueEvent();

                        if (o != null) {
                            setDataEventEnabled(false);

                            if (o instanceof DataEvent) {
                                __m_EventCallbacks.fireDataEvent((DataEvent) o);
                            } else if (o instanceof byte[]) {
                                ++__m_nDirectIOCount;
                                __m_EventCallbacks
                                        .fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(),
                                                __m_nDirectIOCount, ((byte[]) o).length, o));
                            } else {
                                __m_EventCallbacks.fireErrorEvent((ErrorEvent) o);
                            }
                        }
                    }
                } catch (JposException devEx) {

                    // ignored; the loop ends once the thread flag is cleared
                }

            } else if (thisThread == __m_IOThread) {
                // State 1 polls nothing; state 32, set by beginCapture, polls either live
                // signature data or buttons, depending on real-time mode.
                switch (m_nSigCapSOState) {
                    case 1 :
                        //  Do nothing
                        break;

                    case 32 :

                        s_Logger.debug((_m_bRealTimeDataEnabled) ? "RTD enabled" : "RTD Not enabled");

                        if (_m_bRealTimeDataEnabled) {
                            s_Logger.debug("RealTimeDataEnabled. Try getting sig data.");

                            try {
                                // This loop ends when endCapture clears m_bGettingData, this thread
                                // is no longer the I/O thread, or a call fails; data already
                                // delivered does not stop it.
                                while (m_bGettingData && (thisThread == __m_IOThread)) {
                                    s_Logger.debug("m_bGettingData is true. Polling for sig data");
                                    // Each poll that finds data replaces _m_PointArray and queues
                                    // a DataEvent. Polls are 200 ms apart; a failed call or an
                                    // interrupt ends this pass, and polling resumes after the
                                    // outer pause while the state is still 32.
                                    bWaitOnSignatureData();
                                    Thread.sleep(200);
                                }
                            } catch (JposException qq) {
                                break;
                            } catch (InterruptedException e) {
                                break;
                            }
                        } else {
                            try {
                                s_Logger.debug("polling for button dat");
                                // Makes one button poll per pass; a press ends the capture and
                                // sets the state back to 1, while a failure only skips to the next
                                // pass.
                                pollButtonData();
                            } catch (JposException qq) {
                                break;
                            }

                        }
                        break;
                }
            }

            // sleep a bit before poll attempt
            Sleep(750, s_Logger);
        }
    }

    /**
     * Asks the terminal for live signature data with I92_MSG_X88 and reports whether points were
     * decoded.
     */
    private boolean bWaitOnSignatureData() throws JposException {
        Object  FormAsObj  = null;
        byte[]  ba92Reply = null;

        try {
            ba92Reply = __m_MessageHandler.sendMyMsg(I92_MSG_X88, I92_MSG_X88.length);

            int nLen = ba92Reply[1] & 0xff;
            byte bCalc = IngenicoUtility.calcCRC(ba92Reply, nLen - 1);

            if (bCalc != ba92Reply[nLen - 1]) {
                throw new JposException(JPOS_E_FAILURE, "CRC check failed");
            }
        } catch (JposException evm) {
            throw evm;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "wait on signature data failed", e);
        }

        // Status -16 or -6, and any other nonzero status, mean no data yet and return false
        // without touching the points.
        switch (ba92Reply[3]) {
            case -16 :
            case -6 :
                return false;

            case 0x00 :

                // sig data ready
                byte[] baPointData = new byte[ba92Reply.length - 5];
                // Copies from index 4 and leaves out the final byte, so a 20-byte reply gives 15
                // point bytes, indexes 4 to 18, for the real-time decoder. The queued DataEvent
                // carries status 1.
                System.arraycopy(ba92Reply, 4, baPointData, 0, baPointData.length);
                _m_PointArray = m_SignatureDecoder.decodeBinarySignatureData(baPointData, 0);
                enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 1), 1);

                return true;

            default :
                return false;
        }
    }

    /**
     * Reports the capability flag; it may be read only while the device is not closed.
     */
    public boolean getCapRealTimeData() throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(1, "Device is not open");
        }

        return _m_bCapRealTimeData;
    }

    public boolean getRealTimeDataEnabled() throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(1, "Device is not open");
        }

        return _m_bRealTimeDataEnabled;
    }

    /**
     * Accepted only when the device reports real-time capability, otherwise JPOS_E_ILLEGAL. The
     * value decides whether beginCapture starts polling and which path run and endCapture take.
     */
    public void setRealTimeDataEnabled(boolean bRealTimeDataEnabled) throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(1, "Device is not open");
        }

        s_Logger.debug(this.getCapRealTimeData() ? "CapRealTimeDataEnabled is true"
                                                 : "CapRealTimeDataEnabled is false");

        if (this.getCapRealTimeData()) {
            _m_bRealTimeDataEnabled = bRealTimeDataEnabled;
            s_Logger.debug((_m_bRealTimeDataEnabled) ? "RTD enabled set to true" : "RTD enabled is set to false");
        } else {
            throw new JposException(JPOS_E_ILLEGAL, "Device not capable of Real Time Signature");
        }
    }

    /**
     * Downloads the stored signature after capture: I92_MSG_X02 fetches the first block, and
     * I92_MSG_X05 fetches each further block.
     */
    private void getSignatureData() throws JposException {
        byte[] ba92Reply = null;

        try {
            byte bCalc = 0x0;

            ba92Reply = __m_MessageHandler.sendMyMsg(I92_MSG_X02, I92_MSG_X02.length);
            int nLen  = ba92Reply[1] & 0xff;
            bCalc     = IngenicoUtility.calcCRC(ba92Reply, nLen - 1);

            if (bCalc != ba92Reply[nLen - 1]) {
                throw new JposException(JPOS_E_FAILURE, "CRC check failed");
            }

            // Status -6 or -16 returns at once and leaves the point array unchanged.
            if ((ba92Reply[3] == -6) || (ba92Reply[3] == -16)) {
                return;
            }

            // collect the raw replies
            _m_VectorOfRawPointData.addElement(ba92Reply);

            // more data is pending while the status byte is 0x80
            while (ba92Reply[3] == -128) {
                // Each further block is CRC-checked before being added, and the loop stops at the
                // first status other than -128.
                ba92Reply = __m_MessageHandler.sendMyMsg(I92_MSG_X05, I92_MSG_X05.length);
                nLen  = ba92Reply[1] & 0xff;
                bCalc = IngenicoUtility.calcCRC(ba92Reply, nLen - 1);

                if (bCalc != ba92Reply[nLen - 1]) {
                    throw new JposException(JPOS_E_FAILURE, "CRC check failed");
                }

                _m_VectorOfRawPointData.addElement(ba92Reply);
            }

            // The last block must end with status 0; any other status fails before decoding.
            if (ba92Reply[3] != 0x00) {
                throw new JposException(JPOS_E_FAILURE, "Error retrieving script/signature data");
            }

            // convert the collected raw data to points
            _m_PointArray = _m_SignatureDecoder.decodeBinarySignatureData(baMakeRawDataArray(), 0);
        } catch (JposException evm) {
            throw evm;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Could not get et1k sig data", e);
        }
    }

    /**
     * Acts only while no button press has already finished the capture; otherwise it returns
     * without contacting the terminal.
     */
    public void endCapture() throws JposException {
        if (__m_bGotSignature == false) {
            // Resetting the state and clearing m_bGettingData make the I/O thread's polling loop
            // stop at its next check.
            m_nSigCapSOState = 1;
            setState(JPOS_S_IDLE);
            m_bGettingData = false;

            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                throw new JposException(JPOS_E_FAILURE, "Could not end capture", ie);
            }

            if (!(getRealTimeDataEnabled())) {
                // When not in real time mode, we have to download collected data
                this.getSignatureData();
            } else {

                // we need to send the end sign cap message 'x31'
                byte[] ba92Reply = null;

                try {
                    // In real-time mode the points were already delivered while polling, so only
                    // I92_MSG_X31 is sent. Any failure, including a CRC mismatch, is wrapped as
                    // Could not end capture, and the points are then emptied.
                    ba92Reply = __m_MessageHandler.sendMyMsg(I92_MSG_X31, I92_MSG_X31.length);

                    int nLen = ba92Reply[1] & 0xff;
                    byte bCalc = IngenicoUtility.calcCRC(ba92Reply, nLen - 1);

                    if (bCalc != ba92Reply[nLen - 1]) {
                        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
                    }
                } catch (Exception e) {
                    throw new JposException(JPOS_E_FAILURE, "Could not end capture", e);
                }

                // reset points
                _m_PointArray = new Point[0];
            }
        }
    }

    public synchronized void setDeviceEnabled(boolean on) throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        }

        if (!getClaimed()) {
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        }

        if (on) {
            // Threads are started only if the alive flag is not already set, so enabling twice
            // does not create a second pair.
            if (!is__m_bThreadAlive()) {
                setState(JPOS_S_BUSY);

                //  creates an instance of the I/O and Queue threads then starts
                set__m_bIsThreadAlive(true);
                __m_QueueThread = new Thread(this, "TAG_INGENICO_SigCapQueue");
                __m_QueueThread.start();
                __m_IOThread = new Thread(this, "TAG_INGENICO_SigCapEvents");
                __m_IOThread.start();
            }
        } else {

            // stops and destroys the i/o and queue threads
            set__m_bIsThreadAlive(false);
            __m_IOThread    = null;
            __m_QueueThread = null;
            setState(JPOS_S_IDLE);
            // Disabling also clears the terminal screen.
            __m_MessageHandler.clearTerminalScreen();
        }

        // Both enabling and disabling reset the polling state, so beginCapture must follow an
        // enable to start polling.
        m_nSigCapSOState = 1;
        this.setDeviceEnabledStatus(on);
    }

    /**
     * Polls button state with I92_MSG_X12: status -6 or -16 means nothing yet, 0 means the button
     * bytes follow, and any other status fails.
     */
    private boolean pollButtonData() throws JposException {
        Object  FormAsObj  = null;
        byte[]  ba92Reply = null;

        try {
            ba92Reply = __m_MessageHandler.sendMyMsg(I92_MSG_X12, I92_MSG_X12.length);

            int nLen = ba92Reply[1] & 0xff;
            byte bCalc = IngenicoUtility.calcCRC(ba92Reply, nLen - 1);

            if (bCalc != ba92Reply[nLen - 1]) {
                throw new JposException(JPOS_E_FAILURE, "CRC check failed");
            }

            switch (ba92Reply[3]) {
                case -6 :
                case -16 :
                    return false;

                case 0x00 :
                    break;

                default :
                    throw new JposException(JPOS_E_FAILURE, "Retrieve Button Data Failed " + (ba92Reply[3] & 0xff));
            }

            // button pressed?
            for (int i = 5; i < nLen; i += 2) {
                // Reads the reply in byte pairs from index 4; the odd index holds a pressed flag,
                // and the byte before it is sent as the DataEvent status. With bytes 4 to 7 equal
                // to 2, 0, 5, 1, the first nonzero flag is at 7 and the status is 5. endCapture
                // runs before __m_bGotSignature is set so it still downloads the signature;
                // setting the flag afterwards makes a later endCapture from the application do
                // nothing.
                if (ba92Reply[i] != 0x0) {
                    setState(JPOS_S_IDLE);
                    m_nSigCapSOState = 1;
                    endCapture();
                    __m_bGotSignature = true;
                    enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), ba92Reply[i - 1]), 1);

                    return true;
                }
            }
        } catch (JposException evm) {
            throw evm;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Could not get button data", e);
        }

        return false;
    }

    public void directIO(int dioCommand, int[] adioRequest, Object obioRequest) throws JposException {
        if (!getDeviceEnabled()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not enabled");
        }

        byte[] requestData = null;
        byte[] response    = null;

        if (dioCommand == 161) {
            // Command 161 needs an application version of 300 or above and a String request, whose
            // bytes in the platform default charset are sent.
            if ((__m_nAppVersion < 300) || (obioRequest == null)) {
                throw new JposException(JPOS_E_FAILURE, "Feature not supported.");
            }

            requestData    = ((String) obioRequest).getBytes();
            response       = null;
            int dioOffset  = 0;

            try {
                response = __m_MessageHandler.sendRcvMsg((byte) dioCommand, requestData, requestData.length);

                int nLen = response[1] & 0xff;
                byte bCalc = IngenicoUtility.calcCRC(response, nLen - 1);

                if (bCalc != response[nLen - 1]) {
                    throw new JposException(200, 214, "Invalid LRC");
                }
            } catch (JposException evm) {
                s_Logger.fatal("Could not send DirectIO", evm);
                throw evm;
            } catch (Exception e) {
                s_Logger.fatal("Could not directIO to terminal");
                throw new JposException(JPOS_E_FAILURE, "Could not directIO", e);
            }
        } else {
            // For other commands an int array takes precedence, and each value is cut to its low
            // byte, so 300 becomes 44; without it the object is used as a byte array, and with
            // neither the request is null.
            if (adioRequest != null) {
                requestData = new byte[adioRequest.length];

                for (int i = 0; i < requestData.length; i++) {
                    requestData[i] = (byte) adioRequest[i];
                }
            } else if (obioRequest != null) {
                requestData = (byte[]) obioRequest;
            }

            try {
                response = __m_MessageHandler.directIOCall((byte) dioCommand, requestData);

                int nLen = response[1] & 0xFF;

                // a zero length byte means the length is carried in bytes 2 and 3
                if (nLen == 0) {
                    // Byte 2 is the low byte, so bytes 0x2C and 0x01 give a length of 300.
                    nLen = (((int) response[3] & 0xff) << 8) | ((int) response[2] & 0xFF);
                }

                byte bCalc = IngenicoUtility.calcCRC(response, nLen - 1);

                if (bCalc != response[nLen - 1]) {
                    throw new JposException(200, 214, "Invalid LRC");
                }
            } catch (JposException evm) {
                s_Logger.fatal("Could not send DirectIO", evm);
                throw evm;
            } catch (Exception e) {
                s_Logger.fatal("Could not directIO to terminal");
                throw new JposException(JPOS_E_FAILURE, "Could not directIO", e);
            }
        }

        // The response is queued rather than returned, and the queue thread delivers it as a
        // DirectIOEvent.
        this.enqueueEvent(response, 2);
    }
}
