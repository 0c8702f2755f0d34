/*
 * Drives a request/response exchange with a serial device through the gnu.io API. sendMsg opens
 * the port on first use, resets the receive state, writes the request and blocks on
 * m_oEventMonitor. Meanwhile serialEvent runs on the port's event thread, collects incoming
 * chunks, reads the message length from the first chunk and notifies the waiter once that many
 * bytes have arrived. vWaitOnMsg and handleSerialErrors turn the outcome into an exception or let
 * baReceiveMessage assemble the reply. Carrier-detect events track attachment in m_attached and
 * report it through the DeviceStatusListener, and ownershipChange can hand the port to another
 * owner.
 */
package com.alnolix.comm;

import com.alnolix.jpos.CommManager;
import com.alnolix.jpos.DeviceStatusEvent;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import jpos.config.JposEntry;

import org.apache.log4j.Logger;

public class DeviceStream implements DeviceStreamIfc, SerialPortEventListener, CommPortOwnershipListener {

	private DeviceStatusListener m_DeviceStatusListener;

	private OutputStream m_OutputStream;
	private InputStream m_InputStream;
	private CommPortIdentifier m_CommPortIdentifier;
	private SerialPort m_SerialPort;
	private CommParameters m_CommParameters;
	private CommParameters m_CommParameters_saved;
	private boolean m_bIsPortOpen;
	private Exception m_ExceptionSerial;
	/**
	 * Lock and wake-up channel shared by the sending thread, which waits on it in vWaitOnMsg, and
	 * the serial event thread, which notifies it when a full reply arrives or the device drops.
	 */
	private Object m_oEventMonitor;
	private int m_nTimeout;
	private boolean	m_bAckOnly;
	private boolean	m_bCanSurrenderPort;

	/**
	 * Receive state for the current request, reset by sendMsg before each write: whether the
	 * length is known, the expected total length, the bytes received so far and the raw chunks in
	 * arrival order.
	 */
	private boolean m_bGotVli = false;
	/**
	 * Set once a complete reply has been collected; afterwards serialEvent only drains input and
	 * tracks attach state until the next sendMsg clears it.
	 */
	private boolean m_bDisregardSerialEvent = false;
	private int		m_nVLI = 0;
	private int		m_nNdx = 0;
	private Vector	m_VectorOfMsgs;

	private String m_ServiceName;	// jpos service name
	private Object m_oControlName;

	private MessageHandlerClient m_oClient;

	private boolean m_attached = false;
	/**
	 * Set when the non-javax.comm library reports carrier detect dropping, and consumed by the
	 * next attach event while events are being disregarded.
	 */
	private boolean m_busreset = false;
	/**
	 * Stays true until openConnection checks which serial library is loaded, and selects how
	 * serialEvent filters events by their new value.
	 */
	private boolean m_isSunCommAPIImpl = true;

	private static Logger	s_Logger = Logger.getLogger(DeviceStream.class);

	public DeviceStream (String ControlName, Object parms)
	{
		m_bIsPortOpen		= false;
		m_oEventMonitor		= new Object();
		// Default wait for a reply in milliseconds, replaced by the configured timeout in
		// setConnectionParameters.
		m_nTimeout			= 3000;
		m_CommParameters 	= null;
		m_CommParameters_saved = null;
		m_bAckOnly			= false;
		m_bCanSurrenderPort	= true;
		m_DeviceStatusListener = null;

		m_ServiceName   	= ControlName;
		m_oControlName  	= parms;
		s_Logger.info("TAG_INGENICO_. " + toString());
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("TAG_INGENICO_" + "DeviceStream: " + hashCode() + '\n');
		sb.append("Jpos Device Service Name: " + m_ServiceName.toString());

		return sb.toString();
	}

