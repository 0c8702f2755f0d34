/*
 * Implements a JavaPOS magnetic stripe reader service over a USB HID device, which open looks up
 * through hid4java by a fixed vendor and product id. The calls must come in order: open finds the
 * device and sets defaults, claim starts a background read loop, setDeviceEnabled lets that loop
 * read, and release or close stops it. The loop passes each full-size HID report to dataRead,
 * which parses it with UICParser into a map and queues an MSRDataEvent. On later passes, if data
 * events are enabled, fireEvents takes one queued event, copies its map into the card fields and
 * fires it through the EventCallbacks, and the getters then serve those fields. The flags claimed,
 * deviceEnabled and dataEventEnabled, and the event queue, are shared between the caller's threads
 * and the read thread.
 */
package com.pelreria.paylink.device.jpos.uic;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.JposEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;

import org.apache.commons.lang.StringUtils;
import org.hid4java.HidDevice;
import org.hid4java.HidException;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing the constant interfaces JposConst and MSRConst lets codes such as JPOS_E_CLOSED and
 * MSR_TR_1_2 be used without qualification throughout the class.
 */
public class UICMSRService implements MSRService113, JposConst, MSRConst {

    protected boolean opened;
    /**
     * These two flags are volatile because the read thread started by claim polls them on every
     * pass while other threads change them through release and setDeviceEnabled.
     */
    protected volatile boolean claimed, deviceEnabled;
    protected EventCallbacks eventCallbacks;
    protected boolean freezeEvents;
    protected boolean transmitSentinels;
    protected boolean autoDisable, dataEventEnabled;
    protected boolean decodeData, parseDecodeData, deviceAuthenticated;
    protected int errorReportingType;
    /**
     * Holds JPOS_S_CLOSED from the constructor and close, and JPOS_S_IDLE after open; claim and
     * enable leave it unchanged, and getState reports it.
     */
    protected int serviceState = 0;
    protected JposEntry jposEntry;
    protected String checkHealthResult, firstName, middleInitial, suffix, surname;
    protected String title, cardPropertyList, accountNumber, cardType, cardTypeList;
    protected String expirationDate, serviceCode;
    protected int tracksToRead;
    protected byte track1Data[], track1EncryptedData[], track1DiscretionaryData[], track2Data[],
            track2EncryptedData[], track2DiscretionaryData[], track3Data[],
            track3EncryptedData[], track3DiscretionaryData[], track4Data[], track4DiscretionaryData[], additionalSecurityInfo[];
    /**
     * Filled from the TK1_LEN, TK2_LEN and TK3_LEN entries of the parsed map as unsigned values in
     * the range 0 to 255.
     */
    protected int track1EncryptedDataLength, track2EncryptedDataLength, track3EncryptedDataLength;
    protected byte buffer[];
    protected int bufferLength;

    /**
     * Set by open and required by claim; the read loop reads from it, and close closes it.
     */
    protected HidDevice device;
    /**
     * The vendor and product ids that open passes to hid4java to pick the reader among the
     * attached HID devices.
     */
    private static final int VENDOR_ID = 0x6352;
    private static final int PRODUCT_ID = 0x21EB;
    /**
     * Identifies the one read loop that may keep running; a loop whose thread no longer matches
     * this field stops at its next check.
     */
    private volatile Thread readThread;

    /**
     * Holds parsed swipes from dataRead until fireEvents delivers them, oldest first; dataRead and
     * fireEvents reach it through synchronized methods, so both lock this service instance.
     */
    private final Queue<JposEvent> eventQueue = new LinkedList<>();

    private static final Logger LOG = LoggerFactory.getLogger(UICMSRService.class);

    /**
     * Only stores the configuration entry; the service stays closed until open succeeds, and
     * nearly every property method throws JPOS_E_CLOSED before then.
     */
    public UICMSRService(JposEntry entry) {
        LOG.info("UICMSRService");
        serviceState = JPOS_S_CLOSED;
        jposEntry = entry;
    }

