/*
 * Runs a JavaPOS magnetic stripe reader service for a card terminal reached through a shared
 * message handler, delivering swiped track data, EMV and chip card status, script output and
 * errors to the application as JavaPOS events. open reads reader and power-reporting settings from
 * the JposEntry, claim starts two worker threads on this one Runnable, and setDeviceEnabled starts
 * or stops the terminal readers and sets bits in a shared poll state. release and close turn
 * readers off, stop the threads and drop the claim. The IO thread polls the device according to
 * the poll-state bits and queues events or parse results, while the queue thread fires them one
 * per loop pass, turning MSRParsingParam results into track buffers, parsed fields and a
 * length-packed data event status. After reporting the device offline, the IO thread blocks on
 * m_oEventMonitor until a disable or a power-online status change notifies it.
 */
package com.alnolix.jpos.services.telium;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoMSRService113;
import com.alnolix.jpos.IngenicoConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.Version;
import com.alnolix.jpos.services.BaseMSRService;
import com.alnolix.jpos.services.KeyExchangeManager;
import com.alnolix.util.IngenicoUtility;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * A single Runnable serves both worker threads started in claim; run() tells them apart by
 * comparing Thread.currentThread() with __m_QueueThread and __m_IOThread, and each field is
 * assigned before its thread is started.
 */
