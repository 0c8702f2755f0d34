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

/**
 * The Class BaseJposDeviceService. Base constructs for all devices
 */
public abstract class BaseJposDeviceService implements BaseService, MessageHandlerClient, UIAConst, JposConst, JposServiceInstance, JposDeviceServiceConst {
   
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
    
    protected String __m_currentDisplayForm = "";
    
    protected Thread shutdownThread = null;
    
	protected boolean __m_bSynchronizedDIO = false;
	
	private boolean bstopSaveFile = false;
	
    private ExecutorService executor = null;
    
    /**
     * A one-permit semaphore, so at most one holder at a time.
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
    
    private static final int[] __DIO_CMD_LIST = {48, 146, 145, 512, 13, 9, 106, 49, 54, 161, 166, 162, 149, 148, 18, 19,
            50, 52, 147, 239, 53, 11};
    
    /**
     * One logger is shared by every device service subclass instance.
     */
    private static Logger s_Logger = Logger.getLogger(BaseJposDeviceService.class);
    
    private static final String[][] toneProps = {{"tone1Timer", "TONE1TIMER="}, {"tone2Timer", "TONE2TIMER="},
            {"tone1Frequency", "TONE1FREQUENCY="}, {"tone2Frequency", "TONE2FREQUENCY="}};
    
    /**
     * Set flag threads started.
     * @param state threads started boolean value.    
     */
    public void set__m_bIsThreadAlive(boolean state){
    	__m_bThreadAlive = state;
    	s_Logger.info("set threads alive flag: " + state);
    }
	/**
	 * Allows a test app or calling app to re-initialize the controls to initial
	 * state.
	 */
	protected void reinitialize() throws JposException {

		s_Logger.info("reinitialize. RETAILMNT-840");

        // initialize key BaseJposDeviceService properties
        s_Logger.info("zero out deviceservice properties");
        __m_EventCallbacks = null;
        __m_MessageHandler = null;
        __m_nTerminalModel = 0;
        __m_nAppVersion = 0;
        __m_bMockupMode = false;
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
        // Setting these two Integer fields to 0 keeps them non-null. addSOPollState and
        // removeSOPollState unbox them, so a null value would throw NullPointerException.
        __m_nSOPollState = 0;
        __m_lastPollState = 0;
        __m_bytesRawData = null;
        __m_DIOCommandData = 0;
        __m_DIONumericData = null;
        __m_DIOObjectData = null;
        __m_nTotalFileSize = 0;
        m_sRawData = null;
        
        s_Logger.info("zero out Track data");
        __m_Track1DatabyteArray = null;
        __m_Track2DatabyteArray = null;
        __m_Track3DatabyteArray = null;
        
        __m_bUpdateFirmwareFlag = false; 
        __m_bTerminalActivated = false;
        // New empty vectors are made here rather than clearing the old ones. Any caller still
        // holding a vector from getPollDataVector or getDIOPollDataVector keeps the old object and
        // will not see new data.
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

		// A physical description with no "productName" entry throws NullPointerException here.
		// This method only marks "Telium" as platform 1, while the constructor also marks "Tetra".
		if (__m_sPhysicalDeviceDescription.lastIndexOf("Telium") != -1)
			__m_nPlatform = 1;

		__m_nCapPowerReporting = 0;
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

        __m_sLogicalName = logicalName;
        __m_JposEntry = entry;	
        this.__m_bOpen = false;
        __m_nState = JPOS_S_CLOSED;
        __m_nSOPollState = 0;
        __m_nDeviceServiceVersion = 1007306;

        // These null checks run after the fields are assigned. A failed check therefore leaves a
        // partly set object that is never returned to the caller.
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
		__m_nTerminal_subModel = 1;
		// Both "Telium" and "Tetra" in the product name select platform 1. Any other name keeps
		// platform 0. open() may later replace this choice with the APP value the terminal
		// reports.
		if (__m_sPhysicalDeviceDescription.lastIndexOf("Telium") != -1){
			__m_nPlatform = 1;
		}
		else if (__m_sPhysicalDeviceDescription.lastIndexOf("Tetra") != -1){
			__m_nPlatform = 1;
		}

		__m_nCapPowerReporting = 0;
		PowerNotify(0);
		PowerState(2000);
		__m_currentDisplayForm = "";
    }