	public void serialEvent(SerialPortEvent sevnt) {

		if(s_Logger.isDebugEnabled()) {
			s_Logger.debug("TAG_INGENICO_. " + "SerialPortEvent info. " + sevnt.toString());
			s_Logger.debug("TAG_INGENICO_. " + "DeviceStream info. " + toString());
			s_Logger.debug("TAG_INGENICO_. " + "Current thread info. " + Thread.currentThread().toString());
			s_Logger.debug("TAG_INGENICO_. " + "Current thread name: " + Thread.currentThread().getName());
		}

		if (!m_bDisregardSerialEvent) {
			s_Logger.debug("New Value: " + sevnt.getNewValue());
			s_Logger.debug("Event type: " + sevnt.getEventType());

			// With the javax.comm implementation, only events whose new value is true are handled
			// here; with the other library every event is. The javax.comm events with a false
			// value fall to the next branch.
			if((m_isSunCommAPIImpl && sevnt.getNewValue()) || !m_isSunCommAPIImpl) {
				switch (sevnt.getEventType()) {
				case SerialPortEvent.DATA_AVAILABLE:
					synchronized(m_oEventMonitor){
						try {
							try {
								// Waiting releases the monitor for up to 25 ms, giving more bytes
								// time to arrive so the length header is more likely to come in
								// one chunk.
								m_oEventMonitor.wait(25);
							} catch (InterruptedException e) {
								s_Logger.debug("ignore Interrupted Exception: " + e.getCause());
							}
							int nNumOfbytes = 0;
							nNumOfbytes = m_InputStream.available();
							// Until the length is known at least four bytes are needed, because
							// the header may occupy bytes 0 to 3. The unread bytes stay in the
							// stream for the next DATA_AVAILABLE event, and this break also skips
							// the completion check below.
							if (nNumOfbytes < 4 && !m_bGotVli) {
								s_Logger.debug("TAG_INGENICO_. " + "only available bytes: " + nNumOfbytes);
								s_Logger.debug("TAG_INGENICO_. " + "delay read till we get enough bytes to retrieve UIA message length");
								break;	// break from case DATA_AVAILABLE
							}
							if (nNumOfbytes > 0) {
								byte[] oTmpBuffer = new byte[nNumOfbytes];
								m_InputStream.read(oTmpBuffer, 0, nNumOfbytes);

								if(s_Logger.isDebugEnabled()) {
									s_Logger.debug("TAG_INGENICO_. " + "available bytes: " + nNumOfbytes);
									s_Logger.debug("TAG_INGENICO_. " + IngenicoUtility.getMsgBytes_(oTmpBuffer, nNumOfbytes));
								}

								// the message length is taken from the first chunk of a message
								if(!m_bGotVli) {
									// A zero in byte 1 means a 16-bit little-endian length in
									// bytes 2 and 3; for example 0x10 and 0x01 give 0x0110 = 272.
									// Otherwise byte 1 itself, read unsigned, is the length, so
									// 0x20 gives 32.
									if(oTmpBuffer[1] == 0) {
										m_bGotVli = true;
										m_nVLI = ((((int)oTmpBuffer[3])&0xff) << 8) | (((int)oTmpBuffer[2])&0xff);
									} else if((((int)oTmpBuffer[1])&0xff) > 0) {
										m_bGotVli = true;
										m_nVLI = ((int)oTmpBuffer[1])&0xff;
									}
								}
								// Every chunk is kept whole, including the header and any bytes
								// beyond the length; baReceiveMessage trims them later.
								m_VectorOfMsgs.add(oTmpBuffer);
								// m_nNdx counts all bytes of the reply so far, so it is compared
								// directly against the total length below.
								m_nNdx += nNumOfbytes;
							}
						} catch(Exception e) {
							s_Logger.fatal("TAG_INGENICO_. " + "Caught Exception while reading bytes from port", e);
							// The exception is stored rather than thrown, because this runs on the
							// event thread; handleSerialErrors rethrows it on the sending thread.
							m_ExceptionSerial = e;
						}

						// Completion needs a length of at least 5 and at least that many bytes.
						// For example, a length of 272 with chunks of 100, 100 and 80 bytes
						// notifies after the third chunk, when m_nNdx reaches 280.
						if(m_nVLI >= 5 && m_nVLI <= m_nNdx) {
							m_bDisregardSerialEvent = true;
							if(s_Logger.isDebugEnabled()) {
								s_Logger.debug("TAG_INGENICO_. " + "Notifying. m_nVLI = "+m_nVLI);
							}
							m_oEventMonitor.notify();
						}
					}

					break;
				case SerialPortEvent.CD:
					s_Logger.info("TAG_INGENICO_. " + (sevnt.getNewValue() ? "_EventObject: newValue" :
						(sevnt.getOldValue() ? "_EventObject: newValue=false oldValue=true" :
							"_EventObject: Impossible! newValue=false oldValue=false.")));
					if(sevnt.getNewValue()) {
						s_Logger.warn("TAG_INGENICO_. " + "_Device Attached!");
						// Attachment is recorded through signalOnline, which also sets m_attached
						// that sendMsg and handleSerialErrors check.
						signalOnline(2001);
					} else if(sevnt.getOldValue()) {
						s_Logger.debug("TAG_INGENICO_. " + "_SerialPortEvent.CD sevnt.getOldValue()");
						if(!m_isSunCommAPIImpl) {
							// remember the bus reset so the next attach wakes the waiting thread
							s_Logger.debug("TAG_INGENICO_. " + "Serial IO event for USB bus reset");
							m_busreset = true;
						}
					} else if(!sevnt.getOldValue()) {
						s_Logger.warn("TAG_INGENICO_. " + "_Device Unattached!");

						// After marking the device offline, the waiting sender is woken so
						// handleSerialErrors can report the detach instead of running to its
						// timeout.
						signalOffline(2003);
						synchronized(m_oEventMonitor){
							s_Logger.debug("notify recv thread to abort");
							m_oEventMonitor.notify();
						}
					}
					else {
						s_Logger.warn("TAG_INGENICO_. " + "_SerialPortEvent.CD of unknown value!");
					}
					break;
				default:
					s_Logger.debug("TAG_INGENICO_. " + "_Got a serial event: " + sevnt.getEventType());
				}
			} else if (m_isSunCommAPIImpl && !sevnt.getNewValue()) {
				switch (sevnt.getEventType()) {
				case SerialPortEvent.CD:
					s_Logger.warn("TAG_INGENICO_. " + "___Device Unattached___!, this may be caused by UIA reset bus" );
					// With javax.comm a carrier drop arrives with a false new value, so only the
					// waiting sender is woken here; m_attached is left as it is.
					synchronized(m_oEventMonitor){
						s_Logger.warn("notify event monitor to abort waiting for response" );
						m_oEventMonitor.notify();
					}
					break;
				default:
					s_Logger.debug("Ignore this serial event for sun implementaion with no New value: " + sevnt.getEventType());
				}
			}
			else{
				s_Logger.warn("Ignore this serial event: " + sevnt.getEventType());
			}
		} else {
			// A complete message was received: drain incoming data and only track attach state.

			s_Logger.debug("TAG_INGENICO_. " + "Disregarding Serial Event");
			s_Logger.debug("TAG_INGENICO_. " + ((sevnt.getEventType() == SerialPortEvent.DATA_AVAILABLE) ?
					"DATA_AVAILABLE" : "Not of type DATA_AVAILABLE"));
			// Bytes arriving after a complete reply are read and discarded, so they cannot leak
			// into the next request's receive state.
			if(sevnt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
				try {
					int nNumOfbytes = m_InputStream.available();
					if (nNumOfbytes > 0) {
						byte[] oTmpBuffer = new byte[nNumOfbytes];
						m_InputStream.read(oTmpBuffer, 0, nNumOfbytes);
						if(s_Logger.isDebugEnabled()) {
							s_Logger.debug("TAG_INGENICO_. " + IngenicoUtility.getMsgBytes_(oTmpBuffer, nNumOfbytes));
						}
					}
				} catch (IOException e) {
					s_Logger.fatal("TAG_INGENICO_. " + "IOException at read while disregarding serial event." + e.getMessage());
				}
			} else if(sevnt.getEventType() == SerialPortEvent.CD){
				s_Logger.info("TAG_INGENICO_. " + (sevnt.getNewValue() ? "EventObject: newValue" :
					(sevnt.getOldValue() ? "EventObject: newValue=false oldValue=true" :
						"EventObject: Impossible! newValue=false oldValue=false.")));
				if(sevnt.getNewValue()) {
					s_Logger.warn("TAG_INGENICO_. " + "Device Attached!");
					signalOnline(2001);
					// This notify targets a thread waiting on this object's own monitor, not on
					// m_oEventMonitor. With the non-javax.comm library it only fires after a
					// remembered bus reset, which it then clears.
					if (m_isSunCommAPIImpl || (!m_isSunCommAPIImpl && m_busreset)) {
						s_Logger.warn("TAG_INGENICO_. " + "wake up main thread just in case!");
						synchronized (this) {
							this.notify();
						}
						m_busreset = false;
					}
				} else if(sevnt.getOldValue()) {
					s_Logger.debug("TAG_INGENICO_. " + "SerialPortEvent.CD sevnt.getOldValue()");
					s_Logger.warn("TAG_INGENICO_. " + "Serial IO Driver Device Unattached!");
					signalOffline(2003);
					synchronized(m_oEventMonitor){
						s_Logger.debug("notify recv thread to abort");
						m_oEventMonitor.notify();
					}
				} else if(!sevnt.getOldValue()) {
					s_Logger.warn("TAG_INGENICO_. " + "Device Unattached!");
					signalOffline(2003);
					synchronized(m_oEventMonitor){
						s_Logger.debug("notify recv thread to abort");
						m_oEventMonitor.notify();
					}
				}
				else {
					s_Logger.warn("TAG_INGENICO_. " + "SerialPortEvent.CD of unknown value!");
				}
			}
			else{
				s_Logger.debug("TAG_INGENICO_. " + "Got a serial event: " + sevnt.getEventType());
			}
		}
	}

