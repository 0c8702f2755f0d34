/*
 * Drives the line display, card reader, PIN pad and signature capture of a JavaPOS terminal,
 * turning device callbacks into blocking results. Each public operation resets state, opens its
 * control through checkConnection, sends direct-IO commands or starts a capture, then polls
 * volatile flags such as readData or emvAuthComplete. The listener callbacks directIOOccurred,
 * dataOccurred and errorOccurred fill result fields, record failures in exception or errorMessage,
 * and set those flags to release the caller. Chip reads pass through smart-card messages parsed by
 * parseEmvStatus and parseEmvResponse, and pushARPC returns the host reply. getInstance keeps one
 * object per configuration key, so overlapping calls on one key overwrite each other's state.
 */
package com.pelreria.paylink.device.service.uia;

import com.pelreria.paylink.device.domain.BasicCardData;
import com.pelreria.paylink.device.domain.EMVStatus;
import com.pelreria.paylink.device.domain.EmvCardData;
import com.pelreria.paylink.device.domain.MSRData;
import com.pelreria.paylink.device.domain.PinPadData;
import com.pelreria.paylink.device.service.base.TerminalCommConfig;
import com.pelreria.paylink.device.service.idtech.IDTechException;
import com.pelreria.paylink.device.service.impl.EmvHelper;
import com.pelreria.paylink.device.service.jpos.JposDeviceService;
import com.pelreria.paylink.device.service.rba.RBAException;
import com.pelreria.paylink.device.service.uic.UICException;
import com.pelreria.paylink.device.utils.DeviceServiceConstants;
import com.pelreria.paylink.device.utils.DeviceUtils;
import com.pelreria.paylink.device.utils.PropertyUtil;
import com.pelreria.paylink.service.dto.HardwareOutDTO;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.util.ConverterUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import jpos.BaseJposControl;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.MSR;
import jpos.PINPad;
import jpos.SignatureCapture;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds on members inherited from JposDeviceService: the services map of open controls keyed by
 * JposDeviceType, the open, claim, enable, release and close helpers, listener registration and
 * isOSFile. This class adds the terminal forms, the direct-IO commands and the event handling that
 * feeds the polling loops.
 */
public class UIADeviceService extends JposDeviceService {

    private static final Logger LOG = LoggerFactory.getLogger(UIADeviceService.class
    );
    /**
     * NEXT and DONE are the values the Rx form handlers store in rxReleationButton and
     * rxCounselButtonValue; DONE also decides whether getRxCounsel(event) shows the counsel form
     * again.
     */
    private static final String NEXT = "Next";
    private static final String DONE = "Done";
    private static final String COMMA = ",";
    /**
     * HEADER_TEXT and COLUMN_TEXT are prefixes for variable-setting strings sent with command
     * 0xA1: clearText sends each prefix alone, and setScreen appends the caller's header or column
     * text to it.
     */
    private static final String HEADER_TEXT = "";
    private static final String COLUMN_TEXT = "ColTxt=";
    private static final String EMV_DESCRIPTOR_CHARACTER = "";
    private static final String NON_EMV_DESCRIPTOR_CHARACTER = "";
    /**
     * Message types of the chip flow, compared with event.getData() of DIO_SMARTCARD events in
     * directIOOccurred; AUTHORIZATION_RESPONSE_MESSAGE (4) is the pData value pushARPC sends, and
     * 21 is the value written back when an online PIN is handled.
     */
    public static final int TRANSACTION_INITIATION_MESSAGE = 0;
    public static final int STATUS_MESSAGE = 1;
    public static final int TEANSACTION_PREPARATION_RESPONSE_MESSAGE = 2;
    public static final int AUTHORIZATION_REQUEST_MESSAGE = 3;
    public static final int AUTHORIZATION_RESPONSE_MESSAGE = 4;
    public static final int AUTHORIZATION_CONFIRMATION_MESSAGE = 5;
    public static final int SYNCHRONIZATION_REQUEST_MESSAGE = 21;
    public static final int AMOUNT_CHANGE_REQUEST_MESSAGE = 22;
    /**
     * getEMVTransType returns TRANSACTION_REFUND for the trans type "CREDIT" and
     * TRANSACTION_PURCHASE for anything else; readCardData puts that code in front of the amount
     * it sends.
     */
    public static final String TRANSACTION_PURCHASE = "00";
    public static final String TRANSACTION_REFUND = "01";
    /**
     * FIELD_SEPARATOR and EMV_DESCRIPTOR_CHARACTER frame each tag that pushARPC writes back, in
     * the order separator, tag length, descriptor, tag value.
     */
    public static final String FIELD_SEPARATOR = "";
    public static final String AMOUNT_CONFIRMATION_ALWAYS = "";
    public static final String AMOUNT_CONFIRMATION_FUTURE_USE = "";
    public static final String AMOUNT_CONFIRMATION_NEVER = "";
    public static final int AMOUNT_CHANGE_FEATURE_DISABLE = 0;
    public static final int AMOUNT_CHANGE_FEATURE_ENABLE = 1;
    private static final String EMPTY = "";
    /**
     * Stored as the secure format whenever a KSN is taken from track 3 in handleMsrRead or from a
     * TRACK3 entry in parseEmvResponse.
     */
    private static final String SECURE_MAG = "SecureMag";
    private static final String EMV_TAG_T = "";
    private static final String EMV_TAG_A = "";
    private static final String EMV_TAG_H = "";
    private static final String COLON = ":";
    private static final String SEMI_COLON = ";";
    private static final String APP_LABEL = "";
    private static final String Track1dis = "";
    private static final String NewCon = "";
    private static final String PINContact = "";
    private static final String APP_PREFERRED_NAME = "";
    private static final String EMVCON = "";
    private static final String TAG_T9F53 = "";
    private static final String ISSURE_AUTH_DATA = "";
    private static final String ARPC_VALUE = "";
    private static final String APRC_TAG = "";
    private static final String INTERFACE_SERIAL_NUMBER = "";
    /**
     * pushARPC compares the whole host response with these two strings; when the response equals
     * either one, no tags are extracted, and only OFFLINE_AUTH adds a trailing separator.
     */
    private static final String OFFLINE_AUTH = "02";
    private static final String OFFLINE_AUTH_SUCCESS = "00";
    private static final String ARPC_FAILED = "";
    private static final String CONTACTLESS_DECLINE = "";
    private static final String ISSUER_TEMPLATE_71 = "71";
    private static final String ISSUER_TEMPLATE_72 = "72";
    private static final String PIN_VERIFIED_SUCCESS = "true";
    private static final String PIN_VERIFIED_FALSE = "false";
    private static final String OTHER_AMOUNT = "";
    /**
     * Key used by getInstance when the configuration gives a blank key, so every such
     * configuration shares one instance.
     */
    private static final String DEFAULT_INSTANCE_KEY = "INSTANCE";
    /**
     * Event numbers switched on in directIOOccurred and passed as commands to directIO. Several
     * literal commands in this class have the same values: 0x30 is DIO_CLEAR_LD (48), 0x32 is
     * DIO_DISPLAY_TEXT (50), 0x67 is DIO_SMARTCARD (103), 0x6A is DIO_ACTIVATE_SOFTWARE (106),
     * 0x85 is DIO_SOUND (133), 0x92 is DIO_RUN_FILE (146) and 0xA1 is DIO_SET_VARIABLE (161).
     */
    private static final int DIO_SEND_RAW_DATA = 0;
    private static final int DIO_DEVICE_RESET = 9;
    private static final int DIO_HEALTH_STATUS = 13;
    private static final int DIO_TRANSMIT_CHECKBOX_DATA = 18;
    private static final int DIO_TRANSMIT_SURVEY_DATA = 19;
    private static final int DIO_CLEAR_LD = 48;
    private static final int DIO_CLEAR = 49;
    private static final int DIO_DISPLAY_TEXT = 50;
    private static final int DIO_DISPLAY_TEXT_AT = 52;
    private static final int DIO_DELETE_RECEIPT_CONTENT = 53;
    private static final int DIO_TEXT_CURSOR = 54;
    private static final int DIO_CARD_SOURCE = 66;
    private static final int DIO_ACTIVATE_SOFTWARE = 106;
    private static final int DIO_SMARTCARD = 103;
    private static final int DIO_SAVE_FILE = 145;
    private static final int DIO_RUN_FILE = 146;
    private static final int DIO_DELETE_FILE = 147;
    private static final int DIO_RETRIEVE_FILE = 148;
    private static final int DIO_FILE_STATUS = 149;
    private static final int DIO_SET_VARIABLE = 161;
    private static final int DIO_GET_VARIABLE = 162;
    private static final int DIO_LIGHT_CONTROL = 166;
    private static final int DIO_EFT_TMS_TRIGGER = 239;
    private static final int DIO_SOUND = 133;
    private static final int DIO_LIGHT_CONTROL2 = 161;
    private static final int NG_DIO_INSTALL_FIRMWARE = 106;
    /**
     * One-element pData arrays shared by all calls; READ goes with every 0x92 form-file command
     * and WRITE with the 0xA1 header and column strings in setScreen.
     */
    private static final int[] READ = {1};
    private static final int[] WRITE = {0};
    /**
     * pData for the 0x30 command that downloadFile and clearText send before drawing on the
     * display.
     */
    private static final int[] PDATA_LD_CLEAR_ALL = {15};
    /**
     * Result codes carried in event.getData(); handleSaveFile uses them to end a download or to
     * answer an activation request, and the smart-card branch turns the two error codes into
     * DIO_ERROR.
     */
    private static final int ING_DIO_RESPONSE_SUCCESS = 0;
    private static final int ING_DIO_RESPONSE_ERROR = 100000;
    private static final int ING_DIO_RESPONSE_SUCCESS_IN_PROGRESS = 100001;
    private static final int ING_DIO_RESPONSE_SUCCESS_PACKET_IN_PROGRESS = 100002;
    private static final int ING_DIO_ACTIVATION_REQUEST = 100003;
    private static final int ING_DIO_RESPONSE_ACTIVATION_SUCCESS = 100004;
    private static final int ING_DIO_RESPONSE_RESET_SUCCESS = 100005;
    private static final int ING_DIO_TMS_TRIGGER_SUCCESS = 100006;
    private static final int ING_DIO_RESPONSE_SUCCESS_NODATA = 100007;
    private static final int ING_DIO_RESPONSE_ERROR_OFFLINE = 100008;
    /**
     * MSR DataEvent status values: 2 starts a contact chip transaction and 4 a contactless one in
     * dataOccurred. SBC_CANCEL (59) is reused as the cancel button code of the manual-entry and
     * yes/no forms.
     */
    private static final int MSC_STARTCMD_RECV_ENABLE_CPEM = 2;
    private static final int PPAD_CANCEL = 2;
    private static final int SBC_CANCEL = 59;
    private static final int MSC_STARTCMDCLESS_RECV_ENABLE_CPEM = 4;

    /**
     * currentEntryForm holds one of these to pick the handler for DIO_RUN_FILE (form button)
     * events; FORM_CUSTOM also stops disconnect from loading the blank form so a custom screen
     * stays visible.
     */
    private enum FormEntryType {

        FORM_CASH_BACK, FORM_CASH_BACK_OTHER, FORM_CUSTOM, FORM_RX_COUNSEL, FORM_RX_RELATION, FORM_RX_YESNO,
        FORM_TENDER, FORM_MANUAL, FORM_ZIP, FORM_TIP
    };
    /**
     * True marks a contactless read: the confirmation message is then parsed a second time as an
     * authorization request and readData is released. readCardData sets it for "CREDIT", the
     * contactless start event sets it, and that second parse clears it.
     */
    private boolean emvContactLess = true;
    private boolean willBeep = false;
    /**
     * Cleared at the start of every direct-IO event, set by the initiation message and by
     * parseEmvResponse once it reaches its end marker; it stops the first parse pass from
     * appending further raw entries.
     */
    private boolean isEMVEnd = false;
    /**
     * Chooses how an online-PIN status is treated: false prompts for the PIN on the pad, true ends
     * the read with BAD_PIN. pushARPC and the PIN prompt set it; reset clears it.
     */
    private boolean isOnlinePINVerified = false;
    /**
     * enforcingDip is true while a chip card that was swiped is being asked to be inserted; during
     * that time a failure in dataOccurred does not release readData. enforceDipCount limits these
     * prompts per read.
     */
    private boolean enforcingDip = false;
    /**
     * Maps an upper-cased AID entry to true for credit and false for debit; read by isCreditAid
     * while parsing the AID_TERMINAL entry.
     */
    private Map<String, Boolean> aidFilters = null;
    /**
     * Amounts kept as "0.00"-formatted strings by readCardData; emvInitializeTransaction removes
     * the dot in place, so "12.50" becomes "1250". reset() clears cashbackAmount but not
     * transactionAmount.
     */
    private String transactionAmount = null;
    private String cashbackAmount = null;
    /**
     * transType holds the EMV code from getEMVTransType ("00" or "01"), while newTranstype keeps
     * the caller's string such as "CREDIT" or "TOKENADD"; reset() clears neither.
     */
    private String transType = null;
    private String newTranstype = null;
    private String zip = null;
    private String newTendertype = null;
    private String aidFilter = null;
    private String rxRelationString = null;
    /**
     * Raw expiry taken from the EXPIRATION_DATE entry in the second pass of parseEmvResponse; the
     * first pass of a later call appends it to the chip data, since within one call the first pass
     * runs before it is set.
     */
    private String EXPDate = null;
    /**
     * Name of the on-screen graphic set by the Rx prompts; getRxCounsel(event) only redisplays its
     * form while this names RxCounsel.
     */
    private String currentScreen = null;
    private String deviceNumber = "";
    private String rxCounselButtonValue = null;
    private String rxReleationButton = null;
    private String rxYesNoButton = null;
    private String tipAmount = null;
    private String rxCounsel = "";
    private String xmlText = "";
    /**
     * Parser of the host response, created by pushARPC for every authorization.
     */
    public EmvHelper emvParser = null;
    private int enforceDipCount = 0;

    // data
    private BasicCardData basicCardData = new BasicCardData();
    /**
     * Failure recorded by callbacks on the event thread and thrown by the waiting caller once its
     * loop ends; volatile so the polling thread sees it. reset() sets it back to null.
     */
    private volatile UIAException exception = null;
    /**
     * Cleared by reset(), set by each form prompt; handleTender also clears it once a tender is
     * picked.
     */
    private FormEntryType currentEntryForm = null;

    private PinPadData pinPadData = null;
    private MSRData msrData = null;
    private EmvCardData emvData = null;

    private String tenderType = null;
    /**
     * Filled from the health-status event by handleHealthStatus and returned by getDeviceInfo.
     */
    private Map<String, String> deviceParams = null;

