/*
 * Manages the link between a JavaPOS device service and a payment terminal over serial, USB HID or
 * Ethernet, and frames and sends the terminal's command packets. The constructor reads the
 * JposEntry for the log config, read timeout, productName and deviceBus, turns productName into a
 * numeric model code, then calls setupPort to pick a connection type and register or create the
 * connection through CommManager or NetManager. open() then runs pingPort, openDevice and
 * configureDevice in that order and closes the port if any of them fails. sendRcvMsg and
 * sendLongMsg build CRC-terminated frames and hand them to sendMyMsg, which routes by connection
 * type and maps transport errors to JavaPOS error codes. The static getLastError sends the X81
 * command and stores the decoded error code and description on the handler.
 */
package com.alnolix.jpos;

import com.alnolix.comm.CommException;
import com.alnolix.comm.CommParameters;
import com.alnolix.comm.EthernetConnect;
import com.alnolix.comm.NetManager;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Also serves as the DeviceStatusListener for its own connection: initParameters registers it, and
 * deviceStatusChanged passes each status on to the client.
 */
public abstract class MessageHandler_Base  implements MessageHandler, MessageHandlerConst, UIAConst, JposConst, JposDeviceServiceConst, DeviceStatusListener {
		
	//port information
	private CommParameters m_SerialParameters;		// object to hold port parameters.
	/**
	 * TCP port from the 'port' property; together with m_sIPAddress and the client it is the key
	 * for every NetManager lookup and removal.
	 */
	private int m_nPortNumber;
	private String m_sIPAddress;
	protected MessageHandlerClient __m_oClient;
	protected JposEntry __m_JposEntry;

	/**
	 * Created once by initEthernetParameters; close() sets it back to null, which makes open() and
	 * resetCommunication build a new one through setupPort.
	 */
	protected EthernetConnect			m_EthernetConnection;
	/**
	 * 0 for RS232, 1 for USB or HID, 2 for Ethernet, set by initParameters; the send, close and
	 * timeout methods all switch on it.
	 */
	private int 			m_nConnectionType;		// type of port selected.
	private boolean			m_usecodeminders = false;
	/**
	 * Read timeout in milliseconds: 3000 by default or the 'timeOut2' property, passed to each new
	 * connection and changed by setTimeOut and resetTimeOut.
	 */
	private int  			m_nTimeout;
	/**
	 * Copied from m_nTimeout before timeOut2 is read, so it starts at 3000 whatever the config
	 * says; afterwards only setSaveTimeOut changes it.
	 */
	private int 			m_nSaveTimeOut;
	

	protected String m_sSoftwareInfo;
	protected int __m_nAppVersion;
	protected int __m_nBuildNumber;
	protected SortedMap<String, String> __m_oSoftwareInfoMap = null;
	protected boolean __CapkeyExchange = false;
	private static Logger s_Logger = Logger.getLogger(MessageHandler_Base.class);

	/**
	 * Shared by all instances: set by startEftServer when exec succeeds and checked by
	 * startEftDownload.
	 */
	private static boolean eftServerRunning = false; 
	private static Process eftServerProcess;
	private static Process sendProcess;

	/**
	 * Numeric code derived from productName in the constructor, 0 when no marker matches; the
	 * value 3070 makes close() leave the connection open.
	 */
	protected int __m_nTerminalModel = 0;
	protected int __m_nTerminalVendorID = 2816;
	protected int __m_nTerminalProductID = 0;
	protected boolean __m_bOnGuardEnabled = false;
	protected boolean __m_bMacEnabled = false;
	protected boolean __m_bCodeSignEnabled = false;
	
	/**
	 * Filled by getLastError from the terminal's reply: raw bytes, the whole reply as text, the
	 * formatted code and the description.
	 */
	private byte[] getLastErrorBytes = null;
	private String getLastErrorString = "";
	private String getLastErrorCode = "";
	private String getLastErrorDescription = "";
	
	
	// these properties will tell you when the message handler is ready to process another request
	// it is used to satisfy the "Sync" methods.
	
	protected boolean __m_bEnablePing = true;
	
	/**
	 * While true, sendMyMsg refuses every message with JPOS_E_OFFLINE and the text 'Device is
	 * rebooting'.
	 */
	protected boolean __m_nTerminalActivated = false;
	
	// End Sync
	 

