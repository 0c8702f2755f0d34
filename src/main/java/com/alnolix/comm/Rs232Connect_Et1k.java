/*
 * Drives a serial device through an RXTX SerialPort with a blocking request and reply cycle.
 * sendMsg opens or reopens the port when needed, writes the request, then waits on eventMonitor.
 * Meanwhile serialEvent runs on the port's event thread, frames the incoming bytes into rcvMsg and
 * calls notify. rcvMsg and serialException are the state the two threads share under eventMonitor,
 * and sendMsg clears both before each write. The first received byte chooses how a reply is
 * framed. A read failure becomes a one-byte -1 marker plus a stored exception, which the waiting
 * side rethrows.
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
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

public class Rs232Connect_Et1k implements DeviceStreamIfc, SerialPortEventListener {

    /**
     * Only ever assigned null here; it appears in the error text of a failed reply.
     */
    private Object portOwner = null;
    private OutputStream os;
    private InputStream is;
    private CommPortIdentifier portId;
    private SerialPort spPort;
    private CommParameters currentParms;
    private boolean isPhysicallyOpen = false;
    /**
     * Read failure caught on the event thread; handleSerialErrors rethrows it to the sender, and
     * sendMsg clears it before each write.
     */
    private Exception serialException;
    private Object eventMonitor = new Object();
    /**
     * Reply passed from serialEvent to the sender: null means nothing has arrived yet, and a
     * single -1 byte means the read failed.
     */
    private byte rcvMsg[];
    /**
     * Milliseconds the sender waits for a reply, also used as the read deadline for 0x02 and 0x06
     * frames; setConnectionParameters replaces it from the port parameters on open.
     */
    private int timeOut = 20000;
    /**
     * When true, a reply that starts with 0x06 is returned as that single byte and no following
     * frame is read.
     */
    private boolean ACK_ONLY;
    private MessageHandlerClient m_oClient;

    public Rs232Connect_Et1k() {
        currentParms = null;
        ACK_ONLY = false;
    }

    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("Rs232Connect_Et1k: ");
        str.append(hashCode());
        return str.toString();
    }
    
    public void serialEvent(SerialPortEvent oEvent) {
	int nIn = -1;
		
	// Only events whose new value is true are handled, and the whole reply is read inside this
	// callback while eventMonitor is held, so the sender never sees a partial rcvMsg.
	if (oEvent.getNewValue()) {
	    switch (oEvent.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
		    synchronized(eventMonitor) {
			try {
			    // If this first read gives -1, rcvMsg stays null, but the notify in finally still
			    // wakes a waiting sender, which then reports a read timeout.
			    nIn = is.read();
			    if (nIn !=-1) {
				// A frame longer than 256 bytes raises an index exception, which the catch below
				// turns into the error marker.
				byte []msg = new byte[256];
				int nCount = 0 ;
			        boolean bDone = false;
			        boolean inPacket = false;
			        long lDeadline = System.currentTimeMillis() + timeOut;
			        // Any first byte other than the five handled values matches no case, leaving
			        // nCount 0, so rcvMsg becomes an empty array that baReceiveMessage returns
			        // unchanged.
			        switch (nIn) {
				    case 0x00:
				    case 0x05:
					msg[nCount++] = (byte)nIn;
					// These frames have no end marker here, so bytes are taken until a read
					// returns -1; this loop has no deadline.
					while (nIn != -1) {
					    nIn = is.read();
					    if (nIn != -1) msg[nCount++] = (byte)nIn;
					}
					break;
				    // A 0x02 frame ends one byte after the 0x03 or 0xFC marker, so the byte after
				    // the marker is kept too.
				    case 0x02:
					msg[nCount++] = (byte)nIn;
					// Example: for 02 41 42 03 5A, the 03 sets inPacket and the next byte, 5A,
					// sets bDone and is stored, giving five bytes. A -1 read only ends the loop
					// once timeOut has passed since the first byte.
					while (!bDone) {
					    nIn = is.read();
					    if (nIn != -1) {
						if (inPacket)
						    bDone = true;
						if (nIn == 0x03 || nIn == 0xFC)
						    inPacket = true;
						msg[nCount++] = (byte)nIn;
					    } else if (System.currentTimeMillis() > lDeadline)
						throw new IOException("Timeout On Read Data");
				        }
					break;
				    case 0x06:
					msg[nCount++] = (byte)nIn;
					// In ACK-only mode the reply is just the 0x06 byte; otherwise the frame that
					// follows is read with the same end-marker rule as 0x02.
					if (getAck()) break;
					while (!bDone) {
					   nIn = is.read();
					   if (nIn != -1) {
					   if (inPacket)
						bDone = true;
					   if (nIn == 0x03 || nIn == 0xFC)
						inPacket = true;
					   msg[nCount++] = (byte)nIn;
					   } else if (System.currentTimeMillis() > lDeadline)
						throw new IOException("Timeout On Read Data");
					}
					break;
				    // 0x15 is always returned as a one-byte reply.
				    case 0x15:
					msg[nCount++] = (byte)nIn;
					break;
			        }
				// The exact-length copy lets callers take rcvMsg.length as the reply size.
				rcvMsg = new byte[nCount];
				System.arraycopy(msg,0,rcvMsg,0,nCount);
			    }
			} catch (Exception e) { 
			    serialException = e; 
   			    // The marker makes rcvMsg non-null, so the woken sender passes the null check and
   			    // handleSerialErrors rethrows serialException.
   			    rcvMsg = new byte[1];
			    rcvMsg[0] = -1; 
			} finally {
			    // Because notify sits in finally, a failed read still releases the sender blocked
			    // in vWaitOnMsg or waitOnMsg.
			    eventMonitor.notify();
			}
			break;
		    }
		default:
		    break;
	    }
	}
    }
    
    public void setTimeOut(int _timeOut) {
	timeOut = _timeOut;
    }

    public int getTimeOut() {
	return timeOut;
    }
    
    public boolean getAck() {
	return ACK_ONLY;
    }
        
    public void setAck(boolean flag) {
	ACK_ONLY = flag;
    }
    
    protected void vWaitOnMsg() throws CommException, Exception {
	synchronized(eventMonitor) {
	    // A reply or failure that arrived before this lock was taken is handled without waiting.
	    // Otherwise the method waits once for up to timeOut ms, and an interrupt is swallowed, so
	    // the check below reports a timeout.
	    if ((rcvMsg == null) && (serialException == null)) {
		try { eventMonitor.wait(timeOut); } 
		catch(InterruptedException e) { }
		handleSerialErrors();
	    }
	    else
		handleSerialErrors();
	}
    }
    
    /**
     * Works like vWaitOnMsg, except that the parameter replaces the field as the wait, an
     * interrupt returns null, and the reply is taken and rcvMsg cleared.
     */
    public byte[] waitOnMsg(int timeOut) throws Exception {
	synchronized(eventMonitor) {
	    if ((rcvMsg == null) && (serialException == null)) {
		try { eventMonitor.wait(timeOut); } 
		catch(InterruptedException e) {return null; }
		handleSerialErrors();
	    }
	    else
		handleSerialErrors();
		    byte rMsg[] = rcvMsg;
		    rcvMsg = null;
		return rMsg;
	}
    }
    
    private void handleSerialErrors() throws CommException, Exception {
	// rcvMsg is tested first, so a failed read (marker set) rethrows the stored exception, while a
	// wakeup with no data is reported as a timeout.
	if (rcvMsg == null) {
	        throw new CommException("Timeout On Read Data");
	}
	if (serialException != null) 
	    throw serialException;
    } 
    
    public byte[] baReceiveMessage() throws CommException {
       byte [] rMsg;
	// This tests the -1 marker at index 0; an empty or one-byte reply such as a lone ACK or NAK
	// is returned as is.
	if (rcvMsg.length > 0 && rcvMsg[0] == -1) {
	    rcvMsg = null;
	    throw new CommException("Error Reading Port");
     	}
	rMsg = rcvMsg;
	rcvMsg = null;
	return rMsg;
    }
    
    public synchronized void closeConnection(boolean force) throws CommException {
	portOwner = null;
        // Without force only portOwner is cleared and the port stays open. With force the streams
        // and the port are closed and isOpen turns false, so the next sendMsg reopens.
        if (force && (spPort != null)) {
	    try {
		isPhysicallyOpen = false;
	    	os.close();
	   	is.close();
	    }
	    catch (IOException ioe) {
		throw new CommException("Serial Connection streams failed to close");
	    }
	    spPort.close();
	}
    }

    public boolean isOpen() {
	return isPhysicallyOpen;
    }
    
    public synchronized byte[] sendMsg(Object commParms, byte[] sendBuf, int sendLen) throws CommException {       
	byte rtnBuf[] = null;
        StringBuffer sb = new StringBuffer();
	// The port is reopened when the parameters change or it is not open; a matching call reuses
	// the open port.
	if ((currentParms == null) || (!CommManager.matchParms(commParms, currentParms)) || !isOpen()) {
	    closeConnection(true);
	    currentParms = (CommParameters)CommManager.getRS232Parms(commParms);
            // One attempt only; an open failure clears the parameters so the next call reopens, and
            // is reported to the caller.
            for (int count = 0; count < 1; count++) {
                try {
                    if (!isOpen())
                        openConnection(currentParms.getPortName());
                }
                catch (Exception e) {
                    currentParms = null;
                    try {Thread.sleep(100); } catch(InterruptedException ex){}
                    throw new CommException("Could not open serial port", e);
                }
            }
	}
	try {
	    // Clearing both fields before the write keeps a reply that arrives before vWaitOnMsg takes
	    // the lock, since the wait is skipped when rcvMsg is already set. It also stops an earlier
	    // reply from passing for this one.
	    rcvMsg = null;
	    serialException = null;
	    // A sendLen of 0 writes nothing but still waits for a reply below.
	    if (sendLen > 0) {
                sb.append("\nTime stamp: " + System.currentTimeMillis());
		
		os.write(sendBuf, 0, sendLen);
                sb.append("\nBytes written: ");
                sb.append(IngenicoUtility.getMsgBytes(sendBuf, sendLen));
            }
	}
	catch(Exception e) {
            sb.append("\nCould not send message: ");
            sb.append("\nTime stamp: " + System.currentTimeMillis());
            sb.append(IngenicoUtility.getMsgBytes(sendBuf, sendLen));
            throw new CommException(sb.toString(), e);
        }
        
        
        try {
            // A one-byte send expects no reply, so sendMsg skips the wait and returns null.
            if (sendLen != 1) {
                sb.append("\nWaiting on mesage."); 
                sb.append("\nTime stamp: " + System.currentTimeMillis());
               
		vWaitOnMsg();
		portOwner = null;
		rtnBuf = baReceiveMessage();
	    }
        }
        catch(Exception e) {
            sb.append("\nCould not get response from device."); 
            sb.append("\nTime stamp: " + System.currentTimeMillis());
            sb.append("\nBytes read: ");
            sb.append(rtnBuf == null ? "None" : IngenicoUtility.getMsgBytes(rtnBuf, rtnBuf.length));
            sb.append("\ntimeOut set to: " + getTimeOut());
            sb.append(portOwner == null ? "\nportOwner is null" : "\nportOwner is " + portOwner.toString());
            throw new CommException(sb.toString(), e);
        }
        try {Thread.sleep(100); } catch(InterruptedException ex){}
	return rtnBuf;
    }

    private synchronized void openConnection(String portName) throws CommException {
	try {
	    portId = CommPortIdentifier.getPortIdentifier(portName);
        } catch (NoSuchPortException e) {
	    throw new CommException(e.getMessage(), e);
	}
	try {
	    // Opens the port under an owner name built from portName, waiting up to 10000 ms if
	    // another owner holds it.
	    spPort = (SerialPort) portId.open("Universal_" + portName, 10000);
  	} catch (PortInUseException e) {
	    throw new CommException(e.getMessage(), e);
	}
	try {
	    // Parameters are applied before the streams and listener exist; on failure the port is
	    // closed so it is not left held.
	    setConnectionParameters();
        } catch (CommException ce) {
	    spPort.close();
	    throw new CommException(ce.getMessage(), ce);
	}

	try {
	    os = spPort.getOutputStream();
	    is = spPort.getInputStream();
	} catch (IOException e) {
	    spPort.close();
	    throw new CommException("Error opening i/o streams", e);
	}
	try {
	    // The listener is registered before notifyOnDataAvailable, so a data event always has a
	    // handler.
	    spPort.addEventListener(this);
	} catch (TooManyListenersException e) {
	    spPort.close();
	    throw new CommException("Too many listners for port", e);
	}
	try {
	    spPort.notifyOnDataAvailable(true);
	    // With a 30 ms receive timeout, is.read() returns -1 instead of blocking, and the framing
	    // loops in serialEvent use that -1 to find gaps.
	    spPort.enableReceiveTimeout(30);
	} catch (UnsupportedCommOperationException e) {
		throw new CommException("Can not set port timeout", e);
	}
	// This is set only after every step has succeeded, so a partial open leaves isOpen false and
	// the next sendMsg tries again.
	isPhysicallyOpen = true;
    }
    
    public void setConnectionParameters() throws CommException {
	try {
	    // If the timeout cannot be read, the previous value is kept; only the serial settings
	    // below must succeed.
	    setTimeOut(currentParms.getTimeOut());
	} catch (Exception e) {}
	try {
            spPort.setSerialPortParams(currentParms.getBaudRate(), 
                                       currentParms.getDatabits(), 
                		       currentParms.getStopbits(), 
                                       currentParms.getParity());
        } catch (Exception e) {
	    throw new CommException("Invalid Serial Parameter", e);
 	}
    }

    public void setSurrender(boolean flagSurrender) { 				
	portOwner = null;
    }
    
    public void addDeviceStatusListener(DeviceStatusListener deviceListener) {
    }

    public SerialPort getSerialPort() {
	return spPort;
    }
    
    public void setClient(MessageHandlerClient oClient) {
            m_oClient = oClient;
    }
    
    public void reSetComm(int nSetBuffer) throws CommException {}
    
    public MessageHandlerClient getClient() {
        return m_oClient;
    }
}
