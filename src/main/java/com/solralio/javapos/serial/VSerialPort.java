/*
 * Owns one RXTX serial port chosen by name. The Set* methods store the name and line parameters,
 * and Open scans the port identifiers for a serial port with that name. Open then opens the port,
 * applies the parameters and starts a VSerialReadThread, which forwards received data and carrier
 * changes to the shared device event queue. Close and tempClose undo this in reverse order: first
 * the reader, then the streams, then the port. SetCommParams reopens an open port so new
 * parameters take effect. The port and the input stream are public so the read thread can reach
 * them directly.
 */
package com.solralio.javapos.serial;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

public class VSerialPort {

    private final String m_method = "VSerialPort";

    private VSerialReadThread m_receiveThread = null;
    /**
     * Static, so every instance shares the most recently opened port; VSerialReadThread reads it
     * through the instance to register listeners and poll carrier detect.
     */
    public static SerialPort m_serialPort;
    private OutputStream m_outputStream = null;
    /**
     * Public because VSerialReadThread reads incoming bytes from this stream directly.
     */
    public InputStream m_inputStream = null;
    private LinkedQueue m_deviceEventQueue = null;
    private static Enumeration m_portList;
    private static CommPortIdentifier m_portId;

    private int m_nDataBits = 0;
    private int m_nParity = 0;
    private int m_nStopBits = 0;
    private int m_nBaudRate = 0;

    private String m_strPortName = "";

    private boolean m_bPortOpened = false;
    private boolean carrierThreadCreate = true;
    private boolean tailgate = false;
    /**
     * When true, Open forces a fresh driver reload through enumerateComPorts; when false, it takes
     * the cached identifiers from CommPortIdentifier.
     */
    private boolean refreshPortList = true;

    public void setRefreshPortList(boolean refreshPortList) {
        this.refreshPortList = refreshPortList;
    }

    public VSerialPort(LinkedQueue deviceEventQueue) {
        m_deviceEventQueue = deviceEventQueue;
    } // VSerialPort ctor


    public OutputStream getOutputStream() {
        return m_outputStream;
    }

    /**
     * Clearing the library's private static masterIdList and invoking its private loadDriver with
     * the javax.comm.properties path under java.home makes getPortIdentifiers rebuild the port
     * list. This picks up ports that appeared after the first lookup. If any reflective step
     * fails, the exception is logged and the existing list is returned.
     */
    public static Enumeration enumerateComPorts() {
        try {
            VFLog.log("SERIALPORT", 0, "Enumerating Comm ports");
            // drop the cached port list and reload the driver so the ports are enumerated anew
            Field commPortField = CommPortIdentifier.class
                    .getDeclaredField("masterIdList");
            commPortField.setAccessible(true);
            commPortField.set(null, null);
            String propPath = new StringBuffer()
                    .append(System.getProperty("java.home"))
                    .append(File.separator).append("lib")
                    .append(File.separator).append("javax.comm.properties")
                    .toString();
            Method commIdentifierMethod = CommPortIdentifier.class
                    .getDeclaredMethod("loadDriver", new Class[]{String.class});
            commIdentifierMethod.setAccessible(true);
            commIdentifierMethod.invoke(null, new Object[]{propPath});
        } catch (Exception e) {
            VFLog.log("VSerialPort", 5, "getPortIdentifiers()", e);
        }
        return CommPortIdentifier.getPortIdentifiers();
    } // enumerateComPorts


    // Port functions
    //------------------------------------------------------------------------
    public boolean Open() {
        // Set the port name, baud rate, data bits, stop bits and parity first. The fields start at
        // 0 and an empty name, so no port matches or the parameters are rejected.
        VFLog.log(m_method, 4, "Opening serial port.");
        boolean result = false;
        if (!refreshPortList)
            m_portList = CommPortIdentifier.getPortIdentifiers();
        else
            m_portList = enumerateComPorts();

        if (!m_portList.hasMoreElements())
            VFLog.log(m_method, 5, "getPortIdentifiers() returned 0 identifiers.");

        while (m_portList.hasMoreElements()) {
            m_portId = (CommPortIdentifier) m_portList.nextElement();
            // Only serial identifiers whose name equals m_strPortName exactly are opened; parallel
            // ports and other names are skipped.
            if (m_portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                if (m_portId.getName().equals(m_strPortName)) {
                    try {
                        // The open waits up to 2000 ms for another owner to release the port
                        // before PortInUseException is thrown.
                        m_serialPort = (SerialPort) m_portId.open(m_method,
                                2000);
                    } catch (PortInUseException e) {
                        VFLog.log(m_method, 5,
                                "Exception caught while attempting to open serial port.",
                                e);
                        // A port that is already in use ends the scan with result still false, so
                        // Open reports failure.
                        break;
                    } // catch
                    try {
                        m_outputStream = m_serialPort.getOutputStream();
                        m_inputStream = m_serialPort.getInputStream();
                    } catch (IOException e) {
                        VFLog.log(m_method, 5, "IOException caught.",
                                e);
                    } // catch
                    try {
                        // RXTX takes the values in the order baud, data bits, stop bits, parity,
                        // and they are passed through unchanged from the setters.
                        m_serialPort.setSerialPortParams(m_nBaudRate,
                                m_nDataBits, m_nStopBits, m_nParity);
                        result = true;
                    } catch (UnsupportedCommOperationException e) {
                        VFLog.log(m_method, 5,
                                "UnsupportedCommOperationException caught.", e);
                        // Rejected parameters close the port again, and result stays false, so no
                        // reader thread is started.
                        m_serialPort.close();
                    } // catch
                } // if port name matches
            } // if serial port type
        }// while
        // A reader thread is created only when the port was opened and configured. m_bPortOpened
        // becomes true only if the thread's startup succeeds.
        if (result) {
            m_receiveThread = new VSerialReadThread(this, m_deviceEventQueue);
            if (null == m_receiveThread) {
                result = false;
            }
            else if (!m_receiveThread.startup()) {
                VFLog.log(m_method, 0,
                        "Error starting Serial port receive thread.");
                m_receiveThread = null;
                result = false;
                // If startup fails, the port is closed again, so a failed Open leaves no port
                // held.
                m_serialPort.close();
                m_bPortOpened = false;
            }
            else {
                m_bPortOpened = true;
            } // else startup receiver thread OK
        } // if port open
        return (result);
    } // Open