	public MessageHandler_Base(MessageHandlerClient client, JposEntry jposEntry ) throws JposException
	{
		
		__m_oClient = client;
		__m_JposEntry = jposEntry;

		m_nPortNumber = 0;
		m_sIPAddress = null;
		__m_nAppVersion = 0;
		__m_nBuildNumber = 0;
		m_nConnectionType = 0; // RS232 = 0, USB = 1, Ethernet = 2

		
		m_nTimeout = 3000; 
		m_nSaveTimeOut = m_nTimeout;
		
		__m_bEnablePing = true;
		
		// now initialize the log File for Log4j
		// Let's initialize the Log for this Class.
		if (jposEntry.hasPropertyWithName("configlog")){
	         // Log4j is configured before anything else, so the later log calls in this
	         // constructor already follow this file; a file that fails to load aborts construction
	         // with JPOS_E_FAILURE.
	         String sLogFileName = ((String)jposEntry.getPropertyValue("configlog"));
	         try{
	            DOMConfigurator.configure(sLogFileName);
	         }catch(Exception e){
	        	 IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not set up Log4J Configuration", e);
	         }
	    }
		
		// Must run before setupPort, because the serial parameters and the Ethernet connection
		// take m_nTimeout at the moment they are built.
		if( __m_JposEntry.hasPropertyWithName("timeOut2") ){
			Integer n = ((Integer)__m_JposEntry.getPropertyValue("timeOut2"));
			m_nTimeout = n.intValue();
			
			s_Logger.info(("read timeout set to: " + m_nTimeout));
		}
		String model = (String)__m_JposEntry.getPropertyValue("productName");
	
		
		// Markers are tested in this order and the first substring match wins, so a name holding
		// two markers gets the earlier one's code; for example, a name containing the first marker
		// yields 350. A name with none of them gives 0.
		if (model.lastIndexOf("iSC350") != -1) {
			__m_nTerminalModel = 350;
		} else if (model.lastIndexOf("iSC250") != -1){
			__m_nTerminalModel = 250;
		} else if (model.lastIndexOf("iSC220") != -1){
			__m_nTerminalModel = 220;
		} else if (model.lastIndexOf("iSC480") != -1){
			__m_nTerminalModel = 480;
		} else if (model.lastIndexOf("iUP250") != -1){
			__m_nTerminalModel = 2250;
		} else if (model.lastIndexOf("iPP350") != -1){
			__m_nTerminalModel = 1350;
		} else if (model.lastIndexOf("iPP320") != -1){
			__m_nTerminalModel = 1320;
		} else if (model.lastIndexOf("eN-Touch 1000") != -1){
			__m_nTerminalModel = 1000;
		} else if (model.lastIndexOf("Ingenico 6550") != -1){
			__m_nTerminalModel = 6550;
		} else if (model.lastIndexOf("Ingenico 6770") != -1){
			__m_nTerminalModel = 6770;
		} else if (model.lastIndexOf("Ingenico 6780") != -1){
			__m_nTerminalModel = 6780;
		} else if (model.lastIndexOf("Ingenico 6580") != -1){
			__m_nTerminalModel = 6580;
		} else if (model.lastIndexOf("Ingenico 6510") != -1){
			__m_nTerminalModel = 6510;
		}else if (model.lastIndexOf("Ingenico 3070") != -1){
			__m_nTerminalModel = 3070;
		} else if (model.lastIndexOf("Tetra Lane7000") != -1){
			__m_nTerminalModel = 7000;
		}else if (model.lastIndexOf("Tetra Lane5000") != -1){
			__m_nTerminalModel = 5000;
		}else {
			__m_nTerminalModel = 0; // Undetected
		}
	
		// Fails if deviceBus is missing or invalid, so a constructed handler always has a
		// connection type.
		setupPort();
		
		s_Logger.debug("Constructor MessageHandler_Base");
	}

	
	/**
	 * Called from the constructor, from open() when the connection is gone, and from
	 * resetCommunication after close(); without a deviceBus property it fails with JPOS_E_NOEXIST.
	 */
	private void setupPort() throws JposException {
		
		s_Logger.info("Try to get a comm device object");
		// now select a port, then initialize it and the I92 base.
		String sPort = "";
		String deviceBus = "";
	
		if( __m_JposEntry.hasPropertyWithName("deviceBus") ){
			deviceBus = ((String)__m_JposEntry.getPropertyValue("deviceBus"));
				
			if( s_Logger.isDebugEnabled() ){				
				s_Logger.debug("deviceBus property has a value: " + deviceBus);
			}
			initParameters(deviceBus);

		}else{
			s_Logger.error("Property 'deviceBus' does not exist in configuration file");
			throw new JposException(JPOS_E_NOEXIST);		
		}
		
	}
	
	/**
	 * Each of ping, openDevice and configureDevice that fails closes the port, ignoring errors
	 * from close itself. It then reports JPOS_E_OFFLINE when the message is one of the two
	 * transport texts, or JPOS_E_FAILURE naming the failed step.
	 */
	public synchronized  void  open() throws JposException
	{
	    // Cleared on each open so getDeviceInfo does not return data from an earlier session.
	    m_sSoftwareInfo = "";
	    __m_bEnablePing = true;
	    
		// Ethernet is set up again only when m_EthernetConnection is missing, because setupPort on
		// Ethernet reuses m_EthernetConnection once it is set.
		if ( ((CommManager.getRS232Connect(__m_JposEntry) == null) && (m_nConnectionType != 2))
				|| ((m_nConnectionType == 2) && (m_EthernetConnection == null)) ){

			setupPort();
		}
		
		// Only an explicit false changes anything; true or an absent property leaves the RS232
		// connection as it is.
		if( __m_JposEntry.hasPropertyWithName("surrenderPort") ){
			if( ! ((Boolean)__m_JposEntry.getPropertyValue("surrenderPort")).booleanValue()) {
				CommManager.getRS232Connect(__m_JposEntry).setSurrender(false);
			}
		}

		// The 0x71 turnaround test runs first, so an unreachable terminal is reported before
		// openDevice sends anything.
		try {
			s_Logger.debug("Sending a message turnaround test 0x71");
			pingPort();
		} catch (JposException e) {
			s_Logger.fatal("Caught Exception message turnaround test 0x71. ", e);
			
			
			try {
				s_Logger.debug("Attempt to close the Port");
				close();
				
			}catch(Exception e1) {
				s_Logger.debug("Closing the Port failed. " + e1.getMessage());
				
			}
			
			// The match is on exact text, ignoring case: a transport message worded any other way
			// becomes JPOS_E_FAILURE rather than JPOS_E_OFFLINE.
			if( e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
				e.getMessage().equalsIgnoreCase("Could not write message to port")){
				IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, e.getMessage(), e);
			}else{
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not send a message turnaround test 0x71. "+ e.getMessage(), e);
			}	
		}