public class MSRService
extends BaseMSRService
implements IngenicoMSRService113, Runnable
{
	/**
	 * Health-check dialog, created on the first interactive checkHealth and reused afterwards; the
	 * queue thread hides it when it fires an event while __m_nLevel is 0.
	 */
	MsrHealthCheck m_scd = null;
	
	/**
	 * Read from the Boolean FireReaderSourceEvent property in open; when true, every full card
	 * data event is followed 500 ms later by a direct IO event 66 that carries the reader source.
	 */
	private boolean __m_bReaderSourceEvent = false;
	/**
	 * Data encryption algorithm code, set in claim from the device app variable, or 0 when that
	 * lookup or its number conversion fails; the value 3 switches vParseTrack3 to the split-record
	 * path.
	 */
	int m_iencryption = 0;
	/**
	 * When true, a finished read, a chip card going back to plain card reading or a removed EMV
	 * card disables the device instead of restarting the readers.
	 */
	private boolean m_bAutodisablet;
	/**
	 * Text of the last subcommand 1 EMV message; pollEMVData queues an event only when a new
	 * message differs from it, and isEmvCardRemoved inspects it. It is reset to empty when EMV
	 * polling starts, after a card removal and on every disable.
	 */
	private String m_EMVStatusString;
	/**
	 * Last synchronous chip card status from pollSCCStatus (20, 21 or 22). It is set to 21 when
	 * reader source 5 is seen, so that a first poll reporting 20 counts as a change and returns
	 * the service to card polling.
	 */
	private int m_ChipCardStatus = 20;
	/**
	 * Decoded packet strings of one pollEMVData call; cleared at its start and joined into one
	 * EMVMessage once the last packet arrives.
	 */
	private Vector<String> m_EMVDataVector = new Vector<String>();

    /**
     * Milliseconds each worker thread sleeps per loop pass; lowered to 250 when EMV polling begins
     * and reset to 350 at the end of every successful enable or disable.
     */
    private int poll_rate = 350;
    private static Logger s_Logger = Logger.getLogger(MSRService.class);
    /**
     * Readers that stay on while the device is disabled: bit 1 MSR, bit 2 RFID, bit 4 EMV, parsed
     * in claim from AlwaysEnableReader. release clears it when the device is enabled, so the
     * disable done there does not restart those readers.
     */
    private byte m_alwaysEnabledReaderMask = 0;
    /**
     * The IO thread waits on this monitor after reporting the device offline;
     * setDeviceEnabled(false) and postStatusChanged with power online notify it.
     */
    private Object m_oEventMonitor;

	/**
	 * Short identity string used in the debug and info logs written at open and release.
	 */
	@Override
	public String toString()
	{
		StringBuffer retVal = new StringBuffer();
		
		retVal.append("\nHash code: ");
		retVal.append(this.hashCode());
		retVal.append("\nDevice Service Description: ");
		retVal.append(this.__m_sDeviceServiceDescription);
		retVal.append("\nDevice Service Version: ");
		retVal.append(this.__m_nDeviceServiceVersion);
		
		return retVal.toString();
	}
    /**
     * Only sets fields; no message handler is attached until open.
     */
    public MSRService(String p_sLogicalServiceName, JposEntry p_JposEntry)
		throws JposException
	{
		super(p_sLogicalServiceName, p_JposEntry);
		super.__m_nDeviceServiceVersion = Version.getServiceVersionMajorMinorRelease();
		m_oEventMonitor = new Object();
		this.__m_bReaderSourceEvent = false;
		this.m_bAutodisablet = false;
		this.m_scd = null;
		this.m_EMVStatusString = "";
	}
    /**
     * Attaches the message handler before super.open and, if super.open throws, closes it again
     * and clears the field before rethrowing. The rest reads reader flags and power reporting from
     * the JposEntry; each property value is cast directly, so a value of another type fails with
     * ClassCastException. Ends with TracksToRead 7, poll state 1 and, when the handler reports a
     * terminal reset bus, the comm daemon started.
     */
    @Override
    public synchronized void open(String logicalName, EventCallbacks cb)
		throws JposException
	{
		s_Logger.info("Start to open device: " + logicalName);
		
		super.__m_MessageHandler = IngDeviceManager.getInstance().getMessageHandler(this, super.__m_JposEntry);

		try
		{
			super.open(logicalName, cb);
		}
		catch (JposException theException)
		{
			IngDeviceManager.getInstance().closeMessageHandler(this, super.__m_JposEntry);
			super.__m_MessageHandler = null;
			throw theException;
		}

		// The MSR reader defaults to on (1); any msr property value replaces it.
		super.__m_nMsr = 1;
		
        if (super.__m_JposEntry.hasPropertyWithName("msr"))
        {
        	super.__m_nMsr = ((Integer)super.__m_JposEntry.getPropertyValue("msr")).intValue();
            s_Logger.info("Configuration file has property msr set to " + super.__m_nMsr);
        }
		
		super.__m_nRfid = 0;
		
		// RFID becomes 1 only when the rfid property equals 1; cpem is consulted only when no rfid
		// property exists, so rfid=0 with cpem=1 leaves RFID off.
		if (super.__m_JposEntry.hasPropertyWithName("rfid"))
		{
			int rfidValue = ((Integer)super.__m_JposEntry.getPropertyValue("rfid")).intValue();
            s_Logger.info("Configuration file has property rfid with value " + rfidValue);
			if (rfidValue == 1)
			{
				super.__m_nRfid = 1;
	            s_Logger.info("Configuration file has property rfid value set to " + super.__m_nRfid);
			}
		}
		else if (super.__m_JposEntry.hasPropertyWithName("cpem"))
		{
			int cpemValue = ((Integer)super.__m_JposEntry.getPropertyValue("cpem")).intValue();
            s_Logger.info("Configuration file has property cpem with value " + cpemValue);
			if (cpemValue == 1)
			{
				super.__m_nRfid = 1;
	            s_Logger.info("Configuration file has property cpem value set to " + super.__m_nRfid);
			}
		}
		
		super.__m_nEmv = 0;
		
		// chipcard takes precedence over emv; with neither property EMV stays 0.
		if (super.__m_JposEntry.hasPropertyWithName("chipcard"))
		{
			super.__m_nEmv = ((Integer)super.__m_JposEntry.getPropertyValue("chipcard")).intValue();
			s_Logger.info("Configuration file has property chipcard set to " + super.__m_nEmv);
		}
		else if (super.__m_JposEntry.hasPropertyWithName("emv"))
		{
			super.__m_nEmv = ((Integer)super.__m_JposEntry.getPropertyValue("emv")).intValue();
			s_Logger.info("Configuration file has property emv set to " + super.__m_nEmv);
		}
		
		if (super.__m_JposEntry.hasPropertyWithName("FireReaderSourceEvent"))
		{
			this.__m_bReaderSourceEvent = ((Boolean) super.__m_JposEntry.getPropertyValue("FireReaderSourceEvent")).booleanValue();
			s_Logger.info("Configuration file has property FireReaderEvent value set to " + this.__m_bReaderSourceEvent);			
		}
		else {
			this.__m_bReaderSourceEvent = false;
		}
		
		super.__m_nCapPowerReporting = 0;		
		
        if(super.__m_JposEntry.hasPropertyWithName("EnablePowerReporting"))
        {
        	super.__m_nCapPowerReporting = ((Integer)super.__m_JposEntry.getPropertyValue("EnablePowerReporting")).intValue();
            s_Logger.info("Configuration file has property EnablePowerReporting value set to " + super.__m_nCapPowerReporting);
            
            // A configured value of 1 is rewritten to 10 both in the field and in the JposEntry
            // itself; any other value is kept as given.
            if(super.__m_nCapPowerReporting == 1) {
            	super.__m_JposEntry.addProperty("EnablePowerReporting", new Integer(10));
            	s_Logger.debug("Overwrite the power status report capability to use level 10");
            	super.__m_nCapPowerReporting = 10;        	
            }        	
        }		

		// 7 sets bits 1, 2 and 4, so tracks 1, 2 and 3 are all read until setTracksToRead changes
		// it.
		super.__m_nTracksToRead = 7;
		super.__m_bTransmitSentinels = false;

		if (s_Logger.isDebugEnabled())
		{
			s_Logger.debug(super.__m_sDeviceServiceDescription);
			s_Logger.debug(super.__m_sPhysicalDeviceName);
			s_Logger.debug(super.__m_sPhysicalDeviceDescription);
		}
		
		this.m_EMVStatusString = "";
		this.setOpenedStatus(true);
		
		if (s_Logger.isDebugEnabled())
		{
			s_Logger.debug(this.toString());
		}

		// Poll state 1 carries none of the bits (2, 4, 0x10, 0x40, 0x80, 0x100, 0x200) that run()
		// tests, so no device polling happens until readers are started.
		this.setSOPollState(1);
		this.m_bAutodisablet = false;

		if(super.__m_MessageHandler.getTerminalResetBus())
		{
			IngDeviceManager.getInstance().DeviceStartCommDaemon(this, super.__m_JposEntry);
		}
	}
    
    /**
     * Intersects the always-on readers from claim with the readers enabled in configuration.
     * Example: AlwaysEnableReader "msr,emv" gives mask 5; with msr=1 and no rfid, cpem, chipcard
     * or emv property getReaderMask yields 1, so the result is 1. Calling getReaderMask here also
     * refreshes __m_nMsr, __m_nRfid and __m_nEmv from configuration.
     */
    private byte getAlwaysEnableReaderMask() {
    	byte retVal;
    	retVal = (byte)(this.m_alwaysEnabledReaderMask & this.getReaderMask(true));
    	if(retVal != 0) {
    		s_Logger.warn("Configuration has always enabled reader for: " + retVal);
    	}
    	return retVal;
    }
    /**
     * After super.claim, starts any always-on readers at once, starts the two worker threads if
     * they are not running, then reads the encryption algorithm. If starting readers or threads
     * fails, the claimed flag is cleared and a JposException is thrown; the encryption step never
     * fails the claim.
     */
    @Override
    public synchronized void claim(int timeout) throws JposException
	{
        super.claim(timeout);
        try
        {
    		if(super.__m_JposEntry.hasPropertyWithName("AlwaysEnableReader")) {
    			// Reset before parsing so a second claim does not keep bits from an earlier
    			// AlwaysEnableReader value.
    			this.m_alwaysEnabledReaderMask = 0;
    			String readerString = (String)super.__m_JposEntry.getPropertyValue("AlwaysEnableReader");
    			// Matching is by case-insensitive substring, so "MSR,EMV" and "msr emv" both yield
    			// mask 5.
    			if(readerString.toLowerCase().contains("msr")) {
    				this.m_alwaysEnabledReaderMask |= 1;
    			}
    			if(readerString.toLowerCase().contains("rfid")) {
    				this.m_alwaysEnabledReaderMask |= 2;
    			}
    			if(readerString.toLowerCase().contains("emv")) {
    				this.m_alwaysEnabledReaderMask |= 4;
    			}
    			
    			// Starts those readers while DeviceEnabled stays false; a mask of 0 returns
    			// without contacting the device. A non-zero mask also adds poll bit 2, so the IO
    			// thread waits for card data as soon as it runs.
    			this.setDeviceEnabled(this.getAlwaysEnableReaderMask());
    		}
		
        	// Both threads run this same object; the queue thread fires events and the IO thread
        	// polls the device.
        	if (!this.is__m_bThreadAlive())
    		{
    			this.__m_QueueThread = new Thread(this, "TAG_INGENICO_MSRQueue");
    			this.__m_QueueThread.start();
    			s_Logger.debug("Start MSR Queue Thread: " + this.__m_QueueThread);
    			
    			this.__m_IOThread = new Thread(this, "TAG_INGENICO_MSREvents");
    			this.__m_IOThread.start();
    			s_Logger.debug("Started MSR IO Thread: " + this.__m_IOThread);
    			this.set__m_bIsThreadAlive(true);
    		}
        }
        
        catch (JposException jE)
        {
        	// Any failure here clears the claimed flag before the exception propagates.
        	this.setClaimedStatus(false);
            s_Logger.fatal("Exception at always start reader", jE);
            throw jE;
        }
        
        catch (Exception e)
        {
        	this.setClaimedStatus(false);
            s_Logger.fatal("Exception at claim MSR", e);
            throw new JposException(JposConst.JPOS_E_FAILURE, "Could not start MSR io thread", e);
        }
        
        try
        {
            String encryptionStr = getAppVarReturnValueString("DFS_0091_0001");
            
            s_Logger.info("MSR encryption: " + encryptionStr);
            // A missing app variable or a non-numeric reply throws, and the catch below then sets
            // algorithm 0.
            setDataEncryptionAlgorithm(Integer.valueOf(encryptionStr));
            
        }
        catch(Exception e) {
        	s_Logger.debug("encryption does not exist, we use default NO Encryption");
        	setDataEncryptionAlgorithm(0);
        }
        
        this.doClaimFormAction(true);
        this.setClaimedStatus(true);        
	}
    
    /**
     * Disables and releases as needed, then in the finally block always ends the message handler,
     * stops the threads, drops the power status, clears the opened flag and reinitializes the base
     * state, even when disabling or releasing threw.
     */
    @Override
    public synchronized void close() throws JposException
	{
		if (!this.getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLAIMED, "Device is not opened");
		}
		
		try
		{			
			if (this.getDeviceEnabled())
			{	
				this.setDeviceEnabled(false);
			}
			
			if (this.getClaimed())
			{
				this.release();
			}
		}
		
		finally
		{
	        this.endMessageHandler();
			this.stopThreads();
			super.UpdatePowerStatus(false);
			this.setOpenedStatus(false);

            s_Logger.debug(this + " Closed");
            
            this.__m_nLevel = 0; 
            super.reinitialize();	
		}
	}
	
	/**
	 * Requires the device open and claimed, then turns readers off, resets polling, stops both
	 * worker threads and empties the event queue before dropping the claimed flag; the claim form
	 * action is skipped while the terminal is activated.
	 */
	public synchronized void release() throws JposException
	{
		if (!this.getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		
		if (!this.getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		
		if (this.getDeviceEnabled())
		{
			// Cleared first because setDeviceEnabled(false) ends by restarting always-on readers;
			// with a zero mask that restart returns without contacting the device.
			this.m_alwaysEnabledReaderMask = 0;
    		this.setDeviceEnabled(false);
		}
		// while the terminal is activated, no reader is turned off
		else if(!this.isTerminalActivated())
		{
			// The device is already disabled, yet always-on readers started in claim or after a
			// disable may still be running, so they are stopped here.
			byte alwaysEnabledReader = this.getAlwaysEnableReaderMask();
	   		if(alwaysEnabledReader != 0) {
	   			this.stopReader((byte)alwaysEnabledReader);
	   		}
		}		
		
		// Poll state 1 stops all IO-thread polling, and level 0 means no health check is pending.
		this.setSOPollState(1);
		this.__m_nLevel = 0;

        this.stopThreads();
        super.UpdatePowerStatus(false);
        this.vEmptyEventQueue();
        this.setClaimedStatus(false);
        
		if(!this.isTerminalActivated())
			this.doClaimFormAction(false);
		
		if (s_Logger.isInfoEnabled()) 
		{
	        s_Logger.info("MSR released");
			s_Logger.info("Thread count: " + Thread.activeCount());
			s_Logger.info(this.toString());
		}
	}
	
	/**
	 * Requires the open flag; otherwise it reports JPOS_E_FAILURE.
	 */
	public boolean getAutoDisable() throws JposException
	{
		if (!super.__m_bOpen)
		{
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not opened");
		}

		return m_bAutodisablet;
	}
	
	/**
	 * Refuses only when the state is closed; the flag is read by the IO thread, pollSCCStatus and
	 * pollEMVData.
	 */
	public void setAutoDisable(boolean autoDisable) throws JposException
	{
		if (this.__m_nState == JposConst.JPOS_S_CLOSED)
		{
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not opened");
		}
		
		this.m_bAutodisablet = autoDisable;
	}
	
	/** when the msr device is claimed
	 * this method will be able to fire:
	 * dataevent is there is some data
	 * errorevent is there is a device error
	 * direct io event if there is some direct io event
	 * 
	 * after fire an event each time, this method will remove the data
	 * fired already */
	@Override
	public void run()
	{
		// Both worker threads loop here until interrupted: the queue thread fires queued events
		// and the IO thread polls the device according to the poll-state bits. Each pass ends with
		// a sleep of poll_rate ms, and an interrupt during that sleep ends the loop.
		Thread currentThread = Thread.currentThread();
		while(!Thread.interrupted())
		{			
			if (currentThread == this.__m_QueueThread)
			{
				try
				{	
					// Events stay queued while data events are disabled or frozen, so the
					// application paces delivery by re-enabling DataEventEnabled after each event.
					if (this.getOpen() && this.getDataEventEnabled() && !this.getFreezeEvents())
					{				
						Object posEvent = this.dequeueEvent();						
						if (posEvent != null)
						{
							s_Logger.info("MSR Fire an event: " + (posEvent == null ? "null" :String.valueOf(posEvent.hashCode()) ));
							// Level 0 means no checkHealth has run since the last fired event, so
							// the health-check dialog stays up for the first event after an
							// interactive check and is hidden on the next one.
							if(this.__m_nLevel==0)
						 	{
								if (this.m_scd != null && m_scd.isShowing())
									m_scd.setVisible(false); // check only the msr from dialog
						 	}
							// check data event firstly
							if(posEvent instanceof DataEvent)
							{
								// DataEventEnabled is cleared before firing, as in the other
								// non-error branches, so the next queued event waits until the
								// application enables data events again.
								s_Logger.debug("Fire a data event: " + posEvent);
								this.setDataEventEnabled(false);
								super.__m_EventCallbacks.fireDataEvent((DataEvent)posEvent);
							}
							/** posEvent is MSRParseParam */
							else if (posEvent instanceof MSRParsingParam)
							{
								// Copies each good track into the base track buffers, adding the
								// start and end sentinels when TransmitSentinels is set; a bad
								// track leaves its buffer null and its length 0. Example: a good
								// track 2 "1234=2512" becomes ";1234=2512?" with length 11.
								this.setDataEventEnabled(false);
								s_Logger.debug("dequeue data event: " + posEvent.hashCode());
								this.initializeTrackData();
								MSRParsingParam ppParam = (MSRParsingParam)posEvent;
								if(ppParam.m_bGoodTrack1)
								{
									// The sentinels are added to ppParam itself, so the lengths
									// packed into the data event status below include them.
									if (super.__m_bTransmitSentinels)
									{
										ppParam.m_sTrack1 = "%" + ppParam.m_sTrack1;
										ppParam.m_sTrack1 = ppParam.m_sTrack1 + "?";
									}	
									super.__m_Track1DatabyteArray = ppParam.m_sTrack1.getBytes();
									super.__m_nTrack1Length = super.__m_Track1DatabyteArray.length;
								}
								else
								{
									super.__m_Track1DatabyteArray = null;
									super.__m_nTrack1Length = 0;
								}

								if(ppParam.m_bGoodTrack2)
								{
									if (super.__m_bTransmitSentinels)
									{
										ppParam.m_sTrack2 = ";" + ppParam.m_sTrack2;
										ppParam.m_sTrack2 = ppParam.m_sTrack2 + "?";
									}
									super.__m_Track2DatabyteArray = ppParam.m_sTrack2.getBytes();
									super.__m_nTrack2Length = super.__m_Track2DatabyteArray.length;
								}
								else
								{
									super.__m_Track2DatabyteArray = null;
									super.__m_nTrack2Length = 0;
								}
								if(ppParam.m_bGoodTrack3)
								{
									if (super.__m_bTransmitSentinels)
									{
										ppParam.m_sTrack3 = ";" + ppParam.m_sTrack3;
										ppParam.m_sTrack3 = ppParam.m_sTrack3 + "?";
									}
									super.__m_Track3DatabyteArray = ppParam.m_sTrack3.getBytes();
									super.__m_nTrack3Length = super.__m_Track3DatabyteArray.length;
								}
								else
								{
									super.__m_Track3DatabyteArray = null;
									super.__m_nTrack3Length = 0;
								}
								// Track 4 never gets sentinels and no track 4 length is stored.
								if(ppParam.m_bGoodTrack4)
								{
									super.__m_Track4DatabyteArray = ppParam.m_sTrack4.getBytes();
								}
								else
								{
									super.__m_Track4DatabyteArray = null;
								}
									
								// Each parser also checks its own TracksToRead bit, so a track not
								// requested is not parsed even when its buffer is set.
								if (super.__m_bParseDecodeData)
								{
									s_Logger.debug("Parse track data");
									this.vParseTrack1(super.__m_Track1DatabyteArray);
									this.vParseTrack2(super.__m_Track2DatabyteArray);
									this.vParseTrack3(super.__m_Track3DatabyteArray);
								}
									
								// A partial result comes from parseMSRData when errors are
								// reported by track: an extended error event carries per-track
								// codes from getTrackStatus, and DataEventEnabled is turned back
								// on so the next swipe can be delivered.
								if (ppParam.partialResult)
								{
									super.__m_EventCallbacks.fireErrorEvent(new ErrorEvent(
											super.__m_EventCallbacks.getEventSource(),
											JposConst.JPOS_E_EXTENDED,
											this.getTrackStatus(ppParam),
											super.__m_nDataCount > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
													JposConst.JPOS_ER_CLEAR
									));
									s_Logger.debug("Fire report by track error event");
									super.doErrorEventFormAction();
									this.setDataEventEnabled(true);
								}
								else
								{
									s_Logger.debug("tracks len: " + ppParam.m_sTrack1.length() + " : " + ppParam.m_sTrack2.length() + " : " + ppParam.m_sTrack3.length());
									// trick: use the not used track status to report the track lengths
									int statuscode = (ppParam.m_sTrack4.length() > 0xFF ? 0xFF : ppParam.m_sTrack4.length());
									// Packs the four track lengths, each capped at 255, into one
									// int with track 1 in the lowest byte and track 4 in the
									// highest. Example: lengths 76, 37, 0 and 0 give 37 << 8 | 76
									// = 9548 (0x254C). A track 4 length of 128 or more sets the
									// sign bit, making the status negative.
									statuscode = (statuscode & 0xFF) << 0x8;
									statuscode |= (ppParam.m_sTrack3.length() > 0xFF ? 0xFF : ppParam.m_sTrack3.length());
									statuscode = (statuscode & 0xFFFF) << 0x8;
									statuscode |= (ppParam.m_sTrack2.length() > 0xFF ? 0xFF : ppParam.m_sTrack2.length());
									statuscode = (statuscode & 0xFFFFFF) << 0x8;
									statuscode |= (ppParam.m_sTrack1.length() > 0xFF ? 0xFF : ppParam.m_sTrack1.length());
									s_Logger.debug("data event status reported: " + statuscode);
									// end of the trick		
									s_Logger.debug("Track data comes from: " + ppParam.m_readerSource);
									super.__m_EventCallbacks.fireDataEvent(new DataEvent(
											super.__m_EventCallbacks.getEventSource(),
											statuscode
									));
									super.doDataEventFormAction();
									// The reader source event follows only after a 500 ms pause on
									// the queue thread, which delays every later queued event by
									// the same time.
									if(this.__m_bReaderSourceEvent) {
										Sleep(500, s_Logger);
										s_Logger.debug("Fire MSR Reader Source Event. source: " + ppParam.m_readerSource);
										super.fireDIOEvent(66, ppParam.m_readerSource, "MSR Reader Source Event");
									}
								}
							}
							/** posEvent is a byte array returned by some direct io command*/
							else if (posEvent instanceof byte[])
							{
								// Raw response bytes from a direct IO command are wrapped in a new
								// DirectIOEvent whose event number is the incremented counter and
								// whose data value is the byte count.
								this.setDataEventEnabled(false);
								this.initializeTrackData();
								s_Logger.info("Firing MSR DirectIOEvent: " + IngenicoUtility.getMsgBytes_((byte[])posEvent));
								super.__m_nDirectIOCount += 1;
								super.__m_EventCallbacks.fireDirectIOEvent(
									new DirectIOEvent(
											super.__m_EventCallbacks.getEventSource(),
											super.__m_nDirectIOCount,
											((byte[])posEvent).length,
											(Object)posEvent
									)
								);
							}
							/** direct io event fired by financialSVC when there are some events triggered by financialSVC */
							else if (posEvent instanceof DirectIOEvent)
							{
								this.setDataEventEnabled(false);
								s_Logger.info("MSR Firing DirectIOEvent: " + ((DirectIOEvent)posEvent).toString());
								// The counter is incremented, but the event is fired as it was
								// built, so its own event number is not replaced.
								super.__m_nDirectIOCount += 1;
								super.__m_EventCallbacks.fireDirectIOEvent(
									(DirectIOEvent)posEvent
								);
							}
							/** fire a real error */
							else
							{
								// Any other queued object is treated as an ErrorEvent; a different
								// type raises ClassCastException, which the catch below logs.
								// DataEventEnabled is left unchanged here.
								this.initializeTrackData();
								s_Logger.error("Firing an error event");
								super.__m_EventCallbacks.fireErrorEvent((ErrorEvent)posEvent);
								super.doErrorEventFormAction();	
							}
							// Reset after every fired event, ending any association with a health
							// check.
							this.__m_nLevel = 0;								
						}
					}
				}

				catch (JposException jE)
				{
					// Exceptions are logged and the loop continues; the event that failed has
					// already been dequeued and is not retried.
					s_Logger.error("Caught JposException in MSR Queue Thread ", jE);
				}

				catch (Exception e)
				{
					s_Logger.fatal("Caught Exception in MSR Queue Thread: ", e);
				}

				catch (Throwable t)
	            {
					s_Logger.fatal("Caught Trowable in MSR Queue Thread: ", t);
	            }
			} 
			else if (currentThread == this.__m_IOThread)
			{
						
				// Per pass the IO thread first polls EMV data (bit 0x100), then card data (bit 2),
				// then one of button (4 or 0x10) or script (0x80) polling, then synchronous chip
				// card status (0x200), and finally notifies the monitor when bit 0x40 is set.
				try
				{		
					/* carry on polling the EMV data even if  EMV Card State Subcommand Poll Running */
					if((this.getSOPollState() & 0x100) == 0x100)
					{						
						this.pollEMVData();
					}
					if ((this.getSOPollState() & 2) == 2)
					{
						/* Check RFID or MSR Data */
						try							
						{
							// When bWaitOnCardData reports data, the reader source picks the next
							// step: sources 2 and 4 move to EMV polling, 5 moves to chip card
							// status polling, and any other source either disables the device or
							// restarts the readers for the next card.
							if (this.bWaitOnCardData())
							{
								// The data event carries the reader source as its status; card
								// polling stops and EMV polling starts at the faster 250 ms rate,
								// with the stored EMV status cleared so the first message is
								// reported.
								if(this.__m_nReaderSource == 2 || this.__m_nReaderSource == 4){
									s_Logger.debug("Enqueue EMV Reader source Data event: " + this.__m_nReaderSource);
									this.vEnqueueEvent(new DataEvent(super.__m_EventCallbacks.getEventSource(), this.__m_nReaderSource), false ); 
									this.removeSOPollState(2);
	                                this.m_EMVStatusString = "";
									this.addSOPollState(0x100);
	                                this.poll_rate = 250;  // polling emv faster
								}
								/** Disable the minimum amount of functionality based on Reader source */
								else if (this.__m_nReaderSource == 5) 
								{
	                                s_Logger.debug("Enqueue Sync Chip Card Reader source Data Event");
									this.vEnqueueEvent(new DataEvent(super.__m_EventCallbacks.getEventSource(), 5), false );
									this.removeSOPollState(2);
									s_Logger.debug("change poll status to sync chip card");
									this.addSOPollState(0x200);
									// Set to 21 so that pollSCCStatus sees a change once the
									// status is back to plain magnetic stripe (20).
									this.m_ChipCardStatus = 21;
								}
								else if (this.getAutoDisable())
								{
									s_Logger.debug("AutoDisable set to true");
									this.setDeviceEnabled(false);
								}
								else
								{
									// Restarts the readers from configuration so the next card can
									// be read while the device stays enabled.
									this.vStartReader();
								}	
							}
						}

						catch(JposException jE)
						{
							// Offline errors: without power reporting or notification, an error
							// event is queued and card polling stops. With notification enabled
							// and power still online, a power-off status is reported, the error
							// queued, and this thread then blocks on m_oEventMonitor until a
							// disable or a power-online change notifies it. When power is already
							// not online, nothing happens and the next pass polls again.
							s_Logger.error(String.format("Polling MSR Unexcepted Error: %d, %d, %s", jE.getErrorCode(), jE.getErrorCodeExtended(), jE.getMessage()));
							if(jE.getErrorCode() == JposConst.JPOS_E_OFFLINE) {
								if (super.__m_nCapPowerReporting == 0 || super.__m_nPowerNotify != JposConst.JPOS_PN_ENABLED) {
									this.vEnqueueEvent(new ErrorEvent(super.__m_EventCallbacks.getEventSource(), 
											jE.getErrorCode(),
											jE.getErrorCodeExtended(),
											10,
											JposConst.JPOS_ER_CLEAR
											), true); // report the error even on async mode
									this.removeSOPollState(2);
								} 
								else if (this.PowerState() == JposConst.JPOS_PS_ONLINE) {							
									deviceStatusChanged(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
									this.vEnqueueEvent(new ErrorEvent(super.__m_EventCallbacks.getEventSource(), 
											jE.getErrorCode(),
											jE.getErrorCodeExtended(),
											10,
											JposConst.JPOS_ER_CLEAR
											), true); // report the error even on async mode;
									synchronized(this.m_oEventMonitor) {
				                        try
				                        {
				                            this.m_oEventMonitor.wait();
				                        }
				                        catch (InterruptedException eInt)
				                        {
				                        	s_Logger.error("Msr event mointor has been interrupted");
				                        }
									}
								}								
							}
							else {
								// Other errors are queued as input errors, then the device is
								// disabled or the readers restarted, as after a normal read.
								this.vEnqueueEvent(new ErrorEvent(super.__m_EventCallbacks.getEventSource(), 
										jE.getErrorCode(),
										jE.getErrorCodeExtended(),
										super.__m_nDataCount > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
										JposConst.JPOS_ER_CLEAR
										), true);
								if (this.getAutoDisable())
								{
									s_Logger.debug("AutoDisable set to true, try to disable device");
									this.setDeviceEnabled(false);
								}
								else
								{
									this.vStartReader();
								}
							}	
						}

					}
					
					// Button polling with bit 4 excludes bit 0x10, and either one excludes script
					// polling in the same pass.
					if ((this.getSOPollState() & 4) == 4)
					{						
						this.waitOnButtonData(true);						
					}
					else if ((this.getSOPollState() & 0x10) == 0x10)
					{						
						this.waitOnButtonData(false);
					}	
					else if((this.getSOPollState() & 0x80) == 0x80) /* Check for registered async script */
					{				
						// pollScriptData clears bit 0x80 itself once the script reports complete
						// or not running.
						this.pollScriptData();
					}
					
					if((this.getSOPollState() & 0x200) == 0x200)
					{
						this.pollSCCStatus();
					}
					
					if((this.getSOPollState() & 0x40) == 0x40) {
						synchronized(this.m_oEventMonitor) {
							this.m_oEventMonitor.notify(); // notify all the msr will be queues on this monitor
						}
					}
				}
				
				catch(Throwable t)
	            {
					// Any uncaught failure resets the poll state to 1, which stops all polling
					// until a later enable sets the bits again.
					this.setSOPollState(1);
					s_Logger.fatal(t);
	            }
			}
			// The rate is 350 ms normally and 250 ms once EMV polling has started.
			try
			{
				// will be modified according to the emv poll status
				Thread.sleep(this.poll_rate);
			}
			catch(InterruptedException iE)
			{
				s_Logger.info(currentThread + " has been interrupted");
				// An interrupt during the sleep ends this thread; Thread.interrupted() at the loop
				// head also clears the flag it tests.
				break;
			}
		}
		
		s_Logger.info(currentThread + " exits");
	}
	
	/**
	 * Returns true when the EMV status has 'R' at index 3, or is longer than 34 characters with
	 * '0' at index 34; strings shorter than 4 give false. Example: a 40-character status with 'I'
	 * at index 3 and '0' at index 34 counts as removed.
	 */
	private boolean isEmvCardRemoved(){
		if(this.m_EMVStatusString == null || this.m_EMVStatusString.length() < 4) {
			return false;
		}
		if(this.m_EMVStatusString.charAt(3) == 'R') {
			s_Logger.debug("Card has been removed");
			return true;
		}
		else if (this.m_EMVStatusString.length() > 34 && this.m_EMVStatusString.charAt(34) == '0') {
			s_Logger.debug("Cless transaction has been completed or stopped");
			return true;
		}
		return false;
	}
	
	
	/**
	 * Starts the readers in readerMask without touching the DeviceEnabled flag, which is how
	 * always-on readers are started. Requires open and claimed; on success the state becomes idle
	 * and card polling (bit 2) is added, and failures other than JposException are wrapped as
	 * JPOS_E_FAILURE.
	 */
	public synchronized void setDeviceEnabled(int readerMask) throws JposException
	{
		if (!this.getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		
		if (!this.getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		
		try
		{
			// A zero mask returns after the open and claimed checks, without contacting the device
			// or adding poll bits.
			if(readerMask == 0) {
				s_Logger.debug("no need to enable reader");
				return;
			}
			this.StartReader((byte)readerMask);
			this.setState(JposConst.JPOS_S_IDLE);
			this.addSOPollState(2);
		}
		catch(JposException jE)
		{
			s_Logger.fatal("Could not start readers", jE);
			throw jE;
		}
		catch(Exception e)
		{
			s_Logger.fatal("Could not enable device", e);
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not enable device", e);
		}
	}
	
	/**
	 * Enabling an already enabled device does nothing. Otherwise the readers are started or
	 * stopped and the poll bits updated, and only then do the DeviceEnabled flag, tones, form
	 * action and power status change, so an exception before that leaves the flag as it was.
	 * Disabling an already disabled device still runs the whole disable path.
	 */
	@Override
	public void setDeviceEnabled(boolean bEnable) throws JposException
	{
		String strserialNumber = "";
		if (!this.getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		
		if (!this.getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not Claimed");
		}
		
		if (s_Logger.isDebugEnabled())
		{
			s_Logger.debug(bEnable ? "Enable MSR" : "Disable MSR");
			s_Logger.debug(this.__m_bDisableMsr ? "disableMSR jpos entry set to true" : "disableMSR jpos entry set to false");
		}
		
		if (this.getDeviceEnabled() && bEnable)
		{
			s_Logger.debug("MSR device already enabled");
		}
		else
		{
			try
			{				
				if (bEnable)
				{
					// Marks that readers were started here, so a later disable stops them.
					this.__m_bDisableMsr = true;
					// Starts every configured reader; the device reply sets __m_nReader, which the
					// prompt choice below uses.
					this.vStartReader();

			        // EnableMsr takes precedence over DisplayFormActionDeviceEnable; each names a
			        // form file that is shown only if validateFile accepts it, after CARDPROMPT
			        // has been set.
			        if (super.__m_JposEntry.hasPropertyWithName("EnableMsr"))
			        {
			    		String fileName = (String)super.__m_JposEntry.getPropertyValue("EnableMsr");
			    		File f = new File(fileName);
			    		if(validateFile(fileName, false))
			    		{
			    			String cardPrompt = "";
			                if (super.__m_JposEntry.hasPropertyWithName("MsrCardPrompt"))
			                {
			                    cardPrompt = (String)super.__m_JposEntry.getPropertyValue("MsrCardPrompt");
			                }
			                else {
			                	 cardPrompt = this.getDefaultPROMPT(0);
			                }

			                this.updateAppVars("CARDPROMPT="+cardPrompt); // Sets the Card Prompt
			                this.displayFileTelium(f);
			    		}
			        }
			        else if (super.__m_JposEntry.hasPropertyWithName("DisplayFormActionDeviceEnable"))
					{
						String prompt = (String)super.__m_JposEntry.getPropertyValue("DisplayFormActionDeviceEnable");
						File f = new File(prompt);
			    		if(validateFile(prompt, false) ){
			    			String cardPrompt = "";
			                // __m_nReader 1 uses MsrCardPromptMSR, 2 MsrCardPromptCLESS, 3
			                // MsrCardPromptMSRCLESS and any other value MsrCardPromptAVAILABLE; a
			                // missing property yields null, which is sent as the text
			                // "CARDPROMPT=null".
			                if (this.__m_nReader == 1){
			                	cardPrompt = (String)super.__m_JposEntry.getPropertyValue("MsrCardPromptMSR");
			                }else if (this.__m_nReader == 2){
			                	cardPrompt = (String)super.__m_JposEntry.getPropertyValue("MsrCardPromptCLESS");
			                }else if (this.__m_nReader == 3){
			                	cardPrompt = (String)super.__m_JposEntry.getPropertyValue("MsrCardPromptMSRCLESS");
			                }
			                else {
			                	cardPrompt = (String)super.__m_JposEntry.getPropertyValue("MsrCardPromptAVAILABLE");
			                }			                

			                this.updateAppVars("CARDPROMPT="+cardPrompt); // Sets the Card Prompt
			                this.displayFileTelium(f);
			    		}

					}

					this.setState(JposConst.JPOS_S_IDLE);
					this.addSOPollState(2);
				}
				else
				{	
					s_Logger.debug("Disabling MSR. Poll state : " + this.getSOPollState());
					// Stops card, EMV and chip card polling and resets their tracking fields, so a
					// later enable starts from plain card reading.
					this.removeSOPollState(2);
					this.removeSOPollState(0x100);
					this.removeSOPollState(0x200);
	                this.m_EMVStatusString = "";
	            	this.m_ChipCardStatus = 20;
	            	
					this.setState(JposConst.JPOS_S_IDLE);
					// skip while the terminal is activated
					if(this.__m_bDisableMsr && !this.isTerminalActivated() ) {
						// Readers are stopped only if an enable ran earlier and the terminal is
						// not activated.
						this.disableMSRReader();
					}
					s_Logger.debug("Poll state : " + this.getSOPollState());
					this.__m_nLevel = 0; // reset level, it will be used to determine if msr is the source
					// Wakes the IO thread if it is blocked after an offline error.
					synchronized(this.m_oEventMonitor) {
						s_Logger.debug("notify to resume msr if pending");
		            	this.m_oEventMonitor.notify();
					}
					// Restarts always-on readers after the full stop; with a non-zero mask this
					// adds poll bit 2 back, so card polling continues while DeviceEnabled becomes
					// false.
					if(!this.isTerminalActivated()) {
						this.setDeviceEnabled(this.getAlwaysEnableReaderMask());
					}
				}
			}
			
			catch (JposException jE)
			{
				throw jE;
			}

			catch (Exception e)
			{
				s_Logger.fatal(bEnable ? "Could not enable device" : "Could not disable device", e);
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not enable/disable device", e);
			}

			// Reached only when the enable or disable steps above succeeded.
			this.setDeviceEnabledStatus(bEnable);
			if(bEnable)
			{
				// Tone settings are sent only on enable and only when retrieveToneProperties
				// returns a non-empty string.
				String strSetTone = strserialNumber + this.retrieveToneProperties();
	            if(strSetTone.length() > 0) {
	            	this.updateAppVars(strSetTone); // Sets the Tones
	            }
			}
			
			if(!this.isTerminalActivated())
				this.doDeviceEnableFormAction(bEnable);
			
            super.UpdatePowerStatus(bEnable);
			// Undoes the 250 ms rate that EMV polling may have set.
			this.poll_rate = 350; // refresh poll rate, the emv may change it to a faster pace
		}
	}
	
	/**
	 * Requires open. 0 is accepted and clears all tracks; otherwise the value must be 1 to 7, a
	 * bit set of track 1 (1), track 2 (2) and track 3 (4). Example: 3 reads tracks 1 and 2, while
	 * 8 or -1 throws JPOS_E_ILLEGAL.
	 */
	@Override
	public void setTracksToRead(int p_nValue) throws JposException
	{
		if (!this.getOpen())
		{ throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened"); }
		
		s_Logger.debug("setTracksToRead = " + p_nValue);
		if (p_nValue == 0)
		{
			this.__m_nTracksToRead = 0;
			return;
		}
		if (p_nValue < 1 || p_nValue > 7)
		{ throw new JposException(JposConst.JPOS_E_ILLEGAL, "Tracks out of bounds."); }
		
		this.__m_nTracksToRead = p_nValue;
	}

	/**
	 * Maps a device track error byte to the code placed in the track status: 0 gives 0, 1 gives
	 * 201, 2 gives 203, 3 gives 202, 4 gives 204 and any other value JPOS_E_FAILURE. Every result
	 * fits in one byte, which getTrackStatus relies on when packing.
	 */
	private int iReportTrackErr(byte TrackErr)
	{
		switch(TrackErr)
		{
		case 0:
			return 0;
		case 1:
			return 201;
		case 2:
			return 203;
		case 3:
			return 202;
		case 4:
			return 204;
		default:
			return JposConst.JPOS_E_FAILURE;
		}
	}

	/**
	 * The authentication, card property and card type members below keep no state and do nothing
	 * or return null, 0 or false; only the encryption algorithm pair and the encrypted track 1 to
	 * 3 getters expose fields.
	 */
	public void authenticateDevice(byte[] p_byaResponse) throws JposException {
		
	}
	public void deauthenticateDevice(byte[] p_byaResponse) throws JposException {
		
	}
	public byte[] getAdditionalSecurityInformation() throws JposException {
		return null;
	}
	public String getCapCardAuthentication() throws JposException {
		return null;
	}
	public int getCapDataEncryption() throws JposException {
		return 0;
	}
	public int getCapDeviceAuthentication() throws JposException {
		return 0;
	}
	public boolean getCapTrackDataMasking() throws JposException {
		return false;
	}
	public byte[] getCardAuthenticationData() throws JposException {
		return null;
	}
	public int getCardAuthenticationDataLength() throws JposException {
		return 0;
	}
	public String getCardPropertyList() throws JposException {
		return null;
	}
	public String getCardType() throws JposException {
		return null;
	}
	public String getCardTypeList() throws JposException {
		return null;
	}
	/**
	 * Returns the value chosen in claim or passed to setDataEncryptionAlgorithm; vParseTrack3
	 * changes its parsing when it is 3.
	 */
	public int getDataEncryptionAlgorithm() throws JposException {
		s_Logger.debug("Get MSR Encryption Algorithm: " + m_iencryption);
		return m_iencryption;
	}
	public boolean getDeviceAuthenticated() throws JposException {
		return false;
	}
	public int getDeviceAuthenticationProtocol() throws JposException {
		return 0;
	}
	public byte[] getTrack1EncryptedData() throws JposException {
		return __m_Track1EncryptedDatabyteArray;
	}
	/**
	 * Each encrypted length reports 0 when its array is null.
	 */
	public int getTrack1EncryptedDataLength() throws JposException {
		return __m_Track1EncryptedDatabyteArray == null ? 0 : __m_Track1EncryptedDatabyteArray.length;
	}
	public byte[] getTrack2EncryptedData() throws JposException {
		return __m_Track2EncryptedDatabyteArray;
	}
	public int getTrack2EncryptedDataLength() throws JposException {
		return __m_Track2EncryptedDatabyteArray == null ? 0 : __m_Track2EncryptedDatabyteArray.length;
	}
	public byte[] getTrack3EncryptedData() throws JposException {
		return __m_Track3EncryptedDatabyteArray;
	}
	public int getTrack3EncryptedDataLength() throws JposException {
		return __m_Track3EncryptedDatabyteArray == null ? 0 : __m_Track3EncryptedDatabyteArray.length;
	}
	public byte[] getTrack4EncryptedData() throws JposException {
		return null;
	}
	public int getTrack4EncryptedDataLength() throws JposException {
		return 0;
	}
	public String getWriteCardType() throws JposException {
		return null;
	}
	public void retrieveCardProperty(String p_sCardProperty,
			String[] p_sPropertyValue) throws JposException {
		
	}
	public void retrieveDeviceAuthenticationData(byte[] p_byaResponse)
			throws JposException {
		
	}
	/**
	 * Stores the value only, with no range check and no device command.
	 */
	public void setDataEncryptionAlgorithm(int p_nDataEncryptionAlgorithm)
			throws JposException {
		m_iencryption = p_nDataEncryptionAlgorithm;
	}
	public void setWriteCardType(String p_sCardType) throws JposException {
		
	}
	
	/**
	 * Case-insensitive lookup of a key type name; "disable" gives 0 and an unknown name -1.
	 * Example: "tdesdukpt" gives 0x0B.
	 */
	private int getMsrEncryptionFromName(String encryptType) {
		if(encryptType.equalsIgnoreCase("disable"))
			return 0x00;
        if(encryptType.equalsIgnoreCase("MAGNESAFE"))
        	return 0x01;
        if(encryptType.equalsIgnoreCase("ONGUARD"))
        	return 0x02;
        if(encryptType.equalsIgnoreCase("EPS"))
        	return 0x03;
        if(encryptType.equalsIgnoreCase("VOLTAGE1"))
        	return 0x04;
        if(encryptType.equalsIgnoreCase("VOLTAGE2"))
        	return 0x05;
        if(encryptType.equalsIgnoreCase("VOLTAGE3"))
        	return 0x06;
        if(encryptType.equalsIgnoreCase("MONETRA"))
        	return 0x07;
        if(encryptType.equalsIgnoreCase("MERCURY"))
        	return 0x08;
        if(encryptType.equalsIgnoreCase("RSAOAEP"))
        	return 0x09;
        if(encryptType.equalsIgnoreCase("TRANSARMOR"))
        	return 0x0A;
        if(encryptType.equalsIgnoreCase("TDESDUKPT"))
        	return 0x0B;		
        
        return -1;
	}
    /**
     * Requires open and claimed. Builds a command whose first character is the type code followed
     * by the key text, encrypts it through KeyExchangeManager and sends it with command byte 0xA9;
     * a non-zero response code becomes JPOS_E_FAILURE with that code as the extended error.
     * Example: name "MAGNESAFE" and key "a:b" give the characters 0x01, 'a', ':', 'b'.
     */
    public void updateKey(String p_sKey, String p_sName)
		    throws JposException {
        s_Logger.debug("update key name: " + p_sName);
        
        if(!getOpen())
        {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
        }
        
        if(!getClaimed())
        {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not Claimed");
        }

        // Both "disable" (0) and unknown names (-1) are rejected.
        int type = getMsrEncryptionFromName(p_sName);
        if(type <= 0x00)
        	throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported encryption type: " + p_sName);
        
        // The key text must contain a ':' somewhere; its parts are not checked here.
        if(p_sKey.indexOf(':') < 0 ) {
        	throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalide parameter for key");
        }
        
        byte[] ingCmd = ((char)type + p_sKey).getBytes();
        byte[] response = null;
        byte[] toSend = KeyExchangeManager.encrypt(this.__m_JposEntry,this, this.__m_MessageHandler, ingCmd);
        
        response = this.__m_MessageHandler.sendRcvMsg((byte) 0xA9,
        		toSend, toSend.length);

        UIAMessageMapper updateKeyResponse = null;
        updateKeyResponse = UIAMessageMapper.parseUIAPacket(response);
        if(updateKeyResponse.getResponseCode() != 0) {
        	s_Logger.fatal("Error status from device: " + updateKeyResponse.getResponseCode());

			String errorMessageString = this.__m_MessageHandler.getLastError();
			throw new JposException(
					JposConst.JPOS_E_FAILURE,
					updateKeyResponse.getResponseCode(),
					"Failed to update msr key: " + errorMessageString);
		}
	}
    
	/**
	 * Requires only a claim, then clears the track data through initializeTrackData.
	 */
	public void clearInputProperties() throws JposException {
		if (!this.getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
		}
		
		s_Logger.debug("MSR clearInputProperties");
		this.initializeTrackData();
	}
	/**
	 * Writing, statistics and firmware comparison are not offered here: the capabilities report
	 * false or 0 and the methods do nothing; updateFirmware alone delegates to the device helper.
	 */
	public int getCapWritableTracks() throws JposException {
		return 0;
	}
	public int getEncodingMaxLength() throws JposException {
		return 0;
	}
	public int getTracksToWrite() throws JposException {
		return 0;
	}
	public void setTracksToWrite(int p_nTracksToWrite) throws JposException {
		
	}
	public void writeTracks(byte[][] p_byaTracks, int p_nMask)
			throws JposException {
		
	}
	
	public void compareFirmwareVersion(String p_strFirmwareFileName, int[] 	result)
			throws JposException {
		
	}
	public boolean getCapCompareFirmwareVersion() throws JposException {
		return false;
	}
	public boolean getCapUpdateFirmware() throws JposException {
		return false;
	}
	public void updateFirmware(String p_strFirmwareFileName)
			throws JposException {
		this.updateFirmwareTelium(p_strFirmwareFileName);
	}
	public boolean getCapStatisticsReporting() throws JposException {
		return false;
	}
	public boolean getCapUpdateStatistics() throws JposException {
		return false;
	}
	public void resetStatistics(String p_strStatisticsBuffer)
		throws JposException {
		
	}
	public void retrieveStatistics(String[] p_strStatisticsBuffer)
			throws JposException {
		
	}
	public void updateStatistics(String p_strStatistics)
			throws JposException {
		
	}

	/**
	 * The int[] overload is synchronized; the overload below returns the reply as DirectIOData
	 * instead. ConfigureVAS and resetVAS call the int[] form and read the result back from the
	 * argument array.
	 */
	@Override
	public synchronized void directIO(int command, int[] pData, Object pString) throws JposException
    {	
        this.TeliumDirectIOImpl(command, pData, pString);
	}


	public DirectIOData directIO(int command, int data, Object obj)
			throws JposException {
		return this.directIOTelium(command, data, obj);
	}
	
	/**
	 * Requests script output until the device stops answering -128, then acts on the last response
	 * code: -16, -6 or any unlisted code stop script polling and return false; -127 fires a
	 * DirectIO event 146 when the packet is longer than 6 bytes and keeps polling; -126 fires it,
	 * stops polling and returns true. These events are fired directly, not queued, so
	 * DataEventEnabled and FreezeEvents do not hold them back.
	 */
	private boolean pollScriptData()
    {
        byte[] response = null;
        boolean bMoreData = false;
        int nSize = 0;
        byte[] byPacketData = null;
        UIAMessageMapper scriptPollResponse = null;
        // Every response is stored, including the one whose code ends the loop, and the stored
        // data is joined into byPacketData afterwards.
        getPollDataVector().clear();

        try
        {
            bMoreData = false;
        	while(!bMoreData)
        	{
                response = this.__m_MessageHandler.sendMyMsg(UIA_MSG_X16, UIA_MSG_X16.length);
                IngenicoUtility.validateLength(response, 5, JposConst.JPOS_E_FAILURE, "Could not get input data", s_Logger);

                // Now for the part/full data received
                scriptPollResponse = UIAMessageMapper.parseUIAPacket(response);
                getPollDataVector().add(scriptPollResponse);

                scriptPollResponse.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);
                byPacketData = scriptPollResponse.getData();

                // Evaluate response
                if (scriptPollResponse.getResponseCode() == -128)
                {
                	// Not finished yet, more data to come
                	continue;
                }
                // Codes other than -128, -16, -6 and 0 reach the throw below, which this method's
                // own catch handles, so -127 and -126 arrive at the switch with byPacketData
                // holding only the last packet's data instead of the joined packets.
                if (scriptPollResponse.getResponseCode() == -16)
                {
                		// Request failed, no more data to come
                		bMoreData = true;
                }
                else if (scriptPollResponse.getResponseCode() == -6)
                {
                		// Request failed, no more data to come
                		bMoreData = true;
                }
                else if (scriptPollResponse.getResponseCode() != 0)
                {
                	s_Logger.fatal("Error status from device.  JposException thrown");
                	throw new JposException(JposConst.JPOS_E_FAILURE, "Failure Reading Data during Script Poll");
                }
                else
                {
                	// Finished, all data received
                    bMoreData = true;
                }
        	}

        	// Got all the data packets
            nSize = getPollDataVector().size();
            byPacketData = null;

            for (int i = 0; i < nSize; i++ )
            {
            	scriptPollResponse = (UIAMessageMapper) getPollDataVector().elementAt(i);
            	byPacketData = IngenicoUtility.append(byPacketData, scriptPollResponse.getData());
            }

            // With no data at all, the byte at index 4 of the response input becomes the single
            // data byte reported by the events below.
            if (byPacketData == null) {
            	byPacketData = new byte[1];
            	byPacketData[0] = scriptPollResponse.getInput()[4];
            }
        }

        catch(Exception e)
        {
            // Failures are only logged and the switch still runs on the last parsed response; if
            // the first request already fails, scriptPollResponse is null and the switch throws
            // NullPointerException, which run() handles by resetting the poll state to 1.
            this.getLastError();
            s_Logger.warn(String.format("Caught Exception during poll for script data: %s", e.getMessage()));
        }

        // act on the final status code
        switch(scriptPollResponse.getResponseCode())
        {
            case -16:
            case -6:
            	s_Logger.warn("Script not running");

                this.removeSOPollState(0x80);
                return false;

            case -127:
            	s_Logger.debug("Script running");

                // Data byte 0, read as unsigned, becomes the event's data value.
                if (scriptPollResponse.getPacketLength() > 6)
                {
                	s_Logger.info("Firing a DirectIOEvent");
                    super.__m_EventCallbacks.fireDirectIOEvent(
                            new DirectIOEvent(
                                super.__m_EventCallbacks.getEventSource(),
                                146, 
                                byPacketData[0] & 0xFF,
                                byPacketData
                                )
                            );
                }

                return false;

            case -126:
            	s_Logger.info("Script complete. Stop poll. Fire DirectIOEvent");
                __m_EventCallbacks.fireDirectIOEvent(
                        new DirectIOEvent(
                            __m_EventCallbacks.getEventSource(),
                            146,
                            byPacketData[0] & 0xFF,
                            byPacketData
                            )
                        );

                this.removeSOPollState(0x80);
                return true;

            default:
            	s_Logger.warn("Script not running");

                this.removeSOPollState(0x80);
                return false;
        }
    }
    
    // Track parsing overrides of BaseMSRService.
    // -----------------------------------------------------------------------------
	private boolean bTrack1OK(int p_nBeginTrack, int p_nEndTrack, String p_sData)
	{
        // Returns false when the second '^' in the range does not come after the first, or when
        // the range is out of bounds; otherwise true, including when the range holds one '^' or
        // none. Example: "^X" has its first '^' at 0, the second search restarts at 0 and finds
        // the same index, so the result is false.
        try
        {
        	String p_sTrackData = p_sData.substring(p_nBeginTrack, p_nEndTrack);
			int nRet = p_sTrackData.indexOf('^');
			int nRet2 = p_sTrackData.indexOf('^', nRet>0 ? nRet+1 : 0);
			if (nRet2 != -1)
			{
				if (nRet > -1)
				{
					//Name exists
					return (nRet2>nRet?true:false);
				}
			}
			return true;
        }
        catch (Exception e)
        {
        	s_Logger.warn("Track1 data may not be OK");
        	return false;
        }
	}
	/**
	 * Splits a track 1 string made of format code, account, '^', name, '^', expiration, service
	 * code and discretionary data into the base fields. Example: "B1234^DOE/JOHN^2512101XYZ" gives
	 * account "1234", surname "DOE", first name "JOHN", expiration "2512", service code "101" and
	 * discretionary data "XYZ". Without a '^' after index 0 nothing is parsed.
	 */
	@Override
	protected void vParseTrack1(byte[] p_TrackDatabyteArray)
	{
		if ((super.__m_nTracksToRead & 1) < 1)
		{
			s_Logger.warn("TracksToRead is not set to read Track1.  Track1 data not parsed.");
			return;
		}
		if (null == p_TrackDatabyteArray || 0 == p_TrackDatabyteArray.length)
		{
			s_Logger.warn("track data byte array is empty");
			return;
		}
		
		String track1String = new String(p_TrackDatabyteArray);
		
		s_Logger.debug("Parse Track1 data string: " + track1String);
		
		if(0 == track1String.length())
		{
			s_Logger.warn("track data String is empty");
			return;
		}
		
		int nRetVal = track1String.indexOf('^');
		int nRetVal2 = 0;
		
		if(nRetVal > 0)
		{			
			try
			{
				// Start index 2 skips the '%' and the format character when sentinels are kept,
				// index 1 skips only the format character.
				super.__m_sAccountNumber = track1String.substring(this.getTransmitSentinels() ? 2 : 1, nRetVal);
			}
			catch (JposException e)
			{
				s_Logger.debug("get account number exception");
			}
			s_Logger.debug("Get account number from track1: " + super.__m_sAccountNumber);
			// Without a second '^', nRetVal2 is -1, so the expiration and service code are cut
			// from the very start of the string.
			nRetVal2 = track1String.indexOf('^', nRetVal>0 ?nRetVal+1 : 0);
			
			// Takes 4 characters when more than 4 follow the second '^', otherwise everything
			// after it.
			if(((track1String.length() - 1) > (nRetVal2 + 4)))
			{
				s_Logger.debug("Data exists after expiration date");
				super.__m_sExpirationDate = track1String.substring(nRetVal2 + 1, nRetVal2 + 5);
			}
			else
			{
				super.__m_sExpirationDate =  track1String.substring(nRetVal2 + 1);
			}
			
			int nEndIndex = track1String.length();
			
			if (super.__m_bTransmitSentinels)
			{
				nEndIndex -= 1;
			}
			
			// Service code and discretionary data need more than 7 characters after the second
			// '^', and the trailing '?' is excluded when sentinels are kept; a shorter tail gives
			// only a service code of up to 3 characters, or an empty one.
			if((track1String.length() - 1) > (nRetVal2 + 7))
			{
				super.__m_sServiceCode = track1String.substring(nRetVal2 + 5, nRetVal2 + 8 );
				super.__m_Track1DiscretionaryDatabyteArray = track1String.substring(nRetVal2 + 8, nEndIndex).getBytes();
			}
			else if(track1String.length() >= (nRetVal2 + 5)) // cards without discretionary data
			{
				super.__m_sServiceCode = track1String.substring(nRetVal2 + 5, nEndIndex);
			}
			else
			{
				super.__m_sServiceCode = "";
			}
			
			// The '/' between surname and first name is searched from the first '^'; without one,
			// nSeperator becomes the second '^', so the whole name field ends up as the surname.
			int nSeperator = track1String.indexOf('/', nRetVal>0? nRetVal:0);
			
			if(nSeperator < 0)
			{
				nSeperator = nRetVal2;
                s_Logger.debug("Card without Separator");
			}

			// The first name runs from after '/' to the next space or the second '^', and text
			// after the spaces, up to the second '^', becomes the middle initial. Example:
			// "DOE/JOHN Q" gives first name "JOHN" and middle initial "Q".
			if(nSeperator < nRetVal2)
			{
				int nIndex = track1String.indexOf(' ', nSeperator);
				
				if(nIndex < 0 || nIndex > nRetVal2)
				{
					nIndex = nRetVal2;
				}
				super.__m_sFirstName = track1String.substring(nSeperator+ 1, nIndex);
				if(nIndex < nRetVal2)
				{
					while(track1String.charAt(nIndex) == ' ')
					{
						if(track1String.charAt(nIndex) == '^')
						{
							break;
						}
						else
						{
							nIndex++;
						}						
					}
				}

				if(nIndex < nRetVal2)
				{
					super.__m_sMiddleInitial = track1String.substring(nIndex, nRetVal2);
				}
			}
			
			// A space before the '/' means the surname is followed by a suffix and possibly a
			// title. Example: name field "DOE JR MR/JOHN" gives surname "DOE", suffix "JR" and
			// title "MR".
			int nRetVal3 = track1String.indexOf(' ', nRetVal + 1);
			
			if((nRetVal3 >=0 ) && (nRetVal3 <= nSeperator))
			{
				super.__m_sSurname = track1String.substring(nRetVal+1, nRetVal3);
				
				while(track1String.charAt(nRetVal3) == ' ')
				{
					if(nRetVal3 < nSeperator)
					{
						nRetVal3++;
					}
					else
					{
						break;
					}
				}

				if(nRetVal3 < nSeperator)
				{						
					int nTemp = nRetVal3+1;
					while(track1String.charAt(nTemp) != ' ')
					{
						if(nTemp < nSeperator)
						{
							nTemp++;
						}
						else
						{
							break;
						}
					}

					super.__m_sSuffix = track1String.substring(nRetVal3, nTemp);

					if(nTemp < nSeperator)
					{
						super.__m_sTitle = track1String.substring(nTemp + 1, nSeperator);
					}								
				}
			}
			else
			{
				// Without such a space the surname is everything between the first '^' and the
				// '/'.
				if(nSeperator == -1)
				{
					super.__m_sSurname = "";
				}
				else
				{
					super.__m_sSurname = track1String.substring(nRetVal+1 , nSeperator);
				}
			}
		}
		// This case is for cards where there is a ^ delimiter missing
		else
		{
			s_Logger.debug("Missing ^ delimiter: Could not parse AccountNumber from track 1.");
		}
	}

	/**
	 * Splits a track 2 string at the first '=' into account number, 4-character expiration,
	 * 3-character service code and discretionary data, leaving out the ';' and '?' when sentinels
	 * are kept. Example: "1234=2512101987" gives account "1234", expiration "2512", service code
	 * "101" and discretionary data "987".
	 */
	@Override
	protected void vParseTrack2(byte[] p_TrackDatabyteArray)
	{
		if((super.__m_nTracksToRead & 2) < 1)					
		{
			s_Logger.warn("TracksToRead is not set to read Track2.  Track2 data not parsed.");
			return;
		}

		if(null == p_TrackDatabyteArray || 0 == p_TrackDatabyteArray.length)
		{
			s_Logger.warn("track data byte array is empty");
			return;
		}
		
		String track2String = new String(p_TrackDatabyteArray);
		
		s_Logger.debug("Parse Track2 data string: " + track2String);
		
		if(0 == track2String.length())
		{
			s_Logger.warn("Track2 data is empty String");
			return;
		}

		// An '=' at index 0, or none at all, sends the string to the non-ISO branch below.
		int nRetVal = track2String.indexOf('=');
		
		if(nRetVal > 0)
		{			
			try
			{
				super.__m_sAccountNumber = track2String.substring(this.getTransmitSentinels() ? 1 : 0, nRetVal);
			}
			catch (JposException e)
			{
				s_Logger.warn("Could not parse account number");
			}
			
			if((track2String.length() - 1) > (nRetVal + 4))
			{
				super.__m_sExpirationDate = track2String.substring(nRetVal + 1, nRetVal + 5);
			}
			else
			{
				super.__m_sExpirationDate = track2String.substring(nRetVal + 1);
			}
			
			int nEndIndex = track2String.length();
			
			if (super.__m_bTransmitSentinels)
			{
				nEndIndex -= 1;
			}
			
			// With at most 3 characters after '=', the service code and discretionary data keep
			// whatever values they already had.
			if((track2String.length() - nRetVal) <= 4)
			{
				s_Logger.info("= at the end of track2 data.");
			}
			else if((track2String.length() - 1) > (nRetVal + 7))
			{
				super.__m_sServiceCode = track2String.substring(nRetVal + 5, nRetVal + 8);
				super.__m_Track2DiscretionaryDatabyteArray = track2String.substring(nRetVal + 8, nEndIndex).getBytes();
			}
			else
			{
				// With 4 to 7 characters after '=', whatever follows the expiration becomes the
				// service code, possibly shorter than 3 characters.
				super.__m_sServiceCode = track2String.substring(nRetVal + 5, nEndIndex);					
			}
		}
		else //Cannot find account number.
		{
			s_Logger.debug("Cannot find account number");
			//Must be non-ISO card. Accept all track2 as account number.
			s_Logger.debug("Non-IS0 card. Assuming all track2 is account number.");
			// The whole track becomes the account number, kept only if every character is numeric.
			super.__m_sAccountNumber = track2String.substring(0, p_TrackDatabyteArray.length);
			if (!IngenicoUtility.isNumeric(super.__m_sAccountNumber))
			{
				s_Logger.warn("not all of chars in account number is numeric");
				super.__m_sAccountNumber = "";
				s_Logger.info("Non-IS0 card.  No '=' delimiter.");
			}
		}
	}
	/**
	 * Removes a leading '%' or ';' and cuts at the last '?', dropping it and anything after it;
	 * null or empty input is returned as is. Example: ";1234=25?" gives "1234=25".
	 */
	private String removeSentinels(String str) {
		if(str != null && str.length() != 0) {
			if(str.charAt(0) == '%' || str.charAt(0) == ';')
					str = str.substring(1);
			for(int i = str.length() - 1; i >= 0; i--) {
				if(str.charAt(i) == '?') {
					str = str.substring(0, i);
					break;
				}
			}
		}
		return str;
	}

	/**
	 * Needs track 3 requested and non-empty. With encryption algorithm 3 the string holds two
	 * parts separated by ASCII 30: a non-empty first part is parsed as track 1, otherwise the
	 * second part as track 2, and track 3 data is then emptied. Otherwise track 3 only supplies an
	 * account number when tracks 1 and 2 left it empty.
	 */
	@Override
	protected void vParseTrack3(byte[] p_TrackDatabyteArray) {
		if((super.__m_nTracksToRead & 4) < 1)		//Not Set To Read
		{
			s_Logger.warn("TracksToRead is not set to read Track3.  Track3 data not parsed.");
			return;
		}

		if(null == p_TrackDatabyteArray || 0 == p_TrackDatabyteArray.length)
		{
			s_Logger.warn("track data byte array is empty");
			return;
		}

		String track3String = new String(p_TrackDatabyteArray);
		s_Logger.debug("Track3 data string: " + track3String);

		if(0 == track3String.length())
		{
			s_Logger.warn("Track3 data is empty String");
			__m_nTrack3Length = 0;
			return;
		}
		if( m_iencryption == 3) {
			s_Logger.debug("parse account number and service code for eps");
			
			int nSeparatorIndex = track3String.indexOf((char)30);
			String str1 = "", str2 = "";

			if(nSeparatorIndex > -1) {

				// With sentinels kept, the first and last characters of the whole string are
				// dropped and the parts are parsed as they are; without them, removeSentinels
				// strips any sentinels inside each part first.
				if (super.__m_bTransmitSentinels)
				{
					str1 = track3String.substring(1,nSeparatorIndex);
					str2 = track3String.substring(nSeparatorIndex+1, track3String.length() -1);
				}
				else
				{
					str1 = track3String.substring(0,nSeparatorIndex);
					str2 = track3String.substring(nSeparatorIndex + 1);
				}

				// Only one part is parsed: track 1 wins whenever its part is non-empty.
				if(str1.length() > 0) {
					if (!super.__m_bTransmitSentinels)
					{
						str1 = removeSentinels(str1);
					}
					vParseTrack1(str1.getBytes());
				}
				else {
					if (!super.__m_bTransmitSentinels)
					{
						str2 = removeSentinels(str2);
					}
					vParseTrack2(str2.getBytes());
				}
				
				// Emptied after the split, so the combined record is not also reported as track 3
				// data.
				this.__m_Track3DatabyteArray = new byte[0];
				this.__m_nTrack3Length = 0;
			}
			// Without a separator the method returns with nothing parsed, leaving track 3 data as
			// received.
			return;
		}

		// A null account number skips this step; only an empty one triggers the fallback to the
		// digits before '=' on track 3.
		if((super.__m_sAccountNumber != null) && (super.__m_sAccountNumber.length() < 1))
		{
			s_Logger.warn("did not get account number from both track1 and track2");
			int nRetVal = track3String.indexOf('=');

			if(nRetVal <= 0)
			{
				super.__m_sAccountNumber = "";
				s_Logger.debug("AccountNumber does not exist on Track3 data");
			}
			else
			{					
				super.__m_sAccountNumber = track3String.substring(0, nRetVal);

				if (!IngenicoUtility.isNumeric(super.__m_sAccountNumber))
				{
					s_Logger.warn("this is an invalid account number");
					super.__m_sAccountNumber = "";
				}
			}
		}
	}
	
	private boolean bTrack2OK(int p_nBeginTrack, int p_nEndTrack, String p_sData)
	{
		return true;
	}
	
	/**
	 * Rebuilds the track buffers from a raw track string: each track starts where parseMSRData
	 * located it and ends at the next track start, else after the terminator, else at the string
	 * end. Example: starts 0, 40 and 80 with terminator 100 give lengths 40, 40 and 21. Each
	 * buffer is then cut between the track's sentinels, keeping them only when TransmitSentinels
	 * is set.
	 */
	@Override
	protected void vMakeTrackData(String p_sTrack) throws JposException
	{		
		s_Logger.info("BaseMSRService Make track data");
		int nStartTrack1 = 0;
		int nStartTrack2 = 0;
		int nStartTrack3 = 0;

		this.initializeTrackData();

		// Parse the MSR Data out of the track string
		MSRParsingParam msrPar =  this.parseMSRData(p_sTrack, false);
		nStartTrack1 = msrPar.m_nTrack1;
		nStartTrack2 = msrPar.m_nTrack2;
		nStartTrack3 = msrPar.m_nTrack3;
		// At least one track start must be found, otherwise JPOS_E_FAILURE is thrown.
		if ((nStartTrack1 < 0) && (nStartTrack2 < 0) && (nStartTrack3 < 0))
		{
			s_Logger.error("Could not find beginning of track data");
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not find beginning of track data!");
		}

		if(nStartTrack1 > -1)
		{
			s_Logger.debug("Track1 info received.");
		}

		if(nStartTrack2 > -1)
		{
			s_Logger.debug("Track2 info received.");
		}

		if(nStartTrack3 > -1)
		{
			s_Logger.debug("Track3 info received.");
		}
	
		// A length is computed only for tracks requested in TracksToRead; the others get 0.
		if(((super.__m_nTracksToRead & 1) > 0) && (nStartTrack1 > -1))
		{
			if(nStartTrack2 > -1)
			{
				super.__m_nTrack1Length = nStartTrack2 - nStartTrack1;
			}
			else if(nStartTrack3 > -1)
			{
				super.__m_nTrack1Length = nStartTrack3 - nStartTrack1;
			}
			else if (msrPar.m_nTerminate > -1)
			{
				super.__m_nTrack1Length = msrPar.m_nTerminate - nStartTrack1 + 1;
			}
			else
			{
				super.__m_nTrack1Length = p_sTrack.length() - nStartTrack1;
			}
		}
		else
		{
			super.__m_nTrack1Length = 0;
		}
		if(((super.__m_nTracksToRead & 2) > 0) && (nStartTrack2 > -1))
		{
			if(nStartTrack3 > -1)
			{
				super.__m_nTrack2Length = nStartTrack3 - nStartTrack2;
			}
			else if (msrPar.m_nTerminate > -1)
			{
				super.__m_nTrack2Length = msrPar.m_nTerminate - nStartTrack2 + 1;
			}
			else
			{
				super.__m_nTrack2Length = p_sTrack.length() - nStartTrack2;
			}
		}
		else
		{
			super.__m_nTrack2Length = 0;
		}
		if(((super.__m_nTracksToRead & 4) > 0) && (nStartTrack3 > -1))
		{
			if (msrPar.m_nTerminate > -1)
			{
				super.__m_nTrack3Length = msrPar.m_nTerminate - nStartTrack3 + 1;
			}
			else
			{
				super.__m_nTrack3Length = p_sTrack.length() - nStartTrack3;
			}
		}
		else
		{
			super.__m_nTrack3Length = 0;
		}

		if (s_Logger.isDebugEnabled()) 
		{
			s_Logger.debug("Track1 length : " + super.__m_nTrack1Length);
			s_Logger.debug("Track2 length : " + super.__m_nTrack2Length);
			s_Logger.debug("Track3 length : " + super.__m_nTrack3Length);
		}

		try
		{
			//zero-length track1 should be handled in the error routine
			if(((super.__m_nTracksToRead & 1) > 0) && nStartTrack1 > 0 && p_sTrack.charAt(nStartTrack1) != '\u00f1')
			{
				// A start at index 0, or a start character equal to the tested marker, leaves the
				// buffer untouched. Sentinels are searched from the track start onward, so the
				// first '?' after the start ends the track; when a sentinel is missing, the
				// computed length bounds the cut instead.
				int nFirstSentinel = p_sTrack.indexOf('%', nStartTrack1);
				int nLastSentinel = p_sTrack.indexOf('?', nStartTrack1);
				int nBegin;
				int nEnd;

				if (super.getTransmitSentinels())
				{
					if(nFirstSentinel < 0)
					{
						nBegin = nStartTrack1 + 1;
					}
					else
					{
						nBegin = nFirstSentinel;
					}
					if (nLastSentinel < 0)
					{
						nEnd = nStartTrack1 + super.__m_nTrack1Length;
					}
					else
					{
						nEnd = nLastSentinel + 1;
					}
				}
				else
				{
					if(nFirstSentinel < 0)
					{
						nBegin = nStartTrack1 + 1;
					}
					else
					{
						nBegin = nFirstSentinel + 1;
					}
					if (nLastSentinel < 0)
					{
						nEnd = nStartTrack1 + super.__m_nTrack1Length;
					}
					else
					{
						nEnd = nLastSentinel;
					}
				}
				// Substring errors, such as an end before the start, become JPOS_E_FAILURE through
				// the catch below.
				super.__m_Track1DatabyteArray = p_sTrack.substring(nBegin, nEnd).getBytes();
			}
			//zero-length track2 should be handled in the error routine
			if(((super.__m_nTracksToRead & 2) > 0) && nStartTrack2 > 0 && p_sTrack.charAt(nStartTrack2) != '\u00f2')
			{
				int nFirstSentinel = p_sTrack.indexOf(';', nStartTrack2);
				int nLastSentinel = p_sTrack.indexOf('?', nStartTrack2);
				int nBegin;
				int nEnd;

				if (super.getTransmitSentinels())
				{
					if(nFirstSentinel < 0)
					{
						nBegin = nStartTrack2 + 1;
					}
					else
					{
						nBegin = nFirstSentinel;
					}
					if(nLastSentinel < 0) 
					{
						nEnd = nStartTrack2 + super.__m_nTrack2Length;
					}
					else 
					{
						nEnd = nLastSentinel + 1;
					}
				}
				else
				{
					if(nFirstSentinel < 0)
					{
						nBegin = nStartTrack2 + 1;
					}
					else
					{
						nBegin = nFirstSentinel + 1;
					}
					if(nLastSentinel < 0) 
					{
						nEnd = nStartTrack2 + super.__m_nTrack2Length;
					}
					else
					{
						nEnd = nLastSentinel;
					}
				}
				super.__m_Track2DatabyteArray = p_sTrack.substring(nBegin, nEnd).getBytes();
			}
			//zero-length track3 should be handled in the error routine
			if(((super.__m_nTracksToRead & 4) > 0) && nStartTrack3 > 0 && p_sTrack.charAt(nStartTrack3) != 's')
			{
				int nFirstSentinel = p_sTrack.indexOf(';', nStartTrack3);
				int nLastSentinel = p_sTrack.indexOf('?', nStartTrack3);
				int nBegin;
				int nEnd;

				if (super.getTransmitSentinels())
				{
					if(nFirstSentinel < 0)
					{
						nBegin = nStartTrack3 + 1;
					}
					else
					{
						nBegin = nFirstSentinel;
					}
					if(nLastSentinel < 0) 
					{
						nEnd = nStartTrack3 + super.__m_nTrack3Length;
					}
					else
					{
						nEnd = nLastSentinel + 1;
					}
				}
				else
				{
					if(nFirstSentinel < 0)
					{
						nBegin = nStartTrack3 + 1;
					}
					else
					{
						nBegin = nFirstSentinel + 1;
					}
					if(nLastSentinel < 0) 
					{
						nEnd = nStartTrack3 + super.__m_nTrack3Length;
					}
					else
					{
						nEnd = nLastSentinel;
					}
				}
				super.__m_Track3DatabyteArray = p_sTrack.substring(nBegin, nEnd).getBytes();
			}
		}
		catch (Exception e) 
		{
			s_Logger.error("Could not make track data", e);
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not make track data!", e);
		}
	}

	/**
	 * Requires the device open, claimed and enabled, and stores the level for the queue thread
	 * before choosing the test. Internal and external checks only set the health text; interactive
	 * enables data events and shows the dialog; level -1 calls checkHealthNotify(true). Any other
	 * level throws JPOS_E_ILLEGAL with the level already stored.
	 */
	@Override
	public void checkHealth(int level) throws JposException 
	{
		/** check device status */
		if(!this.getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		if(!this.getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		
		if(!this.getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		
		this.__m_nLevel = level;
		switch (level)
		{
		case JposConst.JPOS_CH_INTERNAL:
			this.vSetHealthText("Internal Health Check Succeeded");
			break;
			
		case JposConst.JPOS_CH_EXTERNAL:
			this.vSetHealthText("External Health Check Succeeded");
			break;
			
		case JposConst.JPOS_CH_INTERACTIVE:
			if(!this.getDataEventEnabled())
			{
				this.setDataEventEnabled(true);
			}
			if(	m_scd == null)
			{
				m_scd = new MsrHealthCheck(
						super.__m_EventCallbacks.getEventSource(),
						JposConst.JPOS_CH_INTERACTIVE
				);
				m_scd.setVisible(true);
			}
			else
			{
				// On reuse, track data is cleared and the dialog reset before it is shown again.
				this.initializeTrackData();
				m_scd.reset();
			}
			m_scd.setVisible(true);
			this.vSetHealthText("Interactive Health Check Completed");
			break;

		case -1:
			this.checkHealthNotify(true);
			break;

		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid check value");
		}
	}
    
	/**
	 * Rebuilds the reader mask from configuration on every call, with the same rules as open,
	 * writing the results back to __m_nMsr, __m_nRfid and __m_nEmv. Bit 0 is MSR, bit 1 RFID and
	 * bit 2 EMV, so msr=1, rfid=1 and no EMV give 3. When forFx is false and always-on readers
	 * exist, their bits are toggled by XOR: with always-on mask 1 the same example gives 2.
	 */
	private byte getReaderMask(boolean forFx) {
		this.__m_nMsr = 1;
        if (super.__m_JposEntry.hasPropertyWithName("msr"))
        {
        	this.__m_nMsr = ((Integer)super.__m_JposEntry.getPropertyValue("msr")).intValue();
            s_Logger.debug("Configuration file has property msr set to " + this.__m_nMsr);
        }
		
		this.__m_nRfid = 0;
		
		if (super.__m_JposEntry.hasPropertyWithName("rfid"))
		{
			int rfidValue = ((Integer)super.__m_JposEntry.getPropertyValue("rfid")).intValue();
            s_Logger.debug("Configuration file has property rfid with value " + rfidValue);
			if (rfidValue == 1)
			{
				this.__m_nRfid = 1;
	            s_Logger.debug("Configuration file has property rfid value set to " + this.__m_nRfid);
			}
		}
		else if (super.__m_JposEntry.hasPropertyWithName("cpem"))
		{
			int cpemValue = ((Integer)super.__m_JposEntry.getPropertyValue("cpem")).intValue();
            s_Logger.debug("Configuration file has property cpem with value " + cpemValue);
			if (cpemValue == 1)
			{
				this.__m_nRfid = 1;
	            s_Logger.debug("Configuration file has property cpem value set to " + this.__m_nRfid);
			}
		}
		
		this.__m_nEmv = 0;
		
		if (super.__m_JposEntry.hasPropertyWithName("chipcard"))
		{
			this.__m_nEmv = ((Integer)super.__m_JposEntry.getPropertyValue("chipcard")).intValue();
			s_Logger.debug("Configuration file has property chipcard set to " + this.__m_nEmv);
		}
		else if (super.__m_JposEntry.hasPropertyWithName("emv"))
		{
			this.__m_nEmv = ((Integer)super.__m_JposEntry.getPropertyValue("emv")).intValue();
			s_Logger.debug("Configuration file has property emv set to " + this.__m_nEmv);
		}

		byte readerDataToSend;
		readerDataToSend = (byte)this.__m_nMsr;		
		readerDataToSend = (byte)(readerDataToSend | ((this.__m_nRfid & 0xFF) << 1));
		readerDataToSend = (byte)(readerDataToSend | ((this.__m_nEmv & 0xFF) << 2));
		
		if(!forFx && this.m_alwaysEnabledReaderMask != 0) {
			readerDataToSend ^= this.m_alwaysEnabledReaderMask;
		}
		
		return readerDataToSend;
	}
	
	/**
	 * Sends CLESSMODE=<value> to the device only when the mask includes the contactless bit 2 and
	 * ClessMode is configured; that property must hold an Integer.
	 */
	private void SetClessMode(byte readerDataToSend) throws JposException
	{
		
		if (super.__m_JposEntry.hasPropertyWithName("ClessMode") 
				&& (readerDataToSend & 2)> 0)	    	
		{                
			int iClessModeProperty = (Integer) __m_JposEntry.getPropertyValue("ClessMode");                
			
			String sClessModeProperty = "CLESSMODE=" + iClessModeProperty;
			
			this.updateAppVars(sClessModeProperty);
			
			s_Logger.info(
					"Set cless mode to: " + iClessModeProperty);	                        
		}
	}
	
	/**
	 * Runs only for terminal sub-model 1 with app version at least 1601 and a contactless mode
	 * between 11 and 16, taken from ClessMode or else from the device app variable. Each VAS_<n>
	 * property whose value is not "n/a" is sent through directIO 231, and a non-zero status in the
	 * returned event aborts with JPOS_E_FAILURE naming the property.
	 */
	private void ConfigureVAS() throws JposException
	{
		
		if (__m_nTerminal_subModel == 1 
				&& __m_nAppVersion >= 1601)	    	
		{                
			int iClessMode = 0;	
			
			if (super.__m_JposEntry.hasPropertyWithName("ClessMode")) 
			{	                	
				iClessMode =  (Integer) __m_JposEntry.getPropertyValue("ClessMode");                
			}
			else 
			{                	
				String sClessMode = getAppVarReturnValueString("CLESSMODE");
				// A missing or non-numeric app variable throws NumberFormatException here, which
				// propagates to the caller of StartReader.
				iClessMode = Integer.valueOf(sClessMode); 
			}
			
			if (iClessMode >= 11 && iClessMode <= 16) 				
			{
				s_Logger.info("Configure VAS lib");

				Enumeration properties = __m_JposEntry.getPropertyNames();
				while(properties.hasMoreElements())
				{
					String propertyName = (String)properties.nextElement();

					if(propertyName.startsWith("VAS_"))
					{
						String value = (String)__m_JposEntry.getPropertyValue(propertyName);
						if(value.equalsIgnoreCase("n/a"))
							continue;

						// The text after VAS_ must be an integer: index 0 sends the value alone
						// and any other index sends "#VCS#" + index + value. Example: VAS_2 =
						// "abc" sends "#VCS#2abc".
						String vasIndex = propertyName.replace("VAS_", "");
						int idx = Integer.valueOf(vasIndex);

						Object[] vasArgs = new Object[1]; 
						if(idx != 0)
							vasArgs[0] = "#VCS#" + vasIndex + value;
						else 
							vasArgs[0] = value;

						directIO(231, new int[]{6},vasArgs );

						// The code expects directIO to have replaced the argument with a
						// DirectIOEvent whose data field holds the status.
						DirectIOEvent doEvt = (DirectIOEvent) vasArgs[0];

						if(doEvt.getData()!=0) {
							s_Logger.error("vas error: "+ doEvt.getObject());
							throw new JposException(JposConst.JPOS_E_FAILURE, "VAS configure error: "+propertyName);
						}
					}
				}

			}
		} else	{
			s_Logger.info("UIA does not support VAS, ignore all those VAS configurations");	        		
		}
	}
	/**
	 * Sends the reader-enable command with readerDataToSend as byte 2, after setting the
	 * contactless mode and, for contactless, the VAS configuration. Up to three sends: -14 waits
	 * 100 ms and retries, -20 or a send failure throws extended error 299. Status 0 or 1 stores
	 * the enabled readers from byte 4 in __m_nReader; any other status, including a third -14,
	 * throws. The device must enable exactly the requested readers, otherwise the call throws
	 * after __m_nReader was already updated.
	 */
	private void StartReader(byte readerDataToSend) throws JposException {
		byte[] response = null;
		byte byError = 0;
		byte tries = 3;
		
		// ingCmd refers to the shared constant array, so byte 2 of that array is overwritten on
		// every call.
		byte[] ingCmd = TELIUM_DATA_FX_ENABLE_1;
		
		ingCmd[2] = readerDataToSend;

    	this.SetClessMode(readerDataToSend);			        	
    	if ((readerDataToSend & 2) > 0)
    	{
    		this.ConfigureVAS();
    	}
		
		s_Logger.debug("Enable MSR Reader " + readerDataToSend);
		// Records which TracksToRead value was in force when the readers were started.
		this.__m_nLastTrackSetting = this.__m_nTracksToRead;
		
		while(tries-- > 0)
		{
			try
			{
				response = this.__m_MessageHandler.sendRcvMsg((byte) 0x41, ingCmd, ingCmd.length);

				// The JposException thrown for -20 is itself caught below and rethrown as extended
				// error 299 with the same message.
				if(response[3] == -20)
				{
					s_Logger.fatal("Return code xEC Track not supported. JposException thrown");
					throw new JposException(
							JposConst.JPOS_E_FAILURE,
							"Track not supported"
					);
				}
				else if(response[3] == -14)
				{
					Sleep(100); // wait and retry
					continue;
				}
				else if(response[3] == -8)
				{
					// A system error is only logged; the loop then ends and the status check after
					// it throws.
					s_Logger.fatal("UIA returns a system error to enable msr.");
				}
				else
				{
					s_Logger.debug("enable msr successfully");
					break;
				}
			}
			catch(Exception e)
			{
				s_Logger.fatal("Could not start MSR reader " + e.getMessage(), e);
				throw new JposException(	
						JposConst.JPOS_E_EXTENDED,
						299,
						e.getMessage(),
						e
				);
			}
			// Reached only after -8; every other outcome has already left this pass by break,
			// continue or throw.
			break;
		}

		byError = response[3];
		if ((byError == 0) || (byError == 1))
		{
			this.__m_nReader = response[4];
			s_Logger.info("Readers enabled: " + __m_nReader);
			
		}
		else
		{
			s_Logger.fatal("Error response from device.");
			String errorMessageString = this.getLastError();
			if(errorMessageString == null)
				errorMessageString = "Device failed to enable, no last error message available";

			s_Logger.fatal(errorMessageString);
			throw new JposException(
					JposConst.JPOS_E_EXTENDED,
					299,
					errorMessageString
			);
		}
		
		// Example: requesting 7 while the device reports 5 throws "required readers: 7; only
		// enabled: 5".
		if (readerDataToSend != response[4]) {
			throw new JposException(	
					JposConst.JPOS_E_EXTENDED,
					299,
					"required readers: " + readerDataToSend + "; only enabled: " + this.__m_nReader );
		}
	}
	/**
	 * Starts the readers from configuration alone; getReaderMask(true) does not remove always-on
	 * readers.
	 */
	@Override
	protected void vStartReader() throws JposException {
		this.StartReader(this.getReaderMask(true));
	}
	/**
	 * Under the same sub-model, version and contactless-mode conditions as ConfigureVAS, and only
	 * if some VAS_ property exists, clears the VAS merchants and re-initialises VAS once. Results
	 * are only logged and every exception is caught and logged, so stopping readers never fails
	 * because of this step.
	 */
	private void resetVAS()
	{
		try {

			if (__m_nTerminal_subModel == 1 
					&& __m_nAppVersion >= 1601)	    	
			{                
				int iClessMode = 0;	

				if (super.__m_JposEntry.hasPropertyWithName("ClessMode")) 
				{	                	
					iClessMode =  (Integer) __m_JposEntry.getPropertyValue("ClessMode");                
				}
				else 
				{                	
					String sClessMode = getAppVarReturnValueString("CLESSMODE");
					iClessMode = Integer.valueOf(sClessMode); 
				}

				if (iClessMode >= 11 && iClessMode <= 16) 				
				{

					// clear VAS merchants once any VAS property is configured
					Enumeration properties = this.__m_JposEntry.getPropertyNames();	
					while(properties.hasMoreElements()) {
						
						String propertyName = (String)properties.nextElement();
						if(propertyName.startsWith("VAS_")) {
							
							s_Logger.info("VAS clear mechants");
				    		
							Object[] vasArgs = new Object[1]; 
							vasArgs[0] = "#VCS#55"; // clear all mechants
				    		directIO(231, 
									 new int[]{6},
				    		 		 vasArgs );

				    		DirectIOEvent doEvt = (DirectIOEvent) vasArgs[0];
							
				    		if(doEvt.getData()!=0) {
								s_Logger.error("VAS clear mechants error: "+ doEvt.getObject());
				    		}
							
				    		s_Logger.info("VAS init");
				    		vasArgs[0] = "#VCS#1"; // init
				    		directIO(231, 
									   new int[]{6},
				    		 		 vasArgs );
				    		
				    		doEvt = (DirectIOEvent) vasArgs[0];
							
				    		if(doEvt.getData()!=0) {
								s_Logger.error("VAS init error: "+ doEvt.getObject());
				    		}
							return;
						}
					}
			
				}
			} else	{
				s_Logger.info("UIA does not support VAS, no need to clear mechants");
			}
		} catch (Exception ex) {
			s_Logger.error("Reset VAS error: "+ex);
		}
	}
	/**
	 * Sends the reader-disable command with the mask in byte 2, sending again up to three times in
	 * all while the device answers -14. Only status 0 counts as success, after which a mask with
	 * the contactless bit also resets VAS. Send failures and other statuses throw extended error
	 * 299 with the device's last error text where available; for offline errors that text is not
	 * fetched.
	 */
	private void stopReader(byte readerDataToSend) throws JposException
	{
		byte[] byData;
		byte attemptCount;
		s_Logger.info("Disabling MSR Reader");
		
		attemptCount = 3;
		byData = new byte[]{0,0,readerDataToSend};
		
		String errorMessageString = "Could not disable MSR reader";
		while (attemptCount-- > 0)
        {
			try 
            {
				byData = this.__m_MessageHandler.sendRcvMsg((byte) 10, byData, byData.length);
				
				if (byData[3] == -14)
				{
					// wait and retry
					Sleep(100);
					continue;
				}
				else if(byData[3] == -8)
				{
					s_Logger.fatal("Cannot disable MSR and RC SYSTEM error");
				}
				else 
				{
					s_Logger.debug("disable msr successfully");
					break;
				}
			} 
			catch (JposException jE) 
			{
				s_Logger.fatal("Could not disable MSR: ", jE);
				if(jE.getErrorCode() != JposConst.JPOS_E_OFFLINE) {
					errorMessageString = this.getLastError();
				}
				if(errorMessageString == null)
				{
					errorMessageString = "Could not disable the MSR Reader";
				}
                
				throw new JposException(JposConst.JPOS_E_EXTENDED,
						299,
						errorMessageString,
						jE);
			}
			break;
        }		
		
		if (byData != null && byData[3] == 0)
		{
			if ((readerDataToSend & 2) > 0)
			{
				this.resetVAS();
			}
			return;
		}

		errorMessageString = this.getLastError();
		if(errorMessageString == null)
		{
			errorMessageString = "Could not disable MSR. Error response from device";
		}

		s_Logger.fatal(errorMessageString);

		throw new JposException(JposConst.JPOS_E_EXTENDED,
				299,
				errorMessageString
		);
	}

	/**
	 * Stops the readers the device last reported enabled, which can include always-on ones.
	 */
	@Override
	protected void disableMSRReader() throws JposException
	{
		s_Logger.info("Disabling all MSR Reader");
		this.stopReader((byte)this.__m_nReader);
	}
	
	/* get the track status from the MSR parsing parameters */
	private int getTrackStatus(MSRParsingParam p)
	{
		// Puts the mapped error of each bad track in its own byte, track 1 lowest, then track 2,
		// then track 3; good tracks leave 0. Example: track 1 error 1 (201) and track 2 error 2
		// (203) give 203 << 8 | 201 = 52169.
		int nIndex = 0;
		int nValue = 0;
		if(!p.m_bGoodTrack1)
		{
            nIndex = this.iReportTrackErr((byte)p.m_nTrackErr1);
            nIndex = (nIndex&0xFF);
			nValue |= (nIndex&0xFF);
		}
		if(!p.m_bGoodTrack2)
		{
            nIndex = this.iReportTrackErr((byte)p.m_nTrackErr2);
            nIndex = (nIndex&0xFF);
			nIndex = (nIndex&0xFF)<<0x8;
			nValue |= nIndex;
		}
		if(!p.m_bGoodTrack3)
		{
            nIndex = this.iReportTrackErr((byte)p.m_nTrackErr3);
            nIndex = (nIndex&0xFF);
			nIndex = (nIndex&0xFF)<<0x10;
			nValue |= nIndex;
		}
		s_Logger.debug("track status: " + nValue);
		return nValue;
	}
	
	/** parse the MSR data in the device format 
	 *  based on the TracksToRead setting, it will enqueue good data
	 * and report track data error if any */
	@Override
	protected MSRParsingParam parseMSRData(byte[] msgBytes, boolean errorOnFailure) throws JposException
	{
		// Only with errorOnFailure true does the result lead to queued events; otherwise it is
		// returned as parsed.
		MSRParsingParam retVal = new MSRParsingParam(msgBytes);
		s_Logger.debug(retVal);
		if(errorOnFailure)
		{
			s_Logger.debug("need to check track errors for TracksToRead: " + this.__m_nTracksToRead);
			// is there any requested track in error?
			if((this.__m_nTracksToRead & 1) > 0 && !retVal.m_bGoodTrack1
					|| (this.__m_nTracksToRead & 2) > 0 && !retVal.m_bGoodTrack2
					|| (this.__m_nTracksToRead & 4) > 0 && !retVal.m_bGoodTrack3)
			{
				s_Logger.error("at least one track error");				
				// report error when the card is swiped
				if(this.__m_nErrorReportingType == 0)
				{
					// Reporting by card drops any queued events and queues a single JPOS_E_FAILURE
					// error without per-track detail.
					s_Logger.debug("report error by card");					
					this.vEmptyEventQueue();					
					this.vEnqueueEvent(new ErrorEvent(
							super.__m_EventCallbacks.getEventSource(),
							JposConst.JPOS_E_FAILURE,
							0,
							super.__m_nDataCount > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
							JposConst.JPOS_ER_CLEAR
					), true);					
				}
				// report track error as soon as possible
				else
				{
					// Reporting by track queues the parse result itself, marked partial; the queue
					// thread then fills the good tracks and fires an extended error with per-track
					// codes.
					s_Logger.debug("report error by track");
					this.vEmptyEventQueue();
					retVal.partialResult = true;
					s_Logger.error("save partial card track data for firing an error event");
					this.vEnqueueEvent(retVal, true);						
				}
			}
			else
			{
				s_Logger.debug("all required tracks data looks good");
				
				// making sure error reporting is triggered when the swiped cards 
				// has absolutely no track,
				if(retVal.m_sTrack1.length() == 0
						&& retVal.m_sTrack2.length() == 0
						&& retVal.m_sTrack3.length() == 0
						&& retVal.m_sTrack4.length() == 0)
				{
					// A card with all four tracks empty passes the per-track check, so it is
					// turned into an error here.
					s_Logger.warn("all track data are actually empty, let's treat it as an error");
					this.vEmptyEventQueue();
					this.vEnqueueEvent(new ErrorEvent(
							super.__m_EventCallbacks.getEventSource(),
							JposConst.JPOS_E_FAILURE,
							0,
							super.__m_nDataCount > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
							JposConst.JPOS_ER_CLEAR
					), true);
				}
				else
				{
					// Unrequested tracks are marked not good so the queue thread drops them.
					// Example: TracksToRead 2 with a bad track 1 and good track 2 raises no error,
					// and track 1 is marked not good before queueing.
					if((this.__m_nTracksToRead & 1)==0)
					{
						retVal.m_bGoodTrack1 = false;
					}
					if((this.__m_nTracksToRead & 2)==0)
					{
						retVal.m_bGoodTrack2 = false;
					}
					if((this.__m_nTracksToRead & 4)==0)
					{
						retVal.m_bGoodTrack3 = false;
					}

					this.vEnqueueEvent(retVal, false);
				}
			}
		}
		else
		{
			s_Logger.debug("no need to parsing track");
		}
		return retVal;
	}
	/**
	 * On a return to power online, restarts the readers and wakes the IO thread blocked after an
	 * offline error; if restarting fails, the error is logged and the notify is not reached, so
	 * that thread keeps waiting. Other status values are ignored.
	 */
	@Override
	public void postStatusChanged(int status) {
		try {
			if(status == JposConst.JPOS_SUE_POWER_ONLINE) {
				s_Logger.debug("status has been changed to online, let's restart msr reader");
				this.vStartReader();
				synchronized(this.m_oEventMonitor) {
					s_Logger.debug("notify to resume msr");
					this.m_oEventMonitor.notify();
				}
			}
		} 
		catch (JposException e) {
			s_Logger.error("cannot start reader");
		}
	}
	
	/**
	 * Magnetic stripe state 1 gives 20; otherwise smartcard state 0 gives 22 and any other value
	 * 21.
	 */
	private int getStatusCode(int magstripe, int smartcard) {
		if(magstripe == 1){
	        return 20;
	    }
	    else {
			if (smartcard == 0)
			{
				return 22;
	        } 
			else {
				return 21; 		
	        }
	    }
	}
	
	/**
	 * Asks the device for chip card status, turns data bytes 1 and 2 into a status code and fires
	 * a status update when it differs from m_ChipCardStatus. A change to 20 ends chip card
	 * polling: the device is disabled under AutoDisable, otherwise the readers restart and card
	 * polling resumes. A JposException, including a non-zero response code, queues an error event
	 * and stops chip card polling.
	 */
	public void pollSCCStatus()
	{
		byte[] response = null;
		byte[] byPacketData = null;
		int status = 20;

		try
		{
			/* SCC command to poll CCR status; */
			response = this.__m_MessageHandler.sendMyMsg(IngenicoConst.ING_CMD_SCC_POLL,
					IngenicoConst.ING_CMD_SCC_POLL.length);

			IngenicoUtility.validateLength(	response, 
					8,
					JposConst.JPOS_E_FAILURE,
					null, s_Logger);
			
			UIAMessageMapper scc_Poll = UIAMessageMapper.parseUIAPacket(response);
			
			byPacketData = scc_Poll.getData();
			
			if(scc_Poll.getResponseCode() == 0)
			{
				/** byPacketData[1] is the magstripe state, byPacketData[2] the smartcard state */
				status = this.getStatusCode(byPacketData[1], byPacketData[2]);
				
				if(status != this.m_ChipCardStatus) {
					
					/* Notify Poll Status Change */
					this.fireStatusUpdateEvent(this, status);
					this.m_ChipCardStatus = status;
					
					if(this.m_ChipCardStatus == 20)
					{
						/* go back to normal card reading */
						if (this.getAutoDisable())
						{
							s_Logger.debug("AutoDisable set to true, disable scc msr control");
							this.setDeviceEnabled(false);
						}
						else {
							this.vStartReader();
							this.removeSOPollState(0x200);
							this.addSOPollState(2);
						}						
					}
				}
				
			} else {
				s_Logger.fatal("Error status from device.  JposException thrown");
				throw new JposException(JposConst.JPOS_E_FAILURE, "Failure Polling Chip Card Status");
			}
		}
		catch (JposException jE)
		{
			s_Logger.error("Poll Sync Chip card status error: " + jE.getMessage());
			this.vEnqueueEvent(new ErrorEvent(super.__m_EventCallbacks.getEventSource(), 
					jE.getErrorCode(),
					jE.getErrorCodeExtended(),
					super.__m_nDataCount > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
							JposConst.JPOS_ER_CLEAR
					), true);	
			this.removeSOPollState(0x200);			
		}		
	}
	/**
	 * Polls EMV data with the encrypted amount "20.000" as payload, repeating command 103 until a
	 * complete message is assembled, then handles it by subcommand: 1 reports status changes and
	 * card removal, 42 treats the message as fallback magnetic stripe data, and anything else is
	 * queued as a DirectIO event 103. Any JposException queues an error event and stops EMV
	 * polling.
	 */
	public void pollEMVData() {
		byte[] byRequestData = null;
		byte[] byPacketData = null;
		byte byMore = 0x00;
		byte[] response = null;
		UIAMessageMapper emvPollResponse = null;
		boolean bMoreData = false;
		EMVMessage msg = null;
		m_EMVDataVector.clear();
		
		String amount= "20.000";
		
		try
		{
			byRequestData = KeyExchangeManager.encrypt(this.__m_JposEntry, this, this.__m_MessageHandler, amount.getBytes());
			// Two ways to finish: once any -128 reply has been seen, the next 0 reply concatenates
			// all stored strings; otherwise each 0 reply is parsed alone, and the loop ends at the
			// last packet, appending every stored packet to the first.
			while (bMoreData == false)
			{
				response = this.__m_MessageHandler.sendRcvMsg((byte) 103, byRequestData, byRequestData.length);
				
				// Now for the part/full data received
				emvPollResponse = UIAMessageMapper.parseUIAPacket(response);
				
				byPacketData = emvPollResponse.getData();

				// Evaluate response
				if (emvPollResponse.getResponseCode() == -128)
				{
					byMore = 0x01;
					s_Logger.debug("More data flag is used");
					// Not finished yet, more data to come
					byPacketData = KeyExchangeManager.decrypt(this.__m_JposEntry, this, this.__m_MessageHandler, byPacketData);
					m_EMVDataVector.add(IngenicoUtility.ISO_8859_1Byte2String(byPacketData));
				}
				else if (emvPollResponse.getResponseCode() != 0)
				{
					s_Logger.fatal("Error status: " + emvPollResponse.getResponseCode() + " from device");
					s_Logger.info("try to get the last error");
					String strError = this.getLastError();
					s_Logger.fatal("Error Message String: " + strError);
					throw new JposException(JposConst.JPOS_E_FAILURE, "Failure Reading EMV Card Data with status: " + emvPollResponse.getResponseCode());
				}
				else
				{
					byPacketData = KeyExchangeManager.decrypt(this.__m_JposEntry, this, this.__m_MessageHandler, byPacketData);
					// Received a packet in good status
					String emvData = IngenicoUtility.ISO_8859_1Byte2String(byPacketData);
					m_EMVDataVector.add(emvData);
					if(byMore == 0x00)
					{
						msg = new EMVMessage(emvData);

						if(msg.isLastPacket()) {
							bMoreData = true;
							msg = new EMVMessage(this.m_EMVDataVector.elementAt(0));
							for(int i = 1; i < this.m_EMVDataVector.size(); ++i) {
								msg.append(this.m_EMVDataVector.elementAt(i));
							}
							
						}
						else {
							s_Logger.debug("more emv message to come. already got sequence number: " + msg.getSequenceNumber());
						}
					}
					else
					{
						String msgcombine = "";
						for(int i = 0; i < this.m_EMVDataVector.size(); i++)
						{
							msgcombine += this.m_EMVDataVector.elementAt(i);
						}

						msg = new EMVMessage(msgcombine);
						bMoreData = true;
					}
				}
			}
			
			if(msg.getSubCommand()== 1)
			{
				// Status messages are queued only when they change, so repeated identical polls
				// add no events.
				if(this.m_EMVStatusString.compareTo(msg.getEMVMsg()) != 0)
				{
					s_Logger.debug("Get emv message: subcmd: " + msg.getSubCommand());
					s_Logger.debug("emv msg: " + msg.getEMVMsg());
					s_Logger.debug("emv status changed");
					this.m_EMVStatusString = msg.getEMVMsg();
					this.vEnqueueEvent(new DirectIOEvent(super.__m_EventCallbacks.getEventSource(),
							103,
							msg.getSubCommand(),
							IngenicoUtility.getISO_8859_1Bytes(msg.getEMVMsg())), false
					);
                    
                    // After removal, an enabled device without AutoDisable leaves EMV polling,
                    // waits delayReStartReader ms on this thread if configured, restarts the
                    // readers and resumes card polling; otherwise the device is disabled.
                    if(isEmvCardRemoved()) {
                        s_Logger.debug("emv card removal detected");
                        try {
                            if (this.getDeviceEnabled() && !this.getAutoDisable())
                            {
                            	s_Logger.debug("re-enable card readers");
                                this.removeSOPollState(0x100);
                                this.m_EMVStatusString = "";
                                if (super.__m_JposEntry.hasPropertyWithName("delayReStartReader"))
                                {
                                	int delay = (Integer)super.__m_JposEntry.getPropertyValue("delayReStartReader");
                                    s_Logger.info("Configuration file has property restart reader delay with value " + delay);
                                    try {
                                        Thread.sleep(delay);
                                    }
                                    catch (InterruptedException e) {
                                        s_Logger.error("start reader delay error: " + e);
                                    }
                                }
                                this.vStartReader();
                                this.addSOPollState(2);
                            }
							else
							{
		                        s_Logger.debug("AutoDisable set to true, disable emv msr control");
		                        this.setDeviceEnabled(false);
							}
                        }
                        catch (JposException e) {
                        	s_Logger.error("post emv card process error: " + e);
                            throw e;
                        }
                    }
				}
			} else if(msg.getSubCommand()== 42) {
								
				String msrData = msg.getEMVMsg();
				
				s_Logger.debug("emv fallback msr trackdata: " + msrData);
				
				byPacketData = IngenicoUtility.getISO_8859_1Bytes(msrData);
				// Byte 0 is set to 0 before parsing, and parseMSRData with errorOnFailure true
				// queues the tracks or an error as for a normal swipe.
				byPacketData[0] = 0x00; /** change header to non-emv */
				parseMSRData(byPacketData, true); // parse the msr data to output when its used as fallback
			}
			else
			{
				s_Logger.debug("emv response message for poll: " + msg);
				s_Logger.debug("Get emv message: subcmd: " + msg.getSubCommand());
				s_Logger.debug("emv msg: " + msg.getEMVMsg());
				// Every other subcommand is queued each time, without the change check used for
				// subcommand 1.
				this.vEnqueueEvent(new DirectIOEvent(super.__m_EventCallbacks.getEventSource(),
						103,
						msg.getSubCommand(),
						IngenicoUtility.getISO_8859_1Bytes(msg.getEMVMsg())), false
				);
			}
		}
        catch (JposException jE)
        {
        	s_Logger.error("Poll EMV data error: " + jE.getMessage());
            // EMV polling stops after one reported failure and resumes only when bit 0x100 is
            // added again, as happens when card polling sees reader source 2 or 4.
            this.vEnqueueEvent(new ErrorEvent(super.__m_EventCallbacks.getEventSource(), 
                    jE.getErrorCode(),
                    jE.getErrorCodeExtended(),
                    super.__m_nDataCount > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
                    JposConst.JPOS_ER_CLEAR
                    ), true);
            this.removeSOPollState(0x100);
        }
	}
}
