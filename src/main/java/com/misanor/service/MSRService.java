/*
 * Implements a JavaPOS magnetic stripe reader service on top of a native connector. open reads the
 * "connector" property, opens a JNIConnector, asks DeviceConfigurer for the firmware version and
 * security level, and sets property defaults. claim puts the device into decode or raw mode and
 * starts a thread that calls fireEvent and then parseData every 50 ms. Enabling the device starts
 * a ReadDataServer, which calls dataArrived with each raw buffer; parseData turns queued buffers
 * into MSRDataEvent or MSRErrorEvent objects, and fireEvent copies one event into the card
 * properties and delivers it through EventCallbacks. Calls must come in the order open, claim,
 * setDeviceEnabled(true), setDataEventEnabled(true).
 */
package com.misanor.service;

import com.misanor.cardparse.PostCardDataParse;
import com.misanor.cardparse.PrepCardDataParse;
import com.misanor.connector.JNIConnector;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.JposEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;
import jpos.util.tracing.Tracer;

public class MSRService implements MSRService113, JposConst, MSRConst, Notifier 
{
	/**
	 * Set only when open succeeds and cleared by close; almost every accessor throws JPOS_E_CLOSED
	 * while it is false.
	 */
	protected boolean opened;
	/**
	 * Also the loop condition of the polling thread started by claim, so clearing it in release or
	 * close ends parsing and event delivery after the current 50 ms tick.
	 */
	protected boolean claimed;
	/**
	 * When true, parseData stops the reader and clears deviceEnabled as soon as it queues a data
	 * event, so the application must enable the device again before the next swipe.
	 */
	protected boolean autoDisable;
	protected boolean deviceEnabled;
	/**
	 * fireEvent delivers nothing while this is false and clears it before every delivery, so the
	 * application has to set it again after each event.
	 */
	protected boolean dataEventEnabled;
	/**
	 * While true, fireEvent leaves the event queue alone; parseData keeps adding events, and they
	 * are delivered once freezing ends.
	 */
	protected boolean freezeEvents;
	protected String checkHealthResult;
	/**
	 * Holds only MSR_ERT_CARD or MSR_ERT_TRACK, because the setter rejects anything else; open
	 * sets MSR_ERT_CARD. parseData reads it to pick the error response and whether a data event is
	 * attached to the error.
	 */
	protected int errotReprotingType;
	/**
	 * Bit mask of tracks; parseData tests the MSR_TR_1 to MSR_TR_4 bits, and tracks whose bit is
	 * clear produce empty arrays and are ignored when errors are judged.
	 */
	protected int tracksToRead;
	/**
	 * Read by handleSentinel when an event is delivered, not when the data is parsed, so changing
	 * it also affects events that are already queued.
	 */
	protected boolean transmitSentinels;
	protected  byte[] track1Discretionary;
	protected  byte[] track2Discretionary;
	protected String  title;
	protected String  suffix;
	protected String  serviceCode;
	protected String  middleInitial;
	protected String  firstName;
	protected String  surname;
	protected String  expirationDate;
	protected String  accountNumber;

	/**
	 * Chooses configureDevice or enterRawOpos during claim; setDecodeData keeps parseDecodeData
	 * false whenever this is false.
	 */
	protected boolean decodeData;
	protected boolean parseDecodeData;
	/**
	 * Starts at closed, becomes idle in open, and is error while an error event is being
	 * delivered; the authentication code and dataArrived also store the raw values 11 and 12.
	 */
	protected int serviceState = JPOS_S_CLOSED;
	protected boolean deviceAuthenticated;
	/**
	 * Raw type string taken from the parser, such as "_ISO" or "AAMVA"; getCardType maps it to the
	 * names in cardTypeList, and prefireDataEvent parses names only for the ISO forms.
	 */
	protected String cardType;
	protected String cardTypeList;
	protected String cardPropertyList;
	protected String deviceVersion;

	/**
	 * Below 3 means clear parsing with no authentication support; 3 and above turns on the
	 * encrypted parse paths and the authentication methods. open can raise it to 5, and a
	 * successful authenticate or deauthenticate sets it to 4.
	 */
	protected int securityLevel;
	/**
	 * Read from the device in open when securityLevel is above 2; the single-buffer path of
	 * parseData handles only 0x30 and 0x31 and drops the data for any other value.
	 */
	protected int outputEncryptedFormat;
	protected byte[] track1Data;
	protected byte[] track2Data;
	protected byte[] track3Data;
	protected byte[] track4Data;
	protected byte[] track1EncryptedData;
	protected byte[] track2EncryptedData;
	protected byte[] track3EncryptedData;
	protected byte[] track4EncryptedData;
	protected byte[] additionalSecurityInfo;
	/**
	 * Derived from the encrypted arrays in prefireDataEvent and reset to 0 by clearCardData, never
	 * set independently.
	 */
	protected int track1EncryptedDataLength;
	protected int track2EncryptedDataLength;
	protected int track3EncryptedDataLength;  
	protected int track4EncryptedDataLength;
	/**
	 * Supplies the event source and the delivery calls; parseData needs it, so buffers can be
	 * parsed only after open has stored it.
	 */
	protected EventCallbacks eventCallbacks;
	protected JNIConnector connector;
	/**
	 * The current reader thread wrapper; each startReadDataServer(true) replaces it and
	 * startReadDataServer(false) sets it to null after stopping it.
	 */
	protected ReadDataServer server;
	protected DeviceConfigurer deviceConfigurer;
	/**
	 * Recreated for every frame parsed and set to null once its results have been copied into an
	 * event, or as soon as parsing fails.
	 */
	protected PrepCardDataParse prepCardDataParse;
	protected PostCardDataParse postCardDataParse;

	/**
	 * Connector type reported by JNIConnector after open; passed to every mode-changing
	 * DeviceConfigurer call and compared with 1 when open decides whether to raise securityLevel.
	 */
	protected int interfaceKBHID;
	protected JposEntry jposEntries;
	
	/**
	 * Has two roles. During open it first encodes the connector kind (1, -1, -2 or 0), which is
	 * passed to DeviceConfigurer. At the end of open it is overwritten with 2, 3 or 0, which
	 * selects the framing branch in parseData.
	 */
	public int flag;
	/**
	 * Events made by parseData and removed one at a time by fireEvent, oldest first. It holds both
	 * data and error events, and getDataCount counts only the data events.
	 */
	public Vector eventQueue;
	/**
	 * Raw CardData buffers from dataArrived waiting for parseData; the reader thread adds to it
	 * and the polling thread removes from it.
	 */
	public Vector dataQueue;
	public final static String serviceDescription = "JavaPOS service for " + "IDTECH MSR ";
	public final static int serviceVersion        = 1013004;
	public final static String physicalDescription = "IDTECH MSR";
	public final static String physicalName       = "IDTECH MSR";
	
	/**
	 * Only stores the configuration entry; no device access happens until open reads its
	 * "connector" property.
	 */
	public MSRService( JposEntry entry)
	{
		this.jposEntries = entry;
	}
	
