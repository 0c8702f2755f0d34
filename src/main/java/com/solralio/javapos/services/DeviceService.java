package com.solralio.javapos.services;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.devices.SerialDevice;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Base of the library's JavaPOS services: open, claim, enable, release and close with their
 * checks, the event queue and the thread that delivers it (honouring FreezeEvents and
 * DataEventEnabled), and the device I/O over the shared {@link SerialDevice}. A subclass sets the
 * descriptions, its listener ID and its event handler.
 */
public abstract class DeviceService implements BaseService, JposServiceInstance {

    /**
     * The levels are ordered: okToProceed checks every level up to the one it is given.
     */
    public static final int CHKLVL_OPENED = 0;
    public static final int CHKLVL_CLAIMED = 1;
    public static final int CHKLVL_ENABLED = 2;

    /** How long a command waits for the device's reply, in ms. */
    protected static final long RESPONSE_TIMEOUT = 5000;

    protected String m_method = "DeviceService";
    /** Names the service on the device: the MSR is 0, the form 1. */
    protected int m_nListenerID = 0;
    protected String m_deviceServiceDescription = "";
    protected String m_physicalDeviceDescription = "";
    protected String m_physicalDeviceName = "";
    protected int m_deviceServiceVersion = 0;
    protected DeviceEventHandler m_eventHandler = null;
    /** The service's registry entry, set by {@link ServiceInstanceFactory} before open. */
    protected JposEntry m_jposEntry = null;
    protected boolean m_bAutoDisable = false;
    protected int m_nDataCount = 0;
    protected boolean m_bDataEventEnabled = false;
    /**
     * When true (the JavaPOS rule) DataEventEnabled turns false as each event is delivered; a
     * service whose events follow one another on one screen clears it.
     */
    protected boolean m_bDataEventAutoReset = true;
    protected boolean m_bDeviceEnabled = false;
    protected boolean m_bLinkDisconnected = false;
    protected boolean m_bJposErrContinueInput = false;
    protected int m_nState = JposConst.JPOS_S_CLOSED;
    /** How many services use the device, counted at open. */
    protected int m_nNoOfSOs = 0;
    protected EventCallbacks m_coCallback = null;
    protected EventThread m_eventThread = null;
    /**
     * responseReceived signals this event from the device's reader thread.
     */
    protected final WaitEvent m_waitResponseEvent = new WaitEvent();
    protected SerialDevice m_deviceState = null;

    private boolean m_bClaimed = false;
    private boolean m_bFreezeEvents = false;
    private String m_strCheckHealthText = "";
    private final Queue<RouterMessage> m_eventQueue = new ConcurrentLinkedQueue<RouterMessage>();
    /**
     * The reader thread writes the response and the waiting thread reads it.
     */
    private volatile RouterMessage m_response = null;

