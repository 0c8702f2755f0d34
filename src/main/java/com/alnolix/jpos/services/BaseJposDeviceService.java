package com.alnolix.jpos.services;
import com.alnolix.jpos.JposDeviceServiceConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.Version;
import java.util.Enumeration;
import java.util.SortedMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import com.alnolix.jpos.DeviceStatusEvent;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.util.IngenicoUtility;
import java.util.concurrent.TimeUnit;
import jpos.events.StatusUpdateEvent;
import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.sig.decoder.FourByteRawDecoder;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.io.FileInputStream;
import java.io.IOException;
import jpos.events.DirectIOEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.alnolix.jpos.IngenicoConst;
import com.alnolix.jpos.services.telium.EMVMessage;
import com.alnolix.jpos.services.telium.IngDeviceManager;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import com.alnolix.jpos.IngManifestData;
import com.alnolix.jpos.IngManifestDataCRC32;
import com.alnolix.jpos.IngManifestDataCRC32MaxLength;
import com.alnolix.jpos.IngManifestDataMaxLength;
import jpos.events.DataEvent;

/**
 * The Class BaseJposDeviceService. Base constructs for all devices
 */
public abstract class BaseJposDeviceService implements BaseService, MessageHandlerClient, UIAConst, JposConst, JposServiceInstance, JposDeviceServiceConst {
   
	/**
	 * Configuration entry given to the constructor and kept across reinitialize. Every property
	 * this class reads comes from here, and direct IO 11, 148 and the U32 variant can add
	 * properties to it while the service runs.
	 */
	protected JposEntry __m_JposEntry;
    /** The event callbacks. */
    protected EventCallbacks __m_EventCallbacks=null;
    
    /** The logical name. */
    protected String __m_sLogicalName;
    
    /** The message handler. */
    protected MessageHandler __m_MessageHandler;
    
    /** The terminal model. */
    protected int __m_nTerminalModel;
    
    /** The app version. */
    protected int __m_nAppVersion;
    
    /** The mockup mode. */
    protected boolean __m_bMockupMode;
    
    /** The device service version. */
    protected int __m_nDeviceServiceVersion;
    
    /** The device service description. */
    protected String __m_sDeviceServiceDescription;
    
    /** The physical device description. */
    protected String __m_sPhysicalDeviceDescription;
    
    /** The physical device name. */
    protected String __m_sPhysicalDeviceName;
    
    /** The cap power reporting. */
    protected int __m_nCapPowerReporting;
    
    /** The check health text. */
    protected String __m_sCheckHealthText;
    
    /** The opened. */
    protected boolean __m_bOpen;
    
    /** The claimed. */
    protected boolean __m_bClaim;
    
    /** The data event enabled. */
    protected boolean __m_bDataEventEnabled;
    
    /** The device enabled. */
    protected boolean __m_bDeviceEnabled;
    
    /** The freeze events. */
    protected boolean __m_bFreezeEvents;
    
    /** The power notify mode. */
    protected int __m_nPowerNotify;
    
    /** The power stated. */
    protected int __m_nPowerState;
    
    /** The state. */
    protected int __m_nState;
    
    /** The terminal info. */
    protected String __m_sTerminalInfo;
    
    /** The maximum x. */
    protected int __m_nMaximumX;
    
    /** The maximum y. */
    protected int __m_nMaximumY;
    
    /** The tsn. */
    protected String __m_nTSN;
    
    /** The device columns. */
    protected int __m_nDeviceColumns;
    
    /** The device rows. */
    protected int __m_nDeviceRows;
    
    /** The current window. */
    protected int __m_nCurrentWindow;
    
    /** The screen mode list. */
    protected String __m_sScreenModeList;
    
    /** The io thread. */
    protected Thread __m_IOThread;
    
    /** The queue thread. */
    protected Thread __m_QueueThread;
    
    /** The direct io count. */
    protected int __m_nDirectIOCount;
    
    /** The mac enabled. */
    protected boolean __m_bMacEnabled;
    
    /** The on guard enabled. */
    protected boolean __m_bOnGuardEnabled;
    
    /** The code sign enabled. */
    protected boolean __m_bCodeSignEnabled;
    
    /** The code mac enabled. */
    protected boolean __m_bCodeMacEnabled;
    
    /** The form path. */
    protected String __m_sFormPath;
    
    /** The platform: 0 = UIA; 1 = Telium. */
    protected int __m_nPlatform;

    /** The terminal sub model - 1 = UIA; 2 = UPP. */
    protected int __m_nTerminal_subModel;
    
    /** The so poll state. */
    protected Integer __m_nSOPollState;
    
    /** The last poll state. */
    protected Integer __m_lastPollState;


    /** The raw data. */
    protected byte[] __m_bytesRawData;
    
    /** This is the command used for 'direct I/O'. */
    protected int   __m_DIOCommandData;
    
    /** This is the numeric data used for 'direct I/O'. */
    protected int[]   __m_DIONumericData;
    
    /** This is the object properties from 'direct I/O'. */
    protected Object __m_DIOObjectData;

    /** The size of the binary file to be sent to terminal.**/
    protected int __m_nTotalFileSize;
    
    /** The raw data string.**/
    protected String m_sRawData;
    
    /** Raw Track data */
    protected byte[] __m_Track1DatabyteArray;
    /**
     * Track 2 bytes, filled the same way as track 1 just above by vMakeTrackData from the
     * decrypted card string; reinitialize sets the three plain track arrays back to null.
     */
    protected byte[] __m_Track2DatabyteArray;
    protected byte[] __m_Track3DatabyteArray;
    protected byte[] __m_Track1EncryptedDatabyteArray;
    protected byte[] __m_Track2EncryptedDatabyteArray;
    protected byte[] __m_Track3EncryptedDatabyteArray;
    
     /** Updating firmware status */
    protected boolean __m_bUpdateFirmwareFlag;
    
    /** The terminal activated flag. */
    private boolean __m_bTerminalActivated;
    
    /** The poll Data Vector */

    protected Vector<UIAMessageMapper> __PollDataVector = new Vector<UIAMessageMapper>();
    
    /**
     * Parsed reply packets of the current direct IO command. directIOTelium(int, int[], Object)
     * and directIOU32 clear it first, and multi-packet cases decrypt and join its entries in
     * order. __PollDataVector above is kept apart and is used by getMSRData, waitOnButtonData and
     * directIOTelium(int, int, Object).
     */
    protected Vector<UIAMessageMapper> __DIOPollDataVector = new Vector<UIAMessageMapper>();
    
    /** The level.*/
    protected int __m_nLevel = 0;
    
    /** The device cursor row.*/
    protected int __m_nCursorRow;
    
    /** The device cursor column.*/
    protected int __m_nCursorColumns;
    
   /** The Claim Action Form.*/
    protected String m_sClaimActionForm = null;
    
   /** The Device Enable Action Form.*/
    protected String m_sDeviceEnableActionForm = null;
    
    /** The Device Disable Action Form.*/
    protected String m_sDeviceDisableActionForm = null;
    
   /** The DataEvent Action Form.*/
    protected String m_sDataEventActionForm = null;
    
   /** The Error Event Action Form.*/
    protected String m_sErrorEventActionForm = null;
    
   /** The Release Action Form.*/
    protected String m_sReleaseActionForm = null;
    
    protected Object m_oEventMonitor = new Object();
    
    /**
     * Name of the last form file that displayFileTelium showed without error. On platform 1,
     * waitOnButtonData sends it after an FS character when it polls for buttons, and a -2 reply
     * means the poll did not match this form.
     */
    protected String __m_currentDisplayForm = "";
    
    /**
     * JVM shutdown hook that attachShutdownHooker registers when setOpenedStatus(true) runs;
     * setOpenedStatus(false) unregisters it and sets this back to null.
     */
    protected Thread shutdownThread = null;
    
	/**
	 * True only while TeliumDirectIOImpl handles a call whose object is an Object[]. In that mode
	 * results go back through that array instead of a fired event, and the DIO 145 worker builds
	 * its result event instead of firing it. The finally block of TeliumDirectIOImpl resets it.
	 */
	protected boolean __m_bSynchronizedDIO = false;
	
	/**
	 * Stop flag that directIOSaveFile(InputStream, ...) checks before each full chunk.
	 * setClaimedStatus(false) sets it; claiming and the start of DIO 145 clear it.
	 */
	private boolean bstopSaveFile = false;
	
    /**
     * Single-thread pool created for each asynchronous DIO 145 save. setClaimedStatus(false)
     * interrupts it with shutdownNow, waits up to one second and then drops it.
     */
    private ExecutorService executor = null;
    
    /**
     * One permit that makes waitOnButtonData and the re-arming of poll bit 4 after a form display
     * in DIO 146 exclude each other, so the bit is not set again while a button poll is running.
     */
    private Semaphore m_btn_poll = new Semaphore(1); 
    

    /**
     * Returns boolean value indicating if threads started flag status.
     * @return threads started flag.
     */
    public boolean is__m_bThreadAlive(){
    	return __m_bThreadAlive;
    }
    
    /** The flag to indicate if threads are alive.*/
    protected boolean __m_bThreadAlive = false;
    
    /**
     * Command codes that a raw packet passed to DIO 0 may carry; such a packet is handled by the
     * DIO case with that number instead of being passed through. isDIOCommand searches this list.
     */
    private static final int[] __DIO_CMD_LIST = {48, 146, 145, 512, 13, 9, 106, 49, 54, 161, 166, 162, 149, 148, 18, 19,
            50, 52, 147, 239, 53, 11};
    
    private static Logger s_Logger = Logger.getLogger(BaseJposDeviceService.class);
    
    /**
     * Pairs of a configuration property name and the prefix retrieveToneProperties writes before
     * its value; for example tone1Timer set to "200" becomes "TONE1TIMER=200".
     */
    private static final String[][] toneProps = {{"tone1Timer", "TONE1TIMER="}, {"tone2Timer", "TONE2TIMER="},
            {"tone1Frequency", "TONE1FREQUENCY="}, {"tone2Frequency", "TONE2FREQUENCY="}};
    
    /**
     * Set flag threads started.
     * @param state threads started boolean value.    
     */
    public void set__m_bIsThreadAlive(boolean state){
    	// stopThreads clears this flag before it interrupts the IO and queue threads.
    	__m_bThreadAlive = state;
    	s_Logger.info("set threads alive flag: " + state);
    }
	/**
	 * Allows a test app or calling app to re-initialize the controls to initial
	 * state.
	 */
	protected void reinitialize() throws JposException {

		// Puts the service back in its just-built state without making a new object. Every field
		// is zeroed, the poll vectors are replaced by new empty ones, and the description, name
		// and platform are read again from __m_JposEntry. This method does not clear
		// __m_JposEntry, so it must still hold the entry from the constructor.
		s_Logger.info("reinitialize. RETAILMNT-840");

        // initialize key BaseJposDeviceService properties
        s_Logger.info("zero out deviceservice properties");
        __m_EventCallbacks = null;
        __m_MessageHandler = null;
        __m_nTerminalModel = 0;
        __m_nAppVersion = 0;
        __m_bMockupMode = false;
        // Same version value the constructor stores; getDeviceServiceVersion throws only when this
        // field is zero.
        __m_nDeviceServiceVersion = 1007306;
        __m_sDeviceServiceDescription = null;
        __m_sPhysicalDeviceDescription = null;
        __m_sPhysicalDeviceName = null;
        __m_nCapPowerReporting = 0;
        __m_sCheckHealthText = null;
        __m_bOpen = false;
        __m_bClaim = false;
        __m_bDataEventEnabled = false;
        __m_bDeviceEnabled = false;
        __m_bFreezeEvents = false;
        __m_nPowerNotify = 0;
        __m_nPowerState = 2000;
        __m_nState = JPOS_S_CLOSED;
        __m_sTerminalInfo = null;
        __m_nMaximumX = 0;
        __m_nMaximumY = 0;
        __m_nTSN = null;
        __m_nDeviceColumns = 0;
        __m_nDeviceRows = 0;
        __m_sScreenModeList = null;
        __m_IOThread = null;
        __m_QueueThread = null;
        __m_nDirectIOCount = 0;
        __m_bMacEnabled = false;
        __m_bOnGuardEnabled = false;
        __m_bCodeSignEnabled = false;
        __m_bCodeMacEnabled = false;
        __m_sFormPath = null;
        __m_nPlatform = 0;
        __m_nSOPollState = 0;
        __m_lastPollState = 0;
        __m_bytesRawData = null;
        __m_DIOCommandData = 0;
        __m_DIONumericData = null;
        __m_DIOObjectData = null;
        __m_nTotalFileSize = 0;
        m_sRawData = null;
        
        // Only the three plain track arrays are reset here; the encrypted track arrays keep their
        // values.
        s_Logger.info("zero out Track data");
        __m_Track1DatabyteArray = null;
        __m_Track2DatabyteArray = null;
        __m_Track3DatabyteArray = null;
        
        __m_bUpdateFirmwareFlag = false; 
        __m_bTerminalActivated = false;
        // New vectors replace the old ones rather than clearing them, so a vector obtained earlier
        // through getPollDataVector or getDIOPollDataVector keeps its old contents and is no
        // longer the one this service fills.
        __PollDataVector = new Vector<UIAMessageMapper>();
        __DIOPollDataVector = new Vector<UIAMessageMapper>();
        __m_nLevel = 0;
        __m_currentDisplayForm = "";

		// lets populate them
		if (__m_JposEntry == null) {
			s_Logger.fatal("JposEntry is null.  Possible corruption of XML config file.");
			throw new JposException(JPOS_E_FAILURE, "JposEntry is NULL.");
		}

		__m_sDeviceServiceDescription = (String) __m_JposEntry.getPropertyValue("productDescription");
		__m_sPhysicalDeviceName = (String) __m_JposEntry.getPropertyValue("productName");
		__m_sPhysicalDeviceDescription = (String) __m_JposEntry.getPropertyValue("productName");
		__m_nPlatform = 0;

		// lastIndexOf(...) != -1 works as a contains test: a product name that holds the text
		// "Telium" selects platform 1, and any other name keeps 0.
		if (__m_sPhysicalDeviceDescription.lastIndexOf("Telium") != -1)
			__m_nPlatform = 1;

		__m_nCapPowerReporting = 0;
		// Power notify and power state go through the logging setters. setTerminalActivated clears
		// the local flag and would also clear the handler's flag, but __m_MessageHandler was set
		// to null above, so only the local flag changes.
		PowerNotify(0);
		PowerState(2000);
		setTerminalActivated(false);

    }
	

	/**
	 * 
	 * Constructor with LogicalName parameter
	 * 
	 * @param logicalName
	 * 
	 * @throws JposException
	 */
	public BaseJposDeviceService(String logicalName, JposEntry entry) throws JposException {

        // Name and entry are stored before they are checked, so the null checks below read the
        // fields. The service starts closed, with poll state 0 and the same version value that
        // reinitialize uses.
        __m_sLogicalName = logicalName;
        __m_JposEntry = entry;	
        this.__m_bOpen = false;
        __m_nState = JPOS_S_CLOSED;
        __m_nSOPollState = 0;
        __m_nDeviceServiceVersion = 1007306;

        if (this.__m_sLogicalName == null){
           s_Logger.fatal("Logical name is null.  Possible corruption of XML config file.");
           throw new JposException(JPOS_E_FAILURE,"LogicalName is NULL.");
        }
        if (__m_JposEntry == null){
            s_Logger.fatal("JposEntry is null.  Possible corruption of XML config file.");
            throw new JposException(JPOS_E_FAILURE,"JposEntry is NULL.");
        }
                
   		// lets populate them
   		if (entry.hasPropertyWithName("ConfigLog")) {
   			// The optional ConfigLog property names a log4j XML file. DOMConfigurator.configure
   			// applies it to logging for the whole JVM, and any failure there stops construction
   			// with JPOS_E_FAILURE.
   			String configLog = (String) entry.getPropertyValue("ConfigLog");
   			try {
   				DOMConfigurator.configure(configLog);
   			} catch (Exception e) {
   				String msg = "Could not set up Log4J Configuration";
   				throw new JposException(JPOS_E_FAILURE, msg, e);
   			}
   		}

		__m_sDeviceServiceDescription = (String) __m_JposEntry.getPropertyValue("productDescription");
		__m_sPhysicalDeviceName = (String) __m_JposEntry.getPropertyValue("productName");
		__m_sPhysicalDeviceDescription = (String) __m_JposEntry.getPropertyValue("productName");
		__m_nPlatform = 0;
		// Submodel starts at 1, and platform is 1 when the product name contains "Telium" or
		// "Tetra", else 0. open() can later override both from the APP entry that the device
		// reports.
		__m_nTerminal_subModel = 1;
		if (__m_sPhysicalDeviceDescription.lastIndexOf("Telium") != -1){
			__m_nPlatform = 1;
		}
		else if (__m_sPhysicalDeviceDescription.lastIndexOf("Tetra") != -1){
			__m_nPlatform = 1;
		}

		// Power reporting capability and notify both start at 0. Nothing else in this class raises
		// the capability, so setPowerNotify rejects and deviceStatusChanged ignores power
		// reporting until it is changed.
		__m_nCapPowerReporting = 0;
		PowerNotify(0);
		PowerState(2000);
		__m_currentDisplayForm = "";
    }

	/**
	 * Reads the six optional DisplayFormAction* properties. A value of "N/A" in any case, or an
	 * empty string, is stored as null, and the do*FormAction helpers skip null. Each value is cast
	 * to String, so a property of another type throws ClassCastException. open() calls this only
	 * after the message handler has connected.
	 */
	private void getAllActionForms(){
		m_sClaimActionForm = null;
		if (__m_JposEntry.hasPropertyWithName("DisplayFormActionClaim")){
			m_sClaimActionForm = (String) __m_JposEntry.getPropertyValue("DisplayFormActionClaim");
			if (m_sClaimActionForm.equalsIgnoreCase("N/A") || m_sClaimActionForm.length() == 0)
				m_sClaimActionForm = null;
		}
		
		m_sDeviceEnableActionForm = null;
		if (__m_JposEntry.hasPropertyWithName("DisplayFormActionDeviceEnable")){
			m_sDeviceEnableActionForm = (String) __m_JposEntry.getPropertyValue("DisplayFormActionDeviceEnable");
			if (m_sDeviceEnableActionForm.equalsIgnoreCase("N/A") || m_sDeviceEnableActionForm.length() == 0)
				m_sDeviceEnableActionForm = null;
		}
		
		m_sDeviceDisableActionForm = null;
		if (__m_JposEntry.hasPropertyWithName("DisplayFormActionDeviceDisable")){
			m_sDeviceDisableActionForm = (String) __m_JposEntry.getPropertyValue("DisplayFormActionDeviceDisable");
			if (m_sDeviceDisableActionForm.equalsIgnoreCase("N/A") || m_sDeviceDisableActionForm.length() == 0)
				m_sDeviceDisableActionForm = null;
		}
		
		m_sDataEventActionForm = null;
		if (__m_JposEntry.hasPropertyWithName("DisplayFormActionDataEvent")){	
			m_sDataEventActionForm = (String) __m_JposEntry.getPropertyValue("DisplayFormActionDataEvent");
			if (m_sDataEventActionForm.equalsIgnoreCase("N/A") || m_sDataEventActionForm.length() == 0)
				m_sDataEventActionForm = null;
		}
			
		
		m_sErrorEventActionForm = null;
		if (__m_JposEntry.hasPropertyWithName("DisplayFormActionErrorEvent")){	
			m_sErrorEventActionForm = (String) __m_JposEntry.getPropertyValue("DisplayFormActionErrorEvent");
			if (m_sErrorEventActionForm.equalsIgnoreCase("N/A") || m_sErrorEventActionForm.length() == 0)
				m_sErrorEventActionForm = null;
		}
		
		m_sReleaseActionForm = null;
		if (__m_JposEntry.hasPropertyWithName("DisplayFormActionRelease")){	
			m_sReleaseActionForm = (String) __m_JposEntry.getPropertyValue("DisplayFormActionRelease");
			if (m_sReleaseActionForm.equalsIgnoreCase("N/A") || m_sReleaseActionForm.length() == 0)
				m_sReleaseActionForm = null;
		}
	}
	
	/**
	 * Shows the claim form when on is true and the release form when it is false, on platform 1
	 * only. displayFileTelium wraps every failure in a JposException, so this catch covers every
	 * display error; it is logged and claim or release goes on.
	 */
	protected void doClaimFormAction(boolean on){
		if (__m_nPlatform == 1) {
			try {
				//turn on state
				if (on  && m_sClaimActionForm != null) {
					displayFileTelium(m_sClaimActionForm);
				}
				//turn off state
				else if (!on  && m_sReleaseActionForm != null) {
					displayFileTelium(m_sReleaseActionForm);
				}
			} catch (JposException e) {
				s_Logger.error("cannot do Claim/Release Form Action");
			} 
		}
	}
	
	/**
	 * Same pattern as doClaimFormAction for the enable and disable forms, on platform 1 only;
	 * display failures are logged and do not stop the enable-state change.
	 */
	protected void doDeviceEnableFormAction(boolean on){
		if (__m_nPlatform == 1) {
			try {
				//turn on state
				if (on && m_sDeviceEnableActionForm != null) {
					displayFileTelium(m_sDeviceEnableActionForm);
				}
				//turn off state
				else if (!on && m_sDeviceDisableActionForm != null) {
					displayFileTelium(m_sDeviceDisableActionForm);
				}
			} catch (JposException e) {
				s_Logger.error("cannot do Enable/Disable Form Action");
			} 
		}
	}
	
	/**
	 * Shows the data-event form on platform 1 when one is configured; a failure is only logged.
	 */
	protected void doDataEventFormAction(){
		if (__m_nPlatform == 1 && m_sDataEventActionForm != null){
			try {
				displayFileTelium(m_sDataEventActionForm);
			} catch (JposException e) {
				s_Logger.error("cannot do DataEvent Form Action");
			} 				
		}
	}
	
	/**
	 * Shows the error-event form on platform 1 when one is configured; a failure is only logged.
	 */
	protected void doErrorEventFormAction(){
		if (__m_nPlatform == 1 && m_sErrorEventActionForm != null){
			try {
				displayFileTelium(m_sErrorEventActionForm);
			} catch (JposException e) {
				s_Logger.error("cannot do DataEvent Form Action");
			} 				
		}
	}	
	
    /**
     * Registers a thread that calls close() at JVM shutdown and ignores any exception, so one
     * failing control does not stop the rest of the shutdown. When close() later runs
     * setOpenedStatus(false) inside this hook, removeShutdownHook throws IllegalStateException
     * because shutdown is already in progress, and that method catches it.
     */
    private void attachShutdownHooker(){
    		
    	shutdownThread = new Thread() {
            public void run() {
              try {
            	s_Logger.debug("shutdown control: " + this.toString()); 
                close();
              }
              catch (Exception e) {
              }
            }
          };
          
          s_Logger.debug("attach shutdown hooker");
          Runtime.getRuntime().addShutdownHook(shutdownThread);
    }
    /**
     * @throws JposException 
     * @see jpos.BaseControl#open(java.lang.String, jpos.EventCallbacks)
     */
    public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException {
    	// Only setOpenedStatus changes __m_bOpen; open() itself does not. The guard rejects a
    	// second open with code 102 only after setOpenedStatus(true) has been called following a
    	// successful open.
    	if(getOpen()) {
    		s_Logger.warn("Device already open");
    		throw new JposException(102, "Device already open");
    	}
    	
        // Callbacks are stored before the handler is opened, so events fired while the device
        // connects already have a target.
        this.__m_EventCallbacks = eventCallbacks;
    	s_Logger.info("JPOS Version: " + Version.getVersionString());

        try
        {
            // __m_MessageHandler must be assigned before open; neither the constructor nor
            // reinitialize sets it. A null handler gives a NullPointerException here, and the
            // generic catch below turns it into JPOS_E_FAILURE.
            __m_MessageHandler.open();  
            
            __m_sTerminalInfo = __m_MessageHandler.getDeviceInfo();
            __m_nTerminalModel = __m_MessageHandler.getTerminalModel();
            __m_nAppVersion = __m_MessageHandler.getAppVer();
            __m_bOnGuardEnabled = __m_MessageHandler.onGuardEnabled();
            __m_bCodeMacEnabled = __m_MessageHandler.codeMacEnabled();
            __m_bCodeSignEnabled = __m_MessageHandler.codeSignEnabled();
            __m_bMockupMode = __m_MessageHandler.getMockUpModel();
            __m_nLevel = 0;
            
            // The APP entry of the device info map decides the device family. "UIA" gives platform
            // 1 with submodel 1, "UPP" gives platform 1 with submodel 2, and any other name keeps
            // the current platform but sets submodel 2. With no APP entry only an error is logged,
            // and the constructor's values stay.
            SortedMap m_sortMap = __m_MessageHandler.getDeviceInfoMap();
            if (m_sortMap.containsKey("APP")){
            	String appName = (String)m_sortMap.get("APP");
            	if (appName.equalsIgnoreCase("UIA")){
                    __m_nPlatform = 1;
                    __m_nTerminal_subModel = 1;
            	}
            	else if (appName.equalsIgnoreCase("UPP")){
                    __m_nPlatform = 1;
            		__m_nTerminal_subModel = 2;
            	}  else{ //assume UPP for other platforms
            		__m_nTerminal_subModel = 2;
            	}
            	
            	s_Logger.info("Device Type: " + __m_nPlatform + ", subType: " + __m_nTerminal_subModel);          	
            }
            else{
            	s_Logger.error("Cannot decide App Name");
            }

        }catch (JposException e){
            s_Logger.fatal("Could not open device", e);
            throw e;
        }catch (Exception e){
            s_Logger.fatal("Caught unhandled Exception at open", e);
            throw new JposException(JPOS_E_FAILURE, "Unhandled Exception at open!", e);
        }
        
        // Action forms are read only after the handler has opened, and they are read again on
        // every open, so changes to the entry take effect on the next open.
        getAllActionForms();
	    
        // The "mac" property must be a Boolean. Only true turns MAC on; false leaves the flag at
        // its earlier value.
        if (__m_JposEntry.hasPropertyWithName("mac")){
            Boolean needMacKey = (Boolean) __m_JposEntry.getPropertyValue("mac");
            if (needMacKey.booleanValue() ==  true)
                __m_bMacEnabled = true;
        }

        // The form path defaults to an empty string. A missing ConfigPath is fatal only on
        // platform 0 with an app version below 282; for example, platform 0 with version 300 goes
        // on with "" after a warning.
        __m_sFormPath = "";
        if (__m_JposEntry.hasPropertyWithName("ConfigPath")){
        	
            __m_sFormPath = (String) __m_JposEntry.getPropertyValue("ConfigPath");
        }
        else if (__m_nPlatform != 0 || __m_nAppVersion >= 282){
        	s_Logger.warn("ConfigPath property does not exist");

        }
        else{
            s_Logger.fatal("ConfigPath property does not exist!");
        	throw new JposException(JPOS_E_FAILURE, "ConfigPath property does not exist!");  
        }
        
        __m_bOnGuardEnabled = __m_MessageHandler.onGuardEnabled();

        if (s_Logger.isInfoEnabled()){
            s_Logger.info(Version.getVersionString());
            s_Logger.info("UIA version: " + __m_nAppVersion);
            s_Logger.info(__m_sTerminalInfo == null ? "Terminal info is null" : __m_sTerminalInfo);
            s_Logger.info("Ingenico: " + __m_nTerminalModel);
            
            s_Logger.info(__m_bCodeMacEnabled ?  "Code Mac On." : "Code Mac Off");
            s_Logger.info(__m_bCodeSignEnabled ? "Code Sign On." : "Code Sign Off");
            s_Logger.info(__m_bOnGuardEnabled  ? "OnGuard enabled" : "OnGuard disabled");
            // Builds one info message with a "key = ...; value = ..." line for every entry
            // property; this is done only when info logging is enabled.
            StringBuffer buffer = new StringBuffer();
            buffer.append('\n');
            Enumeration enum1 = __m_JposEntry.getPropertyNames();
            while (enum1.hasMoreElements())
            {
                Object key = enum1.nextElement();
                Object value = __m_JposEntry.getPropertyValue((String)key);
                buffer.append("key = ");
                buffer.append(key);
                buffer.append("; value = ");
                buffer.append(value);
                buffer.append(" \n");
            }

            s_Logger.info(buffer.toString());

        }
       // The activation flag is cleared at the end of every successful open, both locally and in
       // the now-open handler.
       setTerminalActivated(false);
    }

