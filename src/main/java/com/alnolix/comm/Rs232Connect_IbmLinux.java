/*
 * Sends a byte message over a gnu.io serial port and reads the device's framed reply on the
 * calling thread by polling the input stream, with no event listener. sendMsg reopens the port
 * when it is closed or the parameters change, writes the bytes, then calls readSerial. readSerial
 * collects bytes until the length given in the reply's second byte is reached, a 0x05 first byte
 * is seen, or the idle rounds run out. timeOut is kept in seconds and read back in milliseconds.
 */
package com.alnolix.comm;

import com.alnolix.jpos.CommManager;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

/**
 * <p>Summary: Utility client(port interface) for the Rs-232 interface.
 *           Ensures proper Synchronization for port access. Handles
 *           sending and receiving of messages.</p>
 *
 *
 */
public class Rs232Connect_IbmLinux implements DeviceStreamIfc {

    private Object portOwner;
    private OutputStream os;
    private InputStream is;
    private CommPortIdentifier portId;
    private SerialPort spPort;
    private CommParameters currentParms;
    private boolean isPhysicallyOpen;
    private Exception serialException;
    private byte[] rcvMsg;
    /**
     * Counts one-second idle rounds in readSerial; setTimeOut stores milliseconds divided by 1000.
     */
    private int timeOut;
    private MessageHandlerClient m_oClient;
    /**
     * Fixed reply that readSerial returns when the first byte received is 0x05.
     */
    private static final byte pwrup[] = {0x00, 0x05, 0x00, (byte) -0x11, (byte) -0x16};

    /**
     * Creates a new instance of Rs232Connect_IbmLinux
     *
     */
    public Rs232Connect_IbmLinux() {
        portOwner = null;
        isPhysicallyOpen = false;
        timeOut = 20000 ;
        currentParms = null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Rs232Connect_IRES");
        sb.append(": ");
        sb.append(hashCode());
        return sb.toString();
    }

    private byte[] readSerial() throws CommException {

        try {
            byte buf[] = new byte[235];
            // Stays -1 until two bytes are in; then the second byte gives the total frame length,
            // first and second bytes included.
            byte byLen = -1;
            int lengthread = 0;
            int byTest = 0;
            int send = 0;
            int waitCount = 0;
            // byLen is a signed byte: a second byte of 0x0A ends the loop after 10 bytes, but a
            // length above 127, such as 0x96, is negative here and never equals lengthread, so
            // such frames end only at the unsigned check in the idle block.
            while (byLen != lengthread) {
                byTest = is.read();
                if (byTest != -1) {
                    buf[lengthread++] = (byte) byTest;
                } else {
                    // Counts empty reads, each bounded by the 30 ms receive timeout set in
                    // openConnection.
                    send++;
                }
                if (lengthread == 2){
                    byLen = buf[1];
                }
                // After 50 empty reads one idle round runs: it checks the timeout, the 0x05 first
                // byte and a complete frame, then sleeps one second.
                if (send == 50) {
                        send = 0;
                        // Compares before incrementing: with timeOut 20 the 21st idle round
                        // throws, after 20 one-second sleeps; with timeOut 0 the first round
                        // throws.
                        if (waitCount++ == timeOut) {
                            throw new CommException("Could not get response from device");
                        }
                        // Returns the static pwrup array itself, whatever else was read.
                        if (buf[0] == 0x05)
                            {
                                buf = null;
                                return pwrup;
                            }
                        if (((byLen  & 0xFF) == lengthread))
                        {
                            break;
                        }
                        Thread.sleep(1000);
                }
            }
            byte[] outbuffer = new byte[lengthread];
            System.arraycopy(buf,0,outbuffer,0, lengthread);
            buf = null;
            return outbuffer;
        } catch (Exception ex) {
            throw new CommException("Failure at reading port", ex);
        }
    }

    /**
     * sets the timeout in milliseconds
     *@param   timeout timeout in milliseconds, kept internally in seconds
     */

    public void setTimeOut(int timeout) {
        // Integer division drops the remainder: 1500 ms is stored as 1 and getTimeOut then reports
        // 1000; anything under 1000 stores 0.
        timeOut = timeout / 1000;
    }

    public int getTimeOut()
    {
        return timeOut * 1000;
    }

    private void gotBytes(byte[] data) {
        byte[] curData = data;
    }

    /**
     * close the serial port
     * @param   bClose boolean
     *
     */
    public synchronized void closeConnection(boolean bClose) throws CommException {
        portOwner = null;
        // With bClose false only the owner is cleared and the port stays open; isPhysicallyOpen is
        // cleared first, so a failing stream close still forces a reopen on the next send.
        if ((bClose) && (spPort != null)) {
            try {
                isPhysicallyOpen = false;
                os.close();
                is.close();
            } catch (IOException ex) {
                throw new CommException("Serial Connection streams failed to close");
            }
            spPort.close();

        }
    }

