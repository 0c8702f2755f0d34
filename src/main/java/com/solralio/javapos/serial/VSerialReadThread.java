/*
 * Receives bytes from a VSerialPort and puts each batch on the device event queue as a
 * RouterMessage of type 103 with a BINARYDATA payload. startup picks one of two modes. Outside
 * Unix or Linux, with carrier threading enabled, it starts this thread, which registers the
 * listener and polls carrier detect, sending '|' on a drop and '}' once carrier has been stable
 * for 550 ms. Otherwise it only registers itself as the port's event listener. serialEvent runs on
 * the serial library's event thread and gathers data into a shared buffer. Two latches hand off
 * control: startup waits until run has begun, and shutdown waits until run has finished its
 * cleanup.
 */
package com.solralio.javapos.serial;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TooManyListenersException;

/**
 * One instance serves one open of a VSerialPort; Open creates a new one each time.
 */
public class VSerialReadThread extends Thread implements SerialPortEventListener {
    private final String m_method = "VSerialRead";

    private LinkedQueue m_threadEventQueue = null;
    private LinkedQueue m_deviceEventQueue = null;

    /**
     * Startup latch: released by run so startup can return. Shutdown latch: released at the end of
     * run so shutdown can wait for cleanup.
     */
    private Latch m_StartupLatch = null;
    private Latch m_ShutdownLatch = null;

    /**
     * The port this instance reads and polls.
     */
    private VSerialPort m_vSerialPort = null;
    private static volatile boolean threadEnded = false;

    /**
     * Pause in ms between drain passes in serialEvent, derived from the baud rate in the
     * constructor.
     */
    private int m_nTimeoutInterval = 0;
    private int cdi = 1;

    private boolean m_bKeepRunning = false;

    /**
     * Accumulates bytes for one message in both read paths and is reset after each message is
     * built.
     */
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();

    public VSerialReadThread(VSerialPort vSerPort, LinkedQueue deviceEventQueue) {
        m_threadEventQueue = new LinkedQueue();
        m_StartupLatch = new Latch();
        m_ShutdownLatch = new Latch();
        m_vSerialPort = vSerPort;
        m_deviceEventQueue = deviceEventQueue;

        // Needs the port already open and configured, because it reads the baud rate. Example:
        // 9600 / 1000 = 9 ms; 300 / 1000 = 0, which is raised to the minimum of 1 ms.
        m_nTimeoutInterval = m_vSerialPort.m_serialPort.getBaudRate() / 1000;
        m_nTimeoutInterval = (1 <= m_nTimeoutInterval) ? m_nTimeoutInterval : 1;
    }

    public void serialEvent(SerialPortEvent event) {
        // All that follows is executed as a result of an asynchronous serial port event.
        switch (event.getEventType()) {
            case SerialPortEvent.BI:
                break;

            case SerialPortEvent.OE:
            case SerialPortEvent.FE:
            case SerialPortEvent.PE:
            case SerialPortEvent.CTS:
            case SerialPortEvent.DSR:
            case SerialPortEvent.RI:
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                break;
            case SerialPortEvent.DATA_AVAILABLE:
                // In tailgate mode, a single blocking read is done with a receive timeout instead
                // of draining available bytes.
                if (m_vSerialPort.isTailgate()) {
                    VFLog.log(m_method, 0, "Reading from Tailgate");
                    os4690Read(); //Read the message
                } else {
                    RouterMessage deviceMsg;
                    int nLen = 0;
                    int bytesRead = 0;
                    int offset = 0;
                    try {
                        // Reads whatever is available, then sleeps one timeout interval so the
                        // rest of a burst can arrive, and repeats until available() reports 0. A
                        // whole burst therefore becomes one queue message rather than several
                        // fragments.
                        while (0 < (nLen = m_vSerialPort.m_inputStream.available())) {
                            byte[] buffer = new byte[nLen];
                            bytesRead += m_vSerialPort.m_inputStream.read(buffer, offset, nLen);
                            baos.write(buffer);
                            try {
                                sleep((long) m_nTimeoutInterval);
                            } catch (InterruptedException e) {
                                VFLog.log(m_method, 6, "InterruptedException occurred while attempting to sleep.", e);
                            } // catch
                        } // while (0 < m_vSerialPort.m_inputStream.available())
                        // The collected bytes are copied out and the buffer cleared before
                        // queuing, so the next event starts empty.
                        byte[] finalBuffer = baos.toByteArray();
                        int finalLen = finalBuffer.length;
                        baos.reset();

                        if (VFLog.logNeeded(m_method, 0)) {
                            // VFLog.logNeeded() keeps this String from being built when the level is not logged
                            String strLog = "*** buffer: " +
                                    new String(Ascii.byteArrayToHexString(finalBuffer, true));
                        } // if (VFLog.logNeeded(m_method, 0))

                        // Hand the collected data to the deviceEventQueue.
                        try {
                            // Type 103 with a BINARYDATA byte array is the same message format
                            // used for carrier '|' and '}' markers, so consumers tell them apart
                            // by content.
                            deviceMsg = new RouterMessage();
                            deviceMsg.setValue("MSGTYPE", new Integer(103));
                            deviceMsg.setValue("BINARYDATA", (byte[]) finalBuffer);
                            m_deviceEventQueue.put(deviceMsg);
                        } // try
                        catch (InterruptedException e) {
                            VFLog.log(m_method, 6, "Exception occurred while putting device message into queue.", e);
                        } // catch
                    } // try
                    catch (IOException ioe) {
                        VFLog.log(m_method, 6, "IOException occurred while reading from serial port.", ioe);
                    } // catch
                } // Not tailgate
                break;
            case SerialPortEvent.CD:
                // Each CD event flips cdi between 1 and -1; the carrier state reported to the
                // queue comes from polling isCD in run.
                cdi = cdi * -1;
        } // serialEvent
    }

