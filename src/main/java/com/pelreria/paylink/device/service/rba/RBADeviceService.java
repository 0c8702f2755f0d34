/*
 * Drives a payment terminal through the static RBA_API of the RBA SDK as a process-wide singleton
 * that registers itself as the SDK's connection, message and log callback. Each public request
 * clears per-transaction state with reset, connects if needed, sends one request message and then
 * polls every 100 ms. The polling stops once PinPadMessageCallBack, invoked by the SDK, has stored
 * a result and set readData or stored an exception. A card read can branch into a chain of EMV
 * messages in which callbacks answer further terminal messages until parseOnGuard fills emvData.
 * The static volatile flags and the result fields are the state shared between the waiting caller
 * and the callback.
 */
package com.pelreria.paylink.device.service.rba;

import com.pelreria.paylink.device.domain.EmvCardData;
import com.pelreria.paylink.device.domain.MSRData;
import com.pelreria.paylink.device.domain.PinPadData;
import com.pelreria.paylink.device.service.base.DeviceService;
import com.pelreria.paylink.device.service.base.TerminalCommConfig;
import com.pelreria.paylink.device.service.idtech.IDTechException;
import com.pelreria.paylink.device.service.impl.EmvHelper;
import com.pelreria.paylink.device.service.uia.UIADeviceService;
import com.pelreria.paylink.device.service.uia.UIAException;
import com.pelreria.paylink.device.service.uic.UICException;
import com.pelreria.paylink.device.utils.DeviceServiceConstants;
import com.pelreria.paylink.device.utils.DeviceUtils;
import com.alnolix.rba_sdk.Comm_Settings;
import com.alnolix.rba_sdk.ConnectedHandlerInterface;
import com.alnolix.rba_sdk.DisconnectedHandlerInterface;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.EventHandlerInterface;
import com.alnolix.rba_sdk.LogTraceInterface;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;
import com.alnolix.rba_sdk.RBA_API;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the SDK's callback interfaces itself, so the same object that sends a request also
 * receives the terminal's replies in PinPadMessageCallBack and the connection events that
 * connect() waits on.
 */
public class RBADeviceService implements EventHandlerInterface, ConnectedHandlerInterface, DisconnectedHandlerInterface, LogTraceInterface, DeviceService {

    private static final Logger LOG = LoggerFactory.getLogger(RBADeviceService.class);

    /**
     * Created on the first getInstance call and reused afterwards, so the SDK is initialized and
     * the callbacks are registered just once per process.
     */
    private static RBADeviceService instance = null;

    /**
     * Swipe or manual-entry result, filled by handleCardRead. readCardData returns it in
     * preference to emvData whenever it is non-null.
     */
    private MSRData msrData = null;
    /**
     * Chip-card result, created in handleEmvAuthReq before parseTlv runs so that tag 99 can store
     * PIN data into it, and completed by parseOnGuard.
     */
    private EmvCardData emvData = null;

    private TerminalCommConfig commConfig;
    /**
     * Completion signal for the spin loops: set by a handler when its result is stored, or by the
     * callback's catch block when an error is stored in exception. It is cleared only by reset, so
     * a request must call reset before sending its message or a stale true would end the wait at
     * once.
     */
    private static volatile boolean readData = false;
    /**
     * Set by handleEmvAuthConf, even when the status cannot be parsed, and awaited by
     * spinUntilAuthComplete after the authorization response is sent.
     */
    private static volatile boolean emvAuthComplete = false;
    /**
     * Written only by the connect/disconnect callbacks and by connect(), which clears it before
     * waiting up to 10 seconds for ConnectedCallBack to set it.
     */
    private static volatile boolean connected = false;
    /**
     * Set when an M09 message reports card status "R" and cleared for any other status. Combined
     * with cardReadStarted, it aborts the read and signature waits with "Card Removed".
     */
    private static volatile boolean cardRemoved = false;

    /**
     * Becomes true once the terminal reports a successful card read, so card removal only counts
     * as an error after a card has actually been read.
     */
    private static volatile boolean cardReadStarted = false;
    /**
     * True when the card was read by the chip reader. captureSignature then waits for the card to
     * be pulled before clearing state, because reset would clear cardRemoved.
     */
    private static volatile boolean isEmv = false;
    /**
     * Keeps the M09 removal handler from taking the terminal offline while a signature is being
     * captured after an EMV transaction.
     */
    private static volatile boolean signatureCapture = false;

    /**
     * Maps an upper-cased AID to whether it counts as credit. isCreditAid reads it during an EMV
     * read, so readCardData must be given a map containing the card's AID.
     */
    private Map<String, Boolean> aidFilters;
    /**
     * Written by the callback thread and rethrown by the waiting caller after its spin loop
     * returns. It is volatile so that the caller sees the callback's write.
     */
    private volatile RBAException exception = null;
    /**
     * Sale amount in cents as a digit string padded to at least three characters, with any cash
     * back already subtracted. It is sent in the M13 and M04 messages during the EMV chain.
     */
    private String amount = null;
    private String serialNumber = null;
    private String signatureEncoded = null;
    private String cashBackAmt = null;
    private String zip = null;
    private PinPadData pinBlock = null;
    /**
     * Single-letter payment type for message 04: "B" for a credit tender and "A" for a debit
     * tender. Any other tender string leaves it null.
     */
    private String tenderType = null;
    private Point[] signaturePoints = null;
    /**
     * Set only by msg62FileDownload when the write succeeds with status 0, and cleared by reset,
     * so downloadFile reports false for any other outcome.
     */
    private boolean fileWriteSuccess = false;
    /**
     * Tender string exactly as passed to readCardData. handleEmvAuthReq upper-cases it and
     * compares it with the CREDIT/DEBIT result derived from the card's AID.
     */
    private String newTendertype = null;

    /**
     * Sorted map filled by msg08HealthStat. reset clears it, so getDeviceInfo reads the health
     * status again each time.
     */
    private Map<String, String> deviceParams = null;
    /**
     * Tells handleFormEntry which response parameters to read. Each prompt sets it before sending
     * its request, because the reply is handled on the callback thread.
     */
    private FormEntryType formEntryType;

    public static final String COM_HID = "HID";
    public static final String COM_CDC = "CDC";
    public static final String COM_TCPIP = "TCPIP";

    /**
     * Private so that instances come only from getInstance. Any Throwable from SDK initialization,
     * including a native loading error, is rethrown as RBAException, and commConfig is assigned
     * only after initialization succeeds.
     */
    private RBADeviceService(TerminalCommConfig commConfig) throws RBAException {
        try {
            boolean success = initRBA();
            if (false == success) {
                throw new RBAException("RBA init failed");
            }
            this.commConfig = commConfig;
        } catch (Throwable t) {
            throw new RBAException(t.getMessage());
        }
    }

    /**
     * A later call keeps the already initialized SDK and only swaps in the new connection
     * settings, which take effect at the next connect() attempt.
     */
    public static RBADeviceService getInstance(TerminalCommConfig commConfig) throws RBAException {
        LOG.debug("getInstance");
        if (null == instance) {
            instance = new RBADeviceService(commConfig);
        } else {
            instance.commConfig = commConfig;
        }
        return instance;
    }

    @Override
    public void destroy() throws RBAException {
        try {
            reset();
            disconnect();
            commConfig = null;
        } catch (Exception ex) {
            throw new RBAException(ex.getMessage());
        }
    }

    @Override
    public boolean downloadFile(File file) throws RBAException {
        reset();
        checkConnection();

        if (!file.exists()) {
            throw new RBAException("RBA File Download Failed");
        }

        // A file that isOSFile accepts is sent with unpack flag "0", and any other file with flag
        // "1".
        String unpack_flag = isOSFile(file) ? "0" : "1";

        msg62FileDownload(file.getName(), file.getPath(), unpack_flag);

        return fileWriteSuccess;
    }

    @Override
    public Object[] captureSignature(long timeout) throws RBAException {
        signatureCapture = true;
        checkConnection();

        // After a chip transaction this blocks, with no time limit, until an M09 message reports
        // the card removed. It must come before reset, because reset clears isEmv and cardRemoved.
        if (isEmv) {
            spinUntilCardRemoved();
        }

        reset();
        // The prompt text is passed where message 20 takes its prompt index, with an empty form
        // name.
        msg20SignatureRequest("Please Sign and Tap OK with Pen", "");
        spinUntilReadOrTimeout(timeout);
        signatureCapture = false;
        if (exception != null) {
            throw exception;
        }

        Object[] ret = new Object[2];
        ret[0] = signatureEncoded;
        ret[1] = signaturePoints;
        return ret;
    }

