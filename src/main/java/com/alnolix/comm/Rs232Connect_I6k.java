/*
 * Talks to a serial device through an RXTX SerialPort with a blocking request and reply cycle.
 * sendMsg opens the port when parameters change, writes the request, and waits on eventMonitor.
 * serialEvent runs on the port's event thread, assembles the reply into rcvMsg and calls notify.
 * rcvMsg and serialException are shared between the threads under eventMonitor, and a -1 at index
 * 0 marks a failed read. Reply framing skips bytes until a known start byte and reads 0x00/0x05
 * frames by their length byte. Every read loop stops on an empty-read count or a deadline, except
 * the start-byte search. The class also listens for port ownership requests and gives up the port
 * when surrender is enabled.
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

public class Rs232Connect_I6k implements DeviceStreamIfc, SerialPortEventListener,CommPortOwnershipListener {
        /**
         * Only ever assigned null here; it appears in the error text of a failed reply.
         */
        private Object portOwner = null;
        private OutputStream os;
        private InputStream is;
        private CommPortIdentifier portId;
        private SerialPort spPort;
        private CommParameters currentParms = null;
        private boolean isPhysicallyOpen = false;
        /**
         * Read failure caught on the event thread; handleSerialErrors rethrows it to the sender,
         * and sendMsg clears it before each write.
         */
        private Exception serialException;
        private Object eventMonitor = new Object();
        /**
         * Reply passed from serialEvent to the sender: null means nothing has arrived yet, and a
         * single -1 byte means the read failed.
         */
        private byte[] rcvMsg;
        /**
         * Milliseconds the sender waits for a reply and the read deadline for a frame after 0x06;
         * setConnectionParameters reloads it from the port parameters.
         */
        private int timeOut = 20000;
        /**
         * When true, a reply that starts with 0x06 is returned as that single byte and no
         * following frame is read.
         */
        private boolean ACK_ONLY = false;
        /**
         * Set by setSurrender; while true, ownershipChange closes the port as soon as another
         * owner requests it.
         */
        private boolean _canSurrender = false;
        private MessageHandlerClient m_oClient;
        
        public Rs232Connect_I6k() {
            }
        
        public String toString() {
            StringBuffer str = new StringBuffer();
            str.append("Rs232Connect_I6k:\t");
            str.append(hashCode());
            return str.toString();
        }
        public void serialEvent(SerialPortEvent oEvent) {
	
            // Only events whose new value is true are handled, and the whole reply is read here
            // while eventMonitor is held, so the sender never sees a partial rcvMsg.
            if (oEvent.getNewValue()) {
                switch (oEvent.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
		    synchronized(eventMonitor) {
				byte[] msg = null;
                                int nCount = 0;
				int c = -1;
				boolean dataReady = false;
			 	try {
				// Bytes other than the five start bytes, including -1 from an empty read, are
				// dropped. This search has no count or deadline and keeps reading until a start
				// byte arrives.
				while (!dataReady) {
				    c = is.read();
				    switch (c) {
				        case 0x00:
					case 0x05:
				        case 0x02:
					case 0x15:
				        case 0x06:
				            dataReady = true;
					    // Each frame gets a 255-byte buffer; a longer frame raises an index
					    // exception, which the catch below turns into the error marker.
					    msg = new byte[255];
					    break;
				    }			
				}
			    	boolean bDone = false;
				int nIn = c;
			    	boolean inPacket = false;
                int uncaughtByte = 0;
                // Only the 0x06 path uses this deadline; the 0x00/0x05 and 0x02 paths are limited
                // by uncaughtByte instead.
                long lDeadline = System.currentTimeMillis() + timeOut;
                    switch (nIn) {
                        case 0x00:
                        case 0x05:
                            msg[nCount++] = (byte)nIn;
                            byte msgLen = -1;
                            // the second byte gives the frame length; stop once that many bytes are in
                            while (msgLen != nCount) {
                                int i = is.read();
                                if (i != -1)
                                    msg[nCount++] = (byte)i;
                                else
                                    ++uncaughtByte;

                                // Example: for 05 04 A1 B2, the length byte 04 is read when nCount
                                // reaches 2, and the loop stops after B2 at nCount 4. The length
                                // therefore counts the start and length bytes.
                                if (nCount==2)
                                    msgLen = msg[1];
                                // uncaughtByte counts every -1 read in the frame and is never
                                // reset. After 25 empty reads in total, the loop ends with the
                                // bytes gathered so far and raises no error.
                                if (msgLen == nCount || uncaughtByte == 25) break;
                            }
                            break;
                        case 0x02:
                            msg[nCount++] = (byte)nIn;
                            // As in the 0x00 path, 25 empty reads abort a 0x02 frame that never
                            // reaches 0x03.
                            while (!bDone && uncaughtByte < 25) {
                                nIn = is.read();
                                if (nIn != -1) {
                                    if (inPacket)
                                        bDone = true;
                                if (nIn == 0x03 || nIn == 0xFC)
                                        inPacket = true;
                                    msg[nCount++] = (byte)nIn;
                                }
                                else ++uncaughtByte;
                            }
                            break;
                        case 0x06:
                            msg[nCount++] = (byte)nIn;
                            if (getAck()) break;
                            // The framed reply may follow the ACK only after the device has
                            // worked, so it is waited for up to timeOut.
                            while (!bDone && System.currentTimeMillis() < lDeadline) {
                                nIn = is.read();
                                if (nIn != -1) {
                                    if (inPacket)
                                        bDone = true;
                                if (nIn == 0x03 || nIn == 0xFC)
                                        inPacket = true;
                                    msg[nCount++] = (byte)nIn;
                                }
                                else ++uncaughtByte;
                            }
                            break;
                        // 0x15 is always returned as a one-byte reply.
                        case 0x15:
                                msg[nCount++] = (byte)nIn;
                            break;
                    }
                    // Every path stores at least the start byte, so a successful event always
                    // leaves a non-empty rcvMsg. baReceiveMessage relies on this when it reads
                    // index 0 without a length check.
                    rcvMsg = new byte[nCount];
                    System.arraycopy(msg,0,rcvMsg,0,nCount);
                }
				catch (Exception e) { 
					serialException = e; 
					// The marker makes rcvMsg non-null, so the woken sender passes the null check
					// and handleSerialErrors rethrows serialException.
					rcvMsg = new byte[1];
					rcvMsg[0] = -1; 
                }
				finally {
					// Because notify sits in finally, a failed read still releases the sender
					// blocked in vWaitOnMsg or waitOnMsg.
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
			// A reply or failure that arrived before this lock was taken is handled without
			// waiting; otherwise the method waits once for up to timeOut ms.
			if ((rcvMsg == null) && (serialException == null)) {
				try { 
                    eventMonitor.wait(timeOut); 
                }
				catch(Exception ie) 
                { 
                    // An interrupted wait is wrapped and thrown instead of falling through to the
                    // timeout check.
                    throw new CommException("Could not wait for serial event", ie);
                }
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

	public byte[] baReceiveMessage() throws CommException {
		byte [] rMsg;
		// Tests index 0 for the -1 marker; one-byte replies (lone ACK or NAK) are returned.
		if (rcvMsg[0] == -1) {
			rcvMsg = null;
			throw new CommException("Error Reading Port");
		}
		rMsg = rcvMsg;
		rcvMsg = null;
		return rMsg;
	}

	private void handleSerialErrors() throws Exception {
		// rcvMsg is tested first, so a failed read (marker set) rethrows the stored exception,
		// while a wakeup with no data is reported as a timeout.
		if (rcvMsg == null) {
			throw new CommException("Timeout On Read Data");
		}
		if (serialException != null) 
			throw serialException;
	}
    
	public synchronized void closeConnection(boolean force) throws CommException {
		portOwner = null;
		// Without force only portOwner is cleared. With force, spPort.close sits in finally, so
		// the port is released even when a stream fails to close.
		if (force && (spPort != null)) {
		    try {
			isPhysicallyOpen = false;
			os.close();
			is.close();
		    }
		    catch (IOException ioe) {
			throw new CommException("Serial Connection streams failed to close");
		    }
		    finally {
			spPort.close();
		    }
		}
	}

	public boolean isOpen() {
		return(isPhysicallyOpen);
	}
    
	public synchronized byte[] sendMsg(Object commParms, byte[] sendBuf, int sendLen) throws CommException {
		if ((currentParms == null) || (!CommManager.matchParms(commParms, currentParms)) || !isOpen()) {
	            // os is non-null only once a connection has been opened, so the first call has
	            // nothing to close and passes false.
	            closeConnection(os != null);
	            currentParms = (CommParameters)CommManager.getRS232Parms(commParms);
		    try {
	    	    	// An open failure is passed on with currentParms already replaced; because
	    	    	// isOpen stays false, the next call tries to open again.
	    	    	if (!isOpen())
	   		    openConnection(currentParms.getPortName());
		    }
		    catch (CommException ce) {
			throw ce;
		    }
		}
        StringBuffer sb = new StringBuffer();
		try {
            // Clearing both fields before the write keeps a reply that arrives before vWaitOnMsg
            // takes the lock, and stops an earlier reply from passing for this one.
            rcvMsg = null;
            serialException = null;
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
		
		
		
		byte rtnBuf[] = null;
		try {
		    // A one-byte send expects no reply, so sendMsg skips the wait and returns null; a
		    // sendLen of 0 still waits.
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
        try {Thread.sleep(10); } catch(InterruptedException ex){}
        return rtnBuf;
    }

	private synchronized void openConnection(String portName) throws CommException {

		try {
		     portId = CommPortIdentifier.getPortIdentifier(portName);
	    }
		catch (NoSuchPortException e) {
	    	throw new CommException(e.getMessage(), e);
		}
		try {
		    // Opens under a fixed owner name, waiting up to 10000 ms if another owner holds the
		    // port.
		    spPort = (SerialPort) portId.open("eN-Touch 1000", 10000);
	  	}
		catch (PortInUseException e) {
		    throw new CommException(e.getMessage(), e);
		}
		try {
		    // Parameters are applied before the streams and listener exist; on failure the port is
		    // closed so it is not left held.
		    setConnectionParameters();
	     }
		catch (CommException ce) {
		    spPort.close();
		    throw new CommException(ce.getMessage(), ce);
		}
		try {
	 		os = spPort.getOutputStream();
	 		is = spPort.getInputStream();
		}
		catch (IOException e) {
			spPort.close();
			throw new CommException("Error opening i/o streams", e);
		}
		try {
	    	// The listener is registered before notifyOnDataAvailable, so a data event always has
	    	// a handler.
	    	spPort.addEventListener(this);
		} 
		catch (TooManyListenersException e) {
	    	spPort.close();
			throw new CommException("Too many listners for port", e);
		}
		try {
	    	spPort.notifyOnDataAvailable(true);
			// With a 30 ms receive timeout, is.read() returns -1 instead of blocking; the
			// empty-read counters in serialEvent depend on this.
			spPort.enableReceiveTimeout(30);
		} 
		catch (UnsupportedCommOperationException e) {
			throw new CommException("Can not set port timeout", e);
		}
		// The ownership listener is added only after every earlier step has succeeded, so
		// ownershipChange is only ever attached to a fully opened port.
		portId.addPortOwnershipListener(this);
		isPhysicallyOpen = true;
	}

	public void setConnectionParameters() throws CommException {
		try {
		    // If the timeout cannot be read, the previous value is kept; only the serial settings
		    // below must succeed.
		    setTimeOut(currentParms.getTimeOut());
		} 
        catch (Exception e) 
        {
        
        }
		try {
		    spPort.setSerialPortParams(currentParms.getBaudRate(), 
                                           currentParms.getDatabits(), 
		                    	   currentParms.getStopbits(), 
                                           currentParms.getParity());
        } catch (Exception e) {
		    throw new CommException("Invalid Serial Parameter", e);
	 	}
	}

        /**
         * Enables or disables giving up the port in ownershipChange, and also clears portOwner.
         */
        public void setSurrender(boolean flagSurrender) { 				
            portOwner = null;
            _canSurrender = flagSurrender;
        }

    
	public void ownershipChange(int type) {
		// The close runs on the ownership-notification thread, and its errors are dropped; a
		// later sendMsg sees isOpen false and reopens the port.
		if ((type == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED) && _canSurrender) {
	   		try { closeConnection(true); } catch (Exception e) {};
		}
	}
	
	public void addDeviceStatusListener(DeviceStatusListener oListener) {
	}
        
	public SerialPort getSerialPort() {
		return spPort;
	}
	
	public void setClient(MessageHandlerClient oClient) {
    	m_oClient = oClient;
	}
	
	public void reSetComm(int nReset) throws CommException {
	}
    
    public MessageHandlerClient getClient() {
    	return m_oClient;
    } 
}