    /**
     * One read of up to 1024 bytes becomes one message. Afterwards a 120 ms receive timeout is
     * set, so later reads return after at most that long instead of blocking.
     */
    public void os4690Read() {
        int bytesRead = 0;
        int totalRead = 0;
        int offset = 0;
        byte[] buffer = new byte[1024];

        try {
            // A read of 0 bytes, or -1 at end of stream, produces no message and is only logged.
            if (0 < (bytesRead = m_vSerialPort.m_inputStream.read(buffer))) {
                VFLog.log(m_method, 2, "VSerialReadThread.serialEvent - # bytes read: " + bytesRead);
                baos.write(buffer, 0, bytesRead); //Fetching the result and putting on the queue
                byte[] finalBuffer = baos.toByteArray();
                RouterMessage deviceMsg;
                try {
                    deviceMsg = new RouterMessage();
                    deviceMsg.setValue("MSGTYPE", new Integer(103));
                    deviceMsg.setValue("BINARYDATA", (byte[]) finalBuffer);
                    m_deviceEventQueue.put(deviceMsg);
                } // try
                catch (InterruptedException e) {
                    VFLog.log(m_method, 6, "Exception occurred while putting device message into queue.", e);
                } // catch
            } // if
            else {
                VFLog.log(m_method, 2, "VSerialReadThread.serialEvent - # bytes read 0");
            }
            try {
                m_vSerialPort.m_serialPort.enableReceiveTimeout(120);
            } catch (UnsupportedCommOperationException e) {
                VFLog.log(m_method, 6, "Could not enableReceiveTimeout", e);
            }
            // Reset even when nothing was read, but an IOException skips it, leaving any written
            // bytes for the next call.
            baos.reset();
        } catch (IOException e) {
            VFLog.log(m_method, 6, "os4690 caught exception", e);
        }
    } // os4690Read

    /**
     * Repeated calls return true without starting again. The OS check matches "uni" or "lin"
     * anywhere in the lowercased os.name: "linux" selects the listener-only path, and "windows"
     * the polling thread, unless carrier threading is turned off.
     */
    public boolean startup() {
        VFLog.log(m_method, 0, "Inside startup()");
        boolean success = true;
        if (m_bKeepRunning) {
            return success; //Thread already started, then just return
        }
        try {
            m_bKeepRunning = true;
            String os = System.getProperty("os.name").toLowerCase();
            // the carrier poll thread is only used outside Unix/Linux

            if ((os.indexOf("uni") < 0 && os.indexOf("lin") < 0) &&
                    m_vSerialPort.isCarrierThreadCreate()) {
                this.start(); // this calls run()
                // Blocks until run releases the startup latch, so the listener setup in run has
                // begun before Open continues.
                m_StartupLatch.acquire(); // wait until run() has started
            } else {
                VFLog.log(m_method, 4, "not starting poll thread");
                try {
                    // If another listener is already registered, the exception is ignored and
                    // notifications keep going to the existing one.
                    m_vSerialPort.m_serialPort.addEventListener(this);
                } catch (TooManyListenersException e) {
                }
                m_vSerialPort.m_serialPort.notifyOnDataAvailable(true);
            } // else
        } catch (InterruptedException iex) {
            success = false;
            VFLog.log(m_method, 6, "Exception occurred during start up: ", iex);
        }
        return (success);
    } // startup