	/**
	 * Clears m_attached so the next sendMsg or wait fails with "Device is detached". The listener
	 * is told only when the EnablePowerReporting property is a positive value other than 10; the
	 * property must hold an Integer for the cast to succeed.
	 */
	public void signalOffline(int status){
		s_Logger.warn("device is off line");
		m_attached = false;

		int power_reporting = 0;
		JposEntry jpbNode = m_oClient.getJposService().getJposEntry();
		if(jpbNode.hasPropertyWithName("EnablePowerReporting"))
			power_reporting = (Integer)jpbNode.getPropertyValue("EnablePowerReporting");

		if(power_reporting > 0 && power_reporting != 10) {
			s_Logger.debug("signal offiline");
			m_DeviceStatusListener.deviceStatusChanged(new DeviceStatusEvent(m_oClient, 2003));
		}
		else {
			s_Logger.debug("no need of power status report, ignore this event");
		}
	}

	/**
	 * Returns before touching m_attached when no client is set, so an attach event then leaves the
	 * device marked as detached.
	 */
	public void signalOnline(int status){
		s_Logger.warn("device is back online");
		if (m_oClient == null) {
			return;
		}

		int power_reporting = 0;
		JposEntry jpbNode = m_oClient.getJposService().getJposEntry();
		if(jpbNode.hasPropertyWithName("EnablePowerReporting"))
			power_reporting = (Integer)jpbNode.getPropertyValue("EnablePowerReporting");

		m_attached = true;

		if(power_reporting > 0 && power_reporting != 10) {
			s_Logger.debug("signal online");
			m_DeviceStatusListener.deviceStatusChanged(new DeviceStatusEvent(m_oClient, 2001));
		} else {
			s_Logger.debug("no need of power status report, ignore this event");
		}
	}


