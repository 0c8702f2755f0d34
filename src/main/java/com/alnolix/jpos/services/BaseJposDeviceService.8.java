package com.alnolix.jpos.services;

import com.alnolix.jpos.JposDeviceServiceConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.telium.IngDeviceManager;
import com.alnolix.util.IngenicoUtility;
import java.util.concurrent.Semaphore;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * This class implements a base jpos device service class that can be used in implementing specific OPOS device service
 */
public abstract class BaseJposDeviceService implements BaseService, MessageHandlerClient,
						       UIAConst, JposConst, JposServiceInstance, JposDeviceServiceConst{


	private static final String[][] toneProps =
	{
			{"tone1Timer",    "TONE1TIMER="},
			{"tone2Timer",    "TONE2TIMER="},
			{"tone1Frequency","TONE1FREQUENCY="},
			{"tone2Frequency","TONE2FREQUENCY="}
	};
	
	// serializes button polling
	private Semaphore m_btn_poll = new Semaphore(1);

	/**
	 * EventCallbacks provides access to firing and logging events
	 */
	protected EventCallbacks __m_EventCallbacks = null;
	
	/**
	 * jpos entry for this instance of the device service.
	 */
	protected JposEntry __m_JposEntry;

	/**
	 * Current form to be displayed, used when polling for button data
	 */
	protected String __m_currentDisplayForm = "";

	/**
	 * Platform, selects how button data is polled
	 */
	protected int __m_nPlatform;
	
	/**
	 * First track data
	 */
	protected byte[] __m_Track1DatabyteArray;
	
	/**
	 * Second track data
	 */
	protected byte[] __m_Track2DatabyteArray;
	
	/**
	 * Third track data
	 */
	protected byte[] __m_Track3DatabyteArray;

	/**
	 * Logger for the class
	 */
	private static Logger s_Logger = Logger.getLogger(BaseJposDeviceService.class);

	private boolean   __m_bTerminalActivated = false;
	
	/**
	 * message handler used to communicate with the device
	 */
	protected MessageHandler __m_MessageHandler;

	/**
	 * Power notify
	 */
	protected int __m_nPowerNotify;

	/**
	 * Power reporting capability
	 */
	protected int __m_nCapPowerReporting;

	/**
	 * handle for the queue thread.
	 * this will be used to stop the thread
	 */
	protected Thread __m_QueueThread;

	/**
	 * handle for the IO thread.
	 * this will be used to stop the thread
	 */
	protected Thread __m_IOThread;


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

		try
		{
			/** Scan string for Beginning of track data */
			for (int nNdx = 5; nNdx < sTrackString.length () && nNdx != (sTrackString.length () - 2); nNdx++)
			{
				// The two marker characters per track differ: 'a', 'b' and 'c' start a track that
				// is copied out, while 'ñ', 'ò' and 's' only stop the count for the other tracks
				// and leave that track's array unchanged.
				if ('a' == sTrackString.charAt (nNdx) || 'ñ' == sTrackString.charAt (nNdx))
				{
					/** Track1 data received */
					nTrack1Idx = nNdx;
					// Setting 0x8000 both restarts the count for this track and marks it as
					// active; the increment below runs on the same pass, so the marker character
					// is counted too.
					nTrack1Data = 0x8000;

					// Clearing bit 15 freezes the other tracks' lengths at their current values,
					// so each track ends where the next marker starts.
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

				// Each character after a marker adds one to the active track, so the low 15 bits
				// grow with the track length. A track longer than 0x7FFF characters would carry
				// into bit 15 and corrupt the count.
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

		// Bit 15 is removed from all counts, so the track still active at the end of the scan
		// keeps its length as well.
		nTrack1Data &= 0x7FFF;
		nTrack2Data &= 0x7FFF;
		nTrack3Data &= 0x7FFF;

		/** Build up array of bytes */
		try
		{
			// An index of 0 means no marker was found for this track. Index 0 can't be a real
			// marker because scanning starts at 5, so in that case the track's array keeps its
			// earlier value.
			if ((nTrack1Idx > 0) && (sTrackString.charAt (nTrack1Idx) != 'ñ'))
			{
				s_Logger.debug ("Track1 has data");
				// This array is replaced by the next line's getBytes result, so its size has no
				// effect.
				__m_Track1DatabyteArray = new byte[nTrack1Data];
// Length counts the marker too, so the substring from marker+1 to marker+length holds length-1
// characters. Example: marker at 10 with length 5 takes the characters at 11 through 14.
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
	
	
	public boolean isTerminalActivated() {
		boolean bActivated = false;
		if(__m_MessageHandler != null) {
			bActivated = __m_MessageHandler.getTerminalActivated();
		}
		// Either flag counts. A handler that reports active makes this true even after
		// setTerminalActivated(false) has cleared the local flag.
		return __m_bTerminalActivated || bActivated;
	}
	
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
    	// A failure (for example, no handler yet) is returned as the error text instead of being
    	// thrown, so callers always get a string.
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

    public String retrieveToneProperties() throws JposException {
    	StringBuffer buf = new StringBuffer();
    	// Only properties that exist and are non-empty are used, joined by '\n' as lines such as
    	// "TONE1TIMER=<value>". The result is empty when none are set.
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
		byte[] ButtonData = null ;
		byte[] bmsg = null;
		boolean exitPolling = false;
		byte[] secmsg = null;
		Object event = null;
		// Packets are collected across repeated poll rounds, and all of their data are decrypted
		// and joined below.
		this.getPollDataVector().clear();
		byte status = 0;
		try {
			// The permit is held for the whole poll and every return path below releases it once,
			// so a new return path must also release it, or later polls block forever.
			m_btn_poll.acquireUninterruptibly ();
			// Bit 4 of the poll state allows button polling. Paths that end the poll for good
			// clear it; the no-data and key-press paths leave it set so the caller can poll again.
			if((this.getSOPollState() & 4) != 4){
				m_btn_poll.release();
				return false;
			}
			while(exitPolling == false){
				// Platform 0 sends the plain UIA_MSG_X16 request. Any other platform sends the
				// current form name, prefixed with 0x1C, encrypted and sent as ENCRYPTED_PIN.
				if(__m_nPlatform == 0){
					bmsg = __m_MessageHandler.sendMyMsg(UIA_MSG_X16, UIA_MSG_X16.length);
				}else{
					String formDisplay = "\u001c" + __m_currentDisplayForm;
					secmsg = KeyExchangeManager.encrypt(__m_JposEntry,this,this.__m_MessageHandler,formDisplay.getBytes());
					bmsg = __m_MessageHandler.sendRcvMsg((byte) DirectIODataCommand.ENCRYPTED_PIN, 
							secmsg,
							secmsg.length);
				}
				// A reply shorter than 5 bytes throws JposException, which stops polling through
				// the catch below.
				IngenicoUtility.validateLength(bmsg, 5, JposConst.JPOS_E_FAILURE, "Could not get input data", s_Logger);
				UIAMessageMapper map = UIAMessageMapper.parseUIAPacket(bmsg);
				this.getPollDataVector().add(map);
				map.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);
				map.getData();
				status = map.getResponseCode();
				switch(status){
				// A response code of -128 sends the request again and keeps this packet, so its
				// data are joined with the next ones.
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
				// Unknown codes throw here, so the default branch of the later switch is reached
				// only by codes listed in this switch but not handled there.
				default:
					exitPolling = true;
					s_Logger.error("Error status from device.  JposException thrown");
					throw new JposException(JposConst.JPOS_E_FAILURE,"Failure Reading Button Data");

				}
			}
			for(int i = 0;i < this.getPollDataVector().size();i++){
				UIAMessageMapper pollData = this.getPollDataVector().elementAt(i);
				byte[] data = pollData.getData();
				byte[] decrypt= KeyExchangeManager.decrypt(__m_JposEntry,this,this.__m_MessageHandler,data);
				ButtonData = IngenicoUtility.append(ButtonData, decrypt);
			}
		} catch (JposException ja) {
			s_Logger.error(String.format("Polling data JposException: %d, %d, %s",ja.getErrorCode(),ja.getErrorCodeExtended(),ja.getMessage()));
			// error just stop data polling
			this.removeSOPollState(4);
			m_btn_poll.release ();
            // Offline errors fire DirectIO 146 with 100008 and the exception message; other errors
            // fire 100000 with the handler's last error text.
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
		}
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
			// With no button data, the event number is 100007 and the object is a single zero
			// byte. Otherwise the number is the first data byte read as unsigned, from 0 to 255.
			this.__m_EventCallbacks.fireDirectIOEvent (new DirectIOEvent (this.__m_EventCallbacks.getEventSource (), 146, ButtonData == null ? 100007: ButtonData[0] & 0xFF, ButtonData == null ? defaultData : ButtonData));
			s_Logger.debug ("Fire Direct io Event with data: " + (ButtonData == null ? 100007: ButtonData[0] & 0xFF)  + " obj: " + IngenicoUtility.getMsgBytes_ (ButtonData == null ? defaultData : ButtonData, (ButtonData == null ? defaultData : ButtonData).length));
			return true;
		// A -9 code never gets here, because the first switch throws for it. The event object here
		// is always null.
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
			// A key press keeps bit 4 set and returns false, so polling continues. This path reads
			// the first byte as signed.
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
		// Going online fires POWER_ONLINE only when power reporting is supported and enabled.
		// Going offline always stops reporting.
		if(true == pwroffline)
		{
			if( ( 0 != __m_nCapPowerReporting ) &&
			( JposConst.JPOS_PN_ENABLED == __m_nPowerNotify ) )
			{
				s_Logger.debug("power report set to online");
				IngDeviceManager.getInstance().DeviceStartPowerReporting(this, this.__m_JposEntry);
				this.fireStatusUpdateEvent(JposConst.JPOS_SUE_POWER_ONLINE);
			}
		}
		else
		{
			s_Logger.debug("disable power reporting");
			IngDeviceManager.getInstance().DeviceStopPowerReporting(this, this.__m_JposEntry);
		}
	}
	
	public void checkHealthNotify(boolean isLocal) {
    	if (__m_JposEntry.hasPropertyWithName("OPOS")) {
    		// The OPOS property is cast to Boolean, so a value of any other type throws
    		// ClassCastException.
    		Boolean propValue = ((Boolean) __m_JposEntry.getPropertyValue("OPOS")).booleanValue();
    		s_Logger.debug("opos implementation: " + propValue);
    		if (propValue.booleanValue() == true) {
    			s_Logger.debug("signal opos test with health check results");
    			// Data status -1 reports that the health check passed and -2 that it failed.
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
	
	private byte[] parseBeepParameters(String beepParmsString) throws JposException {
		
		// Spaces are removed first, so "Duration = 500" parses the same as "Duration=500". Either
		// ';' or ',' separates pairs.
		String parms = IngenicoUtility.removeSpaces (beepParmsString.toString ().trim ());
		String[] parmsArray = parms.split(";|,");
		// Defaults of CLICK (10) and LOW (1400) apply to any parameter that isn't given.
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
							// A numeric duration is divided by 10. Example: 500 becomes 50, the
							// same as LONG, and values from 1 to 9 become 0.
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
							// A frequency of zero is accepted; only negative values are rejected.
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
		// Both values are packed little-endian as 4 bytes each. Example: 1400 (0x578) becomes
		// bytes 4 to 7 = 0x78, 0x05, 0, 0.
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
	
	public void endMessageHandler() {
    	s_Logger.info("end MessageHandler: " + this.hashCode());
		// Each teardown step has its own try block, so a failure in key exchange or the comm
		// daemon still lets the handler be closed.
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
	
	public void stopThreads() {
		try {
			s_Logger.debug ("stop Threads for: " + __m_JposEntry.getLogicalName());
			//stop thread by setting __m_bIsThreadAlive to false
			this.set__m_bIsThreadAlive(false);
			if(__m_IOThread != null && __m_IOThread.isAlive())
			{
				__m_IOThread.interrupt(); // interrupt thread as it might be sleeping
			}
			while(__m_IOThread != null && __m_IOThread.isAlive()) {
				s_Logger.debug ("wait for io poll thread exits");
				try{
					Thread.sleep(50);
		            // The interrupt is sent again each round in case the thread cleared its flag
		            // before it checked the alive flag. Stopping the IO thread comes before
		            // stopping the queue thread.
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
					Thread.sleep(50);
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
