/*
 * Sends request bytes to a USB HID payment terminal and collects its reply, splitting and
 * reassembling messages across fixed 32-byte reports. sendMsg looks up the open HIDDevice from
 * USBHIDManager using the control's JposEntry and stores it in m_hiddevice, which write and read
 * then use, so those two rely on a device having been looked up first. write frames each report
 * with a 0x02 byte and a payload length, and read blocks until the length announced in the first
 * reply report has arrived. closeConnection and reSetComm make the manager drop its cached handle,
 * so the next send reopens the device.
 */
package com.alnolix.comm;

import com.codeminders.hidapi.HIDDevice;
import com.alnolix.jpos.DeviceStatusEvent;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.BaseJposDeviceService;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.util.Vector;

import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * <B>Description:</B><br>
 * Device stream class for USB HID support
 * 
 * <B>Relation:</B><br>
 * communication part for Ingenico API
 * 
 */
public class USBHIDDeviceStream implements DeviceStreamIfc {

	private static Logger s_Logger = Logger.getLogger(USBHIDDeviceStream.class);
	
	private String m_ServiceName; 
	private Object m_oControlName; 
	private MessageHandlerClient m_oClient;
	/**
	 * Read timeout in milliseconds passed to readTimeout for each report; it defaults to 5000 and
	 * is changed through setTimeOut.
	 */
	private int m_nTimeout; 
	private JposEntry m_jposentry;
	private boolean m_bAckOnly;
	private boolean m_bCanSurrenderPort;	
	private Vector<DeviceStatusListener> m_deviceStatusListener; 
	public Object m_oEventMonitor;
	private boolean bnotified = false;
	/**
	 * Every report carries two header bytes before its payload, so each 32-byte report moves at
	 * most 30 message bytes.
	 */
	private final int m_NumProtocolBytes = 2;
	private final int m_OutputReportByteLength = 32;
	private final int m_ProtocolType = 1;
	private final int m_max_packet = 100;                                  //Maximum packet length
	private static final int BUFSIZE = 2048;
	/**
	 * Raw reports of the reply currently being read; the vector is cleared at the start of each
	 * read and consumed by its reassembly step.
	 */
	private Vector<byte[]>m_msgvector = new Vector<byte[]> ();                //Vector to store received data
	private int m_bpMsgBlock_count = 0;
	
	private HIDDevice m_hiddevice; 

	public USBHIDDeviceStream(String serviceName, Object entry) { 
		this.m_ServiceName = serviceName;
		this.m_nTimeout = 5000;
		this.m_jposentry = (JposEntry) entry; 
		this.m_deviceStatusListener = new Vector<DeviceStatusListener>();
		this.m_oEventMonitor = new Object();	
	}

	/**
	 * Only a BaseJposDeviceService control supplies the JposEntry used as the lookup key; any
	 * other control type, or a device the manager cannot find, ends in a CommException reporting
	 * the device as detached.
	 */
	private HIDDevice getHIDDeviceEntity(Object control) throws CommException {
		if (control instanceof BaseJposDeviceService) {			
			JposEntry jentry = ((BaseJposDeviceService)control).getJposEntry();
			HIDDevice hiddev = USBHIDManager.getInstance().getHIDDeviceEntity(jentry);
			if (hiddev == null) {
				s_Logger.error("Could not find device");
				throw new CommException("Device is detached");
			}
			return hiddev;
		} 
		throw new CommException("Device is detached");
	}

	/**
	 * Each registered listener is notified with the client as the event source.
	 * EnablePowerReporting defaults to 1 when absent, and a value of zero or below, or exactly 10,
	 * suppresses the event for every listener.
	 */
	public void DeviceStatusChanged(int state) {
		for (int i = 0; i < m_deviceStatusListener.size(); i++) {
			DeviceStatusListener listener = m_deviceStatusListener.get(i);
			int enablePowerReporting = 1;
			if(m_jposentry.hasPropertyWithName("EnablePowerReporting"))
				enablePowerReporting = (Integer) m_jposentry.getPropertyValue("EnablePowerReporting");
			
			if (enablePowerReporting > 0 && enablePowerReporting != 10) {
				s_Logger.debug("Needs to report status change for this control");
				listener.deviceStatusChanged(new DeviceStatusEvent(m_oClient, state));
			}
		}
	}