    @Override
    public String promptCashBack() throws RBAException {
        reset();
        checkConnection();
        formEntryType = FormEntryType.FORM_CASH_BACK;
        msg24FormEntryRequestCashBack();
        spinUntilRead();
        if (null != exception) {
            throw exception;
        }
        return cashBackAmt;
    }

    @Override
    public String promptCashBackOther() throws RBAException {
        reset();
        checkConnection();
        formEntryType = FormEntryType.FORM_CASH_BACK_OTHER;
        msg21FormEntryRequestCashBackOther();
        spinUntilRead();
        if (null != exception) {
            throw exception;
        }
        return cashBackAmt;
    }

    @Override
    public PinPadData promptPin(String accountNumber) throws RBAException {
        reset();
        checkConnection();
        msg31PinEntryRequest(accountNumber);
        spinUntilRead();
        if (null != exception) {
            throw exception;
        }

        return pinBlock;
    }

    @Override
    public EmvCardData emvAuthorization(String tlv) throws RBAException {
        try {
            EmvHelper emvHelper = new EmvHelper(tlv);
            emvHelper.setResponseEmvData(tlv);

            // Keys are the numeric values of the hex tag names, for example 0x8A is 138, 0x72 is
            // 114 and 0x71 is 113. Only tags that are present and not blank in the host TLV are
            // forwarded.
            Map<Integer, String> responseTagMap = new HashMap<Integer, String>();

            if (StringUtils.isNotBlank(emvHelper.getRequestTagValue("91"))) {
                responseTagMap.put(0x91, emvHelper.getRequestTagValue("91"));                          //91
            }
            if (StringUtils.isNotBlank(emvHelper.getRequestTagValue("8A"))) {
                responseTagMap.put(138, emvHelper.getRequestTagValue("8A"));
            }
            if (StringUtils.isNotBlank(emvHelper.getRequestTagValue("72"))) {
                responseTagMap.put(114, emvHelper.getRequestTagValue("72"));                 // 72
            }
            if (StringUtils.isNotBlank(emvHelper.getRequestTagValue("71"))) {
                responseTagMap.put(113, emvHelper.getRequestTagValue("71"));                         // 71
            }

            checkConnection();
            ERROR_ID result;

            // Response header fields are set before the tags are added. The tags are added in
            // HashMap iteration order, which is not the insertion order.
            RBA_API.SetParam(PARAMETER_ID.P33_04_RES_STATUS, "00");
            RBA_API.SetParam(PARAMETER_ID.P33_04_RES_EMVH_CURRENT_PACKET_NBR, "0");
            RBA_API.SetParam(PARAMETER_ID.P33_04_RES_EMVH_PACKET_TYPE, "0");

            for (Map.Entry<Integer, String> entry : responseTagMap.entrySet()) {
                byte[] tagDataBytes = DeviceUtils.hexString2Bytes(entry.getValue());
                RBA_API.AddTagParam(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, entry.getKey(), tagDataBytes);
            }

            // The wait ends when handleEmvAuthConf sets emvAuthComplete, or throws if the card is
            // removed first.
            result = RBA_API.ProcessMessage(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE);
            spinUntilAuthComplete();

            if (ERROR_ID.RESULT_SUCCESS != result) {
                throw new RBAException("RBA EMV Authorization Failed");
            }
            return null;
        } catch (Exception ex) {
            throw new RBAException("RBA EMV Authorization Failed");
        }
    }

    @Override
    public Object readCardData(String amount, String cashBackAmount, String tenderType, String transType, Map<String, Boolean> aids, long timeout) throws RBAException {
        reset();
        checkConnection();

        Object cardData = null;
        aidFilters = aids;
        newTendertype = tenderType;
        if (cashBackAmount != null) {
            // Multiplying by 100 and formatting with pattern "#" drops the decimal part. "0.05"
            // becomes "5", which padAmount turns into "005". A value that is not a number throws
            // NumberFormatException from the BigDecimal constructor.
            BigDecimal cbTmp = new BigDecimal(cashBackAmount);
            cbTmp = cbTmp.multiply(new BigDecimal("100"));
            cashBackAmount = new DecimalFormat("#").format(cbTmp);
            cashBackAmt = padAmount(cashBackAmount);
        }
        if (amount != null) {
            BigDecimal amtTmp = new BigDecimal(amount);
            amtTmp = amtTmp.multiply(new BigDecimal("100"));
            amount = new DecimalFormat("#").format(amtTmp);

            this.amount = padAmount(amount);
            // Subtracts the unpadded cash-back cents from the sale cents using int arithmetic. A
            // value outside the int range fails parsing and is rethrown as RBAException.
            if (cashBackAmount != null) {
                try {
                    int tmpCB = Integer.parseInt(cashBackAmount);
                    int tmpAmt = Integer.parseInt(amount);
                    tmpAmt = tmpAmt - tmpCB;
                    DecimalFormat decimalFormat = new DecimalFormat("#");
                    this.amount = decimalFormat.format(tmpAmt);
                    this.amount = padAmount(this.amount);
                } catch (Exception ex) {
                    throw new RBAException(ex.getMessage());
                }
            }
        }
        if (tenderType != null) {
            tenderType = tenderType.toLowerCase();
            if ("credit".equals(tenderType)) {
                this.tenderType = "B";
            } else if ("debit".equals(tenderType)) {
                this.tenderType = "A";
            }
        }

        try {
            // serialNumber survives reset, so the health-status message is sent only on the first
            // read of the instance's lifetime. The serial is later copied into the card data as
            // its KSN.
            if (null == serialNumber) {
                msg08HealthStat();
            }

            // A null EMV setting counts as disabled here, which selects the swipe-only prompt.
            if (Boolean.TRUE.equals(commConfig.getEmvEnabled())) {
                msg87E2eeCardReadReq("Swipe or Insert Card", "");
            } else {
                msg87E2eeCardReadReq("Swipe Card", "");
            }
            spinUntilRead();

            if (null != exception) {
                throw exception;
            }
        } catch (RBAException ex) {
            throw ex;
        }
        // A chip read leaves msrData null, so emvData is returned.
        cardData = null == msrData ? emvData : msrData;

        return cardData;
    }

    @Override
    public void setOffline() throws RBAException {
        if (false == isConnected()) {
            return;
        }

        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
        if (ERROR_ID.RESULT_SUCCESS != result) {
            throw new RBAException("RBA Set Offline Failed");
        } else {
            reset();
        }
    }