		try{	
			s_Logger.debug("Calling openDevice");
			openDevice();
		}catch( JposException e){
			s_Logger.fatal("Caught JposException at openDevice. " + e);
			
			
			try {
				s_Logger.debug("Attempt to close the Port");
				close();
				
			}catch(Exception e1) {
				s_Logger.debug("Closing the Port failed. " + e1.getMessage());
				
			}
			
			if( e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
				e.getMessage().equalsIgnoreCase("Could not write message to port")){
				IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, e.getMessage(), e);
			}else{
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not open device. "+ e.getMessage(), e);
			}	
		}
			try{
				s_Logger.debug("Calling configureDevice");
				configureDevice();
			}catch( JposException e) {			
				s_Logger.fatal("Caught JposException at configure device" , e);
				
				
				try {
					s_Logger.debug("Attempt to close the Port");
					close();
					
				}catch(Exception e1) {
					s_Logger.debug("Closing the Port failed. " + e1.getMessage());
					
				}
				
				if( e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
					e.getMessage().equalsIgnoreCase("Could not write message to port")){
					IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, e.getMessage(), e);
				}else{
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not configure device"+ e.getMessage(), e);
				}				
			}
	}
	
	/**
	 * Fails only while the product ID is still 0, its initial value here; any other value passes,
	 * whatever the terminal model.
	 */
	public synchronized void validateVendorIDProductID() throws JposException {
		IngenicoUtility.throwIfCondition(__m_nTerminalProductID == 0, JPOS_E_FAILURE, "Product ID : " + __m_nTerminalProductID + " does not match terminal model: " + __m_nTerminalModel);
	}

	
	/**
	 * Empty after open() until code elsewhere fills m_sSoftwareInfo.
	 */
	public synchronized  String  getDeviceInfo() throws JposException
	{	
		return m_sSoftwareInfo;
	}
	
	public synchronized  int getConnectionType() throws JposException
	{	
		return m_nConnectionType;
	}
	
	/**
	 * Created lazily, so callers always get the same non-null map, sorted by key.
	 */
	public synchronized SortedMap<String, String> getDeviceInfoMap(){
		if( __m_oSoftwareInfoMap == null )
			__m_oSoftwareInfoMap = new TreeMap<String, String>();
		return __m_oSoftwareInfoMap;
	}	

	public synchronized int getAppVer()
	{	
		return __m_nAppVersion;
	}
	
	public synchronized int getBuildNumber()
	{	
		return __m_nBuildNumber;
	}	
	
	public synchronized boolean getMockUpModel(){
		return false;
	}
	
	public synchronized int getMaxPacketLength(){
		return 10240;
	}	

	/**
	 * Matches deviceBus ignoring case: RS232 gives type 0, HID and USB give 1, Ethernet gives 2,
	 * and any other value fails. The type is set before initSerialParameters because that method
	 * branches on it.
	 */
	private synchronized void initParameters(String deviceBus)	throws JposException {

		if (deviceBus.equalsIgnoreCase("RS232")) {
			s_Logger.debug(String.format("Connection type: %s", deviceBus.toUpperCase()) + " - Default");
			m_nConnectionType = 0;
			initSerialParameters();
			requestRNIService("SerialPort");

			// Registering on the connection CommManager holds for this JposEntry sends its status
			// events to deviceStatusChanged and ties the connection to the client.
			CommManager.getRS232Connect(__m_JposEntry).addDeviceStatusListener(this);
			CommManager.getRS232Connect(__m_JposEntry).setClient(__m_oClient);
			
		} else if (deviceBus.equalsIgnoreCase("HID")) {
			s_Logger.debug(String.format("Connection type: %s", deviceBus.toUpperCase()));
			m_nConnectionType = 1;
			initSerialParameters();
			requestRNIService("usbhid");
			
			CommManager.getRS232Connect(__m_JposEntry).addDeviceStatusListener(this);
			CommManager.getRS232Connect(__m_JposEntry).setClient(__m_oClient);
			
		} else if (deviceBus.equalsIgnoreCase("USB")) {
			s_Logger.debug(String.format("Connection type: %s", deviceBus.toUpperCase()));
			m_nConnectionType = 1; 
			initSerialParameters();
			requestRNIService("usbhid");

			CommManager.getRS232Connect(__m_JposEntry).addDeviceStatusListener(this);
			CommManager.getRS232Connect(__m_JposEntry).setClient(__m_oClient);
			
		} else if (deviceBus.equalsIgnoreCase("Ethernet")) {

			s_Logger.debug(String.format("Connection type: %s", deviceBus.toUpperCase()));
			m_nConnectionType = 2;

			// Ethernet bypasses CommManager: the connection lives in m_EthernetConnection and
			// NetManager instead.
			initEthernetParameters();
			
			m_EthernetConnection.addDeviceStatusListener(this);
			m_EthernetConnection.setClient(__m_oClient);
			
		} else {
			s_Logger.fatal("Connection type not specified: deviceBus property has invalid value. " + String.format("Connection type: %s", deviceBus.toUpperCase()));
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "deviceBus property has invalid value " + deviceBus);	
		}
	}
	
	/**
	 * Builds CommParameters from the JposEntry and hands them to CommManager under the client
	 * before initParameters fetches the connection from CommManager.
	 */
	private synchronized void initSerialParameters() throws JposException {
		
		this.m_SerialParameters = null;
		String strPortName = null;

		// This first condition is for getting the port name from the config file 
		// not from the USB/RS232 and creating a CommParameters object
		// with only the Port Name
		if (m_nConnectionType == 0){
			try {
				if( __m_JposEntry.hasPropertyWithName("portName") ){
					strPortName = ((String)__m_JposEntry.getPropertyValue("portName"));
				}else{
					s_Logger.fatal("No Port Name specified.");
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "No system port available for portName property described in config file.\n\t: Port does not exist: " + ((String)__m_JposEntry.getPropertyValue("portName")));
				}
				
				// strPortName is null, we cannot do anything else.
				if( strPortName == null ){
					s_Logger.debug("Port name is null");
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error collecting port name.  No system port available");
				}
				
				s_Logger.debug("Using port: " + strPortName);
			} catch (java.lang.Exception e) {
				s_Logger.fatal("Caught Exception. Could not get system port.", e);
				
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error collecting port name in initSerialPort()\nOrigin msg\t: " + e.getMessage(), e);
			}		
		}else if (m_nConnectionType == 1){
			
			// For USB a portName is optional, but one that is given must contain 'HID'; without
			// the property the port name stays null and goes into CommParameters as null.
			if( __m_JposEntry.hasPropertyWithName("portName") ){
				try{
					strPortName = ((String)__m_JposEntry.getPropertyValue("portName"));
					
					if( s_Logger.isDebugEnabled() ){
						s_Logger.debug("Port name specified in config");
						s_Logger.debug(strPortName);
					}
					if (strPortName.lastIndexOf("HID") == -1){ // is this valid port?
						s_Logger.debug("Port name is not valid");
						IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "No USB HID system port available");
					}
				}catch (java.lang.Exception e) {
					s_Logger.fatal("Caught Exception. Could not get system USB HID port.", e);
					
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error collecting usb hid port name in initSerialPort()\nOrigin msg\t: " + e.getMessage(), e);
				}
			}else{
				s_Logger.debug("No port described in config file");
			}
		}

		// now the comm parms. This will work with serial, or USBHID
		try {
			
			// Regardless of the connection type, we will throw in the port, the speed, the databits etc. 
			// the RS232 connect class can handle it however it needs to in the end.
			this.m_SerialParameters = new CommParameters(strPortName,(String)__m_JposEntry.getPropertyValue("baudRate"),(String)__m_JposEntry.getPropertyValue("dataBits"),(String)__m_JposEntry.getPropertyValue("stopBits"),(String)__m_JposEntry.getPropertyValue("parity"), m_nTimeout);
		} catch (java.lang.Exception e) {
			
			s_Logger.fatal("Caught Exception. Could not initialize serial parameters", e);
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error in initSerialPort()", e);
		}

		// Registration is keyed by client; initParameters looks the connection up right after this
		// returns.
		CommManager.addRS232Parms(__m_oClient, m_SerialParameters);
	}

	/**
	 * Both 'port' and 'ipaddress' must be present. The connection is built only when none exists,
	 * so repeated setupPort calls reuse it with the timeout it already has.
	 */
	private synchronized void initEthernetParameters() throws JposException {
		
		if( !__m_JposEntry.hasPropertyWithName("port") ||
			!__m_JposEntry.hasPropertyWithName("ipaddress")){
			s_Logger.fatal("No port/ipaddress specified in configuration");
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "No port/ipadm_nPorts specified");
		}

		if( m_EthernetConnection == null ){
			Integer n = ((Integer)__m_JposEntry.getPropertyValue("port"));
			m_nPortNumber = n.intValue();
			m_sIPAddress = (String)__m_JposEntry.getPropertyValue("ipaddress");
			try {
				// NetManager is keyed by address, port and client; pausePing, resumePing,
				// setTimeOut and resetTimeOut look the connection up again with the same three
				// values.
				m_EthernetConnection = (EthernetConnect) NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);

				m_EthernetConnection.setTimeOut(m_nTimeout);
				
			} catch (Exception e) {
				s_Logger.fatal("Caught JposException when getting EthernetConnection", e);
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "", e);
			}
		}
	}

	/**
	 * Accepts only 'SerialPort' or 'usbhid'; null or any other string fails with JPOS_E_ILLEGAL.
	 */
	private synchronized void requestRNIService(String portType) 	throws JposException {

		//------------------------------------------------------------
		// Request ports...
		//------------------------------------------------------------
		if( portType == null ){
			s_Logger.fatal("Port type is null");
			IngenicoUtility.throwIfCondition(true, JPOS_E_ILLEGAL, "Malformed RNIService request");
		}
		if( !portType.equals("SerialPort") && !portType.equals("usbhid")){
			s_Logger.fatal("Port type is not SerialPort");
			IngenicoUtility.throwIfCondition(true, JPOS_E_ILLEGAL, "Port type not supported");
		}
		
		int nStat = 0;
	}
	
	/**
	 * Clears __m_bEnablePing; on Ethernet it also looks the connection up in NetManager, and a
	 * failed lookup is logged rather than thrown.
	 */
	public synchronized void pausePing(){
		
		__m_bEnablePing = false;
		
		EthernetConnect ethconn = null;
		
		switch( m_nConnectionType ){
			case 2:
				try{
					ethconn = (EthernetConnect) NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
				}catch( java.lang.Exception e ){
					s_Logger.fatal("Caught Exception while pausePing(). " + e.getMessage(), e);
				}
				break;
			default:
				break;
		}
			
	}
	
	/**
	 * Sets __m_bEnablePing back to true; otherwise it matches pausePing, including the Ethernet
	 * lookup.
	 */
	public synchronized void resumePing(){
		
		__m_bEnablePing = true;
		
		EthernetConnect ethconn = null;
		
		switch( m_nConnectionType ){
			case 2:
				try{
					ethconn = (EthernetConnect) NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
				}catch( java.lang.Exception e ){
					s_Logger.fatal("Caught Exception while pausePing(). " + e.getMessage(), e);
				}	
				break;
			default:
				break;
		}
		
	}

	/**
	 * Sends an already framed packet and returns the terminal's reply bytes. It refuses a null
	 * packet, and refuses every packet while the terminal is marked activated. An Ethernet failure
	 * that is not a JposException also drops the connection from NetManager before it is mapped to
	 * OFFLINE or FAILURE.
	 */
	public synchronized byte[]  sendMyMsg(byte []pMessage, int length) throws JposException		
	{
		if (pMessage == null) {
			s_Logger.fatal("Message is null");
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Packet can not be null");
		}
		
		if( getTerminalActivated()) {
			throw new JposException(JPOS_E_OFFLINE, 12, "Device is rebooting");
		}	
		
		switch( m_nConnectionType ){
			case 2:
				try{
					if( m_EthernetConnection == null ){

						s_Logger.fatal("does not have ethernet connection object");

						IngenicoUtility.throwIfCondition(true, JPOS_E_NOHARDWARE, "No Ethernet connection Available");
					}
					
					return m_EthernetConnection.sendEMsg(pMessage, length, true);

				}catch( JposException e ){

					IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, e.getMessage(), e);
				}catch( java.lang.Exception e ){
					NetManager.removeEthernetConnect( m_sIPAddress, m_nPortNumber, __m_oClient, true, s_Logger );
					s_Logger.fatal("Caught Exception while sending message to device", e);
					if( e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
							e.getMessage().equalsIgnoreCase("Could not write message to port")){
						IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, e.getMessage(), e);
					}else{
						IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not communicate with device" + e.getMessage(), e);
					}
				}
				break;
			default:
				if( CommManager.getRS232Connect(__m_JposEntry) == null ){
					s_Logger.fatal("Serial port is NULL");
					IngenicoUtility.throwIfCondition(true, JPOS_E_NOHARDWARE, "No Port Available");
				}
				
				try{
					return CommManager.getRS232Connect(__m_JposEntry).sendMsg(__m_oClient, pMessage, length);
				}catch( java.lang.Exception e ){
					s_Logger.fatal("Caught Exception while sending message to device", e);

					// Serial and USB errors are mapped by exact message: a write failure becomes
					// OFFLINE with detail 10, a detached device OFFLINE with 11, a receive failure
					// or read timeout TIMEOUT with 10, and anything else FAILURE.
					if( e.getMessage().equalsIgnoreCase("Could not write message to port")){
						IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, 10, e.getMessage(), e);
					}else if(	e.getMessage().equalsIgnoreCase("Device is detached")) {
						IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, 11, e.getMessage(), e);
					}else if(	e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
							e.getMessage().equalsIgnoreCase("Timeout On Read Data") ){
						IngenicoUtility.throwIfCondition(true, JPOS_E_TIMEOUT, 10, e.getMessage(), e);
					}else{
						IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not communicate with device: " + e.getMessage(), e);
					}	
				}
				break;
		}

		return null;
	}

	
	/**
	 * Below 250 data bytes the frame is 0x05, one total-length byte, the payload, the data and a
	 * CRC, so datalen plus 4 bytes. For example, datalen 3 gives 7 bytes: byte 1 holds 7, the
	 * payload sits at 2, the data at 3 to 5 and the CRC at 6. From 250 up it uses the long layout
	 * of sendLongMsg.
	 */
	public synchronized byte[] sendRcvMsg(byte payload, byte[] data, int datalen) throws JposException {
		
		//check data
		if((data == null) && ( datalen > 0)){
			s_Logger.fatal("Message is NULL");
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Packet can not be null");
		}
		int index = 0;
		byte[] sendmsg = null;
		// create data packet for send. Prefix apdu with length of data array.
		if (datalen < 250)
		{
			sendmsg = new byte[(datalen + 4)];
			sendmsg[index++] = 0x05;	//SOH  
			sendmsg[index++] = (byte)(4 + datalen);
		} else {
			// Long layout: 0x05, a 0x00 byte, then the total length low byte first. For datalen
			// 300 the total is 306 (0x132), so bytes 2 and 3 are 0x32 and 0x01, the payload is at
			// 4, the data at 5 to 304 and the CRC at 305.
			sendmsg = new byte[(datalen + 6)];
			sendmsg[index++] = 0x05;	//SOH
			sendmsg[index++] = (byte)0x00;
			sendmsg[index++] = (byte)((6 + datalen) & 0xff);
			sendmsg[index++] = (byte)((6 + datalen) >> 8);					
		}

		sendmsg[index++] = (byte)payload;
		if (datalen > 0){
			try {
				System.arraycopy(data, 0, sendmsg, index, datalen);
			} catch(Exception e) {
				s_Logger.fatal("Could not copy array", e);
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not send long message", e);
			}
		}
		
		// The CRC is computed over every byte before the last slot and stored in it, so it must
		// come after the data copy.
		sendmsg[sendmsg.length-1] = IngenicoUtility.calcCRC(sendmsg, sendmsg.length-1);
		return sendMyMsg(sendmsg, sendmsg.length);
		
	}
	
	/**
	 * Always uses the long layout whatever datalen is; for example, datalen 10 gives a 16-byte
	 * frame whose length bytes are 0x10 and 0x00. A null data array fails the copy and is reported
	 * as JPOS_E_FAILURE.
	 */
	public synchronized byte[] sendLongMsg(byte payload, byte[] data, int datalen) throws JposException {

		int index = 0;
		byte[] sendmsg = new byte[(datalen + 6)];

		sendmsg[index++] = (byte)0x05;
		sendmsg[index++] = (byte)0x00;
		sendmsg[index++] = (byte)((6 + datalen) & 0xff);
		sendmsg[index++] = (byte)((6 + datalen) >> 8);
		sendmsg[index++] = (byte) payload;

		try {
			System.arraycopy(data, 0, sendmsg, index, datalen);
		} catch (Exception e) {
			s_Logger.fatal("Could not copy array", e);
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not send long message", e);
		}

		sendmsg[sendmsg.length-1] = IngenicoUtility.calcCRC(sendmsg, sendmsg.length-1);
		return sendMyMsg(sendmsg, sendmsg.length);
	}
	
	/**
	 * Unknown types and USB fall through to the RS232 case, so every non-Ethernet type closes and
	 * removes its CommManager connection. Model code 3070 skips the close on every type. On
	 * Ethernet, clearing m_EthernetConnection is what lets the next open() or setupPort build a
	 * new connection.
	 */
	public synchronized void close() throws JposException	{

		switch(m_nConnectionType){
			default:
				s_Logger.debug("case close default?");
			case 1:
				s_Logger.debug("case close usb");
			case 0:
				try{
					if ( __m_nTerminalModel != 3070 ){  // Do not close the connection for 3070.
						s_Logger.info("close port connection");
						if( CommManager.getRS232Connect(__m_JposEntry) != null ) {
							CommManager.getRS232Connect(__m_JposEntry).closeConnection(true);
						}
						s_Logger.info("Reset port object");
						CommManager.removeRS232Connect(__m_JposEntry);
					}
				}catch( CommException e ){
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, e.getMessage(), e);
				}
				
				break;
			case 2:
				if ( __m_nTerminalModel != 3070 ){  // Do not close the connection for 3070.
					if( m_EthernetConnection != null ){
						NetManager.removeEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient, true, s_Logger);
						m_EthernetConnection = null;						
					}
				}
				
				s_Logger.debug("case close ethernet");
			break;
		}		
	}
	
	/**
	 * Stores the timeout and pushes it to the live connection; unknown types fall through to the
	 * serial case. Failures are only logged, so the stored value can differ from what the
	 * connection uses.
	 */
	public synchronized void setTimeOut(int timeout){
		m_nTimeout = timeout;

		s_Logger.debug("set timeout to: " + m_nTimeout);
		switch(m_nConnectionType){
			default:
				s_Logger.debug("case close default?");
			case 0:
			case 1:	
				s_Logger.debug("case setTimeOut RS232");

				try{
					CommManager.getRS232Connect(__m_JposEntry).setTimeOut( m_nTimeout );
				}catch( JposException e ){
					// do nothing for now.
					s_Logger.error(e);
					s_Logger.error("Cannot set timeout to: " + m_nTimeout);
				}				
				break;

			case 2:
				s_Logger.debug("case setTimeOut ethernet");
				EthernetConnect ethconn = null;
				
				try{
					ethconn = (EthernetConnect) NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
					ethconn.setTimeOut(m_nTimeout);
				}catch( java.lang.Exception e ){
					s_Logger.error("Caught Exception setting timeout. " + e.getMessage(), e);
				}
				
				break;
		}

	}
	
	/**
	 * Restores the configured value, timeOut2 if present or else 3000, then applies it the same
	 * way setTimeOut does.
	 */
	public synchronized void resetTimeOut(){
		
		m_nTimeout = 3000;
		
		if( __m_JposEntry.hasPropertyWithName("timeOut2") ){
			m_nTimeout = ((Integer)__m_JposEntry.getPropertyValue("timeOut2")).intValue();
		}
		
		s_Logger.debug("reset timeout to: " + m_nTimeout);
		
		switch(m_nConnectionType){
			default:
				s_Logger.debug("case close default?");
			case 0:	
			case 1:	
				s_Logger.debug("case resetTimeOut RS232");

				try{
					CommManager.getRS232Connect(__m_JposEntry).setTimeOut( m_nTimeout );
				}catch( JposException e ){
					// do nothing for now.
					s_Logger.error("Cannot reset Timeout to: " + m_nTimeout);
				}				
				break;

			case 2:
				s_Logger.debug("case resetTimeOut ethernet");
				EthernetConnect ethconn = null;
				
				try{
					ethconn = (EthernetConnect) NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
					ethconn.setTimeOut(m_nTimeout);
				}catch( java.lang.Exception e ){
					s_Logger.error("Caught Exception resetting timeout. " + e.getMessage(), e);
				}
				
				break;
		}

	}	
	
	/**
	 * Serial and USB ask the connection, and return 0 if that query fails; any other type,
	 * Ethernet included, reports 3000 without asking.
	 */
	public synchronized int getTimeOut(){
		
		int timeout = 0;
		switch(m_nConnectionType){
	
		case 0:	
		case 1:	
			try{
				timeout = CommManager.getRS232Connect(__m_JposEntry).getTimeOut();
			}catch( JposException e ){
				// do nothing for now.
				s_Logger.error("cannot get timeout");
				s_Logger.error(e);
			}
			break;
		default:
			timeout = 3000;
			break;		
			
		}
		return timeout;
	}
		
	
	/**
	 * Sends I92_MSG_X31 up to twice and stops at the first reply whose CRC checks out and whose
	 * byte 3 is 0x00. A bad CRC throws and is reported as 'Could not clear screen'. Two valid
	 * replies with a nonzero status end the loop without any error.
	 */
	public synchronized void clearTerminalScreen() throws JposException{
		int nApdulen = 0;
 		
 		try{
			for(int i=0;i<2;i++){
			    byte btRxMsg[] =  sendMyMsg(Interface5992Const.I92_MSG_X31, Interface5992Const.I92_MSG_X31.length );
			    s_Logger.info("DEBUG:MessageHandler_Baseln720 Returned from sending message");
			    nApdulen = btRxMsg[1];
			    // Masking reads the length byte as unsigned. For example, a length of 6 means the
			    // CRC over bytes 0 to 4 is compared with byte 5.
			    nApdulen = nApdulen & 0xFF;
			    if (IngenicoUtility.calcCRC(btRxMsg, nApdulen-1) == btRxMsg[nApdulen-1]) {
			    	if (btRxMsg[3] == 0x00) {
						s_Logger.info("DEBUG:MessageHandler_Baseln728 Message received");
						break;
			    	}
			    } else {
			    	s_Logger.info("DEBUG:MessageHandler_Baseln723 Throwing an Exception");
			    	IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Invalid CRC");
			    }
			}	
 		} catch (JposException je) {
 			s_Logger.info("DEBUG:MessageHandler_Baseln733 " + je.getOrigException());
 			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not clear screen", je);
 		}
	}
	
	/**
	 * Logs status 2001 as attached and 2003 as unattached, then forwards every status, including
	 * any other value, to the client.
	 */
	public synchronized void deviceStatusChanged(DeviceStatusEvent event) {
		
		switch (event.getStatus()) {
			case 2001:
				s_Logger.warn("Device status changed: device attached.");
				break;
			case 2003:
				s_Logger.warn("Device status changed: device unattached.");
				break;
		}
		
		__m_oClient.deviceStatusChanged(event.getStatus());
	}

	/**
	 * Runs the command as a separate process; the shared flag is true only when exec returned
	 * without an IOException.
	 */
	private static synchronized boolean startEftServer(String command) {
		eftServerRunning = false;
		
		try {
			eftServerProcess = Runtime.getRuntime().exec(command);
			eftServerRunning = true;
		} catch (IOException e) {
			eftServerRunning = false;
			e.printStackTrace();
		}
	
		return eftServerRunning;
	}

	
	/**
	 * Destroys the process started by startEftServer, clears the shared flag and always returns
	 * false.
	 */
	public static boolean killEftServer() {
		eftServerProcess.destroy();
		eftServerRunning = false;
		return false;
	}


	/**
	 * Runs the command only while the server flag is set. It returns true whenever the flag was
	 * set on entry, even if exec then fails; that failure only clears the flag.
	 */
	public static boolean startEftDownload(String command) {
		if (eftServerRunning){
			try {

				sendProcess = Runtime.getRuntime().exec(command);
			} catch (IOException e) {
				eftServerRunning = false;
				e.printStackTrace();
			}
			return true;
		}
		else {
			return false;
		}
	
	}
		
	/**
	 * @return the terminalModel
	 */
	public int getTerminalModel() throws JposException{
		
		return __m_nTerminalModel;
	}
	
	public boolean onGuardEnabled() throws JposException{
	
		return __m_bOnGuardEnabled;
	}

	public boolean codeMacEnabled() throws JposException {
		
		return __m_bMacEnabled;
	}
	