	public void setTimeOut(int nMillis) {
		m_nTimeout = nMillis;
	}


	public int getTimeOut() {
		return m_nTimeout;
	}

	public boolean getAck()
	{
		return m_bAckOnly;
	}

	public void setAck(boolean bAckOnly)
	{
		m_bAckOnly = bAckOnly;
	}


	public SerialPort getSerialPort() {
		return m_SerialPort;
	}


	/**
	 * Holds m_oEventMonitor while waiting up to m_nTimeout ms. Whether woken by serialEvent or
	 * timed out, handleSerialErrors decides the result. An interrupt starts one more full wait of
	 * the same length. If an exception was already stored before waiting, no wait happens.
	 */
	protected void vWaitOnMsg() throws CommException,Exception {

		synchronized(m_oEventMonitor) {

			if(s_Logger.isDebugEnabled()) {
				s_Logger.debug("TAG_INGENICO_. " + ((m_nVLI==0) ? "vWaitOnMsg VLI is 0" : "vWaitOnMsg VLI = "+m_nVLI));

				s_Logger.debug("TAG_INGENICO_. " + "m_nTimeout=" + m_nTimeout);
			}

			if (m_ExceptionSerial == null)
			{
				try {
					m_oEventMonitor.wait(m_nTimeout);
					s_Logger.debug("TAG_INGENICO_. " + "Notified!");
				} catch (InterruptedException e) {
					s_Logger.debug("Interrupted: " + e.getCause());
					s_Logger.debug("ignore Interrupted Exception, still waiting for response");
					m_oEventMonitor.wait(m_nTimeout);
				}catch (Exception e) {
					s_Logger.fatal("TAG_INGENICO_. " + "Caught Exception during WAIT", e);
					throw new CommException("Could not wait for serial event",e);
				}
				handleSerialErrors();
			}
			else
			{
				s_Logger.debug("TAG_INGENICO_. " + "Handling serial errors");
				handleSerialErrors();
			}
		}
	}