    /**
     * Clears the run flag. In polling mode it then waits on the shutdown latch until run has
     * removed the listener; in listener-only mode it returns at once. An interrupted wait returns
     * false.
     */
    public boolean shutdown() {
        VFLog.log(m_method, 0, "Inside shutdown()");
        boolean success = true;
        if (false == m_bKeepRunning) {
            return (success);
        }
        try {
            m_bKeepRunning = false;
            String os = System.getProperty("os.name").toLowerCase();
            if ((os.indexOf("uni") < 0 && os.indexOf("lin") < 0) &&
                    m_vSerialPort.isCarrierThreadCreate()) {
                m_ShutdownLatch.acquire();
            } // if(os)
        } // try
        catch (Exception Ex) {
            success = false;
            VFLog.log(m_method, 6, "Exception occurred during shut down: ", Ex);
        } //catch
        return (success);
    } // shutdown

    /**
     * Carrier-detect polling loop; it runs only while m_bKeepRunning stays true and checks CD
     * about every 10 ms.
     */
    public void run() {
        Thread.currentThread().setName("VSerialReadThread");
        VFLog.log(m_method, 1, "Starting serial-mode read thread.");
        String os = System.getProperty("os.name").toLowerCase();
        boolean notUnixLinuxType=true;

        if(os.indexOf("uni") >= 0 || os.indexOf("lin") >= 0)
            notUnixLinuxType=false;

        // Released before the listener is registered, so startup may return slightly before
        // notifications are active.
        m_StartupLatch.release();

        try {
            m_vSerialPort.m_serialPort.addEventListener(this);
        } catch (TooManyListenersException tme) {
        }
        m_vSerialPort.m_serialPort.notifyOnDataAvailable(true);

        // disconnected records that a drop was reported. first lets the very first pass report a
        // connect without a prior drop.
        boolean disconnected=false,first=true;
        while (m_bKeepRunning) {

            // On a carrier drop, one '|' message is queued for the transition; later passes with
            // CD still low only sleep 10 ms.
            if(!m_vSerialPort.m_serialPort.isCD()) {  // Carrier Detect is low
                if(!disconnected) {
                    disconnected=true;
                    try {
                        RouterMessage deviceMsg = new RouterMessage();
                        byte[] buffer = new byte[1];
                        buffer[0] = (byte) '|';
                        deviceMsg.setValue("MSGTYPE", new Integer(103));
                        deviceMsg.setValue("BINARYDATA", (byte[]) buffer);
                        System.out.println(" Disconnected");
                        VFLog.log(m_method, 6, "Disconnected Sending Response");
                        if(notUnixLinuxType)
                            m_deviceEventQueue.put(deviceMsg);
                    } catch (InterruptedException e) {
                        VFLog.log(m_method, 6, "Exception occurred while putting device message into queue.", e);
                    }
                    continue;
                }
                try {
                    sleep((long) 10);
                } catch (InterruptedException e) { }
                continue;
            }

            // Carrier Detect is high; a connect is only reported after a disconnect or at the start
            if(!disconnected && !first) {
                try {
                    sleep((long) 10);
                } catch (InterruptedException e) { }
                continue;
            }
            first=false;

            // Debounce: CD must read high throughout 550 ms. Example: CD drops after 200 ms, so
            // waitDone ends false and no '}' is sent. Because disconnected is still false, the
            // next low reading sends '|'.
            long time = System.currentTimeMillis();
            long  temp = time;
            boolean waitDone=false;

            // carrier has to stay high for 550 ms before a connect is sent
            while((temp-time) < 550 && (waitDone = m_vSerialPort.m_serialPort.isCD())) {
                temp = System.currentTimeMillis();
                try {
                    sleep((long) 10);
                } catch (InterruptedException e) { }
            }
            if(!waitDone)
                continue;

            System.out.println(" \n Sending Connect ");
            RouterMessage deviceMsg = new RouterMessage();
            byte[] buffer = new byte[1];
            buffer[0] = (byte) '}';
            deviceMsg.setValue("MSGTYPE", new Integer(103));
            deviceMsg.setValue("BINARYDATA", (byte[]) buffer);
            // Cleared so the next carrier drop is reported again.
            disconnected = false;
            try {
                if(notUnixLinuxType)
                    m_deviceEventQueue.put(deviceMsg);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } // while loop
        // Cleanup runs on this thread after the flag clears. Notifications stop and the listener
        // is removed before the latch lets shutdown return.
        m_vSerialPort.m_serialPort.notifyOnDataAvailable(false);
        m_vSerialPort.m_serialPort.removeEventListener();
        VFLog.log(m_method, 1, "Ending main thread---.");
        threadEnded = true;
        m_ShutdownLatch.release();
    } // run
} // VSerialReadThread