    /**
     * set SO poll state machine
     */
    protected void setSOPollState(int state){
    	// Replaces the whole bitmask, unlike addSOPollState and removeSOPollState, which change
    	// single bits.
    	s_Logger.debug("set poll state " + state);
    	__m_nSOPollState = Integer.valueOf(state) ;
    }
    
    /**
     * ORs the bits in only when some of them are missing. Starting from 5, adding 4 leaves 5 and
     * adding 2 gives 7.
     */
    protected void addSOPollState(int state){
    	s_Logger.debug("add poll state " + state);
    	if((__m_nSOPollState & state) != state)
    		__m_nSOPollState = __m_nSOPollState | state;
    }
    
    /**
     * XOR clears the bits only when all of them are set, which keeps it from setting a cleared
     * bit. From 7, removing 4 gives 3; from 3, removing 4 leaves 3; from 6, removing 5 changes
     * nothing because bit 1 is not set.
     */
    protected void removeSOPollState(int state){
    	s_Logger.debug("remove poll state " + state);
    	if((__m_nSOPollState & state) == state)
    		__m_nSOPollState = __m_nSOPollState ^ state;
    }
    
       
    /**
     * get SO poll state
     * @return the current poll state
     */
    
    public int getSOPollState(){
    	return  __m_nSOPollState;
    }

    /**
     * Access Function - get PollDataVector
     */
    public Vector<UIAMessageMapper> getPollDataVector(){
        // Returns the live vector, not a copy. getMSRData, waitOnButtonData and
        // directIOTelium(int, int, Object) clear and refill it, so its contents mean something
        // only right after one of those calls.
        return  __PollDataVector;
    }

    /**
     * Access Function - get DIOPollDataVector
     */
    public Vector<UIAMessageMapper> getDIOPollDataVector(){
        return  __DIOPollDataVector;
    }
    
    
    
    /**
     * Returns if the device is opened or not.
     * @return true if the device is open
     * @throws JposException
     */
    protected boolean getOpen() throws JposException {
    	return __m_bOpen;
    }
   


	/**
	 * Releasing stops any save that is still running: it sets the stop flag that directIOSaveFile
	 * checks per chunk, interrupts the worker with shutdownNow, waits up to one second and drops
	 * the executor. An interrupt during that wait is ignored. Claiming only clears the stop flag.
	 */
	protected void setClaimedStatus(boolean claimed) {
		__m_bClaim = claimed;

		if (!claimed) {
			if (executor != null) {
				s_Logger.info("stop any save file thread");
				bstopSaveFile = true;
				executor.shutdownNow();
				try {
					s_Logger.info("wait for save file thread exit");
					executor.awaitTermination(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				executor = null;
			}
		} else {
			bstopSaveFile = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#getClaimed()
	 */
	@Override
	public boolean getClaimed() throws JposException {
		return (__m_bClaim);
	}

	/**
	 * Records the flag only; it sends nothing to the device.
	 */
	protected void setDeviceEnabledStatus(boolean enabled) {
		s_Logger.debug("set device enable: " + enabled);
		__m_bDeviceEnabled = enabled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#getDeviceEnabled()
	 */
	@Override
	public boolean getDeviceEnabled() throws JposException {
		return __m_bDeviceEnabled;
	}

	public boolean getDataEventEnabled() throws JposException {
		return __m_bDataEventEnabled;
	}

	/**
	 * Rejected only while __m_nState is closed. Claim and enable state are not checked, so the
	 * flag can be set on an open, unclaimed device.
	 */
	public void setDataEventEnabled(boolean dataEventEnabledArg)
	        throws JposException {
		s_Logger.debug("set data event enabled: " + dataEventEnabledArg);
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		s_Logger.info("DataEventEnabled set to "
		        + (dataEventEnabledArg ? "true" : "false"));
		__m_bDataEventEnabled = dataEventEnabledArg;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#getDeviceServiceDescription()
	 */
	@Override
	public String getDeviceServiceDescription() throws JposException {
		if (__m_sDeviceServiceDescription != null)
			return __m_sDeviceServiceDescription;
		else
			throw new JposException(JposConst.JPOS_E_FAILURE,
			        "Service Description not available");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#getDeviceServiceVersion()
	 */
	@Override
	public int getDeviceServiceVersion() throws JposException {
		if (__m_nDeviceServiceVersion != 0)
			return __m_nDeviceServiceVersion;
		else
			throw new JposException(JposConst.JPOS_E_FAILURE,
			        "Device service version not available");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#getPhysicalDeviceDescription()
	 */
	@Override
	public String getPhysicalDeviceDescription() throws JposException {
		if (__m_sPhysicalDeviceDescription != null)
			return __m_sPhysicalDeviceDescription;
		else
			throw new JposException(JposConst.JPOS_E_FAILURE,
			        "Physical Description not available");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#getPhysicalDeviceName()
	 */
	@Override
	public String getPhysicalDeviceName() throws JposException {
		if (__m_sPhysicalDeviceName != null)
			return __m_sPhysicalDeviceName;
		else
			throw new JposException(JposConst.JPOS_E_FAILURE,
			        "Physical terminalModel name not available");
	}

	public int getCapPowerReporting() throws JposException {
		return __m_nCapPowerReporting;
	}

	/**
	 * Sends a poll message to the device and checks the CRC of the reply.
	 * 
	 * @throws JposException
	 */
	protected boolean pollTerminal() throws JposException {

		// Fixed request frame sent as-is through sendMyMsg, without encryption. Any failure,
		// including a null reply or a CRC mismatch, leaves by the exception below.
		byte[] paramData = new byte[5];
		paramData[0] = 0x05;
		paramData[1] = 0x05;
		paramData[2] = 0x71;
		paramData[3] = 0x62;
		paramData[4] = 0x13;

		byte response[] = null;

		boolean okCRC = false;

		try {
			response = __m_MessageHandler.sendMyMsg(paramData, paramData.length);

			if (response == null) {
				throw new JposException(JposConst.JPOS_E_FAILURE,
				        "Could not get input data");
			}

			UIAMessageMapper rxData = UIAMessageMapper
			        .parseUIAPacket(response);

			// The last byte of the parsed packet is the CRC over all bytes before it. For a packet
			// length of 6, byte 5 is compared with calcCRC over bytes 0 to 4.
			int rxCRC = response[rxData.getPacketLength() - 1];
			int calcCRC = IngenicoUtility.calcCRC(response,
			        rxData.getPacketLength() - 1);
			okCRC = (rxCRC == calcCRC);

			if (!okCRC) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			}

		} catch (Exception e) {
			// The device's last error is read before the exception is thrown again, so its text
			// reaches the log; the new JposException keeps the original message.
			getLastError();
			s_Logger.fatal("Exception at poll: " + e.getMessage(), e);
			throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage(), e);

		}
		return false;
	}

	/**
	 * Polls the terminal and generates the appropriate events.
	 * 
	 * @param obj
	 *            Object causing the polling
	 */
	protected void executePollTerminal(Object obj) {

		// A successful poll moves the power state to online and queues one status event, and only
		// on a change. Transport failures, matched by their exact message text, move it to
		// off-offline; any other error leaves the power state as it was. enqueueEvent has an empty
		// body in this class, so queuing has an effect only where it is overridden.
		try {
			pollTerminal();
			if (PowerState() != JPOS_PS_ONLINE) {
				PowerState(JPOS_PS_ONLINE);
				StatusUpdateEvent sue = new StatusUpdateEvent(obj,
				        JPOS_PS_ONLINE);
				enqueueEvent(sue, 4);
			}
		} catch (JposException e) {
			s_Logger.fatal("Exception while polling terminal : "
			        + e.getMessage());

			if (e.getMessage().equalsIgnoreCase(
			        "Could not receive message from device")
			        || e.getMessage().equalsIgnoreCase(
			                "Could not write message to port")) {
				if (PowerState() != JPOS_PS_OFF_OFFLINE) {
					PowerState(JPOS_PS_OFF_OFFLINE);
					StatusUpdateEvent sue = new StatusUpdateEvent(obj,
					        JPOS_PS_OFF_OFFLINE);
					enqueueEvent(sue, 4);
				}
			}
		}

	}

	/**
	 * Raw accessors without open-state checks; getPowerNotify, getPowerState and setPowerNotify
	 * are the guarded versions for callers.
	 */
	public int PowerNotify() {
		return __m_nPowerNotify;
	}

	public void PowerNotify(int pn) {
		s_Logger.debug("set Power Notify to " + pn);
		__m_nPowerNotify = pn;
	}

	public int PowerState() {
		return __m_nPowerState;
	}

	public void PowerState(int ps) {
		s_Logger.debug("set Power State to " + ps);
		__m_nPowerState = ps;
	}

	public int getPowerState() throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		return PowerState();
	}

	public int getPowerNotify() throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		return PowerNotify();
	}

	/**
	 * Needs an open device and a power reporting capability other than JPOS_PR_NONE; the
	 * capability stays at the constructor's 0 unless it is changed elsewhere.
	 */
	public void setPowerNotify(int notify) throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		if (__m_nCapPowerReporting == JPOS_PR_NONE)
			throw new JposException(JPOS_E_ILLEGAL,
			        "Device does not support power reporting.");
		PowerNotify(notify);
	}

	/**
	 * Opening resets the enable, freeze, data-event and claim flags, sets the idle state and an
	 * empty health text, chooses the power state from the notify mode, and registers the shutdown
	 * hook. Closing drops the thread references without stopping the threads (stopThreads does
	 * that), sets the closed state and removes the hook. __m_bOpen changes last, after everything
	 * else.
	 */
	protected void setOpenedStatus(boolean o) throws JposException {

		if (o == true) {
			__m_bDeviceEnabled = false;
			__m_bFreezeEvents = false;
			__m_bDataEventEnabled = false;
			__m_nState = JPOS_S_IDLE;

			if (PowerNotify() == JPOS_PN_ENABLED) {
				PowerState(JPOS_PS_ONLINE);
			} else {
				PowerState(JPOS_PS_UNKNOWN);
			}

			__m_bClaim = false;
			__m_sCheckHealthText = "";
			attachShutdownHooker();
		} else {
			__m_QueueThread = null;
			__m_IOThread = null;

			setState(JPOS_S_CLOSED);

			if (PowerNotify() == JPOS_PN_ENABLED) {
				PowerState(JPOS_PS_OFF_OFFLINE);
			} else {
				PowerState(JPOS_PS_UNKNOWN);
			}
			// removeShutdownHook throws when the JVM is already shutting down, which happens when
			// close() is called from the hook itself; that case is only logged.
			try {
				Runtime.getRuntime().removeShutdownHook(shutdownThread);
				shutdownThread = null;
			} catch (Exception e) {
				s_Logger.debug("shutdown thread Exception");
			}
		}
		__m_bOpen = o;
	}

	/**
	 * Empty here; executePollTerminal calls it with priority 4, so queued status events go nowhere
	 * unless this is overridden.
	 */
	protected synchronized void enqueueEvent(Object evtobj, int pri) {
	}

	public void signalOffline(int powerState, Object source,
	        DeviceStatusListener listener) {
		s_Logger.debug(String.format(
		        "Ping failed. Power State: %d. Sender %s. Listener %s",
		        powerState, source.toString(), listener.toString()));
	}

	public void signalOnline(int powerState, Object source,
	        DeviceStatusListener listener) {
		s_Logger.debug(String.format(
		        "Ping succeed. Power State: %d. Sender %s. Listener %s",
		        powerState, source.toString(), listener.toString()));

	}

	/**
	 * Changes the power state and notifies the listener only when notify is enabled and the new
	 * state differs from the stored one; a repeated state produces no event.
	 */
	public void signal(int powerState, Object source,
	        DeviceStatusListener listener) {
		if ((PowerNotify() == JPOS_PN_ENABLED) && (PowerState() != powerState)) {
			PowerState(powerState);
			DeviceStatusEvent dse = new DeviceStatusEvent(source, 2001);
			listener.deviceStatusChanged(dse);
		}

	}

	/**
	 * Returns the maximum X value of the device.
	 * 
	 * @return
	 * @throws JposException
	 */
	public int getMaximumX() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		else
			return (__m_nMaximumX);
	}

	/**
	 * Returns the maximum Y value of the device.
	 * 
	 * @return
	 * @throws JposException
	 */
	public int getMaximumY() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		else
			return (__m_nMaximumY);
	}

	public String getTerminalSerialNumber() throws JposException {
		if (__m_bOpen)
			return __m_nTSN;
		else
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
	}

	public int getState() throws JposException {
		return __m_nState;
	}

	protected int getIState() {
		return __m_nState;
	}

	public void setState(int s) {

		__m_nState = s;
	}

	public boolean getFreezeEvents() throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		else
			return (__m_bFreezeEvents);
	}

	public void setFreezeEvents(boolean freeze) throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		else
			__m_bFreezeEvents = freeze;
	}