	public byte[] waitOnMsg(int timeout) throws Exception {
		return null;
	}

	/**
	 * Copies the stored chunks in order into a buffer of exactly m_nVLI bytes. For example, with a
	 * length of 272 and chunks of 100, 100 and 80, it copies 100, 100 and 72 bytes, and the last 8
	 * are dropped. If fewer bytes than the length arrived, the tail of the buffer stays zero.
	 */
	public byte[] baReceiveMessage() throws CommException {

		byte[] rx_buffer = null;
		if (m_nVLI > 0) {
			int ndx = 0;
			rx_buffer = new byte[m_nVLI];
			Enumeration msgs_e = m_VectorOfMsgs.elements();
			while(msgs_e.hasMoreElements() && ndx < m_nVLI) {
				byte[] oTmpBuffer = (byte[])msgs_e.nextElement();
				int nCopyLen = oTmpBuffer.length;
				if ((ndx + oTmpBuffer.length) > m_nVLI) {
					s_Logger.warn("TAG_INGENICO_." + "DeviceStream: ignore garbage data");
					nCopyLen = m_nVLI - ndx;	// received data beyond the message length is not copied to the result
				}
				System.arraycopy(oTmpBuffer, 0, rx_buffer, ndx, nCopyLen);
				ndx += nCopyLen;
			}
			if (msgs_e.hasMoreElements()) {
				s_Logger.warn("TAG_INGENICO_." + "DeviceStream: ignore garbage data");
			}
		}

		if(s_Logger.isDebugEnabled()) {
			s_Logger.debug("TAG_INGENICO_. " + IngenicoUtility.getMsgBytes_(rx_buffer, rx_buffer.length));
		}

		return rx_buffer;
	}

	/**
	 * Checks run in a fixed order: detachment first, then an exception stored by the event thread,
	 * then a length still at 0, which means nothing usable arrived before the timeout.
	 */
	private void handleSerialErrors() throws CommException,Exception {

		if (!m_attached) {
			s_Logger.error("TAG_INGENICO_."+ toString() +": Device unplugged");
			throw new CommException("Device is detached");
		}

		if (m_ExceptionSerial != null) {
			s_Logger.fatal("TAG_INGENICO_. " + "Exception occurred: ", m_ExceptionSerial);
			throw m_ExceptionSerial;
		}
		else if (m_nVLI==0) {
			s_Logger.fatal("TAG_INGENICO_. " + "Timeout on read data -vli = 0");
			throw new CommException("Timeout On Read Data");
		} else if(s_Logger.isDebugEnabled()) {
			s_Logger.debug("TAG_INGENICO_. " + "VLI = "+m_nVLI);
		}
	}


	/**
	 * m_bIsPortOpen is cleared first so the next sendMsg reopens the port. The finally block still
	 * removes the listener, closes the port and nulls it even when closing a stream fails, which
	 * also makes a second call a no-op.
	 */
	public synchronized void closeConnection(boolean destroyParms) throws CommException {

		if (m_SerialPort != null) {
			try {
				s_Logger.info("TAG_INGENICO_. " + "Closing port");
				m_bIsPortOpen = false;
				m_OutputStream.close();
				m_InputStream.close();
			} catch (IOException e) {
				s_Logger.fatal("TAG_INGENICO_. " + "Exception at close", e);
				throw new CommException("Serial Connection streams failed to close");
			} finally {
				if (destroyParms)
				{
					// the next send fetches the parameters again
					m_CommParameters = null;
				}

				s_Logger.debug("TAG_INGENICO_. " + "Port will be closed.");
				try {
					m_SerialPort.removeEventListener();
					m_SerialPort.close();
					m_SerialPort = null;
				}
				catch(Exception ioex2){
					s_Logger.debug("Exception during port close" + ioex2);
				}
				s_Logger.debug("TAG_INGENICO_. " + "Port is now closed.");

			}
		}
	}


