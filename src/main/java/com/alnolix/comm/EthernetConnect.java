/*
 * Manages one TCP connection to a device. The constructor connects at once and turns any failure
 * into a JposException, sendEMsg writes a request and can then read a length-prefixed reply, and
 * closeSocket releases the socket. sendEMsg locks on the class object, so all instances share one
 * lock, and each instance reads replies into its own 2048-byte buffer. Online and offline signals
 * go to the client set through setClient, together with the registered status listener.
 */
package com.alnolix.comm;

import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.BaseJposDeviceService;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import jpos.JposConst;
import jpos.JposException;

import org.apache.log4j.Logger;

public class EthernetConnect {
	// Full control over an ethernet connection
	private Socket m_Socket = null;
	private InputStream m_InputStream = null;
	private OutputStream m_OutputStream = null;
	private String m_ip = null;
	private int m_port = -1;
	/**
	 * Read timeout in milliseconds. It is applied to the socket in createSocket, and sendEMsg also
	 * sleeps for this long after an end-of-stream read.
	 */
	private int m_nTimeout = 3000;
	private DeviceStatusListener m_DeviceStatusListener;
	private MessageHandlerClient m_oClient;
    /**
     * Replies longer than this are cut off at this size. The buffer is reused across calls and
     * replaced only after a read failure.
     */
    private final int max_input_size = 2048;
    private byte[] input = new byte[max_input_size];
    private static Logger s_Logger = Logger.getLogger(EthernetConnect.class);
	
	/**
	 * Creates the EthernetConnect object according to the data given
	 * 
	 * @param sIp
	 *            The IP of the device
	 * @param nPort
	 *            The port in the device
	 * @exception JposException
	 */
	public EthernetConnect(String sIp, int nPort) throws JposException {
		setInputStream(null);
		setOutputStream(null);
		m_ip = sIp;
		m_port = nPort;
		m_DeviceStatusListener = null;
		try
		{
			// create the socket within the constructor.
			createSocket(m_ip, m_port);
		}
		catch (IOException ioe)
		{
			s_Logger.fatal("Could not get Ethernet Connection", ioe);
			IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not get Ethernet connection", ioe);
		}
		catch (Exception ex)
		{
			s_Logger.fatal("Could not get Ethernet Connection", ex);
			IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not get Ethernet connection", ex);
		}

	}

	/**
	 * Sets the inner timeout value.
	 * 
	 * @param nTimeout The value to set in the inner timeout.
	 */
	public void setTimeOut(int nTimeout) {
		// With no socket, the call is ignored. The stored value changes only if the socket accepts
		// the new timeout.
		if (m_Socket != null)
		{
			try
			{
				m_Socket.setSoTimeout(nTimeout);
				m_nTimeout = nTimeout;
			}
			catch (SocketException se)
			{
				s_Logger.debug("setTimeout. " + se.getMessage());
			}
		}
	}

	/**
	 * Gets the inner timeout value.
	 * 
	 * 
	 * @return int Returns the value of the inner timeout.
	 */
	public int getTimeOut() {
		return m_nTimeout;
	}
	
	public void createSocket(String ip, int port) throws UnknownHostException, IOException{
		s_Logger.debug("create socket from ip: "+ip+", and port: "+port);
        m_Socket = new Socket();
        // The connect attempt gives up after 5000 ms, independent of m_nTimeout, which governs
        // reads only once it is set below.
        m_Socket.connect(new InetSocketAddress(ip, port), 5000);
        setInputStream(m_Socket.getInputStream());
        s_Logger.debug("Got InputStream");
        setOutputStream(m_Socket.getOutputStream());
        s_Logger.debug("Got OutputStream");
        m_Socket.setSoTimeout(m_nTimeout);
	}	