	/**
	 * The status argument is not consulted. When surrender is allowed, the device is closed and
	 * the manager forgets its handle, and any failure is logged rather than propagated.
	 */
	public void ownershipChange(int status) {
		if (m_bCanSurrenderPort) {
			s_Logger.info("TAG_INGENICO_. " + (m_bCanSurrenderPort ? "Can Surrender Port"  : "Cannot surrender port"));
			try {
				closeConnection(true);			
				s_Logger.info("TAG_INGENICO_. COM Port surrendered");
			} catch (Exception e1) {
				s_Logger.fatal("TAG_INGENICO_. Exception while closing connection", e1);				
			}
		}
	}

	/**
	 * Write then read run inside one synchronized call, so no other send on this stream can come
	 * between a request and its reply; the device is looked up again on every call.
	 */
	public synchronized byte[] sendMsg(Object oControl, byte[] msg, int nMsgLength ) throws CommException{

		this.m_hiddevice = getHIDDeviceEntity(oControl);		
		if (this.m_hiddevice == null)
			throw new CommException("Device is detached");
		byte[] reply = null;
		
		try {
			write(msg, nMsgLength);
			if (s_Logger.isDebugEnabled()){
				s_Logger.debug("write: " + IngenicoUtility.getMsgBytes_(msg, msg.length));
			}
			reply = read();
		} catch (CommException e) {
			/*
			 * Indicate serious write/send problem to the caller.
			 */
			s_Logger.fatal("Cannot write or read message from device port: " + e);
			throw e;
		}
		
		return reply;
	}


	public synchronized void setSurrender(boolean surrender) {
		this.m_bCanSurrenderPort = surrender;
	}

	public synchronized void setTimeOut(int nTimeOutValue) {
		this.m_nTimeout  = nTimeOutValue;		
	}


	public synchronized int getTimeOut() {
		return m_nTimeout;
	}


	/**
	 * bForce is not consulted. A close failure is swallowed, and the refresh drops the manager's
	 * cached handle and reloads the device list, so the next lookup opens the device again.
	 */
	public synchronized void closeConnection(boolean bForce) throws CommException {

		try {						
    		if(m_hiddevice != null)
    			m_hiddevice.close();			
		} catch (IOException e) {}		
		if(m_hiddevice != null)
			USBHIDManager.getInstance().refreshDevice(m_jposentry);

	}



	public synchronized byte[] waitOnMsg(int nTimeOut) throws CommException, Exception {
		return null;
	}


	public synchronized void setAck(boolean bAck) {
		this.m_bAckOnly = bAck;
	}


	public synchronized boolean getAck() {
		return m_bAckOnly;
	}


	public synchronized void addDeviceStatusListener(DeviceStatusListener listener) {
		this.m_deviceStatusListener.add(listener);

	}


	public synchronized void setClient(MessageHandlerClient cClientHandler) {
		this.m_oClient = cClientHandler;
	}


	public synchronized MessageHandlerClient getClient() {
		return this.m_oClient;
	}


	/**
	 * The speed argument is ignored; only the manager's cached handle and device list are
	 * refreshed.
	 */
	public void reSetComm(int speed) throws CommException {
	    s_Logger.warn("Refresh device list");
        USBHIDManager.getInstance().refreshDevice(m_jposentry); 
	}


	public synchronized void write(byte[] bytes, int nMsgLength)throws CommException {

		try {	
			//Sent length
			int sentlength = 0;
			// Example: a 70-byte message gives three reports with payload lengths 30, 30 and 10,
			// each written as 0x02, length, payload.
			int LoadLength = m_OutputReportByteLength - m_NumProtocolBytes;
			byte[] buffer = new byte[m_OutputReportByteLength];
			
			while (sentlength < nMsgLength) {
				int idx = 0;
				buffer[idx] = (byte) 0x02;               //Set  protocol byte, set the first byte of buffer  to 02H;
				idx = 1;
				buffer[idx] = (byte)0x00;                //Reserve , or set the second byte of buffer  to 0;
				
				// A full 30-byte chunk is copied when at least that much remains; otherwise the
				// tail is copied and sentlength jumps to nMsgLength, which ends the loop.
				if((nMsgLength - sentlength) >= LoadLength) { //send only USB packet size of data
					int at = m_NumProtocolBytes;              // Buffer index = 2
					System.arraycopy(bytes, sentlength, buffer, at, LoadLength);
					sentlength = sentlength + LoadLength;
					buffer[1] = (byte)LoadLength;         //set byte length in the 2nd byte
				}
				else {  //Send only (nMsgLength - sentlength) number of data
					int at = m_NumProtocolBytes;
					System.arraycopy(bytes, sentlength, buffer, at, (nMsgLength - sentlength));
					buffer[1] = (byte)(nMsgLength - sentlength);
					sentlength = nMsgLength;
				}
				m_hiddevice.write(buffer);
			}

			if (s_Logger.isDebugEnabled()) {
				s_Logger.debug("HID write: " + IngenicoUtility.getMsgBytes_(bytes, nMsgLength));
			}
		} catch (Exception e) {
			s_Logger.fatal("write failed: " + e);
			s_Logger.warn( "close hid port since write fails");
			throw new CommException("Could not write message to port", e);
		}
	}