	public boolean isOpen() {
		return m_bIsPortOpen;
	}

	/**
	 * The method is synchronized, so one request at a time runs through the shared receive state.
	 * Before the write, the state is reset and m_ExceptionSerial cleared, so every event for this
	 * reply starts from zero.
	 */
	public synchronized byte[] sendMsg(Object parms, byte[] msg, int msgLength) throws CommException {

		if (m_CommParameters == null)
		{
			m_CommParameters = (CommParameters)CommManager.getRS232Parms(parms);
			s_Logger.debug("TAG_INGENICO_. " + (m_CommParameters == null ? "Parms is NULL" : m_CommParameters));
			m_CommParameters_saved = m_CommParameters;
		}

		if (!isOpen()) {
			// The port name comes from the parameters loaded above, so a null result from
			// getRS232Parms fails here.
			openConnection(m_CommParameters.getPortName());
		}

		m_oControlName = parms;

		m_bDisregardSerialEvent = false;
		m_bGotVli = false;
		m_nVLI = 0;
		m_nNdx = 0;
		m_VectorOfMsgs = new Vector();
		if(!m_attached) {
			s_Logger.error("device is detached");
			throw new CommException("Device is detached");
		}

		if(s_Logger.isDebugEnabled()) {
			s_Logger.debug("TAG_INGENICO_. " + IngenicoUtility.getMsgBytes_(msg, msgLength));
		}

		byte[] response = null;

		try {
			m_ExceptionSerial = null;
			m_OutputStream.write(msg, 0, msgLength);
			m_OutputStream.flush();
		} catch (IOException e) {
			s_Logger.fatal("TAG_INGENICO_. " + "Could not write message to port", e);
			throw new CommException("Could not write message to port", e);
		}

		try {
			s_Logger.debug("TAG_INGENICO_. " + "Wait on message");
			vWaitOnMsg();

			s_Logger.debug("TAG_INGENICO_. " + "Get message bytes");
			response = baReceiveMessage();

		} catch(CommException ce) {
			s_Logger.fatal("TAG_INGENICO_. " + " Comm Exception during recv", ce);
			throw ce;
		} catch (Exception e){
			s_Logger.fatal("TAG_INGENICO_. " + "Could not receive message from device", e);
			closeConnection(false);
			throw new CommException("Could not receive message from device", e);
		} finally {
			if(s_Logger.isDebugEnabled()) {
				s_Logger.debug("TAG_INGENICO_. " + ((response == null) ? "No message bytes received" : IngenicoUtility.getMsgBytes_(response, response.length)));
			}
		}
		try {
			Thread.sleep(10);
		} catch(InterruptedException ex) {
			s_Logger.fatal("TAG_INGENICO_. " + "InterruptedException", ex.getCause());
		}

		return response;
	}