	/**
	 * Writes the first length bytes of msg. When wait is true, it then reads the reply and returns
	 * a copy of exactly the bytes received; when wait is false, it returns null without reading.
	 */
	public byte[] sendEMsg(byte[] msg, int length, boolean wait) throws CommException,
			JposException {
		// Locking on the class rather than the instance keeps each write together with its reply
		// read across every connection.
		synchronized (EthernetConnect.class)
		{
			try
			{				
				getOutputStream().write(msg, 0, length);
			}
			catch (SocketException se)
			{
				s_Logger.fatal("Could not write message to port", se);
				throw new CommException("Could not write message to port", se);
			}
			catch (IOException ioe)
			{
				s_Logger.fatal("Could not write message to port", ioe);
				throw new CommException("Could not write message to port", ioe);
			}
			catch (Exception ex)
			{
				s_Logger.fatal("Could not write message to port", ex);
				throw new CommException("Could not write message to port", ex);
			}
			finally
			{
				if (s_Logger.isDebugEnabled())
				{
					s_Logger.debug("write: ");
					String s = IngenicoUtility.getMsgBytes_(msg, length);
					s_Logger.debug(s);
				}
			}
			if (wait==true)
			{
		        int total_bytes = 0;
		        int last_bytes = 0;
		        int input_remaining = max_input_size;
		        int uia_packet_size = 0;
		        // Each pass uses up one retry, so at most five reads are made even if the reply is
		        // incomplete.
		        int retry = 5;
		        
				try
				{
		            while ( input_remaining > 0 ) {
		            	if (retry-- <= 0)
		            		break;
		                int temp_bytes = getInputStream().read(input, last_bytes, input_remaining);
		                s_Logger.debug("Number of Bytes rec'd " + temp_bytes);
		                
		                // The length is taken once, from the first read that returns more than
		                // four bytes. Example: input[1..3] of 0x00, 0x10, 0x02 gives
		                // (0x02<<8)|0x10 = 528, while a nonzero input[1] of 0x20 gives 32.
		                if ( temp_bytes > 4 && uia_packet_size == 0 ) {
		                    // Packet length is taken from byte 1, or from bytes 2-3
		                    // (low byte first) when byte 1 is zero
		                    int temp = (int) (input[1] & 0xff);
		                    if (temp == 0)
		                        temp = (int) (input[3]&0xff)<<8 | (int) (input[2]&0xff);
		                    			                   
		                    uia_packet_size = temp;
		                    s_Logger.debug("UIA packet length: " + uia_packet_size);
		                }
		                else if (temp_bytes == -1)
		                {
		                	// On end of stream the loop skips the count update, so -1 is never
		                	// added to last_bytes, but the retry budget still shrinks.
		                	s_Logger.error("read error return -1");
		                	Thread.sleep(m_nTimeout);
		                	continue;
		                }
		                
		                last_bytes += temp_bytes;
		                if ( uia_packet_size > 0 ) {
		                    // The length counts the whole reply from byte 0 and is capped at the
		                    // buffer size. Example: a 528-byte packet with 300 bytes read leaves
		                    // 228 to read, and a 3000-byte packet stops at 2048.
		                    input_remaining = Math.min(uia_packet_size, max_input_size) - last_bytes;
		                }
		                else {
		                    input_remaining = max_input_size - last_bytes;
		                }
		            }				
				}
				catch (SocketException se)
				{
					s_Logger.fatal("Could not receive message from device", se);
					// The buffer is replaced on a read failure, so no partial reply is kept for a
					// later call with wait set to true.
					input = new byte[max_input_size];
					throw new CommException("Could not receive message from device", se);
				}
				catch (IOException ioe)
				{
					s_Logger.fatal("Could not receive message", ioe);
					input = new byte[max_input_size];
					throw new CommException("Could not receive message from device", ioe);	
				}
				catch (Exception ex)
				{
					s_Logger.fatal("Could not receive message", ex);
					input = new byte[max_input_size];
					throw new CommException("Could not receive message from device", ex);	
				}
	            
	            // Fewer than four bytes, including none when every read hit end of stream, is
	            // raised as a failure.
	            if (last_bytes < 4){
	            	s_Logger.error("invalid rec'd bytes number: " + last_bytes);
	            	s_Logger.error("this could be caused by ethernet link reset");
	            	throw new CommException("Could not receive message from device");
	            }
	            
                // Trimming to last_bytes keeps bytes left in the buffer from earlier replies out
                // of the result.
                byte[] result = new byte[last_bytes];
                System.arraycopy(input, 0, result, 0, last_bytes);	                
				if (s_Logger.isDebugEnabled())
				{
					s_Logger.debug("read: ");
					String srs = IngenicoUtility.getMsgBytes_(result, last_bytes);
					s_Logger.debug(srs);
				}
	            return result;
			}
			return null;
		}
	}

	/**
	 * Checks if the local socket is closed.
	 * 
	 * @return boolean Returns true/false, according to if the socket is closed.
	 */
	public boolean isEClosed() {
		if (m_Socket != null){
			return m_Socket.isClosed();
		}
		return true;
	}

	/**
	 * Checks if a connection is currently open between the client and the host.
	 * 
	 * @return boolean Returns true/false, according to the socket state
	 */
	public boolean isEConnected() {
		// Socket.isConnected stays true after close once a connection was made, so pair this with
		// isEClosed to test for a usable link.
		if (m_Socket != null){
			return m_Socket.isConnected();
		}
		return false;
	}

	/**
	 * Gets the Socket object.
	 * 
	 * @return Socket Returns the socket for current connection.
	 */
	public Socket getSocket() {
		return m_Socket;
	}
	
	public void close(Logger oLog) {
		closeSocket(oLog);
	}

	/**
	 * An already closed socket is left alone. A close error is logged at debug level only when a
	 * logger is passed; otherwise it is dropped.
	 */
	public void closeSocket(Logger oLog) {
		if (m_Socket != null)
		{
			try
			{
				if (m_Socket.isClosed() == false)
				{
					m_Socket.close();
				}
			}
			catch (IOException ioe)
			{
				if (oLog != null)
				{
					oLog.debug(ioe.getMessage());
				}
			}
		}
	}
	
	public String getIP() {
		return m_ip;
	}

	public int getPort() {
		return m_port;
	}	
	
	/**
	 * Does nothing without a client. Otherwise the client is cast to BaseJposDeviceService, so any
	 * other client type throws ClassCastException.
	 */
	public void signalOffline(int nState) {
		if (this.getClient() != null)
		{
			((BaseJposDeviceService)this.getClient()).signalOffline(nState, this, m_DeviceStatusListener);
		}
	}
	
	public void signalOnline(int nState) {
		if (this.getClient() != null)
		{
			((BaseJposDeviceService)this.getClient()).signalOnline(nState, this, m_DeviceStatusListener);
		}
	}
	
	/**
	 * Keeps only one listener; each call replaces the previous one.
	 */
	public void addDeviceStatusListener(DeviceStatusListener deviceStatusListener) {
		m_DeviceStatusListener = deviceStatusListener;
	}
	
	public void setOutputStream(OutputStream oOutputStream) {
		m_OutputStream = oOutputStream;
	}
	
	public OutputStream getOutputStream() {
		return m_OutputStream;
	}
	
	public void setInputStream(InputStream oInputStream) {
		m_InputStream = oInputStream;
	}
	
	public InputStream getInputStream() {
		return m_InputStream;
	}
	
	public void setClient(MessageHandlerClient oClient) {
		m_oClient = oClient;
	}
	
	public MessageHandlerClient getClient() {
		return m_oClient;
	}
		
}