public boolean codeSignEnabled() throws JposException {
		
		
//		Code Sign Disabled by Default
		
		return __m_bCodeSignEnabled;
	}
public boolean download() throws JposException {
	
	return false;
}

	public void setSaveTimeOut(int newTimeOut) {
		m_nSaveTimeOut = newTimeOut;
	}

	public int getSaveTimeOut() {
		return m_nSaveTimeOut;
	}

	/**
	 * Null after getLastError clears it, and also when the reply carried no data.
	 */
	public byte[] getBytesGetLastError() {
		return getLastErrorBytes;
	}

	public void setBytesGetLastError(byte[] info){
		getLastErrorBytes = info;
	}

	public String getStringGetLastError() {
		return getLastErrorString;
	}
	
	public void setStringGetLastError(String info){
		getLastErrorString = info;
	}	
	
	public String getStringGetLastErrorCode() {
		return getLastErrorCode;
	}

	public void setStringGetLastErrorCode(String info){
		getLastErrorCode = info;
	}	
	
	public String getStringGetLastErrorDescription() {
		return getLastErrorDescription;
	}

	public void setStringGetLastErrorDescription(String info){
		getLastErrorDescription = info;
	}

	
	// for reset communication:
	// the connection is closed and reopened;
	// level 3 additionally resets the comm through the I/O Service before that.
	public void resetCommunication(int commReset) throws JposException{
		
		// For serial and USB, close and setupPort are followed by a 2-second wait; Ethernet has no
		// wait. A failed reSetComm is only logged, so close and setupPort still run. Connection
		// types other than 0, 1 and 2 do nothing.
		switch (m_nConnectionType){
			case 0:	
			case 1:	
				 
				if(commReset == 3){
					try{
						CommManager.getRS232Connect(__m_JposEntry).reSetComm(3);

					}catch(Exception e){
						s_Logger.warn("exception during reset comm: " + e);
					}
				}
				// close and reopen connection:
				this.close();
				// Registers the serial parameters and this listener with CommManager again after
				// close() removed the connection.
				this.setupPort();
				
				// now sleep for 2 seconds to allow the reset everything to do what it needs to.
				try {
					Thread.sleep(2000);					
				} catch (InterruptedException e) {
					s_Logger.warn("sleep interrupted during reset communication");
				}
				break;
			case 2:
				s_Logger.warn("try to reset ethernet");
				s_Logger.debug("close ethernet connection");
				// close() nulls m_EthernetConnection unless the model code is 3070, so setupPort
				// then builds a new connection.
				this.close();
				s_Logger.debug("setup ethernet connection");
				this.setupPort();
				break;
			default:
				break;
		}	
	}
	
	
	
	  /**
	   * Sends the X81 command through the given handler's sendMyMsg and parses the reply. A reply
	   * with a bad CRC is rejected. Response -16 means no error data, 0 means error data follows,
	   * and any other code throws JPOS_E_FAILURE with that code. Each log message goes out once:
	   * at debug if enabled, else info, else trace, else warn.
	   */
	  public static synchronized UIAMessageMapper  getLastError(MessageHandler msgHandlerBase, Logger logger) throws JposException{

			UIAMessageMapper uiaMessage = null;
			
			try {
				
				// Cleared first so a failed or empty request leaves no error from an earlier call
				// behind.
				msgHandlerBase.setBytesGetLastError(null);
				msgHandlerBase.setStringGetLastError("");
				msgHandlerBase.setStringGetLastErrorCode("");
				msgHandlerBase.setStringGetLastErrorDescription("");
				
	    		byte[] result = msgHandlerBase.sendMyMsg(IngenicoConst.ING_CMD_X81, IngenicoConst.ING_CMD_X81.length);
	    		uiaMessage = UIAMessageMapper.parseUIAPacket(result);
	    		
			    // The CRC covers the first packet-length-minus-one bytes and is compared with the
			    // byte right after them.
			    if( IngenicoUtility.calcCRC(result, uiaMessage.getPacketLength()-1) != result[uiaMessage.getPacketLength()-1] ) {
			    	if( logger.isDebugEnabled() ){
			    		logger.debug("MessageHandler. In-valid CRC on Got LastError Data");
			    	}else if( logger.isInfoEnabled() ){
			    		logger.info("MessageHandler. In-valid CRC on Got LastError Data");
			    	}else if( logger.isTraceEnabled() ){
			    		logger.trace("MessageHandler. In-valid CRC on Got LastError Data");
			    	}else{
			    		logger.warn("MessageHandler. In-valid CRC on Got LastError Data");
			    	}
					throw new JposException(JPOS_E_FAILURE, "MessageHandler. In-valid CRC on Got LastError Data");
			    }
				
	    	    switch( uiaMessage.getResponseCode() ){
	    	    	case -16: //No Error(No Data), No Error Code / No Description returned.
	    	    		if( logger.isDebugEnabled() ){
		    	    		logger.debug("MessageHandler. Got LastError Data returned no data");
		    	    	}else if( logger.isInfoEnabled() ){
		    	    		logger.info("MessageHandler. Got LastError Data returned no data");
		    	    	}else if( logger.isTraceEnabled() ){
		    	    		logger.trace("MessageHandler. Got LastError Data returned no data");
		    	    	}else{
		    	    		logger.warn("MessageHandler. Got LastError Data returned no data");
		    	    	}
	    	    		break;
	    	    	case 0://OK response. Some Error Code / Description returned.
	    	    		if( logger.isDebugEnabled() ){
		    	    		logger.debug("MessageHandler. Got LastError Data returned some data");
		    	    	}else if( logger.isInfoEnabled() ){
		    	    		logger.info("MessageHandler. Got LastError Data returned some data");
		    	    	}else if( logger.isTraceEnabled() ){
		    	    		logger.trace("MessageHandler. Got LastError Data returned some data");
		    	    	}else{
		    	    		logger.warn("MessageHandler. Got LastError Data returned some data");
		    	    	}
	    	    		
	    	    		msgHandlerBase.setBytesGetLastError(uiaMessage.getData());
			    			   		    			      
				    	if( msgHandlerBase.getBytesGetLastError() != null ){
				    		// The whole data, code bytes included, is also kept as one string in
				    		// the platform default charset.
				    		msgHandlerBase.setStringGetLastError(new String(msgHandlerBase.getBytesGetLastError()));
				    	}
					    // A code needs at least 2 data bytes; with 0 or 1 only the raw bytes and
					    // their string form are stored.
					    if( (msgHandlerBase.getBytesGetLastError() != null) && (msgHandlerBase.getBytesGetLastError().length > 1) ){
						    
						    // Bytes 0 and 1 form the code low byte first: 0x34 followed by 0x12
						    // gives 0x1234.
						    byte byte1 = msgHandlerBase.getBytesGetLastError()[0];
						    byte byte2 = (byte) msgHandlerBase.getBytesGetLastError()[1];
						    int word = (byte2<<8 | (byte1&0xff));
					    	
						    msgHandlerBase.setStringGetLastErrorCode(String.format("0x%02X", word));

						    // Bytes after the first two become the description; for example, 7
						    // data bytes give a 2-byte code and a 5-byte description. With exactly
						    // 2 bytes the description stays empty.
						    if( msgHandlerBase.getBytesGetLastError().length > 2 ){
						    	
						    	byte[] remaining = new byte[msgHandlerBase.getBytesGetLastError().length-2];
						    	for( int i=2; i<msgHandlerBase.getBytesGetLastError().length; i++ ){
						    		remaining[i-2] = msgHandlerBase.getBytesGetLastError()[i];
						    	}
						    	
						    	msgHandlerBase.setStringGetLastErrorDescription(new String(remaining));
						    	
						    	if( logger.isDebugEnabled() ){
							    	logger.debug(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", msgHandlerBase.getStringGetLastErrorCode(), msgHandlerBase.getStringGetLastErrorDescription()));
							    }else if( logger.isInfoEnabled() ){
							    	logger.info(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", msgHandlerBase.getStringGetLastErrorCode(), msgHandlerBase.getStringGetLastErrorDescription()));
							    }else if( logger.isTraceEnabled() ){
							    	logger.trace(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", msgHandlerBase.getStringGetLastErrorCode(), msgHandlerBase.getStringGetLastErrorDescription()));
							    }else{
							    	logger.warn(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", msgHandlerBase.getStringGetLastErrorCode(), msgHandlerBase.getStringGetLastErrorDescription()));
							    }
						    }else{
						    	
						    	if( logger.isDebugEnabled() ){
							    	logger.debug(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", msgHandlerBase.getStringGetLastErrorCode(), msgHandlerBase.getStringGetLastErrorDescription()));
							    }else if( logger.isInfoEnabled() ){
							    	logger.info(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", msgHandlerBase.getStringGetLastErrorCode(), msgHandlerBase.getStringGetLastErrorDescription()));
							    }else if( logger.isTraceEnabled() ){
							    	logger.trace(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", msgHandlerBase.getStringGetLastErrorCode(), msgHandlerBase.getStringGetLastErrorDescription()));
							    }else{
							    	logger.warn(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", msgHandlerBase.getStringGetLastErrorCode(), msgHandlerBase.getStringGetLastErrorDescription()));
							    }
						    }
					    }else{
					    	
					    	if( logger.isDebugEnabled() ){
						    	logger.debug("MessageHandler. Last Error received. No Error Code and No Error Description available");
						    }else if( logger.isInfoEnabled() ){
						    	logger.info("MessageHandler. Last Error received. No Error Code and No Error Description available");
						    }else if( logger.isTraceEnabled() ){
						    	logger.trace("MessageHandler. Last Error received. No Error Code and No Error Description available");
						    }else{
						    	logger.warn("MessageHandler. Last Error received. No Error Code and No Error Description available");
						    }
					    }
	    	    		
	    	    		break;
	    	    	default:
			    	    	if( logger.isDebugEnabled() ){
			    	    		logger.debug(String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", uiaMessage.getResponseCode()));
			    	    	}else if( logger.isInfoEnabled() ){
			    	    		logger.info(String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", uiaMessage.getResponseCode()));
			    	    	}else if( logger.isTraceEnabled() ){
			    	    		logger.trace(String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", uiaMessage.getResponseCode()));
			    	    	}else{
			    	    		logger.warn(String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", uiaMessage.getResponseCode()));
			    	    	}            
		    	    		throw new JposException(JPOS_E_FAILURE, String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", uiaMessage.getResponseCode()));
	    	    
	    	    }
	    		
			}catch(JposException je){
				// Rethrown unchanged so the general Exception handler below does not wrap a
				// JposException a second time.
				throw je;
			} catch (Exception e) {
				
				if( logger.isDebugEnabled() ){
					logger.debug(String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
				}else if( logger.isInfoEnabled() ){
					logger.info(String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
				}else if( logger.isTraceEnabled() ){
					logger.trace(String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
				}else{
					logger.warn(String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
				}
				
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);			
			}
			
			return uiaMessage;
	  }


	/**
	 * Fixed at false here, and setTerminalResetBus ignores its argument.
	 */
	public boolean getTerminalResetBus() {
		return false;
	}

	public void setTerminalResetBus(boolean boolfile) {
		
	}

	/**
	 * Setting true blocks every sendMyMsg call until it is set back to false.
	 */
	public void setTerminalActivated(boolean activated){
		__m_nTerminalActivated = activated;
	}
	
	public boolean getTerminalActivated(){
		return __m_nTerminalActivated;
	}

}