    /**
     * indicates if the port is open
     * @return boolean
     */
    public boolean isOpen() {
        return isPhysicallyOpen;
    }

    /**
     * send a message to the Rs232 device.
     * Synchronization of comm port is handled here.
     * @param   arb byte[]
     * @param   len int
     * @param   parms Object
     * @return byte[]
     * @exception CommException
     */
    public synchronized byte[] sendMsg(Object parms, byte[] arb, int len) throws CommException {

        // Also reopens when the port is closed, so a send after closeConnection(true) reconnects
        // by itself.
        if ((currentParms == null) || !CommManager.matchParms(parms, currentParms) || !isOpen()) {
            closeConnection(true);
            // A failing parameter lookup is ignored and the previous parameters stay in use.
            try {
                currentParms = (CommParameters) CommManager.getRS232Parms(parms);
            } catch (Exception ex) {

            }
            try {
                if (!isOpen()) {
                    openConnection(currentParms.getPortName());
                }
            } catch (CommException cx) {
                throw cx;
            }
        }

        byte[] bRet = null;
        try {
            // Writes len bytes and then always waits for a reply, even for len 0 or 1.
            os.write(arb, 0, len);
            arb = null;
        } catch (Exception ex) {
            throw new CommException("Could not write message to port", ex);
        }
        try {
            // Reads on the calling thread while this method holds the instance lock, so only one
            // exchange per instance runs at a time.
            bRet = readSerial();
            portOwner = null;
        } catch (Exception ex) {
            throw new CommException("Could not get response from device", ex);
        }
        return bRet;
    }

    /**
     *  @param  portStr String
     *  @throws CommException
     */
    private synchronized void openConnection(String portStr) throws CommException {
        try {
            portId = CommPortIdentifier.getPortIdentifier(portStr);
        } catch (NoSuchPortException ex) {
            System.out.println(" 0 " + ex.getMessage());
            throw new CommException(ex.getMessage(), ex);
        }
        try {
            // Claims the port, waiting up to 10000 ms if another owner holds it.
            spPort = (SerialPort) portId.open("Ingenico" + portStr, 10000);
        } catch (PortInUseException ex) {
            System.out.println(" 1 " + ex.getMessage());
            throw new CommException(ex.getMessage(), ex);
        }
        try {
            // A failure setting parameters or opening the streams closes the port before throwing;
            // isPhysicallyOpen is set only after every step succeeds.
            setConnectionParameters();
        } catch (CommException je) {
            System.out.println("2 " + je.getMessage());
            spPort.close();
            throw new CommException(je.getMessage(), je);
        }
        try {
            os = spPort.getOutputStream();
            is = spPort.getInputStream();
        } catch (IOException ioe) {
            System.out.println("4 " + ioe.getMessage());
            spPort.close();
            throw new CommException("Error opening i/o streams", ioe);
        }
        try {
            spPort.notifyOnDataAvailable(true);
            // The 30 ms receive timeout bounds each read so readSerial can count empty reads.
            spPort.enableReceiveTimeout(30);
        } catch (UnsupportedCommOperationException ucoe) {
            throw new CommException("Can not set port timeout", ucoe);
        }
        isPhysicallyOpen = true;
    }

    public void setConnectionParameters() throws CommException {
        try {
            // The timeout from the parameters goes through setTimeOut and so is stored in seconds;
            // a failure keeps the previous value.
            setTimeOut(currentParms.getTimeOut());
        } catch (Exception npe) {
        }
        try {
            spPort.setSerialPortParams(currentParms.getBaudRate(), currentParms.getDatabits(), currentParms.getStopbits(), currentParms.getParity());
        } catch (Exception uc) {
            throw new CommException("Invalid Serial Parameter", uc);
        }
    }

    public void setSurrender(boolean bFlag) {
        // Clears the owner regardless of bFlag.
        portOwner = null;
    }

    public byte[] waitOnMsg(int len) throws java.lang.Exception {
        return null;
    }

    public void setAck(boolean bFlag) {
        ;
    }

    public boolean getAck() {
        return false;
    }

    public void addDeviceStatusListener(DeviceStatusListener dsl) {
        ;
    }

    public gnu.io.SerialPort getSerialPort() {
        return spPort;
    }

    public void setClient(MessageHandlerClient handler) {
        m_oClient = handler;
    }

    public MessageHandlerClient getClient() {
        return m_oClient;
    }

    public void reSetComm(int nErrCode) throws com.alnolix.comm.CommException {

    }
}