	public String getCheckHealthText() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return this.checkHealthResult;
	}

	public boolean getClaimed() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return this.claimed;
	}

	public boolean getDeviceEnabled() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return this.deviceEnabled;
	}

	/**
	 * Disabling is allowed without a claim, but enabling needs one. The connector must exist in
	 * both cases, because the reader is always started or stopped through startReadDataServer.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		if (claimed == false && deviceEnabled == true)
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		
		if( connector == null)
			throw new JposException(JPOS_E_FAILURE, "Connector is not ready");
		if (deviceEnabled == true)
		{
			/* Clear the cache in the system inputstream */
			byte[] buf = new byte[1024];
			// Up to 1024 bytes are read with a 1000 timeout and thrown away, so stale input left
			// from an earlier session is not parsed as a fresh swipe.
			connector.read(buf, 1000);
			startReadDataServer(true);
		}
		else
			startReadDataServer(false);
		// Stored last, after the reader has been started or stopped.
		this.deviceEnabled = deviceEnabled;
		
	}

	public String getDeviceServiceDescription() throws JposException 
	{
		// The static description is joined to the connector's type name; this getter does not
		// check opened and reads connector directly.
		return this.serviceDescription + this.connector.getTypeName();
	}

	public int getDeviceServiceVersion() throws JposException 
	{
		return this.serviceVersion;
	}

	public boolean getFreezeEvents() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return this.freezeEvents;
	}

	public void setFreezeEvents(boolean freezeEvents) throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		this.freezeEvents = freezeEvents;
	}

	public String getPhysicalDeviceDescription() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		// Returns the firmware version string read during open; the fixed physical description is
		// used only when that string is null.
		return deviceVersion == null ? physicalDescription : deviceVersion;
	}

	public String getPhysicalDeviceName() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return physicalName;
	}

	/**
	 * Reports closed whenever opened is false, whatever serviceState still holds, so this is the
	 * only state getter that never throws.
	 */
	public int getState() throws JposException 
	{
		if (opened == false)
			return JPOS_S_CLOSED;
		else
			return serviceState;
	}

	public void deleteInstance() throws JposException 
	{
	}

	/**
	 * The service must be open and not yet claimed. The device is switched according to the
	 * current decodeData: the defaults from open call configureDevice, and a prior
	 * setDecodeData(false) calls enterRawOpos instead. If configuration fails, claimed stays false
	 * and no thread is started.
	 */
	public void claim(int timeout) throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		if (claimed == true)
			throw new JposException(JPOS_E_CLAIMED, "Server has claimed");
		if (connector == null)
			throw new JposException(JPOS_E_FAILURE, "connector is not binded");
		// exitOpos runs before either mode command, whatever decodeData holds.
		deviceConfigurer.exitOpos();
		if (getDecodeData() == true)
		{
			if (deviceConfigurer.configureDevice(interfaceKBHID) == false)
				throw new JposException(JPOS_E_FAILURE, "Fail to confgiure device!!");
		}else
		{
			if (deviceConfigurer.enterRawOpos(interfaceKBHID) == false)
				throw new JposException(JPOS_E_FAILURE, "Fail to confgiure device!!");
		}
		
		claimed = true;
		// Polling thread that delivers and parses events. It runs only while claimed is true, and
		// each tick does at most one delivery and one parse, so a backlog drains at one buffer and
		// one event per 50 ms.
		new Thread() 
	    {
			public void run() 
			{
				while (claimed == true)
				{
					try 
					{
						Thread.sleep(50);
						// fireEvent runs before parseData, so an event parsed in one tick is
						// delivered no sooner than the next tick, about 50 ms later.
						fireEvent();
						parseData();
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Returns quietly when not open. Releasing first stops the reader and the polling thread and
	 * returns the device to its resumed mode while the connector is still usable; only after that
	 * is the connector closed and dropped.
	 */
	public void close() throws JposException 
	{
		if (opened == false)
			return;
		if (claimed == true)
			release();
		if (connector != null)
		{
			connector.close();
			connector = null;
			deviceConfigurer = null;
		}
		deviceVersion = "";
		clearCardData();
		serviceState = JPOS_S_CLOSED;
		claimed = false;
		opened = false;
		// The card properties have been cleared and the connector reference dropped before the
		// garbage collector is asked to run.
		System.gc();
	}

	public void checkHealth(int level) throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		// Sets a fixed success text for every level without talking to the device.
		this.checkHealthResult = "Simple check health successful.";
	}

	public void directIO(int command, int[] data, Object object) throws JposException 
	{
	}

	/**
	 * A second open on an already open service returns without doing anything. If the firmware or
	 * security-level query fails, the connector is closed and both helpers are set to null, so a
	 * later open starts from scratch. The property defaults are set only after all device queries
	 * have succeeded.
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException 
	{
		if (opened == true)
			return;
		/* Find jpos.xml to get connector name */
		String cntorClass = (String)this.jposEntries.getPropertyValue("connector");
		if (cntorClass == null)
			throw new JposException(JPOS_E_FAILURE, "No connector class found in the jpos.xml");
		
		// ps2kb must match exactly, while the other kinds match by substring. rs232 and usbcdc are
		// checked before usbkb, so a name that holds both "rs232" and "usbkb" gets -1.
		if( cntorClass.equals("ps2kb") )
			this.flag = 1;
		else if(cntorClass.contains("rs232")|| cntorClass.contains("usbcdc"))
			this.flag = -1;
		else if(cntorClass.contains("usbkb"))
			this.flag = -2;
		else
			this.flag = 0;
		
		// An existing connector is reused; it was set to null by close or by a failed open.
		if (this.connector == null)
			this.connector = new JNIConnector();
		if (this.connector.open(cntorClass) == false)
			throw new JposException(JPOS_E_NOHARDWARE, "Fail to open connector,"+ cntorClass);
		
		if (this.deviceConfigurer == null)
			this.deviceConfigurer = new DeviceConfigurer(this.connector,flag);
		// A false result means the device gave no usable firmware reply, and open fails with
		// JPOS_E_NOHARDWARE.
		if (this.deviceConfigurer.getFmVer() == false)
		{
			this.connector.close();
			this.connector = null;
			this.deviceConfigurer = null;
			throw new JposException(JPOS_E_NOHARDWARE, "The device fail to response or no device.");
		}
		this.deviceVersion = this.deviceConfigurer.fmVerString;
		
		try 
		{
			// Pauses 300 ms between the firmware query and the next command sent to the device.
			Thread.sleep(300);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		// Fixed command frame sent with a 1000 timeout; its result is not checked, and open
		// continues either way.
		byte[] cmdOpos = {0x02,0x53,(byte)0x85,0x01,0x31,0x03,(byte)0xe7};
		this.deviceConfigurer.sendInnCmd(cmdOpos, 1000);
		
		// Failing here undoes the connector exactly as the firmware failure does.
		if (this.deviceConfigurer.getSecurityLevel() == false)
		{
			this.connector.close();
			this.connector = null;
			this.deviceConfigurer = null;
			throw new JposException(JPOS_E_NOHARDWARE, "The device fail to response or no device.");
		}
		
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		this.securityLevel = this.deviceConfigurer.securityLevel;
		this.interfaceKBHID = this.connector.getType();
		
		// A ps2kb connector or an interface type of 1, with firmware 3.2 or 3.24 and a reported
		// level above 2, makes the level 5. For example, level 3 on firmware 3.24 over ps2kb
		// becomes 5.
		if( (( this.flag == 1 ) || (this.interfaceKBHID == 1)) && ((this.deviceConfigurer.fmVersion == 3.2) || (this.deviceConfigurer.fmVersion == 3.24)) && (this.securityLevel > 2))
			this.securityLevel =5;
		
		// The connector is told the final level, including the raised value 5.
		this.connector.setEncryption(this.securityLevel);
		// The encryption type and output format are fetched only at encrypting levels; at lower
		// levels outputEncryptedFormat keeps its default of 0.
		if(( this.securityLevel > 2 ))
		{
			this.deviceConfigurer.getEncryptionType();
			this.deviceConfigurer.getOutputEncryptedFormat();
			this.outputEncryptedFormat = this.deviceConfigurer.outputEncryptedFormat;
		}
		
		// Defaults: decoding and parsing on, data events off, every track from 1 to 3, and
		// card-level error reporting.
		this.eventCallbacks = cb;
		this.eventQueue = new Vector();
		this.dataQueue = new Vector();
		this.decodeData = true;
		this.dataEventEnabled = false;
		this.errotReprotingType = MSR_ERT_CARD;
		this.tracksToRead = MSR_TR_1_2_3;
		this.freezeEvents = false;
		this.deviceEnabled = false;
		this.transmitSentinels = false;
		this.parseDecodeData = true;
		this.cardTypeList = "BANK,AAMVA";
		this.deviceAuthenticated = false;
		this.serviceState = JPOS_S_IDLE;
		this.claimed = false;
		this.opened = true;
		// Clears every card property so the getters return empty values until the first event is
		// delivered.
		this.clearCardData();
		// Chooses the parseData branch. Clear levels use framed parsing: 3 for a usbcdc connector
		// on firmware 3.2 or 3.24, otherwise 2. Encrypting levels get 0, the single-buffer branch.
		// For example, "usbcdc" at level 1 on firmware 3.24 gives 3, and the same connector at
		// level 5 gives 0.
		if (this.securityLevel < 3)
		{
			if ((cntorClass.contains("usbcdc")) && ((this.deviceConfigurer.fmVersion == 3.2) || (this.deviceConfigurer.fmVersion == 3.24)) )
				this.flag = 3;
			else
				this.flag = 2;
		}
		else 
			this.flag = 0;
	}

	/**
	 * Unlike close, release throws when the service is open but not claimed. Disabling first stops
	 * the reader, so no new buffer arrives while the queues are being cleared.
	 */
	public void release() throws JposException 
	{
		if (opened == false)
			return;
		if (claimed == false)
			throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
		if (deviceEnabled == true)
			setDeviceEnabled(false);
		if (connector != null)
		{
			// The device is resumed only when the connector still reports itself open.
			if (connector.isOpened() == true)
				deviceConfigurer.resumeDevice();
		}
		// Queued events and raw buffers are dropped without being delivered, so a swipe that was
		// not yet reported is lost.
		eventQueue.removeAllElements();
		dataQueue.removeAllElements();
		// Clearing this ends the polling thread started by claim.
		claimed = false;
	}

	public boolean getCapISO() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return true;
	}

	public boolean getCapJISOne() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return false;
	}

	public boolean getCapJISTwo() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return false;
	}

	public int getCapPowerReporting() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return JPOS_PR_NONE;
	}

	public boolean getCapTransmitSentinels() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return true;
	}

	public boolean getCapStatisticsReporting() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return false;
	}

	public boolean getCapUpdateStatistics() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return false;
	}

	public boolean getCapCompareFirmwareVersion() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return false;
	}

	public boolean getCapUpdateFirmware() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return false;
	}

	public int getCapWritableTracks() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed"); 
		return MSR_TR_NONE;
	}

	public String getCapCardAuthentication() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return "";
	}

	public int getCapDataEncryption() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		// Value read from the device by DeviceConfigurer during open.
		return deviceConfigurer.capDataEncryption;
	}

	public int getCapDeviceAuthentication() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		// Mapped from securityLevel: below 3 gives 0, exactly 3 gives 1, and 4 or 5 give 2.
		if (securityLevel < 3)
			return 0;
		if (securityLevel == 3) 
			return 1;
		else
			return 2;
	}

	public boolean getCapTrackDataMasking() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return deviceConfigurer.capTrackDataMasking;
	}

	public String getAccountNumber() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		// Null is returned as "", so after a failed name parse, which stores null, the application
		// still gets a string.
		return accountNumber == null ? "" : accountNumber;
	}

	public boolean getAutoDisable() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
			return autoDisable;
	}

	public void setAutoDisable(boolean autoDisable) throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		this.autoDisable = autoDisable;
	}

	/**
	 * Counts only data events in eventQueue; error events and raw buffers still waiting in
	 * dataQueue are not counted. For example, a queue of data, error, data gives 2.
	 */
	public int getDataCount() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		int dc = 0;
		Vector q = this.eventQueue;
		int sz = q.size();
		for (int i = 0; i < sz; i++) 
		{
			if (q.elementAt(i) instanceof MSRDataEvent) 
			{
				dc++;
			}
		}
		return dc;
	}

	public boolean getDataEventEnabled() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return dataEventEnabled;
	}

	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");	
		this.dataEventEnabled = dataEventEnabled;
	}

	public boolean getDecodeData() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return this.decodeData;
	}

	/**
	 * Asking for the value already held does nothing. Without a claim only the fields change. With
	 * a claim the device is switched to the new mode.
	 */
	public void setDecodeData(boolean dd) throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		if (this.decodeData == dd)
			return;
		// Turning decoding off also turns off parsing, because names cannot be parsed from raw
		// data.
		if (claimed == false)
		{
			this.decodeData = dd;
			if (dd == false)
				this.parseDecodeData = false;
			return;
		}
		else
		{
			boolean res = false;
			/* Clear the cache in the system inputstream */
			byte[] buf = new byte[1024];
			// Input left in the connector is read and thrown away before the mode changes, so
			// frames in the old format are not parsed under the new one.
			this.connector.read(buf, 1000);
			// The reader is stopped while the mode command runs, and the 300 ms pause keeps it
			// from taking the device's reply.
			if (this.deviceEnabled == true)
			{
				startReadDataServer(false);
				try 
				{
					Thread.sleep(300);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			if (dd == true)
			{
				if (this.decodeData == true)
					return;
				res = deviceConfigurer.enterDecodeOpos(interfaceKBHID);
				// The reader is restarted before the result is checked, so an enabled device keeps
				// reading even when the switch fails and the exception is thrown.
				if (this.deviceEnabled == true)
					startReadDataServer(true);
				if (res == false)
					throw new JposException(JPOS_E_FAILURE, "Fail to set DecodeData");
			}
			else
			{
				if (this.decodeData == false)
					return;
				res = deviceConfigurer.enterRawOpos(interfaceKBHID);
				if (this.deviceEnabled == true)
					startReadDataServer(true);
				if (res == false)
					throw new JposException(JPOS_E_FAILURE, "Fail to set DecodeData");
				this.parseDecodeData = false;
			}
			// Reached only after the device accepted the new mode; on failure decodeData keeps its
			// old value.
			this.decodeData = dd;
		}
	}

	public int getErrorReportingType() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return errotReprotingType;
	}

	public void setErrorReportingType(int errorReportingType) throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		// Only MSR_ERT_CARD and MSR_ERT_TRACK are accepted; any other value throws JPOS_E_ILLEGAL
		// and leaves the setting unchanged.
		switch (errorReportingType) 
		{
		case MSR_ERT_CARD:
			this.errotReprotingType = MSR_ERT_CARD;
			break;
		case MSR_ERT_TRACK:
			this.errotReprotingType = MSR_ERT_TRACK;
			break;
		default:
			throw new JposException(JPOS_E_ILLEGAL, "Illegal error report type: " + errorReportingType);
		}
	}

	public String getExpirationDate() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return expirationDate == null ? "" : expirationDate;
	}

	public String getFirstName() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return firstName == null ? "" : firstName;
	}

	public String getMiddleInitial() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return middleInitial == null ? "" : middleInitial;
	}

	public boolean getParseDecodeData() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return parseDecodeData;
	}
	
	public void setParseDecodeData(boolean parseDecodeData) throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		// Turning parsing on first forces decoding on, which can switch a claimed device into
		// decode mode. If that throws, parseDecodeData is not changed. Turning parsing off leaves
		// decodeData as it is.
		if (parseDecodeData == true)
			setDecodeData(true);
		this.parseDecodeData = parseDecodeData;
	}

	public String getServiceCode() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return serviceCode == null ? "" : serviceCode;
	}

	public String getSuffix() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return suffix == null ? "" : suffix;
	}

	public String getSurname() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return surname == null ? "" : surname;
	}

	public String getTitle() throws JposException 
	{
		if (opened == false)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return title == null ? "" : title;
	}

	public byte[] getTrack1Data() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		// The track getters hand back the stored array, or a new empty array when it is null, and
		// never null.
		return track1Data == null ? new byte[0] : track1Data;
	}

	public byte[] getTrack1DiscretionaryData() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track1Discretionary == null ? new byte[0] : track1Discretionary;
	}

	public byte[] getTrack2Data() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track2Data == null ? new byte[0] : track2Data;
	}

	public byte[] getTrack2DiscretionaryData() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
			return track2Discretionary == null ? new byte[0] : track2Discretionary;
	}

	public byte[] getTrack3Data() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track3Data == null ? new byte[0] : track3Data;
	}

	public int getTracksToRead() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return tracksToRead;
	}

	public void setTracksToRead(int tracksToRead) throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		// Any combination from 1 to 15 of the four track bits is accepted; 0 and values above 15
		// are rejected.
		if (tracksToRead >= 1 && tracksToRead <= 15)
			this.tracksToRead = tracksToRead;
		else
			throw new JposException(JPOS_E_ILLEGAL, "Illegal value to set tracks to read");
	}

	public int getPowerNotify() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return JPOS_PN_DISABLED;
	}

	public void setPowerNotify(int powerNotify) throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		// Only JPOS_PN_ENABLED is rejected; any other value is accepted and nothing is stored, and
		// the getter always reports JPOS_PN_DISABLED.
		if (powerNotify == JPOS_PN_ENABLED)
			throw new JposException(JPOS_E_ILLEGAL, "No capbility to report power state");
	}

	public int getPowerState() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return JPOS_PS_UNKNOWN;
	}

	public byte[] getTrack4Data() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return track4Data == null ? new byte[0] : track4Data;
	}

	public boolean getTransmitSentinels() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return transmitSentinels;
	}

	public void setTransmitSentinels(boolean transmitSentinels) 
	throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		this.transmitSentinels = transmitSentinels;
	}

	public int getEncodingMaxLength() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return 0;
	}

	public int getTracksToWrite() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return 0;
	}

	public void setTracksToWrite(int tracks) throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public byte[] getAdditionalSecurityInformation() throws JposException
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return additionalSecurityInfo == null ? new byte[0] : additionalSecurityInfo;
	}

	public byte[] getCardAuthenticationData() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return null;
	}

	public int getCardAuthenticationDataLength() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return 0;
	}

	/**
	 * Rebuilt on every call, and empty whenever parseDecodeData is false. Names are followed by a
	 * space, except ExpirationDate, which comes last. For example, with only the account number
	 * and surname filled the result is "AccountNumber Surname ". Fields reset by clearCardData
	 * hold the "" literal and are left out.
	 */
	public String getCardPropertyList() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		cardPropertyList = "";
		if (parseDecodeData == true)
		{
			if (accountNumber != "" && accountNumber != null)
				cardPropertyList += "AccountNumber ";
			if (firstName != "" && firstName != null)
				cardPropertyList += "FirstName ";
			if (middleInitial != "" && middleInitial != null)
				cardPropertyList += "MiddleInitial ";
			if (surname != "" && surname != null)
				cardPropertyList += "Surname ";
			if (title != "" && title != null)
				cardPropertyList += "Title ";
			if (suffix != "" && suffix != null)
				cardPropertyList += "Suffix ";
			if (serviceCode != "" && serviceCode != null)
				cardPropertyList += "ServiceCode ";
			if (expirationDate != "" && expirationDate != null)
				cardPropertyList += "ExpirationDate";
		}
		return cardPropertyList;
	}

	public String getCardType() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		// "AAMVA" is passed through, the two ISO forms both map to "BANK", and anything else,
		// including the "" set by clearCardData or by a failed parse, maps to "".
		if (cardType == "AAMVA")
			return "AAMVA";
		else if (cardType == "_ISO" || cardType == "_ISO/ABA")
			return "BANK";
		else 
			return "";
	}

	public String getCardTypeList() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return cardTypeList == null ? "" : cardTypeList;
	}

	public int getDataEncryptionAlgorithm() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		// Algorithm code read from the device during open; authenticateDevice and
		// deauthenticateDevice use it to choose the reply length.
		return deviceConfigurer.encryptAlgorithm;
	}

	public void setDataEncryptionAlgorithm(int encryptAlgorithm) throws JposException 
	{
		throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");
	}

	/**
	 * Requires both a claim and an enabled device. The flag it returns is set by
	 * authenticateDevice and cleared by deauthenticateDevice, and also by the first buffer to
	 * arrive at securityLevel 4.
	 */
	public boolean getDeviceAuthenticated() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		if (claimed == false)
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		if (deviceEnabled == false)
			throw new JposException(JPOS_E_ILLEGAL, "Server has not deviceEnabled");
		return deviceAuthenticated;
	}

	public int getDeviceAuthenticationProtocol() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		// 0 at clear levels and 1 at every encrypting level.
		if (securityLevel < 3)
			return 0;
		return 1;
	}

	public byte[] getTrack1EncryptedData() throws JposException
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track1EncryptedData == null ? new byte[0] : track1EncryptedData;
	}

	public int getTrack1EncryptedDataLength() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track1EncryptedDataLength;
	}

	public byte[] getTrack2EncryptedData() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track2EncryptedData == null ? new byte[0] : track2EncryptedData;
	}

	public int getTrack2EncryptedDataLength() throws JposException
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track2EncryptedDataLength;
	}

	public byte[] getTrack3EncryptedData() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track3EncryptedData == null ? new byte[0] : track3EncryptedData;
	}

	public int getTrack3EncryptedDataLength() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track3EncryptedDataLength;
	}

	public byte[] getTrack4EncryptedData() throws JposException
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track4EncryptedData == null ? new byte[0] : track4EncryptedData;
	}

	public int getTrack4EncryptedDataLength() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track4EncryptedDataLength;
	}

	public String getWriteCardType() throws JposException 
	{
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setWriteCardType(String cardType) throws JposException 
	{
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Only the event queue is cleared; raw buffers already in dataQueue are still parsed and can
	 * produce new events.
	 */
	public void clearInput() throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		eventQueue.removeAllElements();
	}

	public void resetStatistics(String statisticsBuffer) throws JposException
	{
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	public void retrieveStatistics(String[] statisticsBuffer) 
	throws JposException 
	{
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	public void updateStatistics(String statisticsBuffer) throws JposException 
	{
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException
	{
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	public void updateFirmware(String firmwareFileName) throws JposException 
	{
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	public void clearInputProperties() throws JposException
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		// Clears the card properties without touching either queue.
		clearCardData();
	}

	public void writeTracks(byte[][] data, int timeout) throws JposException
	{
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}
		
	/**
	 * Needs an open, claimed and enabled service at an encrypting level. The reader is stopped and
	 * the code waits 300 ms, so the device's answer to the reply is not taken as card data.
	 * Success sets securityLevel to 4, which makes dataArrived drop the authenticated flag when
	 * the next buffer arrives.
	 */
	public void authenticateDevice(byte[] response) throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		if (claimed == false)
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		if (deviceEnabled == false)
			throw new JposException(JPOS_E_ILLEGAL, "Server has not deviceEnabled");
		if (securityLevel < 3)
			throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");
		boolean res = false;
		this.startReadDataServer(false);
		try 
		{
			Thread.sleep(300);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		// The reply length is 14 when the algorithm is 2 and 22 for any other algorithm, and it is
		// sent with code 100.
		res = this.deviceConfigurer.sendChallengeReply(response, this.deviceConfigurer.encryptAlgorithm == 2 ? 14 : 22, 100);
		if (res == false)
		{
			// The reader is restarted on both outcomes, so a failed attempt leaves the device
			// reading as before.
			this.startReadDataServer(true);
			throw new JposException(JPOS_E_FAILURE, "AuthenticateDevice failed");
		}
		else
		{
			this.securityLevel = 4;
			this.startReadDataServer(true);
			this.deviceAuthenticated = true;
			// The raw state value 11 marks a successful authentication; dataArrived later replaces
			// it with 12.
			this.serviceState = 11;
		}
	}

	/**
	 * Same preconditions and reader pause as authenticateDevice, but it uses code 101 and clears
	 * the authenticated flag on success.
	 */
	public void deauthenticateDevice(byte[] response) throws JposException
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		if (claimed == false)
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		if (deviceEnabled == false)
			throw new JposException(JPOS_E_ILLEGAL, "Server has not deviceEnabled");
		if (securityLevel < 3)
			throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");
		boolean res = false;
		int len = 0x00;
		// Here the length is 14 for algorithm 2 and 22 for algorithm 3; any other algorithm leaves
		// it at 0.
		if (this.deviceConfigurer.encryptAlgorithm == 2)
			len = 14;
		else if (this.deviceConfigurer.encryptAlgorithm == 3)
			len = 22;
		
		this.startReadDataServer(false);
		try 
		{
			Thread.sleep(300);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		res = this.deviceConfigurer.sendChallengeReply(response, len, 101);
		if (res == false)
		{
			this.startReadDataServer(true);
			throw new JposException(JPOS_E_FAILURE, "DeauthenticateDevice failed");
		}
		else
		{
			// Success also leaves securityLevel at 4, just as authentication does.
			this.securityLevel = 4;
			this.startReadDataServer(true);
			this.deviceAuthenticated = false;
			this.serviceState = 12;
		}
	}
	
	/**
	 * Needs a claim but not an enabled device, and value must have at least one slot. An unknown
	 * name gives "". A known name can give null after a swipe whose name parse failed, because
	 * prefireDataEvent then stores null.
	 */
	public void retrieveCardProperty(String name, String[] value) 
	throws JposException 
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		if (claimed == false)
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		if ("AccountNumber".equals(name))
			value[0] = this.accountNumber;
		else if ("FirstName".equals(name))
			value[0] = this.firstName;
		else if ("MiddleInitial".equals(name))
			value[0] = this.middleInitial;
		else if ("Surname".equals(name))
			value[0] = this.surname;
		else if ("Title".equals(name))
			value[0] = this.title;
		else if ("Suffix".equals(name))
			value[0] = this.suffix;
		else if ("ServiceCode".equals(name))
			value[0] = this.serviceCode;
		else if ("ExpirationDate".equals(name))
			value[0] = this.expirationDate;
		else 
			value[0] = "";
	}

	/**
	 * Uses the same sequence as the authentication calls: stop the reader, wait 300 ms, pass the
	 * challenge array to DeviceConfigurer, then restart the reader whether the call succeeded or
	 * failed.
	 */
	public void retrieveDeviceAuthenticationData(byte[] challenge) throws JposException
	{
		if (opened == false) 
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		if (claimed == false)
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		if (deviceEnabled == false)
			throw new JposException(JPOS_E_ILLEGAL, "Server has not deviceEnabled");
		if (securityLevel < 3)
			throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");
		
		boolean res = false;
		this.startReadDataServer(false);
		try 
		{
			Thread.sleep(300);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		res = this.deviceConfigurer.retrieveDeviceAuthenticationData(challenge);
		
		if (res == false)
		{
			this.startReadDataServer(true);
			throw new JposException(JPOS_E_FAILURE, "Retrieve DeviceAuthenticationData failed");
		}
		else
			this.startReadDataServer(true);
	}

	public void retrieveDeviceAuthenticationData(byte[][] challenge) throws JposException
	{
		// Only the first row is used; an empty outer array throws ArrayIndexOutOfBoundsException.
		retrieveDeviceAuthenticationData(challenge[0]);
	}

	public void updateKey(String key, String keyName) throws JposException 
	{
		throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation");
	}

	/**
	 * Callback from ReadDataServer, which runs on the reader's thread. The buffer is queued for
	 * the polling thread instead of being parsed here.
	 */
	public void dataArrived(int len, byte[] buf) 
	{
		// At level 4 every arrival ends the authenticated state, even one that is dropped below
		// because the device is disabled, so each authentication covers a single read.
		if( this.securityLevel == 4 )
		{	
			this.deviceAuthenticated = false;
			this.serviceState = 12;
		}
		
		if (this.deviceEnabled == false)
			return; 
		// A fresh ReadDataServer is started before the length check, so reading continues even
		// when this buffer is dropped.
		this.startReadDataServer(true);
		// Buffers shorter than 10 bytes are dropped without producing any event.
		if (len < 10)
			return;
		
		this.dataQueue.add(new CardData(len, buf));
	}
	
	/**
	 * Runs on the polling thread and takes at most one CardData per call. Branch 2 and branch 3
	 * split the buffer into frames and parse each frame as clear data. Any other flag treats the
	 * whole buffer as one record and chooses clear, original or enhanced parsing from
	 * securityLevel and outputEncryptedFormat. A parse failure drops the rest of the buffer
	 * without queuing an event.
	 */
	public void parseData()
	{
		int len = 0;
		byte[] buf = null;
		if (this.dataQueue.size() == 0)
			return;
		CardData data = null;
		data = (CardData) this.dataQueue.remove(0);
		if (data == null)
			return;
	
		len = data.len;
		buf = data.buf;
		int length = len;
		boolean res = false;
		// At least 1024 bytes, so short frames are copied into a fixed-size work area and only a
		// longer buffer grows it.
		byte[] cardData = new byte[Math.max(1024, len)];
		int count = 0;
		int temp = 0;
		int i = 0;
		int flag1 = 0;
		
		// Every frame adds at least 8 to temp and count advances by temp, so the loop always ends.
		if (this.flag == 2)
		{
			/* The buffer may hold several swipes; split it into frames and parse each */
			for(count = 0; count < len; )
			{
				// The 6-byte header holds a length whose high nibble comes from offset 4 and low
				// nibble from offset 5. For example, 0x31 0x35 gives 16 + 5 = 21 and temp = 6 + 21
				// + 2 = 29. If the byte at 29 is 0x32 and its length bytes are 0x31 0x30 (16),
				// then temp = 29 + 2 + 2 + 16 + 2 = 51.
				temp = 6;
				/* emvtag + emvlen */
				i = ((byte)(byteAt(buf, count + 4) & 0x0f) << 4) + (byte)(byteAt(buf, count + 5) & 0x0f);
				temp += i;
				temp += 2;/* 0d 0a */
				// byteAt returns 0 past the end of the buffer, and 0 matches neither marker, so a
				// frame at the end of the buffer just stops growing.
				if (byteAt(buf, count + temp) == 0x32)//str2
				{
					temp += 2;
					i = ((byte)(byteAt(buf, count + temp) & 0x0f) << 4) + (byte)(byteAt(buf, count + temp + 1) & 0x0f);
					temp += 2;/* (str2) 32 + (len2) + (data) */
					temp += i;
					temp += 2;
					if (byteAt(buf, count + temp) == 0x33)//str3
					{
						temp += 2;
						i = ((byte)(byteAt(buf, count + temp) & 0x0f) << 4) + (byte)(byteAt(buf, count + temp + 1) & 0x0f);
						temp += 2;
						temp += i;
						temp += 2;
					}
				}
				else if (byteAt(buf, count + temp) == 0x33)//str3
				{
					temp += 2;
					i = ((byte)(byteAt(buf, count + temp) & 0x0f) << 4) + (byte)(byteAt(buf, count + temp + 1) & 0x0f);
					temp += 4;
					temp += i;
				}
				// A frame that would overrun the work area or the buffer ends parsing of this
				// whole buffer, so frames after a malformed one are lost.
				if (temp > cardData.length || count + temp > buf.length)
				{
					this.prepCardDataParse = null;
					return;
				}
				
				for (i = count; i < (count + temp); i++)
					cardData[i - count] = buf[i];
				length = temp;
				// A new parser is used for each frame, so track values from the previous frame
				// cannot leak into this one.
				this.prepCardDataParse = new PrepCardDataParse();
				res = this.prepCardDataParse.parseDataClear(length, cardData);
				if (res == false)
				{
					this.prepCardDataParse = null;
					return;
				}
				
				boolean[] ttr = new boolean[4];
				// Tracks whose bit is clear keep length 0 below and give empty arrays in the
				// event.
				ttr[0] = ((this.tracksToRead & MSR_TR_1) > 0);
				ttr[1] = ((this.tracksToRead & MSR_TR_2) > 0);
				ttr[2] = ((this.tracksToRead & MSR_TR_3) > 0);
				ttr[3] = ((this.tracksToRead & MSR_TR_4) > 0);
				
				boolean isDataEvent = true;
				int t1Len = 0, t2Len = 0, t3Len = 0, t4Len = 0;
				int t1eLen = 0, t2eLen = 0, t3eLen = 0, t4eLen = 0;
				int ecEx = 0, errorCodeExt_Card = 0, errorCodeExt = 0;
				int errorlocus = 2;
				
				// Only an error code of exactly 1 on a requested track turns the frame into an
				// error event; other codes still give a data event.
				if (ttr[0])
				{
					t1Len = this.prepCardDataParse.t1Len;
					t1eLen =this.prepCardDataParse.t1eLen;
					if (prepCardDataParse.t1Error == 1)
						isDataEvent = false;
				}
				if (ttr[1])
				{
					t2Len = this.prepCardDataParse.t2Len;
					t2eLen = this.prepCardDataParse.t2eLen;
					if (this.prepCardDataParse.t2Error == 1)
						isDataEvent = false;
				}
				if (ttr[2])
				{
					t3Len = this.prepCardDataParse.t3Len;
					t3eLen = this.prepCardDataParse.t3eLen;
					if (this.prepCardDataParse.t3Error == 1)
						isDataEvent = false;
				}
				if (ttr[3])
				{
					t4Len = this.prepCardDataParse.t4Len;
					t4eLen = this.prepCardDataParse.t4Len;
					if (this.prepCardDataParse.t4Error == 1)
						isDataEvent = false;
				}
				
				int addInfoLen = this.prepCardDataParse.addInfoLen;
				String storeCardType = this.prepCardDataParse.cardType;
				byte[] track1 = new byte[t1Len];
				byte[] track2 = new byte[t2Len];
				byte[] track3 = new byte[t3Len];
				byte[] track4 = new byte[t4Len];
				byte[] track1e = new byte[t1eLen];
				byte[] track2e = new byte[t2eLen];
				byte[] track3e = new byte[t3eLen];
				byte[] track4e = new byte[t4eLen];
				byte[] AddInfo = new byte[addInfoLen];

				for (int j = 0; j < t1Len; j++)
					track1[j] = this.prepCardDataParse.t1[j];
				for (int j = 0; j < t2Len; j++)
					track2[j] = this.prepCardDataParse.t2[j];
				for (int j = 0; j < t3Len; j++)
					track3[j] = this.prepCardDataParse.t3[j];
				for (int j = 0; j < t4Len; j++)
					track4[j] = this.prepCardDataParse.t4[j];
				for (int j = 0; j < t1eLen; j++)
					track1e[j] = this.prepCardDataParse.t1e[j];
				for (int j = 0; j < t2eLen; j++)
					track2e[j] = this.prepCardDataParse.t2e[j];
				for (int j = 0; j < t3eLen; j++)
					track3e[j] = this.prepCardDataParse.t3e[j];
				for (int j = 0; j < t4eLen; j++)
					track4e[j] = this.prepCardDataParse.t4e[j];
				for (int j = 0; j < addInfoLen; j++)
					AddInfo[j] = this.prepCardDataParse.additionalSecurityInfo[j];

				// Built in every case, so in track mode the same data can travel inside the error
				// event.
				MSRDataEvent mde = new MSRDataEvent(this.eventCallbacks.getEventSource(), track1, track2, track3,track4, storeCardType);
			
				// With autoDisable the reader stops here, but the loop goes on, so later frames
				// already in this buffer are still queued.
				if (isDataEvent)
				{
					this.eventQueue.add(mde);
					if (this.autoDisable)
					{
						this.startReadDataServer(false);
						this.deviceEnabled = false;
					}
					mde = null;
					this.prepCardDataParse = null;
					count += temp;
				}
				else
				{
					// The extended code packs the requested tracks' error codes, track 1 in bits 0
					// to 7, track 2 in 8 to 15 and track 3 in 16 to 23. For example, track 1 error
					// 1, track 2 ok and track 3 error 2 give 1 + (2 << 16) = 131073.
					boolean bErrTypeIsCard = false;
					if(this.errotReprotingType==MSR_ERT_CARD)
							bErrTypeIsCard = true;
					
					errorCodeExt_Card = 0;
					errorCodeExt = 0;
					errorlocus = 2;
					boolean bHaveValidTrack = false;
					
					if(ttr[0])
					{
						ecEx = prepCardDataParse.t1Error;
						errorCodeExt = ecEx;
						if(ecEx == 0)
							  bHaveValidTrack = true;
						else if(bErrTypeIsCard && (errorCodeExt_Card == 0))
							errorCodeExt_Card = ecEx;
					}
					if(ttr[1])
					{
						ecEx = prepCardDataParse.t2Error;
						if(ecEx == 0)
							bHaveValidTrack = true;
						else if(bErrTypeIsCard && (errorCodeExt_Card == 0))
							errorCodeExt_Card = ecEx;
						
						errorCodeExt |= ecEx<<8;
					}
						
					if(ttr[2])
					{
						ecEx = prepCardDataParse.t3Error;
						if(ecEx == 0)
							bHaveValidTrack = true;
						else if(bErrTypeIsCard && (errorCodeExt_Card == 0))
							errorCodeExt_Card = ecEx;
						
						errorCodeExt |= ecEx << 16;
					}
					
					// The locus is 3 when at least one requested track read cleanly and 2
					// otherwise; card mode always uses 2.
					if(bHaveValidTrack)
						errorlocus = 3;
					if(bErrTypeIsCard)
						errorlocus = 2;
					
					// Card mode reports one error with a clear response and drops the data. Track
					// mode attaches the data event, which postfireErrorEvent delivers after the
					// error when the locus is not JPOS_EL_INPUT.
					if (this.errotReprotingType == MSR_ERT_CARD)
					{
						MSRErrorEvent cee = new MSRErrorEvent(this.eventCallbacks.getEventSource(), JPOS_E_EXTENDED, errorCodeExt, JPOS_EL_INPUT, JPOS_ER_CLEAR);
						this.eventQueue.add(cee);
						mde = null;
						cee = null;
						prepCardDataParse = null;
						count += temp;
					}
					else
					{
						MSRErrorEvent tee = new MSRErrorEvent(this.eventCallbacks.getEventSource(), JPOS_E_EXTENDED, errorCodeExt, errorlocus, JPOS_ER_CONTINUEINPUT);
						tee.dataEvt = mde;
						this.eventQueue.add(tee);
						mde = null;
						tee = null;
						prepCardDataParse = null;
						count += temp;
					}
				}
			}
			// Reached once every frame has been handled; the polling thread parses the next buffer
			// on its next tick.
			this.prepCardDataParse = null;
			return;
		}
		
		// Frames here may begin with two extra bytes, which are detected by 0x0d at offset 1; the
		// header is then read two bytes later and those bytes are skipped when copying. Unlike
		// branch 2, the allowance for 0d 0a is taken back when no marker follows, and nothing is
		// added after the second track.
		if (this.flag == 3)
		{
			for(count = 0; count < len; )
			{
				if( byteAt(buf, count + 1) == 0x0d )
					flag1 = 1;
				else
					flag1 = 0;
				
				// For example, with no leading bytes, a header length of 21 and no marker at 29,
				// temp = 6 + 21 + 2 - 2 = 27.
				temp = 6;
				
				if( flag1 == 0 )
				{
					i = ((byte)(byteAt(buf, count + 4) & 0x0f) << 4) + (byte)(byteAt(buf, count + 5) & 0x0f);
					temp += i;
				}
				else
				{
					/* 02 0d + emvtag + emvlen  */
					i = ((byte)(byteAt(buf, count + 6) & 0x0f) << 4) + (byte)(byteAt(buf, count + 7) & 0x0f);
					temp += 2;
					temp += i;
				}
				
				temp += 2;/* 0d 0a */
				if (byteAt(buf, count + temp) == 0x32)//str2
				{
					temp += 2;
					i = ((byte)(byteAt(buf, count + temp) & 0x0f) << 4) + (byte)(byteAt(buf, count + temp + 1) & 0x0f);
					temp += 2;/* (str2) 32 + (len2) + (data) */
					temp += i;
					temp += 2;
					if (byteAt(buf, count + temp) == 0x33)//str3
					{
						temp += 2;
						i = ((byte)(byteAt(buf, count + temp) & 0x0f) << 4) + (byte)(byteAt(buf, count + temp + 1) & 0x0f);
						temp += 2;
						temp += i;
					}
					else
						temp -= 2;
				}
				else if (byteAt(buf, count + temp) == 0x33)//str3
				{
					temp += 2;
					i = ((byte)(byteAt(buf, count + temp) & 0x0f) << 4) + (byte)(byteAt(buf, count + temp + 1) & 0x0f);
					temp += 2;
					temp += i;
				}
				else
					temp -= 2;
				if (temp > cardData.length || count + temp > buf.length)
				{
					this.prepCardDataParse = null;
					return;
				}
		
				// For frames with the leading pair, bytes from count + 2 onward are copied to the
				// start of the work area, while the parser is still given temp as the length.
				if( flag1 == 0 )
				{
					for (i = count; i < count + temp; i++)
						cardData[i - count] = buf[i];
				}
				else
				{
					for (i = count + 2; i < count + temp; i++)
						cardData[i - count - 2] = buf[i];
				}
				
				length = temp;
				this.prepCardDataParse = new PrepCardDataParse();
				res = this.prepCardDataParse.parseDataClear(length, cardData);
				if (res == false)
				{
					this.prepCardDataParse = null;
					return;
				}
				
				
				boolean[] ttr = new boolean[4];
				ttr[0] = ((this.tracksToRead & MSR_TR_1) > 0);
				ttr[1] = ((this.tracksToRead & MSR_TR_2) > 0);
				ttr[2] = ((this.tracksToRead & MSR_TR_3) > 0);
				ttr[3] = ((this.tracksToRead & MSR_TR_4) > 0);
				boolean isDataEvent = true;
				int t1Len = 0, t2Len = 0, t3Len = 0, t4Len = 0;
				int t1eLen = 0, t2eLen = 0, t3eLen = 0, t4eLen = 0;
				int ecEx = 0, errorCodeExt_Card = 0, errorCodeExt = 0;
				int errorlocus = 2;
				
				if (ttr[0])
				{
					t1Len = this.prepCardDataParse.t1Len;
					t1eLen = this.prepCardDataParse.t1eLen;
					if (prepCardDataParse.t1Error == 1)
						isDataEvent = false;
				}
				if (ttr[1])
				{
					t2Len = this.prepCardDataParse.t2Len;
					t2eLen = this.prepCardDataParse.t2eLen;
					if (this.prepCardDataParse.t2Error == 1)
						isDataEvent = false;
				}
				
				if (ttr[2])
				{
					t3Len = this.prepCardDataParse.t3Len;
					t3eLen = this.prepCardDataParse.t3eLen;
					if (this.prepCardDataParse.t3Error == 1)
						isDataEvent = false;
				}
				
				if (ttr[3])
				{
					t4Len = this.prepCardDataParse.t4Len;
					t4eLen = this.prepCardDataParse.t4Len;
					if (this.prepCardDataParse.t4Error == 1)
						isDataEvent = false;
				}
				
				int addInfoLen = this.prepCardDataParse.addInfoLen;
				String storeCardType = this.prepCardDataParse.cardType;
				byte[] track1 = new byte[t1Len];
				byte[] track2 = new byte[t2Len];
				byte[] track3 = new byte[t3Len];
				byte[] track4 = new byte[t4Len];
				byte[] track1e = new byte[t1eLen];
				byte[] track2e = new byte[t2eLen];
				byte[] track3e = new byte[t3eLen];
				byte[] track4e = new byte[t4eLen];
				byte[] AddInfo = new byte[addInfoLen];

				for (int j = 0; j < t1Len; j++)
					track1[j] = this.prepCardDataParse.t1[j];
				for (int j = 0; j < t2Len; j++)
					track2[j] = this.prepCardDataParse.t2[j];
				for (int j = 0; j < t3Len; j++)
					track3[j] = this.prepCardDataParse.t3[j];
				for (int j = 0; j < t4Len; j++)
					track4[j] = this.prepCardDataParse.t4[j];
				for (int j = 0; j < t1eLen; j++)
					track1e[j] = this.prepCardDataParse.t1e[j];
				for (int j = 0; j < t2eLen; j++)
					track2e[j] = this.prepCardDataParse.t2e[j];
				for (int j = 0; j < t3eLen; j++)
					track3e[j] = this.prepCardDataParse.t3e[j];
				for (int j = 0; j < t4eLen; j++)
					track4e[j] = this.prepCardDataParse.t4e[j];
				for (int j = 0; j < addInfoLen; j++)
					AddInfo[j] = this.prepCardDataParse.additionalSecurityInfo[j];

				MSRDataEvent mde = new MSRDataEvent(this.eventCallbacks.getEventSource(), track1, track2, track3,track4, storeCardType);
				if (isDataEvent)
				{
					this.eventQueue.add(mde);
					if (this.autoDisable)
					{
						this.startReadDataServer(false);
						this.deviceEnabled = false;
					}
					mde = null;
					this.prepCardDataParse = null;
					count += temp;
				}
				else
				{
					boolean bErrTypeIsCard = false;
					if(this.errotReprotingType==MSR_ERT_CARD)
						bErrTypeIsCard = true;
					
					errorCodeExt_Card = 0;
					errorCodeExt = 0;
					errorlocus = 2;
					boolean bHaveValidTrack = false;
					
					if(ttr[0])
					{
						ecEx = prepCardDataParse.t1Error;
						errorCodeExt = ecEx;
						if(ecEx == 0)
							  bHaveValidTrack = true;
						else if(bErrTypeIsCard && (errorCodeExt_Card == 0))
							errorCodeExt_Card = ecEx;
					}
					if(ttr[1])
					{
						ecEx = prepCardDataParse.t2Error;
						if(ecEx == 0)
							bHaveValidTrack = true;
						else if(bErrTypeIsCard && (errorCodeExt_Card == 0))
							errorCodeExt_Card = ecEx;
						
						errorCodeExt |= ecEx<<8;
					}
						
					if(ttr[2])
					{
						ecEx = prepCardDataParse.t3Error;
						if(ecEx == 0)
							bHaveValidTrack = true;
						else if(bErrTypeIsCard && (errorCodeExt_Card == 0))
							errorCodeExt_Card = ecEx;
						
						errorCodeExt |= ecEx << 16;
					}
					
					if(bHaveValidTrack)
						errorlocus = 3;
					if(bErrTypeIsCard)
						errorlocus = 2;
					
					if (this.errotReprotingType == MSR_ERT_CARD)
					{
						MSRErrorEvent cee = new MSRErrorEvent(this.eventCallbacks.getEventSource(), JPOS_E_EXTENDED, errorCodeExt, JPOS_EL_INPUT, JPOS_ER_CLEAR);
						this.eventQueue.add(cee);
						mde = null;
						cee = null;
						prepCardDataParse = null;
						count += temp;
					}
					else
					{
						MSRErrorEvent tee = new MSRErrorEvent(this.eventCallbacks.getEventSource(), JPOS_E_EXTENDED, errorCodeExt, errorlocus, JPOS_ER_CONTINUEINPUT);
						tee.dataEvt = mde;
						this.eventQueue.add(tee);
						mde = null;
						tee = null;
						prepCardDataParse = null;
						count += temp;
					}
				}
			}
			this.prepCardDataParse = null;
			return;
		}
		
		// Single-record path, used when flag is 0 and for any other value. The length recorded by
		// dataArrived must fit in the array it arrived with.
		if (length > buf.length)
			return;
		for (i = 0; i < length; i++)
			cardData[i] = buf[i];

		this.prepCardDataParse = new PrepCardDataParse();
		
		// With an encrypting level and an output format other than 0x30 or 0x31, res stays false
		// and the buffer is dropped.
		if (this.securityLevel < 3)
			res = this.prepCardDataParse.parseDataClear(length, cardData);
		else if (this.outputEncryptedFormat == 0x30)
			res = this.prepCardDataParse.parseDataOriginal(length, cardData, deviceConfigurer.encryptAlgorithm);
		else if (this.outputEncryptedFormat == 0x31)
			res = this.prepCardDataParse.parseDataEnhanced(length, cardData, deviceConfigurer.encryptAlgorithm);
		if (res == false)
		{
			this.prepCardDataParse = null;
			return;
		}
		
		
		boolean[] ttr = new boolean[4];
		ttr[0] = ((this.tracksToRead & MSR_TR_1) > 0);
		ttr[1] = ((this.tracksToRead & MSR_TR_2) > 0);
		ttr[2] = ((this.tracksToRead & MSR_TR_3) > 0);
		ttr[3] = ((this.tracksToRead & MSR_TR_4) > 0);
		
		boolean isDataEvent = true;
		int t1Len = 0;
		int t2Len = 0;
		int t3Len = 0;
		int t4Len = 0;
		int t1eLen = 0;
		int t2eLen = 0;
		int t3eLen = 0;
		int t4eLen = 0;
		
		if (ttr[0])
		{
			t1Len = this.prepCardDataParse.t1Len;
			t1eLen =this.prepCardDataParse.t1eLen;
			if (prepCardDataParse.t1Error == 1)
				isDataEvent = false;
		}
		if (ttr[1])
		{
			t2Len = this.prepCardDataParse.t2Len;
			t2eLen = this.prepCardDataParse.t2eLen;
			if (this.prepCardDataParse.t2Error == 1)
				isDataEvent = false;
		}
		if (ttr[2])
		{
			t3Len = this.prepCardDataParse.t3Len;
			t3eLen = this.prepCardDataParse.t3eLen;
			if (this.prepCardDataParse.t3Error == 1)
				isDataEvent = false;
		}
		if (ttr[3])
		{
			t4Len = this.prepCardDataParse.t4Len;
			t4eLen = this.prepCardDataParse.t4Len;
			if (this.prepCardDataParse.t4Error == 1)
				isDataEvent = false;
		}
		
		int addInfoLen = this.prepCardDataParse.addInfoLen;
		String storeCardType = this.prepCardDataParse.cardType;
		byte[] track1 = new byte[t1Len];
		byte[] track2 = new byte[t2Len];
		byte[] track3 = new byte[t3Len];
		byte[] track4 = new byte[t4Len];
		byte[] track1e = new byte[t1eLen];
		byte[] track2e = new byte[t2eLen];
		byte[] track3e = new byte[t3eLen];
		byte[] track4e = new byte[t4eLen];
		byte[] AddInfo = new byte[addInfoLen];

		for (i = 0; i < t1Len; i++)
			track1[i] = this.prepCardDataParse.t1[i];
		for (i = 0; i < t2Len; i++)
			track2[i] = this.prepCardDataParse.t2[i];
		for (i = 0; i < t3Len; i++)
			track3[i] = this.prepCardDataParse.t3[i];
		for (i = 0; i < t4Len; i++)
			track4[i] = this.prepCardDataParse.t4[i];
		for (i = 0; i < t1eLen; i++)
			track1e[i] = this.prepCardDataParse.t1e[i];
		for (i = 0; i < t2eLen; i++)
			track2e[i] = this.prepCardDataParse.t2e[i];
		for (i = 0; i < t3eLen; i++)
			track3e[i] = this.prepCardDataParse.t3e[i];
		for (i = 0; i < t4eLen; i++)
			track4e[i] = this.prepCardDataParse.t4e[i];

		for (i = 0; i < addInfoLen; i++)
			AddInfo[i] = this.prepCardDataParse.additionalSecurityInfo[i];

		MSRDataEvent mde;
		
		// At clear levels the event carries only the clear tracks. At encrypting levels it also
		// carries the encrypted tracks and the additional security data, which prefireDataEvent
		// copies into the encrypted-data properties.
		if (this.securityLevel < 3)
			mde = new MSRDataEvent(this.eventCallbacks.getEventSource(), track1, track2, track3, track4, storeCardType);
		else
			mde = new MSRDataEvent(this.eventCallbacks.getEventSource(), track1, track2, track3,
			track4, storeCardType, track1e, track2e, track3e, track4e, AddInfo);
		
		// Unlike the framed branches, there is no loop here; one buffer gives at most one event.
		if (isDataEvent)
		{
			this.eventQueue.add(mde);
			if (this.autoDisable)
			{
				this.startReadDataServer(false);
				this.deviceEnabled = false;
			}
			mde = null;
			this.prepCardDataParse = null;
		}
		else
		{
			boolean bErrTypeIsCard = false;
			if(this.errotReprotingType==MSR_ERT_CARD)
					bErrTypeIsCard = true;
			
			int errorCodeExt_Card = 0;
			int errorCodeExt = 0;
			int ecEx = 0;
			int errorlocus = 2;
			boolean bHaveValidTrack = false;
			
			if(ttr[0])
			{
				ecEx = this.prepCardDataParse.t1Error;
				errorCodeExt = ecEx;
				if(ecEx == 0)
					    bHaveValidTrack = true;
				else if(bErrTypeIsCard && (errorCodeExt_Card == 0))
					errorCodeExt_Card = ecEx;
			}
			if(ttr[1])
			{
				ecEx = this.prepCardDataParse.t2Error;
				if(ecEx == 0)
					bHaveValidTrack = true;
				else if(bErrTypeIsCard && (errorCodeExt_Card == 0))
					errorCodeExt_Card = ecEx;
				
				errorCodeExt |= ecEx<<8;
			}
			if(ttr[2])
			{
				ecEx =prepCardDataParse.t3Error;
				if(ecEx == 0)
					bHaveValidTrack = true;
				else if(bErrTypeIsCard && (errorCodeExt_Card == 0))
					errorCodeExt_Card = ecEx;
				
				errorCodeExt |= ecEx << 16;
			}
			
			if(bHaveValidTrack)
				errorlocus = 3;
			if(bErrTypeIsCard)
				errorlocus = 2;
			
			// The error code is packed and the response chosen exactly as in the framed branches.
			if (this.errotReprotingType == MSR_ERT_CARD)
			{
				MSRErrorEvent cee = new MSRErrorEvent(this.eventCallbacks.getEventSource(), JPOS_E_EXTENDED, errorCodeExt, JPOS_EL_INPUT, JPOS_ER_CLEAR);
				this.eventQueue.add(cee);
				cee = null;
				mde = null;
				this.prepCardDataParse = null;
			}
			else
			{
				MSRErrorEvent tee = new MSRErrorEvent(this.eventCallbacks.getEventSource(), JPOS_E_EXTENDED, errorCodeExt, errorlocus, JPOS_ER_CONTINUEINPUT);
				tee.dataEvt = mde;
				this.eventQueue.add(tee);
				
				mde =null;
				tee = null;
				this.prepCardDataParse = null;
			}
		}
	}
	
	/**
	 * Returns 0 for an index outside the array, so the frame-header scans in parseData never throw
	 * even on truncated input.
	 */
	private static byte byteAt(byte[] data, int index)
	{
		return (index >= 0 && index < data.length) ? data[index] : 0;
	}
	
	/**
	 * A track shorter than 3 bytes, including an empty one, becomes null, and its getter then
	 * returns an empty array. With sentinels kept, only the last byte is removed. Otherwise the
	 * first byte and the last two are removed. For example, 10 bytes give bytes 0 to 8 with
	 * sentinels kept, or bytes 1 to 7 without.
	 */
	private byte[] handleSentinel(byte[] data) 
	{
		if (data == null)
			return null;
		if (data.length < 3)
			return null;
		int dataLen = transmitSentinels ? data.length - 1 : data.length - 3;
		byte[] temp = new byte[dataLen];
		int n = transmitSentinels ? 0 : 1;
		for (int i = 0; i < temp.length; i++)
			temp[i] = data[n++];
		return temp;
	}
	
	/**
	 * true always builds, wires and starts a new ReadDataServer and stores it in server. false
	 * stops the current one, if there is one, and unhooks it from this service and the connector.
	 */
	private void startReadDataServer(boolean value) 
	{
		if (value == true)
		{
			this.server = new ReadDataServer();
			this.server.setConnector(this.connector);
			this.server.setNotifier(this);
			this.server.startServer();
		}
		else if (this.server != null)
		{
			// closeServer is called again until the server reports that it has stopped, so no
			// callback arrives after server is set to null.
			while (this.server.isRunning() == true)
				this.server.closeServer();
			this.server.setNotifier(null);
			this.server.setConnector(null);
			this.server = null;
		}
	}
	
	/**
	 * Delivers at most one event per call, and only when events are not frozen, data events are
	 * enabled and the queue is not empty. Exceptions thrown by the application's listeners are
	 * traced and kept from reaching the polling thread, so delivery continues.
	 */
	private void fireEvent() 
	{
		JposEvent e = null;
		if (this.freezeEvents == true)
			return;
		if (this.dataEventEnabled == false)
			return;
		if (this.eventQueue.size() == 0)
			return;
		 e = (JposEvent) this.eventQueue.remove(0);
		if (e != null)
		{
			// Properties left by the previous event are cleared before any new values are copied,
			// so an error event leaves them empty.
			this.clearCardData();
			if (e instanceof MSRDataEvent) 
			{
				try 
				{
					// Data events are switched off before the listener runs, so the application
					// must enable them again for the next delivery.
					this.setDataEventEnabled(false);
					this.serviceState =  JPOS_S_IDLE;
					MSRDataEvent mde = (MSRDataEvent) e;
					if (this.prefireDataEvent(mde))
							this.eventCallbacks.fireDataEvent(mde);
				} 
				catch (Exception ex) 
				{
					Tracer.getInstance().print(ex);
				}
			} 
			else if (e instanceof MSRErrorEvent) 
			{
				try 
				{
					this.setDataEventEnabled(false);
					// The state reads as error only while the error listener runs;
					// postfireErrorEvent puts it back to idle.
					this.serviceState = JPOS_S_ERROR;
					MSRErrorEvent mee = (MSRErrorEvent) e;
					this.eventCallbacks.fireErrorEvent(mee);
					this.postfireErrorEvent(mee);
				} 
				catch (Exception ex) 
				{
					Tracer.getInstance().print(ex);
				}
			} 
			else
				try 
				{
					throw new Exception("bad event type");
				} catch (Exception e1) 
				{
					e1.printStackTrace();
				}
		}
		e = null;
	}

	/**
	 * Copies one data event into the properties: the tracks with sentinels handled, the card type
	 * and the encrypted data. The event's status is set from the stripped track lengths. Names are
	 * parsed only when parseDecodeData is on and the card type is one of the ISO forms. The result
	 * is true on every path, so the data event is always fired.
	 */
	private boolean prefireDataEvent(MSRDataEvent dee) 
	{
		this.track1Data = handleSentinel(dee.getTrack1());
		this.track2Data = handleSentinel(dee.getTrack2());
		this.track3Data = handleSentinel(dee.getTrack3());
		this.track4Data = handleSentinel(dee.getTrack4());

		this.cardType = dee.getCardType();
		this.track1EncryptedData = dee.getTrack1Encryption();
		this.track2EncryptedData = dee.getTrack2Encryption();
		this.track3EncryptedData = dee.getTrack3Encryption();
		this.track4EncryptedData = dee.getTrack4Encryption();
		this.additionalSecurityInfo = dee.getAdditionalSecurityInfo();
		int t1 = track1Data == null ? 0 : track1Data.length;
		int t2 = track2Data == null ? 0 : track2Data.length;
		int t3 = track3Data == null ? 0 : track3Data.length;
		int t4 = track4Data == null ? 0 : track4Data.length;
		track1EncryptedDataLength = track1EncryptedData == null ? 0: track1EncryptedData.length;
		track2EncryptedDataLength = track2EncryptedData == null ? 0: track2EncryptedData.length;
		track3EncryptedDataLength = track3EncryptedData == null ? 0: track3EncryptedData.length;
		track4EncryptedDataLength = track4EncryptedData == null ? 0: track4EncryptedData.length;
		// The status reflects the lengths after sentinel handling, not the raw lengths from the
		// parser.
		dee.setStatus(t1, t2, t3, t4);

		// With parsing off, the name fields keep the "" values set by clearCardData in fireEvent.
		if( this.parseDecodeData == false )
			return true;
		
		if (cardType != "_ISO" && cardType != "_ISO/ABA")
			return true;
		
		boolean res = true;
		
		// The parser gets the mask from DeviceConfigurer and the current security level.
		this.postCardDataParse = new PostCardDataParse(this.deviceConfigurer.mask, this.securityLevel);
		if (track1Data != null && t1 != 0)
			res = this.postCardDataParse.parseTrack1( track1Data );
		// Track 2 is parsed only when there is no track 1 or when track 1 parsed successfully.
		if (track2Data != null && t2 != 0 && res == true)
			res = this.postCardDataParse.parseTrack2( track2Data );
		if (res == true)
		{
			this.accountNumber = this.postCardDataParse.accountNumber;
			this.expirationDate = this.postCardDataParse.expirationDate;
			this.firstName = this.postCardDataParse.firstName;
			this.middleInitial = this.postCardDataParse.middleInitial;
			this.suffix = this.postCardDataParse.suffix;
			this.surname = this.postCardDataParse.surname;
			this.title = this.postCardDataParse.title;
			this.serviceCode = this.postCardDataParse.serviceCode;
			this.track1Discretionary = this.postCardDataParse.track1DiscretionaryData != null ? this.postCardDataParse.track1DiscretionaryData.getBytes():null;
			this.track2Discretionary = this.postCardDataParse.track2DiscretionaryData != null ? this.postCardDataParse.track2DiscretionaryData.getBytes():null;
		}
		else
		{
			// After a failed parse the card type is blanked when track 1 or track 2 was requested,
			// so getCardType returns ""; the name fields are set to null, which their getters
			// return as "".
			if (((this.tracksToRead & MSR_TR_1) > 0) || ((this.tracksToRead & MSR_TR_2) > 0))
				 this.cardType = "";
			this.accountNumber = null;
			this.expirationDate = null;
			this.firstName = null;
			this.middleInitial = null;
			this.suffix = null;
			this.surname = null;
			this.title = null;
			this.serviceCode = null;
			this.track1Discretionary = null;
			this.track2Discretionary = null;
		}
		
		this.postCardDataParse = null;
		return true;
	}

	/**
	 * The response stored in the event decides what happens after the error listener returns.
	 * Retry and clear just go back to idle. Continue-input with the JPOS_EL_INPUT locus does
	 * nothing more. Any other locus delivers the attached data event, or, when none is attached, a
	 * JPOS_E_FAILURE error with a clear response.
	 */
	private void postfireErrorEvent(MSRErrorEvent ee) 
	{
		switch (ee.getErrorResponse()) 
		{
		case JPOS_ER_RETRY:
		case JPOS_ER_CLEAR:
			this.serviceState = JPOS_S_IDLE;
			break;
		case JPOS_ER_CONTINUEINPUT:
			{
				if (ee.getErrorLocus() == JPOS_EL_INPUT)
				{
					break;
				}
				else
				{
					if (ee.dataEvt != null)
					{
						// The attached data goes through the same property copy as a normal data
						// event before it is delivered.
						this.prefireDataEvent(ee.dataEvt);
						this.eventCallbacks.fireDataEvent(ee.dataEvt);
					}
					else
					{
						MSRErrorEvent cee = new MSRErrorEvent(this, JPOS_E_FAILURE, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
						this.eventCallbacks.fireErrorEvent(cee);
					}
				}
			}
		}
		// Every path ends in idle, including after the extra event delivered above.
		this.serviceState = JPOS_S_IDLE;
	}
	
	/**
	 * Strings are reset to "" rather than null, while arrays and encrypted lengths are reset to
	 * null and 0.
	 */
	private void clearCardData() 
	{
		this.track1Data = null;
		this.track2Data = null;
		this.track3Data = null;
		this.track4Data = null;
		this.cardType = "";
		this.track1EncryptedData = null;
		this.track2EncryptedData = null;
		this.track3EncryptedData = null;
		this.track4EncryptedData = null;
		this.additionalSecurityInfo = null;
		this.track1EncryptedDataLength = 0;
		this.track2EncryptedDataLength = 0;
		this.track3EncryptedDataLength = 0;
		this.track4EncryptedDataLength = 0;
		this.firstName = "";
		this.surname = "";
		this.title = "";
		this.suffix = "";
		this.serviceCode = "";
		this.middleInitial = "";
		this.expirationDate = "";
		this.accountNumber = "";
		this.track1Discretionary = null;
		this.track2Discretionary = null;
	}

	/**
	 * Pairs a raw buffer from dataArrived with its valid length, which can be shorter than the
	 * array; the array reference is kept as given.
	 */
	class CardData
	{
		public byte[] buf;
		public int len;
		public CardData(int len, byte[] buf)
		{
			this.len = len;
			this.buf = buf;
		}
	}
}
