/*
 * Implements a JavaPOS magnetic stripe reader service that sits between the JavaPOS control and an
 * MSRConnector. open reads connector settings from the configuration entry, opens the connector
 * and sets defaults; claim pushes the sentinel and decode settings to the device, registers this
 * object as its listener and starts a polling thread; setDeviceEnabled then calls the connector's
 * enableMSR. Swipes arrive through dataArrived, which reads each selected track from the connector
 * and queues either a data event or an error event in eventQueue. The polling thread drains that
 * queue one event per tick while events are unfrozen and DataEventEnabled is true, copying data
 * into the card properties and, when parsing is on, filling the name and account fields through
 * MSRParse. Most getters and setters first require the service to be open.
 */
package com.evlalio.service;

import com.evlalio.cardparse.MSRParse;
import com.evlalio.connector.MSRConnector;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.JposEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;
import jpos.util.tracing.Tracer;

public class MSRService implements MSRService113, JposConst, MSRConst, MSREventListener {
	/**
	 * Set only at the end of a successful open and cleared by close; most members throw
	 * JPOS_E_CLOSED while it is false.
	 */
	protected boolean opened;
	/**
	 * The polling thread started by claim runs while this is true; release clears it, which ends
	 * that loop at its next check.
	 */
	protected boolean claimed; 
	protected boolean autoDisable;
	protected boolean deviceEnabled;
	protected boolean dataEventEnabled; 
	protected boolean freezeEvents;
	protected String checkHealthResult;
	/**
	 * Holds MSR_ERT_TRACK or MSR_ERT_CARD once set through setErrorReportingType; open starts it
	 * at 0, and dataArrived reads it to choose which kind of error event to queue.
	 */
	protected int errotReprotingType;
	/**
	 * Bit mask of tracks to read, with bit 0 for track 1 through bit 3 for track 4; for example
	 * 0x05 selects tracks 1 and 3.
	 */
	protected int tracksToRead;
	protected boolean transmitSentinels;
	protected byte[] track1Discretionary;
	protected byte[] track2Discretionary;
	protected String title;
	protected String suffix;
	protected String serviceCode;
	protected String middleInitial;
	protected String firstName;
	protected String surname; 
	protected String expirationDate; 
	protected String accountNumber;
	protected boolean decodeData;
	protected boolean parseDecodeData;
	/**
	 * Moves between JPOS_S_CLOSED, JPOS_S_IDLE and JPOS_S_ERROR; fireEvent sets ERROR just before
	 * firing an error event and postfireErrorEvent returns it to IDLE.
	 */
	protected int serviceState;
	protected int nCardtype = -1;
	protected String cardType;
	protected String cardTypeList; 
	protected String cardPropertyList;
	protected int encryptAlgorithm;
	/**
	 * Security level from 1 to 4 set in open; levels 3 and 4 make dataArrived build data events
	 * that also carry encrypted tracks, additional security info and authentication data.
	 */
	protected int g_nSecurityLevel;
	protected String version;
	protected byte[] track1Data; 
	protected byte[] track2Data; 
	protected byte[] track3Data; 
	protected byte[] track4Data;
	protected byte[] track1EncryptedData; 
	protected byte[] track2EncryptedData; 
	protected byte[] track3EncryptedData; 
	protected byte[] track4EncryptedData;
	protected int track1EncryptedDataLength;
	protected int track2EncryptedDataLength;
	protected int track3EncryptedDataLength;
	protected int track4EncryptedDataLength;
	protected byte[] additionalSecurityInfo; 
	protected byte[] cardAuthenticationData;
	protected int  cardAuthenticationDataLength;
	protected EventCallbacks eventCallbacks;
	protected MSRConnector connector;
	protected JposEntry jposEntries;
	/**
	 * Written by dataArrived and drained by the polling thread; Vector's methods are synchronized,
	 * so a single add and a single remove do not interleave.
	 */
	public Vector eventQueue; // pending data and error events
	
	public static final String serviceDescription = "JPOS service for Sign&Pay MSR";
	public static final int serviceVersion = 1013000;
	public static final String physicalDescription = "Sign&Pay MSR";
	public static final String physicalName = "Sign&Pay";
	
	/**
	 * Only stores the configuration entry; no device access happens until open.
	 */
	public MSRService(JposEntry entry) {
		serviceState = JPOS_S_CLOSED;
		jposEntries = entry;
	}