	/**
	 * Reads each optional display form property. A form that is missing, empty, or "N/A" in any
	 * case is stored as null, and null means no form is shown for that event.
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
	 * Form actions run only on platform 1. A failure to show a form is logged and swallowed, so it
	 * never stops a claim or release.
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
	 * Shows the error event form on platform 1. Failures are logged with the same message as the
	 * DataEvent action.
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
     * Registers a JVM shutdown hook that calls close(), so the device is closed when the process
     * exits. Any exception from close() is ignored at that point.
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
    	// Opening an instance that is already open fails with error code 102.
    	if(getOpen()) {
    		s_Logger.warn("Device already open");
    		throw new JposException(102, "Device already open");
    	}
    	
        this.__m_EventCallbacks = eventCallbacks;
    	s_Logger.info("JPOS Version: " + Version.getVersionString());

        try
        {
            // The message handler must already be set before open() is called; this method never
            // creates it. Any non-JPOS exception from the terminal is wrapped as JPOS_E_FAILURE.
            __m_MessageHandler.open();  
            
            __m_sTerminalInfo = __m_MessageHandler.getDeviceInfo();
            __m_nTerminalModel = __m_MessageHandler.getTerminalModel();
            __m_nAppVersion = __m_MessageHandler.getAppVer();
            __m_bOnGuardEnabled = __m_MessageHandler.onGuardEnabled();
            __m_bCodeMacEnabled = __m_MessageHandler.codeMacEnabled();
            __m_bCodeSignEnabled = __m_MessageHandler.codeSignEnabled();
            __m_bMockupMode = __m_MessageHandler.getMockUpModel();
            __m_nLevel = 0;
            
            SortedMap m_sortMap = __m_MessageHandler.getDeviceInfoMap();
            // "UIA" selects platform 1 with sub model 1. "UPP" selects platform 1 with sub model
            // 2. Any other APP value keeps the current platform and sets sub model 2. If no APP
            // key is present, the values from the constructor stay in place.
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
        
        // Action forms are read only after the platform is known, because every form action checks
        // __m_nPlatform.
        getAllActionForms();
	    
        if (__m_JposEntry.hasPropertyWithName("mac")){
            // The "mac" property must hold a Boolean. A String value throws ClassCastException. A
            // false value leaves __m_bMacEnabled as it was.
            Boolean needMacKey = (Boolean) __m_JposEntry.getPropertyValue("mac");
            if (needMacKey.booleanValue() ==  true)
                __m_bMacEnabled = true;
        }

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
        
        // This reads the OnGuard flag from the handler a second time, after the config properties
        // have been handled.
        __m_bOnGuardEnabled = __m_MessageHandler.onGuardEnabled();

        if (s_Logger.isInfoEnabled()){
            s_Logger.info(Version.getVersionString());
            s_Logger.info("UIA version: " + __m_nAppVersion);
            s_Logger.info(__m_sTerminalInfo == null ? "Terminal info is null" : __m_sTerminalInfo);
            s_Logger.info("Ingenico: " + __m_nTerminalModel);
            
            s_Logger.info(__m_bCodeMacEnabled ?  "Code Mac On." : "Code Mac Off");
            s_Logger.info(__m_bCodeSignEnabled ? "Code Sign On." : "Code Sign Off");
            s_Logger.info(__m_bOnGuardEnabled  ? "OnGuard enabled" : "OnGuard disabled");
            StringBuffer buffer = new StringBuffer();
            buffer.append('\n');
            // Every JposEntry property is logged at info level, including any key material the
            // entry holds.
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
       // The terminal is always marked as not activated at the end of open. __m_bOpen is never set
       // here.
       setTerminalActivated(false);
    }

    /**
     * set SO poll state machine
     */
    protected void setSOPollState(int state){
    	s_Logger.debug("set poll state " + state);
    	__m_nSOPollState = Integer.valueOf(state) ;
    }
    
    /**
     * Sets the bits in state using OR. For example, a state of 0b0101 plus 0b0010 gives 0b0111.
     * The check skips the write when all those bits are already set.
     */
    protected void addSOPollState(int state){
    	s_Logger.debug("add poll state " + state);
    	if((__m_nSOPollState & state) != state)
    		__m_nSOPollState = __m_nSOPollState | state;
    }
    
    /**
     * Clears the bits in state, but only when all of them are already set. In that case XOR works
     * as a clear. For example, 0b0111 minus 0b0010 gives 0b0101. If only some bits are set,
     * nothing changes.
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
   




}