    /**
     * Resets every card property to null and every encrypted length to zero, so the getters fall
     * back to empty strings or empty arrays until the next swipe is delivered.
     */
    private void clearCardData() {
        firstName = middleInitial = suffix = surname
                = title = cardPropertyList = accountNumber
                = cardType = cardTypeList = expirationDate
                = serviceCode = null;
        track1Data = track1DiscretionaryData = track1EncryptedData = null;
        track1EncryptedDataLength = 0;
        track2Data = track2DiscretionaryData = track2EncryptedData = null;
        track2EncryptedDataLength = 0;
        track3Data = track3DiscretionaryData = track3EncryptedData = null;
        track3EncryptedDataLength = 0;
        track4Data = track4DiscretionaryData = additionalSecurityInfo = null;
        buffer = null; bufferLength = 0;
    }

    /**
     * Called by the read loop on each pass, at most once every 100 ms, and delivers at most one
     * queued swipe per call; when the queue is empty, poll returns null, the instanceof test
     * fails, and nothing happens.
     */
    private synchronized void fireEvents() {
        if (dataEventEnabled) {
            JposEvent event = eventQueue.poll();
            if (event instanceof MSRDataEvent) {
                MSRDataEvent md = (MSRDataEvent) event;

                // Clearing first means that fields this method never sets from the map, such as
                // title, suffix, serviceCode and the discretionary data, read as empty after each
                // swipe instead of keeping values from an older card.
                clearCardData();
                accountNumber = (String) md.getParsedData().get("ACCT_NUM");
                track1Data = (byte[]) md.getParsedData().get("TK1_MASK");
                track2Data = (byte[]) md.getParsedData().get("TK2_MASK");
                track3Data = (byte[]) md.getParsedData().get("TK3_MASK");
                track1EncryptedData = (byte[]) md.getParsedData().get("TK1_ENC");
                track2EncryptedData = (byte[]) md.getParsedData().get("TK2_ENC");
                track3EncryptedData = (byte[]) md.getParsedData().get("TK3_ENC");
                // The map value is unboxed to a byte and masked to undo sign extension; for
                // example, a stored byte of -56 (bit pattern 0xC8) gives 200 rather than -56.
                track1EncryptedDataLength = (byte) md.getParsedData().get("TK1_LEN") & 0xFF;
                track2EncryptedDataLength = (byte) md.getParsedData().get("TK2_LEN") & 0xFF;
                track3EncryptedDataLength = (byte) md.getParsedData().get("TK3_LEN") & 0xFF;
                additionalSecurityInfo = (byte[]) md.getParsedData().get("DUKPT");
                expirationDate = (String) md.getParsedData().get("EXP");
                firstName = (String) md.getParsedData().get("FIRST");
                middleInitial = (String) md.getParsedData().get("MI");
                surname = (String) md.getParsedData().get("LAST");
                // Each delivered swipe is recorded as carrying tracks 1 and 2, whatever
                // tracksToRead held before.
                tracksToRead = MSR_TR_1_2;

                // Cleared before each event fires, as JavaPOS requires, so the application must re-enable
                // data events to receive the next swipe; later swipes wait in the queue meanwhile.
                dataEventEnabled = false;
                // fire event
                eventCallbacks.fireDataEvent((DataEvent) event);
            }
        }
    }

    /**
     * Runs on the read thread with a full HID report, and turns it into a queued event without
     * delivering it; delivery waits for fireEvents and the application's dataEventEnabled flag.
     */
    private synchronized void dataRead(byte[] data, int len) throws JposException {
        Map<String, Object> p = null;
        try {
            p = UICParser.parseMSR213E(data, len);
        } catch (Exception ex) {
            LOG.error("UICMSR dataRead error", ex);
        }
        // A parse failure is logged above and leaves p null, so a bad report is dropped without
        // queuing an event or changing the device state.
        if (p == null) return;
        DataEvent event = new MSRDataEvent(this, p);
        eventQueue.add(event);
        // With autoDisable set, the first good swipe turns the device off, so the read loop stops
        // reading until the application enables it again; fireEvents still delivers what is
        // already queued.
        if (autoDisable)
            setDeviceEnabled(false);
    }