    @Override
    public void softReset() throws RBAException {
        if (false == isConnected()) {
            return;
        }
        RBA_API.SetParam(PARAMETER_ID.P15_REQ_RESET_TYPE, "6");

        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M15_SOFT_RESET);
        if (ERROR_ID.RESULT_SUCCESS != result) {
            throw new RBAException("RBA Soft Reset Failed");
        } else {
            reset();
        }
    }

    @Override
    public void restartTerminal() throws RBAException {
        if (false == isConnected()) {
            boolean success = connect();
            if (false == success) {
                throw new RBAException("RBA connect failed");
            }
        }

        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M97_REBOOT);
        if (ERROR_ID.RESULT_SUCCESS != result) {
            throw new RBAException("RBA Reset Failed");
        }
    }

    /**
     * Sends the payment type and amount, then checks the terminal's force-payment-type answer: 0
     * and 2 are accepted, and 1 or any other number throws. A non-numeric answer throws
     * NumberFormatException, which the message callback wraps.
     */
    private void msg04SetPaymentType(String forcePay, String payType, String amt) throws RBAException {
        RBA_API.SetParam(PARAMETER_ID.P04_REQ_FORCE_PAYMENT_TYPE, forcePay);
        RBA_API.SetParam(PARAMETER_ID.P04_REQ_PAYMENT_TYPE, payType);
        RBA_API.SetParam(PARAMETER_ID.P04_REQ_AMOUNT, amt);

        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M04_SET_PAYMENT_TYPE);
        if (ERROR_ID.RESULT_SUCCESS != result) {
            throw new RBAException("RBA set payment type failed");
        }

        String forcePaymentType = RBA_API.GetParam(PARAMETER_ID.P04_RES_FORCE_PAYMENT_TYPE);
        switch (Integer.parseInt(forcePaymentType)) {
            case 0:
                String payTypeResponse = RBA_API.GetParam(PARAMETER_ID.P04_RES_PAYMENT_TYPE);
                String openPayTypeResponse = RBA_API.GetParam(PARAMETER_ID.P04_RES_AMOUNT);
                break;
            case 1:
                throw new RBAException("RBA set payment type failed");
            case 2:
                break;
            default:
                throw new RBAException("RBA set payment type failed");
        }
    }

    /**
     * Besides the serial number, stores the OS version and device name under fixed keys in a
     * TreeMap, so getDeviceInfo returns them in key order.
     */
    private void msg08HealthStat() throws RBAException {
        RBA_API.SetParam(PARAMETER_ID.P08_REQ_REQUEST_TYPE, "0");
        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M08_HEALTH_STAT);
        if (result != ERROR_ID.RESULT_SUCCESS) {
            throw new RBAException("RBA Health Stat Failed");
        }

        serialNumber = RBA_API.GetParam(PARAMETER_ID.P08_RES_MANUFACTURING_SERIAL_NUMBER);
        deviceParams = new TreeMap<String, String>();
        deviceParams.put("TERM_SERIAL#", serialNumber);
        deviceParams.put("OS_VERSION", RBA_API.GetParam(PARAMETER_ID.P08_RES_OS_VERSION));
        deviceParams.put("DEVICE", RBA_API.GetParam(PARAMETER_ID.P08_RES_DEVICE_NAME));
    }

    /**
     * The cash-back parameter is sent only when a cash-back amount was given to readCardData,
     * because reset leaves cashBackAmt null otherwise.
     */
    private void msg13SetAmount(String amount, String cashBackAmt) throws RBAException {
        RBA_API.SetParam(PARAMETER_ID.P13_REQ_AMOUNT, amount);
        if (null != cashBackAmt) {
            RBA_API.SetParam(PARAMETER_ID.P13_REQ_CASHBACK, cashBackAmt);
        }

        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M13_AMOUNT);
        if (result != ERROR_ID.RESULT_SUCCESS) {
            throw new RBAException("RBA failed to set amount");
        }
    }

    private void msg20SignatureRequest(String promptIndex, String formName) throws RBAException {
        RBA_API.SetParam(PARAMETER_ID.P20_REQ_PROMPT_INDEX, promptIndex);
        RBA_API.SetParam(PARAMETER_ID.P20_REQ_FORM_NAME, formName);

        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M20_SIGNATURE);
        if (ERROR_ID.RESULT_SUCCESS != result) {
            throw new RBAException("RBA Signature Capture Failed");
        }
    }

    /**
     * Requests up to eight characters with no minimum. The answer arrives as an M27 message, which
     * PinPadMessageCallBack sends to the FORM_ZIP branch of handleFormEntry.
     */
    private void msg27FormEntryRequestZip() {
        RBA_API.SetParam(PARAMETER_ID.P27_REQ_DISPLAY_CHAR, "0"); // echo on keystrokes
        RBA_API.SetParam(PARAMETER_ID.P27_REQ_MIN_INPUT_LENGTH, "00");
        RBA_API.SetParam(PARAMETER_ID.P27_REQ_MAX_INPUT_LENGTH, "08");
        RBA_API.SetParam(PARAMETER_ID.P27_REQ_PROMPT_INDEX, "249");
        RBA_API.SetParam(PARAMETER_ID.P27_REQ_FORMAT_SPECIFIER, "1");
        RBA_API.SetParam(PARAMETER_ID.P27_REQ_FORM_SPECIFICID, "alpha.K3Z");

        RBA_API.ProcessMessage(MESSAGE_ID.M27_ALPHA_INPUT);
    }

    /**
     * Allows zero to three keystrokes. The M21 reply is read by the FORM_CASH_BACK_OTHER branch of
     * handleFormEntry.
     */
    private void msg21FormEntryRequestCashBackOther() {

        RBA_API.SetParam(PARAMETER_ID.P21_REQ_FORM_SPECIFIC_INDEX, "CASHBO.K3Z");
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_DISPLAY_CHAR, "0"); // echo on keystrokes
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_MIN_INPUT_LENGTH, "00");
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_MAX_INPUT_LENGTH, "03");
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_PROMPT_INDEX, "16"); // Enter Other Amount

        RBA_API.ProcessMessage(MESSAGE_ID.M21_NUMERIC_INPUT);
    }

    /**
     * Each button is described by a type, id and label triple. The first uses SetParam and the
     * next three use AddParam, giving four buttons. handleFormEntry maps key ids 1 to 4 back to 5,
     * 10, 20 and 40, matching these labels.
     */
    private void msg24FormEntryRequestCashBack() {
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "CASHB.K3Z");

        RBA_API.SetParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B");
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "BTN1");
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "$5");

        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B");
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "BTN2");
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "$10");

        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B");
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "BTN3");
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "$20");

        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B");
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "BTN4");
        RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "$40");

        RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
    }

    /**
     * The account number is sent with the terminal's PIN request. The PIN itself arrives later
     * through the M31 callback.
     */
    private void msg31PinEntryRequest(String actNum) throws RBAException {
        RBA_API.SetParam(PARAMETER_ID.P31_REQ_CUSTOMER_ACC_NUM, actNum);
        RBA_API.SetParam(PARAMETER_ID.P31_REQ_SET_KEY_TYPE, "*");
        RBA_API.SetParam(PARAMETER_ID.P31_REQ_SET_ENCRYPTION_CONFIGURATION, "*");
        RBA_API.SetParam(PARAMETER_ID.P31_REQ_PROMPT_INDEX_NUMBER, "1");

        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M31_PIN_ENTRY);
        if (result != ERROR_ID.RESULT_SUCCESS) {
            throw new RBAException("RBA init failed");
        }
    }

    /**
     * Sets the fixed status and packet fields for EMV transaction initiation. handleCardRead
     * passes null for every list, timer and tag argument.
     */
    private void msg3300EmvTransactionInitiation(String updateList, String suspendList, String resendTimer, String emvTag) throws RBAException {
        RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_STATUS, "00");
        RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_EMVH_CURRENT_PACKET_NBR, "0");
        RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_EMVH_PACKET_TYPE, "0");
        RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_UPDATE_STEP_LIST, updateList);
        RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_SUSPEND_STEP_LIST, suspendList);
        RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_RESEND_TIMER, resendTimer);
        RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_EMV_TAG, emvTag);

        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M33_00_EMV_TRANSACTION_INITIATION);
        if (result != ERROR_ID.RESULT_SUCCESS) {
            throw new RBAException("RBA init failed");
        }
    }

    /**
     * Runs when the terminal asks for terminal capabilities. It drains the incoming tag parameter
     * until an empty string comes back, then answers with two fixed tag strings set on the same
     * parameter.
     */
    private void msg3307EmvTerminalCapabilites() throws RBAException {
        int len;
        String s = "";
        do {
            String tmp = RBA_API.GetParam(PARAMETER_ID.P33_07_REQ_EMV_TAG);
            len = tmp.length();
            s = s + tmp;
        } while (len > 0);

        RBA_API.SetParam(PARAMETER_ID.P33_07_RES_STATUS, "00");
        RBA_API.SetParam(PARAMETER_ID.P33_07_RES_EMVH_CURRENT_PACKET_NBR, "0");
        RBA_API.SetParam(PARAMETER_ID.P33_07_RES_EMVH_PACKET_TYPE, "0");

        RBA_API.SetParam(PARAMETER_ID.P33_07_RES_EMV_TAG, "T84:07:hA0000000031010");
        RBA_API.SetParam(PARAMETER_ID.P33_07_RES_EMV_TAG, "T9F33:03:hE0F8C8");

        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M33_07_EMV_TERMINAL_CAPABILITIES);
        if (result != ERROR_ID.RESULT_SUCCESS) {
            throw new RBAException("RBA failed to set terminal capabilities");
        }
    }

    /**
     * Chooses the enabled readers from the EMV setting: mag stripe alone, or mag stripe plus chip.
     * handleCardRead also calls it again to re-prompt when a chip card is swiped.
     */
    private void msg87E2eeCardReadReq(String promptText, String formName) throws RBAException {
        System.out.println("E2EE Card Read Request Message (87) Message");
        RBA_API.SetParam(PARAMETER_ID.P87_REQ_PROMPT_INDEX, promptText);
        RBA_API.SetParam(PARAMETER_ID.P87_REQ_FORM_NAME, formName);
        RBA_API.SetParam(PARAMETER_ID.P87_REQ_OPTIONS, "1");

        if (commConfig.getEmvEnabled()) {
            RBA_API.SetParam(PARAMETER_ID.P87_REQ_ENABLE_DEVICES, "MS"); // mag stripe reader M and chip reader S
        } else {
            RBA_API.SetParam(PARAMETER_ID.P87_REQ_ENABLE_DEVICES, "M"); // swipe only
        }

        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M87_E2EE_CARD_READ);
        if (result != ERROR_ID.RESULT_SUCCESS) {
            throw new RBAException("RBA card read failed");
        }
    }

    /**
     * Sets encoding, a 180-second last-message timeout, fast download and the unpack flag, and
     * sends the upper-cased terminal file name with the local path. A status that is not numeric
     * throws NumberFormatException out of downloadFile.
     */
    private void msg62FileDownload(String filename, String path, String unpack_flag) throws RBAException {
        RBA_API.SetParam(PARAMETER_ID.P62_REQ_ENCODING_FORMAT, "8");
        RBA_API.SetParam(PARAMETER_ID.P62_REQ_LAST_MESSAGE_TIMEOUT_SEC, "180");
        RBA_API.SetParam(PARAMETER_ID.P62_REQ_FAST_DOWNLOAD, "1");
        RBA_API.SetParam(PARAMETER_ID.P62_REQ_UNPACK_FLAG, unpack_flag);
        RBA_API.SetParam(PARAMETER_ID.P62_REQ_FILE_NAME, filename.toUpperCase());
        RBA_API.SetParam(PARAMETER_ID.P62_REQ_OS_FILE_NAME, path);

        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.FILE_WRITE);
        if (ERROR_ID.RESULT_SUCCESS == result) {
            String status = RBA_API.GetParam(PARAMETER_ID.P62_RES_STATUS);
            if (0 == Integer.parseInt(status)) {
                fileWriteSuccess = true;
            }
        }
    }

    /**
     * Runs on the callback thread for M21, M24 and M27 replies and reads whichever response
     * parameters formEntryType selects. Any exit type it rejects throws, and PinPadMessageCallBack
     * turns that into exception plus readData so the waiting prompt rethrows it.
     */
    private void handleFormEntry() throws RBAException {
        switch (formEntryType) {
            case FORM_CASH_BACK:
                String exitType = RBA_API.GetParam(PARAMETER_ID.P24_RES_EXIT_TYPE);
                if ("0".equals(exitType) == false) {
                    throw new RBAException("RBA Form Entry Failed");
                }

                String keyId = RBA_API.GetParam(PARAMETER_ID.P24_RES_KEYID);
                // Any key id other than 1 to 4 or "O", including "N", is reported as "No".
                switch (keyId) {
                    case "1":
                        cashBackAmt = "5";
                        break;
                    case "2":
                        cashBackAmt = "10";
                        break;
                    case "3":
                        cashBackAmt = "20";
                        break;
                    case "4":
                        cashBackAmt = "40";
                        break;
                    case "O":
                        cashBackAmt = "Other";
                        break;
                    case "N":
                    default:
                        cashBackAmt = "No";
                        break;
                }
                readData = true;
                break;

            case FORM_CASH_BACK_OTHER:
                exitType = RBA_API.GetParam(PARAMETER_ID.P21_RES_EXIT_TYPE);
                // Exit types "0" and "1" both count as a completed entry. Any other exit type
                // aborts the prompt.
                if (!"0".equals(exitType) && !"1".equals(exitType)) {
                    throw new RBAException("RBA Form Entry Failed");
                }
                cashBackAmt = RBA_API.GetParam(PARAMETER_ID.P21_RES_DATA_INPUT);
                readData = true;
                break;

            case FORM_ZIP:
                exitType = RBA_API.GetParam(PARAMETER_ID.P27_RES_EXIT_TYPE);
                LOG.info("Numeric Value Exit Type: " + exitType);
                if (!"0".equals(exitType) && !"1".equals(exitType)) {
                    throw new RBAException("RBA Form Entry Failed");
                }
                zip = RBA_API.GetParam(PARAMETER_ID.P27_RES_DATA_INPUT);
                readData = true;
                break;
            default:
                throw new RBAException("RBA Form Entry Failed");
        }
    }

    /**
     * Fetches the signature from the terminal and builds both outputs. Variable 712 holds the
     * number of data blocks, and blocks are read from ids "70" followed by the index, so i = 3
     * gives "703" and i = 12 gives "7012". A block whose status is not "2" is skipped. Every
     * failure, including an empty stroke or an empty crop, ends as the same "RBA Signature Capture
     * Failed".
     */
    private void handleSignature() throws RBAException {
        if ("0".equals(RBA_API.GetParam(PARAMETER_ID.P20_RES_STATUS))) {
            RBA_API.SetParam(PARAMETER_ID.P29_REQ_VARIABLE_ID, "712");
            ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M29_GET_VARIABLE);
            if (ERROR_ID.RESULT_SUCCESS == result) {
                if ("2".equals(RBA_API.GetParam(PARAMETER_ID.P29_RES_STATUS))) {
                    try {
                        int dataBlocks = Integer.parseInt(RBA_API.GetParam(PARAMETER_ID.P29_RES_VARIABLE_DATA));
                        if (dataBlocks < 1) {
                            throw new RBAException("RBA Signature Capture Failed");
                        }
                        StringBuilder signatureData = new StringBuilder();
                        for (int i = 0; i < dataBlocks; i++) {
                            RBA_API.SetParam(PARAMETER_ID.P29_REQ_VARIABLE_ID, "70" + i);
                            result = RBA_API.ProcessMessage(MESSAGE_ID.M29_GET_VARIABLE);
                            if ("2".equals(RBA_API.GetParam(PARAMETER_ID.P29_RES_STATUS))) {
                                signatureData.append(RBA_API.GetParam(PARAMETER_ID.P29_RES_VARIABLE_DATA));
                            }
                        }
                        // Decoding example: characters 0x60, 0x21, 0x22, 0x29 give base (0, 0), dx
                        // = 1 << 3 = 8 and dy = 2 << 3 = 16. The low bits 9 add 9 >> 3 = 1 and 9 &
                        // 7 = 1, giving (9, 17). That is stored as point (9, 183) and drawn at y =
                        // 1024 − 17 = 1007.
                        char[] chars = signatureData.toString().toCharArray();
                        int mode = 0;
                        int maxX = 0;
                        int maxY = 0;
                        int minX = 1024;
                        int minY = 1024;
                        short cx = 0, cy = 0, dx = 0, dy = 0;
                        List<Point> points = new ArrayList<>();
                        List<Integer> xcoords = new ArrayList<>();
                        List<Integer> ycoords = new ArrayList<>();
                        BufferedImage image = new BufferedImage(1024, 1024, BufferedImage.TYPE_BYTE_BINARY);
                        Graphics2D g = image.createGraphics();
                        g.setPaint(Color.WHITE);
                        g.fillRect(0, 0, 1024, 1024);
                        g.setPaint(Color.BLACK);
                        g.setStroke(new BasicStroke(2));
                        // decode the pen stroke data: 0x60-0x6F start a point, 0x20-0x5F carry deltas, 0x70 ends a stroke
                        for (char achar : chars) {
                            short asciiVal = (short) achar;
                            if ((0x60 <= asciiVal) && (0x6F >= asciiVal)) {
                                // A start character sets a new absolute base from its low four
                                // bits, so each base coordinate is one of 0, 512, 1024 or 1536.
                                // Delta characters that arrive before any start character are
                                // ignored, because mode is still 0.
                                cx = (short) (((asciiVal) & 0x0C) << 7);
                                cy = (short) (((asciiVal) & 0x03) << 9);
                                mode = 1;
                            } else if ((0x20 <= asciiVal) && (0x5F >= asciiVal)) {
                                switch (mode) {
                                    case 1:
                                        dx = (short) ((asciiVal - 0x20) << 3);
                                        mode = 2;
                                        break;
                                    case 2:
                                        dy = (short) ((asciiVal - 0x20) << 3);
                                        mode = 3;
                                        break;
                                    case 3:
                                        asciiVal = (short) ((asciiVal - 0x20) & 0x3F);
                                        dx |= (asciiVal >> 3);
                                        dy |= (asciiVal & 7);
                                        // A delta is a 9-bit two's-complement value, and setting
                                        // the high byte sign-extends it. For example, dx = 256
                                        // becomes 0xFF00, which is −256 as a short.
                                        if (dx > 0xff) {
                                            dx |= 0xFF00;
                                        }
                                        if (dy > 0xff) {
                                            dy |= 0xFF00;
                                        }
                                        cx += dx;
                                        cy += dy;
                                        // Returned points use 200 − y, while the image uses 1024 −
                                        // y. After the third delta character, mode returns to 1,
                                        // so further delta triples move on from the previous
                                        // point.
                                        points.add(new Point(cx, 200 - cy));

                                        xcoords.add((int) cx);
                                        ycoords.add(image.getHeight() - cy);
                                        mode = 1;
                                        break;
                                }
                            } else if (0x70 == asciiVal) {
                                // Drawing needs primitive int arrays. If a stroke-end character
                                // arrives with no points collected, Collections.max throws and the
                                // whole capture fails.
                                g.drawPolyline(ArrayUtils.toPrimitive(xcoords.toArray(new Integer[0])), ArrayUtils.toPrimitive(ycoords.toArray(new Integer[0])), xcoords.size());
                                int tmpCoord = Collections.max(xcoords);
                                if (maxX < tmpCoord) {
                                    maxX = tmpCoord;
                                }

                                tmpCoord = Collections.max(ycoords);
                                if (maxY < tmpCoord) {
                                    maxY = tmpCoord;
                                }
                                tmpCoord = Collections.min(xcoords);
                                if (minX > tmpCoord) {
                                    minX = tmpCoord;
                                }
                                tmpCoord = Collections.min(ycoords);
                                if (minY > tmpCoord) {
                                    minY = tmpCoord;
                                }
                                // (−1, −1) marks the end of a stroke in the returned point array.
                                points.add(new Point(-1, -1));
                                xcoords.clear();
                                ycoords.clear();
                            }
                        }
                        // Only minX is clamped to zero. The crop width and height are max − min,
                        // so a signature whose box has no width or height makes getSubimage throw.
                        if (minX < 0) {
                            minX = 0;
                        }
                        image = image.getSubimage(minX, minY, maxX - minX, maxY - minY);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        ImageIO.write(image, "png", os);
                        signaturePoints = points.toArray(new Point[0]);
                        signatureEncoded = Base64.getEncoder().encodeToString(os.toByteArray());
                        readData = true;
                    } catch (Exception ex) {
                        throw new RBAException("RBA Signature Capture Failed");
                    }
                } else {
                    throw new RBAException("RBA Signature Capture Failed");
                }
            } else {
                throw new RBAException("RBA Signature Capture Failed");
            }
        } else {
            throw new RBAException("RBA Signature Capture Failed");
        }
    }

    /**
     * The parsed status is not used. The finally block sets emvAuthComplete even when parsing
     * fails, so emvAuthorization's wait always ends once a confirmation message arrives.
     */
    private void handleEmvAuthConf() throws RBAException {
        int status = -1;
        try {
            status = Integer.parseInt(RBA_API.GetParam(PARAMETER_ID.P33_05_RES_STATUS));
        } catch (Exception ex) {
        } finally {
            emvAuthComplete = true;
        }
        System.out.println("EMV Auth Conf");
    }

    /**
     * Handles the terminal's authorization request. A status that is missing or non-numeric stays
     * −1 and fails like any non-zero status. The tag parameter is drained until it returns an
     * empty string, then parsed into a tag map and a clean TLV with a fixed trailing tag appended.
     * The card's AID must classify as the requested tender before parseOnGuard fills emvData and
     * signals completion.
     */
    private void handleEmvAuthReq() throws RBAException {
        int status = -1;
        try {
            status = Integer.parseInt(RBA_API.GetParam(PARAMETER_ID.P33_03_REQ_STATUS));
        } catch (Exception ex) {
        }
        int len;
        StringBuilder tlvBuffer = new StringBuilder();

        if (0 == status) {

            emvData = new EmvCardData();
            do {
                String tagData = RBA_API.GetParam(PARAMETER_ID.P33_03_REQ_EMV_TAG);
                len = tagData.length();
                tlvBuffer.append(tagData);
            } while (len > 0);

            String cleanTlv = null;
            Map<String, String> tagMap = new HashMap<>();
            cleanTlv = parseTlv(tlvBuffer.toString(), tagMap);
            cleanTlv = new StringBuffer(cleanTlv).append("DF7905312E322E33").toString();
            String aidTender = isCreditAid(getAid(tagMap));

            // Upper-casing the stored tender lets "credit" or "Credit" match isCreditAid's
            // "CREDIT". A mismatch becomes the caller's exception through PinPadMessageCallBack.
            if (!org.apache.commons.lang3.StringUtils.equals(aidTender, newTendertype.toUpperCase())) {
                throw new RBAException("Tender Type not found on card.");
            }
            parseOnGuard(tlvBuffer.toString(), cleanTlv, tagMap);

        } else {
            throw new RBAException("RBA EMV Authorization Failed");
        }
    }

    /**
     * The PIN data is split from the end: for a 36-character value, the first 16 characters are
     * the encrypted PIN and the last 20 are the KSN. Data shorter than 20 characters throws, and
     * the callback wraps the error.
     */
    private void handlePinEntry() throws RBAException {
        String status = RBA_API.GetParam(PARAMETER_ID.P31_RES_STATUS);
        if ("0".equals(status)) {
            String tmpPin = RBA_API.GetParam(PARAMETER_ID.P31_RES_PIN_DATA);
            String ksn = tmpPin.substring(tmpPin.length() - 20);
            String pin = tmpPin.substring(0, tmpPin.length() - 20);
            pinBlock = new PinPadData();
            pinBlock.setAdditionalSecurityInfo(ksn);
            pinBlock.setEncryptPin(pin);
            readData = true;
        } else {
            throw new RBAException("Read Pin Failed");
        }
    }

    /**
     * Dispatches on the card-read exit type. Exit type "0" marks the read as started and then
     * branches: a chip card that was swiped is re-prompted with readData left false, a chip-reader
     * read starts the EMV chain, and anything else is parsed here as swiped or manually entered
     * card data. Listed failure codes become an exception that is thrown to PinPadMessageCallBack,
     * which sets readData.
     */
    private void handleCardRead() throws RBAException {
        String exitType = RBA_API.GetParam(PARAMETER_ID.P87_RES_EXIT_TYPE);
        switch (exitType) {
            case "0": // successful
                cardRemoved = false;
                cardReadStarted = true;
                String cardSource = RBA_API.GetParam(PARAMETER_ID.P87_RES_CARD_SOURCE);
                if (!cardSource.equals("C") && isEMVCardSwiped()) { // chip card was swiped instead of inserted
                    msg87E2eeCardReadReq("Chip Card Swiped. Please Insert Card", "");
                } else if (cardSource.equals("S")) { // card read by the chip reader
                    isEmv = true;
                    msg3300EmvTransactionInitiation(null, null, null, null);
                    // From here the EMV exchange continues through later callbacks: 33.02 sends
                    // payment type and amount, and 33.03 ends in parseOnGuard, which sets
                    // readData.
                    msg13SetAmount(amount, cashBackAmt);
                } else {
                    isEmv = false;
                    msrData = new MSRData();
                    String enc = RBA_API.GetParam(PARAMETER_ID.P87_RES_CARD_DATA);
                    StringBuilder maskedPan = null;
                    String expDate = null;
                    String firstName = null;
                    String lastName = null;
                    String mi = null;
                    String cardType = null;
                    try {

                        // The masked account number is the first six characters, six zeros, then
                        // characters 6 to 9 of the card data. The first six are also parsed as an
                        // int to look up the card type.
                        maskedPan = new StringBuilder();
                        String first6 = enc.substring(0, 6);
                        maskedPan.append(first6);
                        maskedPan.append("000000");
                        maskedPan.append(enc.substring(6, 10));
                        int x = Integer.parseInt(first6);
                        cardType = DeviceUtils.getCardType(x);

                        // Swaps the two pairs at positions 13–14 and 15–16: a card holding "2512"
                        // there yields "1225".
                        expDate = enc.substring(15, 17) + enc.substring(13, 15);
                        String cardHolderNameLen;
                        int len = 0;                        // H = manual entry, which carries no cardholder name
                        if (!cardSource.equals("H")) {
                            // The name length is two decimal digits at positions 21–22 and the
                            // name starts at 23. Card data too short for these positions throws,
                            // and the error is rethrown as RBAException.
                            cardHolderNameLen = enc.substring(21, 23);
                            len = Integer.parseInt(cardHolderNameLen);
                        } else {
                            msrData.setentryMode("MANUAL");
                        }
                        if (len > 0) {
                            String cardHolderName = enc.substring(23, 23 + len);
                            // "DOE/JOHN Q" gives last name DOE, first name JOHN and initial Q,
                            // because the pattern requires whitespace followed by one letter at
                            // the end. "DOE/JOHN" gives first name JOHN only, and a name without
                            // "/" is kept entirely as the first name.
                            if (cardHolderName.contains("/")) {
                                String[] s = cardHolderName.split("/");
                                lastName = s[0];
                                if (s.length > 1) {
                                    if (s[1].matches(".*\\s[A-Za-z]$")) {
                                        firstName = s[1].substring(0, s[1].length() - 2);
                                        mi = s[1].substring(s[1].length() - 1);
                                    } else {
                                        firstName = s[1];
                                    }
                                }
                            } else {
                                firstName = cardHolderName;
                            }
                        }


                    } catch (Exception ex) {
                        throw new RBAException(ex.getMessage());
                    }
                    // The whole card-data string is stored as track 2, and the terminal serial
                    // from the health-status message is stored as the KSN.
                    msrData.setTrack2Data(enc);
                    msrData.setMsrKSN(serialNumber);
                    msrData.setMsrSecureFormat("BlueFin");
                    msrData.setAccountNumber(maskedPan.toString());
                    msrData.setExpirationDate(expDate);
                    msrData.setFirstName(firstName);
                    msrData.setSurName(lastName);
                    msrData.setMiddleInitial(mi);
                    msrData.setServiceCode("1");
                    msrData.setCardType(cardType);
                    readData = true;
                }
                break;
            case "1":
                exception = new RBAException("Bad Read");
                break;
            case "2":
                exception = new RBAException("Canceled");
                break;
            case "3":
                exception = new RBAException("Button Pressed");
                break;
            case "4":
                exception = new RBAException("Cless Card Floor Limit Exceeded");
                break;
            case "5":
                exception = new RBAException("Max Cless Floor Limit Exceeded");
                break;
            case "6":
                exception = new RBAException("Invalid Prompt");
                break;
            case "7":
                exception = new RBAException("Encryption Failed");
                break;
            case "8":
                exception = new RBAException("Bad Key Card");
                break;
            case "9":
                exception = new RBAException("Bad format of 23. message and/or on-demand 23. message not allowed at this time since on-demand already running");
                break;
            case "R":
                exception = new RBAException("At least one specified reader is disabled");
                break;
        }

        if (null != exception) {
            throw exception;
        }
    }

    /**
     * Polls every 100 ms with no time limit. It ends when a result or error is signalled, when
     * destroy nulls commConfig, or with "Card Removed" once a read has started and the card is
     * then pulled.
     */
    private void spinUntilRead() throws RBAException {
        while (false == readData && commConfig != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new RBAException(ex.getMessage());
            }
            if (true == cardReadStarted && true == cardRemoved) {
                throw new RBAException("Card Removed");
            }
        }
    }

    /**
     * At the deadline it attempts a soft reset, ignoring any failure, and returns without a
     * result. The caller must therefore treat null results as a timeout.
     */
    private void spinUntilReadOrTimeout(long timeout) throws RBAException {
        long endTime = System.currentTimeMillis() + timeout;
        while (false == readData) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new RBAException(ex.getMessage());
            }
            if (true == cardReadStarted && true == cardRemoved) {
                throw new RBAException("Card Removed");
            }
            if (System.currentTimeMillis() > endTime) {
                try {
                    softReset();
                } catch (Exception ex) {
                }
                break;
            }
        }
    }

    /**
     * Unlike the read loops, this one aborts on card removal even if cardReadStarted is false.
     */
    private void spinUntilAuthComplete() throws RBAException {
        while (false == emvAuthComplete) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new RBAException(ex.getMessage());
            }
            if (true == cardRemoved) {
                throw new RBAException("Card Removed");
            }
        }
    }

    /**
     * No timeout: it returns only when an M09 message reports the card removed, or throws if the
     * thread is interrupted.
     */
    private void spinUntilCardRemoved() throws RBAException {
        while (false == cardRemoved) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new RBAException(ex.getMessage());
            }
        }
    }

    /**
     * Left-pads with zeros to at least three characters, so "5" becomes "005", "1234" is unchanged
     * and null becomes "000".
     */
    private String padAmount(String transactionAmt) {
        if (transactionAmt == null) {
            transactionAmt = "";
        }
        StringBuilder paddedTransAmt = new StringBuilder();
        int padLen = 3 - transactionAmt.length();
        if (padLen > 0) {
            for (int i = 0; i < padLen; i++) {
                paddedTransAmt.append("0");
            }
        }
        paddedTransAmt.append(transactionAmt);
        transactionAmt = paddedTransAmt.toString();
        return transactionAmt;
    }

    /**
     * Fills emvData from the parsed tags and from the raw tag text starting at tag FF1F, searched
     * first as "TFF1F" and then as "DFF1F". If neither is found, nothing is stored and readData is
     * not set here. Tag 57 supplies the account number as the part before "D", so
     * "4111111111111111D2512..." yields 4111111111111111.
     */
    private void parseOnGuard(String data, String cleanTlv, Map<String, String> tagMap) throws RBAException {
        try {
            int index = data.indexOf("TFF1F");
            if (index == -1) {
                index = data.indexOf("DFF1F");
            }
            if (index > -1) {
                String secureData = data.substring(index);
                String[] secureElements = secureData.split(":");
                emvData.setEmvData(cleanTlv);
                // Element 2 of the split is the type flag plus the data, so dropping the first
                // character removes the flag.
                emvData.setTrack2(secureElements[2].substring(1));

                emvData.setMsrKSN(serialNumber);
                emvData.setMsrSecureFormat("BlueFin");
                String tmpActNum = tagMap.get("57");
                if (tmpActNum.contains("D")) {
                    String[] s = tmpActNum.split("D");
                    tmpActNum = s[0];
                    emvData.setAccountNumber(tmpActNum);
                } else {
                    emvData.setAccountNumber(tagMap.get("57"));
                }
                emvData.setAppLabel(tagMap.get("50"));
                // When tag 5F25 is present, the expiry is taken from tag 5F24. Otherwise it is
                // taken from the digits after "D" in tag 57. Either way, "251231" becomes "1225".
                if (tagMap.containsKey("5F25")) {
                    String expDate = tagMap.get("5F24");

                    if (expDate.length() > 3) {
                        expDate = expDate.substring(2, 4) + expDate.substring(0, 2);
                        emvData.setExpiDate(expDate);
                        emvData.setExpirationDate(expDate);
                    }
                } else if (StringUtils.isNotEmpty(tagMap.get("57"))) {
                    String[] s = tagMap.get("57").split("D");
                    if (null != s && s.length > 1) {
                        String expDate = s[1];
                        if (expDate.length() > 3) {
                            expDate = expDate.substring(2, 4) + expDate.substring(0, 2);
                            emvData.setExpiDate(expDate);
                            emvData.setExpirationDate(expDate);
                        }
                    }
                }
                emvData.setCardholderName(tagMap.get("5F20"));
                readData = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RBAException(ex.getMessage());
        }
    }

    /**
     * Parses text of the form T<tag>:<hex length>:<type flag><data>T<next tag>:... into tagMap and
     * into a clean string of tag, length and data without separators or flags. The "h" flag
     * doubles the length to count hex digits, and "a" data is converted to hex. Example:
     * "T5A:08:h4111111111111111T5F24:03:h251231" gives "5A0841111111111111115F2403251231". The
     * next tag is taken from after the data, skipping its "T".
     */
    private String parseTlv(String raw, Map<String, String> tagMap) throws RBAException {
        try {
            String[] tagDataTmp = raw.split(":");
            String curTag = "";
            char dataTypeFlag;
            int len = 0;
            int state = 0;
            StringBuilder cleanStringBuf = new StringBuilder();
            boolean skipTag = false;

            for (String tmpData : tagDataTmp) {
                switch (state) {
                    case 0:
                        curTag = tmpData.substring(1);//remove leading T
                        cleanStringBuf.append(curTag);
                        state = 1;
                        break;
                    case 1:
                        len = Integer.parseInt(tmpData, 16);
                        if (!"99".equals(curTag) && !skipTag) {
                            cleanStringBuf.append(tmpData);
                        }
                        state = 2;
                        break;
                    case 2:
                        dataTypeFlag = tmpData.charAt(0);
                        if ('h' == dataTypeFlag) {
                            len *= 2;
                        }
                        String tmpTagData = tmpData.substring(1, len + 1);

                        if ('a' == dataTypeFlag) {
                            tmpTagData = asciiToHex(tmpTagData);
                        }
                        // Tag 99 carries PIN data and is kept out of the clean string and the map:
                        // its first 16 characters go to emvData as the PIN and the remainder to
                        // the DUKPT field.
                        if ("99".equals(curTag)) {
                            String pin = tmpData.substring(1, 17);
                            String pinKsn = tmpData.substring(17, len + 1);
                            emvData.setPinCode(pin);
                            emvData.setDukpt(pinKsn);
                        } else if (!skipTag) {
                            cleanStringBuf.append(tmpTagData);
                            tagMap.put(curTag, tmpTagData);
                        }

                        // When no text follows the data, this field is the last one and parsing
                        // returns early.
                        if (tmpData.length() < len + 2) {
                            return cleanStringBuf.toString();
                        }
                        curTag = tmpData.substring(len + 2);
                        // Tag 9F53 and every tag after it, with their lengths and data, are left
                        // out of the clean string and the map until tag 99 appears, which ends the
                        // skipping.
                        if ("9F53".equals(curTag)) {
                            skipTag = true;
                        }
                        if ("99".equals(curTag)) {
                            skipTag = false;
                        } else if (!skipTag) {
                            cleanStringBuf.append(curTag);
                        }

                        state = 1;

                        break;
                }
            }

            return cleanStringBuf.toString();
        } catch (Exception ex) {
            throw new RBAException(ex.getMessage());
        }
    }

    /**
     * Converts each character to hex without zero padding, so "AB" becomes "4142", but a character
     * below 0x10 contributes a single digit.
     */
    public static String asciiToHex(String asciiValue) {
        char[] chars = asciiValue.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            hex.append(Integer.toHexString((int) chars[i]));
        }

        return hex.toString();
    }

    /**
     * Any SDK exception while reading the status is rethrown as RBAException. Every status other
     * than CONNECTED counts as disconnected.
     */
    private boolean isConnected() throws RBAException {
        try {
            RBA_API.ConnectionStatus status = RBA_API.GetConnectionStatus();
            if (RBA_API.ConnectionStatus.CONNECTED != status) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            throw new RBAException(ex.getMessage());
        }
    }

    private void checkConnection() throws RBAException {
        if (false == isConnected()) {
            boolean success = connect();
            if (false == success) {
                throw new RBAException("RBA connect failed");
            }
        }
    }

    /**
     * Clears per-request results and flags. serialNumber, amount, zip, formEntryType, aidFilters,
     * newTendertype, signatureCapture and commConfig keep their values across requests.
     */
    private void reset() {
        msrData = null;
        emvData = null;
        exception = null;
        signatureEncoded = null;
        signaturePoints = null;
        tenderType = null;
        cashBackAmt = null;
        fileWriteSuccess = false;
        pinBlock = null;
        deviceParams = null;
        readData = false;
        cardRemoved = false;
        isEmv = false;
        cardReadStarted = false;
        emvAuthComplete = false;
    }