	/**
	 * Each step below must succeed before the next one runs. Most failures close the port and
	 * throw a CommException. The port counts as open only after all of them, including the
	 * ownership listener, are done.
	 */
	private synchronized void openConnection(String portName) throws CommException {

		try {
			s_Logger.debug("TAG_INGENICO_. " + portName);
			CommPortIdentifier.getPortIdentifiers();
			m_CommPortIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			// Finding the port identifier is taken as proof that the device is attached.
			m_attached = true;
		} catch (NoSuchPortException e) {
			s_Logger.fatal("TAG_INGENICO_. NoSuchPortException", e);
			// print available port
			Enumeration ports = CommPortIdentifier.getPortIdentifiers();
			while (ports.hasMoreElements()) {
				CommPortIdentifier tmp_portId = (CommPortIdentifier) ports.nextElement();
				s_Logger.info("Available port: " + tmp_portId.getName());
			}
			throw new CommException("Device is detached", e);
		}

		try {
			int millisWaitTime = 5000;

			JposEntry jpbNode = m_oClient.getJposService().getJposEntry();

			// read the Jpos open port timeout property
			if(jpbNode.hasPropertyWithName("openTimeOut"))
				millisWaitTime = (Integer) jpbNode.getPropertyValue("openTimeOut");

			s_Logger.info("set open Timeout to: " + millisWaitTime + "ms");

			// Open a new SerialPort object on the given CommPortIdentifier
			m_SerialPort = (SerialPort) m_CommPortIdentifier.open("Ingenico", millisWaitTime);

			s_Logger.info("TAG_INGENICO_. " + (m_SerialPort == null ? "Port is NULL" : "Port open"));
		} catch (PortInUseException e) {
			// the port is already owned by someone else
			s_Logger.warn("TAG_INGENICO_. " + portName + " Current owner: " + m_CommPortIdentifier.getCurrentOwner());
			s_Logger.fatal("TAG_INGENICO_. " + e.getMessage(), e);
			if(m_SerialPort != null)
				m_SerialPort.close();
			m_CommPortIdentifier = null;
			throw new CommException(e.getMessage(), e);
		}

		s_Logger.info("TAG_INGENICO_. " + portName + " Current owner: " + m_CommPortIdentifier.getCurrentOwner());

		try {
			setConnectionParameters();
		} catch (CommException e) {
			s_Logger.fatal("TAG_INGENICO_. " + "Could not set connection parameters", e);
			s_Logger.debug("TAG_INGENICO_. " + "Port will be closed.");
			m_SerialPort.close();
			m_CommPortIdentifier = null;
			s_Logger.debug("TAG_INGENICO_. " + "Port is now closed.");
			throw new CommException(e.getMessage(),e);
		}

		try {
			m_OutputStream = m_SerialPort.getOutputStream();
			s_Logger.debug("TAG_INGENICO_. " + (m_OutputStream == null ? "OutputStream is NULL" : "Got OutputStream"));
			m_InputStream = m_SerialPort.getInputStream();
			s_Logger.debug("TAG_INGENICO_. " + (m_InputStream == null ? "InputStream is NULL" : "Got InputStream"));
		} catch (IOException e) {
			s_Logger.fatal("TAG_INGENICO_. " + "Could not get stream", e);
			s_Logger.debug("TAG_INGENICO_. " + "Port will be closed.");
			m_SerialPort.close();
			s_Logger.debug("TAG_INGENICO_. " + "Port is now closed.");
			throw new CommException("Error opening i/o streams", e);
		}

		try {
			s_Logger.info("TAG_INGENICO_. " + "Adding SerialPortEventListener");
			m_SerialPort.addEventListener(this);
		} catch (TooManyListenersException e) {
			s_Logger.fatal("TAG_INGENICO_. " + "TooManyListeners", e);
			s_Logger.debug("TAG_INGENICO_. " + "Port will be closed.");
			m_SerialPort.close();
			s_Logger.debug("TAG_INGENICO_. " + "Port is now closed.");
			throw new CommException("Too many listners for port", e);
		}

		// Carrier detect drives attach and detach handling, and data-available drives reply
		// collection, both in serialEvent.
		m_SerialPort.notifyOnCarrierDetect(true);
		m_SerialPort.notifyOnDataAvailable(true);

		try{
			// set default value 30ms
			int millisWaitTime = 30;

			JposEntry jpbNode = m_oClient.getJposService().getJposEntry();

			// read Jpos property value
			if(jpbNode.hasPropertyWithName("enableReceiveTimeout"))
				millisWaitTime = (Integer)jpbNode.getPropertyValue("enableReceiveTimeout");

			s_Logger.info("set enableReceiveTimeout Timeout to: " + millisWaitTime + "ms");
			// The receive timeout, 30 ms unless enableReceiveTimeout is set, bounds blocking reads
			// on the input stream.
			m_SerialPort.enableReceiveTimeout(millisWaitTime);

			if(m_SerialPort.isReceiveTimeoutEnabled()) {
				s_Logger.info("received timeout is supported");
			}
			else{
				s_Logger.warn("receive timeout is not supported!");
			}
		}catch(UnsupportedCommOperationException uoe){
			s_Logger.fatal("TAG_INGENICO_. " + "Caught UnsupportedCommOperationException", uoe);
			throw new CommException("Can not set port timeout",uoe);
		}

		m_CommPortIdentifier.addPortOwnershipListener(this);

		m_bIsPortOpen = true;

		s_Logger.debug("TAG_INGENICO_. " + "SerialPort is physically open");

		// the Serial IO library is recognized by its driver class
		try {
			// Passing false loads the class without initializing it. Finding javax.comm.JSPDriver
			// switches serialEvent to the rules of the other library.
			Class.forName("javax.comm.JSPDriver",false,getClass().getClassLoader());
			m_isSunCommAPIImpl = false;
			s_Logger.info("Use Serial IO lib");
		} catch (ClassNotFoundException e) {
			m_isSunCommAPIImpl = true;
			s_Logger.info("Use Sun Comm Implementation");
		}
	}