    public boolean isTailgate() {
        return tailgate;
    }

    public void setTailgate(boolean tailgate) {
        this.tailgate = tailgate;
    }

    //------------------------------------------------------------------------
    public boolean Close() {
        VFLog.log(m_method, 4, "Closing serial port.");
        boolean success = true;
        // Close the receive thread
        if (false == m_receiveThread.shutdown()) {
            VFLog.log(m_method, 0,
                    "Error shutting down Serial port receive thread.");
            success = false;
        } // if
        m_receiveThread = null;
        try {
            m_outputStream.close();
        } catch (IOException e) {
        }

        try {
            m_inputStream.close();
        } catch (IOException e) {
        }

        // The result only reflects the reader shutdown; stream close errors are ignored and the
        // port is closed regardless.
        m_serialPort.close();
        m_bPortOpened = false;
        VFLog.log(m_method, 4, "Done closing serial port.");

        return (success);
    } // Close


    //------------------------------------------------------------------------
    public boolean isPortOpened() {
        return (m_bPortOpened);
    } // isPortOpened

    // I/O methods
    //------------------------------------------------------------------------

    private void PurgeBuffers(boolean purgeInputBuffer,
                              boolean purgeOutputBuffer) {
        if (purgeInputBuffer) {
            int n = 0;
            try {
                while (0 < (n = m_inputStream.available())) {
                    m_inputStream.skip(n);
                }
            } catch (IOException ioe) {
            }
        }
        if (purgeOutputBuffer) {
            try {
                m_outputStream.flush();
            } catch (IOException ioe) {
            }
        }
        return;
    }

    //------------------------------------------------------------------------
    public void Write(byte data) throws IOException {
        byte[] buf = new byte[1];
        buf[0] = data;
        m_outputStream.write(data);
    } // Write

    //------------------------------------------------------------------------
    public void Write(byte[] data) throws IOException {
        m_outputStream.write(data);
    }  // Write

    //------------------------------------------------------------------------
    public void enableReading(boolean state) {
        // Switches RXTX DATA_AVAILABLE notifications to the registered VSerialReadThread listener
        // on or off.
        m_serialPort.notifyOnDataAvailable(state);
    } // enableReading

    //------------------------------------------------------------------------
    public boolean SetDTRLine(boolean on) {
        boolean success = false;

        m_serialPort.setDTR(on);

        success = (m_serialPort.isDSR() == on);

        return (success);

    } // SetDTRLine

    // Setters and getters
    //------------------------------------------------------------------------
    public void SetPortName(String name) {
        m_strPortName = name;
    } // SetPortName

    //------------------------------------------------------------------------
    public void SetDataBits(int nDataBits) {
        m_nDataBits = nDataBits;
    } // SetDataBits

    //------------------------------------------------------------------------
    public void SetParity(int nParity) {
        m_nParity = nParity;
    } // SetParity

    //------------------------------------------------------------------------
    public void SetStopBits(int nStopBits) {
        m_nStopBits = nStopBits;
    } // SetStopBits

    //------------------------------------------------------------------------
    public void SetBaudRate(int nBaudRate) {
        m_nBaudRate = nBaudRate;
    } // SetBaudRate

    //------------------------------------------------------------------------
    public boolean SetCommParams() {
        boolean success = true;
        if (m_bPortOpened) {
            if (!Close()) {
                success = false;
            } else {
                success = Open();
            } // else
        } // if port open
        return (success);

    } // SetCommParams


    //------------------------------------------------------------------------
    public void tempClose() {

        VFLog.log(m_method, 4, "Temp Closing serial port.");
        boolean success = true;
        // Close the receive thread
        if (false == m_receiveThread.shutdown()) {
            VFLog.log(m_method, 0,
                    "Error shutting down Serial port receive thread.");
            success = false;
        } // if
        m_receiveThread = null;
        try {
            m_outputStream.close();
        } catch (IOException e) {
        }

        try {
            m_inputStream.close();
        } catch (IOException e) {
        }

        m_serialPort.close();
        m_bPortOpened = false;
        VFLog.log(m_method, 4, "Done closing serial port.");


    }

    /**
     * Read by VSerialReadThread in startup and shutdown: when false, no carrier-polling thread is
     * started on any OS and the event listener path is used.
     */
    public void setCarrierThreadCreate(boolean carrierThreadCreate) {
        this.carrierThreadCreate = carrierThreadCreate;
    }

    public boolean isCarrierThreadCreate() {
        return carrierThreadCreate;
    }

} // VSerialPort