	public synchronized byte[] read() throws CommException {

		byte[] reply = null;

		try {
			int bytesRead = 0;
			int totalbytesRead = 0;
			int totalbytesExpected = 0;
			int readLength = 0;
			m_bpMsgBlock_count = 0;
			// Blocking mode is switched on for the report loop and switched off again once the
			// loop ends.
			m_hiddevice.enableBlocking();
			byte[] inputReportBuffer = new byte[m_OutputReportByteLength];//must be: the USB packet length
			boolean bfirsttime = true;
			m_msgvector.clear();

			// The loop ends when readTimeout returns zero or less, meaning nothing arrived within
			// m_nTimeout, or once the counted payload bytes reach the expected length.
			while(((bytesRead = m_hiddevice.readTimeout(inputReportBuffer, m_nTimeout)) > 0)){
				readLength = bytesRead - m_NumProtocolBytes;    //Get the actual number of communication data received
				totalbytesRead = totalbytesRead + readLength;	                
				if(bfirsttime){
					bfirsttime = false;
					// The expected reply length is the second payload byte of the first report;
					// when it is zero, the length comes from the next two payload bytes, low byte
					// first. Example: payload bytes 0x06, 0x00, 0x2C, 0x01 give 0x012C = 300.
					totalbytesExpected = ((int)inputReportBuffer[1 + m_NumProtocolBytes] & 0x000000ff);
					if(totalbytesExpected == 0)
					totalbytesExpected = (((int)inputReportBuffer[3 + m_NumProtocolBytes] & 0x000000ff) << 8 | 
							((int)inputReportBuffer[2 + m_NumProtocolBytes] & 0x000000ff));

				}
				m_msgvector.add(inputReportBuffer);
				// A fresh buffer is allocated for each report because the vector stores
				// references, so reusing one array would overwrite the reports already stored.
				inputReportBuffer = new byte[m_OutputReportByteLength];
				if(totalbytesRead >= totalbytesExpected){
					break;
				}
			}


			m_hiddevice.disableBlocking();

			// The reply is trimmed to the announced length. Example: an expected 40 with two
			// reports counting 60 payload bytes yields 40 bytes, 30 from the first report and 10
			// from the second, each copied from offset 2.
			bytesRead = Math.min(totalbytesExpected, totalbytesRead);
			byte[] reply2 = new byte[bytesRead];
			int nlen = m_OutputReportByteLength - m_NumProtocolBytes;
			int n_Totallen = reply2.length;
			int Idx2 =0;
            for (int i = 0; i < m_msgvector.size(); i++) {
            	nlen = (n_Totallen > nlen ? nlen : n_Totallen);
            	System.arraycopy(m_msgvector.get(i), m_NumProtocolBytes, reply2,Idx2, nlen);
            	n_Totallen = n_Totallen - nlen;
            	Idx2 = Idx2 + nlen;
            }
			reply = reply2;
			if (s_Logger.isDebugEnabled()) {
				s_Logger.debug("HID read: " + IngenicoUtility.getMsgBytes_(reply, reply.length));
			}

			// An empty reply, caused by a timeout before any report or by an announced length of
			// zero, is reported as a read timeout.
			if ( reply == null || reply.length == 0) {
				s_Logger.error("Read timeout");
				throw new IOException("Read timout");
			}
		} catch (IOException e) {
			s_Logger.error(e);
			throw new CommException("Could not receive message from device", e);
		}
		return reply;

	}



}