	public String getCheckHealthText() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return checkHealthResult;
	}

	public boolean getClaimed() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return claimed;
	}

	public boolean getDeviceEnabled() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return deviceEnabled;
	}

	/**
	 * Enabling needs the service claimed and a connector, while disabling needs only a connector.
	 * Asking for the state already held returns without touching the device. The field changes
	 * only after the connector call succeeds, so a failed enableMSR leaves DeviceEnabled false.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		if (!claimed && deviceEnabled)
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		
		if (connector == null)
			throw new JposException(JPOS_E_FAILURE, "Connector is not ready");
		
		if (deviceEnabled)
		{			
			try {
				// Pauses 100 ms before enabling; if interrupted, the trace is printed and enabling
				// carries on.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (this.deviceEnabled)
				return;
			else if (!connector.enableMSR()){
				throw new JposException(JPOS_E_FAILURE, "Set DeviceEnabled failed");
			}
		}
		else{
			if (!this.deviceEnabled)
				return;
			
			// The result of disableMSR is not checked, so the property becomes false whenever this
			// branch runs.
			connector.disableMSR();
		}
		
		this.deviceEnabled = deviceEnabled;		
	}

	/**
	 * Answers even when closed, unlike the other property getters around it.
	 */
	public String getDeviceServiceDescription() throws JposException {
		return serviceDescription;
	}

	public int getDeviceServiceVersion() throws JposException {
		return serviceVersion;
	}

	public boolean getFreezeEvents() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return freezeEvents;
	}

	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		this.freezeEvents = freezeEvents;		
	}

	public String getPhysicalDeviceDescription() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		// Returns the firmware version read in open; the fixed description is used only when that
		// version is null.
		return version == null ? physicalDescription : version;
	}

	public String getPhysicalDeviceName() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return physicalName;
	}

	/**
	 * Unlike most getters this does not throw when closed; it reports JPOS_S_CLOSED instead.
	 */
	public int getState() throws JposException {
		if (!opened)
			return JPOS_S_CLOSED;
		
		return serviceState;
	}

	public void deleteInstance() throws JposException {
	}

	/**
	 * Requires the service open, not yet claimed, and a connector. It pushes the current
	 * TransmitSentinels and DecodeData values to the device so settings made while unclaimed take
	 * effect, then replaces any earlier listener with this object before marking the service
	 * claimed.
	 */
	public void claim(int timeout) throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		if (claimed)
			throw new JposException(JPOS_E_CLAIMED, "Server has claimed");
		
		if (connector == null)
			throw new JposException(JPOS_E_FAILURE, "connector is not binded");
		
		//config sentinels and the decode data function for the session;
		connector.TransmitSentinels(1, transmitSentinels ? 1 : 0);
		
		if (getDecodeData()){
			connector.MSRDecodeData(1, 1);
		}else{
			connector.MSRDecodeData(1, 0);
		}
		
		connector.removeMSREventListener();
		// Registering this object is what lets the connector call back into dataArrived with swipe
		// results.
		connector.registerMSREventListener(this);
		
		claimed = true;
		
		//Launch the thread
		new Thread(){
			@Override
			public void run(){
				while (claimed){
				try {
				Thread.sleep(100);
				fireEvent();
			    } catch (InterruptedException e) {
				e.printStackTrace();
				}
				}
			}
		}.start();
		
	}

	/**
	 * Returns at once when not open. Releases first if claimed, which disables the device,
	 * discards queued events and stops the polling thread, then closes and drops the connector so
	 * a later open creates a new one.
	 */
	public void close() throws JposException {		
		if (!opened)
			return;
		
		if (claimed)
			release();
		
		if (connector != null)
		{
			connector.close();
			connector = null;
		}
		
		version = "";
		clearCardData();
		serviceState = JPOS_S_CLOSED;
		claimed = false;
		opened = false;
	}

	/**
	 * Only records a fixed result text; the level is not checked and the device is not queried.
	 */
	public void checkHealth(int level) throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");	
		
		checkHealthResult = "Simple check health successful.";
	}

	public void directIO(int command, int[] data, Object object) throws JposException {
	}

	/**
	 * Does nothing when already open. DeviceClass, DeviceName and SDK must all be present in the
	 * configuration entry. Every failure throws before opened is set, so the service stays closed
	 * and can be opened again. A null firmware version is treated as no device: the connector is
	 * closed and dropped.
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException {		
		if (opened)
			return;
		
		String cntorClass = (String) jposEntries.getPropertyValue("DeviceClass");
		String cntorName = (String) jposEntries.getPropertyValue("DeviceName");
		String cntorSDK = (String) jposEntries.getPropertyValue("SDK");
		
		if (cntorClass == null || cntorName == null || cntorSDK == null
				) {
			throw new JposException(JPOS_E_FAILURE,
					"No connector class found in the jpos.xml");
		}
				
		// A connector left by an earlier open that failed in connector.open is reused rather than
		// replaced.
		if (connector == null)
			connector = new MSRConnector();
		
		boolean reVal = false ;
		
		reVal = connector.open(cntorClass,cntorName,cntorSDK);
		if (!reVal) {
			throw new JposException(JPOS_E_NOHARDWARE,
					"Fail to open connector," + cntorClass + ":"
							+ cntorName);
		}
			
		//get device version info.
		version = connector.getFirmwareVersion();
		if (version == null)
		{
			connector.close();
			connector = null;
			throw new JposException(JPOS_E_NOHARDWARE, "The device fail to response or no device.");
		}
		
		// Reply bytes 0x31 through 0x34 map to levels 1 through 4; any other reply keeps the
		// default of 1.
		g_nSecurityLevel = 1;
		byte m_ResLevel = 0;
		m_ResLevel = connector.getSecurityLevel();
		if(m_ResLevel==0x31)
			g_nSecurityLevel = 1;
		if(m_ResLevel==0x32)
			g_nSecurityLevel = 2;
		if(m_ResLevel==0x33)
			g_nSecurityLevel = 3;
		if(m_ResLevel==0x34)
			g_nSecurityLevel = 4;
		
		
		//Default the data encryption algorithm;
		encryptAlgorithm = connector.DataEncryptionAlgorithm(0, 0);
		
		eventCallbacks = cb;
		
		// A new queue on each open, so events left from an earlier session are dropped.
		eventQueue = new Vector();
		// default the device
		decodeData = true; 
		dataEventEnabled = false; 
		errotReprotingType = 0; 
		// 0x07 selects tracks 1 to 3; track 4 is off by default.
		tracksToRead = 0x07;
		freezeEvents = false; 
		deviceEnabled = false;
		transmitSentinels = false; 
		// Decoding and parsing both start on, so swipes fill the account and name properties
		// unless the application turns them off.
		parseDecodeData = true; 
		cardTypeList = "BANK,AAMVA";
		serviceState = JPOS_S_IDLE;
		claimed = false;
		opened = true;
		
		//initial the strucutre;
		clearCardData();
	}

	/**
	 * Returns quietly when closed but throws when not claimed. It disables the device first if
	 * needed, unregisters the listener and discards queued events; clearing claimed last also
	 * stops the polling thread.
	 */
	public void release() throws JposException {
		if (!opened)
			return;
		
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "Service not claimed");
		
		if (deviceEnabled)
			setDeviceEnabled(false);
		
		connector.removeMSREventListener();
		eventQueue.removeAllElements();
		
		claimed = false;
	}

	/**
	 * The capability getters from here return fixed answers, except CapDataEncryption, which asks
	 * the connector.
	 */
	public boolean getCapISO() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		//all device support ISO 3 tracks
		return true;
	}

	public boolean getCapJISOne() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		//no cap to support JIS one
		return false;
	}

	public boolean getCapJISTwo() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		//no cap to support JIS two
		return false;
	}

	public int getCapPowerReporting() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		//no cap to report power state
		return JPOS_PR_NONE;
	}

	public boolean getCapTransmitSentinels() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		//support to set transmit sentinels
		return true;
	}

	public boolean getCapStatisticsReporting() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		//no cap to get statistics infomation
		return false;
	}

	public boolean getCapUpdateStatistics() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		//no cap to update the statistics
		return false;
	}

	public boolean getCapCompareFirmwareVersion() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		//no cap to compare the fw version
		return false;
	}

	public boolean getCapUpdateFirmware() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		//no cap to update device fw
		return false;
	}

	public int getCapWritableTracks() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		//no cap to write the tracks
		return 0;
	}

	public String getCapCardAuthentication() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		//no cap to autheciation
		return "";
	}

	public int getCapDataEncryption() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		// Asks the connector on each call, so it relies on the connector that open created.
		return connector.getDataEncryption();
	}

	public int getCapDeviceAuthentication() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		return 0;		
	}

	public boolean getCapTrackDataMasking() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return true;		
	}

	public String getAccountNumber() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		return accountNumber == null ? "" : accountNumber;
	}

	public boolean getAutoDisable() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return autoDisable;
	}

	public void setAutoDisable(boolean autoDisable) throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		this.autoDisable = autoDisable;
	}

	/**
	 * Counts only queued data events; error events in the queue are left out. For example a queue
	 * of data, error, data gives 2.
	 */
	public int getDataCount() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		int dc=0;
		Vector q = eventQueue;
		int sz = q.size();
		for (int i=0; i<sz; i++)
			if (q.elementAt(i) instanceof MSRDataEvent)
				dc++;
		return dc; 
	}

	public boolean getDataEventEnabled() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return dataEventEnabled;
	}

	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		this.dataEventEnabled = dataEventEnabled;
	}

	public boolean getDecodeData() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return decodeData;
	}

	/**
	 * A no-op when the value is unchanged. When unclaimed only the field changes and claim later
	 * sends it to the device; when claimed the device must answer 1 or the call throws and the
	 * property keeps its old value. Turning decoding off also turns ParseDecodeData off in both
	 * paths.
	 */
	public void setDecodeData(boolean dd) throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		if (decodeData == dd)
			return;
		
		if (!claimed){
			decodeData = dd;
			
			if (dd == false)
				parseDecodeData = false;
			
			return;
		}
		
		int res = 0;
		
		if (dd){
			if (decodeData)
				return;

			res = connector.MSRDecodeData(1, 1);

			if (res != 1)
				throw new JposException(JPOS_E_FAILURE, "Fail to set DecodeData");			
			
		}
		else{
			if (decodeData == false)
				return;
			
			res = connector.MSRDecodeData(1, 0);
			if (res != 1)
				throw new JposException(JPOS_E_FAILURE, "Fail to set DecodeData");
			
			
			//decode data is disabled, so disable the parsedecodedata as well
			parseDecodeData = false;
			
		}
		decodeData = dd;
	}

	public int getErrorReportingType() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return errotReprotingType;
	}

	/**
	 * Only MSR_ERT_TRACK and MSR_ERT_CARD are accepted; any other value throws JPOS_E_ILLEGAL and
	 * leaves the setting unchanged.
	 */
	public void setErrorReportingType(int errorReportingType) throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		switch (errorReportingType){
		case MSR_ERT_TRACK:
			errotReprotingType = MSR_ERT_TRACK;
			break;
		case MSR_ERT_CARD:
			errotReprotingType = MSR_ERT_CARD;			
			break;
		default:
			throw new JposException(JPOS_E_ILLEGAL, "Illegal error report type: " + errorReportingType);
		}
		
	}

	public String getExpirationDate() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		
		return expirationDate == null ? "" : expirationDate;
	}

	public String getFirstName() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return firstName == null ? "" : firstName;
	}

	public String getMiddleInitial() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return middleInitial == null ? "" : middleInitial;
	}

	public boolean getParseDecodeData() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return parseDecodeData;
	}

	/**
	 * Stores the value first; true then also forces DecodeData on through setDecodeData, which
	 * throws when closed and, when claimed, throws if the device refuses, leaving ParseDecodeData
	 * true while DecodeData is unchanged.
	 */
	public void setParseDecodeData(boolean parseDecodeData) throws JposException {
		this.parseDecodeData = parseDecodeData;
		
		if (parseDecodeData == true)
			setDecodeData(true);
	}

	public String getServiceCode() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return serviceCode == null ? "" : serviceCode;
	}

	public String getSuffix() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return suffix == null ? "" : suffix;
	}

	public String getSurname() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return surname == null ? "" : surname;
	}

	public String getTitle() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return title == null ? "" : title;
	}

	public byte[] getTrack1Data() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return track1Data == null ? new byte[0] : track1Data;
	}

	public byte[] getTrack1DiscretionaryData() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return track1Discretionary == null ? new byte[0] : track1Discretionary;
	}

	public byte[] getTrack2Data() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return track2Data == null ? new byte[0] : track2Data;
	}

	public byte[] getTrack2DiscretionaryData() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return track2Discretionary == null ? new byte[0] : track2Discretionary;
	}

	public byte[] getTrack3Data() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return track3Data == null ? new byte[0] : track3Data;
	}

	public int getTracksToRead() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return tracksToRead;
	}

	/**
	 * Accepts 1 to 15, one bit per track from track 1 in bit 0; 0 or anything above 0x0F throws.
	 * For example 0x0A reads tracks 2 and 4.
	 */
	public void setTracksToRead(int tracksToRead) throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		if (tracksToRead < 0x01 || tracksToRead > 0x0F)
			throw new JposException(JPOS_E_ILLEGAL, "Illegal value to set tracks to read");
		this.tracksToRead = tracksToRead;
	}

	public int getPowerNotify() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");

		
		return JPOS_PN_DISABLED;		
	}

	/**
	 * Only JPOS_PN_ENABLED is rejected; other values are accepted and ignored, and the getter
	 * always reports disabled.
	 */
	public void setPowerNotify(int powerNotify) throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		if (powerNotify == JPOS_PN_ENABLED)
			throw new JposException(JPOS_E_ILLEGAL, "No capbility to report power state");
		
	}

	public int getPowerState() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		return JPOS_PS_UNKNOWN;
	}

	public byte[] getTrack4Data() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		return track4Data == null ? new byte[0] : track4Data;
	}

	public boolean getTransmitSentinels() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		return transmitSentinels;
	}

	/**
	 * Pushes the value to the device at once, whether or not the service is claimed, and keeps it
	 * only when the device answers 1; any other answer leaves the property unchanged without an
	 * exception.
	 */
	public void setTransmitSentinels(boolean transmitSentinels) throws JposException  {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		int ts,res = -1;
		if (transmitSentinels)
			ts = 1;
		else
			ts = 0;
		
		res = connector.TransmitSentinels(1, ts);
		
		if (res == 1)
			this.transmitSentinels = transmitSentinels;
		
	}

	public int getEncodingMaxLength() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		return 0;
	}

	public int getTracksToWrite() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		return 0;
	}

	/**
	 * Writing tracks is not supported, so every value is rejected after the open check.
	 */
	public void setTracksToWrite(int tracks) throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public byte[] getAdditionalSecurityInformation() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return additionalSecurityInfo == null ? new byte[0] : additionalSecurityInfo;
	}

	public byte[] getCardAuthenticationData() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		return cardAuthenticationData == null ? new byte[0] : cardAuthenticationData;
	}

	public int getCardAuthenticationDataLength() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		
		return cardAuthenticationDataLength;
	}

	/**
	 * Rebuilds the list on each call from the parsed fields, adding the name of each non-empty one
	 * followed by a space, except ExpirationDate, which has no trailing space. For example an
	 * account number and an expiration date give "AccountNumber ExpirationDate", while an account
	 * number alone gives "AccountNumber ". When parsing is off the list is empty.
	 */
	public String getCardPropertyList() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Service closed");
		cardPropertyList = "";
		
		if(!parseDecodeData)
			return cardPropertyList;

		if (accountNumber != null && !accountNumber.equals("")) 
		{
			cardPropertyList = cardPropertyList + "AccountNumber ";
		}

		if (firstName != null && !firstName.equals("")) 
		{
			cardPropertyList = cardPropertyList + "FirstName ";
		}

		if (middleInitial != null && !middleInitial.equals("")) 
		{
			cardPropertyList = cardPropertyList + "MiddleInitial ";
		}

		if (surname != null && !surname.equals("")) 
		{
			cardPropertyList = cardPropertyList + "Surname ";
		}

		if (title != null && !title.equals("")) 
		{
			cardPropertyList = cardPropertyList + "Title ";
		}

		if (suffix != null && !suffix.equals("")) 
		{
			cardPropertyList = cardPropertyList + "Suffix ";
		}

		if (serviceCode != null && !serviceCode.equals("")) 
		{
			cardPropertyList = cardPropertyList + "ServiceCode ";
		}

		if (expirationDate != null && !expirationDate.equals("")) 
		{
			cardPropertyList = cardPropertyList + "ExpirationDate";
		}
		
		return cardPropertyList;
	}

	/**
	 * Comes from the connector on each call, not from the cardType field.
	 */
	public String getCardType() throws JposException {
		if(!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		

		return connector.getCardType();
	}

	public String getCardTypeList() throws JposException {
		if(!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return cardTypeList == null ? "" : cardTypeList;
	}

	public int getDataEncryptionAlgorithm() throws JposException {
		if(!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return encryptAlgorithm;
	}

	/**
	 * Allowed only when claimed and not enabled; an enabled device throws JPOS_E_ILLEGAL. The
	 * device reports success with 0 here, unlike the 1 expected by the decode and sentinel calls,
	 * and any other result leaves the property unchanged without an exception.
	 */
	public void setDataEncryptionAlgorithm(int encryptAlgorithm) throws JposException {
		if(!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		if(!claimed){
			throw new JposException(JPOS_E_NOTCLAIMED, "Server not claimed");
		}
		
		int res = -1;
		
		if (!deviceEnabled){
			res = connector.DataEncryptionAlgorithm(1, encryptAlgorithm);
			if (res == 0)
				this.encryptAlgorithm = encryptAlgorithm;
			return;
		}
		
		throw new JposException(JPOS_E_ILLEGAL,
				"Server has deviceEnabled");		
	}

	/**
	 * The device authentication members reject with JPOS_E_ILLEGAL without checking whether the
	 * service is open.
	 */
	public boolean getDeviceAuthenticated() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getDeviceAuthenticationProtocol() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public byte[] getTrack1EncryptedData() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return track1EncryptedData == null ? new byte[0] : track1EncryptedData;
	}

	public int getTrack1EncryptedDataLength() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track1EncryptedDataLength;
	}

	public byte[] getTrack2EncryptedData() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return track2EncryptedData == null ? new byte[0] : track2EncryptedData;
	}

	public int getTrack2EncryptedDataLength() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track2EncryptedDataLength;
	}

	public byte[] getTrack3EncryptedData() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return track3EncryptedData  == null ? new byte[0] : track3EncryptedData;
	}

	public int getTrack3EncryptedDataLength() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		return track3EncryptedDataLength;
	}

	public byte[] getTrack4EncryptedData() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		return track4EncryptedData == null ? new byte[0] : track4EncryptedData;
	}

	public int getTrack4EncryptedDataLength() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");		
		return track4EncryptedDataLength;
	}

	public String getWriteCardType() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setWriteCardType(String cardType) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}
	
	/**
	 * Drops both queued data and error events; the card properties from the last delivered event
	 * stay until clearInputProperties.
	 */
	public void clearInput() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		eventQueue.removeAllElements();
	}

	public void resetStatistics(String statisticsBuffer) throws JposException {
		// The statistics and firmware operations reject with JPOS_E_FAILURE without checking
		// whether the service is open.
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
		
	}

	public void retrieveStatistics(String[] statisticsBuffer) throws JposException  {
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
		
	}

	public void updateStatistics(String statisticsBuffer) throws JposException  {
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result)
			throws JposException {
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
		
	}

	public void updateFirmware(String firmwareFileName) throws JposException  {
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
		
	}

	public void clearInputProperties() throws JposException {
		if (!opened)
			throw new JposException(JPOS_E_CLOSED, "Server closed");
		
		clearCardData();		
	}

	public void writeTracks(byte[][] data, int timeout)
			throws JposException {
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation");
	}

	public void authenticateDevice(byte[] response) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
		
	}

	public void deauthenticateDevice(byte[] response) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
		
	}

	public void retrieveCardProperty(String name, String[] value)
			throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);		
	}

	public void retrieveDeviceAuthenticationData(byte[] challenge)
			throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);		
	}

	public void retrieveDeviceAuthenticationData(byte[][] challenge)
			throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void updateKey(String key, String keyName) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL);
	}

	//Event implements
	public void dataArrived(int len, int[] errorData) {
		// Ignores the swipe when the device is disabled or len is negative. errorData must hold at
		// least four entries, one status per track, where zero marks a good read.
		if (!deviceEnabled)
			return;
		if (len < 0)
			return;
		
		//Process the data
		int[] error_buf = new int[4];	
		for(int j = 0;j<4;j++){
			error_buf[j] = errorData[j];
		}
		
		
		// Decodes tracksToRead into one flag per track; with the default 0x07 the flags are true,
		// true, true, false.
		boolean[] ttr = new boolean[4];		
		ttr[0] = (tracksToRead & 0x01) > 0;
		ttr[1] = (tracksToRead & 0x02) > 0;
		ttr[2] = (tracksToRead & 0x04) > 0;
		ttr[3] = (tracksToRead & 0x08) > 0;
		
		boolean isDataEvent;
		isDataEvent =true;				
	
		// 1 means the track was read successfully
		byte td1 = 1;
		byte td2 = 1;
		byte td3 = 1;
		byte td4 = 1;
		
		// Each track is read into a 512-byte scratch buffer, with plain and encrypted data kept
		// apart; the connector reports the used lengths in trackLen, and trimmed copies are made
		// below.
		byte[] t1 = new byte[512];
		byte[] t2 = new byte[512];
		byte[] t3 = new byte[512];
		byte[] t4 = new byte[512];
		byte[] t1e = new byte[512];
		byte[] t2e = new byte[512];
		byte[] t3e = new byte[512];
		byte[] t4e = new byte[512];
		
		// trackLen is shared by every track, so each pair of lengths is read right after its own
		// getTrackData call, before the next track overwrites it.
		int[] trackLen = new int[2];		
		int t1Len = 0, t2Len = 0, t3Len = 0, t4Len = 0;
		int t1eLen = 0, t2eLen = 0, t3eLen = 0, t4eLen = 0;
		
		if (ttr[0]) {
			td1 = connector.getTrackData(1, t1,t1e,trackLen);
			t1Len = trackLen[0];
			t1eLen = trackLen[1];
			// Any selected track with a non-zero error code turns the whole swipe into an error
			// event; codes for unselected tracks are never checked.
			if(errorData[0] != 0)
				isDataEvent =false;	
		}

		if (ttr[1]) {
			td2 = connector.getTrackData(2, t2,t2e,trackLen);
			t2Len = trackLen[0];
			t2eLen = trackLen[1];
			if(errorData[1] != 0)
				isDataEvent =false;
		}

		if (ttr[2]) {
			td3 = connector.getTrackData(3, t3,t3e,trackLen);
			t3Len = trackLen[0];
			t3eLen = trackLen[1];
			if(errorData[2] != 0)
				isDataEvent =false;
		}

		if (ttr[3]) {
			td4 = connector.getTrackData(4, t4,t4e,trackLen);
			t4Len = trackLen[0];
			t4eLen = trackLen[1];
			if(errorData[3] != 0)
				isDataEvent =false;
		}

		// If the connector fails to return any selected track, the swipe is dropped with no event;
		// unselected tracks keep their initial 1 and never block.
		if (td1 != 1 || td2 != 1 ||td3 != 1 || td4 != 1)
			return;
		
		byte[] bAddInfo = new byte[256];
		byte[] bAuthData = new byte[256];
		int bAddInfoLen = 0, bAuthDataLen = 0;
		// Additional security info and card authentication data are fetched for every swipe; the
		// returned counts size the trimmed copies.
		bAddInfoLen = connector.getAdditionalSecurityInfo(bAddInfo);
		bAuthDataLen = connector.getCardAuthData(bAuthData);
		
		// Copies exactly the reported number of bytes, so each event carries arrays of the true
		// length; an unselected track yields an empty array.
		byte[] track1 = new byte[t1Len];
		byte[] track2 = new byte[t2Len];
		byte[] track3 = new byte[t3Len];
		byte[] track4 = new byte[t4Len];
		byte[] track1e = new byte[t1eLen];
		byte[] track2e = new byte[t2eLen];
		byte[] track3e = new byte[t3eLen];
		byte[] track4e = new byte[t4eLen];
		byte[] AddInfo = new byte[bAddInfoLen];
		byte[] AuthData = new byte[bAuthDataLen];
		int k = 0;
		
		for (k = 0; k < t1Len; k++) {
			track1[k] = t1[k];
		}
		for (k = 0; k < t2Len; k++) {
			track2[k] = t2[k];
		}
		for (k = 0; k < t3Len; k++) {
			track3[k] = t3[k];
		}
		for (k = 0; k < t4Len; k++) {
			track4[k] = t4[k];
		}
		
		for (k = 0; k < t1eLen; k++) {
			track1e[k] = t1e[k];
		}
		for (k = 0; k < t2eLen; k++) {
			track2e[k] = t2e[k];
		}
		for (k = 0; k < t3eLen; k++) {
			track3e[k] = t3e[k];
		}
		for (k = 0; k < t4eLen; k++) {
			track4e[k] = t4e[k];
		}
		
		for (k = 0; k < bAddInfoLen; k++) {
			AddInfo[k] = bAddInfo[k];
		}
		for (k = 0; k < bAuthDataLen; k++) {
			AuthData[k] = bAuthData[k];
		}
		
		MSRDataEvent mde = null;
		
		// Levels 1 and 2 carry only plain tracks, while levels 3 and 4 add encrypted tracks,
		// security info and authentication data; open always sets a level from 1 to 4, so one
		// branch runs.
		if(g_nSecurityLevel==1 || g_nSecurityLevel==2){
			mde = new MSRDataEvent(eventCallbacks.getEventSource(), track1, track2, track3, track4);
		}
		else if(g_nSecurityLevel==3 || g_nSecurityLevel==4){
			mde = new MSRDataEvent(eventCallbacks.getEventSource(), track1, track2, track3, track4, track1e, track2e, track3e, track4e, AddInfo, AuthData);
		}
		// A good swipe is queued; with AutoDisable the device is disabled straight after, so later
		// swipes are ignored until the application enables it again.
		if (isDataEvent)
		{
			// Add the MSRDataEvent to the event queue
			eventQueue.add(mde);
			
			// if autoDisable is true, then set device disabled
			try {
				if (autoDisable)
					setDeviceEnabled(false);			
			} catch (JposException e) {
				e.printStackTrace();
			}
			return;
		}
		// if data error, then report an error event
		else
		{		
			boolean bErrTypeIsCard = false;
			
			// Reading through the getter can throw only when the service is closed; the exception
			// is printed and track reporting is assumed.
			try {
				if (getErrorReportingType() == MSRConst.MSR_ERT_CARD)
					bErrTypeIsCard = true;
			} catch (JposException e2) {
				e2.printStackTrace();
			}
			
			// errorCodeExt packs the track 1, 2 and 3 codes into bytes 0, 1 and 2, while
			// errorCodeExt_Card keeps the first non-zero code in track order when card reporting
			// is on. Example: track 1 good, track 2 code 5 and track 3 code 2 give errorCodeExt
			// 0x020500 and errorCodeExt_Card 5. The track 4 code is not packed.
			int errorCodeExt_Card = 0, errorCodeExt = 0;
			int errorLocus = JposConst.JPOS_EL_INPUT;
			boolean bHaveValidTrack = false;
			
			if (ttr[0])
			{
				int ecEx = error_buf[0];
				errorCodeExt = ecEx;
				
				if (ecEx == 0)
					bHaveValidTrack = true;
				else
				{
					if (bErrTypeIsCard && errorCodeExt_Card == 0)
						errorCodeExt_Card = ecEx;
				}
			}
			
			if (ttr[1])
			{
				int ecEx = error_buf[1];
				
				if (ecEx == 0)
					bHaveValidTrack = true;
				else
				{
					if (bErrTypeIsCard && errorCodeExt_Card == 0)
						errorCodeExt_Card = ecEx;
				}
				
				errorCodeExt |= (ecEx<<8);
			}
			
			if (ttr[2])
			{
				int ecEx = error_buf[2];
				
				if (ecEx == 0)
					bHaveValidTrack = true;
				else
				{
					if (bErrTypeIsCard && errorCodeExt_Card == 0)
						errorCodeExt_Card = ecEx;
				}
				
				errorCodeExt |= (ecEx<<16);
			}
			
			if (bHaveValidTrack)
				errorLocus = JposConst.JPOS_EL_INPUT_DATA;
			
			if (bErrTypeIsCard)
				errorLocus = JposConst.JPOS_EL_INPUT;

			// Card reporting queues a single error with the first failing code, locus
			// JPOS_EL_INPUT and response CLEAR, and no data goes with it.
			if (errotReprotingType == MSR_ERT_CARD){
				MSRErrorEvent cee = new MSRErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, errorCodeExt_Card, JPOS_EL_INPUT, JPOS_ER_CLEAR);

				// Add the MSRErrorEvent to the event queue
				eventQueue.add(cee);
				return;
			}else{
				// Track reporting queues the packed codes with locus JPOS_EL_INPUT_DATA and
				// response CONTINUEINPUT, and attaches the data event built above so
				// postfireErrorEvent can still deliver the tracks after the error.
				MSRErrorEvent tee = new MSRErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, errorCodeExt, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
				tee.dataEvt = mde;

				// Add the MSRErrorEvent to the event queue
				eventQueue.add(tee);
				return;
			}
		}
	}
	
	/**
	 * Runs on the polling thread. It leaves the queue untouched while events are frozen, while
	 * DataEventEnabled is false or when the queue is empty; otherwise it removes the oldest event
	 * and fires it. DataEventEnabled is cleared before each delivery, so the application must set
	 * it true again to receive the next queued event.
	 */
	private void fireEvent()
	{
		JposEvent e = null;
		
		if (freezeEvents)
			return;
		
		if (!dataEventEnabled)
			return;
		
		if (eventQueue.size() == 0)
			return;
		
		
		e=(JposEvent)eventQueue.remove(0); // we handle one event at a time
		if (e != null)
		{
			if (e instanceof MSRDataEvent) {
				// Fire data event
				try {
					setDataEventEnabled(false);
					MSRDataEvent mde = (MSRDataEvent)e;
					if (prefireDataEvent(mde)) {
						eventCallbacks.fireDataEvent(mde.getDataEvent());					
					}
				}
				catch (Exception ex) {			
					// Exceptions raised during delivery are traced and swallowed, so the polling
					// loop keeps running.
					Tracer.getInstance().print(ex);
				}
	
			}
			else if (e instanceof MSRErrorEvent) {
				// Fire error event
				try {
					setDataEventEnabled(false);
					// The state stays ERROR while the application's error listener runs and goes
					// back to IDLE in postfireErrorEvent.
					serviceState = JPOS_S_ERROR;
					cardType = ""; // no data/cardtype on error
					
					MSRErrorEvent mee = (MSRErrorEvent)e;
					eventCallbacks.fireErrorEvent(mee);
					
					postfireErrorEvent(mee);
				}
				catch (Exception ex) {			
					Tracer.getInstance().print(ex);
				}			
			}
			
			else {
				try {
					throw new Exception("bad event type");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
			
		e = null;	
	}
	
	/**
	 * Replaces all card properties with the contents of the event, then sets the event's status
	 * from the four plain track lengths. Parsing looks only at tracks 1 and 2, and only when
	 * ParseDecodeData is on; otherwise the parsed fields keep the empty strings that clearCardData
	 * left. Always returns true.
	 */
	private boolean prefireDataEvent(MSRDataEvent dee) {
		// set card data
		int t1, t2, t3, t4;
		// Clearing first means no field from an earlier card survives when the new card lacks it.
		clearCardData();
		track1Data = dee.getTrack1();
		track2Data = dee.getTrack2();
		track3Data = dee.getTrack3();
		track4Data = dee.getTrack4();
		track1EncryptedData = dee.getTrack1Encryption();
		track2EncryptedData = dee.getTrack2Encryption();
		track3EncryptedData = dee.getTrack3Encryption();
		track4EncryptedData = dee.getTrack4Encryption();
		additionalSecurityInfo = dee.getAdditionalSecurityInfo();
		cardAuthenticationData = dee.getCardAuthenticationData();
		
		t1 = track1Data == null ? 0 : track1Data.length;
		t2 = track2Data == null ? 0 : track2Data.length;
		t3 = track3Data == null ? 0 : track3Data.length;
		t4 = track4Data == null ? 0 : track4Data.length;
		track1EncryptedDataLength = track1EncryptedData == null ? 0 : track1EncryptedData.length;
		track2EncryptedDataLength = track2EncryptedData == null ? 0 : track2EncryptedData.length;
		track3EncryptedDataLength = track3EncryptedData == null ? 0 : track3EncryptedData.length;
		track4EncryptedDataLength = track4EncryptedData == null ? 0 : track4EncryptedData.length;
		cardAuthenticationDataLength = cardAuthenticationData == null ? 0 : cardAuthenticationData.length;
		
		dee.setStatus(t1,
				t2,
				t3,
				t4);
		
		//if parsing is enabled, parse the data to card properties
		if (!parseDecodeData)
			return true;
		
		// A new parser per event, so its fields hold only what this card's tracks yield.
		MSRParse mp = new MSRParse();
		
		//parse track1 and track2, update the variables;
		if (track1Data != null && t1 != 0)
			mp.parseTrack1(track1Data);
		if (track2Data != null && t2 != 0)
			mp.parseTrack2(track2Data);
		
		accountNumber = mp.accountNumber;
		expirationDate = mp.expirationDate;
		firstName = mp.firstName;
		middleInitial = mp.middleInitial;
		suffix = mp.suffix;
		surname = mp.surname;
		title = mp.title;
		serviceCode = mp.serviceCode;
		
		// String.getBytes turns the discretionary strings into bytes with the platform default
		// charset.
		track1Discretionary = mp.track1DiscretionaryData != null ? mp.track1DiscretionaryData.getBytes() : null;
		track2Discretionary = mp.track2DiscretionaryData != null ? mp.track2DiscretionaryData.getBytes() : null;
		
		return true;
	}

	/**
	 * Runs after the application's error listener returns and acts on the response the event then
	 * holds. RETRY and CLEAR just return to IDLE. CONTINUEINPUT with locus JPOS_EL_INPUT does
	 * nothing more; with any other locus the attached data event is loaded into the properties and
	 * fired, and with none attached a CLEAR failure is fired instead.
	 */
	private void postfireErrorEvent(MSRErrorEvent ee) {
		switch (ee.getErrorResponse())
		{
		case JPOS_ER_RETRY:
		case JPOS_ER_CLEAR:
			// set no errror
			serviceState = JPOS_S_IDLE;
			break;
		case JPOS_ER_CONTINUEINPUT:
			if (ee.getErrorLocus() == JPOS_EL_INPUT)
				break;
			
			// deliver the data kept with the error event
			if (ee.dataEvt != null) {
				prefireDataEvent(ee.dataEvt);
				
				// fire the data event
				eventCallbacks.fireDataEvent(ee.dataEvt);
				break;
			}
			
			// no data to continue with, report a clear error
			MSRErrorEvent cee = new MSRErrorEvent(this, JPOS_E_FAILURE, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
			eventCallbacks.fireErrorEvent(cee);
			break;
		default:
			break;
		}
		// Every path ends in IDLE, including unknown responses.
		serviceState = JPOS_S_IDLE; // no errror
	}
	
	/**
	 * String properties become empty and track and security arrays become null; the getters turn
	 * null arrays into empty ones, so callers see empty values either way.
	 */
	private void clearCardData() {
		track1Data = null;
		track2Data = null;
		track3Data = null;
		track4Data = null;
		track1EncryptedData = null;
		track2EncryptedData = null;
		track3EncryptedData = null;
		track4EncryptedData = null; 
		track1EncryptedDataLength = 0;
		track2EncryptedDataLength = 0;
		track3EncryptedDataLength = 0;
		track4EncryptedDataLength = 0;
		firstName = "";
		surname = "";
		title = "";
		suffix = "";
		serviceCode = "";
		middleInitial = "";
		expirationDate = "";
		accountNumber = "";
		track1Discretionary = null;
		track2Discretionary = null;
		additionalSecurityInfo = null; 
	}
}