    // control
    private volatile boolean readData = false;
    private volatile boolean emvAuthComplete = false;
    private volatile boolean cardReadStarted = false;
    private volatile boolean cardReadStartedManual = false;
    private volatile boolean sigCapStarted = false;
    private volatile boolean pinReadStarted = false;
    private volatile boolean isEmv = false;
    private volatile boolean cardRemoved = false;
    /**
     * fileDownloadInProcess keeps spinUntilFileDownloadComplete waiting; handleSaveFile clears it
     * and sets fileWriteSuccess to the outcome.
     */
    private volatile boolean fileDownloadInProcess = false;
    private volatile boolean fileWriteSuccess = false;

    /**
     * One instance per configuration key, shared by all callers of getInstance with that key.
     */
    private static final ConcurrentHashMap<String,UIADeviceService> keyedInstances = new ConcurrentHashMap<>();

    private TerminalCommConfig commConfig = null;
    /**
     * Result of the last signature capture: the raw points and a Base64 PNG drawn by
     * encodePointArray. reset() leaves both untouched, so the capture methods clear them
     * themselves.
     */
    private Point[] signaturePoints = null;
    private String signatureEncoded = null;
    /**
     * Collects EMV errors added by the parsers; checkError throws EMV_AUTH_FAILED carrying these
     * errors while it holds any. reset() replaces it with an empty one.
     */
    private volatile ErrorMessage errorMessage = new ErrorMessage();
    
    /**
     * lock serialises connect and disconnect steps on this instance; instanceLock guards the
     * shared keyedInstances lookup in getInstance.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private static final ReentrantLock instanceLock = new ReentrantLock();
    
    /**
     * Set when the cancel button (59) ends a manual-entry step; readManualCardData checks it after
     * every step and then returns null.
     */
    private volatile boolean cardReadManualCanceled = false;
    /**
     * Set from a KEYSTATUS response in directIOOccurred and polled by getSlot; reset() does not
     * clear it.
     */
    private String slotNum = null;
    /**
     * Private so that instances come only from getInstance.
     */
    private UIADeviceService() {
    }



    /**
     * Looks up the instance by commConfig.getKey(), or by DEFAULT_INSTANCE_KEY when the key is
     * blank, and creates it on first use. The stored commConfig is replaced on every call, so
     * later connections use the most recent caller's configuration. A null commConfig makes getKey
     * throw; that is logged and null is returned.
     */
    public static synchronized UIADeviceService getInstance(TerminalCommConfig commConfig) throws UIAException {
        instanceLock.lock();
        try{
            String key = StringUtils.isNotBlank(commConfig.getKey()) ? commConfig.getKey() : DEFAULT_INSTANCE_KEY;
            UIADeviceService instance = keyedInstances.get(key);
            if (instance == null) {
                instance = new UIADeviceService();
            }
            instance.commConfig = commConfig;
            keyedInstances.put(key, instance);
            return instance;
        }catch (Exception ex){
            LOG.error("getInstance",ex);
        }finally {
            instanceLock.unlock();
        }
        return null;
    }

    @Override
    public void destroy() throws UIAException {
        if(emvAuthComplete && !cardRemoved && "CREDIT".equals(newTranstype)){
            try{
                directIO(JposDeviceType.MSR, 0x92, READ, "EMVREMOVE.K3Z");
            } catch (Exception e){
                LOG.error("Direct IO Error. Failed to display remove card form for credit transaction type", e);
            }
            spinUntilCardRemoved();
        }
        // stopSpinLocks runs before disconnectAll so any caller still waiting on readData, a PIN
        // read, a download or an authorization wakes up instead of polling controls that are being
        // closed.
        stopSpinLocks();
        disconnectAll();
    }

    @Override
    public boolean downloadFile(File file) throws UIAException {
        reset();
        checkConnection(JposDeviceType.LD);
		LOG.info("Open and Claim LD Device for file download");

		LOG.info("File path is: " + file.getPath());

        if (!file.exists()) {
            throw new UIAException(UIAException.FILE_NOT_EXIST);
        }

       // Set before the save command is issued, so a completion event that arrives at once clears
       // the flag instead of being overwritten by it.
       fileDownloadInProcess = true;

        try {
            int[] pData;
            // The save command's pData is 1 for files that isOSFile accepts and 0 for all others.
            if (isOSFile(file)) {
                pData = new int[]{1};
            } else {
                pData = new int[]{0};
            }

            // Prepares the screen before saving: 0x30 (DIO_CLEAR_LD) clears everything, 0xA1 sets
            // CURRENTWINDOW=1, and 0x32 (DIO_DISPLAY_TEXT) shows the "File Downloading" text.
            directIO(JposDeviceType.LD, 0x30, PDATA_LD_CLEAR_ALL, null);
            directIO(JposDeviceType.LD, 0xA1, null, "CURRENTWINDOW=1");
            directIO(JposDeviceType.LD, 0x32, WRITE, "File Downloading");
            directIO(JposDeviceType.LD, DIO_SAVE_FILE, pData, file.getPath());
            // Has no timeout; it ends when handleSaveFile clears fileDownloadInProcess or when
            // stopSpinLocks runs after an event error.
            spinUntilFileDownloadComplete();

        } catch (Exception ex) {
            // Interruption of the wait also lands here, so every failure is reported as
            // SAVE_FILE_FAILED.
            LOG.error("Direct IO Error", ex);
            fileDownloadInProcess = false;
            throw new UIAException(UIAException.SAVE_FILE_FAILED);
        }
        // If stopSpinLocks ended the wait instead of handleSaveFile, this returns whatever the
        // last download left in fileWriteSuccess, because reset() does not clear it.
        return fileWriteSuccess;
    }

    @Override
    public Object[] captureSignature(long timeout) throws UIAException {
        reset();
        signatureEncoded = null;
        signaturePoints = null;
        checkConnection(JposDeviceType.SC);
        SignatureCapture service = (SignatureCapture) services.get(JposDeviceType.SC);

        try {
            sigCapStarted = true;
            service.beginCapture("SIGCAP.K3Z");
            // A TIMEOUT raised here is a UIAException, not a JposException, so it passes out of
            // the method unchanged rather than becoming SIGNATURE_FAILED.
            spinUntilRead(timeout);
        } catch (JposException ex) {
            throw new UIAException(UIAException.SIGNATURE_FAILED);
        }

        // Set by handleSignature when reading or encoding the points fails, or by any other
        // callback that failed during the capture.
        if (exception != null) {
            throw exception;
        }

        Object[] ret = new Object[2];
        ret[0] = signatureEncoded;
        ret[1] = signaturePoints;

        return ret;
    }

