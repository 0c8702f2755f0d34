package com.solralio.javapos.devices;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.serial.VSerialPort;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

/**
 * One MX8xx on one serial port, shared by the services opened on it (the MSR and the form).
 * Each message is framed as STX, text, ETX. This class reassembles the frames from the port's raw
 * data, tags each with its reply code (MSRRESPCMD: "81." for a card record, else the text before
 * the first FS) and hands it on: a reply whose code begins with the first four characters of the
 * command a service waits on goes to that service; anything else goes to the handlers of all the
 * services on the device, each taking the messages that are its own.
 */
public class SerialDevice extends Thread {

    /**
     * The map is keyed by port name and guarded by the class lock: open is static synchronized,
     * and close synchronizes on the class.
     */
    private static final Map<String, SerialDevice> s_devices = new HashMap<String, SerialDevice>();
    /**
     * Digits followed by a dot at the start form the code, for example "81." from "81.xyz".
     * Otherwise the code is everything up to the first FS, which may be empty. The pattern always
     * matches, so group 1 is never null.
     */
    private static final Pattern REPLY_CODE = Pattern.compile("^(\\d+\\.|[^\\x1c]*)");

    private final String m_method = "SerialDevice";
    private final String m_strPortName;
    private final LinkedQueue m_rawQueue = new LinkedQueue();
    private final VSerialPort m_port = new VSerialPort(m_rawQueue);
    private final Map<Integer, DeviceEventHandler> m_handlers =
            new ConcurrentHashMap<Integer, DeviceEventHandler>();
    private final ByteArrayOutputStream m_frame = new ByteArrayOutputStream();
    /**
     * Only the reader thread touches the frame buffer and its flag, so they need no lock.
     */
    private boolean m_bInFrame = false;
    /**
     * The waiting service writes these fields and the reader thread reads them; volatile lets the
     * reader see a new wait at once.
     */
    private volatile DeviceService m_waiter = null;
    private volatile String m_strWaitCode = null;

    private SerialDevice(String portName) {
        super("SerialDevice " + portName);
        // A daemon thread, so an open port's reader does not keep the JVM alive.
        setDaemon(true);
        m_strPortName = portName;
    }