	public String getCheckHealthText() throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		return __m_sCheckHealthText;
	}

	/**
	 * Health text changes only while the service is not closed; a call on a closed service is
	 * ignored.
	 */
	public void vSetHealthText(String text) {

		if (__m_nState != JPOS_S_CLOSED) {

			this.__m_sCheckHealthText = text;
		}
	}

	public String getLogicalName() {
		return __m_sLogicalName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#deleteInstance()
	 */
	public void deleteInstance() throws JposException {
	}

	/**
	 * Delegates to the handler once the state is not closed, and returns whatever status the
	 * handler reports.
	 */
	public int online() throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");

		else
			return __m_MessageHandler.online();
	}

	protected void setDeviceFont(byte fontId) throws JposException {
		__m_MessageHandler.setDefaultFont(fontId);
	}

	/**
	 * Reads one device variable. The encrypted name goes out with command byte -94, which is 0xA2
	 * or 162, the same code DIO 162 uses. A nonzero response code fails; the decrypted data has
	 * every "name=" removed and one trailing newline dropped. For example, "FILE_LEN" with reply
	 * "FILE_LEN=120\n" returns "120". A null reply gives "".
	 */
	public String getAppVarReturnValueString(String varname)
	        throws JposException {
		String s = null;
		try {
			byte response[] = null;

			byte[] paramDataAscii;

			paramDataAscii = varname.getBytes();// ASCII is default
			byte[] encryptedData = KeyExchangeManager.encrypt(__m_JposEntry, this,
			        __m_MessageHandler, paramDataAscii);

			// get variable command
			response = __m_MessageHandler.sendRcvMsg((byte) -94,
			        encryptedData, encryptedData.length);
			if(response == null)
               return "";
			UIAMessageMapper rx15Messsage = UIAMessageMapper
			        .parseUIAPacket(response);

			if (rx15Messsage.getResponseCode() != 0) {
				s_Logger.error("Error status "
				        + rx15Messsage.getResponseCode() + " from device.");
				throw new JposException(JposConst.JPOS_E_FAILURE, "[" + varname
				        + "] variable can not be queried.");
			}

			byte[] result = rx15Messsage.getData();
			byte[] decrptData = KeyExchangeManager.decrypt(__m_JposEntry, this,
			        __m_MessageHandler, result);

			s = new String(decrptData);

			// replace removes every occurrence of "name=", not only the leading one, and an empty
			// result is returned as "" at once.
			s = s.replace(varname + "=", "");
			if (s == null || s.length() == 0) {
				s_Logger.debug("get empty variable for " + varname);
				return "";
			}
			if (s.endsWith(String.valueOf('\n'))) {
				s = s.substring(0, s.length() - 1);
				s_Logger.debug("Get rid of the last separator char");
			}
			s_Logger.debug("get variable: " + varname + " = " + s);
		} catch (JposException je) {
			s_Logger.error("Get variable failed: " + je.getMessage());
			throw je;
		} catch (Exception ex) {
			s_Logger.error("throw Exception during get variable: "
			        + ex.getMessage());
			throw new JposException(JposConst.JPOS_E_FAILURE, "[" + varname
			        + "] variable can not be queried.");
		}

		return s;
	}

	/**
	 * Sets one "NAME=value" device variable and returns the raw reply. A null or empty argument is
	 * JPOS_E_ILLEGAL. Outside platform 1 the app version must be at least 0x11a, which is 282.
	 * Command byte -95 is 0xA1 or 161, matching DirectIODataCommand.ING_DIO_SETVAR.
	 */
	public byte[] updateAppVarsReturnBytes(String varnameValue)
	        throws JposException {
		boolean bSet15ReturnsJposEx = false;
		boolean bDevEnabledEx = true;

		if (varnameValue == null || varnameValue.equalsIgnoreCase("")) {
			s_Logger.debug("Invalid parameters");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid DATA");
		} else {

			// Check if SETVAR is supported
			if (__m_nPlatform != 1 && __m_nAppVersion < 0x11a) {
				s_Logger.warn("UIA (UPOS Interface App) must be version 2.82 or higher");
				throw new JposException(JposConst.JPOS_E_FAILURE,
				        "Feature not supported.");
			}

			// Key and card prompt variables may be set while the device is disabled
			if (varnameValue.toUpperCase().indexOf(
			        "RSA_KEY=".toUpperCase()) > -1
			        || varnameValue.toUpperCase().indexOf(
			                "CARDPROMPT=".toUpperCase()) > -1) {
				bDevEnabledEx = true;
			}

			if (bDevEnabledEx == true || getDeviceEnabled()) {
				byte response[] = null;
				boolean okCRC;
				byte[] paramData = null;
				byte[] paramDataAscii;

				paramDataAscii = varnameValue.getBytes();// ASCII is default
				paramData = paramDataAscii;

				// Encrypt parameter
				if (__m_nPlatform == 1) {
					paramData = KeyExchangeManager.encrypt(__m_JposEntry, this,
					        __m_MessageHandler, paramData);
				}

				// Payloads of up to 250 bytes go through sendRcvMsg, and longer ones through
				// sendLongMsg; for example a 300-byte RSA_KEY value is sent as a long message.
				try {

					// set variable command
					if (paramData.length <= 250)
						response = __m_MessageHandler.sendRcvMsg(
						        (byte) -95, paramData,
						        paramData.length);
					else
						response = __m_MessageHandler.sendLongMsg(
						        (byte) -95, paramData,
						        paramData.length);

					// The last reply byte is the CRC over everything before it; a mismatch is
					// thrown before the status byte is looked at.
					int rx15CRC = response[response.length - 1];
					int calc15CRC = IngenicoUtility.calcCRC(response,
					        response.length - 1);

					okCRC = rx15CRC == calc15CRC;
					if (!okCRC) {
						throw new JposException(JposConst.JPOS_E_FAILURE,
						        "Invalid CRC");
					}

					// Byte 3 of the reply is the device status. A nonzero value marks
					// bSet15ReturnsJposEx, so the catch below replaces the message with the
					// device's last error text.
					if (response[3] != '\0') {
						bSet15ReturnsJposEx = true;
						s_Logger.error("Error status " + response[3]
						        + " from device.  JposException thrown");
						throw new JposException(JposConst.JPOS_E_FAILURE, "["
						        + response[2] + "] Could not set variable.");
					}

				} catch (JposException e) {
					s_Logger.error("Could not set variable", e);
					// On an error status from the device, ask the device
					// for its last error
					if (bSet15ReturnsJposEx) {
						// The thrown message is the device's last error when it can be read. It
						// stays "Could not set variable" only when getLastError throws; a null
						// text is logged but is still used as the message.
						s_Logger.error("Getting last error from device:");
						String errorText = "Could not set variable";

						try {
							errorText = __m_MessageHandler.getLastError();
							if (errorText == null) {
								s_Logger.error("Could not get last error from device");
							} else {
								s_Logger.error(errorText);
							}
						} catch (Exception ex) {
							s_Logger.error("Could not get last error");
						}
						throw new JposException(JposConst.JPOS_E_FAILURE,
						        errorText);
					} else {
						throw e;
					}

				}// end catch

				return response;
			}// end if

			else {
				throw new JposException(JposConst.JPOS_E_DISABLED,
				        "Device is not enabled");
			}
		}
	}

	/**
	 * Same as updateAppVarsReturnBytes with the reply dropped; a failure is logged with the
	 * variable text and thrown again unchanged.
	 */
	public void updateAppVars(String varnameValue) throws JposException {
		try {
			updateAppVarsReturnBytes(varnameValue);
		} catch (JposException je) {
			s_Logger.error("Update App Variable " + varnameValue + " Failed: "
			        + je.getMessage());
			throw je;
		}

	}

	/**
	 * The listener runs on its own thread so the caller is not blocked by it. The power state is
	 * updated at once on the calling thread and can change before the event is delivered.
	 */
	public void fireStatusUpdateEvent(final int powerState) {
		// Fire the event on a separate thread
		Runnable run = new Runnable() {
			public void run() {
				__m_EventCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent(
				        this, powerState));
			}
		};
		Thread eventThread = new Thread(run, "TAG_INGENICO_StatusUpdateThread");
		eventThread.start();
		PowerState(powerState);
	}

	/**
	 * Called at the end of deviceStatusChanged after an event has been fired; in this class it
	 * only logs.
	 */
	public void postStatusChanged(int powerState) {
		s_Logger.debug("no need to do anything for status change");

	}

	/**
	 * Fires a status change only when the device is enabled, power reporting is supported, notify
	 * is enabled and the state really changes. A repeated online state on platform 1 with key
	 * exchange capability restarts key exchange if the handler's session is down, since another
	 * control sharing the handler may have reset it. After firing, going online on that platform
	 * without an active session waits 3 seconds and restarts key exchange, ending it if that
	 * fails. A JposException from the checks is logged and the event is fired anyway.
	 */
	@Override
	public void deviceStatusChanged(int powerState) {
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("try to change device status for " + __m_sLogicalName
			        + " to " + powerState);
		}

		try {
			if (getDeviceEnabled() == false) {
				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug("device is not enabled, discard this status change event");
				}

				return;
			}

			if (this.getCapPowerReporting() == JPOS_PR_NONE) {
				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug("Power reporting is not capability");
				}

				return;
			}

			if (getPowerNotify() == JPOS_PN_DISABLED) {

				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug("Power notify is disabled");
				}

				return;

			}

			if (PowerState() == powerState) {
				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug("device state does not change regarding to this control");
				}

				if (__m_nPlatform == 1 && __m_MessageHandler.capKeyExchange()
				        && powerState == JPOS_PS_ONLINE) {
					s_Logger.debug("device message handler status has been changed by other control, may by power off");

					if (!__m_MessageHandler.keyExchangEnabled()) {
						s_Logger.debug("reset session key");
						KeyExchangeManager.resetKeyExchangeConnect(
						        __m_JposEntry, this);
						KeyExchangeManager.startKeyExchange(__m_JposEntry,
						        this, this.__m_MessageHandler);
					}
				}

				return;
			}

		} catch (JposException e1) {
			s_Logger.warn(e1.getMessage());
		}

		s_Logger.warn("Firing StatusUpdateEvent " + __m_sLogicalName);
		s_Logger.warn("Source: " + __m_EventCallbacks.getEventSource());

		fireStatusUpdateEvent(powerState);

		try {
			if (__m_nPlatform == 1 && __m_MessageHandler.capKeyExchange()
			        && powerState == JPOS_PS_ONLINE
			        && __m_MessageHandler.keyExchangEnabled() == false) {
				// A 3 second pause comes between the online event and the key exchange restart;
				// the whole method waits for it.
				Sleep(3000);
				s_Logger.debug("restart key exchange session");
				KeyExchangeManager.resetKeyExchangeConnect(
				        __m_JposEntry, this);
				KeyExchangeManager.startKeyExchange(__m_JposEntry,
				        this, this.__m_MessageHandler);
			}
		} catch (JposException e) {
			KeyExchangeManager.endKeyExchange(this.__m_JposEntry, this,
			        this.__m_MessageHandler);
			s_Logger.warn(e.getMessage());

		}

		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("Thread count: " + Thread.activeCount());
		}

		postStatusChanged(powerState);

	}

	/**
	 * Returns the default form file for a connection type, hardware type and
	 * contactless mode, or "N/A" when there is none.
	 */
	public static String getDefaultHTM(int connType, int hwType, int mode) {
		// Two-level lookup, first on connection type and then on hardware type. For example, type
		// 2 with hardware 350 gives "CLESS640.K3Z" in modes 2 and 3 and "SWIPE640.K3Z" in any
		// other mode. Type 8 knows only 250 and 350, so type 8 with 1320 returns "N/A", as does
		// any type outside 1, 2, 4 and 8.
		String defaultHTM = "N/A";

		switch (connType) {
		case 1:
			switch (hwType) {
			case 250:
				defaultHTM = "LDSC250.K3Z";
				break;
			case 350:
				defaultHTM = "LDSC350.K3Z";
				break;
			case 1320:
				defaultHTM = "LDPP320.K3Z";
				break;
			case 1350:
				defaultHTM = "LDPP350.K3Z";
				break;
			}

			break;
		case 2:
			if (mode == 3 || mode == 2) {
				switch (hwType) {
				case 250:
					defaultHTM = "CLESS480.K3Z";
					break;
				case 350:
					defaultHTM = "CLESS640.K3Z";
					break;
				case 1320:
					defaultHTM = "CLESS128.K3Z";
					break;
				case 1350:
					defaultHTM = "CLESS320.K3Z";
					break;
				}
			} else {
				switch (hwType) {
				case 250:
					defaultHTM = "SWIPE480.K3Z";
					break;
				case 350:
					defaultHTM = "SWIPE640.K3Z";
					break;
				case 1320:
					defaultHTM = "SWIPE128.K3Z";
					break;
				case 1350:
					defaultHTM = "SWIPE320.K3Z";
					break;
				}
			}

			break;
		case 4:
			switch (hwType) {
			case 250:
				defaultHTM = "PINSC250.K3Z";
				break;
			case 350:
				defaultHTM = "PINSC350.K3Z";
				break;
			case 1320:
				defaultHTM = "PINPP320.K3Z";
				break;
			case 1350:
				defaultHTM = "PINPP350.K3Z";
				break;
			}

			break;
		case 8:
			switch (hwType) {
			case 250:
				defaultHTM = "SIGSC250.K3Z";
				break;
			case 350:
				defaultHTM = "SIGSC350.K3Z";
				break;
			}

			break;

		}

		return defaultHTM;
	}

	/**
	 * Mode 1 gives "Swipe Card", mode 2 gives "Tap Card", and every other value, including 0 and
	 * 3, gives "Tap or Swipe Card".
	 */
	public static String getDefaultPROMPT(int mode) {
		String defaultPROMPT;

		switch (mode) {
		case 1:
			defaultPROMPT = "Swipe Card";
			break;
		case 2:
			defaultPROMPT = "Tap Card";
			break;
		default:
			defaultPROMPT = "Tap or Swipe Card";
			break;
		}

		return defaultPROMPT;
	}

	/**
	 * Maps the contactless reader type to the reader mode; unknown types give
	 * 0.
	 * 
	 * @param ctlsReaderType
	 * @return
	 */
	public static int getReaderType(int ctlsReaderType) {
		switch (ctlsReaderType) {
		case 1:
			return 1;

		case 2:
			return 2;

		case 3:
			return 3;

		default:
			return 0;
		}
	}

	/**
	 * Sends the literal text "null", encrypted, with command 0x94 (148); the reply is not checked.
	 */
	private void resetUIAFileBuff() throws JposException {
		s_Logger.debug("reset file buff on UIA side");
		byte[] data = "null".getBytes();
		byte[] encr_data = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, data);
		__m_MessageHandler.sendRcvMsg((byte) 0x94, encr_data, encr_data.length);
	}

	/**
	 * Older dispatcher that returns DirectIOData instead of firing events. Unlike
	 * directIOTelium(int, int[], Object), it lets JposException reach the caller after reading the
	 * last error, and most cases return a null-data result when object is null.
	 */
	public DirectIOData directIOTelium(int command, int data, Object object) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		byte[] retData = null;
		int soPollState;

		soPollState = getSOPollState();

		byte[] data_bytes;
		byte[] retBytes;

		s_Logger.info("Ingenico direct io: " + command + ":" + data + ":" + object);

		try {
			switch (command) {

			// Raw pass-through: a byte array is sent as-is, and any other object is sent as the
			// bytes of its String.valueOf text; the reply bytes are returned unchanged.
			case 0: {
				if (object == null) {
					return new DirectIOData(command, null);
				}
				if (object instanceof byte[]) {
					data_bytes = (byte[]) object;
				} else {
					data_bytes = String.valueOf(object).getBytes();
				}

				retBytes = __m_MessageHandler.sendMyMsg(data_bytes, data_bytes.length);
				return new DirectIOData(command, retBytes);
			}

			case 1:
			case 3: {
				if (object == null) {
					return new DirectIOData(command, null);
				}
				// Object is a framed packet. A zero at byte 1 means a two-byte length follows, so
				// the payload starts at 4 instead of 3. The byte just before the payload is the
				// command to send; for a short frame that is byte 2.
				data_bytes = (byte[]) object;
				int offset = 1;

				if (data_bytes[1] == 0) {
					offset += 3;
				} else {
					offset += 2;
				}
				byte[] prompt = IngenicoUtility.subArray(data_bytes, offset, data_bytes.length - 2);
				String str = new String(prompt);
				s_Logger.debug("Get prompt from: " + str);

				byte[] input = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, prompt);
				boolean isLast = false;
				getPollDataVector().clear();
				// The same encrypted prompt is sent again while the device answers -128 (0x80).
				// Each reply's decrypted data is appended to retData; -16 (0xF0) or 0 ends the
				// loop, and any other code throws.
				while (!isLast) {
					retBytes = __m_MessageHandler.sendRcvMsg(data_bytes[offset - 1], input, input.length);
					IngenicoUtility.validateLength(retBytes, retBytes.length, JPOS_E_FAILURE, null, s_Logger);

					UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket(retBytes);
					mapper.validateLRC(JPOS_E_FAILURE, s_Logger);
					retBytes = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, mapper.getData());
					retData = IngenicoUtility.append(retData, retBytes);

					// 0x80: more data follows
					if (mapper.getResponseCode() == -128) {
						continue;
					}
					// 0xF0: complete, no subsequent command
					if (mapper.getResponseCode() == -16) {
						isLast = true;
					} else if (mapper.getResponseCode() != 0) {
						s_Logger.fatal(String.format("Error status from device 0x%02X", mapper.getResponseCode()));
						throw new JposException(JPOS_E_FAILURE,
								String.format("Error status from device 0x%02X", mapper.getResponseCode()));
					} else {
						isLast = true;
					}
				}

				return new DirectIOData(command, retData);
			}

			case 2: {
				SignatureDataDecoder decoder = new FourByteRawDecoder();
				Point[] pointData = null;

				try {
					retBytes = __m_MessageHandler.sendMyMsg(UIA_MSG_X02, UIA_MSG_X02.length);
					if ((retBytes == null) || (retBytes.length < 5)) {
						s_Logger.fatal("Invalid response length");
						throw new JposException(JPOS_E_FAILURE, "Invalid response length from device.");
					}

					// A zero length byte means a two-byte length follows
					int len = retBytes[1] & 0xFF;
					// Length comes from byte 1, or when that is zero from bytes 2 and 3, low byte
					// first. In the long form the response code and data sit two bytes later:
					// bytes 2 and 3 of 0x2C, 0x01 give a length of 300 and the code at index 5.
					int ix = 3;
					int iy = 5;
					if ((len == 0) && (retBytes.length > 3)) {
						len = ((retBytes[3] & 0xFF) << 8) | (retBytes[2] & 0xFF);
						ix = 5;
						iy = 7;
					}

					// The CRC sits at len - 1 and covers the bytes before it.
					if (IngenicoUtility.calcCRC(retBytes, len - 1) != retBytes[len - 1]) {
						throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
					}

					// A first reply of 0xFA or 0xF0 carries no signature, so pointData stays null
					// and an empty result is returned.
					if ((retBytes[ix] != (byte) 0xFA) && (retBytes[ix] != (byte) 0xF0)) {
						byte[] chunk = new byte[retBytes.length - iy];
						int full_data_len = chunk.length;
						System.arraycopy(retBytes, iy - 1, chunk, 0, chunk.length);

						Vector<byte[]> vData = new Vector<byte[]>();
						vData.addElement(chunk);

						// Each chunk is the bytes from just after the response code up to, but not
						// including, the last byte. A short reply of 12 bytes gives 7 data bytes,
						// indices 4 to 10. More chunks are requested while the code is 0x80, and
						// the final packet must report 0x00.
						while (retBytes[ix] == (byte) 0x80) {
							retBytes = __m_MessageHandler.sendMyMsg(UIA_MSG_X02, UIA_MSG_X02.length);
							if ((retBytes == null) || (retBytes.length < 5)) {
								s_Logger.fatal("Invalid response length");
								throw new JposException(JPOS_E_FAILURE, "Invalid response length from device.");
							}

							len = retBytes[1] & 0xFF;
							ix = 3;
							iy = 5;
							if ((len == 0) && (retBytes.length > 3)) {
								len = ((retBytes[3] & 0xFF) << 8) | (retBytes[2] & 0xFF);
								ix = 5;
								iy = 7;
							}

							if (IngenicoUtility.calcCRC(retBytes, len - 1) != retBytes[len - 1]) {
								s_Logger.fatal(IngenicoUtility.getMsgBytes_(retBytes, retBytes.length));
								throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
							}

							chunk = new byte[retBytes.length - iy];
							full_data_len += chunk.length;
							System.arraycopy(retBytes, iy - 1, chunk, 0, chunk.length);
							vData.addElement(chunk);
						}

						if (retBytes[ix] != 0x00) {
							throw new JposException(JPOS_E_FAILURE, "Error retrieving script/signature data");
						}

						// The chunks are joined in order into one buffer, decrypted once as a
						// whole, and decoded into points with the platform value.
						byte[] full_data = new byte[full_data_len];
						int num_parts = vData.size();
						int ptr = 0;
						byte[] temp_data;
						for (int k = 0; k < num_parts; k++) {
							temp_data = vData.elementAt(k);
							System.arraycopy(temp_data, 0, full_data, ptr, temp_data.length);
							ptr += temp_data.length;
						}
						byte[] sig_data = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, full_data);
						pointData = decoder.decodeBinarySignatureData(sig_data, __m_nPlatform);
					}
				} catch (Exception exc) {
					s_Logger.fatal("Could not get signature data", exc);
					throw new JposException(JPOS_E_FAILURE, "Could not get i6k sig data", exc);
				}

				return new DirectIOData(command, pointData);
			}

			case 22: {
				// Ignored at this level
				return new DirectIOData(command, null);
			}

			// Synchronous save. The object is either {InputStream, byte[] prefix, String name,
			// Boolean last chunk} or a URL, path text or bytes naming a file or directory. Ping is
			// paused during the transfer, and progress and the result are reported as DIO events,
			// or as status update codes when the firmware flag is set.
			case 145: {
				int i;
				File[] fileList;

				InputStream fin;
				byte[] fileData;
				String filename;
				boolean isLastChunk = false;
				byte sub_cmd_byte = 0x00;

				// Collects the messages of the saved files
				StringBuffer return_msg = new StringBuffer();

				getPollDataVector().clear();
				__m_nTotalFileSize = 0;

				try {
					// data gives only the length of a new, zero-filled numeric array; the object
					// is kept in __m_DIOObjectData for the helpers that read it.
					__m_DIONumericData = new int[data];
					__m_DIOObjectData = object;

					validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

					setSOPollState(1);
					boolean done = true;
					__m_MessageHandler.pausePing();

					// The subcommand is the first numeric element when one exists; the value 1
					// selects the long commit timeout after the transfer.
					if ((__m_DIONumericData != null) && (__m_DIONumericData.length > 0)) {
						sub_cmd_byte = (byte) __m_DIONumericData[0];
					}

					// Object[] {InputStream, byte[], filename, last chunk flag}: save data from a stream
					if ((__m_DIOObjectData instanceof Object[])
							&& (((Object[]) __m_DIOObjectData).length == 4)
							&& (((Object[]) __m_DIOObjectData)[0] instanceof InputStream)
							&& (((Object[]) __m_DIOObjectData)[1] instanceof byte[])
							&& (((Object[]) __m_DIOObjectData)[2] instanceof String)
							&& (((Object[]) __m_DIOObjectData)[3] instanceof Boolean)) {
						try {
							int filesSent = 0;
							int totalFiles = 1;
							fin = (InputStream) (((Object[]) __m_DIOObjectData)[0]);

							// The stream is wrapped in a BufferedInputStream unless it already is
							// one; directIOSaveFile reads it by available() and read(...).
							if (!(fin instanceof BufferedInputStream)) {
								fin = new BufferedInputStream(fin);
							}

							fileData = (byte[]) (((Object[]) __m_DIOObjectData)[1]);
							filename = (String) (((Object[]) __m_DIOObjectData)[2]);
							isLastChunk = (Boolean) (((Object[]) __m_DIOObjectData)[3]);

							retData = directIOSaveFile(fin, fileData, filename, isLastChunk);
							filesSent++;

							if (return_msg.length() > 0) {
								return_msg.append("\n");
							}
							return_msg.append(String.format("Successfully saved file %s", filename));

							// Progress is sent only when fewer files were sent than the total.
							// This branch counts one stream as one file, so 1 sent of 1 never
							// sends it.
							if (isLastChunk) {
								if (filesSent < totalFiles) {
									String resp = String.format("%d%c%d%c%s", totalFiles, '\n', filesSent, '\n',
											filename);
									if (__m_bUpdateFirmwareFlag) {
										i = 2100 + (filesSent * 100 / totalFiles);
										fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), i);
									} else {
										fireDIOEvent(__m_DIOCommandData, 100001, resp);
									}
								}
							}
						} catch (JposException exc) {
							getLastError();
							s_Logger.fatal(exc.getMessage());

							if (__m_bUpdateFirmwareFlag) {
								fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2201);
							} else {
								fireDIOEvent(__m_DIOCommandData, 100000, exc.getMessage());
							}
							// Clearing done skips the final completion event; ping is still
							// resumed below.
							done = false;
						} catch (Exception exc) {
							getLastError();
							s_Logger.fatal(exc.getMessage());

							if (__m_bUpdateFirmwareFlag) {
								fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2204);
							} else {
								fireDIOEvent(__m_DIOCommandData, 100000, exc.getMessage());
							}
							done = false;
						} finally {
							__m_MessageHandler.resetTimeOut();
						}
					} else {

						String baseDir = null;
						File fDir;

						// A URL is turned into a File through its URI, falling back to the raw
						// path when the URI syntax is rejected; any other object is read as a path
						// string.
						if (__m_DIOObjectData instanceof java.net.URL) {
							URL fUrl = (URL) __m_DIOObjectData;
							try {
								fDir = new File(fUrl.toURI());
							} catch (URISyntaxException uriE) {
								fDir = new File(fUrl.getPath());
							}
							baseDir = new String(fDir.getAbsolutePath());
						} else {
							byte[] dummyBytes;

							if (__m_DIOObjectData instanceof byte[]) {
								dummyBytes = (byte[]) __m_DIOObjectData;
							} else {
								dummyBytes = (byte[]) __m_DIOObjectData.toString().getBytes();
							}
							baseDir = new String(dummyBytes);
							fDir = new File(baseDir);
						}

						// A directory sends every entry that listFiles returns, in that order;
						// anything else is treated as a single file path.
						if (fDir.isDirectory()) {
							fileList = fDir.listFiles();
						} else {
							fileList = new File[] {
									new File(
											baseDir)
							};
						}

						int filesSent = 0;
						int totalFiles = fileList.length;

						for (File aFileList : fileList) {

							try {
								retData = directIOSaveFile(aFileList);
								filesSent++;

								if (return_msg.length() > 0) {
									return_msg.append("\n");
								}
								return_msg.append(String.format("Successfully saved file %s", aFileList.getAbsolutePath()));

								// Progress goes out after every file except the last. In firmware
								// mode the status code is 2100 plus the percent sent, so 2 of 4
								// files gives 2150; otherwise a 100001 DIO event carries
								// "total\nsent\npath".
								if (filesSent < totalFiles) {
									String resp = String.format("%d%c%d%c%s", totalFiles, '\n', filesSent, '\n',
											aFileList.getAbsolutePath());
									if (__m_bUpdateFirmwareFlag) {
										i = 2100 + (filesSent * 100 / totalFiles);
										fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), i);
									} else {
										fireDIOEvent(__m_DIOCommandData, 100001, resp);
									}
								}

							} catch (JposException exc) {
								getLastError();
								s_Logger.fatal(exc.getMessage());

								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2201);
								} else {
									fireDIOEvent(__m_DIOCommandData, 100000, exc.getMessage());
								}

								done = false;
								break;
							} catch (Exception exc) {
								getLastError();
								s_Logger.fatal(exc.getMessage());

								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2204);
								} else {
									fireDIOEvent(__m_DIOCommandData, 100000, exc.getMessage());
								}
								done = false;
								break;
							} finally {
								__m_MessageHandler.resetTimeOut();
							}
						}
					}

					// done is cleared by any failure, which skips the final completion event; ping
					// is still resumed below.
					if (done) {
						if (sub_cmd_byte == 0x01) {
							// Save terminal data may take a long time
							__m_MessageHandler.setSaveTimeOut(__m_MessageHandler.getTimeOut());
							// The commit timeout grows with the total size sent: (int)(size * 3000
							// / 7,340,032) seconds, with a floor of 30000 ms. A 14,680,064-byte
							// transfer gives 6000 s, which is 6,000,000 ms, while 1 MB gives
							// 428,000 ms. The old timeout is kept with setSaveTimeOut first.
							double timeFactor = 3000.0;
							int t_out = Math.max((int) (__m_nTotalFileSize * timeFactor / 7.340032E06) * 1000,
									(int) Math.max(timeFactor * 10.0, 3000.0));
							s_Logger.debug(String.format("Setting timeout to %d", t_out));
							__m_MessageHandler.setTimeOut(t_out);
							fireDIOEvent(__m_DIOCommandData, 100003,
									return_msg.toString());
						} else {
							if (__m_bUpdateFirmwareFlag) {
								fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2200);
							} else {
								fireDIOEvent(__m_DIOCommandData, 0, return_msg.toString());
							}
							// Without the commit subcommand the caller's poll state is put back
							// and the firmware flag is cleared. With subcommand 1 both stay as
							// they are, since the commit is still to come.
							setSOPollState(soPollState);
							__m_bUpdateFirmwareFlag = false;
						}
					}
					// Ping resumes only when the transfer block finishes without an exception
					// reaching the outer catch.
					__m_MessageHandler.resumePing();
				} catch (JposException exc) {
					s_Logger.fatal(exc.getMessage());

					if (__m_bUpdateFirmwareFlag) {
						fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2201);
					} else {
						fireDIOEvent(__m_DIOCommandData, 100000, exc.getMessage());
					}
				} catch (Exception exc) {
					s_Logger.fatal(exc.getMessage());

					if (__m_bUpdateFirmwareFlag) {
						fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2204);
					} else {
						fireDIOEvent(__m_DIOCommandData, 100000, exc.getMessage());
					}
				}

				return new DirectIOData(command, retData);
			}

			// Sets a device variable from a byte array or from text, and returns the raw reply of
			// updateAppVarsReturnBytes.
			case 161: {
				__m_DIOObjectData = object;
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				String tempStr = null;
				if (__m_DIOObjectData instanceof byte[]) {
					tempStr = new String((byte[]) __m_DIOObjectData);
				} else {
					tempStr = String.valueOf(__m_DIOObjectData);
				}

				retData = updateAppVarsReturnBytes(tempStr);
				return new DirectIOData(command, retData);
			}

			// Pass-through for every other code. A non-null object must be a byte array; any other
			// type throws ClassCastException.
			default: {
				if (object == null) {
					return new DirectIOData(command, null);
				}
				data_bytes = (byte[]) object;

				retBytes = __m_MessageHandler.sendMyMsg(data_bytes, data_bytes.length);
				return new DirectIOData(command, retBytes);
			}
			}
		} catch (JposException exc) {
			getLastError();
			throw exc;
		}
	}

	/**
	 * Reduced dispatcher for the other device family: raw pass-through for 0, a variable set for
	 * 161, and raw pass-through for any other code.
	 */
	public DirectIOData directIOU32(int command, int data, Object object) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		byte[] retData = null;

		getSOPollState();

		byte[] data_bytes;
		byte[] retBytes;

		try {
			switch (command) {

			case 0: {
				if (object == null) {
					return new DirectIOData(command, null);
				}
				if (object instanceof byte[]) {
					data_bytes = (byte[]) object;
				} else {
					data_bytes = String.valueOf(object).getBytes();
				}

				retBytes = __m_MessageHandler.sendMyMsg(data_bytes, data_bytes.length);
				return new DirectIOData(command, retBytes);
			}

			case 161:
				__m_DIOObjectData = object;
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				// Setting variables here needs app version 0x0122, which is 290.
				if (__m_nAppVersion < 0x0122) {
					throw new JposException(JPOS_E_FAILURE, "Feature not supported.");
				}

				String tempStr = null;
				if (__m_DIOObjectData instanceof byte[]) {
					tempStr = new String((byte[]) __m_DIOObjectData);
				} else {
					tempStr = String.valueOf(__m_DIOObjectData);
				}

				retData = updateAppVarsReturnBytes(tempStr);
				return new DirectIOData(command, retData);

			default: {
				if (object == null) {
					return new DirectIOData(command, null);
				}
				data_bytes = (byte[]) object;

				retBytes = __m_MessageHandler.sendMyMsg(data_bytes, data_bytes.length);
				return new DirectIOData(command, retBytes);
			}
			}
		} catch (JposException exc) {
			getLastError();
			throw exc;
		}
	}

	// Only computes the adjusted values; nothing is displayed
	public void Adjust5992DisplayTextAt(Long y, Long x, Long displayType, String text, Boolean baseFontFlag,
			Boolean performCrLf) {
		Boolean baseFont = false;
		Boolean scaleFlag = true;
		Long yDisp = y;
		y = x * 2;
	}

    public void AdjustTeliumDisplayTextAt(Long theX, Long theY, Long theAttribute,
                                          String theData, Boolean theExpCmd, Boolean flag) {

        boolean isExpCmd = true;
        boolean isEraseLine = false;

        //operationId //0x00 clear all
        //            //0x01 draw regular text at cursor position
        //            //0x02 fill blank line at cursor position
        //            //0x20 erase line (fill spaces starting at cursor)
        //            //

        Long width = 0L;
        String text = "";
        if (theAttribute == 0x00l) {//clear all
            Adjust5992DisplayTextAt(theX, theY, 8l, theData, isExpCmd, isEraseLine);
        } else if (theAttribute == 0x02l) {//fill blank line at cursor position

            width = 2l;//font type
            long column = (theX * 31) / 4;
            long row = (theY) * 8;
            text = theData;

        } else if (theAttribute == 0x20l) {//erase line (fill spaces starting at cursor)
            width = 2l;//font type
            long column = ((theX * 31) / 4) - 1;
            long row = (theY) * 8;
            text = theData;
            text = IngenicoUtility.fill('-', text.length());
        }
        else if (theAttribute == 0x01l) {//draw regular text at cursor position
            width = 13l;//font type
            long column = (theX * 31) / 4;
            long row = (theY) * 8;
            for (int i = 0; i < theData.length(); ++i) {
                text += theData.charAt(i);
                text += ' ';
            }

        }

    }

    /**
     * Sends command 0x34 to draw text and returns the raw reply only when the device accepts it.
     * Column and row are split as value % 256 and value / 256. For example, column 300 gives low 44
     * and high 1.
     */
    public byte[] DisplayTextAt(Long column, Long row, String text, Long font,
                                Boolean baseX, Boolean highLow, Boolean hTextScale,
                                Boolean vTextScale) throws JposException {

        byte[] data,temp;
        int start;

        temp = IngenicoUtility.getCp850Bytes(text);
        // hTextScale picks the long header: a length byte, a 0xFF marker, 16-bit column and row,
        // and a font byte. Otherwise a 4-byte header carries column and row as single bytes, so
        // values above 255 wrap, with 300 sent as 44.
        if (hTextScale) {//large packet
            start = 7;
            data = new byte[start + temp.length];

            int col_low = (int)(column%256);
            int col_high = (int)(column/256);

            int row_low = (int)(row%256);
            int row_high = (int)(row/256);

            // The first byte counts only the text bytes that follow the header; for "Hi" it is 2
            // in either layout.
            data[0] = (byte)(data.length - start);
            data[1] = (byte)255;
            // vTextScale selects high byte first for column and row
            if (vTextScale) {
                data[2] = (byte)col_high;
                data[3] = (byte)col_low;
                data[4] = (byte)row_high;
                data[5] = (byte)row_low;

            } else {
                data[2] = (byte)col_low;
                data[3] = (byte)col_high;
                data[4] = (byte)row_low;
                data[5] = (byte)row_high;
            }
            if (highLow) {
                data[6] = font.byteValue();
            } else {
                data[6] = 0;
            }
        } else {//short packet
            start = 4;
            data = new byte[start + temp.length];
            data[0] = (byte)(data.length - start);
            data[1] = column.byteValue();
            data[2] = row.byteValue();

            if (highLow) {
                data[3] = font.byteValue();
            }
            else {
                data[3] = 0;
            }
        }
        System.arraycopy(temp, 0, data, start, temp.length);
        try {
            // The text is sent with command 0x34 (52) through sendRcvMsg; the raw reply is
            // returned only when its byte 3 equals JPOS_SUCCESS.
            byte msg[] = __m_MessageHandler.sendRcvMsg((byte)0x34, data, data.length);

            byte[] crc = new byte[1];

            crc[0] = msg[(msg[3] & 0xFF) + 4];

            byte _0x31 = 0x31;
            if (crc[0] != _0x31) {
                throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
            } else {

                if (msg[3] == JPOS_SUCCESS) {
                    return msg;
                } else {
                    throw new JposException(JPOS_E_FAILURE,
                            "[" + msg[2] + "] " + "Display text failed");
                }
            }
        } catch (JposException ex) {
            throw ex;
        } catch (Exception exc) {
            throw new JposException(JPOS_E_FAILURE, "Could not display text at",
                    exc);
        }
    }

    /**
     * aNumData becomes the event number and eventNum the event's data value, which is the status
     * code in this class (0, 100000 and so on). The event fires synchronously on the calling
     * thread, with the control's event source.
     */
    public void fireDIOEvent(int aNumData, int eventNum, Object aObjData) {
        s_Logger.debug("Fire direct io event: "+aNumData);
        s_Logger.debug("direct io event data: "+eventNum);
        if(aObjData==null)
            s_Logger.debug("direct io object: null");
        else if(aObjData instanceof byte[]){
            byte[] temp=(byte[])aObjData;
            s_Logger.debug("direct io object bytes: "+IngenicoUtility.getMsgBytes_(temp,temp.length));
        } else{
            s_Logger.debug("direct io object String: "+aObjData.toString());
        }
        __m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), aNumData, eventNum, aObjData));

    }

    /**
     * Fires on a new thread named for DIO events; the arguments are passed to fireDIOEvent in the
     * same order, so the first is still the event number.
     */
    public void AsyncFireDIOEvent(final int aEventNumber, final int aNumData, final Object aObjData) {
        Runnable runnable = new Runnable() {
            public void run() {
                fireDIOEvent(aEventNumber, aNumData, aObjData);
            }
        };
        (new Thread(runnable, "TAG_INGENICO_DirectIOEventThread")).start();
    }

    /**
     * Fires synchronously with the given sender. Unlike fireStatusUpdateEvent(int), it does not
     * change the stored power state.
     */
    public void fireStatusUpdateEvent(Object sender, int status) {
        s_Logger.debug("Fire StatusUpdate Event with status: "+status);
        __m_EventCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent(sender,status));
    }

    /**
     * Checks the LRC first and then accepts only response codes 0 and 0xF0; any other code logs
     * the device's last error and throws with the code in hex.
     */
    public void validateDirectIOResult(UIAMessageMapper aRespMsg) throws JposException {

        aRespMsg.validateLRC(JPOS_E_FAILURE, s_Logger);

        if ((aRespMsg.getResponseCode() != (byte)0xF0) && (aRespMsg.getResponseCode() != 0)){
            String msg = String.format("Error status from device: 0x%02X"
                    , aRespMsg.getResponseCode());
            s_Logger.fatal(msg);
            s_Logger.fatal("Last Error Message: " + getLastError());
            throw new JposException(JPOS_E_FAILURE, msg);
        }
    }

    /**
     * Accepts only response codes 0 and 0xF0 and does not check the LRC. It returns true or
     * throws, and the three int parameters do not affect the result.
     */
    public boolean validateDirectIOMessage(UIAMessageMapper aRespMsg,int aNumData,int expectedNumData,int SubCmd) throws JposException {

        if ((aRespMsg.getResponseCode() != (byte)0xF0) && (aRespMsg.getResponseCode() != 0)){
            String msg = String.format("Error status from device: 0x%02X"
                    , aRespMsg.getResponseCode());
            s_Logger.fatal(msg);
            s_Logger.fatal("Last Error Message: " + getLastError());
            throw new JposException(JPOS_E_FAILURE, msg);
        }
        return true;
    }

    /**
     * A null or empty numeric array fails with the command shown in hex. Cases that read element 0
     * call this first.
     */
    public void validateNumericData(int lppCmd, int[] aNumericData) throws JposException {
        if (aNumericData == null || aNumericData.length < 1) {
            s_Logger.fatal(String.format("Could not directIO : %s. Numeric parameter is NULL or empty",
                                Integer.toHexString(lppCmd)));
            throw new JposException(JPOS_E_FAILURE, String.format("Could not directIO : %s. Numeric parameter is NULL or empty",
                                Integer.toHexString(lppCmd)));
        }
    }

    /**
     * Fails for null and for objects whose toString is empty, such as "" or an empty StringBuffer.
     * A byte array passes even when empty, because its toString is the array's type-and-hash text.
     */
    public void validateObjectData(int lppCmd, Object aObjData) throws JposException {
        if (aObjData == null || aObjData.toString().length() < 1) {
            s_Logger.fatal(String.format("Could not directIO : %s. Object parameter is NULL or empty",
                                Integer.toHexString(lppCmd)));
            throw new JposException(JPOS_E_FAILURE, String.format("Could not directIO : %s. Object parameter is NULL or empty",
                                Integer.toHexString(lppCmd)));
        }
    }

    /**
     * Sends a file as raw frames: 0x05, 0x00, a 16-bit length with the low byte first, command
     * 0x91, the file name, 0xFF, up to 1000 data bytes and a CRC. A final frame with no data
     * closes the file. With an 8-byte name a full frame is 1015 bytes, so the length bytes are
     * 0xF7, 0x03.
     */
    protected void downloadFile(File resource) throws JposException {
        byte[] data = null;
        byte[] temp = null;
        temp = resource.getName().getBytes();
        if (s_Logger.isDebugEnabled()) {
            s_Logger.debug(IngenicoUtility.getMsgBytes_(temp, temp.length));
            s_Logger.debug("" + resource.getName() + " File length: " + temp.length);
        }
        // The name is limited to 12 bytes, the longest 8.3 name; "ABCDEFGH.TXT" passes and a
        // 13-byte name fails before anything is sent.
        if (temp.length > 12) {
            throw new JposException(JPOS_E_FAILURE,
                "File name must be 8.3");
        }
        BufferedInputStream ps = null;
        int num = -1;
        int offset = 0;
        try {
            byte[] msg_data = null;
            // A file not found as given is looked up by joining the form path and the path as
            // plain strings, so ConfigPath must end with a separator for this to work.
            if (!resource.exists()) {

                String str_path = "" + this.__m_sFormPath + resource.getPath();
                resource = new File(str_path);
            }

            s_Logger.debug((resource.exists()) ? "File exists." :
                "File does not exist.");

            ps = new BufferedInputStream(new FileInputStream(resource));
            int resource_len = ps.available();
            boolean flag = HasDownloadStatusSupport();//verify file saved successfully
            if (flag) {
                startSaveNewFile(temp);
            }
            // Full 1000-byte frames go out while more than 1000 bytes remain. A 2500-byte file
            // goes as 1000, 1000 and a 500-byte tail; a file of exactly 1000 bytes goes in the
            // tail alone; an empty file sends only the closing frame.
            while (resource_len - 1000 > 0) {
                data = new byte[1007 + temp.length];
                data[offset++] = 0x05;
                data[offset++] = 0x00;
                data[offset++] = (byte)((1007 + temp.length) & 0xFF);
                data[offset++] = (byte)((1007 + temp.length) >> 8);
                data[offset++] = (byte)0x91;
                System.arraycopy(temp, 0, data, offset, temp.length);
                offset += temp.length;
                data[offset++] = (byte)0xFF;

                ps.read(data, offset, 1000);

                data[data.length - 1] = IngenicoUtility.calcCRC(data,
                    data.length - 1);
                msg_data = __m_MessageHandler.sendMyMsg(data, data.length);
                // Byte 3 of each reply is the status: 0xF7 is reported as a security error, 0x12
                // as a failed length check, and any other nonzero value as a general load failure.
                if (msg_data[3] == (byte)0xF7) {
                    s_Logger.fatal("Security violation.");
                    throw new JposException(JPOS_E_FAILURE,
                        "[" + msg_data[2] + "] Security exception");
                }
                if (msg_data[3] == (byte)0x12) {
                    s_Logger.fatal("File length verfication failed.");
                    throw new JposException(JPOS_E_FAILURE,
                        "[" + msg_data[2] + "] File length verfication failed.");
                }
                if (msg_data[3] != JPOS_SUCCESS) {
                    s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
                    throw new JposException(JPOS_E_FAILURE,
                        "Could not load file");
                }
                resource_len -= 1000;
                offset = 0;
            }
            // The tail frame uses the same layout, sized to the bytes left.
            if (resource_len > 0) {
                offset = 0;
                data = new byte[resource_len + 7 + temp.length];
                data[offset++] = 0x05;
                data[offset++] = 0x00;
                data[offset++] = (byte)((resource_len + 7 + temp.length) & 0xFF);
                data[offset++] = (byte)((resource_len + 7 + temp.length) >> 8);
                data[offset++] = (byte)0x91;
                System.arraycopy(temp, 0, data, offset, temp.length);
                offset += temp.length;
                data[offset++] = (byte)0xFF;
                ps.read(data, offset, resource_len);
                data[data.length - 1] = IngenicoUtility.calcCRC(data,
                    data.length - 1);
                msg_data = __m_MessageHandler.sendMyMsg(data, data.length);
                if (msg_data[3] == (byte)0xF7) {
                    s_Logger.fatal("Security violation.");
                    throw new JposException(JPOS_E_FAILURE,
                        "[" + msg_data[2] + "] Security exception");
                }
                if (msg_data[3] == (byte)0x12) {
                    s_Logger.fatal("File length verfication failed.");
                    throw new JposException(JPOS_E_FAILURE,
                        "[" + msg_data[2] + "] File length verfication failed.");
                }
                if (msg_data[3] != JPOS_SUCCESS) {
                    s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
                    throw new JposException(JPOS_E_FAILURE,
                        "Could not load file");
                }
            }
            // The closing frame carries no data; its 0xFF right after the name tells the device
            // the file is complete.
            offset = 0;
            data = new byte[7 + temp.length]; // 7 header + length of filename;
            data[offset++] = 0x05;
            data[offset++] = 0x00;
            data[offset++] = (byte)((7+ temp.length) & 0xFF);
            data[offset++] = (byte)((7+ temp.length) >> 8);
            data[offset++] = (byte)0x91;
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;
            data[offset++] = (byte)0xFF; // File content always end with "FF" BEL command

            data[data.length-1]= IngenicoUtility.calcCRC(data, data.length-1);

            s_Logger.debug("Setting timeout to 20");
            // A 300000 ms timeout is set for the closing frame, since that reply comes only after
            // the device has processed the file; the finally block resets it.
            __m_MessageHandler.setTimeOut(300000);
            msg_data = __m_MessageHandler.sendMyMsg(data, data.length);
            if (msg_data[3] == (byte)0xF7) {
                s_Logger.fatal("Security violation.");
                throw new JposException(JPOS_E_FAILURE,
                    "[" + msg_data[2] + "] Security exception");
            }
            if (msg_data[3] == (byte)0x12) {
                s_Logger.fatal("File length verfication failed.");
                throw new JposException(JPOS_E_FAILURE,
                    "[" + msg_data[2] + "] File length verfication failed.");
            }
            if (msg_data[3] != JPOS_SUCCESS) {
                s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
                throw new JposException(JPOS_E_FAILURE, "Could not load file");
            }

            ps.close();
            // With status support, the device is polled until it reports the saved file as done.
            if (flag) {
                verifySavedFileStatus(temp);
            }

        }
        catch (JposException ex)
        {
            String lastError=getLastError();
            s_Logger.fatal("Could not download file", ex);
            throw ex;
        }
        catch (Exception exc)
        {
            String lastError=getLastError();
            s_Logger.fatal("Could not download file", exc);
            throw new JposException(JPOS_E_FAILURE, "Could not load file", exc);
        } finally {
            //Reset communication timeout
            s_Logger.debug("Resetting timeout");
            __m_MessageHandler.resetTimeOut();
            try {
                if (ps != null)
                    ps.close();
            } catch (IOException exc) {
                s_Logger.fatal("Could not close stream", exc);
                throw new JposException(JPOS_E_FAILURE,
                    "Could not close io stream", exc);
            }
        }

    }

    /**
     * Finds the file as given, or else under the form path through File(parent, child), and fails
     * if neither exists. The bare file name becomes the packet prefix. Progress events are sent
     * only when the FireProgressEvent property is "true", trimmed and in any case.
     */
    protected byte[] directIOSaveFile(File resource) throws JposException, IOException, InterruptedException {
        File mResource = null;
        byte[] temp=null;
        temp = resource.getName().getBytes();
        if(s_Logger.isDebugEnabled())
        {
            s_Logger.debug(IngenicoUtility.getMsgBytes_(temp, temp.length));
            s_Logger.debug(resource.getName() + " File name length: " + temp.length);
        }

        if(!resource.exists()){
            s_Logger.debug("File does not exist in current running folder");
            s_Logger.debug("try to search file from config path: "+__m_sFormPath);
            mResource=new File(__m_sFormPath, resource.getPath());
        }else {

            mResource= resource;
        }
        s_Logger.debug((mResource.exists()) ? "File exists." :
                       "File does not exist.");
        if(!mResource.exists()){
            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "File does not exists!");
        }
        BufferedInputStream inputStream = new BufferedInputStream(
                new FileInputStream(mResource));
        boolean needProgressEvent = false;
         if (__m_JposEntry.hasPropertyWithName("FireProgressEvent")) {
             String value = (String)__m_JposEntry.getPropertyValue("FireProgressEvent");
             if (value.trim().equalsIgnoreCase("true")) 
		{
                needProgressEvent = true;
             }
         }

        return directIOSaveFile(inputStream, temp, mResource.getAbsolutePath(), needProgressEvent);
    }

    /**
     * Platform 0 needs app version 334 or higher, and submodel 2 always supports it. Otherwise it
     * goes by version: 1 to 226 no, 227 to 299 yes, 300 to 339 no, 340 and up yes. For example,
     * platform 1, submodel 1 with version 250 returns true and with 310 returns false.
     */
    private boolean HasDownloadStatusSupport() {
       boolean returnValue = false;

       if (__m_nPlatform == 0){
           return  __m_nAppVersion >= 334;
       }

       if (__m_nTerminal_subModel == 2)
           return true;

       if ((__m_nAppVersion>0)&&(__m_nAppVersion<227)) {
           s_Logger.debug("Does not support status query during saving file");
           return false;
       }
       if (__m_nAppVersion>=227 && __m_nAppVersion<300){
           s_Logger.debug("Support status query during saving file");
           return true;
       }
       if (__m_nAppVersion>=300 &&__m_nAppVersion<340){
           s_Logger.debug("Does not support status query during saving file");
           return false;
       }
       if (__m_nAppVersion>=340){
           s_Logger.debug("Support status query during saving file");
           return true;
       }

       // Only a version of 0 or below reaches this point; the device variable ro_HASDOWNLOADSTATUS
       // then decides, and a value above 0 means supported. A JposException from the query counts
       // as not supported.
       try {
           // otherwise ask the device for its capability
           String val = getAppVarReturnValueString("ro_HASDOWNLOADSTATUS");
           if (val != null) {
               if (Integer.valueOf(val) > 0) {
                   returnValue = true;
               }else{
                   returnValue = false;
               }
           }

       } catch (JposException e) {
           s_Logger.debug("Device does not support status query during saving file");
           returnValue = false;
       }
       s_Logger.debug("Support status query during saving file value: " + returnValue );

        return returnValue ;

    }

    /**
     * Announces a new file: the name followed by a 0x01 byte, encrypted and sent with command
     * 0x91. The reply's LRC must be valid and its response code must be success.
     */
    private void startSaveNewFile(byte[] data) throws JposException {
        byte[] normalData = null;
        byte[] encrypteMsg = new byte[1+data.length];
        System.arraycopy(data,0,encrypteMsg,0,data.length);
        encrypteMsg[data.length] = 0x01;

        encrypteMsg = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, encrypteMsg);

        byte[] msg_data = __m_MessageHandler.sendRcvMsg((byte)0x91,
                                                        encrypteMsg, encrypteMsg.length);
        UIAMessageMapper uiaMsgMapper = UIAMessageMapper.parseUIAPacket(msg_data);
        uiaMsgMapper.validateLRC(JPOS_E_FAILURE, s_Logger);

        if (uiaMsgMapper.getResponseCode() != JPOS_SUCCESS) {
            s_Logger.fatal("Could not initialize download file.");
            throw new JposException(JPOS_E_FAILURE, "Could not load file" +
                    String.format(". Error 0x%02X on file %s", uiaMsgMapper.getResponseCode(), new String(data)));
        }

    }

    /**
     * Asks with command 0x95 and a payload of 0x04 followed by the name, every 500 ms and up to
     * 12000 times, with a 3000 ms timeout for each request. The decrypted first byte 0 means
     * saved, 2 or 3 means still in progress, and any other value fails. An interrupt during the
     * sleep is thrown again.
     */
    private boolean verifySavedFileStatus(byte[] data) throws JposException, InterruptedException {
        byte[] normalData = null;
        __m_MessageHandler.setTimeOut(3000);
        byte[] encrypteMsg = new byte[1+data.length];
        System.arraycopy(data,0,encrypteMsg,1,data.length);
        encrypteMsg[0] = 0x04;

        encrypteMsg = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, encrypteMsg);

        // TIME 12000 * 500 = 100min
        int timerValue = 12000;

        while (timerValue-- > 0) {

            byte[] msg_data = __m_MessageHandler.sendRcvMsg((byte)0x95,
                    encrypteMsg, encrypteMsg.length);
            UIAMessageMapper uiaMsgMapper = UIAMessageMapper.parseUIAPacket(msg_data);
            uiaMsgMapper.validateLRC(JPOS_E_FAILURE, s_Logger);

            if (uiaMsgMapper.getResponseCode() != JPOS_SUCCESS) {
                s_Logger.fatal("verify file status error.");
                throw new JposException(JPOS_E_FAILURE, "verified download status."+String.format(" failed with rc 0x%02X", uiaMsgMapper.getResponseCode()));
            } else {
                byte[] normalizedData = uiaMsgMapper.getData();

                normalData = KeyExchangeManager.decrypt(__m_JposEntry,this,__m_MessageHandler,normalizedData);

                if (normalData[0] == 0) {//success
                    s_Logger.info("verified download status. pass");
                    break;
                } else if(normalData[0]!=2&&normalData[0]!=3) {
                    s_Logger.fatal("Could not verify downloaded file status.");
                    throw new JposException(JPOS_E_FAILURE, "verified download status."+String.format(" failed with download status 0x%02X", normalData[0]));
                } else{
                    s_Logger.debug("verified download status. still in process");
                }
            }

            try {
                Thread.sleep(500l);
            } catch (InterruptedException ie) {
                s_Logger.fatal("Downloading has been interrupted");
                throw ie;
                }
            }
            // The loop counter runs out only after every attempt reported "in progress", which
            // ends in a timeout failure.
            if (timerValue <= 0) {
                throw new JposException(JPOS_E_FAILURE, "verified download status. failed with timeout");
            }
            return true;

            }

    /**
     * Streams a file in encrypted 0x91 chunks, each made of the prefix, 0xFF and data, and then
     * sends an empty chunk to commit. Before that, FILE_LEN is set on the device and
     * startSaveNewFile is called when status queries are supported; afterwards the save is
     * verified. __m_nTotalFileSize grows by the file length, which the callers' commit timeout
     * uses.
     */
    protected byte[] directIOSaveFile(InputStream is, byte[]prefix, String fileName, boolean sendEvents)
    		throws JposException, IOException, InterruptedException
    {
        byte[] reply = null;
        int offset = 0, start;
        int dataLen = is.available(),fileLen =  dataLen;
        // The device is told the full length first, taken from available(), which is also the
        // number of bytes this method reads.
        updateAppVars("FILE_LEN=" + fileLen);
        if(s_Logger.isDebugEnabled()){
        	s_Logger.debug("File length: " + fileLen + " bytes" );
        }
        __m_nTotalFileSize += fileLen;
        __m_MessageHandler.setTimeOut(15000);
        boolean dlStatus = HasDownloadStatusSupport();
        if(dlStatus)
        {
            startSaveNewFile(prefix);
        }

        __m_MessageHandler.setTimeOut(3000);
        String message = String.format("%d%c%d%c%s", fileLen, 0xa, (fileLen - dataLen), 0xa, fileName);
        if(__m_bUpdateFirmwareFlag)
        {
            int completion = ((fileLen - dataLen) * 100) / fileLen;
            completion = 2100 + completion;
            fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), completion);
        }
        else if(sendEvents == false)
        {
            ; // Do nothing!
        }
        else {
            fireDIOEvent(__m_DIOCommandData, 100002, message);
        }

        // set a SaveFilePacketSize
        int saveFilePacketSize = (__m_nTerminal_subModel == 1) ? 4000 : 8000;
        // Chunk size is 4000 bytes for submodel 1 and 8000 otherwise. The saveFilePacketSize
        // property, which must be an Integer, overrides it; DIO 11 can set it with
        // "saveFilePacketSize:Integer:8000".
        if(__m_JposEntry.hasPropertyWithName("saveFilePacketSize"))
        	saveFilePacketSize = (Integer)__m_JposEntry.getPropertyValue("saveFilePacketSize");
        s_Logger.info("Save file packet size: "+saveFilePacketSize);

        long time1 = System.currentTimeMillis();
        long time2 = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date beforeSendFirstPackage = new Date();
        String formatBeforeSendFirstPackage = formatter.format(beforeSendFirstPackage);
        // Elapsed time is split into minutes, seconds and milliseconds; 125,250 ms prints as
        // "02m:05s.250ms".
        long timeInterval = (time2-time1)/60000;
        long interval = ((time2-time1)-timeInterval*60000)/1000;
        String timeIntervalSeconds = String.format("%02dm:%02ds.%03dms", timeInterval, interval, ((time2-time1)-(timeInterval*60000)-(interval*1000)) );
        s_Logger.debug("directIOSaveFile : Before sending first package. Date Time ="+formatBeforeSendFirstPackage+". Interval = "+timeIntervalSeconds);

        // Full chunks go out while more than one chunk remains. A 10000-byte file with 4000-byte
        // chunks sends 4000, 4000 and then a 2000-byte tail, and its progress codes in firmware
        // mode are 2100, 2140 and 2180.
        while((dataLen - saveFilePacketSize) > 0)
        {
           
        	// A release of the claim sets this flag; the stream is closed and InterruptedException
        	// ends the transfer before the next chunk.
        	if( bstopSaveFile )
        	{
        		s_Logger.info("Download Thread has been closed");
        		is.close();
        		throw new InterruptedException();
        	}
            // +1 to request length to add program type
            byte [] request = new byte [saveFilePacketSize + prefix.length + 1];
            // assembling request packet
            start = 0;
            System.arraycopy(prefix, offset, request, start, prefix.length);
            start += prefix.length;
            request[start++] = (byte)0xFF;
            is.read (request, start, saveFilePacketSize);
            offset = 0;
            byte[] reqCNS = KeyExchangeManager.encrypt(__m_JposEntry,this, __m_MessageHandler,request);
            reply = __m_MessageHandler.sendRcvMsg((byte)0x91, reqCNS, reqCNS.length);

            UIAMessageMapper uiaMessageMapper = UIAMessageMapper.parseUIAPacket(reply);

            uiaMessageMapper.validateLRC(111, s_Logger);
            byte responseCode = uiaMessageMapper.getResponseCode();
            // Response -9 is 0xF7 and 18 is 0x12, the same security and length-check statuses that
            // downloadFile tests in byte 3.
            if (responseCode == -9) {
            	s_Logger.fatal("Security violation.");
                throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] Security exception");
            } else if (responseCode == 18) {
            	s_Logger.fatal("File length verification failed.");
                throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] File length verification failed.");
            } else if (responseCode != 0) {
            	s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
                throw new JposException(JPOS_E_FAILURE, "Could not load file" + String.format(". Error 0x%02X on file %s", responseCode, fileName));
            }


            dataLen -= saveFilePacketSize;

            if(dataLen > 0)
            {
                message = String.format("%d%c%d%c%s", fileLen, 0xa, (fileLen - dataLen), 0xa, fileName);
                if(__m_bUpdateFirmwareFlag)
                {
                    int completion = ((fileLen - dataLen) * 100) / fileLen;
                    completion = 2100 + completion;
                    fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), completion);
                }
                else if(sendEvents == false)
                {
                    ; // Do nothing!
                }
                else {
                    fireDIOEvent(__m_DIOCommandData, 100002, message);
                }
            }
            
            // An interrupt from shutdownNow is checked after each chunk, so a cancel takes effect
            // between packets and never in the middle of one.
            Thread current = Thread.currentThread();
            if(current.isInterrupted()){
            	s_Logger.info("Download Thread has been interrupted");
            	is.close();
            	throw new InterruptedException();
            }
        }

        // The tail chunk carries the bytes left, which is between 1 and one full chunk.
        if(dataLen > 0)
        {
            start = 0;
            byte [] request = new byte [dataLen + prefix.length + 1];

            // assembling request packet
            System.arraycopy(prefix, offset, request, start, prefix.length);
            start += prefix.length;
            request[start++] = (byte)0xFF;
            is.read (request, start, dataLen);
            byte [] reqCNS = KeyExchangeManager.encrypt(__m_JposEntry,this, __m_MessageHandler, request);
            reply = __m_MessageHandler.sendRcvMsg((byte)0x91, reqCNS, reqCNS.length);
            IngenicoUtility.validateLength(reply, reply.length, 111, null, s_Logger);
            UIAMessageMapper uiaMessageMapper = UIAMessageMapper.parseUIAPacket(reply);
            uiaMessageMapper.validateLRC(111, s_Logger);
        	byte responseCode = uiaMessageMapper.getResponseCode();

            if (responseCode == -9) {
            	s_Logger.fatal("Security violation.");
                throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] Security exception");
            } else if (responseCode == 18) {
            	s_Logger.fatal("File length verification failed.");
                throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] File length verification failed.");
            } else if (responseCode != 0) {
            	s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
                throw new JposException(JPOS_E_FAILURE, "Could not load file" + String.format(". Error 0x%02X on file %s", responseCode, fileName));
            }
        }

        is.close();
        time2 = System.currentTimeMillis();
        timeInterval = (time2-time1)/60000;
        interval = ((time2-time1)-timeInterval*60000)/1000;
        timeIntervalSeconds = String.format("%02dm:%02ds.%03dms", timeInterval, interval, ((time2-time1)-(timeInterval*60000)-(interval*1000)) );
        s_Logger.debug("directIOSaveFile : Before sending last package. Time = "+time2+" ms. Intervall = "+timeIntervalSeconds);

        // send last package without data
        byte [] request = new byte [prefix.length + 1];

        // The empty chunk, only the prefix and 0xFF, commits the file. With status support a 10 s
        // timeout is enough, since verification follows; without it the reply waits for the device
        // to finish, so 300 s is allowed.
        start = 0;
        System.arraycopy(prefix, offset, request, start, prefix.length);
        start += prefix.length;
        request[start++] = (byte)0xFF;
        if( HasDownloadStatusSupport() ){
        	s_Logger.debug(String.format("Setting timeout to %d", 10000));
        	__m_MessageHandler.setTimeOut(10000);
        } else {
        	s_Logger.debug(String.format("Setting timeout to %d", 300000));
        	__m_MessageHandler.setTimeOut(300000);
        }
        byte [] reqCNS = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, request);
        reply = __m_MessageHandler.sendRcvMsg((byte)0x91, reqCNS, reqCNS.length);
        time2 = System.currentTimeMillis();
        timeInterval = (time2-time1)/60000;
        interval = ((time2-time1)-timeInterval*60000)/1000;
        timeIntervalSeconds = String.format("%02dm:%02ds.%03dms", timeInterval, interval, ((time2-time1)-(timeInterval*60000)-(interval*1000)) );
        s_Logger.debug("directIOSaveFile : After sending last package. Time = "+time2+" ms. Intervall = "+timeIntervalSeconds);

        IngenicoUtility.validateLength(reply, reply.length, 111, null, s_Logger);
        UIAMessageMapper uiaMessageMapper = UIAMessageMapper.parseUIAPacket(reply);

        uiaMessageMapper.validateLRC(111, s_Logger);
    	byte responseCode = uiaMessageMapper.getResponseCode();
        if (responseCode == -9) {
        	s_Logger.fatal("Security violation.");
            throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] Security exception");
        } else if (responseCode == -8) {
        	s_Logger.fatal("System Error.");
            throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] System Error exception");
        } else if (responseCode == 18) {
        	s_Logger.fatal("File length verification failed.");
            throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] File length verification failed.");
        } else if (responseCode != 0) {
        	s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
            throw new JposException(JPOS_E_FAILURE, "Could not load file" + String.format(". Error 0x%02X on file %s", responseCode, fileName));
        }

        if(dlStatus)
        {
            verifySavedFileStatus(prefix);
        }
        return reply;
    }

    /**
     * Returns the code itself when it is listed and 0 otherwise; for example 145 gives 145 and 100
     * gives 0.
     */
    public static int isDIOCommand(int commandNumber)
    {
    	for(int i = 0; i < __DIO_CMD_LIST.length; ++i)
    	{
    		if(commandNumber == __DIO_CMD_LIST[i])
    			return __DIO_CMD_LIST[i];
    	}
    	return 0;
    }

    /**
     * Compares the byte with each listed code cast to byte, so signed bytes match codes above 127:
     * -111 matches 145 and returns 145.
     */
    public static int isDIOCommand(byte commandNumber)
    {
    	for(int i = 0; i < __DIO_CMD_LIST.length; ++i)
    	{
    		if(commandNumber == (byte)__DIO_CMD_LIST[i])
    			return __DIO_CMD_LIST[i];
    	}
    	return 0;
    }

    /**
     * Interruption ends the sleep early and is only logged; the thread's interrupt status stays
     * cleared.
     */
    public static void Sleep(int msec)
    {
        try {
            Thread.sleep(msec);
        } catch(InterruptedException ie) {
        	s_Logger.warn("_Thread sleep interrypted_: "+ie.getCause());
        } catch(Exception ex) {}
    }

    /**
     * Like Sleep(int) but exceptions other than an interrupt go to the given logger.
     */
    public static void Sleep(int msec, Logger log)
    {
        try {
            Thread.sleep(msec);
        } catch(java.lang.InterruptedException e) {
        	s_Logger.warn("_Thread sleep interrypted__: "+e.getCause());
        } catch (Exception e) {
        	log.fatal("Caught InterruptedException in run while sleep, ignore");
        }
    }

    /**
     * Builds an event with the control's event source without firing it; the dispatcher returns
     * these to TeliumDirectIOImpl.
     */
    public DirectIOEvent getDIOEvent(int eventNumber, int data, Object object)
    {
    	return new DirectIOEvent(__m_EventCallbacks.getEventSource(), eventNumber, data, object);
    }

    /**
     * Runs one direct IO command under this service's lock. An Object[] argument selects
     * synchronous mode: its first element is the real argument and is replaced by the resulting
     * DirectIOEvent. Any other object makes the event fire through the callbacks. A null event,
     * for example from asynchronous DIO 145 or from 512, produces nothing.
     */
    public synchronized void TeliumDirectIOImpl(int command,int[] data,Object object) throws JposException{

		try{
	    	__m_bSynchronizedDIO = false;
			Object directIOObject = null;			    		        	

			if(object instanceof Object[])
			{    		    	
				__m_bSynchronizedDIO = true;
				s_Logger.debug("synchronized direct io call");
				Object[] dioObj = (Object[]) object;
				// An empty array is rejected, since element 0 is both the input and the place
				// where the answer goes.
				if(dioObj.length <= 0)
				{
		    		throw new JposException(JPOS_E_FAILURE,"Bad Direct IO Object paramter");
				}
		    	directIOObject = dioObj[0];
			}
			else
			{
		    	directIOObject = object;
			}

	    	// Dispatch happens while the lock is held, so a second direct IO call waits until this
	    	// one has produced its event.
	    	DirectIOEvent event = directIOTelium(command, data, directIOObject);
	    	if(event == null)
	    		return;
			
	    	s_Logger.debug("Direct IO returns: " + event.getEventNumber() + " : " + event.getData() + " : " + (event.getObject()==null?"null": event.getObject().getClass().getName()));
	        Object result = event.getObject();
	     	if(s_Logger.isDebugEnabled())
	     	{
	     		if(result == null)
	     			s_Logger.debug("direct io result object: null");
	     		else {
	     			if (result instanceof byte[])
	     				s_Logger.debug("direct io result object bytes: " + IngenicoUtility.getMsgBytes_((byte[])result, ((byte[])result).length));
	     			else
	     				s_Logger.debug("direct io result object String: " + result.toString());
	     		}
	     	}	            	            
	            if(__m_bSynchronizedDIO){
	            	s_Logger.debug("return direct io response: " + event);
	            	((Object[])object)[0] = event;
	            }
	            else
				{
	             	s_Logger.debug("Fire direct io event: " + event);
	            	__m_EventCallbacks.fireDirectIOEvent(event);
	            }
			}
			catch(JposException je){
				s_Logger.error("Direct IO command Failed: " + je.getMessage());
				throw je;
			}
			finally
			{
				__m_bSynchronizedDIO = false;			
			}
	}

	/**
	 * Main dispatcher. The arguments are stored in the __m_DIO* fields, which the validators,
	 * fireDIOEvent and the save worker read. Most failures become an event with status 100000 and
	 * the error message instead of an exception; exceptions reach the caller only from the open
	 * check, from validations placed outside a try (103, 161 and 166) and from the firmware path
	 * of 145.
	 */
	public DirectIOEvent directIOTelium(int command, int[] pdata,
			Object pobject) throws JposException {
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
		}
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("direct io command " + command);
			if (pdata != null && pdata.length > 0) {
				s_Logger.debug("pdata: " + pdata[0]);
			} else {
				s_Logger.debug("pdata: null");
			}
			if (pobject != null) {
				if (pobject instanceof byte[]) {
					s_Logger.debug("object: "
							+ IngenicoUtility.getMsgBytes_((byte[]) pobject,
									((byte[]) pobject).length));
				} else {
					s_Logger.debug("object: " + pobject.toString());
				}
			} else {
				s_Logger.debug("object: null");
			}
		}else{
			s_Logger.info("Direct IO Command: " + command);
		}
		
		__m_DIOCommandData = command;
		__m_DIONumericData = pdata;
		__m_DIOObjectData = pobject;
		
		byte[] response = null;
		DirectIOEvent dioEvent = null;
		byte[] dioObject = null;
		Object dioData = null;
		int pollState = 0;
		int soPollState = getSOPollState();
		StringBuffer sb = null;

		// clear poll direct io data
		getDIOPollDataVector().clear();

		switch (__m_DIOCommandData) {
		case 0:
			// pass a raw UIA packet through to the device
			try {
				// The object is either packet bytes or hex text; spaces are removed before
				// conversion.
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				
				byte[] data = null;
				if (__m_DIOObjectData instanceof byte[]) {
					data = (byte[]) __m_DIOObjectData;
				} else {
					data = IngenicoUtility
							.hexStringToByteArray(IngenicoUtility
									.removeSpaces(__m_DIOObjectData.toString().trim()));
				}
				// build input message bytes
				UIAMessageMapper input = UIAMessageMapper
						.parseUIAPacket(data);
				try {
					input.validateLRC(JposConst.JPOS_E_FAILURE);
				} catch (JposException e) {
					s_Logger.fatal(e.getMessage());
					dioEvent = getDIOEvent(__m_DIOCommandData,
							100000,
							e.getMessage());
					break;
				}
				int commandCode = 0;
				// A packet whose command code is in __DIO_CMD_LIST is handled again as that DIO
				// command, with the packet's data as the object; otherwise it is sent unchanged
				// and the whole reply packet becomes the event object.
				if ((commandCode = isDIOCommand(input.getCommandCode())) != 0) {
					return directIOTelium(commandCode, pdata, input.getData());
				} else {
					// passthrough the message content to device and get reply
					response = __m_MessageHandler.sendMyMsg(data, data.length);
					IngenicoUtility.validateLength(response,
							response.length, JposConst.JPOS_E_FAILURE, null, s_Logger);
					
					UIAMessageMapper output = UIAMessageMapper
							.parseUIAPacket(response);
					getDIOPollDataVector().add(output);
					if (validateDirectIOMessage(output,
							100000,
							__m_DIOCommandData, __m_DIOCommandData)) {
						dioEvent = getDIOEvent(__m_DIOCommandData,
								0,
								output.getInput());
					}
				}
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		// Reboot. Type comes from the first numeric element, and values outside 0 to 2 become 0.
		// Polling, the comm daemon and power reporting are stopped, and 500 ms pass before the
		// fixed reboot request goes out.
		case 9: {
			try {				
				
				StringBuffer rbootmsg = new StringBuffer();

				int type = 0, stype;
				if (__m_DIONumericData != null){
					type = __m_DIONumericData[0];
				}
				if (type < 0 || type > 2)
					stype = 0;  // 0: reboot application
				else
					stype = type;
				
				setSOPollState(0);
				IngDeviceManager.getInstance().DeviceStopCommDaemon();
				IngDeviceManager.getInstance().DeviceStopPowerReporting();
				Sleep(500);
				
				response = 
						__m_MessageHandler.sendMyMsg(IngenicoConst.ING_CMD_X09, IngenicoConst.ING_CMD_X09.length);
				IngenicoUtility.validateLength(response,
						response.length, JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);

				getDIOPollDataVector().add(output);
				String msg; 
				try {					
					
					// Type 0 marks the terminal activated and closes the handler; its event status
					// is 100005. Types 1 and 2 report 0 and leave the handler open for the watcher
					// below.
					if (stype == 0) {
						setTerminalActivated(true);
						s_Logger.debug("close message handler");
						if (__m_MessageHandler != null) {
							__m_MessageHandler.close();
						}
						msg = "Device successfully reboot!";
						rbootmsg.append(msg); 
					} else {
						msg = "Reboot Command successfully";
						rbootmsg.append(msg); 
					}
				} catch (Exception ex) {
					
					s_Logger.debug("control has been closed");
					s_Logger.debug(ex.getMessage());
				}

				if (validateDirectIOMessage(output,
						100000,
						__m_DIOCommandData, __m_DIOCommandData)) {						

					dioEvent = getDIOEvent(__m_DIOCommandData,
							(stype > 0 ? 0 : 100005), // status
							rbootmsg.toString()); // message
						
					// Bus reset is turned off for the handler until the watcher sees the device
					// again, and reportOnline then restores the saved value.
					boolean busReset = __m_MessageHandler.getTerminalResetBus();
					s_Logger.debug("terminal bus reset: " + busReset);
					__m_MessageHandler.setTerminalResetBus(false); // not a bus reset command now till rebooted
					s_Logger.debug("temporarily disable bus reset");

					final int rebootType = stype;

					if (stype > 0) {
						
						// auto poll the device if need to fire status update
						// event
						s_Logger.debug("reboot command requires event notification");						

						// Watches the device after a type 1 or 2 reboot by calling echo every 4
						// seconds. In mode 2000 an answer at once reports online, and a failure
						// reports offline and switches to mode 2004, which waits for the first
						// answer. Only type 2 fires power status events, but both types fire DIO 9
						// with status 100005 when the device answers. The thread has no time limit
						// and ends only on that answer or an interrupt.
						Runnable checkDeviceStatusRunner = new Runnable() {
							boolean bstop = false;
							int checkMode = 2000;

							private void reportOffline() {
								try {
									if (rebootType == 2) {
										s_Logger.debug("fires off_offline status update event");
										fireStatusUpdateEvent(JposConst.JPOS_SUE_POWER_OFF_OFFLINE); 
									}
								} catch (Exception ex2) {
									s_Logger.debug("exception during off_offline report");
									s_Logger.debug(ex2);
								}
							}

							private void reportOnline() {
								try {
									if (rebootType == 2) {
										s_Logger.debug("fires online status update event");
										fireStatusUpdateEvent(JposConst.JPOS_SUE_POWER_ONLINE);
									}
									s_Logger.debug("fires reset success event");
									fireDIOEvent(9,
											100005,
											"Device is online after reboot!");
									// restore the original bus reset setting
									if(__m_MessageHandler != null){
										__m_MessageHandler.setTerminalResetBus(busReset);
									}
								} catch (Exception ex3) {
									s_Logger.debug("exception during online report");
									s_Logger.debug(ex3);
								}
							}

							public void run() {
								boolean online = false; 
								while (!Thread.currentThread().isInterrupted()) {
									try{
										__m_MessageHandler.echo();
										online = true; 
									}catch(JposException ee){
										online = false; 
									}
									
									// checkMode only tracks the watcher's own progress through the
									// two steps; it is not a device value.
									switch (checkMode) {
								    case 2000: 
								    	if(!online)
								    	{
								    		reportOffline(); 
								    		checkMode=2004; 								    		
								    		break;
								    	}
						    			reportOnline();
								    	bstop=true; 
								    	return;
								    case 2004: 
								    	if(online)
								    	{
								    		reportOnline(); 
								    		bstop=true; 
								    		return;
								    	}				    	
								    	break; 
								    default: 
								    	break;									
									}
									
									// make the thread sleep for 4 seconds
									try {
										Thread.sleep(4000L);
									}    
									catch (InterruptedException e) {
										s_Logger
										.warn("Device Status Thread has been interrupted");
										break;
									}
								}

								s_Logger.debug("TAG_INGENICO_DeviceStatus Thread exits");
							}
						};

						// start the thread to check the device status
						new Thread(checkDeviceStatusRunner,
								"TAG_INGENICO_DeviceRebootStatus Thread")
								.start();
					}
				}
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
		}
			break;
		// Object format: setting (data 0) takes "NAME:TYPE:VALUE", where TYPE is a java.lang class
		// with a String constructor; getting (data 1) takes "NAME" and returns "NAME:TYPE:value".
		case 11: // [re]config driver settings
			// data: 0 sets, 1 gets a jpos entry property
			// object: NAME:TYPE:VALUE to set, NAME to get
			// a get returns NAME:TYPE:VALUE
				try {
					validateNumericData(__m_DIOCommandData, __m_DIONumericData);
					validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
					int feature = __m_DIONumericData[0];
					if (feature == 0) {
						// set jpos entry config value
						String value = __m_DIOObjectData.toString();
						s_Logger.debug("to set jpos configuration: " + value);
						// parse object string
						String[] propArr = value.split(":", -1);
						// split with limit -1 keeps an empty trailing value, so "Name:String:"
						// sets an empty string; text after a third colon is dropped, so
						// "a:String:x:y" stores "x".
						if (propArr.length < 3) {
							// input format wrong!
							throw new JposException(JposConst.JPOS_E_FAILURE,
									"invalid input object string format");
						}

						String name = propArr[0];
						String clazz = "java.lang."+propArr[1];
						String stringVal = propArr[2];
						if(name.length() == 0 || clazz.length() == 0){
							throw new JposException(JposConst.JPOS_E_FAILURE,
							"invalid input object string with empty name or type");
						}
						
						// The value is built by reflection; for example
						// "saveFilePacketSize:Integer:8000" stores Integer 8000. Reflection
						// failures, such as an unknown type or a bad number, are caught below and
						// become a 100000 event.
						Object objVal = Class.forName(clazz).getConstructor(String.class).newInstance(stringVal);
						__m_JposEntry.addProperty(name, objVal);
						dioEvent = getDIOEvent(__m_DIOCommandData, 0, null);
					} else if (feature == 1) {
						// get jpos entry config value
						String value = __m_DIOObjectData.toString();
						s_Logger.debug("to get jpos configuration: " + value);
						
						
						// The type shown is the canonical class name with "java.lang." removed, so
						// an Integer property reads back as "NAME:Integer:8000".
						if (__m_JposEntry.hasPropertyWithName(value)) {
							Object propval = __m_JposEntry.getPropertyValue(value);
							String clazz = propval.getClass()
									.getCanonicalName().replace("java.lang.", "");
							String result = value + ":" + clazz + ":"
									+ propval.toString();
							s_Logger.debug("jpos configuration value: " + result);
							dioEvent = getDIOEvent(__m_DIOCommandData, 0, result);
						} else {
							s_Logger.error("prop does not exist");
							throw new JposException(JposConst.JPOS_E_FAILURE,
									"prop "+ value + " does not exist");
						}
					} else {
						s_Logger.error("invalid input data");
						throw new JposException(JposConst.JPOS_E_FAILURE,
								"invalid input data type, only " +
								"supports to [re]config driver settings");
					}
				} catch (Exception e) {
					s_Logger.fatal(e.getMessage());
					dioEvent = getDIOEvent(__m_DIOCommandData,
							100000, e.getMessage());
					break;
				}
				
			break;
		case 13: {
			try {
				// build the message data bytes
				byte[] data = null;
				while (true) {
					// Without an object the fixed request is sent. With one, its bytes are
					// encrypted and sent with command 13, and the same bytes are sent again for
					// each continuation.
					if (__m_DIOObjectData == null) {
						// no data: send the default 0x0D request
						response = __m_MessageHandler.sendMyMsg(IngenicoConst.ING_CMD_X0D, IngenicoConst.ING_CMD_X0D.length);
					} else {
						if (__m_DIOObjectData instanceof byte[]) {
							data = (byte[]) __m_DIOObjectData;
						} else {
							// if ascii string, turn to byte array first
							data = (byte[]) __m_DIOObjectData.toString().getBytes();
						}

						data = KeyExchangeManager.encrypt(
								__m_JposEntry, this, __m_MessageHandler, data);
						response = __m_MessageHandler.sendRcvMsg(
								(byte) __m_DIOCommandData, data, data.length);
					}
					
					if (s_Logger.isDebugEnabled())
						s_Logger.debug(response == null ? "x0D Null byte rec'd" : "x0D Bytes rec'd: " + response.length);
					
					// validate message length of data packet
					IngenicoUtility.validateLength(response, response.length,
							JposConst.JPOS_E_FAILURE, null, s_Logger);
					// fetch output message
					UIAMessageMapper output = UIAMessageMapper
							.parseUIAPacket(response);
					
					getDIOPollDataVector().add(output);
					
					output.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);

					// append data for output object
					dioObject = IngenicoUtility.append(dioObject,
							output.getData());
					// 0x80 asks for the next packet; 0xF0 and 0 both end the exchange, and any
					// other code throws. Data from every packet is joined before it is decrypted.
					if (output.getResponseCode() == (byte) 0x80) {
						continue;
					} else if (output.getResponseCode() == (byte) 0xF0) {
						pollState = 1;
						break;
					} else if(output.getResponseCode() != 0){ // throw exception
						s_Logger.fatal(String.format("Error status from device 0x%02X", output.getResponseCode()));
						throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Error status from device 0x%02X", output.getResponseCode()));
					}else {
						pollState = 1;
						break;
					}
				}

				// do the decryption for the polled data
				dioObject = KeyExchangeManager.decrypt(__m_JposEntry,
						this, __m_MessageHandler, dioObject);

				// The library version is added as "JPOS_VER=..." after decryption, and only for
				// the request without an object.
				if (pollState == 1) {
					if (__m_DIOObjectData == null) {
						byte[] jposver = ("JPOS_VER=" + Version
								.getImplVersionNumberString()).getBytes();
						dioObject = IngenicoUtility.append(dioObject, jposver);
					}
				}
				// create directio event
				dioEvent = getDIOEvent(__m_DIOCommandData, 0,
						dioObject);
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				// exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}
		case 18:
		case 19: {
			try {
				// Data 18 and 19 each send their own fixed request; the reply data is decrypted
				// and put back into the packet before the packet is stored.
				byte[] scdcmd = (__m_DIOCommandData == 18) ? IngenicoConst.ING_SO_TR_CTRL_BOX_DATA
						: IngenicoConst.ING_SO_TR_SURVEY_DATA;

				// pass through the message to device
				response = __m_MessageHandler.sendMyMsg(scdcmd, scdcmd.length);
				if (s_Logger.isDebugEnabled())
					s_Logger
							.debug(response == null ? String.format(
									"%d Null byte rec'd", __m_DIOCommandData)
									: String.format("%d Bytes rec'd: ",
											__m_DIOCommandData) + response.length);
				// validate message length of data packet
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				// fetch output message
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				
				// decrypt the output data
				response = KeyExchangeManager.decrypt(__m_JposEntry, this,
						__m_MessageHandler, output.getData());
				output.setData(response);
				
				getDIOPollDataVector().add(output);
				// create directio event service
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
						// On success the poll state saved on entry is restored.
						dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());

						// restore the poll state
						setSOPollState(soPollState);
				}
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}
		// Sends the low byte of the first numeric element with command 48. The cursor position is
		// reset to 0, 0 in the finally block, even when the request fails.
		case 48: {
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				byte[] data = { (byte) __m_DIONumericData[0] };
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						data, 1);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}
			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
			} finally {
				s_Logger.debug("reset current cursor position");
				__m_nCursorColumns = 0;
				__m_nCursorRow = 0;
			}
			break;
		}
		// Fixed command 49 request, with the same cursor reset in the finally block as case 48.
		case 49: {
			try {
				response = __m_MessageHandler.sendMyMsg(
						IngenicoConst.ING_CMD_X31, IngenicoConst.ING_CMD_X31.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
			} finally {
				s_Logger.debug("reset current cursor position");
				__m_nCursorColumns = 0;
				__m_nCursorRow = 0;
			}
			break;
		}
		// Sends text converted by IngenicoUtility.getTeliumNonUnicodeBytes, then encrypted, with
		// command 50.
		case 50: {
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				String text;
				if (__m_DIOObjectData instanceof byte[]) {
					text = new String((byte[]) __m_DIOObjectData);
				} else {
					text = __m_DIOObjectData.toString();
				}
				byte[] data = IngenicoUtility.getTeliumNonUnicodeBytes(text);
				data = KeyExchangeManager.encrypt(__m_JposEntry, this,
						__m_MessageHandler, data);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						data, data.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}
		case 52: {
			// dioNumericData: a non-zero second byte clears the display, the low
			// byte selects the wrap and justification flags; in 5992 compatible
			// mode the top two bytes hold row and column and the low byte the attribute
			// dioObjectData: the text, optionally preceded by row, column and
			// attribute lines
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				Boolean jmethod = false;
				Boolean wordwrap = false;
				Boolean ct_window = true;
				Long rows = 0L;
				Long cols = 0L;
				Long tcol = 0L;
				Long attr = 0L;
				Integer data = __m_DIONumericData[0];
				String txtdata = null;
				// Bits 8 to 15 of the numeric value are the clear-display flag; any nonzero value
				// sets it, so 0x0100 and 0x0300 both do.
				boolean clrdisp = ((data.intValue() >> 8) & 0x00ff) >= 1 ? true
						: false;

				byte[] tmp = null;
				if (__m_DIOObjectData instanceof byte[]) {
					tmp = (byte[]) __m_DIOObjectData;
				} else {
					tmp = (byte[]) __m_DIOObjectData.toString().getBytes();
				}
				String strdata = new String(tmp);
				
				String tc = null;
				// The "5992_Compatible" property must be a String; when it is absent, the value
				// "false" is used.
				if(__m_JposEntry.hasPropertyWithName("5992_Compatible"))
					tc = (String) __m_JposEntry.getPropertyValue("5992_Compatible");
				else tc = "false";
				
				tc.trim();				
				if (tc.equalsIgnoreCase("true")){
					// In compatible mode the numeric value packs row, column and attribute:
					// 0x02050001 gives row 2, column 5 and attribute 1. Word wrap is off and the
					// font byte is sent, so a short packet carries the attribute as its font.
					rows = (long) ((data & 0xff000000) >> 24);					
					cols = (long) ((data & 0x00ff0000) >> 16);
					wordwrap = false;
					jmethod = true;
					attr = (long) (data & 0x000000ff);		
					tcol = attr;
					txtdata = strdata;
					
					switch (__m_MessageHandler.getTerminalModel()){
					case 220:
					case 250:
					case 350:
					case 1320:
					case 1350:
					case 2250:
						AdjustTeliumDisplayTextAt(rows, cols, attr, txtdata, wordwrap, ct_window);
						break;
					default:
						Adjust5992DisplayTextAt(rows, cols, attr, txtdata, wordwrap, ct_window);
				}
					
				} else {
								
				// Text lines are separated by '\n': four lines give row, column, an attribute
				// parsed by IngenicoUtility.hexStringToInteger, and the text; three lines give
				// row, column and text; anything else is all text. The low byte of the numeric
				// value then picks the layout: 1 gives the long packet without a font, 2 the short
				// packet with the attribute as font, 3 the long packet with the font, and other
				// values the short packet without one.
				if (strdata.length() > 0) {
					String[] parts = strdata.split(new String(new byte[] { 0x0a }));
					if (parts.length == 4) {
						
						rows = Long.valueOf(parts[0]);
						cols = Long.valueOf(parts[1]);
						attr = (long) IngenicoUtility
								.hexStringToInteger(parts[2]);
						txtdata = parts[parts.length - 1];
					} else if (parts.length == 3) {
						rows = Long.valueOf(parts[0]);
						cols = Long.valueOf(parts[1]);
						txtdata = parts[parts.length - 1];
					}else{
						txtdata = strdata;
					}

					// translate the method value into function local variables
					switch (data.intValue() & 0xff) {
					case 1:
						wordwrap = true;
						jmethod = false;
						break;
					case 2:
						wordwrap = false;
						jmethod = true;
						break;
					case 3:
						wordwrap = true;
						jmethod = true;
						break;
					default:
						wordwrap = false;
						jmethod = false;
						break;
					
					}
				}
			}	
				// A nonzero attribute in compatible mode swaps the two coordinates, so 0x02050001
				// calls DisplayTextAt(5, 2, ...). Otherwise the first two lines go to
				// DisplayTextAt's first two arguments in order, and ct_window, which is always
				// true, makes the long packet send high bytes first.
				if (tc.equalsIgnoreCase("true") && (tcol != 0)) {
					response = DisplayTextAt(cols, // Telium cols become standard rows
											 rows, // Telium rows become standard cols
											 txtdata, attr, clrdisp, jmethod, wordwrap, ct_window);
				} else {
					response = DisplayTextAt(rows, cols, txtdata, attr, clrdisp, jmethod, wordwrap, ct_window);
				}
				
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				// exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		case 53: {
			// dioObjectData: decimal string with the row in bits 24-31 and the
			// column in bits 16-23
			// the low byte of dioNumericData is sent as the third byte

			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);

				byte row = 0;
				byte col = 0;

				byte[] data = new byte[3];
				if (__m_DIOObjectData instanceof String) {
					// The object is a decimal string holding row and column in bits 24 to 31 and
					// 16 to 23; "33816576", which is 0x02040000, gives row 2 and column 4. A
					// non-String object leaves both at 0.
					Long tmpRowCol = Long.valueOf((String) __m_DIOObjectData);

					row = (byte) ((tmpRowCol & 0xFF000000) >> 24);
					col = (byte) ((tmpRowCol & 0x00FF0000) >> 16);
				}

				data[0] = row;
				data[1] = col;
				data[2] = (byte) (__m_DIONumericData[0] & 0xff);

				response = __m_MessageHandler.sendRcvMsg((byte) 53,
						data, data.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}

				// keep the current cursor position
				__m_nCursorColumns = col;
				// The position is stored after the request even if the reply was an error, because
				// validateDirectIOMessage throws only after this point is reached.
				__m_nCursorRow = row;

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				// exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		case 54: {
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				String obj = null;

				byte[] data = IngenicoConst.ING_CMD_X36;

				// set rows and cols
				int pos = __m_DIONumericData[0];
				// Bits 8 to 15 of the first numeric element give the row and bits 0 to 7 the
				// column; 0x0305 places the cursor at row 3, column 5.
				byte rows = (byte) ((pos & 0x0000ff00) >> 8);
				byte cols = (byte) (pos & 0x000000ff);
				data[3] = rows;
				data[4] = cols;

				// recalculate the LRC
				data[5] = 0;
				// The LRC byte is zeroed first because calcLRC runs over the whole array, LRC byte
				// included, so the old value does not affect the new one.
				data[5] = IngenicoUtility.calcLRC(data, data.length);

				// send cursor position to device
				response = __m_MessageHandler.sendMyMsg(data, data.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, obj, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}

				// setup current cursor position
				__m_nCursorColumns = cols;
				__m_nCursorRow = rows;

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				// exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		case 103: {
			// This check is outside the try, so a missing numeric argument throws to the caller
			// instead of becoming a 100000 event.
			validateNumericData(__m_DIOCommandData, __m_DIONumericData);
			try {
				// send emvtrx command
				byte[] data;
				if (__m_DIOObjectData instanceof byte[]) {
					data = (byte[]) __m_DIOObjectData;
				} else {
					data = __m_DIOObjectData.toString().getBytes();
				}
				// The first numeric element and the object text are wrapped in an EMVMessage,
				// whose text form is what gets encrypted and sent.
				EMVMessage emsg = new EMVMessage(__m_DIONumericData[0],
						new String(data));

				s_Logger.debug("emv send: " + emsg.toString());
				data = emsg.toString().getBytes();

				data = KeyExchangeManager.encrypt(__m_JposEntry,
						this, __m_MessageHandler, data);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						data, data.length);

				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					// The reply is decrypted and parsed as an EMVMessage; only its getEMVMsg text,
					// as bytes, goes into the event.
					response = KeyExchangeManager.decrypt(
							__m_JposEntry, this, __m_MessageHandler, output.getData());
					String temp = new String(response);
					
					emsg = new EMVMessage(temp);
					s_Logger.debug("emv resp: " + emsg.toString());
					
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, emsg.getEMVMsg().getBytes());
				}

			} catch (JposException e) {
				s_Logger.error("smart card direct io command error\n", e);
				getLastError();
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}

			catch (Exception e) {
				// exception thrown!
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		case 106: {
			try {
				StringBuffer sbuf = new StringBuffer();
				// Software activation. Polling, the comm daemon and power reporting stop first,
				// and 750 ms pass before the request.
				setSOPollState(0);
				IngDeviceManager.getInstance().DeviceStopCommDaemon();
				IngDeviceManager.getInstance().DeviceStopPowerReporting();
				Sleep(750, s_Logger);

				s_Logger.debug(String.format("Setting timeout to %d for install firmware", 300000));
				// Activation may take a long time, so 300 s is allowed. The timeout is then set
				// back to the value saved with setSaveTimeOut, which the commit paths of DIO 145
				// store.
				__m_MessageHandler.setTimeOut(300000);

				response = __m_MessageHandler.sendMyMsg(
						IngenicoConst.ING_CMD_X6A, IngenicoConst.ING_CMD_X6A.length);
				IngenicoUtility.validateLength(response,
						response.length, JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				
				s_Logger.debug(String.format("Setting timeout to %d",
						__m_MessageHandler.getSaveTimeOut()));

				// reset timeout to original
				__m_MessageHandler.setTimeOut(__m_MessageHandler.getSaveTimeOut());
				
				// The terminal is marked activated and the handler closed before the reply is
				// checked, so the handler is closed whether or not the device accepted the
				// command.
				try {
						setTerminalActivated(true);
						s_Logger.debug("close message handler");
						if (__m_MessageHandler != null) {
							__m_MessageHandler.close();
						}
					
				} catch (Exception ex) {
					
					s_Logger.debug("control has been closed");
					s_Logger.debug(ex.getMessage());
				}

				if (validateDirectIOMessage(output,
						100000,
						__m_DIOCommandData, __m_DIOCommandData)) {
						
					sbuf.append("Software successfully activated!"); 
					
					// In firmware mode completion is reported as a status update and no DIO event
					// is built; otherwise the event carries status 100004.
					if (__m_bUpdateFirmwareFlag) {
						// fire update status event
						fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), JposConst.JPOS_SUE_UF_COMPLETE);
					} else {
						// fire direct I/O event
						dioEvent = getDIOEvent(__m_DIOCommandData,
								100004,
								sbuf.toString());
					}

					// reset the poll status
					setSOPollState(soPollState);
					__m_bUpdateFirmwareFlag = false;
					
					s_Logger.info(sbuf.toString());
					
				}								
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		case 133: {
			String beepParams;
			if (__m_DIOObjectData == null) {
				beepParams = "";
			} else {
				if (__m_DIOObjectData instanceof byte[]) {
					beepParams = new String((byte[]) __m_DIOObjectData);
				} else {
					beepParams = __m_DIOObjectData.toString();
				}
			}

			try {
				// Parameter text becomes 8 bytes of duration and frequency, sent with command 133;
				// an empty object uses the defaults.
				byte[] beepData = parseBeepParameters(beepParams);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						beepData, beepData.length);

				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				// create directio event
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
		}
			break;

		case 145: {
			try {
				// Asynchronous save. A one-thread executor runs MyDioSaveFile, ping stays paused
				// while it works, and the caller gets null, so TeliumDirectIOImpl fires nothing
				// and the worker fires its own events. In synchronous mode the caller waits and
				// receives the worker's event.
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				setSOPollState(1);
				bstopSaveFile = false;

				// create the executor service
				s_Logger.debug("create executor service");
				// A new executor is made for each request; setClaimedStatus(false) interrupts
				// whichever one is stored here.
				executor = Executors.newFixedThreadPool(1);

				// saves the given file or directory content on a worker thread
				class MyDioSaveFile implements Callable<DirectIOEvent> {
					/**
					 * The default result is a failure event with a null object; the worker
					 * replaces it only in synchronous mode.
					 */
					private DirectIOEvent DioResult = getDIOEvent(__m_DIOCommandData,
							100000, null);

					public DirectIOEvent call() throws Exception {
						Thread.currentThread().setName(
								"TAG_INGENICO_DIO_Download");
						boolean flag = true;
						byte type = 0;

						// pause polling for it is blocking and writing files here
						__m_MessageHandler.pausePing();						

						// fetch install mode
						if (__m_DIONumericData != null && __m_DIONumericData.length > 0) {
							// The worker reads __m_DIONumericData, __m_DIOObjectData and
							// __m_DIOCommandData when it runs, not when it is created, so these
							// fields must keep this call's values until the worker has started.
							type = (byte) __m_DIONumericData[0];
						}

						// Fetch File array/directory path param
						byte[] fullpath;
						if (__m_DIOObjectData instanceof byte[]) {
							fullpath = (byte[]) __m_DIOObjectData;
						} else {
							fullpath = (byte[]) __m_DIOObjectData.toString()
									.getBytes();
						}

						String vpath = new String(fullpath);
						File fp = new File(vpath);
						
						StringBuffer sb = new StringBuffer();
						
						File[] childs = null;
						// A directory saves every entry that listFiles returns; any other path is
						// saved as one file.
						if (fp.isDirectory()) {
							childs = fp.listFiles();
						} else {
							// it is a single file
							childs = new File[] { new File(vpath) };

						}						
						int changedTo = 0;
						
						int total = childs.length; // total file count
						int amount = 0;
						
						__m_nTotalFileSize = 0;
						
						String message = "";

						// Progress DIO events need FireProgressEvent set to "true"; in firmware
						// mode status updates are sent instead, whatever that property says.
						boolean sendPercent = false;
						if (__m_JposEntry.hasPropertyWithName("FireProgressEvent")) {
							if (((String) __m_JposEntry
									.getPropertyValue("FireProgressEvent"))
									.trim().equalsIgnoreCase("true")) {
								sendPercent = true;
							}
						}

						for (File file : childs) {
							try {
								directIOSaveFile(file);
								amount++;

								if(sb.length()>0)
									sb.append("\n");
								sb.append(String.format("Successfully saved file %s", file.getAbsolutePath()));

								// report the progress for all but the last file
								if (amount < total) {
									// Progress goes out after each file except the last; in
									// firmware mode the code is JPOS_SUE_UF_PROGRESS plus the
									// percent saved, so the first of 4 files adds 25.
									String info = String.format("%d\n%d\n%s",
											total, amount, file.getAbsolutePath());
									// report progress percentage through SUE or DIO
									if(__m_bUpdateFirmwareFlag){
										changedTo = JposConst.JPOS_SUE_UF_PROGRESS + amount*100/total;
										fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), changedTo);
									}
									else if (sendPercent) {
										fireDIOEvent(__m_DIOCommandData,
												100001,
												info);
									} 
								}
									
							} catch (JposException e) {
								if (e.getErrorCode() != JposConst.JPOS_E_TIMEOUT
										|| e.getErrorCode() != JposConst.JPOS_E_OFFLINE)
									getLastError();

								// java exception thrown!
								s_Logger.fatal(e.getMessage());
								flag = false;
								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(
											__m_EventCallbacks.getEventSource(),
											JposConst.JPOS_SUE_UF_FAILED_DEV_OK);
								} else {
									message = e.getMessage();
								}
								break;
							} catch (InterruptedException ex) {
								// java exception thrown!
								s_Logger.fatal(ex.getMessage());
								flag = false;
								message = "Download failed because thread has been interrupted";
								break;
							} catch (Exception e) {
								// java exception thrown!
								s_Logger.fatal(e.getMessage());
								flag = false;
								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(
											__m_EventCallbacks.getEventSource(),
											JposConst.JPOS_SUE_UF_FAILED_DEV_UNKNOWN);
								} else {
									message = e.getMessage();
								}
								break;
							} finally {
								// reset the message handler
								__m_MessageHandler.resetTimeOut();
								
							}
						}

						// Install type 1 leaves the device to commit later, so its success reports
						// status 100003 and keeps the poll state and firmware flag. Other types
						// report completion, restore the poll state and clear the flag.
						if (flag) {
							if (type == 1) {
								// Platform 1 devices with status support need no long commit
								// timeout, because the saved state has already been checked.
								if (__m_nPlatform == 1 &&
										HasDownloadStatusSupport()) {
									s_Logger.debug("download status support, do not need to reset big timeout");
								} else {
									// reset to a big timeout for commit process that
									// can take a while
									__m_MessageHandler.setSaveTimeOut(__m_MessageHandler.getTimeOut());
									double sSpeed = 3000.0;
									// Same size-based commit timeout as the synchronous case:
									// (int)(size * 3000 / 7,340,032) seconds, at least 30000 ms.
									int sTimeout = Math.max(
											Double.valueOf(__m_nTotalFileSize * sSpeed	/ 7340032.0).intValue()	* 1000,
											(int) Math.max(sSpeed * 10,	3000.0));
									s_Logger.debug(String.format("Setting timeout to %d", sTimeout));
									__m_MessageHandler.setTimeOut(sTimeout);
								}
								
								// send direct I/O message
								if(__m_bSynchronizedDIO){
									// Synchronous callers get the event as the call's return
									// value; otherwise it is fired at once from the worker thread.
									DioResult = getDIOEvent(__m_DIOCommandData, 100003, sb.toString());
								} else fireDIOEvent(__m_DIOCommandData, 100003, sb.toString());
							} else {
								if (__m_bUpdateFirmwareFlag) { // result of update firmware
									// download success!
									fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), JposConst.JPOS_SUE_UF_COMPLETE);
								} else {
									//fire direct I/O event
									if(__m_bSynchronizedDIO){
										DioResult = getDIOEvent(__m_DIOCommandData, 0, sb.toString());
									} else fireDIOEvent(__m_DIOCommandData, 0, sb.toString());									
								}
								setSOPollState(soPollState);
								__m_bUpdateFirmwareFlag = false;
							}
							
							s_Logger.info(sb.toString());
						} else {							
							// The failure message is whatever the last caught exception set, or
							// the interrupted-download text when the worker was cancelled.
							if(__m_bSynchronizedDIO){
								DioResult = getDIOEvent(__m_DIOCommandData, 100000, message);
							} else fireDIOEvent(__m_DIOCommandData, 100000, message);
						}

						// Ping resumes on every path that reaches the end of the worker, and
						// errors while resuming are only logged.
						try {
							// resume polling
							if (__m_MessageHandler != null) {
								__m_MessageHandler.resumePing();
							}

						} catch (Exception ee) {
							s_Logger.warn(ee.getMessage(), ee);
						} catch (Throwable te) {
							s_Logger.warn(te.getMessage(), te);
						}

						return DioResult;
					}

				}

				MyDioSaveFile mysave = new MyDioSaveFile();

				// submit callable object to the executor service
				s_Logger.debug("submit callable to do save file");
				// shutdown right after submit accepts no new tasks but lets this save finish;
				// setClaimedStatus(false) later uses shutdownNow on the same executor to interrupt
				// it.
				Future<DirectIOEvent> result = executor.submit(mysave);
				s_Logger.info("Save file thread starts");
				executor.shutdown();
				// Only synchronous mode waits here, and result.get() blocks for the whole transfer
				// while this service's lock is held.
				if(__m_bSynchronizedDIO) {
					dioEvent = result.get(); // wait for the save file result
					
					s_Logger.info("Save file thread complete!"); 
				}
				else dioEvent = null; 	
				
			} catch (JposException e) {				
				s_Logger.fatal(e.getMessage());
				// In firmware mode a JPOS_E_FAILURE is thrown to the caller, for example from the
				// object check, and other codes become a failed-update status event.
				if (__m_bUpdateFirmwareFlag) {
					if(e.getErrorCode() == JposConst.JPOS_E_FAILURE) throw e; // an exception to be thrown for jpos caller
					else
						fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), JposConst.JPOS_SUE_UF_FAILED_DEV_OK);
				} else {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							100000, e.getMessage());
				}
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				if (__m_bUpdateFirmwareFlag) {
					fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(),
							JposConst.JPOS_SUE_UF_FAILED_DEV_UNKNOWN);
				} else {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							100000, e.getMessage());
				}
			}
			break;
		}

		case 146: {
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				byte[] fullpath;
				if (__m_DIOObjectData instanceof byte[]) {
					fullpath = (byte[]) __m_DIOObjectData;
				} else {
					fullpath = (byte[]) __m_DIOObjectData.toString().getBytes();
				}

				String vpath = new String(fullpath);
				File fp = new File(vpath);
				s_Logger.info("Display Form: "+ vpath);
				
				// Control values 1 and 2 ask for button polling to start again after the form is
				// shown; other values leave it off.
				int control  = __m_DIONumericData[0];
				boolean repainting = false;
				if (control == 1 || control == 2){
					repainting = true;
				}
				
				// Poll bit 4 is cleared before the new form is sent, so no button poll runs
				// against the old form while it changes.
				removeSOPollState(4);
				
				displayFileTelium(fp);
				
				// Bit 4 is set again under the semaphore, so it cannot change in the middle of a
				// waitOnButtonData run.
				if(repainting){
					m_btn_poll.acquireUninterruptibly();
					addSOPollState(4);
					m_btn_poll.release();
				}
				
				s_Logger.debug(String.format("SO STATE DIO 0x%02X : ", __m_DIOCommandData) + getSOPollState());

			} catch (JposException e) {
				s_Logger.fatal(getLastError(), e);
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				s_Logger.fatal(getLastError(), e);
				dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());		
				break;
			}
			dioEvent = getDIOEvent(__m_DIOCommandData, 0, null);			
			break;
		}

		case 147: {
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				byte[] tmp;
				if (__m_DIOObjectData instanceof byte[]) {
					tmp = (byte[]) __m_DIOObjectData;
				} else {
					tmp = (byte[]) __m_DIOObjectData.toString().getBytes();
				}
				tmp = KeyExchangeManager.encrypt(__m_JposEntry, this,
						__m_MessageHandler, tmp);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						tmp, tmp.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				// 0xF6 means the named file or directory is missing; its message shows the
				// encrypted request bytes as text.
				if (output.getResponseCode() == (byte) 0xF6) {
					s_Logger.fatal("File/Directory does not exist.");
					throw new JposException(JposConst.JPOS_E_FAILURE,
							String.format("Error status from device: 0x%02X File/Directory [%s] Not Found.",
									(byte) 0xF6, new String(tmp)));
				}
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				// exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		case 148: {
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				String folderPath = null;
				// Files are written under the retrieveFileDirectory property, or under user.home,
				// which is then stored in the entry for later calls.
				if (__m_JposEntry.hasPropertyWithName("retrieveFileDirectory")) {
					folderPath = (String) __m_JposEntry
							.getPropertyValue("retrieveFileDirectory");
				} else {
					folderPath = System.getProperty("user.home");
					__m_JposEntry.addProperty("retrieveFileDirectory", folderPath);
				}
				folderPath = folderPath.trim();
				// check whether given directory has been overwrite
				File fp = new File(folderPath);
				if (!fp.isDirectory()) {
					s_Logger.fatal(String.format("Invalid Retrieve File Path [%s] in 0x%02X", folderPath, __m_DIOCommandData));
					throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Invalid Retrieve File Path [%s] in 0x%02X", folderPath, __m_DIOCommandData));
				}

				// Fetch file path param
				byte[] path;
				if (__m_DIOObjectData instanceof byte[]) {
					path = (byte[]) __m_DIOObjectData;
				} else {
					path = (byte[]) __m_DIOObjectData.toString().getBytes();
				}

				String vpath = new String(path);
				// Both slash styles become the platform separator, and a trailing separator is
				// added so the name can be appended directly.
				folderPath = folderPath
						.replace("\\", File.separator)
						.replace("/", File.separator);

				if (!folderPath.endsWith(File.separator)) {
					folderPath += File.separator;
				}

				String fileFullPath = folderPath + vpath;

				// The three manifest names, in any case, are stored with ".txt" added, while the
				// request to the device uses the bare name.
				boolean manifestType = false;
				if (vpath.toLowerCase().equalsIgnoreCase("manifest")
						|| vpath.toLowerCase().equalsIgnoreCase("manifestfrm")
						|| vpath.toLowerCase()
								.equalsIgnoreCase("manifestcrc32")) {
					manifestType = true;
					fileFullPath += ".txt";
				}

				// The canonical target must begin with the canonical directory plus a separator; a
				// name like "../x" that resolves outside the directory is rejected before anything
				// is sent.
				String baseCanonical = new File(folderPath).getCanonicalPath();
				if (!baseCanonical.endsWith(File.separator)) {
					baseCanonical += File.separator;
				}
				if (!new File(fileFullPath).getCanonicalPath().startsWith(baseCanonical)) {
					s_Logger.fatal(String.format("Invalid Retrieve File Name [%s] in 0x%02X", vpath, __m_DIOCommandData));
					throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Invalid Retrieve File Name [%s] in 0x%02X", vpath, __m_DIOCommandData));
				}

				path = vpath.getBytes();
				boolean isDone = false;
				// do the encryption for the file path
				path = KeyExchangeManager.encrypt(__m_JposEntry, this,
						__m_MessageHandler, path);			
				
				// need long time out for receiving file
				__m_MessageHandler.setTimeOut(__m_MessageHandler.getTimeOut() > 5000
						? __m_MessageHandler.getTimeOut() : 5000);
				// Each reply is checked, decrypted and stored, and its data appended to the event
				// object. 0x80 asks for more, 0xF0 or 0 ends the loop, and other codes throw.
				while (!isDone) {
					byte[] tmp = sendPackageTelium((byte) __m_DIOCommandData, path);
					IngenicoUtility.validateLength(tmp, tmp.length, JposConst.JPOS_E_FAILURE, null, s_Logger);

					// fetch data returned
					UIAMessageMapper output = UIAMessageMapper
							.parseUIAPacket(tmp);
					output.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);
					// do the decryption for the data
					output.setData(KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, output.getData()));
					getDIOPollDataVector().add(output);

					dioObject = IngenicoUtility.append(dioObject,
							output.getData());

					if (output.getResponseCode() == (byte) 0x80) {
						continue;
					} else if (output.getResponseCode() == (byte) 0xF0) {
						break;
					} else if(output.getResponseCode() != 0){ // throw exception
						s_Logger.fatal(String.format("Error status from device: 0x%02X", output.getResponseCode()));
						throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Error status from device: 0x%02X", output.getResponseCode()));
					}else {
						isDone = true;
					}
					
				}

				String fname = fileFullPath;
				FileOutputStream fileOutput = null;

				fileOutput = new FileOutputStream(fname);

				// Manifest files are turned into aligned text lines; any other file is written as
				// the joined packet data, already decrypted above.
				if (manifestType) {
					if (vpath.toLowerCase().equalsIgnoreCase("manifestcrc32")) {
						processManifestCRC32File(fileOutput,
								getDIOPollDataVector(), true);
					} else {
						processManifestFile(fileOutput,
								getDIOPollDataVector(), true);
					}
				} else {
					// arbitrary file received
					processOtherFile(fileOutput, getDIOPollDataVector());
				}

				fileOutput.close();
				dioEvent = getDIOEvent(__m_DIOCommandData, 0,
						dioObject);

			} catch (JposException e) {
				// java exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				// java exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} finally{
				__m_MessageHandler.resetTimeOut();
			}
			break;
		}

		case 149: {
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				byte[] name;
				if (__m_DIOObjectData instanceof byte[]) {
					name = (byte[]) __m_DIOObjectData;
				} else {
					name = (byte[]) __m_DIOObjectData.toString().toUpperCase().getBytes();
				}
				// leading mode byte followed by the name
				byte[] data = new byte[1 + name.length];
				// A fixed leading byte of 1 comes before the name; a text name is uppercased
				// first, while a byte array is sent as given.
				data[0] = (byte) 1;
				System.arraycopy(name, 0, data, 1, name.length);
				data = KeyExchangeManager.encrypt(__m_JposEntry, this,
						__m_MessageHandler, data);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						data, data.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				response = KeyExchangeManager.decrypt(__m_JposEntry, this,
						__m_MessageHandler, output.getData());
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, response);
				}
			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		case 161:
		case 166: {
			String obj = null;
			validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
			try {
				byte[] data;
				String strdata;

				if (__m_DIOObjectData instanceof byte[]) {
					strdata = new String((byte[]) __m_DIOObjectData);
				} else {
					strdata = String.valueOf(__m_DIOObjectData);
				}
				// An uppercased copy is used only for the checks below; the bytes actually sent
				// keep the caller's case.
				strdata = strdata.toUpperCase();
				// Only the card-reader service may set MANUALENTRY; any other service rejects text
				// containing it with JPOS_E_ILLEGAL.
				if (this instanceof BaseMSRService) {
					; // not need to check
				} else {
					if (strdata.contains("MANUALENTRY")) // MSR needs to see manualentry string
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"Does not allow to set the variable");
				}

				if (__m_DIOObjectData instanceof byte[]) {
					data = (byte[]) __m_DIOObjectData;
				} else {
					data = (byte[]) __m_DIOObjectData.toString().getBytes();
				}
				// do the encryption for the variable
				data = KeyExchangeManager.encrypt(__m_JposEntry, this,
						__m_MessageHandler, data);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						data, data.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, obj, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());

					// A card-reader service that turns manual entry off disables itself after the
					// device accepts the change.
					if ((this instanceof BaseMSRService) && strdata.contains("MANUALENTRY=OFF")) {
						s_Logger.info("disable device since Manualentry is off");
						setDeviceEnabled(false);
					}
				}

				// One character after "CURRENTWINDOW=" is read as the window number, so
				// "CURRENTWINDOW=3" stores 3 and only single digits are kept.
				if (strdata.contains("CURRENTWINDOW=")) {
					int index = 0;

					index = strdata.indexOf("CURRENTWINDOW=");

					if (index >= 0) {
						int datalen = 1;
						String temp = strdata.substring(
								index + "CURRENTWINDOW=".length(), index
										+ "CURRENTWINDOW=".length() + datalen);
						StringBuffer cws = new StringBuffer(temp);
						__m_nCurrentWindow = new Integer(cws.toString());
						s_Logger.debug("set currentwindows to: " + __m_nCurrentWindow);
					}
				} else if (strdata.contains("CLESSMODE=")) {
					// Everything after "CLESSMODE=" is parsed as an integer, so it must come last
					// in the text; the entry is updated only if it already has a ClessMode
					// property.
					if (__m_JposEntry.hasPropertyWithName("ClessMode")) {
						
						
						int index = 0;

						index = strdata.indexOf("CLESSMODE=");

						if (index >= 0) {
							String temp = strdata.substring(index
									+ "CLESSMODE=".length());
							Integer ct = new Integer(temp);
							__m_JposEntry.addProperty("ClessMode", ct);
							s_Logger.debug("set clessmode to: " + ct);
						}

					} else {
						s_Logger.debug("set clessmode variable: " + strdata);
					}
				}
			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());				
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				
				break;
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		case 162: {
			String obj = null;			
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				byte[] data;
				if (__m_DIOObjectData instanceof byte[]) {
					data = (byte[]) __m_DIOObjectData;
				} else {
					data = (byte[]) __m_DIOObjectData.toString().getBytes();
				}
				s_Logger.info("Get variable: " + new String(data));
				data = KeyExchangeManager.encrypt(__m_JposEntry, this,
						__m_MessageHandler, data);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						data, data.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, obj, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);

				// collect the continuation packets
				boolean isDone = false;
				int l = 0;
				// Every packet is stored before its code is checked; 0x80 sends the same encrypted
				// request again, 0 ends the loop, and any other code throws.
				while (!isDone) {
					getDIOPollDataVector().add(output);
					l += output.getDataLength();
					
					if (output.getResponseCode() == (byte) 0x80) {
						response = __m_MessageHandler.sendRcvMsg(
								(byte) __m_DIOCommandData, data, data.length);
						IngenicoUtility.validateLength(response,
								response.length, JposConst.JPOS_E_FAILURE,
								obj, s_Logger);
						output = UIAMessageMapper.parseUIAPacket(response);
					} else if(output.getResponseCode() != 0){ // throw exception
						s_Logger.error(String.format("get variable error: 0x%X", output.getResponseCode()));
						throw new JposException(JposConst.JPOS_E_FAILURE, String.format("get variable error: 0x%X", output.getResponseCode()));
					}else {
						isDone = true;
					}
					
				}

				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					// Each stored packet is decrypted on its own and the results are joined in
					// order. The finally block clears the vector, so later code sees no packets
					// from this command.
					byte []res = null;					
					for(int i=0; i<getDIOPollDataVector().size(); i++){
						UIAMessageMapper temp = (UIAMessageMapper) getDIOPollDataVector().get(i);
						
						res = IngenicoUtility.append(res, 
								KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, temp.getData())
								);
					}
					
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, res);

					s_Logger.info("Get variable: " + new String(res));
				}
			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());				
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				
				break;
			} catch (Exception e) {
				// exception thrown!
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} finally{
				getDIOPollDataVector().clear();
			}
			break;
		}

		case 168: {
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				byte slot = (byte) __m_DIONumericData[0];
				byte[] apdu;
				if (__m_DIOObjectData instanceof byte[]) {
					apdu = (byte[]) __m_DIOObjectData;
				} else {
					apdu = IngenicoUtility
							.hexStringToByteArray(IngenicoUtility
									.removeSpaces(__m_DIOObjectData.toString().trim()));
				}

				// pass through direct io message content to UIA layer
				byte[] mydata = new byte[apdu.length + 1];
				// The slot number comes first, then the APDU bytes, which may be given as a byte
				// array or as hex text with spaces.
				mydata[0] = slot;
				System.arraycopy(apdu, 0, mydata, 1, apdu.length);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, mydata,
						mydata.length);

				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				// create directio event
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					response = output.getData();
					// drop the leading byte of the reply
					byte[] reply = IngenicoUtility.subArray(response, 1, response.length - 1);
					// The reply's first data byte is dropped, so the event holds only the bytes
					// after it.
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, reply);
				}

			} catch (JposException e) {
				s_Logger.error("chip card direct io command error\n", e);
				getLastError();
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}

			catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}
                   
		case 231: {
			try{
				byte[] re = null;						
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				
				int cmd = __m_DIONumericData[0];
				// Subcommands 0 to 6 are accepted, and the object must be a byte array or a
				// String.
				if(cmd < 0 || cmd > 6)
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid data parameter: " + cmd);
				
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				
				boolean receivedFinish = false;	
				if (__m_DIOObjectData instanceof byte[])
					dioObject = (byte[]) __m_DIOObjectData;
				else if (__m_DIOObjectData instanceof String)
					dioObject = (byte[]) __m_DIOObjectData.toString().getBytes();
				
				byte[] dtosend = new byte[dioObject.length + 1];
	        	// The subcommand goes as an ASCII digit in front of the data: 3 becomes 51, the
	        	// character '3'.
	        	dtosend[0] = (byte) (cmd + 48); // mapping it to ASCII number char
	        	System.arraycopy(dioObject, 0, dtosend, 1, dioObject.length);				
				byte[] data = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, dtosend);
				
				while (receivedFinish == false) {
                    response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, data, data.length);
                    IngenicoUtility.validateLength(response, response.length, JposConst.JPOS_E_FAILURE, null, s_Logger);
                    // Now inspect data
    				UIAMessageMapper output = UIAMessageMapper.parseUIAPacket(response);
    				output.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);
    				getDIOPollDataVector().add(output);
	                if(output.getResponseCode() == (byte)0x80){
	                	continue;
                    } else if(output.getResponseCode() == (byte)0xf0) {
	                	receivedFinish = true;
	                } else if(output.getResponseCode() != 0){ // throw exception
						s_Logger.fatal(String.format("Error status from device 0x%02X", output.getResponseCode()));
						throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Error status from device 0x%02X", output.getResponseCode()));
	                }else {   
	                	receivedFinish = true;
	                }
				}
				// decrypt every received packet
				for (int i = 0; i < getDIOPollDataVector().size(); i++) {
					// Every packet is decrypted separately and joined, as in case 162; the finally
					// block then clears the vector.
					byte[] packet = ((UIAMessageMapper) getDIOPollDataVector().get(i)).getData();
					re = IngenicoUtility.append(re,
							KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, packet));
				}
				dioEvent = getDIOEvent(__m_DIOCommandData,
						0, re);	
				
			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());
				String err = getLastError(); 
				s_Logger.fatal(err);
				
				dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());				
							
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());				
			} finally{
				getDIOPollDataVector().clear(); // clear vector holder hanging on to DIO			
			}
			break;	
		}
		case 239: {
			// switch the terminal to download mode
			Sleep(750, s_Logger);
			String respDesc = "Terminal is going to download mode";
			
			try {
				response = __m_MessageHandler.sendMyMsg(IngenicoConst.ING_CMD_TMS_TRIGGER, IngenicoConst.ING_CMD_TMS_TRIGGER.length);
				
				// A reply is not checked; reaching this line counts as success, with status
				// 100006.
				dioEvent = getDIOEvent(__m_DIOCommandData, 100006, respDesc);
			}	
			catch (JposException e) {
				// a timeout or a missing reply is taken as success
				if(e.getErrorCode() == JposConst.JPOS_E_TIMEOUT || 
						e.getMessage().equalsIgnoreCase("Could not receive message from device")) {
					dioEvent = getDIOEvent(__m_DIOCommandData, 100006, respDesc);
				}
				else{
					getLastError();
					s_Logger.fatal(e.getMessage());
					dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
				}
			}
			catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}	
			break;
		}
		// Clears poll bits 4 and 16 and sends nothing; the returned event is null, so nothing is
		// fired.
		case 512:
			removeSOPollState(4);
			removeSOPollState(16);
			break;
							
		// Unknown codes are not sent to the device; they return a 100000 event.
		default: {
			s_Logger.error("direct io command " + __m_DIOCommandData + " does not support");
			dioEvent = getDIOEvent(__m_DIOCommandData,
					100000, "command does not support");
		}

		}

		if (response == null && getDIOPollDataVector().size() > 0) {
			UIAMessageMapper output = (UIAMessageMapper) (getDIOPollDataVector()
					.lastElement());
			dioObject = output.getInput();
		}
		
		return dioEvent;
	}

	/**
	 * Retrieves a file (command 148) for the other device family. The device must be open and
	 * claimed. Requests and replies are plain, not encrypted. The joined data is returned and,
	 * when generateEvent is set, fired as a DIO event; other commands return null.
	 */
	public byte[] directIOU32( int iCommand, int[] numericData, Object oObjectData,
			boolean writeFile, boolean generateEvent )
					throws JposException
					{
		byte[] result = null;
		if( !getOpen() ) throw new JposException( JPOS_E_CLOSED, "Device is not opened" );
		if( !getClaimed() ) throw new JposException( JPOS_E_NOTCLAIMED, "Device is not claimed" );

		__m_DIOCommandData = iCommand;
		__m_DIONumericData = numericData;
		__m_DIOObjectData = oObjectData;
		byte answer[] = null;
		UIAMessageMapper uiaOut = null;
		boolean done = false;
		getSOPollState();
		String fileName;
		
		getDIOPollDataVector().clear();

		switch( __m_DIOCommandData )
		{
		// retrieve a file from the device
		case 148:
			try
			{
				validateObjectData( iCommand, oObjectData );
				String tempDir;
				if( __m_JposEntry.hasPropertyWithName( "retrieveFileDirectory" ) ){
					tempDir = (String)__m_JposEntry.getPropertyValue( "retrieveFileDirectory" );
				}else{
					// With no retrieveFileDirectory property, "C:\\" is used and stored in the
					// entry.
					tempDir = "C:\\";
					__m_JposEntry.addProperty("retrieveFileDirectory", tempDir);
				}
				
				tempDir = tempDir.trim();
				boolean manifest = false;
				boolean manifestCRC32 = false;
				// The directory is checked only when a file is to be written; with writeFile false
				// only the data is returned.
				if( writeFile ){
					if(  !new File(tempDir).isDirectory() ) {
						s_Logger.fatal(String.format( "Invalid Retrieve File Path [%s] in 0x%02X", tempDir, iCommand));
						throw new JposException( JPOS_E_FAILURE, String.format( "Invalid Retrieve File Path [%s] in 0x%02X", tempDir, iCommand));
					}
				}
					
				byte[] bfileName;
				if(this.__m_DIOObjectData instanceof byte[]) {
					bfileName=(byte[])this.__m_DIOObjectData;
		     	} else {
			    	bfileName=(oObjectData.toString().getBytes());
		     	}
			    
				fileName=new String(bfileName);
								
				// Separators are normalised and the directory keeps a trailing one. Manifest names
				// get ".txt", and for "manifestcrc32" the CRC column is written as well.
				String filePath = tempDir.replace("\\", File.separator);
				filePath = filePath.replace("/", File.separator);
				if( !filePath.endsWith(File.separator) ){
					filePath = filePath + File.separator;
				}
				String dirPath = filePath;
				filePath = filePath + fileName;
				//manifest files are written as text files
				if( fileName.toLowerCase().equalsIgnoreCase("manifest") || 
					fileName.toLowerCase().equalsIgnoreCase("manifestfrm" )
				  ){
					filePath = filePath + ".txt";
					manifest = true;
				}
				else if( fileName.toLowerCase().equalsIgnoreCase("manifestcrc32" ) )	{
					filePath = filePath + ".txt";	
					manifestCRC32 = true;
				}
				// Uses isInsideDirectory to refuse names that resolve outside the directory, again
				// only when writing.
				if( writeFile && !isInsideDirectory( new File(dirPath), new File(filePath) ) ){
					s_Logger.fatal(String.format( "Invalid Retrieve File Name [%s] in 0x%02X", fileName, iCommand));
					throw new JposException( JPOS_E_FAILURE, String.format( "Invalid Retrieve File Name [%s] in 0x%02X", fileName, iCommand));
				}
					
				byte[] data = null;
				byte[] msg = fileName.getBytes();

				// Requests are sent through sendPackageTelium with the plain file name; 0x80 asks
				// for more, 0xF0 or 0 ends the exchange, and other codes throw.
				while( !done )	{
					answer = sendPackageTelium( (byte)iCommand, msg );
					IngenicoUtility.validateLength( answer, answer.length, JPOS_E_FAILURE, null, s_Logger);

					uiaOut = UIAMessageMapper.parseUIAPacket( answer );

					getDIOPollDataVector().add( uiaOut );

					uiaOut.validateLRC( JPOS_E_FAILURE, s_Logger );
					data = IngenicoUtility.append(data, uiaOut.getData());
					if( uiaOut.getResponseCode() == (byte)0x80 )	{
						continue;
					}if( uiaOut.getResponseCode() == (byte)0xF0 ){
						// End of File received
						done = true;
						continue;
					}else if( uiaOut.getResponseCode() != 0 ){
						s_Logger.fatal(String.format("Error status from device 0x%02X", uiaOut.getResponseCode()));
						throw new JposException(	JPOS_E_FAILURE, String.format("Error status from device 0x%02X", uiaOut.getResponseCode() ));
					}
					else{
						done = true;
					}
				}
				FileOutputStream fout=null;
				if( writeFile ){
					fout=new FileOutputStream(filePath);
					
					if( manifest || manifestCRC32 ) {
						boolean asText = true;
						if(manifestCRC32) {
							processManifestCRC32File(fout, getDIOPollDataVector(), asText);
						} else {
							processManifestFile(fout, getDIOPollDataVector(), asText);
						}
					} else{
						processOtherFile(fout, getDIOPollDataVector());
					}
					
					fout.close();
				}

				// Success fires status 0 with the data; on failure an event with status 100000 is
				// fired, but only when generateEvent is set.
				if( generateEvent ) fireDIOEvent( iCommand, 0, data );
				result = data;
			}
		catch( JposException jpe )
		{
			getLastError();

			s_Logger.fatal(jpe.getMessage());
			String strMsg = jpe.getMessage();
			if( generateEvent) fireDIOEvent(iCommand, 100000, strMsg );
		}catch( Exception e ){
			getLastError();
			s_Logger.fatal(e.getMessage());
			String strMsg = e.getMessage();
			if( generateEvent) fireDIOEvent(iCommand, 100000, strMsg );
		}
		break;
		default:
			break;
		}

		// With no data, the raw bytes of the last stored packet are returned, if there is one.
		if(result == null && getDIOPollDataVector().size() > 0){
			result = getDIOPollDataVector().lastElement().getInput();
		}
		return result;
	}//directIOU32

	/**
	 * The base ends in a separator before the prefix test, and the target must be longer than that
	 * prefix. With base /data, "/data/manifest.txt" passes, while "/database/x" and "/data" itself
	 * fail.
	 */
	private static boolean isInsideDirectory( File base, File target ) throws IOException {
		String basePath = base.getCanonicalPath();
		if( !basePath.endsWith(File.separator) ){
			basePath = basePath + File.separator;
		}
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath) && targetPath.length() > basePath.length();
	}

	/**
	 * Fields separated by FS (0x1C) form records of four: name, time, date and size. A record is
	 * stored when its size field arrives, and an incomplete last group is stored too. For "A FS
	 * 1200 FS 0101 FS 512 FS B FS 1300" there are two records, the second with only name and time.
	 * Widths restart from 0 on every call and hold the longest value of each column.
	 */
	protected void BuildManisfestDataVector(String tempString, Vector<IngManifestData> dataToXML, IngManifestDataMaxLength maxLen){
		// fields are separated by the FS (0x1C) character
		String[]saTempString = tempString.split( new String ( new byte[]{28} ) );
		int k = 0;
		IngManifestData temp_1 = null;
		maxLen.m_nMaxFileNameData = 0;
		maxLen.m_nMaxTimeData = 0;
		maxLen.m_nMaxDateData = 0;
		maxLen.m_nMaxSizeData = 0;
		for(int m = 0; m < saTempString.length; m += 1){
			k += 1;
			String kk = saTempString[m];
			if( k == 1 ){
				temp_1 = new IngManifestData();
				temp_1.Reset();
				maxLen.m_nMaxFileNameData = Math.max( maxLen.m_nMaxFileNameData, kk.length());
				temp_1.FileNameData( kk );
			}
			else if( k == 2 ){
				maxLen.m_nMaxTimeData = Math.max( maxLen.m_nMaxTimeData, kk.length());
				temp_1.TimeData( kk );
			}
			else if( k == 3 ){
				maxLen.m_nMaxDateData = Math.max( maxLen.m_nMaxDateData, kk.length());
				temp_1.DateData( kk );
			}else{
				maxLen.m_nMaxSizeData = Math.max( maxLen.m_nMaxSizeData, kk.length());
				temp_1.SizeData( kk );
				dataToXML.add(temp_1);
				temp_1 = null;
				k = 0;
			}
		}//for(...
	
		if( (k != 0) && temp_1 != null ){
			dataToXML.add(temp_1);
		}
	}//BuildManisfestDataVector
	
	/**
	 * Same grouping with five fields, the CRC32 last; a record is stored when its CRC arrives, and
	 * a partial last group is kept as well.
	 */
	protected void BuildManisfestDataVector(String tempString, Vector<IngManifestDataCRC32> dataToXML, IngManifestDataCRC32MaxLength maxLen){
		// fields are separated by the FS (0x1C) character
		String[]saTempString = tempString.split( new String ( new byte[]{28} ) );
		int k = 0;
		IngManifestDataCRC32 temp_1 = null;
		maxLen.m_nMaxFileNameData = 0;
		maxLen.m_nMaxTimeData = 0;
		maxLen.m_nMaxDateData = 0;
		maxLen.m_nMaxSizeData = 0;
		maxLen.m_nMaxCRC32Data = 0;
		for(int m = 0; m < saTempString.length; m += 1){
			k += 1;
			String kk = saTempString[m];
			if( k == 1 ){
				temp_1 = new IngManifestDataCRC32();
				temp_1.Reset();
				maxLen.m_nMaxFileNameData = Math.max( maxLen.m_nMaxFileNameData, kk.length());
				temp_1.FileNameData( kk );
			}
			else if( k == 2 ){
				maxLen.m_nMaxTimeData = Math.max( maxLen.m_nMaxTimeData, kk.length());
				temp_1.TimeData( kk );
			}
			else if( k == 3 ){
				maxLen.m_nMaxDateData = Math.max( maxLen.m_nMaxDateData, kk.length());
				temp_1.DateData( kk );
			}	
			else if( k == 4 ){
				maxLen.m_nMaxSizeData = Math.max( maxLen.m_nMaxSizeData, kk.length());
				temp_1.SizeData( kk );
			}else {
				maxLen.m_nMaxCRC32Data = Math.max( maxLen.m_nMaxCRC32Data, kk.length());
				temp_1.CRC32Data( kk );
				dataToXML.add(temp_1);
				temp_1 = null;
				k = 0;
			}
		}//for(...
	
		if( (k != 0) && temp_1 != null ){
			dataToXML.add(temp_1);
		}
	}//BuildManisfestDataVector
	
	/**
	 * Writes one line per record: the name column, then time, date and size each padded to the
	 * column's widest value plus 6, with " Bytes" after the size. Lines are separated by CRLF,
	 * with none after the last line.
	 */
	public void processManifestFileAsText( FileOutputStream fout , String tempString) 
		throws IOException 
			{
		Vector<IngManifestData>dataToXML = new Vector<IngManifestData>();	
		IngManifestDataMaxLength maxLen = new IngManifestDataMaxLength();
		
		BuildManisfestDataVector(tempString, dataToXML, maxLen);
			 
		for(int m = 0 ; m < dataToXML.size(); ++m){
				IngManifestData temp_1 = dataToXML.get(m);
				String tempStr = "";
				
				tempStr = tempStr + IngenicoUtility.rightPadString(temp_1.FileNameData(), maxLen.m_nMaxFileNameData, ' ');
				tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.TimeData(), maxLen.m_nMaxTimeData + 6, ' ');
				tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.DateData(), maxLen.m_nMaxDateData + 6, ' ');
				tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.SizeData(), maxLen.m_nMaxSizeData + 6, ' ' ) + " Bytes";
				fout.write(tempStr.getBytes());
				
				if( m < (dataToXML.size() - 1))
				fout.write("\r\n".getBytes() );
		}//for(...){
	}//processManifestFileAsText
	
	/**
	 * Same layout as processManifestFileAsText, with a CRC32 column after " Bytes".
	 */
	public void processManifestCRC32FileAsText( FileOutputStream fout , String tempString) 
	throws IOException 
		{
	Vector<IngManifestDataCRC32>dataToXML = new Vector<IngManifestDataCRC32>();	
	IngManifestDataCRC32MaxLength maxLen = new IngManifestDataCRC32MaxLength();
	
	BuildManisfestDataVector(tempString, dataToXML, maxLen);
		 
	for(int m = 0 ; m < dataToXML.size(); ++m){
			IngManifestDataCRC32 temp_1 = dataToXML.get(m);
			String tempStr = "";
			
			tempStr = tempStr + IngenicoUtility.rightPadString(temp_1.FileNameData(), maxLen.m_nMaxFileNameData, ' ');
			tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.TimeData(), maxLen.m_nMaxTimeData + 6, ' ');
			tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.DateData(), maxLen.m_nMaxDateData + 6, ' ');
			tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.SizeData(), maxLen.m_nMaxSizeData + 6, ' ' ) + " Bytes";
			tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.CRC32Data(), maxLen.m_nMaxCRC32Data + 6, ' ');
			fout.write(tempStr.getBytes());
			
			if( m < (dataToXML.size() - 1))
				fout.write("\r\n".getBytes() );
	}//for(...){
}//processManifestCRC32FileAsText

	public void processManifestFileAsXML( FileOutputStream fout,  String tempString) throws IOException {
	}

	public void processManifestCRC32FileAsXML( FileOutputStream fout,  String tempString) throws IOException {
	}

	/**
	 * Packets are joined into one string, in the platform's default charset, before the fields are
	 * split, so a record may span packet boundaries. Packets with null data are skipped.
	 */
	public void processManifestFile(FileOutputStream fout, Vector<UIAMessageMapper>getDIOPollDataVector1,  boolean asText ) throws IOException {
		String tempString = null;
		UIAMessageMapper uiaOut =null;
		tempString = "";
		for( int m = 0; m < getDIOPollDataVector1.size(); ++m ){
			uiaOut = (UIAMessageMapper)getDIOPollDataVector1.elementAt( m );
			if( uiaOut.getData() != null )
				tempString = tempString + new String( uiaOut.getData() );
		}
		
		if( asText ){
			processManifestFileAsText(fout, tempString);
		}else{ 
			processManifestFileAsXML(fout, tempString);
		} 

	}//processManifestFile
	
	/**
	 * Same joining as processManifestFile, then the CRC32 text or XML formatter.
	 */
	public void processManifestCRC32File(FileOutputStream fout, Vector<UIAMessageMapper>getDIOPollDataVector1,  boolean asText ) throws IOException {
		String tempString = null;
		UIAMessageMapper uiaOut =null;
		tempString = "";
		for( int m = 0; m < getDIOPollDataVector1.size(); ++m ){
			uiaOut = (UIAMessageMapper)getDIOPollDataVector1.elementAt( m );
			if( uiaOut.getData() != null )
				tempString = tempString + new String( uiaOut.getData() );
		}
		
		if( asText ){
			processManifestCRC32FileAsText(fout, tempString);
		}else{ 
			processManifestCRC32FileAsXML(fout, tempString);
		} 

	}//processManifestCRC32File

	/**
	 * Writes each packet's data in order, exactly as the caller stored it: decrypted in DIO 148
	 * and raw in directIOU32.
	 */
	public void processOtherFile(FileOutputStream fout, Vector<UIAMessageMapper>getDIOPollDataVector1 ) throws IOException {
		UIAMessageMapper uiaOut = null;
		for( int m = 0; m < getDIOPollDataVector1.size(); ++m ){
			uiaOut = (UIAMessageMapper)getDIOPollDataVector1.elementAt( m );
			fout.write(uiaOut.getData());
		}

	}//processOtherFile

	/**
	 * Frames the data as 5, length, command, data and a CRC over the bytes before it, then sends
	 * the frame raw. The length byte counts the whole frame, 4 plus the data, so a 10-byte payload
	 * gives a 14-byte frame with length 14.
	 */
	protected byte[] sendPackageTelium(  byte cmd, byte[] inData )
			throws JposException
			{
		byte[] msgOut = null;

		if( s_Logger.isDebugEnabled() && inData!=null ) {
			s_Logger.debug(IngenicoUtility.getMsgBytes_(inData, inData.length));
		}
		// header byte, length, command, data, CRC
		if(inData!=null) {
			msgOut = new byte[4 + inData.length ];
		}else{
			msgOut = new byte[4];
		}
		int nIndex = 0;
		msgOut[nIndex++] = 5;
		if(inData!=null){
			msgOut[nIndex++] = (byte)(4 + inData.length);
		}else {
			msgOut[nIndex++] = (byte)4;
		}
		msgOut[nIndex++] = cmd;

		if( inData != null ){
			System.arraycopy( inData, 0, msgOut, nIndex, inData.length);
			nIndex += inData.length;
		}
		msgOut[msgOut.length - 1] = IngenicoUtility.calcCRC( msgOut, (msgOut.length - 1));
		byte answer[]= __m_MessageHandler.sendMyMsg(msgOut,msgOut.length );
		return answer;
			}//sendPackageTelium

	/**
	 * Only the file name is sent, without its directory, encrypted with command 0x92 (146). Status
	 * 0xF6 means the form is missing on the device, and any other nonzero status fails. Every
	 * failure is wrapped in a new JPOS_E_FAILURE with the same message, and __m_currentDisplayForm
	 * changes only on success.
	 */
	protected void displayFileTelium( File file ) throws JposException{

		if( file == null ) {
			s_Logger.error( "Could not display file because file is null" );
			throw new JposException( JPOS_E_FAILURE, "File object is null or empty" );
		}
		
		byte[] inputMessage = file.getName().getBytes();
		byte[] answer = null;
		byte[] encrypted_out = null;
		if( s_Logger.isDebugEnabled() ){
			s_Logger.debug( IngenicoUtility.getMsgBytes_(inputMessage,inputMessage.length ) );
			s_Logger.debug( "display " + file.getName() );
		}
		try {
			encrypted_out = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, inputMessage );
			answer = __m_MessageHandler.sendRcvMsg(
					(byte)0x92,
					encrypted_out,
					encrypted_out.length  );		
			if( answer[3] == (byte)0xF6 ) {
				s_Logger.fatal(file.getName() + " Form file does not exist." );
				throw new JposException( JPOS_E_FAILURE, String.format( "Error status from device: 0x%02X", 0xF6) );
			}
			else if( answer[3] != 0 ) {
				s_Logger.fatal( "Invalid response code from device: " + answer[3] );
				throw new JposException( JPOS_E_FAILURE, String.format( "Error status from device: 0x%02X", answer[3] ));
			}
			this.__m_currentDisplayForm = file.getName();
		} catch( Exception e ) {
			s_Logger.fatal( "Could not display file: " + file, e );
			throw new JposException( JPOS_E_FAILURE, e.getMessage(), e );
		}

			}//displayFileTelium

	/**
	 * "N/A", in any case, is skipped with a warning, matching the way action forms are marked
	 * unused; null or empty fails.
	 */
	protected void displayFileTelium( String file ) throws JposException {
		if( file == null || file.length() == 0 ) {
			s_Logger.error( "Could not display file because file is null" );
			throw new JposException( JPOS_E_FAILURE, "File object is null or empty" );
		}else if( file.compareToIgnoreCase("N/A") == 0 ){
			s_Logger.warn( "ignore file name: " + file );
		}else {
			displayFileTelium( new File(file ) );
		}    
	}//displayFileTelium

	/**
	 * Sets the firmware flag so that DIO 145 reports progress and the result as status update
	 * codes, and asks for install type 1. The path is a String, so the save runs asynchronously
	 * and usually returns null; a returned event, for example a failure before the worker starts,
	 * is fired here.
	 */
	public void updateFirmwareTelium( String filename ) throws JposException {
		if( !getOpen() ) throw new JposException( JPOS_E_CLOSED, "Device is not opened" );
		if( !getClaimed() ) throw new JposException( JPOS_E_NOTCLAIMED, "Device is not claimed" );

		__m_bUpdateFirmwareFlag = true;
		DirectIOEvent dioResult = directIOTelium( 145, new int[] { 0x01 }, filename );	
		if( dioResult != null ) // null: the save runs on its own thread and fires its own events
			fireDIOEvent( dioResult.getEventNumber(), dioResult.getData(), dioResult.getObject() );
	}//updateFirmwareTelium

	public void setLevel(int level) {
		this.__m_nLevel = level;
	}

	public int getLevel() {
		return __m_nLevel;
	}

	/**
	 * Polls for card data with a fixed request, storing each packet. The result is false when the
	 * reply is for another command or says 0xF0 (no data). 0x80 asks for more, and result code 2
	 * means a card was inserted and gives true with empty track data. Otherwise every packet's
	 * data is joined, decrypted and split into tracks. Transport failures become JPOS_E_OFFLINE,
	 * and every other exception, including the 111 thrown inside, is wrapped again as code 111.
	 */
	protected boolean getMSRData() throws JposException {

		boolean done = false;

		byte[] answer = null;
		UIAMessageMapper uiaOut = null;

		getPollDataVector().clear();

		try 
		{
			while( !done ) 
			{
				// Start Data Gathering
				answer = __m_MessageHandler.sendMyMsg(
						UIA_MSG_X42, 
						UIA_MSG_X42.length 
						);		

				IngenicoUtility.validateLength( answer, 5, 111, null, s_Logger );
				uiaOut = UIAMessageMapper.parseUIAPacket( answer );
				// Place packet in vector
				getPollDataVector().add( uiaOut );

				uiaOut.validateLRC( 111, s_Logger );

				if( uiaOut.getCommandCode() != 0x42 || uiaOut.getResponseCode() == (byte)0xF0 )
				{
					return false;
				}

				if( uiaOut.getResponseCode() == (byte)0x80 )
				{
					continue;
				}
				else if( uiaOut.getResponseCode() == (byte)0xF0 )
				{
					done = true;
					continue;
				}
				else if( uiaOut.getResponseCode() != 0 )
				{
					// Problem getting card data, throw exception
					s_Logger.fatal( "Error status from device.  JposException thrown" );
					throw new JposException( 
							111,
							"Failure Reading Card Data" 
					);
				}
				else if( uiaOut.getResultCode() == 0x02 )
				{
					// Card inserted - - Notify system for clearance
					s_Logger.info("Card inserted");
					// For an inserted card the raw string is empty, so vMakeTrackData finds no
					// markers and the track arrays keep their earlier values.
					m_sRawData = "";
					vMakeTrackData( m_sRawData );
					return true;
				}
				done = true;
			} // while( !done )

			// Collect the card data of all packets and decrypt it
			m_sRawData = "";
			byte[] cardData = null;

			for( int x = 0; x < getPollDataVector().size(); x++ )
			{
				uiaOut = (UIAMessageMapper)getPollDataVector().elementAt( x );
				cardData = IngenicoUtility.append(cardData, uiaOut.getData());
			}
			// All packets are joined before decryption, so the card data is decrypted as one
			// block.
			byte[] decryptedData = KeyExchangeManager.decrypt( __m_JposEntry, this, __m_MessageHandler, cardData );
			if( decryptedData == null )
			{
				byte[] errorCode = new byte[1];
				errorCode[0] = uiaOut.getInput()[4];
			}else{
				m_sRawData += new String(decryptedData);
			}

			vMakeTrackData( m_sRawData );
			return true;
		} catch (Exception ex) {
			s_Logger.fatal("Caught Exception at polling for MSR data", ex);
			getLastError();
			if(
					ex.getMessage().equalsIgnoreCase("Could not receive message from device" )
					||
					ex.getMessage().equalsIgnoreCase("Could not write message to port" ) 
			) { 
				throw new JposException(JPOS_E_OFFLINE,"Could not communicate with device");
			}
			throw new JposException( 111 , "Failure to receive MSR data", ex );
		}
	}


	/**
	 * Construct track data from track data string
	 * @param sTrackString string of received track data
	 * @throws JposException if the track data cannot be built
	 */
	private void vMakeTrackData (String sTrackString) throws JposException
	{
		// bit 15 marks the track currently being counted, the low bits hold its length
		int nTrack1Data = 0;
		int nTrack2Data = 0;
		int nTrack3Data = 0;

		int nTrack1Idx = 0;
		int nTrack2Idx = 0;
		int nTrack3Idx = 0;

		// Scanning starts at index 5 and stops before the last two characters. A marker character
		// starts counting for its track and stops counting for the other two; the count includes
		// the marker itself. With a 20-character string and 'b' at 10, indices 10 to 17 give a
		// count of 8, and track 2 becomes characters 11 to 17.
		try
		{
			/** Scan string for Beginning of track data */
			for (int nNdx = 5; nNdx < sTrackString.length () && nNdx != (sTrackString.length () - 2); nNdx++)
			{
				if ('a' == sTrackString.charAt (nNdx) || 'ñ' == sTrackString.charAt (nNdx))
				{
					/** Track1 data received */
					nTrack1Idx = nNdx;
					nTrack1Data = 0x8000;

					nTrack2Data &= 0x7FFF;
					nTrack3Data &= 0x7FFF;

					s_Logger.debug ("Track1 info received.");
				}
				else if ('b' == sTrackString.charAt (nNdx) || 'ò' == sTrackString.charAt (nNdx))
				{
					/** Track2 data received */
					nTrack2Idx = nNdx;
					nTrack1Data &= 0x7FFF;
					nTrack2Data = 0x8000;
					nTrack3Data &= 0x7FFF;

					s_Logger.debug ("Track2 info received.");
				}
				else if ('c' == sTrackString.charAt (nNdx) || 's' == sTrackString.charAt (nNdx))
				{
					/** Track3 data received */
					nTrack3Idx = nNdx;
					nTrack1Data &= 0x7FFF;
					nTrack2Data &= 0x7FFF;
					nTrack3Data = 0x8000;

					s_Logger.debug ("Track3 info received.");
				}

				if ((nTrack1Data & 0x8000) == 0x8000)
				{
					nTrack1Data++;
				}
				if ((nTrack2Data & 0x8000) == 0x8000)
				{
					nTrack2Data++;
				}
				if ((nTrack3Data & 0x8000) == 0x8000)
				{
					nTrack3Data++;
				}
			}
		}
		catch (Exception e)
		{
			s_Logger.fatal ("Could not find beginning of track data");
			throw new JposException (JposConst.JPOS_E_FAILURE, "Could not find beginnig of track data!", e);
		}

		// Bit 15 only marks the track being counted, so it is removed here to leave the plain
		// lengths.
		nTrack1Data &= 0x7FFF;
		nTrack2Data &= 0x7FFF;
		nTrack3Data &= 0x7FFF;

		/** Build up array of bytes */
		try
		{
			// The second marker of each pair ('ñ', 'ò', 's') records a track that has no data, and
			// that track's array is not built. A string with no markers leaves all three arrays as
			// they were.
			if ((nTrack1Idx > 0) && (sTrackString.charAt (nTrack1Idx) != 'ñ'))
			{
				s_Logger.debug ("Track1 has data");
				__m_Track1DatabyteArray = new byte[nTrack1Data];
__m_Track1DatabyteArray = sTrackString.substring (nTrack1Idx + 1, nTrack1Idx + nTrack1Data).getBytes ();
			}
			if ((nTrack2Idx > 0) && (sTrackString.charAt (nTrack2Idx) != 'ò'))
			{
				s_Logger.debug ("Track2 has data");
				__m_Track2DatabyteArray = new byte[nTrack2Data];
__m_Track2DatabyteArray = sTrackString.substring (nTrack2Idx + 1, nTrack2Idx + nTrack2Data).getBytes ();
			}
			if ((nTrack3Idx > 0) && (sTrackString.charAt (nTrack3Idx) != 's'))
			{
				s_Logger.debug ("Track3 has data");
				__m_Track3DatabyteArray = new byte[nTrack3Data];
__m_Track3DatabyteArray = sTrackString.substring (nTrack3Idx + 1, nTrack3Idx + nTrack3Data).getBytes ();
			}
		}
		catch (Exception e)
		{
			s_Logger.fatal ("Could not make track data", e);
			throw new JposException (JposConst.JPOS_E_FAILURE, "Could not make track data!", e);
		}
	}
	
	
	/**
	 * True when either the local flag or the handler's flag is set, so an activation recorded by
	 * another control sharing the handler also counts.
	 */
	public boolean isTerminalActivated() {
		boolean bActivated = false;
		if(__m_MessageHandler != null) {
			bActivated = __m_MessageHandler.getTerminalActivated();
		}
		return __m_bTerminalActivated || bActivated;
	}
	
	/**
	 * Sets both flags; when the handler is null only the local one changes.
	 */
	public void setTerminalActivated(boolean bActivated) {
		this.__m_bTerminalActivated = bActivated;
		if(__m_MessageHandler != null) {
			__m_MessageHandler.setTerminalActivated(bActivated);
		}
	}
	
    /**
     * returns the last error message received by the message handler.
     */
    public String getLastError(){
    	// Asks the handler for its last error text and logs it at the first enabled level among
    	// debug, info and trace, or else at fatal. Any exception, including one from a null
    	// handler, becomes the returned text instead, so callers can use this inside their own
    	// error handling.
    	String sError = "";
    	try{
    		sError = __m_MessageHandler.getLastError();
    		if (s_Logger.isDebugEnabled())
    			s_Logger.debug (sError == null ? "getLastError(): " : sError);
    		else if (s_Logger.isInfoEnabled())
    			s_Logger.info (sError == null ? "getLastError(): " : sError);
    		else if (s_Logger.isTraceEnabled()) 
    			s_Logger.trace (sError == null ? "getLastError(): " : sError);
    		else
    			s_Logger.fatal (sError == null ? "getLastError(): " : sError);
    	}catch (Exception e){
    		sError = "Could not get last error!" + System.getProperty("line.separator");
    		sError += e.getMessage();
    		s_Logger.warn (String.format("Could not get last error. %s", e.getMessage()));
    	}
    	return sError;
    }
	
	public JposEntry getJposEntry() {
		return __m_JposEntry;
	}
    
    public MessageHandler getMessageHandler() {
    	return __m_MessageHandler;
    }

    /**
     * Joins the configured tone values with '\n', skipping absent and empty ones; tone1Timer "200"
     * and tone2Frequency "900" give "TONE1TIMER=200\nTONE2FREQUENCY=900". Each property must be a
     * String.
     */
    public String retrieveToneProperties() throws JposException {
    	StringBuffer buf = new StringBuffer();
    	for(int i = 0; i < toneProps.length;i++) {
    		if (__m_JposEntry.hasPropertyWithName(toneProps[i][0])) {
    			String prop = (String)__m_JposEntry.getPropertyValue(toneProps[i][0]);
    			if(prop.length() > 0) {
    				if(buf.length() > 0) {
    					buf.append('\n');
    				}
    				buf.append(toneProps[i][1] + prop);
    			}
    		}
    	}
    	return buf.toString();
    }

	/**
	 * @return __m_nPlatform
	 */
	public int getPlatform () {
		return __m_nPlatform;
	}
	
	/**
	 * Polls the device for button data.
	 * This method will only poll data if the button poll state bit is set
	 * @param doEvent not used
	 * @return true when button data was delivered, false otherwise
	 */
	public boolean waitOnButtonData(boolean doEvent){
		// Polls once for a button press and fires DIO 146 events with the result. The semaphore is
		// held for the whole poll and released once on every exit. Nothing is polled unless poll
		// bit 4 is set.
		byte[] ButtonData = null ;
		byte[] bmsg = null;
		boolean exitPolling = false;
		byte[] secmsg = null;
		Object event = null;
		this.getPollDataVector().clear();
		byte status = 0;
		try {
			m_btn_poll.acquireUninterruptibly ();
			if((this.getSOPollState() & 4) != 4){
				m_btn_poll.release();
				return false;
			}
			while(exitPolling == false){
				// Platform 0 sends a fixed request. Other platforms encrypt FS plus the current
				// form name and send it with command 0x16, so the device can reject a poll for
				// another form.
				if(__m_nPlatform == 0){
					bmsg = __m_MessageHandler.sendMyMsg(UIA_MSG_X16, UIA_MSG_X16.length);
				}else{
					String formDisplay = "\u001c" + __m_currentDisplayForm;
					secmsg = KeyExchangeManager.encrypt(__m_JposEntry,this,this.__m_MessageHandler,formDisplay.getBytes());
					bmsg = __m_MessageHandler.sendRcvMsg((byte) DirectIODataCommand.ENCRYPTED_PIN, 
							secmsg,
							secmsg.length);
				}
				IngenicoUtility.validateLength(bmsg, 5, JposConst.JPOS_E_FAILURE, "Could not get input data", s_Logger);
				UIAMessageMapper map = UIAMessageMapper.parseUIAPacket(bmsg);
				this.getPollDataVector().add(map);
				map.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);
				map.getData();
				status = map.getResponseCode();
				// -128 (0x80) polls again. -16 (no data), -6 (no button), 1 (key press), -2 (wrong
				// form) and 0 (data) end the loop, and any other code throws.
				switch(status){
				case -128 : // poll again
					continue;

				case -16 :
					exitPolling = true;
					continue;
				case -6 :
					exitPolling = true;
					continue;
				case 1 :
					exitPolling = true;
					continue;
				case -2 :
					s_Logger.debug("polling event source does not match the form displayed: " + __m_currentDisplayForm);
					exitPolling = true;
					continue;
				case 0://0 is success from device
					exitPolling = true;
					break;
				default:
					exitPolling = true;
					s_Logger.error("Error status from device.  JposException thrown");
					throw new JposException(JposConst.JPOS_E_FAILURE,"Failure Reading Button Data");

				}
			}
			// All packets are decrypted one by one and joined into the button data.
			for(int i = 0;i < this.getPollDataVector().size();i++){
				UIAMessageMapper pollData = this.getPollDataVector().elementAt(i);
				byte[] data = pollData.getData();
				byte[] decrypt= KeyExchangeManager.decrypt(__m_JposEntry,this,this.__m_MessageHandler,data);
				ButtonData = IngenicoUtility.append(ButtonData, decrypt);
			}
		} catch (JposException ja) {
			// Errors stop button polling by clearing bit 4. Offline errors fire status 100008;
			// others fire status 100000 with the device's last error text.
			s_Logger.error(String.format("Polling data JposException: %d, %d, %s",ja.getErrorCode(),ja.getErrorCodeExtended(),ja.getMessage()));
			// error just stop data polling
			this.removeSOPollState(4);
			m_btn_poll.release ();
            if(ja.getErrorCode() == JposConst.JPOS_E_OFFLINE) {
				s_Logger.error("Caught Exception during polling: " + ja);
				s_Logger.error (String.format("Fire Direct io event: 0x92, %d", 100008));
				this.__m_EventCallbacks.fireDirectIOEvent (new DirectIOEvent (this.__m_EventCallbacks.getEventSource (), 146, 100008, ja.getMessage()));
			}else {
				s_Logger.error(String.format("Caught Exception during poll for data: %s",ja.getMessage()));
				String error = getLastError();
				s_Logger.debug ("waitOnButtonData Error: " + error);
				s_Logger.error (String.format("Fire Direct io event: 0x92, %d", 100000));
				event = error;
				this.__m_EventCallbacks.fireDirectIOEvent (new DirectIOEvent (this.__m_EventCallbacks.getEventSource (), 146, 100000, (String)event));
			}
			return false;
		} catch (RuntimeException re) {
			m_btn_poll.release ();
			throw re;
		}
		// The outcome picks the event. With no data, bit 4 stays set so polling goes on. With
		// data, bit 4 is cleared and an event fires whose data is the first byte unsigned, so 0x83
		// gives 131, or 100007 with one zero byte when empty. A key press fires but keeps polling
		// and returns false. A wrong form or no button clears the bit without firing.
		switch (status) {
		case -16:
			s_Logger.debug("No data available");
			m_btn_poll.release ();
			return false;
		case 0:
			s_Logger.debug ("Data available");
			this.removeSOPollState(4);
			m_btn_poll.release ();
			byte[] defaultData = new byte[1];
			defaultData[0] = 0;
			this.__m_EventCallbacks.fireDirectIOEvent (new DirectIOEvent (this.__m_EventCallbacks.getEventSource (), 146, ButtonData == null ? 100007: ButtonData[0] & 0xFF, ButtonData == null ? defaultData : ButtonData));
			s_Logger.debug ("Fire Direct io Event with data: " + (ButtonData == null ? 100007: ButtonData[0] & 0xFF)  + " obj: " + IngenicoUtility.getMsgBytes_ (ButtonData == null ? defaultData : ButtonData, (ButtonData == null ? defaultData : ButtonData).length));
			return true;
		case -9:
			s_Logger.error("UIA Security Error");
			this.removeSOPollState(4);
			m_btn_poll.release ();
			this.__m_EventCallbacks.fireDirectIOEvent (new DirectIOEvent (this.__m_EventCallbacks.getEventSource (), 146, 100000, (String)event));
			s_Logger.error("Fire Direct io Event with data: " + 100000 + " obj: " + (String)event);
			return false;
		case -2:
			this.removeSOPollState(4);
			m_btn_poll.release ();
			String error = "polling event source " + __m_currentDisplayForm + " does not match the form displayed";
			s_Logger.warn(error);
			s_Logger.warn("stop poll for event");
			return false;
		case 1:
			s_Logger.debug ("Get key press event: " + ButtonData);
			m_btn_poll.release ();
			this.__m_EventCallbacks.fireDirectIOEvent (new DirectIOEvent (this.__m_EventCallbacks.getEventSource (), 146, ButtonData == null ? 0 :  ButtonData[0], new String(ButtonData)));
			return false;
		case -6:
			s_Logger.debug ("No button present on device. Stop poll");
			this.removeSOPollState(4);
			m_btn_poll.release ();
			return false;
		default:
			s_Logger.error("waitOnButtonData Error");
			this.removeSOPollState(4);
			m_btn_poll.release ();
			return false;
		}
	}
	
	public BaseJposDeviceService getJposService() {
		return this;
	}
	
	protected void UpdatePowerStatus(boolean pwroffline) throws JposException {
		// Going online fires POWER_ONLINE only when power reporting is supported and enabled, and
		// before the ping thread starts, which would fire it again while the state is not yet online.
		// Going offline always stops reporting.
		if(true == pwroffline)
		{
			if( ( 0 != __m_nCapPowerReporting ) &&
			( JposConst.JPOS_PN_ENABLED == __m_nPowerNotify ) )
			{
				s_Logger.debug("power report set to online");
				this.fireStatusUpdateEvent(JposConst.JPOS_SUE_POWER_ONLINE);
				IngDeviceManager.getInstance().DeviceStartPowerReporting(this, this.__m_JposEntry);
			}
		}
		else
		{
			s_Logger.debug("disable power reporting");
			IngDeviceManager.getInstance().DeviceStopPowerReporting(this, this.__m_JposEntry);
		}
	}
	
	public void checkHealthNotify(boolean isLocal) {
    	// The OPOS property must be a Boolean. When it is absent or false, nothing is fired; when
    	// it is true, the health result goes out as a data event, -1 after a local check and -2
    	// otherwise.
    	if (__m_JposEntry.hasPropertyWithName("OPOS")) {
    		Boolean propValue = ((Boolean) __m_JposEntry.getPropertyValue("OPOS")).booleanValue();
    		s_Logger.debug("opos implementation: " + propValue);
    		if (propValue.booleanValue() == true) {
    			s_Logger.debug("signal opos test with health check results");
    			if(true == isLocal)
    			{
    				// fire data event with status pass
    				this.__m_EventCallbacks.fireDataEvent (new DataEvent (this.__m_EventCallbacks.getEventSource (), -1));
    			}
    			else
    			{
    				// fire data event with status fail
    				this.__m_EventCallbacks.fireDataEvent (new DataEvent (this.__m_EventCallbacks.getEventSource (), -2));
    			}
    		
    		}
    	}
	}
	
	/**
	 * Spaces are removed, and then ';' or ',' separates "key=value" items. Duration takes CLICK
	 * (10), SHORT (15), LONG (50) or a positive number divided by 10, so 250 gives 25 and 5 gives
	 * 0. Frequency takes LOW (1400), MEDIUM (2500), HIGH (4000) or any number from 0 up. Unknown
	 * keys are ignored with a warning, and an item without exactly one '=' fails.
	 */
	private byte[] parseBeepParameters(String beepParmsString) throws JposException {
		
		String parms = IngenicoUtility.removeSpaces (beepParmsString.toString ().trim ());
		String[] parmsArray = parms.split(";|,");
		int nDuration = 10;
		int nFrequency = 1400;
		for (int nNdx = 0; nNdx < parmsArray.length; nNdx++)
		{
			if (parmsArray[nNdx].length() > 0) {
				String[] tokens = parmsArray[nNdx].split ("=");
				if (tokens.length != 2) {
					String errMsg = "Beep directIO object parameter is incorrectly formatted: " + parmsArray[nNdx];
					s_Logger.error(errMsg);
					throw new JposException (JPOS_E_FAILURE, errMsg);
				}
				if (tokens[0].equalsIgnoreCase("Duration"))
				{
					if (tokens[1].equalsIgnoreCase ("CLICK"))
						nDuration = 10;
					else if (tokens[1].equalsIgnoreCase ("SHORT"))
						nDuration = 15;
					else if (tokens[1].equalsIgnoreCase ("LONG"))
						nDuration = 50;
					else {
						try {
							nDuration = Integer.parseInt (tokens[1]);
							if (nDuration <= 0) {
								String errMsg = "Duration value is invalid: " + nDuration;
								s_Logger.error(errMsg);
								throw new JposException (JPOS_E_FAILURE, errMsg);
							}
							nDuration /= 10;
						} catch (NumberFormatException e) {
							String errMsg = "Duration value is invalid: " + tokens[1];
							s_Logger.error(errMsg);
							throw new JposException (JPOS_E_FAILURE, errMsg);
						}
					}
				}
				else if (tokens[0].equalsIgnoreCase ("Frequency"))
				{
					if (tokens[1].equalsIgnoreCase ("LOW"))
						nFrequency = 1400;
					else if (tokens[1].equalsIgnoreCase ("MEDIUM"))
						nFrequency = 2500;
					else if (tokens[1].equalsIgnoreCase ("HIGH"))
						nFrequency = 4000;
					else {
						try {
							nFrequency = Integer.parseInt (tokens[1]);
							if (nFrequency < 0) {
								String errMsg = "Frequency value is invalid: " + nFrequency;
								s_Logger.error(errMsg);
								throw new JposException (JPOS_E_FAILURE, errMsg);
							}
						} catch (NumberFormatException e) {
							String errMsg = "Frequency value is invalid: " + tokens[1];
							s_Logger.error(errMsg);
							throw new JposException (JPOS_E_FAILURE, errMsg);
						}
					}
				} else {
					s_Logger.warn("Ingoring invalid parameter: " + parmsArray[nNdx]);
				}
			}
		}
		s_Logger.debug("Set beep duration to: " + nDuration);
		s_Logger.debug("Set beep frequency to: " + nFrequency);
		// Both values go out as 32-bit numbers, low byte first: "Duration=SHORT;Frequency=HIGH"
		// gives 15, 0, 0, 0, 0xA0, 0x0F, 0, 0. Empty text gives the defaults 10 and 1400.
		byte[] tone  = new byte[8];
		tone[0] = (byte) (nDuration & 0xFF);
		tone[1] = (byte) (nDuration >> 8 & 0xFF);
		tone[2] = (byte) (nDuration >> 16 & 0xFF);
		tone[3] = (byte) (nDuration >> 24 & 0xFF);
		tone[4] = (byte) (nFrequency & 0xFF);
		tone[5] = (byte) (nFrequency >> 8 & 0xFF);
		tone[6] = (byte) (nFrequency >> 16 & 0xFF);
		tone[7] = (byte) (nFrequency >> 24 & 0xFF);
		return tone;
	}
	
	/**
	 * Three shutdown steps, each in its own try so that one failure does not skip the rest: end
	 * key exchange, stop the comm daemon when the handler uses bus reset, and close the handler
	 * through the device manager.
	 */
	public void endMessageHandler() {
    	s_Logger.info("end MessageHandler: " + this.hashCode());
		try {
			KeyExchangeManager.endKeyExchange(this.__m_JposEntry,this,this.__m_MessageHandler);
		}catch(Exception s){
	    	s_Logger.warn("end key exchange error");
	    	s_Logger.warn(s.getMessage(),s);
		}catch(Throwable t){
			s_Logger.warn("end key exchange throwable: " + t);
		}
		try {
			if(this.__m_MessageHandler.getTerminalResetBus()){
				IngDeviceManager.getInstance().DeviceStopCommDaemon(this,  this.__m_JposEntry);
			}
		}catch(Exception s){
	    	s_Logger.warn("DeviceStopCommDaemon error");
	    	s_Logger.warn(s.getMessage(),s);
		}catch(Throwable t){
			s_Logger.warn("DeviceStopCommDaemon throwable: " + t);
		}
		try {
			// close the handler
			IngDeviceManager.getInstance().closeMessageHandler(this, this.__m_JposEntry);
		}catch(Exception s){
	    	s_Logger.warn("closeMessageHandler error");
	    	s_Logger.warn(s.getMessage(),s);
		}catch(Throwable t){
			s_Logger.warn("closeMessageHandler throwable: " + t);
		}
	}
	
	/**
	 * Clears the alive flag and interrupts the IO thread, then waits for it in 50 ms steps,
	 * interrupting it again whenever its interrupt status has been used up. The queue thread is
	 * stopped the same way afterwards. An interrupt of the calling thread stops that wait, and the
	 * reference is dropped either way.
	 */
	public void stopThreads() {
		try {
			s_Logger.debug ("stop Threads for: " + __m_JposEntry.getLogicalName());
			//stop thread by setting __m_bIsThreadAlive to false
			this.set__m_bIsThreadAlive(false);
			if(__m_IOThread != null && __m_IOThread.isAlive())
			{
				__m_IOThread.interrupt(); // interrupt thread as it might be sleeping
			}
			// pause50 gives up this service's lock while waiting, so a worker blocked on a
			// synchronized method of this service can still finish while close or release holds
			// the lock.
			while(__m_IOThread != null && __m_IOThread.isAlive()) {
				s_Logger.debug ("wait for io poll thread exits");
				try{
					pause50(); // the thread may wait for this service's lock, held by close or release
		            if (!__m_IOThread.isInterrupted()) {
		            	s_Logger.info ("Interrupted state has been consumed, interrupt io event gain");
		                __m_IOThread.interrupt ();
		            }
				}catch(InterruptedException je){
					break;
				}
			}
			__m_IOThread = null;
		}
		catch (Exception e) {
			s_Logger.error ("stop IO Thread error: " + e);
		}
		catch (Throwable t) {
			s_Logger.error ("stop IO Thread throwable" + t);
		}
		try {
			if(__m_QueueThread != null && __m_QueueThread.isAlive())
			{
				__m_QueueThread.interrupt(); // interrupt thread as it might be sleeping
			}
			while((__m_QueueThread != null) && (__m_QueueThread.isAlive())) {
				s_Logger.debug ("wait for queue thread exits");
				try{
					pause50();
		            if (!__m_QueueThread.isInterrupted()) {
		            	s_Logger.info ("Interrupted state has been consumed, interrupt queue thread gain");
		                __m_QueueThread.interrupt ();
		            }
				}catch(InterruptedException je){
					break;
				}
			}
			__m_QueueThread = null;
		}
		catch (Exception e) {
			s_Logger.error ("stop Queue Thread error: " + e);
		}
		catch (Throwable t) {
			s_Logger.error ("stop Queue Thread throwable" + t);
		}
	}
	
	/** Waits 50 ms, giving up this service's lock meanwhile when the caller holds it. */
	private void pause50() throws InterruptedException {
		if (Thread.holdsLock(this)) wait(50); else Thread.sleep(50);
	}

	/**
	 * Command numbers shared by the direct IO paths. ENCRYPTED_PIN (0x16) is the request
	 * waitOnButtonData uses on platform 1, and ING_DIO_SAVE_FILE (0x91, 145) and ING_DIO_SETVAR
	 * (0xA1, 161) match the save-file and set-variable DIO cases.
	 */
	public class DirectIODataCommand {
		public static final int RAWDATA = 0;
		public static final int SECURED_PROMPT = 1;
		public static final int SIGNATURE_DECODER = 2;
		public static final int CUSTOM_PROMPT = 3;
		public static final int ENCRYPTED_PIN = 0x16;
		
		public static final int ING_DIO_SAVE_FILE = 0x91;
		public static final int ING_DIO_SETVAR = 0xA1;
	}
}