//---------------------------//Initialization///-----//
    private boolean initRBA() throws Throwable {
        System.out.println("RBA VER " + RBA_API.GetVersion());

        ERROR_ID error = RBA_API.Initialize();

        if (ERROR_ID.RESULT_SUCCESS == error) {
            RBA_API.SetNotifyRbaConnected(this);
            RBA_API.SetNotifyRbaDisconnected(this);
            RBA_API.SetMessageCallBack(this);
            RBA_API.SetTraceOutputFormatOption(RBA_API.LOG_OUTPUT_FORMAT_OPTIONS.LOFO_ADD_DATE);
            RBA_API.SetTraceOutputFormatOption(RBA_API.LOG_OUTPUT_FORMAT_OPTIONS.LOFO_NO_INSTANCE_ID);
            RBA_API.SetTraceOutputFormatOption(RBA_API.LOG_OUTPUT_FORMAT_OPTIONS.LOFO_NO_MODULE_NAME);
            RBA_API.SetTraceOutputFormatOption(RBA_API.LOG_OUTPUT_FORMAT_OPTIONS.LOFO_NO_SEVERITY);
            RBA_API.SetDefaultLogLevel(RBA_API.LOG_LEVEL.LTL_TRACE);
            RBA_API.SetLogCallBack(this);
            return true;
        } else {
            return false;
        }
    }

    private void shutdownRBA() {
        RBA_API.Shutdown();
    }

    /**
     * Builds connection settings for the configured interface type, with fixed serial settings of
     * 115200 baud, 8 data bits, 1 stop bit, no parity and no flow control. An accepted or
     * already-existing connection still counts only once ConnectedCallBack sets connected, within
     * 10 seconds.
     */
    private boolean connect() {

        Comm_Settings commSettings = new Comm_Settings();
        switch (commConfig.getCommType()) {
            case CDC:
                commSettings.Interface_id = 1; // CDC
                commSettings.Com_Port = commConfig.getPort();
                break;
            case HID:
                commSettings.Interface_id = 2; // HID
                break;
            case ETHERNET:
                commSettings.Interface_id = 0; // TCP/IP
                commSettings.Port_Num = commConfig.getPort();
                commSettings.IP_Address = commConfig.getIpAddress();
                break;
        }
        commSettings.AutoDetect = 0;
        commSettings.BaudRate = 115200;
        commSettings.DataBits = 8;
        commSettings.FlowControl = 0;
        commSettings.StopBits = 1;
        commSettings.Parity = 0;

        //Connect
        ERROR_ID error = RBA_API.Connect(commSettings);
        if (ERROR_ID.RESULT_SUCCESS == error || ERROR_ID.RESULT_ERROR_ALREADY_CONNECTED == error) {
            long timeout = System.currentTimeMillis() + 10000;
            connected = false;
            // wait for the connected callback before reporting success
            while (System.currentTimeMillis() < timeout && false == connected) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    //ignore
                }
            }
            return connected;
        }

        return false;
    }

    private void disconnect() {
        RBA_API.Disconnect();
    }

    @Override
    public void ConnectedCallBack() {
        connected = true;
    }

    @Override
    public void DisconnectedCallBack() {
        connected = false;
    }

    /**
     * Receives the SDK's trace lines and forwards each to the debug log and to standard output.
     */
    @Override
    public void Log(String string) {
        LOG.debug(string);
        System.out.println("LOG" + string);
    }

    /**
     * Central dispatcher for every terminal message. Each exception raised while handling one is
     * stored in exception and readData is set, so the thread waiting in a spin loop wakes and
     * rethrows it. Message types not listed are ignored.
     */
    @Override
    public void PinPadMessageCallBack(MESSAGE_ID msgd) {
        try {
            switch (msgd) {
                case M10_HARD_RESET:
                    // A terminal hard reset soft-resets the local side and then reports
                    // "Transaction Canceled" to the waiting caller through the catch block.
                    softReset();
                    throw new RBAException("Transaction Canceled");
                case M87_E2EE_CARD_READ:
                    handleCardRead();
                    break;
                case M20_SIGNATURE:
                    handleSignature();
                    break;
                case M21_NUMERIC_INPUT:
                case M24_FORM_ENTRY:
                    handleFormEntry();
                    break;
                case M27_ALPHA_INPUT:
                    handleFormEntry();
                    break;
                case M31_PIN_ENTRY:
                    handlePinEntry();
                    break;
                case M33_01_EMV_STATUS:
                    String status = RBA_API.GetParam(PARAMETER_ID.P33_01_RES_STATUS);
                    int statusCode = Integer.parseInt(status);
                    // A non-zero EMV status signals failure to the waiting caller, yet the
                    // set-data reply below is still sent.
                    if (statusCode != 0) {
                        exception = new RBAException("RBA EMV init failed");
                        readData = true;
                    }
                    String offlinePin = RBA_API.GetParam(PARAMETER_ID.P33_01_RES_F11_OFFLINE_PIN_ENTERED);
                    if ("P".equals(offlinePin)) {
                        // offline pin entered
                    }
                    String onlinePInRequested = RBA_API.GetParam(PARAMETER_ID.P33_01_RES_F27_ONLINE_PIN_REQUESTED);
                    RBA_API.SetParam(PARAMETER_ID.P33_09_REQ_COMMAND_TYPE, "R");
                    RBA_API.SetParam(PARAMETER_ID.P33_09_REQ_STATUS, "00");
                    RBA_API.SetParam(PARAMETER_ID.P33_09_REQ_EMVH_PACKET_TYPE, "0");
                    RBA_API.SetParam(PARAMETER_ID.P33_09_REQ_EMVH_CURRENT_PACKET_NBR, "0");
                    RBA_API.ProcessMessage(MESSAGE_ID.M33_09_EMV_SET_DATA);
                    break;
                case M33_07_EMV_TERMINAL_CAPABILITIES:
                    msg3307EmvTerminalCapabilites();
                    break;
                case M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE:
                    String status1 = RBA_API.GetParam(PARAMETER_ID.P33_02_RES_STATUS);
                    int statusCode1 = Integer.parseInt(status1);
                    // A failing preparation status is signalled, but the tags are still drained
                    // until an empty string and the payment type and amount are still sent, in
                    // that order.
                    if (statusCode1 != 0) {
                        exception = new RBAException("RBA EMV init failed");
                        readData = true;
                    }
                    int len;
                    String tlv = "";
                    do {
                        String tmp = RBA_API.GetParam(PARAMETER_ID.P33_02_RES_EMV_TAG);
                        tlv = tlv + " " + tmp;
                        len = tmp.length();
                    } while (len > 0);
                    msg04SetPaymentType("0", tenderType, amount);
                    msg13SetAmount(amount, cashBackAmt);
                    break;
                case M33_03_EMV_AUTHORIZATION_REQUEST:
                    handleEmvAuthReq();
                    break;
                case M33_05_EMV_AUTHORIZATION_CONFIRMATION:
                    handleEmvAuthConf();
                    break;
                case M09_SET_ALLOWED_PAYMENT:
                    String cardStatus = RBA_API.GetParam(PARAMETER_ID.P09_RES_CARD_STATUS);
                    // On removal after a read has started, outside signature capture, the terminal
                    // is taken offline. That reset clears both flags, so the following throw is
                    // reached only when setOffline returned early because the terminal was
                    // disconnected.
                    if ("R".equals(cardStatus)) { // Card Removed
                        cardRemoved = true;
                        if (!signatureCapture &&cardReadStarted) {
                            setOffline();
                            if (true == cardReadStarted && true == cardRemoved) {
                                throw new RBAException("Card Removed");
                            }
                        }
                    } else if (!cardReadStarted && "I".equals(cardStatus)) { // Card Inserted
                        softReset();
                        destroy();
                        throw new RBAException("Card Inserted Before Starting Transaction.");
                    } else {
                        cardRemoved = false;
                    }
                    break;
            }
        } catch (Exception ex) {
            LOG.error("PinPadMessageCallback", ex);
            if (ex instanceof RBAException) {
                exception = (RBAException) ex;
            } else {
                exception = new RBAException(ex.getMessage());
            }
            readData = true;
        }
    }

    /**
     * Reads configuration group 0007, index 0029, and writes it only when needed. Enabling writes
     * "1" when the stored value is "0" or could not be read, and disabling writes "0" when the
     * stored value is "1". A write is logged as successful only when the terminal's status is "2".
     */
    private void configureManualEntry(boolean enable) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            java.util.logging.Logger.getLogger(UIADeviceService.class.getName()).log(Level.SEVERE, null, ex);
        }
        String data = null;
        ERROR_ID result = null;
        String value = enable ? "0" : "1";
        String param = enable ? "1" : "0";
        RBA_API.SetParam(PARAMETER_ID.P61_REQ_GROUP_NUM, "0007");
        RBA_API.SetParam(PARAMETER_ID.P61_REQ_INDEX_NUM, "0029");
        if (RBA_API.ProcessMessage(MESSAGE_ID.M61_CONFIGURATION_READ) == ERROR_ID.RESULT_SUCCESS) {
            data = RBA_API.GetParam(PARAMETER_ID.P61_RES_DATA_CONFIG_PARAMETER);
        }
        if (enable && data == null || data.equals(value)) {
            RBA_API.SetParam(PARAMETER_ID.P60_REQ_GROUP_NUM, "0007");
            RBA_API.SetParam(PARAMETER_ID.P60_REQ_INDEX_NUM, "0029");
            RBA_API.SetParam(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM, param);
            result = RBA_API.ProcessMessage(MESSAGE_ID.M60_CONFIGURATION_WRITE);
            if (result == ERROR_ID.RESULT_SUCCESS) {
                String status = RBA_API.GetParam(PARAMETER_ID.P60_RES_STATUS);
                if (status.equals("2")) {
                    LOG.debug("Successfully updated manual entry configuration");
                } else {
                    LOG.debug("Failed to update manual entry configuration");
                }
            } else {
                LOG.debug("Failed to update manual entry configuration");
            }
        }
    }

    @Override
    public String getRxRelation(String endScreen) throws RBAException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getRxYesNo(String displayText, String endScreen) throws RBAException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getRxCounsel(String displayText, String endScreen) throws RBAException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTip(String displayText, String endScreen) throws RBAException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTender(String displayText, String endScreen) throws RBAException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object setCustomScreen(String Screen) throws RBAException {
        return null;
    }

    @Override
    public Map<String, String> getDeviceInfo() throws RBAException {
        reset();
        checkConnection();
        msg08HealthStat();
        return deviceParams;
    }

    @Override
    public Object[] captureRXSignature(String displayText) throws RBAException, UIAException, UICException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void displayText(String toShow) throws RBAException, UIAException, UICException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void clearText() throws RBAException, UIAException, UICException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void disPlayAtText(int startRow, int startColumn, String toShow) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setScreen(DeviceServiceConstants.OnScreenGraphic toShow, String displayText, String headerText, String columnText, int columCount) throws RBAException, UIAException, UICException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object readManualCardData() throws RBAException, UIAException, UICException, IDTechException {
        reset();
        checkConnection();
        configureManualEntry(true);
        Object cardData = null;

        try {
            if (null == serialNumber) {
                msg08HealthStat();
            }

            System.out.println("E2EE Card Read Request Message (87) Message");
            RBA_API.SetParam(PARAMETER_ID.P87_REQ_PROMPT_INDEX, "Enter Card Number");
            RBA_API.SetParam(PARAMETER_ID.P87_REQ_FORM_NAME, "");
            RBA_API.SetParam(PARAMETER_ID.P87_REQ_OPTIONS, "1");
            RBA_API.SetParam(PARAMETER_ID.P87_REQ_ENABLE_DEVICES, "H");

            ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M87_E2EE_CARD_READ);
            if (result != ERROR_ID.RESULT_SUCCESS) {
                throw new RBAException("RBA card read failed");
            }

            spinUntilRead();

            if (null != exception) {
                throw exception;
            }
        } catch (RBAException ex) {
            throw ex;
        }
        cardData = null == msrData ? emvData : msrData;
        configureManualEntry(false);
        return cardData;
    }

    /**
     * Queries terminal variable 394 for the service code. It returns false when the query fails or
     * when EMV is disabled in the configuration.
     */
    private boolean isEMVCardSwiped() {
        RBA_API.SetParam(PARAMETER_ID.P29_REQ_VARIABLE_ID, "394");
        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M29_GET_VARIABLE);
        if (ERROR_ID.RESULT_SUCCESS == result) {
            String serviceCode = RBA_API.GetParam(PARAMETER_ID.P29_RES_VARIABLE_DATA);
            // service codes starting with 2 or 6 identify chip cards
            if (commConfig.getEmvEnabled() && (serviceCode.trim().startsWith("2") || serviceCode.trim().startsWith("6"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies only to track data shorter than 150 characters: keeps the second "B"-separated part,
     * so "abcB123B45" keeps "123". An empty expiry, or one containing "0000", becomes "1230", and
     * an empty first name becomes "GiftCard". Any failure, such as data without "B", returns null.
     */
    private MSRData formatGiftCard(MSRData data) {
        try {

            if (data.getTrack2Data().length() < 150) {
                String[] tempArray = data.getTrack2Data().split("B");
                data.setTrack2Data(tempArray[1]);

                if (!StringUtils.isNotEmpty(data.getExpirationDate())) {
                    data.setExpirationDate("1230");
                }

                if (StringUtils.contains(data.getExpirationDate(), "0000")) {
                    data.setExpirationDate("1230");
                }
                if (!StringUtils.isNotEmpty(data.getFirstName())) {
                    data.setFirstName("GiftCard");
                }
            }
            return data;
        } catch (Exception ex) {
            LOG.debug("formatGiftCard", ex);
            return null;
        }
    }

    @Override
    public void setBackLight() throws RBAException, UIAException, UICException, IDTechException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String promptForZip() throws RBAException {
        reset();
        checkConnection();
        formEntryType = FormEntryType.FORM_ZIP;
        msg27FormEntryRequestZip();
        spinUntilRead();
        if (null != exception) {
            throw exception;
        }
        return zip;
    }

    /**
     * Chosen by each prompt before it sends its request, and read by handleFormEntry on the
     * callback thread to pick which response parameters to parse.
     */
    private enum FormEntryType {

        FORM_CASH_BACK,
        FORM_CASH_BACK_OTHER,
        FORM_ZIP;
    }

    @Override
    public boolean canConnet() {
        boolean result;
        try {
            checkConnection();
            result = true;
        } catch (Exception e) {
            LOG.error("canConnet: ", e);
            result = false;
        }
        return result;
    }

    private String getAid(Map<String, String> tagMap) {
        return tagMap.get("4F");
    }

    /**
     * Looks up the upper-cased AID: an AID mapped to true is classed as credit and one mapped to
     * false as debit.
     */
    private String isCreditAid(String aid) {
        if (aidFilters.get(StringUtils.upperCase(aid))) {
            return "CREDIT";
        } else {
            return "DEBIT";
        }
    }
}