    /**
     * The device on the entry's "portName", with the service's handler added. The port is opened
     * on first use with the entry's "baudRate" (default 9600), "dataBits" (8), "stopBits" (1) and
     * "parity" (0 = none).
     */
    public static synchronized SerialDevice open(JposEntry entry, int listenerID,
            DeviceEventHandler handler) throws JposException {
        Object portName = entry.getPropertyValue("portName");
        if (portName == null) {
            throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                    entry.getLogicalName() + " has no portName property.");
        }
        // A later service on the same port shares this device, and its port settings are not
        // applied.
        SerialDevice device = s_devices.get(portName.toString());
        if (device == null) {
            device = new SerialDevice(portName.toString());
            device.m_port.SetPortName(device.m_strPortName);
            device.m_port.SetBaudRate(intProperty(entry, "baudRate", 9600));
            device.m_port.SetDataBits(intProperty(entry, "dataBits", 8));
            device.m_port.SetStopBits(intProperty(entry, "stopBits", 1));
            device.m_port.SetParity(intProperty(entry, "parity", 0));
            if (!device.m_port.Open()) {
                throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                        "Could not open serial port " + device.m_strPortName + ".");
            }
            // The device is registered only after the port opened, so a failed open leaves no
            // entry and the next open tries again.
            device.start();
            s_devices.put(device.m_strPortName, device);
        }
        // An ID already present replaces its handler, so services on one device need different
        // IDs.
        device.m_handlers.put(listenerID, handler);
        return device;
    }

    private static int intProperty(JposEntry entry, String name, int defaultValue) {
        Object value = entry.getPropertyValue(name);
        // A non-numeric value throws NumberFormatException out of open.
        return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
    }

    /** How many services use the device. */
    public int getServiceCount() {
        return m_handlers.size();
    }

    /** Removes a service's handler; the port closes when the last one is gone. */
    public void close(int listenerID) {
        // This is the same lock as open, so no service can join a device while it is being shut
        // down.
        synchronized (SerialDevice.class) {
            m_handlers.remove(listenerID);
            if (m_handlers.isEmpty()) {
                s_devices.remove(m_strPortName);
                // The interrupt ends the wait in take, and run then returns.
                interrupt();
                m_port.Close();
            }
        }
    }

    /**
     * Marks that a service waits for the device's input. Input goes to every service on the
     * device, so this needs no routing; it is logged.
     */
    public void setActiveListener(int listenerID) {
        VFLog.log(m_method, 4, "Listener " + listenerID + " waits for input.");
    }

    public void releaseActiveListener(int listenerID) {
        VFLog.log(m_method, 4, "Listener " + listenerID + " no longer waits for input.");
    }

    /** JPOS_S_IDLE while the port is open, else JPOS_S_CLOSED. */
    public int getDeviceState() {
        return m_port.isPortOpened() ? JposConst.JPOS_S_IDLE : JposConst.JPOS_S_CLOSED;
    }

    /** Sends one command frame. */
    public synchronized void send(String command) throws IOException {
        VFLog.log(m_method, 4, "Sending " + Ascii.FormatBinaryData(command.getBytes(StandardCharsets.ISO_8859_1)));
        // ISO-8859-1 maps characters 0-255 to single bytes, so control characters pass through
        // unchanged.
        m_port.Write((Ascii.STX + command + Ascii.ETX).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Names the service waiting for the reply to command, or none (null). */
    public void expectResponse(DeviceService waiter, String command) {
        // Only the first four characters are kept: "Q10" waits for codes starting "Q10", and a
        // longer command waits for its four-character prefix.
        m_strWaitCode = command == null ? null : command.substring(0, Math.min(4, command.length()));
        m_waiter = waiter;
    }

    public void run() {
        try {
            while (!isInterrupted()) {
                // A chunk may end inside a frame; m_frame keeps the part read so far until the ETX
                // arrives.
                RouterMessage raw = (RouterMessage) m_rawQueue.take();
                for (byte b : (byte[]) raw.getValue("BINARYDATA")) {
                    // An STX restarts the frame and drops any unterminated one. Bytes outside a
                    // frame, including a stray ETX, are ignored.
                    if (b == Ascii.STX) {
                        m_frame.reset();
                        m_bInFrame = true;
                    } else if (b == Ascii.ETX && m_bInFrame) {
                        m_bInFrame = false;
                        // The frame excludes the STX and the ETX.
                        dispatch(m_frame.toByteArray());
                    } else if (m_bInFrame) {
                        m_frame.write(b);
                    }
                }
            }
        } catch (InterruptedException e) {
            VFLog.log(m_method, 4, "Device thread for " + m_strPortName + " ended.");
        }
    }

    private void dispatch(byte[] frame) {
        String text = new String(frame, StandardCharsets.ISO_8859_1);
        Matcher code = REPLY_CODE.matcher(text);
        code.find();
        RouterMessage message = new RouterMessage();
        message.setValue("MSGTYPE", Integer.valueOf(103));
        message.setValue("BINARYDATA", frame);
        message.setValue("MSRRESPCMD", code.group(1));
        VFLog.log(m_method, 4, "Received " + Ascii.FormatBinaryData(frame));
        DeviceService waiter = m_waiter;
        String waitCode = m_strWaitCode;
        // The wait is cleared before delivery, so a second matching reply goes to the handlers
        // instead.
        if (waiter != null && waitCode != null && code.group(1).startsWith(waitCode)) {
            expectResponse(null, null);
            waiter.responseReceived(message);
            return;
        }
        // ConcurrentHashMap iteration tolerates a service being removed during delivery.
        for (Map.Entry<Integer, DeviceEventHandler> handler : m_handlers.entrySet()) {
            try {
                handler.getValue().handleEvent(message);
            } catch (RuntimeException e) {
                VFLog.log(m_method, 6, "Listener " + handler.getKey() + " failed on a device message.", e);
            }
        }
    }
}