    public void open(String strLogicalName, EventCallbacks coCallback) throws JposException {
        // Only a closed service opens. If SerialDevice.open throws, the state stays closed and
        // nothing else has changed.
        if (m_nState != JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, strLogicalName + " is already open.");
        }
        // m_jposEntry, m_nListenerID and m_eventHandler must be set by now. The handler can
        // receive device messages from this point on.
        m_deviceState = SerialDevice.open(m_jposEntry, m_nListenerID, m_eventHandler);
        // The count includes this service: 1 for the first on a port, 2 when a second joins. It is
        // not updated later.
        m_nNoOfSOs = m_deviceState.getServiceCount();
        m_coCallback = coCallback;
        // Each open gets a new event thread, because a finished thread cannot be restarted.
        m_eventThread = new EventThread();
        m_eventThread.start();
        m_nState = JposConst.JPOS_S_IDLE;
        VFLog.log(m_method, 4, strLogicalName + " opened.");
    }

    public void close() throws JposException {
        okToProceed(CHKLVL_OPENED);
        if (m_bClaimed) {
            release();
        }
        // Delivery stops, and events still queued are dropped rather than delivered.
        m_eventThread.shutdown();
        m_eventQueue.clear();
        // The port closes here when this was its last service.
        m_deviceState.close(m_nListenerID);
        m_nState = JposConst.JPOS_S_CLOSED;
    }

    public void claim(int nTimeout) throws JposException {
        okToProceed(CHKLVL_OPENED);
        // The timeout is not used, and nothing stops the other service on the device from also
        // being claimed.
        m_bClaimed = true;
    }

    public void release() throws JposException {
        okToProceed(CHKLVL_CLAIMED);
        // Releasing also disables the service.
        m_bDeviceEnabled = false;
        m_deviceState.releaseActiveListener(m_nListenerID);
        m_bClaimed = false;
    }

    public boolean getClaimed() throws JposException {
        return m_bClaimed;
    }

    public boolean getDeviceEnabled() throws JposException {
        return m_bDeviceEnabled;
    }

    public void setDeviceEnabled(boolean bDeviceEnabled) throws JposException {
        okToProceed(CHKLVL_CLAIMED);
        // Enabling sends nothing to the device.
        m_bDeviceEnabled = bDeviceEnabled;
        if (!bDeviceEnabled) {
            m_deviceState.releaseActiveListener(m_nListenerID);
        }
    }

    /** Throws unless the service is open, and at the higher levels claimed, and enabled. */
    public void okToProceed(int nLevel) throws JposException {
        if (m_nState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, m_deviceServiceDescription + " is not open.");
        }
        if (nLevel >= CHKLVL_CLAIMED && !m_bClaimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, m_deviceServiceDescription + " is not claimed.");
        }
        if (nLevel >= CHKLVL_ENABLED && !m_bDeviceEnabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED, m_deviceServiceDescription + " is not enabled.");
        }
    }

    /** Disarms the card reader: Q1x arms it for the tracks of x, so Q10 reads no track. */
    public void clearMSRRequest() throws JposException {
        // This needs only an open service, not a claimed one.
        sendDeviceCommand("Q10");
    }

    /** Queues a message for the event thread, which hands it to the handler's FireDataEvent. */
    public boolean updateEventQueue(RouterMessage message) {
        // This is called from the reader thread. The queue is concurrent, and setEvent takes the
        // event thread's lock. EventThread ignores the value passed; any call wakes it.
        m_eventQueue.add(message);
        m_eventThread.setEvent(401);
        return true;
    }

    public void sendDeviceCommand(String strCommand) throws JposException {
        okToProceed(CHKLVL_OPENED);
        try {
            m_deviceState.send(strCommand);
        } catch (IOException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Could not write to the device.", e);
        }
    }

    /**
     * Sends a command and waits for the device's reply to it (the reply whose code begins with
     * the command's first four characters). One command waits at a time on a device.
     */
    public RouterMessage sendAndWaitForResponse(String strCommand) throws JposException {
        // The device's lock is held for up to RESPONSE_TIMEOUT. Both services share it through one
        // SerialDevice, so their other commands and sends wait meanwhile.
        synchronized (m_deviceState) {
            // The reply slot is cleared and the wait armed before sending. A reply that arrives
            // before waitEvent still leaves the event set, and waitEvent then returns at once.
            m_waitResponseEvent.reset();
            m_response = null;
            m_deviceState.expectResponse(this, strCommand);
            try {
                sendDeviceCommand(strCommand);
                m_waitResponseEvent.waitEvent(RESPONSE_TIMEOUT);
            } finally {
                // The wait is always disarmed, even when the send fails, so a late reply goes to
                // the handlers.
                m_deviceState.expectResponse(null, null);
            }
            // A timeout and an interrupt both leave m_response null and are reported as no answer.
            if (m_response == null) {
                throw new JposException(JposConst.JPOS_E_TIMEOUT, "The device did not answer "
                        + Ascii.FormatBinaryData(strCommand.getBytes()));
            }
            return m_response;
        }
    }

    /** Takes the reply a command waits for. */
    public void responseReceived(RouterMessage message) {
        m_response = message;
        // The event is set after the response is stored, so the waiter finds the reply when it
        // wakes.
        m_waitResponseEvent.setEvent(403);
    }

    /** The field at index of a device message, fields being separated by FS; "" past the end. */
    public static String replyField(RouterMessage message, int index) {
        // Limit -1 keeps trailing empty fields: "X<FS>0<FS>" gives "X", "0" and "". Field 0 holds
        // the reply code.
        String[] fields = new String((byte[]) message.getValue("BINARYDATA")).split(String.valueOf(Ascii.FS), -1);
        return index < fields.length ? fields[index] : "";
    }

    /**
     * Sends the health check command and waits for the device's status (0 = good); the result
     * goes to CheckHealthText.
     */
    public void checkHealth(String strCommand, boolean bInteractive) throws JposException {
        okToProceed(CHKLVL_ENABLED);
        String strKind = bInteractive ? "Interactive HCheck: " : "Internal HCheck: ";
        try {
            // A reply with no field 1 gives "", which is reported as failed.
            String strStatus = replyField(sendAndWaitForResponse(strCommand), 1);
            m_strCheckHealthText = strKind + ("0".equals(strStatus) ? "Successful" : "Failed, status " + strStatus);
        } catch (JposException e) {
            // The failure text is kept in CheckHealthText before the exception is rethrown.
            m_strCheckHealthText = strKind + e.getMessage();
            throw e;
        }
    }

    /** Sends the object's text (control characters in bracketed form) to the device. */
    public void directIO(int nCommand, int[] nData, Object oObject) throws JposException {
        okToProceed(CHKLVL_CLAIMED);
        // oObject must be a String; nCommand and nData are not used.
        sendDeviceCommand(Ascii.UnBracket((String) oObject));
    }

    public String getCheckHealthText() throws JposException {
        return m_strCheckHealthText;
    }

    public int getState() throws JposException {
        return m_nState;
    }

    public boolean getFreezeEvents() throws JposException {
        return m_bFreezeEvents;
    }

    public void setFreezeEvents(boolean bFreezeEvents) throws JposException {
        okToProceed(CHKLVL_OPENED);
        m_bFreezeEvents = bFreezeEvents;
        m_eventThread.setEvent(401);
    }

    public String getDeviceServiceDescription() throws JposException {
        return m_deviceServiceDescription;
    }

    public int getDeviceServiceVersion() throws JposException {
        return m_deviceServiceVersion;
    }

    public String getPhysicalDeviceDescription() throws JposException {
        return m_physicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException {
        return m_physicalDeviceName;
    }

    public int getCapPowerReporting() throws JposException {
        return JposConst.JPOS_PR_NONE;
    }

    public int getPowerNotify() throws JposException {
        return JposConst.JPOS_PN_DISABLED;
    }

    public void setPowerNotify(int nPowerNotify) throws JposException {
        if (nPowerNotify != JposConst.JPOS_PN_DISABLED) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not report power.");
        }
    }

    public int getPowerState() throws JposException {
        return JposConst.JPOS_PS_UNKNOWN;
    }

    public boolean getCapStatisticsReporting() throws JposException {
        return false;
    }

    public boolean getCapUpdateStatistics() throws JposException {
        return false;
    }

    public void resetStatistics(String strStatistics) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " keeps no statistics.");
    }

    public void retrieveStatistics(String[] strStatistics) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " keeps no statistics.");
    }

    public void updateStatistics(String strStatistics) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " keeps no statistics.");
    }

    public boolean getCapCompareFirmwareVersion() throws JposException {
        return false;
    }

    public boolean getCapUpdateFirmware() throws JposException {
        return false;
    }

    public void compareFirmwareVersion(String strFirmwareFileName, int[] nResult) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not compare firmware.");
    }

    public void updateFirmware(String strFirmwareFileName) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not update firmware.");
    }

    public void deleteInstance() throws JposException {
    }

    /** A signal a thread can wait on; setEvent wakes it. */
    protected static class WaitEvent {
        /**
         * 0 means not set; any other value counts as set.
         */
        private int m_nEvent = 0;

        public synchronized void setEvent(int nEvent) {
            m_nEvent = nEvent;
            notifyAll();
        }

        /**
         * Clearing the event lets an event left over from an earlier command not end the next wait
         * at once.
         */
        synchronized void reset() {
            m_nEvent = 0;
        }

        /** Waits until the event is set or the time is up, and returns the event (0 if none). */
        synchronized int waitEvent(long timeout) {
            // All waits count against one deadline, so spurious wakeups do not restart the time.
            // Math.max(1, ...) avoids wait(0), which would wait without limit.
            long end = System.currentTimeMillis() + timeout;
            try {
                while (m_nEvent == 0 && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and whatever is set is returned (0 if nothing).
                Thread.currentThread().interrupt();
            }
            return m_nEvent;
        }
    }

    /** Delivers the queued events each time setEvent wakes it, while events are neither frozen nor disabled. */
    protected class EventThread extends Thread {
        /**
         * Several setEvent calls fold into one pass, and each pass drains the whole queue, so no
         * queued event is missed.
         */
        private boolean m_bSignalled = false;
        private boolean m_bRunning = true;

        EventThread() {
            super(m_method + " events");
            setDaemon(true);
        }

        /**
         * The event value is ignored; only the wakeup counts.
         */
        public synchronized void setEvent(int nEvent) {
            m_bSignalled = true;
            notifyAll();
        }

        synchronized void shutdown() {
            m_bRunning = false;
            notifyAll();
        }

        public void run() {
            while (true) {
                synchronized (this) {
                    try {
                        // The thread waits only while nothing is pending, so a setEvent that came
                        // before the wait is not missed.
                        while (m_bRunning && !m_bSignalled) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Shutdown takes precedence over a pending signal.
                    if (!m_bRunning) {
                        return;
                    }
                    m_bSignalled = false;
                }
                // Delivery runs outside the lock, so setEvent is not blocked meanwhile. Frozen or
                // disabled events stay queued until the next setEvent; changing the fields alone
                // does not wake the thread.
                while (!m_bFreezeEvents && m_bDataEventEnabled && !m_eventQueue.isEmpty()) {
                    RouterMessage message = m_eventQueue.poll();
                    // DataEventEnabled is cleared before firing, so only one event is delivered
                    // per enable until the application enables again.
                    if (m_bDataEventAutoReset) {
                        m_bDataEventEnabled = false;
                    }
                    // FireDataEvent runs on this thread, and an exception from it ends the thread.
                    m_eventHandler.FireDataEvent(message);
                }
            }
        }
    }
}