	public void setConnectionParameters() throws CommException {

		try {
			// A failure here only logs, and the previous m_nTimeout stays in effect, whereas bad
			// serial settings abort the open.
			setTimeOut(m_CommParameters.getTimeOut());
		} catch (Exception e) {
			s_Logger.fatal("TAG_INGENICO_. " + "Setting timeout in SerialParameters", e);
		}

		try {
			m_SerialPort.setSerialPortParams(m_CommParameters.getBaudRate(), m_CommParameters.getDatabits(),
					m_CommParameters.getStopbits(), m_CommParameters.getParity());
		} catch (Exception e) {
			s_Logger.fatal("TAG_INGENICO_. " + "Could not set SerialParameters", e);
			s_Logger.fatal("Serial parameters: " + m_CommParameters.toString());
			throw new CommException("Invalid Serial Parameter", e);
		}

		s_Logger.debug("TAG_INGENICO_. " + "Connection parameters set");
	}


	public void setSurrender(boolean bSurrender)
	{
		m_bCanSurrenderPort = bSurrender;
	}


	/**
	 * When another application requests the port and surrender is allowed, the connection is
	 * closed and the parameters dropped, so the next sendMsg reloads them and reopens.
	 * PORT_UNOWNED detaches this listener from the identifier.
	 */
	public void ownershipChange(int nType) {
		if(s_Logger.isInfoEnabled()) {
			s_Logger.info("TAG_INGENICO_. " + "ownershipChange event occurred: Type: " + nType + " listener: " + hashCode());
			s_Logger.info("TAG_INGENICO_. " + (m_bCanSurrenderPort ? "Can surrender port" : "Can not surrender port"));
		}

		if (nType == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED) {
			s_Logger.info("TAG_INGENICO_. " + "CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED");
			if (m_bCanSurrenderPort) {
				s_Logger.info("TAG_INGENICO_. " + (m_bCanSurrenderPort ? "Can Surrender Port" : "Cannot surrender port"));
				try {
					closeConnection(true);
					s_Logger.info("TAG_INGENICO_. " + "COM Port surrendered");
				}catch (Exception e) {
					s_Logger.fatal("TAG_INGENICO_. " + "Exception while closing connection", e);
				}

			}
		}
		else if (nType == CommPortOwnershipListener.PORT_OWNED) {
			s_Logger.info("TAG_INGENICO_. " + "CommPortOwnershipListener.PORT_OWNED");
		}
		else if (nType == CommPortOwnershipListener.PORT_UNOWNED) {
			s_Logger.info("TAG_INGENICO_. " + "CommPortOwnershipListener.PORT_UNOWNED");
			m_CommPortIdentifier.removePortOwnershipListener(this);
		}
	}


	public void addDeviceStatusListener(DeviceStatusListener aCommService){
		m_DeviceStatusListener = aCommService;
	}
	public void setClient(MessageHandlerClient aMessageHandleClient)
	{
		m_oClient = aMessageHandleClient;
	}
	public MessageHandlerClient getClient()
	{
		return m_oClient;
	}

	/**
	 * Closes without dropping the parameters, and falls back to the saved copy if an ownership
	 * surrender cleared them. It then pauses 1.5 s before looking up and opening the port again.
	 */
	private void reOpenConnection() throws CommException{
		s_Logger.info("try to re-open connection");
		closeConnection(false);

		if(m_CommParameters == null){
			// get from last saved
			m_CommParameters = m_CommParameters_saved;
		}
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			s_Logger.warn("_Thread sleep interrypted: " + e.getCause());
		}
		CommPortIdentifier.getPortIdentifiers();
		openConnection(m_CommParameters.getPortName());

	}


	public void reSetComm(int iState) throws CommException {
		s_Logger.warn("reset comm device mode: " + iState);
	}

}