    @Override
    public boolean getCapTransmitSentinels() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (true);
    }

    @Override
    public byte[] getTrack4Data() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        // A fresh empty array takes the place of null here, and otherwise the stored array is
        // returned; the other track and security getters below use the same pattern, and the
        // string getters use an empty string in the same way.
        return (track4Data == null) ? new byte[0] : track4Data;
    }

    @Override
    public boolean getTransmitSentinels() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (transmitSentinels);
    }

    @Override
    public void setTransmitSentinels(boolean transmit) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        transmitSentinels = transmit;
    }

    @Override
    public int getCapPowerReporting() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        // Power reporting is not supported: the capability is JPOS_PR_NONE, notification always
        // reads as disabled, and the state is always unknown.
        return (JPOS_PR_NONE);
    }

    @Override
    public int getPowerNotify() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (JPOS_PN_DISABLED);
    }

    @Override
    public void setPowerNotify(int powerNotify) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        // Only a request to enable notification is refused; any other value is accepted without
        // effect.
        if (powerNotify == JPOS_PN_ENABLED) throw new JposException(JPOS_E_ILLEGAL, "No capbility to report power state");
    }

    @Override
    public int getPowerState() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (JPOS_PS_UNKNOWN);
    }

    @Override
    public boolean getCapISO() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (true);
    }

    @Override
    public boolean getCapJISOne() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (false);
    }

    @Override
    public boolean getCapJISTwo() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (false);
    }

    @Override
    public String getAccountNumber() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (accountNumber);
    }

    @Override
    public boolean getAutoDisable() throws JposException {
        LOG.debug("get auto disable");
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (autoDisable);
    }

    @Override
    public void setAutoDisable(boolean disable) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        autoDisable = disable;
    }

    @Override
    public int getDataCount() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        // Counts swipes that have been queued but not yet delivered by fireEvents.
        return (eventQueue.size());
    }

    @Override
    public boolean getDataEventEnabled() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (dataEventEnabled);
    }

    @Override
    public void setDataEventEnabled(boolean enabled) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        // fireEvents clears this flag each time it fires an event, so the application sets it
        // again here to receive the next queued swipe.
        dataEventEnabled = enabled;
    }

    @Override
    public boolean getDecodeData() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (decodeData);
    }

    @Override
    public void setDecodeData(boolean decode) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        decodeData = decode;
    }

    @Override
    public int getErrorReportingType() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (errorReportingType);
    }

    @Override
    public void setErrorReportingType(int type) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        // Accepts only the track and card reporting types and keeps the previous value when it
        // throws JPOS_E_ILLEGAL for anything else.
        switch (type) {
            case MSR_ERT_TRACK:
                errorReportingType = MSR_ERT_TRACK;
                break;
            case MSR_ERT_CARD:
                errorReportingType = MSR_ERT_CARD;
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL, "Illegal error report type: " + type);
        }
    }

    @Override
    public String getExpirationDate() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        // A null field reads as an empty string; the other name, code and title getters follow the
        // same rule.
        return (expirationDate == null) ? "" : expirationDate;
    }

    @Override
    public String getFirstName() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (firstName == null) ? "" : firstName;
    }

    @Override
    public String getMiddleInitial() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (middleInitial == null) ? "" : middleInitial;
    }

    @Override
    public boolean getParseDecodeData() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (parseDecodeData);
    }

    @Override
    public void setParseDecodeData(boolean parseDecodeData) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        // Parsing depends on decoding, so turning parsing on also turns decoding on, while turning
        // it off leaves decodeData as it was.
        if (parseDecodeData)
            setDecodeData(true);
        this.parseDecodeData = parseDecodeData;
    }

    @Override
    public String getServiceCode() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (serviceCode == null) ? "" : serviceCode;
    }

    @Override
    public String getSuffix() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (suffix == null) ? "" : suffix;
    }

    @Override
    public String getSurname() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (surname == null) ? "" : surname;
    }

    @Override
    public String getTitle() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (title == null) ? "" : title;
    }

    @Override
    public byte[] getTrack1Data() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (track1Data == null) ? new byte[0] : track1Data;
    }

    @Override
    public byte[] getTrack1DiscretionaryData() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (track1DiscretionaryData == null) ? new byte[0] : track1DiscretionaryData;
    }

    @Override
    public byte[] getTrack2Data() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (track2Data == null) ? new byte[0] : track2Data;
    }

    @Override
    public byte[] getTrack2DiscretionaryData() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (track2DiscretionaryData == null) ? new byte[0] : track2DiscretionaryData;
    }

    @Override
    public byte[] getTrack3Data() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (track3Data == null) ? new byte[0] : track3Data;
    }

    @Override
    public int getTracksToRead() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return MSR_TR_1_2;
    }

    @Override
    public void setTracksToRead(int tracks) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        // Accepts any value from MSR_TR_1 to MSR_TR_1_2_3_4, which in JavaPOS covers each track
        // bitmask from 1 to 15; for example 3 (tracks 1 and 2) is accepted, while 0 or 16 throws
        // JPOS_E_ILLEGAL.
        if (tracks >= MSR_TR_1 && tracks <= MSR_TR_1_2_3_4)
            tracksToRead = tracks;
        else
            throw new JposException(JPOS_E_ILLEGAL, "Illegal value to set tracks to read");
    }

    @Override
    public void clearInput() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        // Discards the buffer and every swipe still waiting in the queue; card properties from an
        // already delivered swipe are kept.
        buffer = null; bufferLength = 0;
        eventQueue.clear();
    }

    @Override
    public String getCheckHealthText() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (checkHealthResult);
    }

    @Override
    public boolean getClaimed() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (claimed);
    }

    @Override
    public boolean getDeviceEnabled() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return deviceEnabled;
    }

    @Override
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        // Enabling requires a claim, but disabling is allowed at any time, which lets release and
        // autoDisable switch the device off; the read loop checks this flag before each read.
        if (!claimed && deviceEnabled)
            throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
        this.deviceEnabled = deviceEnabled;
    }

    @Override
    public String getDeviceServiceDescription() throws JposException {
        // These description and name getters return constants and work even before open.
        return "UIC MSR213E DeviceService";
    }

    @Override
    public int getDeviceServiceVersion() throws JposException {
        return 1013000;
    }

    @Override
    public boolean getFreezeEvents() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (freezeEvents);
    }

    @Override
    public void setFreezeEvents(boolean freeze) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        freezeEvents = freeze;
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        return "UIC MSR213E";
    }

    @Override
    public String getPhysicalDeviceName() throws JposException {
        return "UIC MSR213E";
    }

    @Override
    public void claim(int timeout) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        // Requires an open service with a device from open and no existing claim, so a second
        // claim without a release throws JPOS_E_CLAIMED.
        if (claimed) throw new JposException(JPOS_E_CLAIMED, "Server already claimed");
        if (device == null) throw new JposException(JPOS_E_FAILURE, "Device not connected");

        // Set before the thread starts, so the loop condition is already true when the new thread
        // checks it for the first time.
        claimed = true;

        // event read loop ... 100 ms time slice
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sized to the report length that the loop accepts below.
                byte inData[] = new byte[1016];
                int len;
                // The loop ends when release clears claimed, or when a later claim installs a
                // different thread in readThread.
                while (claimed && readThread == Thread.currentThread()) {
                    if (deviceEnabled) {
                        try {
                            // Blocks for up to 15000 ms waiting for a report, so stopping the loop
                            // can take that long while a read is in progress.
                            len = device.read(inData, 15000);
                            // Only reports of exactly 1016 bytes reach the parser; any other
                            // count, such as a read that timed out, is ignored.
                            if (len == 1016)
                                dataRead(inData, len);
                        } catch (JposException e) {
                            LOG.error("UIC MSR213E read loop error", e);
                            // dataRead can only throw here through setDeviceEnabled, for example
                            // after the service has closed, and the loop then stops for good until
                            // the next claim.
                            return;
                        }
                    }
                    // Runs whether or not the device is enabled, so swipes queued before
                    // autoDisable turned the device off can still be delivered.
                    fireEvents();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        });
        // readThread is set before start; otherwise the new thread could see an old or null value
        // on its first check and exit at once.
        readThread = t;
        t.start();
    }

    @Override
    public void close() throws JposException {
        // Closing a service that is not open does nothing, so close can be called more than once.
        if (!opened) return;
        // Releasing first stops and joins the read loop before the HID device it reads from is
        // closed.
        if (claimed) release();
        if (device != null) {
            try {
                device.close();
            } catch (Exception ex) {
                LOG.error("Error closing device", ex);
                // When closing the device fails, the method throws before the flags below are
                // reset, so the service still reports itself as open and claimed stays false.
                throw new JposException(JposConst.JPOS_E_NOHARDWARE, "Error closing device.");
            }
        }
        serviceState = JPOS_S_CLOSED;
        claimed = false;
        opened = false;
        System.gc();
    }

    @Override
    public void checkHealth(int level) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        // Performs no check on the hardware; it only records a success text for
        // getCheckHealthText, at any level.
        checkHealthResult = "Check health success";
    }

    /**
     * Ignores every command and leaves data and obj unchanged.
     */
    @Override
    public void directIO(int command, int[] data, Object obj) throws JposException {
    }

    @Override
    public void open(String logicalName, EventCallbacks callbacks) throws JposException
    {
        LOG.debug("open(" + logicalName + ", " + callbacks.toString() + ")");
        // A second open on an open service returns silently and keeps the existing device and
        // callbacks.
        if (opened) return;

        try{
            HidServices services = HidManager.getHidServices();
            // With the two sleeps, open blocks for at least 4 seconds even when the device is
            // found at once.
            Thread.sleep(2000);
            // Passing null as the serial number matches any device with these ids, so the first
            // match is used.
            device = services.getHidDevice(VENDOR_ID, PRODUCT_ID, null);
            Thread.sleep(2000);
        } catch (HidException | InterruptedException ex) {
            LOG.error("Error getting device", ex);
            throw new JposException(JPOS_E_NOHARDWARE,  "The device failed to respond, check connection.");
        }

        // No matching device leaves device null and open fails with JPOS_E_NOHARDWARE, keeping the
        // service closed.
        if(device == null){
            LOG.error("Device is null");
            throw new JposException(JPOS_E_NOHARDWARE,  "The device failed to respond, check connection.");
        }
        eventCallbacks = callbacks;
        // Each successful open restores these defaults, so settings from an earlier session do not
        // carry over.
        freezeEvents = dataEventEnabled = deviceEnabled
                = deviceAuthenticated = transmitSentinels = false;
        tracksToRead = MSR_TR_1_2_3;
        decodeData = parseDecodeData = true;
        cardTypeList = "BANK,AAMVA";
        serviceState = JPOS_S_IDLE;
        claimed = false;
        // opened becomes true only after every step above succeeds, so a failed open leaves the
        // service closed.
        opened = true;
    }

    @Override
    public void release() throws JposException {
        if (!opened) return;
        // Release on a closed service is a no-op, but on an open one it needs a claim and
        // otherwise throws JPOS_E_NOTCLAIMED.
        if (!claimed) throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
        // Disabling first keeps the loop from starting another 15000 ms read while it is stopping.
        if (deviceEnabled) setDeviceEnabled(false);
        // Clearing claimed is what makes the read loop leave its while condition.
        claimed = false;
        Thread t = readThread;
        // When release runs on the read thread itself, for example from a handler called by
        // fireEvents, joining would wait on itself forever, so the join is skipped.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        // The queue is cleared after the join, so the loop cannot add a swipe after it is emptied.
        eventQueue.clear();
    }

    @Override
    public void deleteInstance() throws JposException {
        // nothing to clean up
    }

    @Override
    public String getCapCardAuthentication() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return "";
    }

    /**
     * These capability values are constants and, unlike most getters, do not require the service
     * to be open.
     */
    @Override
    public int getCapDataEncryption() throws JposException {
        return 3;
    }

    @Override
    public int getCapDeviceAuthentication() throws JposException {
        return 1;
    }

    @Override
    public boolean getCapTrackDataMasking() throws JposException {
        return true;
    }

    @Override
    public byte[] getAdditionalSecurityInformation() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return additionalSecurityInfo == null ? new byte[0] : additionalSecurityInfo;
    }

    @Override
    public byte[] getCardAuthenticationData() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        // Card authentication is not offered: the data is null and its length is 0.
        return null;
    }

    @Override
    public int getCardAuthenticationDataLength() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return 0;
    }

    @Override
    public String getCardPropertyList() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        // Rebuilt on each call from the current fields as space-separated names matching those
        // accepted by retrieveCardProperty; for example, a swipe with only an account number and a
        // surname gives "AccountNumber Surname ", and the result is empty when parseDecodeData is
        // off.
        cardPropertyList = "";
        if (parseDecodeData){
            if (StringUtils.isNotBlank(accountNumber))
                cardPropertyList += "AccountNumber ";
            if (StringUtils.isNotBlank(firstName))
                cardPropertyList += "FirstName ";
            if (StringUtils.isNotBlank(middleInitial))
                cardPropertyList += "MiddleInitial ";
            if (StringUtils.isNotBlank(surname))
                cardPropertyList += "Surname ";
            if (StringUtils.isNotBlank(title))
                cardPropertyList += "Title ";
            if (StringUtils.isNotBlank(suffix))
                cardPropertyList += "Suffix ";
            if (StringUtils.isNotBlank(serviceCode))
                cardPropertyList += "ServiceCode ";
            if (StringUtils.isNotBlank(expirationDate))
                cardPropertyList += "ExpirationDate";
        }

        return cardPropertyList;
    }

    @Override
    public String getCardType() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        // Maps the stored type to a JavaPOS category: "AAMVA" stays "AAMVA", "_ISO/ABA" and "_ISO"
        // become "BANK", and anything else, including null, gives an empty string.
        if ("AAMVA".equals(cardType)) return "AAMVA";
        if ("_ISO/ABA".equals(cardType) || "_ISO".equals(cardType)) return "BANK";
        return "";
    }

    @Override
    public String getCardTypeList() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (cardTypeList == null) ? "" : cardTypeList;
    }

    @Override
    public int getDataEncryptionAlgorithm() throws JposException {
        return 2;
    }

    @Override
    public void setDataEncryptionAlgorithm(int algorithm) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");
    }

    @Override
    public boolean getDeviceAuthenticated() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        // The checks run in the order open, claimed, enabled, so a closed service reports
        // JPOS_E_CLOSED even if it was never claimed.
        if (!claimed) throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
        if (!deviceEnabled) throw new JposException(JPOS_E_ILLEGAL, "Server has not deviceEnabled");
        return (deviceAuthenticated);
    }

    @Override
    public int getDeviceAuthenticationProtocol() throws JposException {
        return 1;
    }

    @Override
    public byte[] getTrack1EncryptedData() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (track1EncryptedData == null) ? new byte[0] : track1EncryptedData;
    }

    @Override
    public int getTrack1EncryptedDataLength() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        // Returns the value fireEvents took from the TK1_LEN entry, or 0 after clearCardData; the
        // track 2 and 3 lengths below behave the same way.
        return track1EncryptedDataLength;
    }

    @Override
    public byte[] getTrack2EncryptedData() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (track2EncryptedData == null) ? new byte[0] : track2EncryptedData;
    }

    @Override
    public int getTrack2EncryptedDataLength() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return track2EncryptedDataLength;
    }

    @Override
    public byte[] getTrack3EncryptedData() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return (track3EncryptedData == null) ? new byte[0] : track3EncryptedData;
    }

    @Override
    public int getTrack3EncryptedDataLength() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        return track3EncryptedDataLength;
    }

    /**
     * Track 4 encrypted data is never filled; these two getters return empty values without the
     * open check.
     */
    @Override
    public byte[] getTrack4EncryptedData() throws JposException {
        return new byte[0];
    }

    @Override
    public int getTrack4EncryptedDataLength() throws JposException {
        return 0;
    }

    /**
     * Writing cards is not supported: the write card type accessors throw JPOS_E_ILLEGAL, while
     * writeTracks throws JPOS_E_FAILURE.
     */
    @Override
    public String getWriteCardType() throws JposException {
        throw new JposException(JPOS_E_ILLEGAL);
    }

    @Override
    public void setWriteCardType(String type) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL);
    }

    @Override
    public void authenticateDevice(byte[] data) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");
    }

    @Override
    public void deauthenticateDevice(byte[] data) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");
    }

    /**
     * Writes the result into value[0], so the caller must pass an array with at least one slot;
     * unlike the property getters, this needs a claim, an unknown name gives an empty string, and
     * a known name whose field is unset gives null.
     */
    @Override
    public void retrieveCardProperty(String name, String[] value) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
        if (!claimed) throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
        if ("AccountNumber".equals(name))
            value[0] = accountNumber;
        else if ("FirstName".equals(name))
            value[0] = firstName;
        else if ("MiddleInitial".equals(name))
            value[0] = middleInitial;
        else if ("Surname".equals(name))
            value[0] = surname;
        else if ("Title".equals(name))
            value[0] = title;
        else if ("Suffix".equals(name))
            value[0] = suffix;
        else if ("ServiceCode".equals(name))
            value[0] = serviceCode;
        else if ("ExpirationDate".equals(name))
            value[0] = expirationDate;
        else
            value[0] = "";
    }

    @Override
    public void retrieveDeviceAuthenticationData(byte[] data) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");
    }

    @Override
    public void updateKey(String keyName, String value) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");
    }

    @Override
    public int getCapWritableTracks() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return 0;
    }

    @Override
    public int getEncodingMaxLength() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return 0;
    }

    @Override
    public int getTracksToWrite() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return 0;
    }

    @Override
    public void setTracksToWrite(int tracks) throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        throw new JposException(JPOS_E_ILLEGAL);
    }

    @Override
    public void clearInputProperties() throws JposException {
        // Only checks that the service is open; the card properties set by fireEvents stay as they
        // are.
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Server closed");
    }

    @Override
    public void writeTracks(byte[][] tracks, int count) throws JposException {
        // Unlike the write card type accessors, this rejects the call with JPOS_E_FAILURE and does
        // not check whether the service is open.
        throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (false);
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (false);
    }

    @Override
    public void compareFirmwareVersion(String fileName, int[] result) throws JposException {
        throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
    }

    @Override
    public void updateFirmware(String fileName) throws JposException {
        throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (false);
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        if (!opened) throw new JposException(JPOS_E_CLOSED, "Service closed");
        return (false);
    }

    /**
     * The statistics capabilities above are both false, and each statistics method throws
     * JPOS_E_FAILURE.
     */
    @Override
    public void resetStatistics(String statistics) throws JposException {
        throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
    }

    @Override
    public void retrieveStatistics(String[] statistics) throws JposException {
        throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
    }

    @Override
    public void updateStatistics(String statistics) throws JposException {
        throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
    }

    /**
     * This overload throws an unchecked UnsupportedOperationException rather than a JposException,
     * so a caller that catches only JposException will not catch it.
     */
    @Override
    public void retrieveDeviceAuthenticationData(byte[][] data) throws JposException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getState() throws JposException {
        // Readable in any state, including before open, as the value kept in serviceState.
        return serviceState;
    }

}
