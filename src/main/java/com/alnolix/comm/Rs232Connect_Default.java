/*
 * Sends requests and reads replies over a serial port through the gnu.io API. sendMsg reopens the
 * port when no parameters are set, the port is closed, or the parameters changed. It then clears
 * the one-slot receive buffer and writes the bytes. For any length other than one, it waits on
 * eventMonitor until serialEvent has built a reply in rcvMsg or the timeout runs out. serialEvent
 * runs on the port's event thread: it reads a frame whose shape depends on its first byte, stores
 * the bytes or a {-1} marker with the exception, and notifies the waiter. An ownership event can
 * close the port when surrender is enabled.
 */
package com.alnolix.comm;

import com.alnolix.jpos.CommManager;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

public class Rs232Connect_Default implements DeviceStreamIfc, SerialPortEventListener,
        CommPortOwnershipListener {
    
    private Object portOwner = null;
    private OutputStream os;
    private InputStream is;
    private CommPortIdentifier portId;
    private SerialPort spPort;
    private CommParameters currentParms = null;
    private boolean isPhysicallyOpen = false;
    /**
     * Set by serialEvent when reading fails and rethrown by handleSerialErrors; sendMsg clears it
     * before each write so an old error is not reported again.
     */
    private Exception serialException;
    /**
     * A separate lock from the instance monitor, so serialEvent can deliver a reply while sendMsg
     * still holds the synchronized lock on this.
     */
    private Object eventMonitor = new Object();
    /**
     * One-slot receive buffer: null means nothing has arrived yet, {-1} means the read failed, and
     * anything else is the received frame trimmed to its length.
     */
    private byte[] rcvMsg;
    /**
     * In milliseconds, it limits both the wait for a reply and the deadline for finishing a frame
     * in serialEvent; a value of 0 makes Object.wait block until notified.
     */
    private int timeOut = 20000;
    /**
     * When true, a reply starting with byte 6 is delivered as that single byte instead of being
     * read on to a full frame.
     */
    private boolean ACK_ONLY = false;
    private boolean _canSurrender = false;
    private MessageHandlerClient m_oClient;

    public Rs232Connect_Default() {
    }
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Rs232Connect_Default: ");
        sb.append(this.hashCode());
        return sb.toString();
    }

    /**
     * Handles only event type 1 with a true new value. The first byte read decides how much more
     * to read, and the result always ends with a notify on eventMonitor.
     */
    public void serialEvent(SerialPortEvent e) {
        if (e.getNewValue()) {
            switch (e.getEventType()) {
            case 1:
                synchronized (eventMonitor) {
                    try {
                        int key = is.read();
                        if (key == -1) {
                            // This break leaves the event switch, but the finally block still
                            // notifies, so a waiter wakes with rcvMsg still null and reports a
                            // read timeout.
                            break;
                        }
                        byte[] inputArray = new byte[256];
                        int arraySize = 0;
                        boolean entireMsg = false;
                        boolean startReadingLRC = false;
                        // In the frame loops a -1 from read means no byte yet, and the loop keeps
                        // polling until this deadline passes and it throws.
                        long deadline = System.currentTimeMillis() + timeOut;
                        switch (key) {
                        // Byte 21 alone is the whole reply.
                        case 21:
                            inputArray[arraySize++] = (byte) key;
                            break;
                        case 6:
                            inputArray[arraySize++] = (byte) key;
                            if (getAck()) {
                                break;
                            }
                            // read the rest of the frame up to ETX and the following LRC byte
                            while (!entireMsg) {
                                key = is.read();
                                if (key != -1) {
                                    if (startReadingLRC) {
                                        entireMsg = true;
                                    }
                                    if ((key == 3) || (key == 0xFC)) {
                                        startReadingLRC = true;
                                    }
                                    inputArray[arraySize++] = (byte) key;
                                } else if (System.currentTimeMillis() > deadline) {
                                    throw new IOException("Incomplete frame");
                                }
                            }
                            break;
                        case 0:
                        // Bytes 0 and 5 collect whatever is already buffered until read returns
                        // -1, with no deadline and no end marker.
                        case 5:
                            inputArray[arraySize++] = (byte) key;
                            while (key != -1) {
                                key = is.read();
                                if (key == -1) {
                                    break;
                                }
                                inputArray[arraySize++] = (byte) key;
                            }
                            break;
                        case 2:
                            // Uses the same frame rule as the 6 case, always reading to the LRC
                            // byte.
                            inputArray[arraySize++] = (byte) key;
                            while (!entireMsg) {
                                key = is.read();
                                if (key != -1) {
                                    if (startReadingLRC) {
                                        entireMsg = true;
                                    }
                                    if ((key == 3) || (key == 0xFC)) {
                                        startReadingLRC = true;
                                    }
                                    inputArray[arraySize++] = (byte) key;
                                } else if (System.currentTimeMillis() > deadline) {
                                    throw new IOException("Incomplete frame");
                                }
                            }
                        // Any other first byte stores an empty rcvMsg.
                        default:
                            break;
                        }
                        rcvMsg = new byte[arraySize];
                        System.arraycopy(inputArray, 0, rcvMsg, 0, arraySize);
                    } catch (Exception ex) {
                        serialException = ex;
                        // The {-1} marker, not null, lets handleSerialErrors get past its null
                        // check and rethrow serialException.
                        rcvMsg = new byte[] { -1 };
                    } finally {
                        // Notifies after success or failure, so a waiter never sits through the
                        // full timeout once an event has been handled.
                        eventMonitor.notify();
                    }
                    break;
                }
            default:
                break;
            }
        }
    }

    public void setTimeOut(int newTimeOut) {
        timeOut = newTimeOut;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public boolean getAck() {
        return ACK_ONLY;
    }

    public void setAck(boolean new_ACK) {
        ACK_ONLY = new_ACK;
    }

    /**
     * A reply or error that arrived before this call is handled without waiting. Otherwise it
     * waits up to timeOut and lets handleSerialErrors turn a still-empty buffer into a timeout
     * CommException.
     */
    protected void vWaitOnMsg() throws CommException, Exception {
        synchronized (eventMonitor) {
            if ((rcvMsg == null) && (serialException == null)) {
                try {
                    eventMonitor.wait(timeOut);
                } catch (Exception e) {
                    throw new CommException("Could not wait for serial event",
                            e);
                }
                handleSerialErrors();
            } else
                handleSerialErrors();
        }
    }

    /**
     * Works like vWaitOnMsg but uses the given timeout instead of the field. It returns and clears
     * the buffered reply, or returns null if the wait is interrupted.
     */
    public byte[] waitOnMsg(int timeOut) throws Exception {
        synchronized (eventMonitor) {
            if ((rcvMsg == null) && (serialException == null)) {
                try {
                    eventMonitor.wait(timeOut);
                } catch (InterruptedException e) {
                    return null;
                }
                handleSerialErrors();
            } else {
                handleSerialErrors();
            }
            byte[] msgCopy = rcvMsg;
            rcvMsg = null;
            return msgCopy;
        }
    }

    public byte[] baReceiveMessage() throws CommException {
        // Expects rcvMsg to be non-null, which vWaitOnMsg makes sure of. The {-1} marker is
        // cleared and reported as a port read error.
        if (rcvMsg[0] == -1) {
            rcvMsg = null;
            throw new CommException("Error Reading Port");
        }
        byte[] msgCopy = rcvMsg;
        rcvMsg = null;
        return msgCopy;
    }

    private void handleSerialErrors() throws CommException, Exception {
        // The null check comes first; a failed read leaves {-1} rather than null, so it falls
        // through to rethrow the stored exception.
        if (rcvMsg == null) {
            throw new CommException("Timeout On Read Data");
        }
        if (serialException != null) {
            throw serialException;
        }
    }

    /**
     * With definitely false only portOwner is cleared. Otherwise isPhysicallyOpen is cleared first
     * so the next sendMsg reopens the port, and spPort.close() runs even when closing a stream
     * fails.
     */
    public synchronized void closeConnection(boolean definitely)
            throws CommException {
        portOwner = null;

        if ((definitely) && (spPort != null)) {
            try {
                isPhysicallyOpen = false;
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (IOException e) {
                throw new CommException(
                        "Serial Connection streams failed to close");
            }

            finally {
                spPort.close();
            }
        }
    }

    public boolean isOpen() {
        return isPhysicallyOpen;
    }

    public synchronized byte[] sendMsg(Object parms, byte[] msg, int length)
            throws CommException {
        // The port is reopened only when no parameters are set yet, the port is not open, or the
        // requested parameters differ from the current ones.
        if ((currentParms == null) || (!isOpen())
                || (!CommManager.matchParms(parms, currentParms))) {
            // The old port is released before the new parameters are applied and the port is
            // opened again.
            closeConnection(true);
            currentParms = (CommParameters) CommManager.getRS232Parms(parms);
            try {
                if (!isOpen()) {
                    openConnection(currentParms.getPortName());
                }
            } catch (CommException e) {
                throw e;
            }
        }

        StringBuffer errorMsg = new StringBuffer();
        try {
            // Clearing both slots before writing keeps a stale reply or error from a previous
            // exchange from being returned. A reply that lands before vWaitOnMsg starts is still
            // found, because vWaitOnMsg checks rcvMsg before waiting.
            rcvMsg = null;
            serialException = null;
            // A length of 0 writes nothing but still waits for a reply, since only length 1 skips
            // the wait.
            if (length > 0) {
                errorMsg.append("\nTime stamp: "
                        + System.currentTimeMillis());
                os.write(msg, 0, length);
                errorMsg.append("\nBytes written: ");
                errorMsg.append(IngenicoUtility.getMsgBytes(msg, length));
            }
        } catch (Exception e) {
            errorMsg.append("\nCould not send message: ");
            errorMsg.append("\nTime stamp: "
                    + System.currentTimeMillis());
            errorMsg.append(IngenicoUtility.getMsgBytes(msg, length));
            throw new CommException(errorMsg.toString(), e);

        }
        byte msgCopy[] = null;
        try {
            // A one-byte send returns null without reading anything.
            if (length != 1) {
                errorMsg.append("\nWaiting on mesage.");
                errorMsg.append("\nTime stamp: "
                        + System.currentTimeMillis());
                vWaitOnMsg();

                portOwner = null;
                msgCopy = baReceiveMessage();
            }
        } catch (Exception e) {
            errorMsg.append("\nCould not get response from device.");
            errorMsg.append("\nTime stamp: "
                    + System.currentTimeMillis());
            errorMsg.append("\nBytes read: ");
            errorMsg.append((msgCopy == null) ? "None"
                    : IngenicoUtility.getMsgBytes(msgCopy, msgCopy.length));
            errorMsg.append("\ntimeOut set to: " + getTimeOut());
            errorMsg
                    .append((portOwner == null) ? "\nportOwner is null"
                            : "\nportOwner is " + portOwner.toString());
            throw new CommException(errorMsg.toString(), e);
        }
        try {
            Thread.sleep(10L);
        } catch (InterruptedException ignored) {
        }

        return msgCopy;
    }

    /**
     * Opens the port in this order: get the port, open it with a 10000 ms wait for ownership,
     * apply parameters, get streams, register this listener, enable data events, then listen for
     * ownership changes. isPhysicallyOpen becomes true only after every step has succeeded.
     */
    private synchronized void openConnection(String comPort)
            throws CommException {
        try {
            portId = CommPortIdentifier.getPortIdentifier(comPort);
        } catch (NoSuchPortException nsp) {
            throw new CommException(nsp.getMessage(), nsp);
        }

        try {
            spPort = (SerialPort) portId.open("eN-Touch 1000", 10000);
        } catch (PortInUseException pie) {
            throw new CommException(pie.getMessage(), pie);
        }

        try {
            setConnectionParameters();
        } catch (CommException pie) {
            spPort.close();
            throw new CommException(pie.getMessage(), pie);
        }

        try {
            os = spPort.getOutputStream();
            is = spPort.getInputStream();
        } catch (IOException ie) {
            spPort.close();
            throw new CommException("Error opening i/o streams", ie);
        }

        try {
            spPort.addEventListener(this);
        } catch (TooManyListenersException tl) {
            spPort.close();
            throw new CommException("Too many listners for port", tl);
        }

        try {
            spPort.notifyOnDataAvailable(true);
            // Limits each blocking read to 30 ms, so the frame loops in serialEvent get back
            // control often enough to check their deadline.
            spPort.enableReceiveTimeout(30);
        } catch (UnsupportedCommOperationException uco) {
            throw new CommException("Can not set port timeout", uco);
        }

        portId.addPortOwnershipListener(this);
        isPhysicallyOpen = true;
    }

    /**
     * A failure reading the timeout is ignored and the previous timeOut stays. Bad baud, data-bit,
     * stop-bit or parity values become a CommException, which openConnection turns into closing
     * the port.
     */
    public void setConnectionParameters() throws CommException {
        try {
            setTimeOut(currentParms.getTimeOut());
        } catch (Exception e) {
        }
        try {
            spPort.setSerialPortParams(currentParms.getBaudRate(),
                    currentParms.getDatabits(), currentParms.getStopbits(),
                    currentParms.getParity());
        } catch (Exception e) {
            throw new CommException("Invalid Serial Parameter", e);
        }
    }

    /**
     * Only with surrender enabled does ownershipChange give the port away.
     */
    public void setSurrender(boolean canSurrender) {
        portOwner = null;
        _canSurrender = canSurrender;
    }

    /**
     * Event type 3 with surrender enabled closes the port for good; any failure while closing is
     * swallowed, because this is a listener callback.
     */
    public void ownershipChange(int eventType) {
        if ((eventType == 3) && (_canSurrender)) {
            try {
                closeConnection(true);
            } catch (Exception e) {
            }
        }
    }

    public void addDeviceStatusListener(DeviceStatusListener lstnr) {
    }
    
    public SerialPort getSerialPort() {
		return spPort;
	}

    public void setClient(MessageHandlerClient client) {
        m_oClient = client;
    }
    public MessageHandlerClient getClient() {
        return m_oClient;
    }
    public void reSetComm(int flag) throws CommException {
    }
}