    @Override
    public Object[] captureRXSignature(String displayText) throws UIAException {
        reset();
        signatureEncoded = null;
        signaturePoints = null;
        checkConnection(JposDeviceType.SC);
        checkConnection(JposDeviceType.LD);
        SignatureCapture service = (SignatureCapture) services.get(JposDeviceType.SC);
        LineDisplay lineDisplay = (LineDisplay) services.get(JposDeviceType.LD);
       try{
            lineDisplay.displayTextAt(2,1,displayText,0);
        } catch (JposException ex) {
			LOG.error("captureRXSignature", ex);
        }
        try {
            sigCapStarted = true;
            service.beginCapture("SIGCAP_1.K3Z");
            spinUntilRead(0);
            // clearText resets the failure that the capture may have left
            UIAException captureException = exception;
            // The signature fields survive this call, because reset() inside clearText does not
            // clear signatureEncoded or signaturePoints.
            clearText();
            exception = captureException;
            try{
                // clearText wipes the display, so the caller's text is drawn again after the
                // capture.
                lineDisplay.displayTextAt(2,1,displayText,0);
            } catch (JposException ex) {
                java.util.logging.Logger.getLogger(UIADeviceService.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (JposException ex) {
            throw new UIAException(UIAException.SIGNATURE_FAILED);
        }

        if (exception != null) {
            throw exception;
        }

        Object[] ret = new Object[2];
        ret[0] = signatureEncoded;
        ret[1] = signaturePoints;

        return ret;
    }

    @Override
    public String promptForZip() throws UIAException {
        reset();
        checkConnection(JposDeviceType.LD);
        currentEntryForm = FormEntryType.FORM_ZIP;
        try {
            directIO(JposDeviceType.LD, 0x92, READ, "PROMPTZIP.K3Z");
            spinUntilRead(0);
            directIO(JposDeviceType.LD, 0x92, READ, "pleasewait.K3Z");
        } catch (Exception ex) {
            LOG.debug("promptZip",ex);
            throw new UIAException(UIAException.ZIP_FAILED);
        }
        // reset() does not clear zip, so if the releasing event carried no byte array the ZIP from
        // an earlier prompt is returned.
        return zip;
    }

    @Override
    public String promptCashBack() throws UIAException {
        reset();
        checkConnection(JposDeviceType.LD);
        currentEntryForm = FormEntryType.FORM_CASH_BACK;
        try {
            directIO(JposDeviceType.LD, 0x92, READ, "CASHBACK.K3Z");
            spinUntilRead(0);
            directIO(JposDeviceType.LD, 0x92, READ, "pleasewait.K3Z");
        } catch (Exception ex) {
			LOG.debug("promptCashBack",ex);
            throw new UIAException(UIAException.CASH_BACK_FAILED);
        }
        return cashbackAmount;
    }

    @Override
    public String promptCashBackOther() throws UIAException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PinPadData promptPin(String accountNumber) throws UIAException {
        reset();
        checkConnection(JposDeviceType.PP);
        try {
            initilizePinPad(accountNumber);
            pinReadStarted = true;
            // Has no timeout; only handlePin, stopSpinLocks or a removed card end it.
            spinUntilPinRead();
            if (null != exception) {
                throw exception;
            }
        } catch (JposException e) {
            throw new UIAException(UIAException.PIN_FAILED);
        }
        return pinPadData;
    }


    /**
     * Same PIN entry as promptPin but without reset(), because it runs in the middle of a chip
     * read from the status-message handler, and reset() would discard emvData, cardRemoved and the
     * other read state.
     */
    private void promptEMVPin(String accountNumber) throws UIAException {

        checkConnection(JposDeviceType.PP);
        try {
            initilizePinPad(accountNumber);
            pinReadStarted = true;
            spinUntilPinRead();
            if (null != exception) {
                throw exception;
            }
        } catch (JposException e) {
            throw new UIAException(UIAException.PIN_FAILED);
        }
    }

    /**
     * Prepares the pad for one PIN: sets the account number, opens an EFT transaction and enables
     * entry; the PIN comes back later as a data event handled by handlePin.
     */
    private void initilizePinPad(String accountNumber) throws JposException {
        PINPad pinPad = (PINPad) services.get(JposDeviceType.PP);
        pinPad.setAccountNumber(accountNumber);
        // null: the service takes the PIN system of its entry (PINPadSystem), as it does for no system given
        pinPad.beginEFTTransaction(null,0);
        pinPad.enablePINEntry();
    }

    @Override
    public String getRxRelation(String endScreen) throws UIAException {

        reset();
        checkConnection(JposDeviceType.LD);
        currentEntryForm = FormEntryType.FORM_RX_RELATION;
        Object hardwareData = null;

        try {
            currentScreen = DeviceServiceConstants.OnScreenGraphic.RxRelation.name();
            directIO(JposDeviceType.LD, 0x92, READ, "RXRELAT_1.K3Z");
        } catch (Exception ex) {
			LOG.debug("getRxRelation", ex);
        }
        // Runs even if showing the form failed, and it ends only when a relation button is pressed
        // or another thread calls softReset or stopSpinLocks.
        spinUntilRead(0);

        try{
            if(StringUtils.isNotBlank(endScreen)){
                directIO(JposDeviceType.LD, 0x92, READ, endScreen+"");
            }
        } catch (Exception ex){
			LOG.debug("getRxRelation", ex);
        }
        // reset() does not clear rxRelationString, so a wait ended by softReset returns the
        // relation from an earlier prompt.
        return rxRelationString;
    }

    
    @Override
    public EmvCardData emvAuthorization(String tlv)  throws UIAException {
        emvData = new EmvCardData();
        emvAuthComplete = false;
        try {
            pushARPC(tlv); 
            // With quick chip enabled the remove-card form is shown again after pushARPC; a
            // failure here is only logged.
            if(commConfig.getQuickChipEnabled()){
                try{
                    directIO(JposDeviceType.MSR, 0x92, READ, "EMVREMOVE.K3Z");
                }catch(JposException ex){
					LOG.debug("emvAuthorization", ex);
                }
            }
        } catch (Exception ex) {
			// Any failure in pushARPC, including the errors checkError raised while waiting,
			// arrives here as EMV_AUTH_FAILED.
			LOG.error("emvAuthorization", ex);
            throw new UIAException(UIAException.EMV_AUTH_FAILED);
        }
        // Covers failures the callbacks recorded during the authorization that did not stop
        // pushARPC, for example an AID mismatch.
        if (exception != null)
        {
            throw exception;
        }
        return emvData;
    }

    /**
     * Sends the transaction initiation message once a chip card is inserted; dataOccurred calls it
     * on the contact start status.
     */
    private void emvInitializeTransaction() throws UIAException
    {
        try{
            emvData = new EmvCardData();
            // A 250 ms pause comes before the message; an interruption of the pause is ignored.
            try{ Thread.sleep(250); }catch(InterruptedException ex){}
            int [] pData = new int[1];
            pData[0] = 0;
            LOG.info("EMV Initialize Transaction Message (00)");

            // Removes the dot to get cents: amount "25.00" with cash back "5.00" gives 2500 - 500
            // = 2000 sent as the total; with no cash back readCardData stored "0", so the total
            // stays 2500. A second call sees strings already without a dot and leaves them as they
            // are.
            transactionAmount = transactionAmount.replace(".","");
            cashbackAmount = cashbackAmount.replace(".","");
            // parseInt fails for cents above 2147483647, and a null transactionAmount throws too;
            // both end in the catch below as EMV_INIT_FAILED.
            int totalAmount = Integer.parseInt(transactionAmount)-Integer.parseInt(cashbackAmount);

            // aidFilter is "2" when either the tender or the transaction type is "CREDIT",
            // otherwise "1", and is sent after the total and the cash back.
            if(newTendertype.equals("CREDIT") || newTranstype.equals("CREDIT")) {
                aidFilter = "2";
            }else{
                aidFilter = "1";
            }

            if(newTranstype.equals("CREDIT")){
                // pData 0 is TRANSACTION_INITIATION_MESSAGE and 0x67 has the DIO_SMARTCARD value;
                // the terminal's replies come back as DIO_SMARTCARD events handled in
                // directIOOccurred.
                directIO(JposDeviceType.MSR, 0x67, pData, "" + String.valueOf(totalAmount) + "" + cashbackAmount + "" + aidFilter + "");
            } else {
                directIO(JposDeviceType.MSR, 0x67, pData, "" + String.valueOf(totalAmount) + "" + cashbackAmount + "" + aidFilter + "");
            }
        }catch (Exception ex){
			LOG.error("emvInitilizeTransaction",ex);
            if(ex instanceof UIAException) throw (UIAException)ex;
            throw new UIAException(UIAException.EMV_INIT_FAILED);
        }
    }

    @Override
    public void setBackLight() throws UIAException {
        reset();
        checkConnection(JposDeviceType.LD);
        int [] pData = new int[1];
        pData[0] = 0;
        try {
            directIO(JposDeviceType.LD,0xA1,pData,"BACKLIGHT=100");
        } catch (JposException ex) {
			LOG.debug("setBackLight",ex);
        }
    }

    

    @Override
    public Object readCardData(String amount, String cashBackAmount, String tenderType,String transType, Map<String,Boolean> aidFilters, long timeout) throws UIAException {
        // Set before reset() because reset() does not touch emvContactLess; only "CREDIT" turns it
        // on here.
        if(StringUtils.equalsIgnoreCase(transType,"CREDIT")){
            this.emvContactLess = true;
        }
        this.reset();
        this.checkConnection(JposDeviceType.MSR);
        // Amounts pass through float, so only about seven significant digits survive: "12.5"
        // becomes "12.50", but "123456789.99" becomes "123456792.00".
        DecimalFormat d = new DecimalFormat("0.00");
        this.newTendertype = tenderType;
        this.aidFilters = aidFilters;

        if(commConfig.getToneEnabled()){
            willBeep = true;
        }
        // A blank amount leaves transactionAmount at its earlier value, because reset() does not
        // clear it.
        if (StringUtils.isNotBlank(amount)) {
            transactionAmount = d.format(new BigDecimal(amount).floatValue());
        }
        if(transType!=null){
            this.transType = getEMVTransType(transType);
            this.newTranstype = transType;
        }
        // Cash back is "0" when none is given, so emvInitializeTransaction always has a number to
        // subtract.
        if (StringUtils.isNotBlank(cashBackAmount)) {
            cashbackAmount = d.format(new BigDecimal(cashBackAmount).floatValue());
        } else {
            cashbackAmount = "0";
        }

        int[] pData = new int[1];
        // Only sent when an amount is given: pData 30 with the EMV trans type code followed by the
        // amount in cents, e.g. "00" and "12.50" give "001250". A JposException here is logged and
        // the read still starts.
        if (amount != null) {
            pData[0] = 30;
            try {
                directIO(JposDeviceType.MSR, 0x67, pData, ""+this.transType+String.valueOf(transactionAmount.replace(".",""))+"");
            } catch (JposException ex) {
				LOG.debug("readCardData", ex);
            }
        }

        Object cardData = null;
        try {
            // cardReadStarted routes the next MSR data event to handleMsrRead and lets
            // spinUntilRead throw CARD_REMOVED_PREM if a removal is reported during the read.
            cardReadStarted = true;
            spinUntilRead(timeout);
            if (null != exception) {
                throw exception;
            }
        } catch (Exception ex) {
			LOG.error("readCardData",ex);
            if (ex instanceof UIAException) throw ex;
            throw new UIAException(UIAException.MSR_FAILED);
        }
        // A swipe leaves msrData set; a chip or contactless read leaves it null and emvData holds
        // the result.
        cardData = null == msrData ? emvData : msrData;
        return cardData;
    }

    /**
     * Restarts the read after a chip card was swiped: clears the per-read flags but keeps
     * cardReadStarted on, so the caller's spinUntilRead keeps waiting, shows EMVINSERT.K3Z and
     * enables MSR data events for the inserted card.
     */
    private void enforceDip() throws UIAException {
        this.enforcingDip = true;
        this.enforceDipCount++;
        this.cardReadStarted = true;
        this.currentEntryForm = null;
        this.signatureEncoded = null;
        this.signaturePoints = null;
        this.readData = false;
        this.cardRemoved = false;
        this.isEmv = false;
        try {
            directIO(JposDeviceType.MSR, 0x92, READ, "EMVINSERT.K3Z");
        } catch (Exception ex) {
			LOG.debug("enforceDip", ex);
        }
        // JavaPOS turns DataEventEnabled off after each delivered data event, so without this the
        // inserted card would raise no event.
        emvReenableDataEvent();
    }

    @Override
    public void setOffline() throws UIAException {
    }

    @Override
    public void softReset()throws UIAException{
        reset();
        readData = true;
    }

    @Override
    public void restartTerminal() throws UIAException {
        reset();
        checkConnection(JposDeviceType.LD);
        try {
            directIO(JposDeviceType.LD, DIO_DEVICE_RESET, new int[]{0}, null);
        } catch (Exception ex) {
            throw new UIAException(UIAException.RESTART_FAILED);
        } finally {
            disconnectAll();
        }
    }

    @Override
    public void directIOOccurred(DirectIOEvent event)
    {
        LOG.debug("Event Data  "+event.getData());
        try{
        	// Reset on every event, so only the initiation message or the current parse can mark
        	// the chip data as finished.
        	isEMVEnd = false;
            LOG.info("Event Number = "+event.getEventNumber());
            switch(event.getEventNumber()){
            case DIO_DEVICE_RESET:
                break;
        	case DIO_HEALTH_STATUS:
                 handleHealthStatus(event);
        		 break;
        	case DIO_CARD_SOURCE:
        		 handleCardSource(event);
            	 break;
        	case DIO_SMARTCARD: {
        		 LOG.info("Smart Card Message Event");
        		 String asciiObject="";
                 // Event bytes are turned into text by hex-encoding them and decoding the hex as
                 // ASCII; a non-byte payload leaves the text empty.
                 if (event.getObject() instanceof byte[]){
                	 asciiObject = DeviceUtils.hexToAscii(Hex.encodeHexString( (byte[])event.getObject() ));
                 }
                 String[] splitData = asciiObject.split("");
                 LOG.info("Event Data = "+event.getData());
                 switch(event.getData()){
                 
                 	// The initiation reply only re-enables MSR data events so the next message can
                 	// arrive.
                 	case TRANSACTION_INITIATION_MESSAGE:
	       		    	   LOG.debug("EMV Transaction Initiation Message");
                           this.isEMVEnd = true;
	       		    	   emvReenableDataEvent();
	       		    	   break;
	       		    	   
                 	// Status message: parseEmvStatus decodes fixed positions, and the fields
                 	// decide between card removal, amount refusal, a bad online PIN and a PIN
                 	// prompt.
                 	case STATUS_MESSAGE:
	       		    	   LOG.debug("EMV Status Message.");
                            LOG.debug("StatusMessage: "+asciiObject);
                    	    EMVStatus emvStatus = new EMVStatus();
                    	    parseEmvStatus(asciiObject,emvStatus);
                    	    // A removal status sets cardRemoved and leaves the switch without
                    	    // re-enabling data events; the waiting loops then throw or end on the
                    	    // flag.
                    	    if("".equals(emvStatus.getCardInserted())){
                    	    	this.cardRemoved = true;
                    	    	break;
                    	    }else if("".equals(emvStatus.getCardInserted())){
                                this.cardRemoved = false;
                            }
                    	    // When the cardholder's amount confirmation field matches, the read
                    	    // ends with EMV_AMOUNT_DECLINED.
                    	    if("".equals(emvStatus.getUserConfAmt())){
                    	        this.exception = new UIAException(UIAException.EMV_AMOUNT_DECLINED);
                                this.readData = true;
                                break;
							}
                    	    // A second online-PIN request after one was already entered or after
                    	    // pushARPC ran is treated as a wrong PIN: two messages with pData 21
                    	    // (the SYNCHRONIZATION_REQUEST_MESSAGE value) are sent, BAD_PIN and
                    	    // "Incorrect Pin" are recorded and the caller is released.
                    	    if(isOnlinePINVerified && "".equals(emvStatus.getOnlinePin())){
                                int[] pData = new int[1];
                                pData[0] = 21;
                    	    	directIO(JposDeviceType.MSR, 0x67, pData, "");
                                directIO(JposDeviceType.MSR, 0x67, pData, "");
                    	        this.exception = new UIAException(UIAException.BAD_PIN);
                                this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error("Incorrect Pin", ""));
                                this.emvData.setErrorMessage("Incorrect Pin");
                                this.readData = true;
                                break;
                    	    }else if(!isOnlinePINVerified && "".equals(emvStatus.getOnlinePin())){
                                promptEMVPin(emvData.getAccountNumber());
                                if(!pinPadData.getEncryptPin().equals("")){
                                    int[] pData = new int[1];
                                    pData[0] = 21;
                                	directIO(JposDeviceType.PP, 0x67, pData, "");
                                }
                                else{
                                    int[] pData = new int[1];
                                    pData[0] = 21;
                                	directIO(JposDeviceType.PP, 0x67, pData, "");
                                }
                                isOnlinePINVerified = true;
                            }
                    	    // The status is kept on emvData and MSR data events are re-enabled so
                    	    // the flow continues.
                    	    emvData.setEmvStatus(emvStatus);
                    	    emvReenableDataEvent();
                       	    break;
                      
                 	// Fills emvData fields from the tagged entries without building the chip data
                 	// string.
                 	case TEANSACTION_PREPARATION_RESPONSE_MESSAGE:
		       		    	   LOG.debug("EMV Transaction Preparation Response Message.");
		       		    	   parseEmvResponse(splitData,false);
		       		    	   emvReenableDataEvent();
		       		    	   break;
		       		    	   
                 	// Builds the chip data string as well, then releases readData so readCardData
                 	// returns emvData for host authorization.
                 	case AUTHORIZATION_REQUEST_MESSAGE:
	       		    	   LOG.debug("EMV Authorization Request Message.");
	       		    	   parseEmvResponse(splitData,true);
		       		       emvReenableDataEvent();
					       this.readData = true;
					       break;
					       
	               // The confirmation message sets emvAuthComplete, which ends the wait in
	               // pushARPC. For contactless reads it is parsed again as an authorization
	               // request and the card read is released, once, since emvContactLess is then
	               // cleared.
	               case AUTHORIZATION_CONFIRMATION_MESSAGE:
			       			  LOG.debug("EMV Confirmation Response Message.");
			       			  parseEmvResponse(splitData,false);
                              emvAuthComplete = true;
                              if(emvContactLess){
                                 parseEmvResponse(splitData,true);
                                 emvContactLess = false;
                                 this.readData = true;
                              }
			       			  break;
			       			  	      	 
                 	// These two messages are only logged and do not re-enable MSR data events.
                 	case SYNCHRONIZATION_REQUEST_MESSAGE:
	       		    	   LOG.debug("EMV Signature Cardholder Verification Request Message.");
	       		    	   break;
	       		    	   
                 	case AMOUNT_CHANGE_REQUEST_MESSAGE:
	       		    	   LOG.debug("EMV Signature Cardholder Verification Request Message.");
	       		    	   break;

                 	// An error code in a smart-card event becomes DIO_ERROR; the outer catch
                 	// stores it and stops every wait.
                 	case ING_DIO_RESPONSE_ERROR:
                 	case ING_DIO_RESPONSE_ERROR_OFFLINE:
                 	       throw new UIAException(UIAException.DIO_ERROR);
			       
                   default:
                        break;
                 
                 }
                 break;
        	}
               
        	// Both event numbers go to handleSaveFile, because the activation command sent there
        	// (0x6A, value 106) reports its result as DIO_ACTIVATE_SOFTWARE.
        	case DIO_ACTIVATE_SOFTWARE:
        	case DIO_SAVE_FILE:
        		 handleSaveFile(event);
        		 break;

        	// A non-zero file status starts a download of the EMV form archive whose path comes
        	// from a configured forms property, sent as DIO_SAVE_FILE with pData 1.
        	case DIO_FILE_STATUS: {
        		 LOG.debug("Find Status Event");
        		 if (event.getData() != 0) {
        			 LOG.debug("Didn't Find File, Downloading TGZ");
        			 int[] pData = new int[1];
        			 pData[0] = 1;
        			 Properties property = PropertyUtil.getInstance().getProperties();
        			 String relativePath = property.getProperty("device.forms.url.ingenicoEMV", "");
        			 String filePath = ConverterUtil.getTemplatePath(relativePath);
        			 LOG.debug("EMV Form Path " + filePath);
        			 directIO(JposDeviceType.LD, DIO_SAVE_FILE, pData, filePath);
        			 break;
        		 }
        		 Hex.encodeHexString((byte[])event.getObject());
        		 break;
        	}
        	 
        	 case DIO_SET_VARIABLE:
             	 LOG.debug("UIA Set Variable Event");
                 break;

        	 // Only a response with "KEYSTATUS" and without "error" sets slotNum; getSlot polls
        	 // that field.
        	 case DIO_GET_VARIABLE: {
        		 LOG.debug("UIA get Variable Event");
        		 String response = DeviceUtils.hexToAscii(Hex.encodeHexString((byte[])event.getObject()));
        		 if (!response.contains("error") && response.contains("KEYSTATUS")) {
        			 slotNum = extractSlot(response);
        		 }
        		 break;
        	 }
                 
        	 // Form button events. During manual entry, 58 ends the current step and 59 cancels
        	 // it; data 0 is ignored; every other value goes to the handler of the current form.
        	 case DIO_RUN_FILE:
        		 if (event.getData() == 0) {
        			   break;
        				}else if (event.getData() == 58 && cardReadStartedManual){
        					cardReadStartedManual = false;
        					break;
        				}else if(event.getData() == 59 && cardReadStartedManual){
        					cardReadManualCanceled = true;
        					cardReadStartedManual = false;
        					break;
        				}
		        		 // A null currentEntryForm, for example after handleTender cleared it or
		        		 // during a card read, makes this switch throw NullPointerException, which
		        		 // the outer catch records as the shared exception.
		        		 switch(currentEntryForm) {
			            	case FORM_MANUAL:
			            		 handleMan(event);
			            		 break;
			            	 case FORM_CASH_BACK:
			            		 handleCashBack(event.getData());
			        			 break;
			            	case FORM_RX_COUNSEL:
			            		getRxCounsel(event);
			            		break;
			            	case FORM_RX_RELATION:
			            		rxRelationString = getRxRelation(event);
			            		break;
			            	case FORM_RX_YESNO:
			            		getRxYesNo(event);
			            		break;
				            case FORM_TIP:
				                getTip(event);
				                break;
			        		 case FORM_TENDER:
			        			 handleTender(event.getData());
			        			 break;
			            	case FORM_ZIP:
			                    getZip(event);
			            		break;
			            	default:
			            		break;
			        		 }
        		 // a handled form event still falls through to the default log
                   
                 	 default: 
                 		 LOG.debug("DirectIO :: Case Not Registered");
                 	 break;
                 
        	 }
        }
        catch (Exception ex) {
			// The message of a non-UIA exception becomes a new UIAException, and stopSpinLocks
			// wakes the caller so it can throw it.
			LOG.debug("directIO error",ex);
			
            if (ex instanceof UIAException) exception = (UIAException)ex;
            else exception = new UIAException(ex.getMessage());
            stopSpinLocks();
        }
    }

    @Override
    public void dataOccurred(DataEvent de) {
        try {
            if (de.getSource() instanceof MSR) {
                switch (de.getStatus()) {
                    case MSC_STARTCMD_RECV_ENABLE_CPEM:
                    	// Clears cardRemoved for the new chip read and sends the initiation
                    	// message; returning early keeps handleMsrRead from reading the chip event
                    	// as a swipe.
                    	if(commConfig.getEmvEnabled()){
                    		this.cardRemoved = false;
                            if(!StringUtils.equalsIgnoreCase(newTranstype, "TOKENADD")){
                                this.emvInitializeTransaction();
                                return;
                            }else{
                            	directIO(JposDeviceType.MSR, 0x92, READ, "EMVREMOVE.K3Z");
								try {Thread.sleep(350);} catch (InterruptedException e) {}
                            	this.exception = new UIAException(UIAException.EMV_DISABLED_TOKEN);
                            	this.readData = true;
                            	return;
                            }
                        }else{
                        	// With EMV off the read ends with EMV_DISABLED, but the break still
                        	// lets handleMsrRead run below; the waiting caller throws the
                        	// exception anyway.
                        	this.exception = new UIAException(UIAException.EMV_DISABLED);
                            this.readData = true;
                        }
                        break;
                    // Contactless start: a new emvData with its entry mode is prepared and data
                    // events are re-enabled; results come later through DIO_SMARTCARD messages.
                    case MSC_STARTCMDCLESS_RECV_ENABLE_CPEM:
                    	if(commConfig.getEmvEnabled()){
                    		this.cardRemoved = false;
                            emvData = new EmvCardData();
                            emvData.setentryMode("");
                            emvContactLess = true;
	        				emvReenableDataEvent();
	        				return;
                        }else{
                        	this.exception = new UIAException(UIAException.EMV_DISABLED);
                            this.readData = true;
                        }
	                    break;
                    default:
                        break;
                }
            } else if(de.getSource() instanceof PINPad){
                // A PIN pad data event with status 2 re-enables MSR data events only while isEmv
                // is set; the event still reaches handlePin below when a PIN read is pending.
                switch (de.getStatus()) {
                    case 2:
                    	if(isEmv){
        					emvReenableDataEvent();
            					break;
        				}
                        break;
                    default:
                        break;
                }
            } else if (de.getSource() instanceof SignatureCapture) {
                // A cancelled signature releases all waits; sigCapStarted is still set, so
                // handleSignature below reads whatever points exist.
                if (de.getStatus()==SBC_CANCEL) {
                    stopSpinLocks();
                }
            }

            // The PIN check comes first so a PIN entered during a chip read, when cardReadStarted
            // is still on, is read as a PIN and not as card data.
            if (pinReadStarted) {
                handlePin();
            } else {
                if (cardReadStarted || cardReadStartedManual) {
                    handleMsrRead(de);
                    // Clearing the manual flag ends spinUntilManualRead, which is how the last
                    // manual-entry step waits for its card data.
                    cardReadStartedManual = false;
                } else if (sigCapStarted) {
                    handleSignature();
                }
            }
        } catch (Exception ex) {
            LOG.error("dataOccured", ex);
            if (ex instanceof UIAException) {
                exception = (UIAException) ex;
            } else {
                exception = new UIAException(ex.getMessage());
            }
            // While a dip is being enforced the caller keeps waiting for the inserted card, and
            // only the recorded exception reports the failure later.
            if (false == enforcingDip) {
                readData = true;
            }
        }
    }

    /**
     * Shows the please-wait form, reads the captured points and encodes them as a PNG; the finally
     * block clears sigCapStarted and releases the caller whether or not this worked.
     */
    private void handleSignature() {
        SignatureCapture service = (SignatureCapture) services.get(JposDeviceType.SC);

        try {
            try {
                directIO(JposDeviceType.SC, 0x92, READ, "pleasewait.K3Z");
            } catch (Exception ex) {
				LOG.debug("handleSignature",ex);
            }

            signaturePoints = service.getPointArray();
            signatureEncoded = encodePointArray(signaturePoints, 1);
        } catch (Exception ex) {
			LOG.debug("handleSignature", ex);
            exception = new UIAException(UIAException.SIGNATURE_FAILED);
        } finally {
            sigCapStarted = false;
            readData = true;
        }
    }

    
    /**
     * Treats the swiped card as a chip card when EMV is enabled and the service code, after
     * trimming, starts with "2" or "6"; gift tenders are never treated as chip cards. A null
     * service code makes startsWith throw, which is logged and yields false.
     */
    private boolean isSwipedEmvCard() {
        boolean isSwipedEmvCard = false;
        MSR msr = (MSR) services.get(JposDeviceType.MSR);
        if(!"GIFT".equals(newTendertype) && !"TOKENADD".equals(transType)){
        	try {
				System.out.println("Service Code is: " + msr.getServiceCode());
	            if ( (commConfig.getEmvEnabled()) && (StringUtils.trim(msr.getServiceCode()).startsWith("2") || StringUtils.trim(msr.getServiceCode()).startsWith("6")) ) {
	                isSwipedEmvCard = true;
	            }
	        } catch (Exception ex) {
				LOG.error("isSwipedEmvCard",ex);
			}
        }
        return isSwipedEmvCard;
    }
    
    /**
     * Copies the MSR control's properties into a new MSRData. It does not release the caller: the
     * DIO_CARD_SOURCE event that follows, handled by handleCardSource, sets readData after
     * deciding the entry mode.
     */
    private void handleMsrRead(DataEvent de) throws UIAException {
        msrData = new MSRData();
        MSR msr = (MSR) services.get(JposDeviceType.MSR);
        try {
            try {
                directIO(JposDeviceType.MSR, 0x92, READ, "pleasewait.K3Z");
            } catch (Exception ex) {
            }
            if (msr.getTrack1Data() != null) msrData.setTrack1Data(new String(msr.getTrack1Data(),StandardCharsets.UTF_8));
            if (msr.getTrack2Data() != null) msrData.setTrack2Data(new String(msr.getTrack2Data(),StandardCharsets.UTF_8));
            // A non-empty track 3 is split on colons: part 0 becomes the KSN and part 3 replaces
            // the track 1 data. Fewer than four parts throw and the read fails with MSR_FAILED.
            if (msr.getTrack3Data() != null){
            	String track3 = new String(msr.getTrack3Data(),StandardCharsets.UTF_8);
                if(StringUtils.isNotEmpty(track3)) {
                    String[] temp = track3.split(COLON);
                    msrData.setMsrKSN(temp[0]);
                    msrData.setTrack1Data(temp[3]);
                    msrData.setMsrSecureFormat(SECURE_MAG);
                }
            }
            if (msr.getTrack4Data() != null) msrData.setTrack4Data(new String(msr.getTrack4Data(),StandardCharsets.UTF_8));
            if (msr.getTrack1EncryptedData() != null) msrData.setTrack1EncryptedData(DeviceUtils.encode(msr.getTrack1EncryptedData()));
            if (msr.getTrack2EncryptedData() != null) msrData.setTrack2EncryptedData(DeviceUtils.encode(msr.getTrack2EncryptedData()));
            if (msr.getTrack3EncryptedData() != null) msrData.setTrack3EncryptedData(DeviceUtils.encode(msr.getTrack3EncryptedData()));
            if (msr.getTrack4EncryptedData() != null) msrData.setTrack4EncryptedData(DeviceUtils.encode(msr.getTrack4EncryptedData()));
            if (msr.getAdditionalSecurityInformation() != null) msrData.setAdditionalSecurityInfo(DeviceUtils.encode(msr.getAdditionalSecurityInformation()));
            msrData.setExpirationDate(msr.getExpirationDate());
            // A four-character expiry has its halves swapped, so "2512" becomes "1225"; other
            // lengths are kept as read.
            if ((StringUtils.isNotBlank(msrData.getExpirationDate()))&&(msrData.getExpirationDate().length()==4)){
                msrData.setExpirationDate(msrData.getExpirationDate().substring(2)+msrData.getExpirationDate().substring(0, 2));
            }
            msrData.setAccountNumber(msr.getAccountNumber());
            msrData.setTitle(msr.getTitle());
            msrData.setFirstName(msr.getFirstName());
            msrData.setMiddleInitial(msr.getMiddleInitial());
            msrData.setSurName(msr.getSurname());
            msrData.setSuffix(msr.getSuffix());
            msrData.setServiceCode(msr.getServiceCode());
            if (msr.getTrack1DiscretionaryData() != null) msrData.setTrack1DiscretionaryData(new String(msr.getTrack1DiscretionaryData(),StandardCharsets.UTF_8));
            if (msr.getTrack2DiscretionaryData() != null) msrData.setTrack2DiscretionaryData(new String(msr.getTrack2DiscretionaryData(),StandardCharsets.UTF_8));
            // The card type comes from the first six digits of the account number. With fewer than
            // six, substring throws and thesix stays empty; the guarded call is skipped, but the
            // unguarded call below then throws, so the read ends as MSR_FAILED.
            String thesix = "";
            try{
                thesix = msr.getAccountNumber().substring(0,6);
            } catch(Exception ex){
                thesix = "";
            }
            msrData.setDataCount(msr.getDataCount());
            try{
                msrData.setCardType(DeviceUtils.getCardType(Integer.parseInt(thesix)));
            } catch(Exception ex){}
            msrData.setDataCount(msr.getDataCount());
            msrData.setCardType(DeviceUtils.getCardType(Integer.parseInt(thesix)));
            msrData.setEncryptionType(msr.getCapDataEncryption());

            // A blank account number writes BAD_READ into the service code field; otherwise the
            // status is SUCCESS.
            if (StringUtils.isBlank(msrData.getAccountNumber())){
                msrData.setServiceCode(DeviceServiceConstants.STATUS.BAD_READ.name());
            }else{
                msrData.setStatus(DeviceServiceConstants.STATUS.SUCCESS.name());
            }
            cardReadStartedManual  = false;
        } catch (Exception ex) {
			LOG.debug("handleMsrRead",ex);
            exception = new UIAException(UIAException.MSR_FAILED);
        }
    }

    /**
     * Reads the encrypted PIN and its security information into a new PinPadData; the finally
     * block clears pinReadStarted, which ends spinUntilPinRead whether or not the read worked.
     */
    private void handlePin() {
        PINPad pinPad = (PINPad) services.get(JposDeviceType.PP);

        try {
            LOG.debug("pinpad device data event triggered.");
            pinPadData = new PinPadData();
            pinPadData.setEncryptPin(pinPad.getEncryptedPIN());
            pinPadData.setAdditionalSecurityInfo(pinPad.getAdditionalSecurityInformation());
            pinPadData.setStatus(DeviceServiceConstants.STATUS.SUCCESS.name());

        } catch (JposException e) {
			LOG.error("Read pin error", e);
            exception = new UIAException(UIAException.PIN_FAILED);
        } finally {
            pinReadStarted = false;
        }
    }

    /**
     * Decides what a finished swipe or manual read means once the reader reports the card source.
     * Nothing happens unless handleMsrRead created msrData first, so the caller is released only
     * after the MSR data event.
     */
    private void handleCardSource(DirectIOEvent event) throws UIAException{
    	if(msrData != null){
	    	switch(event.getData()){
		    	case 0:
	                msrData.setentryMode("MAGNETICSWIPE");
	                enforcingDip = false;
	                // A chip card swiped with fewer than three earlier prompts is asked to be
	                // inserted: prompts raise the count to 1, 2 and 3, and the fourth swipe is
	                // accepted. For "TOKENADD" the swipe is accepted at once.
	                if (isSwipedEmvCard() && enforceDipCount < 3){
	                    if(!StringUtils.containsIgnoreCase(newTranstype, "TOKENADD")){
                            msrData = null;
                            enforceDip();
                        }else{
                        	this.readData = true;
                        }
	                } else {
	                    this.readData = true;
	                }
		    	    break;
		    	// Source 1 blanks the entry mode and service code, source 3 is manual entry, and
		    	// any other value counts as a swipe; all of them release the caller.
		    	case 1:
		    		msrData.setentryMode("");
	                msrData.setServiceCode("");
	                this.readData = true;
	                break;
		    	case 3:
		    		msrData.setentryMode("MANUAL");
	                this.readData = true;
	                break;
		        default:
		        	msrData.setentryMode("MAGNETICSWIPE");
	                this.readData = true;
	                break;
	    	}
    	}
	}
	
    /**
     * Ends a download on a result code: -1 or either error code marks failure, success or
     * activation success marks success. An activation request is answered with 0x6A and the
     * download keeps waiting for that result; other codes are ignored.
     */
    private void handleSaveFile(DirectIOEvent event) throws UIAException{
    	switch(event.getData()){
    		case -1:
    		case ING_DIO_RESPONSE_ERROR:
    		case ING_DIO_RESPONSE_ERROR_OFFLINE:
    			fileWriteSuccess = false;
    			fileDownloadInProcess = false;
    			break;
    		case ING_DIO_RESPONSE_SUCCESS:
    		case ING_DIO_RESPONSE_ACTIVATION_SUCCESS:
    			fileWriteSuccess = true;
    			fileDownloadInProcess = false;
    			break;
    		case ING_DIO_ACTIVATION_REQUEST:
    			try {
					directIO(JposDeviceType.LD, 0x6A, new int[]{0}, null);
				} catch (JposException ex) {
					fileWriteSuccess = false;
	    			fileDownloadInProcess = false;
				}
				break;
    		default:
    			break;
    	}
    }
    
    /**
     * Parses "key=value" lines into a TreeMap sorted by key; a later duplicate key wins, "A=b=c"
     * keeps only "b", and a line without "=" throws and becomes HEALTH_STAT_FAILED.
     */
    public void handleHealthStatus(DirectIOEvent event) throws UIAException{
        try {
            deviceParams = new TreeMap<String, String>();
            String asciiObject = DeviceUtils.hexToAscii(Hex.encodeHexString((byte[])event.getObject() ));
            String[] lines = asciiObject.split("\n");

            for (String line: lines) {
                String[] pair = line.split("=");
                deviceParams.put(pair[0], pair[1]);
            }
        } catch (Exception ex) {
            throw new UIAException(UIAException.HEALTH_STAT_FAILED);
        }
    }
    
    /**
     * Waits for the confirmation message to set emvAuthComplete, checking every 100 ms for a
     * recorded exception or accumulated EMV errors; there is no timeout.
     */
    private void spinUntilAuthComplete() throws UIAException{
        while (false == emvAuthComplete) {
            checkError();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new UIAException(ex.getMessage());
            }
        }
    }
    
    /**
     * A timeout of zero or less never expires. With start 1000 and timeout 5000 the read times out
     * once the clock passes 6000, strictly after.
     */
    private boolean isTimedOut(long startTime, long timeout){
    	if (timeout > 0) {
            long currentTime = System.currentTimeMillis();
            if (currentTime > (startTime + timeout)) {
				return true;
            }
		return false;
    	}
    	return false;
    }
    
    /**
     * Sleeps before every check, so with 100 ms steps a timeout of 150 expires on the second
     * check, about 200 ms in. It does not check the shared exception; callers do that after it
     * returns.
     */
    private void spinUntilRead(long timeout) throws UIAException {
        long startTime = System.currentTimeMillis();
        while (false == readData) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new UIAException(ex.getMessage());
            }
            // Check if card is removed during MSR read!
            if (true == cardReadStarted && true == cardRemoved) {
                throw new UIAException(UIAException.CARD_REMOVED_PREM);
            }
            if(isTimedOut(startTime, timeout)){
            	throw new UIAException(UIAException.TIMEOUT);
            }
        }
    }
    
    /**
     * No timeout: ends only when handleSaveFile or stopSpinLocks clears the flag.
     */
    private void spinUntilFileDownloadComplete() throws UIAException {
        while (fileDownloadInProcess) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new UIAException(ex.getMessage());
            }
        }
    }
    
    /**
     * No timeout: ends when a form event (58 or 59) or the MSR data event clears
     * cardReadStartedManual.
     */
    private void spinUntilManualRead() throws UIAException {
        while (cardReadStartedManual) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new UIAException(ex.getMessage());
            }
        }
    }
    
    /**
     * Each round checks for recorded errors, sends the 0x67 command and waits 1 s with a 100 ms
     * tone at 750 Hz when tones are enabled, or 250 ms without. It ends only on cardRemoved or an
     * error from checkError.
     */
    private void spinUntilCardRemoved() throws UIAException {
        while (false == cardRemoved) {
            checkError();
            try {
            	directIO(JposDeviceType.MSR, 0x67, READ, "\u001c\u001c");
            	if(commConfig.getToneEnabled()){
	            	directIO(JposDeviceType.MSR,0x85,null,"Duration=100,Frequency=750");
	            	Thread.sleep(1000);
            	}else{
            		Thread.sleep(250);
            	}
            } catch (InterruptedException | JposException ex) {
                throw new UIAException(ex.getMessage());
            }
        }
    }
    
    /**
     * Clears the per-operation state at the start of each public call. Left untouched are
     * transactionAmount, transType, newTranstype, zip, rxRelationString, rxYesNoButton, tipAmount,
     * slotNum, currentScreen, the signature fields, emvContactLess, sigCapStarted and the
     * manual-entry flags.
     */
    private void reset(){
    	exception = null;
        this.cashbackAmount = "";
        currentEntryForm = null;
        msrData = null;
        emvData = null;
        tenderType = null;
        pinPadData = null;
        willBeep = false;
        this.isOnlinePINVerified = false;
        emvAuthComplete = false;
        fileDownloadInProcess = false;
        pinReadStarted = false;
        readData = false;
        cardRemoved = false;
        isEmv = false;
        cardReadStarted = false;
        enforceDipCount = 0;
        enforcingDip = false;
        errorMessage = new ErrorMessage();
        rxCounselButtonValue = null;
        rxReleationButton = null;
        rxCounsel = "";
    }

    /**
     * Opens, claims and enables the control of this type on the configured device name and
     * registers the listeners, under lock; any failure in these steps becomes CONNECT_FAILED.
     */
    private void checkConnection(JposDeviceType type) throws UIAException {
        lock.lock();
        try {
            deviceOpen(commConfig.getName(), type);
            deviceClaim(type);
            deviceEnable(type);
            addListeners(type);
        } catch (Exception ex) {
			LOG.error("checkConnection",ex);
            throw new UIAException(UIAException.CONNECT_FAILED);
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public boolean canConnet(){
        lock.lock();
        try {
            return deviceOpen(commConfig.getName(), JposDeviceType.LD);
        } catch (Exception e) {
            LOG.error("canConnet: ",e);
            return false;
        } finally{
            lock.unlock();
        }
    }

    /**
     * Disconnects each control in the services map in turn; the first failure stops the loop and
     * becomes DISCONNECT_FAILED.
     */
    private synchronized void disconnectAll() throws UIAException {
        lock.lock();
        try {
            for (JposDeviceType type : services.keySet()) {
                disconnect(type);
            }
        } catch (Exception e) {
			LOG.error("disconnectAll",e);
            throw new UIAException(UIAException.DISCONNECT_FAILED);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Loads BLANK.K3Z first unless a custom screen is up, so the terminal is left on a blank form;
     * errors there are ignored. Then listeners are removed and the control is disabled, released,
     * closed and dropped from the map.
     */
    private void disconnect(JposDeviceType type) throws UIAException {
        try {
        	try {
        		// Setting to ready state
        		if (currentEntryForm != FormEntryType.FORM_CUSTOM) {
                    directIO(type, 0x92, READ, "BLANK.K3Z");
                }
        	}
        	catch (Exception e) {
        	}
            removeListeners(type);
            deviceDisable(type);
            deviceRelease(type);
            deviceClose(type);
            services.remove(type);
        } catch (Exception ex) {
			LOG.error("disconnect",ex);
            throw new UIAException(UIAException.DISCONNECT_FAILED);
        }
    }

    @Override
    public void errorOccurred(ErrorEvent ee) {
        System.out.println("Error occured!!! Error code: "+ee.getErrorCode()+" and Error Response: "+ee.getErrorResponse());
        if (ee.getSource() instanceof PINPad) {
            if (114 == ee.getErrorCode()) {
                cardRemoved = true;
            } else {
                exception = new UIAException(UIAException.PIN_FAILED);
                stopSpinLocks();
            }
        }
    }

    @Override
    public void clearText() throws UIAException {
        reset();
    	checkConnection(JposDeviceType.LD);
        LineDisplay lineDisplay = (LineDisplay) services.get(JposDeviceType.LD);
        try{
            directIO(JposDeviceType.LD, 0xA1, DeviceServiceConstants.write, HEADER_TEXT);
            directIO(JposDeviceType.LD, 0xA1, DeviceServiceConstants.write, COLUMN_TEXT);
            directIO(JposDeviceType.LD, 0x30, PDATA_LD_CLEAR_ALL, null);
            lineDisplay.clearText();
        } catch (JposException ex) {
			LOG.error("clearText",ex);
        }
    }

    @Override
    public void displayText(String toShow) throws UIAException {
        reset();
        checkConnection(JposDeviceType.LD);
        try {
            ((LineDisplay) services.get(JposDeviceType.LD)).displayText(toShow, 0);
        } catch (JposException ex) {
            LOG.error("displayText", ex);
        }
    }

    @Override
    public void disPlayAtText(int startRow, int startColumn, String toShow) throws UIAException {
        checkConnection(JposDeviceType.LD);
        try {
            LOG.debug("LineDisplay: Display text with given coordinates.");
            LineDisplay lineDisplay = (LineDisplay) services.get(JposDeviceType.LD);
            lineDisplay.displayTextAt(startRow, startColumn, toShow, 0);
        } catch (JposException e) {
            LOG.error("Error Occurred: LineDisplayAtText Error Occurred."+e.getMessage());
            this.basicCardData.setStatus(DeviceServiceConstants.STATUS.DEVICE_LINE_DISPLAY_ERROR.name());
        }
    }

    /**
     * Maps tender buttons: 1 Debit, 2 Gift, 3 Food, 4 Cash, 6 Credit, any other value (such as 5)
     * "". It clears the current form and always releases the caller.
     */
    private void handleTender(Integer eventData) {
        String response;
        switch (eventData) {
            case 1:
                response = DeviceServiceConstants.Tender.Debit.name();
                break;
            case 2:
                response = DeviceServiceConstants.Tender.Gift.name();
                break;
            case 3:
                response = DeviceServiceConstants.EBTType.Food.name();
                break;
            case 4:
                response = DeviceServiceConstants.EBTType.Cash.name();
                break;
            case 6:
                response = DeviceServiceConstants.Tender.Credit.name();
                break;
            default:
                response = "";
                break;
        }
        tenderType = response;
        currentEntryForm = null;
        readData = true;
    }
    
    /**
     * directIOOccurred already takes 58 and 59 while a manual step is running, so these checks
     * apply only when the flag is already off; readData is always released.
     */
    private void handleMan(DirectIOEvent event) throws JposException {    	
    	if(event.getData() == 58){
    		cardReadStartedManual = false;
    	}
    	if(event.getData() == SBC_CANCEL){
    		cardReadManualCanceled = true;
    		cardReadStartedManual  = false;
    	}
    	this.readData = true;
    }

    /**
     * Buttons 5 to 11 store the relation and release the caller; 14 loads RXRELAT.K3Z and keeps
     * waiting; other buttons are ignored.
     */
    private String getRxRelation(DirectIOEvent event) throws JposException {
        String response = "";
        switch( event.getData()){
            case 5:
                rxRelationString = DeviceServiceConstants.RxRelation.PATIENT.getRxRelation();
                this.readData =true;
                break;

            case 6:
                rxRelationString = DeviceServiceConstants.RxRelation.SPOUSE.getRxRelation();
                this.readData =true;
                break;

            case 7:
                rxRelationString = DeviceServiceConstants.RxRelation.CHILD.getRxRelation();
                this.readData =true;
                break;

            case 8:
                rxRelationString = DeviceServiceConstants.RxRelation.POWEROFATTORNEY.getRxRelation();
                this.readData =true;
                break;

            case 9:
                rxRelationString = DeviceServiceConstants.RxRelation.OTHER.getRxRelation();
                this.readData =true;
                break;

            case 10:
                rxRelationString = DeviceServiceConstants.RxRelation.PARENT.getRxRelation();
                this.readData =true;
                break;

            case 11:
                rxRelationString = DeviceServiceConstants.RxRelation.CAREGIVER.getRxRelation();
                this.readData =true;
                break;

            case 14:
                rxReleationButton = NEXT;
                directIO(JposDeviceType.LD,0x92,READ,"RXRELAT.K3Z");
                break;

            default:
                break;
		}

        return rxRelationString;

    }

    /**
     * Button 61 is Done and releases the caller. Buttons 2 to 6 each append one counsel topic and
     * a comma, once per topic: pressing 2, 4, 2 gives the HOWTO text and the SIDEEFFECTS text,
     * each followed by a comma. The check is a substring test on the text built so far.
     */
    private String getRxCounsel(DirectIOEvent event) throws JposException {

        switch( event.getData()){
            case 61 :
              {
                rxCounselButtonValue = DONE;
                HardwareOutDTO.OutPut output = new HardwareOutDTO.OutPut();
                this.readData =true;
              }
                break;
            case 2:
                if(!rxCounsel.contains(DeviceServiceConstants.RxCounsel.HOWTO.getRxCounsel())){
                    rxCounsel = rxCounsel+DeviceServiceConstants.RxCounsel.HOWTO.getRxCounsel()+COMMA;
                } else {
                    rxCounsel = rxCounsel+"";
                }
                break;

            case 3:
                if(!rxCounsel.contains(DeviceServiceConstants.RxCounsel.PHARAMICST.getRxCounsel())) {
                    rxCounsel = rxCounsel + DeviceServiceConstants.RxCounsel.PHARAMICST.getRxCounsel() + COMMA;
                }else{
                    rxCounsel = rxCounsel + "";
                }
                break;

            case 4:
                if(!rxCounsel.contains(DeviceServiceConstants.RxCounsel.SIDEEFFECTS.getRxCounsel())) {
                    rxCounsel = rxCounsel + DeviceServiceConstants.RxCounsel.SIDEEFFECTS.getRxCounsel() + COMMA;
                }else{
                    rxCounsel = rxCounsel + "";
                }
                break;

            case 5:
                if(!rxCounsel.contains(DeviceServiceConstants.RxCounsel.COMMONUSE.getRxCounsel())) {
                    rxCounsel = rxCounsel + DeviceServiceConstants.RxCounsel.COMMONUSE.getRxCounsel() + COMMA;
                }else{
                    rxCounsel = rxCounsel + "";
                }
                break;

            case 6:
                if(!rxCounsel.contains(DeviceServiceConstants.RxCounsel.WARNINGS.getRxCounsel())) {
                    rxCounsel = rxCounsel + DeviceServiceConstants.RxCounsel.WARNINGS.getRxCounsel() + COMMA;
                }else{
                    rxCounsel = rxCounsel + "";
                }
                break;

            default:
                break;
		}

        // While the counsel screen is up and Done was not pressed, any non-zero button reloads
        // RXCOUNSL.K3Z so more topics can be chosen.
        if(DeviceServiceConstants.OnScreenGraphic.RxCounsel.name().equalsIgnoreCase(currentScreen)){
            if (rxCounselButtonValue != null && DONE.equalsIgnoreCase(rxCounselButtonValue)) {
                rxReleationButton = "";
            } else {
                rxReleationButton = DONE;
                if (event.getData() != 0) {
                    directIO(JposDeviceType.LD, 0x92, READ, "RXCOUNSL.K3Z");
                }
            }
        }

        return rxCounsel;

    }

    /**
     * Releases the caller for every button; unmapped buttons leave cashbackAmount as it was.
     */
    private void handleCashBack(Integer eventData) {
        switch (eventData) {
            case 9:
                cashbackAmount = "20";
                break;
            case 10:
                cashbackAmount = "40";
                break;
            case 11:
                cashbackAmount = "60";
                break;
            case 12:
                cashbackAmount = "80";
                break;
            case 13:
                cashbackAmount = "100";
                break;
            default:
                break;
        }
        readData = true;
    }
    
    /**
     * Synchronized on this instance, so commands from the caller and the event thread do not
     * interleave. JposExceptions are thrown on; any other Throwable, such as a
     * NullPointerException when the control is not in the services map, is only logged and the
     * caller carries on.
     */
    private synchronized void directIO(JposDeviceType type, int command, int[] pData, Object data) throws JposException {
        BaseJposControl service = services.get(type);
        try {
            service.directIO(command, pData, data);
            LOG.info("service.directIO("+command+","+pData+","+data+");");
        } catch (Throwable ex) {
        	if(ex instanceof JposException){
        		throw ((JposException)ex);
        	} else {
				LOG.error("directIO",ex);	
        	}
        }
    }

    private void setScreen(DeviceServiceConstants.OnScreenGraphic toShow) {
    }
	
    @Override
    public void setScreen(DeviceServiceConstants.OnScreenGraphic toShow, String displayText, String headerText, String columnText, int columCount) throws UIAException {
        reset();
        checkConnection(JposDeviceType.LD);
        currentEntryForm = FormEntryType.FORM_CUSTOM;
        LineDisplay lineDisplay = (LineDisplay) services.get(JposDeviceType.LD);

        if(null != headerText && !headerText.isEmpty()){
            try{
                directIO(JposDeviceType.LD, 0xA1, WRITE, HEADER_TEXT+headerText);
            } catch (Exception ex) {
				LOG.debug("setScreen",ex);
            }
        }

        if(null != columnText && !columnText.isEmpty()){
             try{
                 directIO(JposDeviceType.LD, 0xA1, WRITE, COLUMN_TEXT+columnText);
               } catch (Exception ex) {
				   LOG.debug("setScreen",ex);
               }
        }

        if (null != displayText && !displayText.isEmpty())
        	this.disPlayAtText(columCount, 1, displayText);

        try {
            directIO(JposDeviceType.LD, 0x92, READ, "");
        } catch (Exception ex) {
			LOG.debug("setScreen",ex);
        }
    }

    /**
     * JavaPOS turns DataEventEnabled off after each delivered data event, so every chip stage
     * calls this to let the next MSR event through; a failure becomes EMV_INIT_FAILED.
     */
    private void emvReenableDataEvent() throws UIAException {
        MSR service = (MSR) services.get(JposDeviceType.MSR);

        try{
        	service.setDataEventEnabled(true);
        }catch(Exception ex){
			LOG.error("emvReenableDataEvent",ex);	        		 
            throw new UIAException(UIAException.EMV_INIT_FAILED);
        }
    }

    @Override
    public String getRxYesNo(String displayText, String endScreen) throws UIAException {
      
        reset();
        checkConnection(JposDeviceType.LD);
        currentEntryForm = FormEntryType.FORM_RX_YESNO;
        LineDisplay lineDisplay = (LineDisplay) services.get(JposDeviceType.LD);
        
        try{
            lineDisplay.displayTextAt(2,1,displayText,0);
        } catch (JposException ex) {
			LOG.error("getRxYesNo",ex);
        }        
        
        try {
            currentScreen = DeviceServiceConstants.OnScreenGraphic.RxYesNo.name();
            directIO(JposDeviceType.LD, 0x92, READ, "");
        } catch (Exception ex) {
			LOG.error("getRxYesNo",ex);
        }
        
        spinUntilRead(0);
        this.clearText();
        try{
        	if(StringUtils.isNotBlank(endScreen)){
        		directIO(JposDeviceType.LD, 0x92, READ, endScreen+"");
        	}
        } catch (Exception ex){
			LOG.error("getRxYesNo",ex);
        }
        
        return rxYesNoButton;
    }
    
    @Override
    public String getTip(String displayText, String endScreen) throws UIAException{
        reset();
        checkConnection(JposDeviceType.LD);
        currentEntryForm = FormEntryType.FORM_TIP;
        LineDisplay lineDisplay = (LineDisplay) services.get(JposDeviceType.LD);
        
        try{
            lineDisplay.displayTextAt(1,1,displayText,0);
        } catch (JposException ex) {
			LOG.error("",ex);
        }
        

        try {
            currentScreen = DeviceServiceConstants.OnScreenGraphic.GetTip.name();
            directIO(JposDeviceType.LD, 0x92, READ, "");
        } catch (Exception ex) {
			LOG.error("",ex);
        }
        
        spinUntilRead(0);
        this.clearText();
       
        try{
        	if(StringUtils.isNotBlank(endScreen)){
        		directIO(JposDeviceType.LD, 0x92, READ, endScreen+"");
        	}
        } catch (Exception ex){
			LOG.error("",ex);
        }
        return tipAmount;
    }
    
    @Override
    public String getRxCounsel(String displayText,String endScreen)throws RBAException, UIAException {
        reset();
        checkConnection(JposDeviceType.LD);
        currentEntryForm = FormEntryType.FORM_RX_COUNSEL;
        Object hardwareData = null;

        try {
            currentScreen = DeviceServiceConstants.OnScreenGraphic.RxCounsel.name();
            directIO(JposDeviceType.LD, 0x92, READ, "RXCOUNSL.K3Z");
        } catch (Exception ex) {
			LOG.error("getRxYesNo",ex);
        }
        spinUntilRead(0);

        try{
            if(StringUtils.isNotBlank(endScreen)){
                directIO(JposDeviceType.LD, 0x92, READ, endScreen+"");
            }
        } catch (Exception ex){
			LOG.error("getRxYesNo",ex);
        }

        return rxCounsel;
    }

    @Override
    public String getTender(String displayText, String endScreen) throws RBAException, UIAException {
        try {
            reset();
            checkConnection(JposDeviceType.LD);
            currentEntryForm = FormEntryType.FORM_TENDER;
            directIO(JposDeviceType.LD, 0x92, READ, "TENDER.K3Z");
            spinUntilRead(0);
            try {
                directIO(JposDeviceType.LD, 0x92, READ, "pleasewait.K3Z");
            } catch (Exception e){
            }
        } catch (Exception ex) {
			LOG.error("getTender",ex);
            throw new UIAException(UIAException.TENDER_FAILED);
        }
        return tenderType;
    }

    @Override
    public Object setCustomScreen(String Screen) throws RBAException, UIAException {
        reset();
        checkConnection(JposDeviceType.LD);
        currentEntryForm = FormEntryType.FORM_CUSTOM;
        HardwareOutDTO hardwareResponse = new HardwareOutDTO();
        
        try{
        	directIO(JposDeviceType.LD, 0x92, READ, Screen+"");
        	hardwareResponse.setResultCode("0");
        } catch (Exception e){}
        return hardwareResponse;
    }

    private void getRxYesNo(DirectIOEvent event) {
        rxYesNoButton = "";
        switch (event.getData()) {
            case 58:
                rxYesNoButton = DeviceServiceConstants.YesNo.YES.name();
                readData = true;
                break;
            case 59:
                rxYesNoButton = DeviceServiceConstants.YesNo.NO.name();
                readData = true;
                break;
            default:
                break;
        }
    }

    private void getTip(DirectIOEvent event) {
        tipAmount = "0";
        if (event.getObject() != null && event.getObject() instanceof byte[]) {
            tipAmount = DeviceUtils.hexToAscii(Hex.encodeHexString((byte[]) event.getObject()));
            readData = true;
        }
    }

    private void getZip(DirectIOEvent event) {
        if (event.getObject() != null && event.getObject() instanceof byte[]) {
            zip = DeviceUtils.hexToAscii(Hex.encodeHexString((byte[]) event.getObject()));
        }
        readData = true;
    }
    
   @Override
    public Map<String, String> getDeviceInfo() throws RBAException, UIAException, UICException {
        reset();
        checkConnection(JposDeviceType.MSR);
        int [] pData = new int[1];
        pData[0] = 0;
        Object pString=null;
        try {
			directIO(JposDeviceType.MSR,DIO_HEALTH_STATUS,pData,pString); // health status
        } catch (Exception ex) {
            LOG.debug("getDeviceInfo", ex);
        }
        return this.deviceParams;
    }

    @Override
    public Object readManualCardData()throws RBAException, UIAException, UICException, IDTechException{
        try {
			// A 700 ms pause comes before the reset; an interruption is only logged.
			Thread.sleep(700);
		} catch (InterruptedException ex) {
			LOG.debug("readManualCardData", ex);
		}
        
        reset();
        checkConnection(JposDeviceType.MSR);
        Object cardData = null;
        try {
        	int [] pData = new int[1];
            pData[0] = 0;
            Object pString=null;
            
            currentEntryForm = FormEntryType.FORM_MANUAL;
            try {
            	
            	// Each step sets cardReadStartedManual again because the 58 event, the cancel
            	// event or the data event clears it to end the step.
            	cardReadStartedManual  = true;
            	cardReadManualCanceled = false;
            	
            	directIO(JposDeviceType.MSR,0xA1,pData,"MANUALENTRY=ON");
            	Thread.sleep(350);
            	directIO(JposDeviceType.MSR,0xA1,pData,"MANUALENTRY=PAN");
            	Thread.sleep(350);
            	pData[0] = 1;
                directIO(JposDeviceType.MSR, 0x92, READ, "CARDNUM.K3Z");
                spinUntilManualRead();
                if(cardReadManualCanceled){
                	directIO(JposDeviceType.MSR,0xA1,READ,"MANUALENTRY=OFF");
                	return null;
                }
                
                pData[0] = 0;
                cardReadStartedManual  = true;
                directIO(JposDeviceType.MSR,0xA1,pData,"MANUALENTRY=EXP");
                Thread.sleep(350);
            	pData[0] = 1;
                directIO(JposDeviceType.MSR, 0x92, READ, "EXPDATE.K3Z");
                spinUntilManualRead();
                if(cardReadManualCanceled){
                	directIO(JposDeviceType.MSR,0xA1,READ,"MANUALENTRY=OFF");
                	return null;
                }
                
                pData[0] = 0;
                cardReadStartedManual  = true;
                directIO(JposDeviceType.MSR,0xA1,pData,"MANUALENTRY=CVV2");
                Thread.sleep(350);
            	pData[0] = 1;
                directIO(JposDeviceType.MSR, 0x92, READ, "");
                spinUntilManualRead();
                if(cardReadManualCanceled){
                	directIO(JposDeviceType.MSR,0xA1,READ,"MANUALENTRY=OFF");
                	return null;
                }
                
                pData[0] = 0;
                cardReadStartedManual  = true;
                Thread.sleep(350);
            	// This step waits until the MSR data event, after handleMsrRead has filled
            	// msrData, clears cardReadStartedManual.
            	directIO(JposDeviceType.MSR,0xA1,pData,"MANUALENTRY=CREATETRACKS");
                spinUntilManualRead();
                directIO(JposDeviceType.MSR,0xA1,pData,"MANUALENTRY=OFF");
                if(cardReadManualCanceled){
                	return null;
                }
                
            } catch (Exception ex) {
				LOG.debug("getmanual",ex);
            }
            if (null != exception) {
                throw exception;
            }
        } catch (Exception ex) {
			LOG.error("readCardData",ex);
            if (ex instanceof UIAException) throw ex;
            throw new UIAException(UIAException.MSR_FAILED);
        }
        cardData = msrData;
        currentEntryForm = null;
      return cardData;
    }

    /**
     * Takes the first four characters of the second split piece and swaps their halves with
     * reverse, e.g. "2512" becomes "1225".
     */
    private String getExpDataFromTag(String tag57){
        String[] temp = tag57.split("");
        String expdate=temp[1].substring(0, 4);
        expdate = reverse(expdate);
        return expdate;
    }
    
    /**
     * Swaps the first two characters with the next two; needs at least four characters, "2512"
     * gives "1225".
     */
    private static String reverse(String source) {
      return source.substring(2, 4) + source.substring(0, 2);
    }
    
    /**
     * A recorded exception wins; otherwise any accumulated EMV errors become EMV_AUTH_FAILED
     * carrying the errorMessage. stopSpinLocks runs first so other waits end too.
     */
    private void checkError() throws UIAException {
        if (exception != null) {
            stopSpinLocks();
            throw exception;
        } else if (errorMessage.getErrors().size() > 0) {
            stopSpinLocks();
            UIAException ex = new UIAException(UIAException.EMV_AUTH_FAILED);
            ex.setErrorMessage(errorMessage);
            throw ex;
        }
    }

    /**
     * Requests the KEYSTATUS variable and polls for slotNum, which the DIO_GET_VARIABLE event
     * sets.
     */
    public String getSlot(String selectedConType) throws UIAException
    {
        reset();
        checkConnection(JposDeviceType.LD);
        try
        {
            directIO(JposDeviceType.LD, DIO_GET_VARIABLE, null, "KEYSTATUS");
        }
        catch (Exception ex)
        {
            throw new UIAException(UIAException.DIO_ERROR);
        }
        int count = 0;
        // At most ten 500 ms sleeps, about 5 s; since reset() does not clear slotNum, a value from
        // an earlier call ends the wait at once.
        while(slotNum == null && count++ < 10)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ignore) {}
        }
        if(selectedConType.contains(""))
        {
            selectedConType = "";
        }
        else
        {
            selectedConType = "";
        }
        // If no slot arrived, string concatenation turns the null into "null" at the start of the
        // result.
        String result = slotNum+selectedConType;
        return result;
    }

    /**
     * Returns "Slot" plus the second character of the last split piece, so a last piece "x3" gives
     * "Slot3"; without a match it returns "NoSlot".
     */
    private String extractSlot(String data)
    {
        String result;
        if (data.contains("")) {
            String[] ksnSplit = data.split("");
            result = "Slot" + ksnSplit[ksnSplit.length - 1].substring(1, 2);
        } else {
            result = "NoSlot";
        }
        return result;
    }

    /**
     * The key is the whole upper-cased entry that parseEmvResponse passes in. True gives "CREDIT"
     * and false "DEBIT"; a missing key unboxes null and throws NullPointerException, which the
     * caller's empty catch swallows.
     */
    private String isCreditAid(String aid) {
        if(this.aidFilters.get(StringUtils.upperCase(aid))) {
            return "CREDIT";
        }
        return "DEBIT";
    }



    //----------------------------------------------------------------------------------------------
    //             UTILITY FUNCTIONS
    //----------------------------------------------------------------------------------------------

    private static void splitTagData(String splitData, StringBuilder chipCardData){
        // Builds one TLV-style chunk from a colon-split entry: tag from parts 0 and 1, value from
        // part 2 without its first character, added as it is in the first branch or hex-encoded in
        // the second. E.g. parts "5F20", "1A", "xJOHN" give "5F201A4A4F484E". Fewer than three
        // parts throw, and parseEmvResponse records EMV_AUTH_FAILED.
        if(splitData.startsWith("")){
            String[] data = splitData.split(COLON);
            if(data.length>0){
                String tagStart = data[0] + data[1];
                String asciiData = data[2].substring(1);
                String hexData = tagStart + asciiData;
                chipCardData.append(hexData.toUpperCase());
            }
        }else if(splitData.contains("")){
            String[] data = splitData.split(COLON);
            if(data.length>0){
                String tagStart = data[0] + data[1];
                String asciiData = data[2].substring(1);
                String hexData = tagStart + asciiToHex(asciiData);
                chipCardData.append(hexData.toUpperCase());
            }
        }
    }

    /**
     * Drops leading zeros, "0A" gives "1010", so callers left-pad; more than eight hex digits or
     * values from 80000000 up overflow int and throw.
     */
    private static String hexToBinary(String hex){
        int i = Integer. parseInt(hex, 16);
        String bin = Integer. toBinaryString(i);
        return bin;
    }


     /**
      * Appends each character's code in hex without padding: "AB" gives "4142", but a newline
      * gives the single digit "a".
      */
     public static String asciiToHex(String asciiValue)
    {
         char[] chars = asciiValue.toCharArray();
         StringBuffer hex = new StringBuffer();
         for (int i = 0; i < chars.length; i++)
         {
          hex.append(Integer.toHexString((int) chars[i]));
         }
         return hex.toString();
    }

    /**
     * Reads one status flag per character at fixed positions, skipping position 0 and 28; the
     * transaction code takes positions 1 and 2. Text shorter than 30 characters throws, and
     * directIOOccurred turns that into the shared exception.
     */
    private void parseEmvStatus(String asciiObject, EMVStatus emvStatus) {
        emvStatus.setTransactionCode(asciiObject.substring(1,3));
        emvStatus.setCardInserted(asciiObject.substring(3,4));
        emvStatus.setEmvProcess(asciiObject.substring(4,5));
        emvStatus.setEmvComplete(asciiObject.substring(5,6));
        emvStatus.setLanguageSelected(asciiObject.substring(6,7));
        emvStatus.setApplicationSelected(asciiObject.substring(7,8));
        emvStatus.setApplicatoinConfirmed(asciiObject.substring(8,9));
        emvStatus.setRewardsRequest(asciiObject.substring(9,10));
        emvStatus.setPaymentType(asciiObject.substring(10,11));
        emvStatus.setUserConfAmt(asciiObject.substring(11,12));
        emvStatus.setLastPinEntry(asciiObject.substring(12,13));
        emvStatus.setOfflinePin(asciiObject.substring(13,14));
        emvStatus.setAccountType(asciiObject.substring(14,15));
        emvStatus.setAuthReqSent(asciiObject.substring(15,16));
        emvStatus.setAuthRespRec(asciiObject.substring(16,17));
        emvStatus.setConfirmRespSent(asciiObject.substring(17,18));
        emvStatus.setTransCancelled(asciiObject.substring(18,19));
        emvStatus.setReadError(asciiObject.substring(19,20));
        emvStatus.setCardAppBlocked(asciiObject.substring(20,21));
        emvStatus.setIncompletion(asciiObject.substring(21,22));
        emvStatus.setPremetureCardRemoval(asciiObject.substring(22,23));
        emvStatus.setCardNotSupported(asciiObject.substring(23,24));
        emvStatus.setMacVerifStatus(asciiObject.substring(24,25));
        emvStatus.setPostConfirmationStatus(asciiObject.substring(25,26));
        emvStatus.setSignatureRequest(asciiObject.substring(26,27));
        emvStatus.setTransPrepResponse(asciiObject.substring(27,28));
        emvStatus.setOnlinePin(asciiObject.substring(29,30));
    }

    /**
     * Two passes over the entries, skipping entry 0. The first pass runs only for authorization
     * requests and builds the chip data string for the host; the second copies tagged values into
     * emvData and turns error codes into recorded errors. Any exception is stored as
     * this.exception, so the waiting caller throws it.
     */
    private void parseEmvResponse(String[] splitData,Boolean isAuthRequest) {
        try {
            StringBuilder chipCardData = new StringBuilder();
            if(isAuthRequest) {
                for (int x = 1; x < splitData.length; x++) {
                    if (splitData[x].startsWith("")) {
                        LOG.debug("APP Label" + splitData[x]);
                        splitTagData(splitData[x], chipCardData);
                    } else if (splitData[x].startsWith("")) {
                        splitTagData(splitData[x], chipCardData);
                    } else if (splitData[x].startsWith("")) {
                        splitTagData(splitData[x], chipCardData);
                    } else if (splitData[x].startsWith("")) {
                        splitTagData(splitData[x], chipCardData);
                    } else if (splitData[x].startsWith("")) {
                        splitTagData(splitData[x], chipCardData);
                    } else if (splitData[x].startsWith("")) {
                        splitTagData(splitData[x], chipCardData);
                    } else if (splitData[x].startsWith("")) {
                        splitTagData(splitData[x], chipCardData);
                    } else if (splitData[x].startsWith("")) {
                        splitTagData(splitData[x], chipCardData);
                    } else if (splitData[x].startsWith("")) {
                        splitTagData(splitData[x], chipCardData);
                    } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.EXPIRATION_DATE.getPropertyName())) {
                        String expiryDate = subString(splitData[x], "");
                        chipCardData.append("" + expiryDate);
                    } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.TRACK3.getPropertyName()) || splitData[x].startsWith(DeviceServiceConstants.EmvTag.TRACK3X.getPropertyName())) {
                        String[] data = splitData[x].split(COLON);
                        if (data.length > 0) {
                            emvData.setTrack1Data(data[5]);
                            emvData.setMsrKSN(data[2].substring(1));
                            emvData.setMsrSecureFormat(SECURE_MAG);
                        }
                    } else if (splitData[x].startsWith("") && !isEMVEnd && !splitData[x].startsWith("")) {
                        chipCardData.append(splitData[x]);
				        if(splitData[x].startsWith("")){
                            chipCardData.append("" + EXPDate);
                            isEMVEnd = true;
                        }
                    }
                }
                // appUsageControl is set by the second pass, so it comes from an earlier message,
                // such as the preparation response, not from this one.
                if (StringUtils.isNotBlank(emvData.getAppUsageControl())) {
                    chipCardData.append(EMV_TAG_T).append(emvData.getAppUsageControl());
                }
                chipCardData.append(APRC_TAG);
                try{
                 // With no PIN read, pinPadData is null and the exception is swallowed, so the
                 // encrypted PIN and its security information are appended only after a PIN was
                 // entered.
                 if(pinPadData.getEncryptPin()!=null && !pinPadData.getEncryptPin().equals(EMPTY)){
                     chipCardData.append(COMMA).append(pinPadData.getEncryptPin());
                     chipCardData.append(COMMA).append(pinPadData.getAdditionalSecurityInfo());
                 }
                }catch (Exception ex){
                }
                // Separators and colons are removed and everything is upper-cased before it is
                // stored as the chip data.
                String finalData = chipCardData.toString();
                finalData = finalData.replaceAll("","");
                finalData = finalData.replaceAll("","");
                finalData = finalData.replaceAll("","");
                finalData = finalData.replaceAll(COLON, "");
                emvData.setEmvData(finalData.toUpperCase());
            }
            // Runs for every message type; where a tag appears again, the later entry overwrites
            // the earlier value.
            for (int x = 1; x < splitData.length; x++) {
                if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.APPLICATION_ID.getPropertyName())) {
                    emvData.setAppID(subString(splitData[x],""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.APPLICATION_LABEL.getPropertyName())) {
                    emvData.setAppLabel(subString(splitData[x],""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.EMVCON.getPropertyName())) {
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.TRACK_2_DATA.getPropertyName())) {
			        // The account number is taken between the two markers of the track 2 entry and
			        // the expiry from its second split piece.
			        LOG.info("Bin Range "+splitData[x].substring(0, 5));
                    emvData.setAccountNumber(StringUtils.substringBetween(splitData[x], "", ""));
                    emvData.setExpiDate(getExpDataFromTag(splitData[x]));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.CARD_HODLER_NAME.getPropertyName())) {
                    emvData.setCardholderName(subString(splitData[x], ""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.EXPIRATION_DATE.getPropertyName())) {
                    LOG.debug("Exp Date " + splitData[x]);
                    String expiryDate = subString(splitData[x], "");
                    this.EXPDate = expiryDate;
                    // The stored expiry has its halves swapped, so "2512" is saved as "1225",
                    // while EXPDate keeps the raw value.
                    emvData.setExpiDate(expiryDate.substring(2, 4) + expiryDate.substring(0, 2));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.ISSUER_COUNTRY_CODE.getPropertyName())) {
                    emvData.setCurrencyCode(subString(splitData[x], ""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.SERVICE_CODE.getPropertyName())) {
                    emvData.setServiceCode(subString(splitData[x], ""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.ACCSEQ_NUMBER.getPropertyName())) {
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.TERMINAL_COUNTRY_CODE.getPropertyName())) {
                    emvData.setTermainlCountryCode(subString(splitData[x], ""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.DEVICE_SERIAL_NUM.getPropertyName())) {
                    emvData.setDeviceSerialNumber(subString(splitData[x], ""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.APP_INTER_CHANGE_PROFILE.getPropertyName())) {
                    emvData.setAppProfile(subString(splitData[x], ""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.TERMINAL_RESULTS.getPropertyName())) {
                    LOG.debug("TERMINAL RESULTS " + splitData[x]);
                    emvData.setTerminalResult(subString(splitData[x], ""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.FILE_NAME.getPropertyName())) {
                    emvData.setFileName(subString(splitData[x], ""));                    
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.TRANS_DATE.getPropertyName())) {
                    LOG.debug("Trans Date " + splitData[x]);
                    emvData.setTransDate(subString(splitData[x], ""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.TRANS_INFO_STATUS.getPropertyName())) {
                    emvData.setTransStatus(subString(splitData[x], ""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.TRANS_TYPE.getPropertyName())) {
                    emvData.setTransType(subString(splitData[x], ""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.TRANS_CURR_CODE.getPropertyName())) {
                    emvData.setCurrencyCode(subString(splitData[x], ""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.AMOUNT.getPropertyName())) {
			        LOG.debug("Trans Amount "+splitData[x]);
                    emvData.setTransAmount(subString(splitData[x], ""));
                } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.AID_TERMINAL.getPropertyName())){
                    try {
                    	LOG.debug(""+splitData[x]);
			        	// A card AID whose credit or debit class differs from the requested tender
			        	// records EMV_AID_FAILED, the AID error and the AIDMM message, and
			        	// releases the caller. The throw that follows is swallowed by the empty
			        	// catch, so parsing goes on and the recorded exception remains.
			        	String aidTender = isCreditAid(splitData[x]);
			        	if(!StringUtils.equals(aidTender,newTendertype.toUpperCase())){
			        		this.exception = new UIAException(UIAException.EMV_AID_FAILED);
			        		errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_AID_ERROR, ""));
			                this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.AIDMM.name());
							this.readData = true;
			        		throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.AIDMM.getErrorCode());
			        	} else {
                            emvData.setAppIDTerminal(subString(splitData[x], ""));
			        	}
			        }catch (Exception e){}

                    } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.APP_USAGE_CTRL.getPropertyName())) {
                        emvData.setAppUsageControl(subString(splitData[x], ""));
                    } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.APP_VERSION_NUMBER.getPropertyName())) {
                        emvData.setAppVersionNumber(subString(splitData[x], ""));
                    } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.ISSURE_APPDATA.getPropertyName())) {
                        emvData.setIssuerAppData(subString(splitData[x], ""));
                    } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.APP_CRYPTOGRAM.getPropertyName())) {
                        emvData.setAppCryptData(subString(splitData[x], ""));
                    } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.CRYPTO_INFO.getPropertyName())) {
                        emvData.setAppCryptogram(subString(splitData[x], ""));
                    } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.TERMINAL_CAP.getPropertyName())) {
                        emvData.setTermianlCapabilities(subString(splitData[x], ""));
                    } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.CVM.getPropertyName())) {
                    	// The CVM value is turned into a padded bit string: "1E0300" becomes
                    	// "000111100000001100000000". Bit 1 ("0" here) only selects a log line;
                    	// bits 2 to 7 ("011110") pick the method, here Signature. A value above
                    	// eight hex digits throws and the read fails as EMV_AUTH_FAILED.
                    	emvData.setCardVm(subString(splitData[x], ""));
                        String binData = StringUtils.leftPad(hexToBinary(emvData.getCardVm()),
                                emvData.getCardVm().length() * 4, '0');
                        if(binData.substring(1,2).equals("0")) {
                            LOG.debug("0 | Fail cardholder verification if this CVM is unsuccessful");
                        } else {
                            LOG.debug("1 | Apply succeeding CV Rule if this CVM is unsuccessful");
                        }
                        String cvm = binData.substring(2,8);
                       
                        switch (cvm){
                            case "000000":
                            	LOG.info("000000 | Fail CVM Processing");
                            	// PIN-based methods set cardVm to "true" and cvm to "Pin Entered";
                            	// signature, no CVM and unknown codes set cardVm to "false".
                            	emvData.setCardVm("true");
                            	emvData.setCvm("");
                            	break;

                            case "000001":
                            	LOG.info("000001 | Plaintext PIN Verification performed by ICC");
                            	emvData.setCardVm("true");
                            	emvData.setCvm("Pin Entered");
                            	break;

                            case "000010":
                            	LOG.info("000010 | Enciphered PIN verified online");
                            	emvData.setCardVm("true");
                            	emvData.setCvm("Pin Entered");
                                break;

                            case "000011":
                            	LOG.info("000011 | Plaintext PIN verification performed by ICC and signature (paper)");
                            	emvData.setCardVm("true");
                            	emvData.setCvm("Pin Entered");
                            	break;

                            case "000100":
                            	LOG.info("000100 | Enciphered PIN verification performed by ICC");
                            	emvData.setCardVm("true");
                            	emvData.setCvm("Pin Entered");
                            	break;

                            case "000101":
                            	LOG.info("000101 | Enciphered PIN verification performed by ICC and signature (paper)");
                            	emvData.setCardVm("true");
                            	emvData.setCvm("Pin Entered");
                            	break;

                            case "011110":
                            	LOG.info("011110 | Signature (paper)");
                            	emvData.setCardVm("false");
                            	emvData.setCvm("Signature");
                            	break;

                            case "011111":
                            	LOG.info("011111 | No CVM Required");
                            	emvData.setCardVm("false");
                            	emvData.setCvm("");
                            	break;
                            default:
                            	emvData.setCardVm("false");
                            	emvData.setCvm("");
                            	break;
                            }
                        } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.TRANS_SEQ_COUNTER.getPropertyName())) {
                            emvData.setTransSequenceCounter(subString(splitData[x], ""));
                        } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.AUTH_RESPONSE_CODE.getPropertyName())) {
                            LOG.debug("Auth Response Code " + splitData[x]);
                            emvData.setResponseCode(subString(splitData[x], ""));
                        } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.ISSURE_ACTION_CODE_DEFAULT.getPropertyName())) {
                            emvData.setIssuerAppDefault(subString(splitData[x], ""));
                        } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.ISSURE_ACTION_CODE_DENIAL.getPropertyName())) {
                            emvData.setIssuerAppDenial(subString(splitData[x], ""));
                        } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.ISSURE_ACTION_CODE_ONLINE.getPropertyName())) {
                            emvData.setIssuerAppOnline(subString(splitData[x], ""));
                        } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.TRANS_CATEGORY_CODE.getPropertyName())) {
                            emvData.setTransCategoryCode(subString(splitData[x], ""));
                        } else if (splitData[x].startsWith(DeviceServiceConstants.EmvTag.APP_TRANS_COUNTER.getPropertyName())) {
                            emvData.setAppTransacCounter(subString(splitData[x], ""));
                        } else if (splitData[x].equalsIgnoreCase(ARPC_FAILED)) {
                            emvData.setErrorMessage(ErrorCode.DEVICE_EMV_ARPC_FAILED.name());
                        } else {
                    	// A contactless decline records its code and the CAF message, releases the
                    	// caller and throws, so the outer catch stores the CAF exception and the
                    	// rest of the entries are skipped.
                    	if(splitData[x].equalsIgnoreCase(CONTACTLESS_DECLINE)){
                    	  String errorCode = subString(splitData[x], "");
                            emvData.setErrorResponseCode(errorCode);
                    	    this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CDIV, ""));
                            this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.CAF.name());
	        				this.readData = true;
			                throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.CAF.getErrorCode());
	    	            }
    	            // Each known error code adds its error, sets its message, releases the caller
    	            // and throws, ending the parse. CRPRE instead marks the card removed without
    	            // throwing. Unknown codes only set errorResponseCode.
    	            if(splitData[x].startsWith(DeviceServiceConstants.EmvTag.ERROR_CODE.getPropertyName())) {
    	            	String errorCode = subString(splitData[x],"");
        				emvData.setErrorResponseCode(errorCode);
    	            	
    	            	if(DeviceServiceConstants.EMV_ERROR_CODE.COLLIS.name().equalsIgnoreCase(errorCode)){
                         this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_COLLIS,""));
                         this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.COLLIS.name());
                         this.readData = true;
		                 throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.COLLIS.getErrorCode());
		                 
    	            	}else if(DeviceServiceConstants.EMV_ERROR_CODE.ARRT.name().equalsIgnoreCase(errorCode)){
                            this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_ARRT,""));
                            this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.ARRT.name());
                            this.readData = true;
                            throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.ARRT.getErrorCode());
                            
    	            	}else if(DeviceServiceConstants.EMV_ERROR_CODE.ARSF.name().equalsIgnoreCase(errorCode)){
                         this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_ARSF,""));
                         this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.ARSF.name());
                         this.readData = true;
                            throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.ARSF.getErrorCode());
    	            	
    	            	}else if(DeviceServiceConstants.EMV_ERROR_CODE.TXLE.name().equalsIgnoreCase(errorCode)){
                         this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_TXLE,""));
                         this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.TXLE.name());
                         this.readData = true;
		                    throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.TXLE.getErrorCode());
    	            		
    	            	}else if(DeviceServiceConstants.EMV_ERROR_CODE.CRNS.name().equalsIgnoreCase(errorCode)){
                         this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CRNS,""));
                         this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.CRNS.name());
                         this.readData = true;
                            throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.CRNS.getErrorCode());
                            
    	            	}else if(DeviceServiceConstants.EMV_ERROR_CODE.CABLK.name().equalsIgnoreCase(errorCode)){
		           	     this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CABLK,""));
		                 this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.CABLK.name());
		                 this.readData = true;
		                 throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.CABLK.getErrorCode());
                    		                             
    	            	}else if(DeviceServiceConstants.EMV_ERROR_CODE.APBLK.name().equalsIgnoreCase(errorCode)){
		           	     this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_APBLK,""));
		                 this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.APBLK.name());
		                 this.readData = true;
		                 throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.APBLK.getErrorCode());
		                 
	       		     	}else if(DeviceServiceConstants.EMV_ERROR_CODE.CAN.name().equalsIgnoreCase(errorCode)){
                         this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CAN, ""));
                         this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.CAN.name());
                            this.readData = true;
                            throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.CAN.getErrorCode());
                            
	       		     	}else if(DeviceServiceConstants.EMV_ERROR_CODE.CDIV.name().equalsIgnoreCase(errorCode)){
                         // CDIV also sets EMV_FAILED first, but the throw that follows replaces it
                         // in the catch below.
                         this.exception = new UIAException(UIAException.EMV_FAILED);
                         this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CDIV,""));
                         this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.CDIV.name());
                            this.readData = true;
                            throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.CDIV.getErrorCode());
                            
	       		     	}else if(DeviceServiceConstants.EMV_ERROR_CODE.CDIVN.name().equalsIgnoreCase(errorCode)){
                         this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CDIVN,""));
                         this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.CDIVN.name());
                            this.readData = true;
                            throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.CDIVN.getErrorCode());
                            
	       		     	}else if(DeviceServiceConstants.EMV_ERROR_CODE.CNSUP.name().equalsIgnoreCase(errorCode)){
                         this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CNSUP,""));
                         this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.CNSUP.name());
                            this.readData = true;
                            throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.CNSUP.getErrorCode());
                            
	       		     	}else if(DeviceServiceConstants.EMV_ERROR_CODE.CRPRE.name().equalsIgnoreCase(errorCode)){
                         this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CARD_REMOVED,""));
                         this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.CRPRE.name());
                         this.cardRemoved = true;
                         this.readData = true;
	       		     	}else if(DeviceServiceConstants.EMV_ERROR_CODE.CRSF.name().equalsIgnoreCase(errorCode)){
                         this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CRSF,""));
                         this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.CRSF.name());
                         this.readData = true;
                            throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.CRSF.getErrorCode());
                            
	       		     	}else if(DeviceServiceConstants.EMV_ERROR_CODE.FATAL.name().equalsIgnoreCase(errorCode)){
                         this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_FATAL,""));
                         this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.FATAL.name());
                            this.readData = true;
                            throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.FATAL.getErrorCode());
                            
	       		     	}else if(DeviceServiceConstants.EMV_ERROR_CODE.T2CF.name().equalsIgnoreCase(errorCode)){
		       		     	    this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_T2CF,""));
		       		     	    this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.T2CF.name());
		       		     	    this.readData = true;
		       		     	    throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.T2CF.getErrorCode());
		       		     	    
    	       		     	}else if(DeviceServiceConstants.EMV_ERROR_CODE.TPSF.name().equalsIgnoreCase(errorCode)){
		       		     	    this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_TPSF,""));
		       		     	    this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.TPSF.name());
		       		     	    this.readData = true;
		       		     	    throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.TPSF.getErrorCode());
		       		     	    
		       		     	}else if(DeviceServiceConstants.EMV_ERROR_CODE.UITMO.name().equalsIgnoreCase(errorCode)){
		       		     		this.errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_UITMO,""));
		       		     		this.emvData.setErrorMessage(DeviceServiceConstants.EMV_ERROR_CODE.UITMO.name());
		       		     		this.readData = true;
		       		     		throw new UIAException(DeviceServiceConstants.EMV_ERROR_CODE.UITMO.getErrorCode());
    	    	            }
    	            	
    	            }
                        }
                    }
                }catch (Exception ex){
			// A UIAException thrown by the error-code branches is kept as it is; anything else,
			// such as a short entry, becomes EMV_AUTH_FAILED.
			LOG.error("parseEmvResponse",ex);	
        	if(ex instanceof UIAException){
                this.exception = (UIAException) ex;
            } else {
				this.exception = new UIAException(UIAException.EMV_AUTH_FAILED);
            }
        }
    }

    /**
     * Reads two hex digits per character, "4142" gives "AB"; an odd length throws on the last
     * pair.
     */
    private static String hexToASCII(String hexValue) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < hexValue.length(); i += 2) {
            String hexPair = hexValue.substring(i, i + 2);
            output.append((char) Integer.parseInt(hexPair, 16));
        }
        return output.toString();
    }
    
    /**
     * Ignores splitChar: returns colon part 2 without its first character, so "X:Y:zABC" gives
     * "ABC"; any failure returns EMPTY.
     */
    private static String subString(String data, String splitChar){
        try {
            String[] reg = data.split(COLON);
            return reg[2].substring(1);
        }
        catch(Exception e){
            return EMPTY;
        }
    }

    /**
     * Writes the host's authorization reply to the card and blocks until the confirmation message
     * completes the authorization and the card is removed; neither wait has a timeout. It also
     * marks the online PIN as handled, so a later online-PIN status counts as a bad PIN.
     */
    public void pushARPC(String response) throws UIAException {
        LOG.debug("Pushing APRC back to device.");
        try {
            isOnlinePINVerified = true;
            int [] pData = new int[1];
            this.emvParser = new EmvHelper(response);
            emvParser.setResponseEmvData(response);
            String tag72 = "";
            String tag71 = "";
            String tag91 = "";
            String tag8A = "";
            StringBuilder paymentResponse = new StringBuilder();

            pData[0] = AUTHORIZATION_RESPONSE_MESSAGE;
            // Tags 91, 72, 71 and the ARPC tag are read from the host response only when it is
            // neither offline code; each present tag is framed as separator, length, descriptor
            // and value.
            if(!OFFLINE_AUTH.equalsIgnoreCase(response) && !OFFLINE_AUTH_SUCCESS.equalsIgnoreCase(response)){
                if(StringUtils.isNotBlank(emvParser.getRequestTagValue("91"))){
                   tag91 = FIELD_SEPARATOR+emvParser.getRequestTagLength("91") + EMV_DESCRIPTOR_CHARACTER +emvParser.getRequestTagValue("91");
                }
                if(StringUtils.isNotBlank(emvParser.getRequestTagValue("72"))){
                   tag72 = FIELD_SEPARATOR+emvParser.getRequestTagLength("72") +  EMV_DESCRIPTOR_CHARACTER +emvParser.getRequestTagValue("72");
                }
                if(StringUtils.isNotBlank(emvParser.getRequestTagValue("71"))){
                   tag71 = FIELD_SEPARATOR+emvParser.getRequestTagLength("71") +    EMV_DESCRIPTOR_CHARACTER +emvParser.getRequestTagValue("71");
                }
                if(StringUtils.isNotBlank(emvParser.getRequestTagValue(ARPC_VALUE))){
                   tag8A =FIELD_SEPARATOR+emvParser.getRequestTagLength(ARPC_VALUE) +  EMV_DESCRIPTOR_CHARACTER +emvParser.getRequestTagValue(ARPC_VALUE);
                }
                // In the ARPC tag every "3535" is replaced with "3534" before sending.
                if(StringUtils.isNotBlank(tag8A)  && tag8A.contains("3535")){
                    tag8A = tag8A.replace("3535","3534");
                }
                // The order is ARPC tag, 91, 71, then 72, and tags with no value are left out.
                if(StringUtils.isNotBlank(tag8A))
                    paymentResponse.append(FIELD_SEPARATOR+"" +tag8A +"" );
                if(StringUtils.isNotBlank(tag91))
                    paymentResponse.append(tag91 + "");
                if(StringUtils.isNotBlank(tag71))
                    paymentResponse.append(tag71 + "");
                if(StringUtils.isNotBlank(tag72))
                    paymentResponse.append(tag72 + "");
            }

            if(response.equals(OFFLINE_AUTH)){
                paymentResponse.append(FIELD_SEPARATOR+"");
            }

            LOG.debug("Tag to Write = "+paymentResponse.toString());
            // pData holds AUTHORIZATION_RESPONSE_MESSAGE (4); the waits that follow end on the
            // confirmation message and the removal status.
            directIO(JposDeviceType.MSR, 0x67, pData, paymentResponse.toString());
            this.spinUntilAuthComplete();
            directIO(JposDeviceType.MSR, 0x92, READ, "EMVREMOVE.K3Z");
            spinUntilCardRemoved();
            pData[0] = 0;
        } catch (Exception ex) {
			// The EMV errors that checkError attached while waiting are not passed on; every
			// failure becomes a plain EMV_AUTH_FAILED.
			LOG.debug("emvAuthorization",ex);
            throw new UIAException(UIAException.EMV_AUTH_FAILED);
        }
    }

    /**
     * "CREDIT", in any case, maps to TRANSACTION_REFUND and every other value to
     * TRANSACTION_PURCHASE.
     */
    private String getEMVTransType(String transType)
    {
        if(transType.equalsIgnoreCase("CREDIT")){
            return TRANSACTION_REFUND;
        }
        return TRANSACTION_PURCHASE;
    }

   
    /**
     * Draws the signature as black 3-pixel lines on a white 495x150 image and returns it as a
     * Base64 PNG. A null array throws, and handleSignature reports SIGNATURE_FAILED; an empty or
     * one-point array gives a blank image.
     */
    private String encodePointArray(Point[] points, Integer scale)
      throws Exception
  {
        BufferedImage image = new BufferedImage(495,150,
            BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        Graphics2D graphics2D = (Graphics2D) graphics;
        graphics2D.setStroke(new BasicStroke(3.0f));
        graphics2D.setColor(Color.white);
        graphics2D.fillRect(0, 0, 495,150);
        graphics2D.setColor(Color.black);
        graphics2D.setPaintMode();
        Point p1 = null;
        Point p2 = null;
        // Coordinates are divided by scale as integers. A segment is drawn only when both ends
        // have x and y above zero, so a point at zero or below breaks the stroke; lines outside
        // the image are clipped.
        for (int i = 1; i < points.length; i++) {
            p1 = points[i - 1];
            Integer p1X = Math.round(p1.x/scale);
            Integer p1Y = Math.round(p1.y/scale);

            if (p1X > 0 && p1Y > 0) {
                p2 = points[i];
                Integer p2X = Math.round(p2.x/scale);
                Integer p2Y = Math.round(p2.y/scale);

                if (p2X > 0 && p2Y > 0) {
                    graphics2D.drawLine(p1X, p1Y, p2X, p2Y);
                }
            }
        }
      graphics2D.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream( );
       ImageIO.write( image, "png", bos );
        byte[] imageBytes = bos.toByteArray();
        String encodedString = Base64.encodeBase64String(imageBytes);
        return encodedString;
    }

    /**
     * No timeout: ends when handlePin or stopSpinLocks clears pinReadStarted, or throws
     * CARD_REMOVED_PREM once a removal is reported.
     */
    private void spinUntilPinRead() throws UIAException {

        while (true == pinReadStarted) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new UIAException(ex.getMessage());
            }
            // Check if card is removed during PIN read!
            if (true == pinReadStarted && true == cardRemoved) {
                throw new UIAException(UIAException.CARD_REMOVED_PREM);
            }
        }
    }
	 
    /**
     * Sets every flag a wait polls on, except cardRemoved and cardReadStartedManual, so
     * spinUntilRead, spinUntilPinRead, spinUntilFileDownloadComplete and spinUntilAuthComplete
     * end; spinUntilCardRemoved ends through checkError instead.
     */
    private void stopSpinLocks() {
        readData = true;
        pinReadStarted = false;
        fileDownloadInProcess = false;
        emvAuthComplete = true;
    }
}
