/*
 * Implements the magnetic stripe reader part of a JavaPOS device service for a terminal reached
 * through __m_MessageHandler; BaseJposDeviceService and subclasses supply the rest of the service.
 * The constructor, open and reinitialize set the property state that the getters and setters read,
 * and most getters only require an open device. vStartReader sends the track selection held in
 * __m_nTracksToRead. bWaitOnCardData polls the terminal, joins the reply packets, passes them
 * through KeyExchangeManager.decrypt and hands the raw text to parseMSRData, which locates track
 * markers and fills the per-track error array. vMakeTrackData cuts track bytes out of a raw
 * string, and vParseTrack1 to vParseTrack3 turn them into account, name, date and service code
 * fields. Data, direct IO and error events share one Vector queue: new data goes in at index 0,
 * dequeueEvent removes from the end, and __m_nDataCount tracks the queued data.
 */
package com.alnolix.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.util.IngenicoUtility;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * Common functionality of the MSR service for UIA terminals.
 */
public abstract class BaseMSRService extends BaseJposDeviceService
implements UIAConst, Interface5992Const,MSRConst
{

	private static Logger s_Logger = Logger.getLogger(BaseMSRService.class);

	/**
	 * Indicates whether the device supports ISO format.
	 * */
	protected boolean __m_bCapISO;

	/**
	 * Indicates whether the device supports JISOne format.
	 * */
	protected boolean __m_bCapJISOne;

	/**
	 * Indicates whether the device supports JISTwo format.
	 * */
	protected boolean __m_bCapJISTwo;

	/**
	 * Indicates the tracks to read from a card.
	 */
	protected int __m_nTracksToRead;


	/**
	 * Indicates if the data that is read from device should be decoded.
	 * */
	protected boolean __m_bDecodeData;

	/**
	 * Indicates if the data that is read from device should be parsed.
	 * */
	protected boolean __m_bParseDecodeData;

	/**
	 * Indicates the ReportingType of the error (card or track).
	 * */
	protected int __m_nErrorReportingType;

	/**
	 * The data as read from track 4.
	 */
	protected byte[] __m_Track4DatabyteArray;

	/**
	 * Lengths of the tracks found in the raw data.
	 */
	protected int __m_nTrack1Length = 0;
	/**
	 * Like __m_nTrack1Length, counted in vMakeTrackData with bit 0x8000 marking the track
	 * currently being counted; that bit is cleared before the value is used as a length.
	 */
	protected int __m_nTrack2Length = 0;
	protected int __m_nTrack3Length = 0;

	/**
	 * The Account number as read from the card.
	 * */
	protected String __m_sAccountNumber;

	/**
	 * The Expiration date of the Account.
	 * */
	protected String __m_sExpirationDate;

	/**
	 * The Title of the person whose account number is printed on the card.
	 * */
	protected String __m_sTitle;

	/**
	 * The First Name of the person whose account number is printed on the card.
	 * */
	protected String __m_sFirstName;

	/**
	 * The Middle Initial of the person whose account number is printed on the card.
	 * */
	protected String __m_sMiddleInitial;

	/**
	 * The surname of the person whose account number is printed on the card.
	 * */
	protected String __m_sSurname;

	/**
	 * The suffix of the person whose account number is printed on the card.
	 * */
	protected String __m_sSuffix;

	/**
	 * The service code as read from the card.
	 * */
	protected String __m_sServiceCode;

	/**
	 * Any data which is extra in addition to the track 1 data.
	 * */
	protected byte[] __m_Track1DiscretionaryDatabyteArray;

	/**
	 * Any data which is extra in addition to the track 2 data.
	 * */
	protected byte[] __m_Track2DiscretionaryDatabyteArray;

	/**
	 * Indicates whether the data is Ready to be send to application from the device.
	 * */
	protected boolean __m_bDataReady = false;

	/**
	 * Error codes of tracks 1 to 3; 5 marks a track in error.
	 * */
	protected byte[] __m_TrackErrsbyteArray;

	/**
	 * Holds the data.
	 * Used internally by the library only.
	 * */
	protected String __m_sRawData;

	/**
	 * Holds the last track setting used to enable the reader.
	 * Used internally by the library only.
	 * */
	protected int __m_nLastTrackSetting;

	/***
	 * Indicates whether the start and end sentinels are transmitted.
	 */
	protected boolean __m_bTransmitSentinels;

	/***
	 * Indicate whether TransmitSentinels property is supported.
	 */
	protected boolean __m_bCapTransmitSentinel;

	/**
	 * The InetAddress of the device.
	 */
	protected InetAddress __m_InetAddress;

	/**
	 * The status of the device.
	 */
	protected int __m_nStatus;

	/**
	 * Indicates whether the device supports RFID.
	 * 1 = supports RFID
	 * 0 = does not support
	 */
	protected int __m_nRfid;

	/**
	 * Indicates whether the device supports EMV
	 * 1 = supports EMV
	 * 0 = does not support
	 */
	protected int __m_nEmv;

	/**
	 * Indicates whether the device has MSR
	 * 1 = has MSR reader
	 * 0 = does not have
	 */
	protected int __m_nMsr;

	/**
	 * The readers enabled, as reported by the device.
	 */
	protected int __m_nReader;

	/**
	 * The type of reader as given by UIAMessageMapper's getMSRSourceCode method.
	 */
	protected int __m_nReaderSource;

	/**
	 * Disable the MSR.
	 * For internal use.
	 */
	protected boolean __m_bDisableMsr;

	/**
	 * Error locus.
	 * For internal use.
	 */
	protected int __m_nErrorLocus;

	/** Allow track2 parsing without the '=' separator */
	private boolean m_bForceT2Parsing = false;

	/** State of the service object. */
	protected int _m_nSOState;

	/** Queue of pending events; the oldest event is at the end. */
	protected Vector __m_VectorOfEventQueue;

	/** Number of data events in the queue. */
	protected int __m_nDataCount;


	/**
	 * Returns every MSR property to its closed-state default after the base reset; close calls it
	 * last, so a later open starts from the same values as a new instance. It re-reads
	 * forceT2Parsing from the entry, builds a new event queue and a three-slot error array, puts
	 * the service in state 1 and selects all three tracks.
	 */
	protected void reinitialize() throws JposException{

		super.reinitialize();
		s_Logger.info("zero out msr properties");
		__m_bCapISO = false;
		__m_bCapJISOne =false;
		__m_bCapJISTwo = false;
		__m_nTracksToRead = 0;
		__m_bDecodeData = false;
		__m_bParseDecodeData = false;
		// Per-card error reporting is the default; setErrorReportingType accepts only this value
		// and MSR_ERT_TRACK.
		__m_nErrorReportingType = MSR_ERT_CARD;

		// Empties the track arrays and parsed strings to zero-length values rather than null, so
		// the getters return empty data after a reset.
		initializeTrackData();
		__m_bDataReady = false;


		__m_TrackErrsbyteArray = null;
		__m_sRawData = null;
		__m_nLastTrackSetting  = 0;

		__m_bThreadAlive = false;
		__m_bTransmitSentinels = false;
		__m_bCapTransmitSentinel = false;
		__m_InetAddress = null;
		__m_nStatus=0;
		__m_nRfid = 0;
		__m_nEmv = 0;
		// The MSR is assumed present while the RFID and EMV flags are cleared; vStartReader checks
		// the reader bitmask only for flags that are set to 1.
		__m_nMsr = 1;
		__m_nReader = 0;
		// -1 means no reader source has been reported yet; bWaitOnCardData overwrites it from the
		// terminal's reply.
		__m_nReaderSource =-1;
		__m_bDisableMsr = false;
		__m_nErrorLocus = 0;

		m_bForceT2Parsing = false;  
		_m_nSOState= 0;
		__m_nDataCount = 0;

		m_bForceT2Parsing = false;
		// The configured value must be a Boolean, since it is cast without a type check. When the
		// property is absent the option stays false, and vParseTrack2 then ignores track 2 data
		// that has no '=' separator.
		if(__m_JposEntry.hasPropertyWithName("forceT2Parsing")){
			m_bForceT2Parsing = ((Boolean)__m_JposEntry.getPropertyValue("forceT2Parsing")).booleanValue();			
		}
		s_Logger.info(m_bForceT2Parsing?"Force track2 parsing enabled":"Force track2 parsing not enabled");

		// A new Vector drops any events queued before the reset; __m_nDataCount was already set to
		// 0 above to match.
		__m_VectorOfEventQueue = new Vector();
		// One slot for each of tracks 1 to 3; parseMSRData and bWaitOnCardData write into it, so
		// it must exist before any read.
		__m_TrackErrsbyteArray = new byte[3];		
		_m_nSOState= 1;
		// State 1 is the value that setDecodeData and getDataCount compare against to reject calls
		// on a closed device.
		setState(1);
		__m_bThreadAlive = false;
		__m_nCapPowerReporting = 0;// no power reporting
		// With the JavaPOS values 1, 2 and 4 this sum is 7, which vStartReader maps to
		// DATA_FX_ENABLE_1_2_3.
		__m_nTracksToRead = MSR_TR_1 + MSR_TR_2 + MSR_TR_3;		

	}

	/**
	 * Sets up the queue, the error array and state 1 in the same way reinitialize does, so both
	 * paths leave the service ready for open. The forceT2Parsing option is read here once and
	 * again on every reinitialize.
	 */
	public BaseMSRService(String sDeviceName,JposEntry p_JposEntry) throws JposException
	{
		super(sDeviceName, p_JposEntry);

		if(p_JposEntry.hasPropertyWithName("forceT2Parsing")){
			m_bForceT2Parsing = ((Boolean)__m_JposEntry.getPropertyValue("forceT2Parsing")).booleanValue();			
		}
		s_Logger.info(m_bForceT2Parsing?"Force track2 parsing enabled":"Force track2 parsing not enabled");
		
		__m_VectorOfEventQueue = new Vector();
		__m_TrackErrsbyteArray = new byte[3];
		_m_nSOState= 1;
		setState(1);
		__m_bThreadAlive = false;
		__m_nCapPowerReporting = 0;// no power reporting
		__m_nTracksToRead = MSR_TR_1 + MSR_TR_2 + MSR_TR_3;
	}


	/**
	 * After the base open, applies the defaults an application sees right after opening: ISO
	 * capability only, sentinel transmission supported but off, decoding and parsing on, per-card
	 * error reporting, and all three tracks selected. Track data is emptied so nothing from an
	 * earlier session can be read back.
	 */
	public synchronized void open(String sLogicalDeviceName,
			EventCallbacks e_Callback)
	throws JposException
	{
		super.open(sLogicalDeviceName,e_Callback);

		__m_nReader = 0;
		__m_nReaderSource =-1;
		// The MSR is flagged disabled unless the disableMsr property is present and false; a true
		// value keeps this default.
		__m_bDisableMsr = true;
		__m_nErrorLocus = 0;
		if(__m_JposEntry.hasPropertyWithName("disableMsr")){

			if(((Boolean)__m_JposEntry.getPropertyValue("disableMsr")).booleanValue()){
				__m_bDisableMsr = true;
			}else{
				__m_bDisableMsr = false;
			}
		}

		__m_bCapISO = true;
		__m_bCapJISOne = false;
		__m_bCapJISTwo = false;
		__m_nErrorReportingType = MSR_ERT_CARD;
		__m_bCapTransmitSentinel = true;
		__m_bTransmitSentinels = false;
		_m_nSOState= 1;
		__m_bDecodeData = true;
		__m_bParseDecodeData = true;
		__m_nStatus=0;
		initializeTrackData();
		__m_nTracksToRead = MSR_TR_3 + MSR_TR_1 + MSR_TR_2;

		if(s_Logger.isDebugEnabled()){
			s_Logger.debug("MSR open");
		}

	}

	/**
	 * Ends the key exchange, disables and releases the device
	 * and closes the message handler.
	 * */
	public synchronized void close() throws JposException
	{
		// The key exchange is ended before any state check, so this step runs even when the device
		// turns out not to be open.
		KeyExchangeManager.endKeyExchange(__m_JposEntry, this, this.__m_MessageHandler);

		// Disabling and releasing come before the open check, and each runs only if its flag is
		// set, so close works from the open, claimed or enabled state.
		if(getDeviceEnabled())
		{
			setDeviceEnabled(false);
		}
		if(getClaimed())
		{
			release();
		}
		if(!getOpen())
		{
			throw new JposException(102, "Device is not opened");
		}

		// The message handler is closed before the flags are reset and reinitialize clears the MSR
		// state and the event queue.
		__m_MessageHandler.close();	

		setTerminalActivated(false);
		setOpenedStatus(false);
		reinitialize();

		if(s_Logger.isDebugEnabled()){
			s_Logger.debug("MSR Closed");
		}
	}


	/**
	 * The timeout is not used. Claiming only sets the claimed flag, and it fails if the device is
	 * closed or already claimed.
	 */
	public synchronized void claim(int nTimeOut)throws JposException
	{
		if(getOpen()==false)
		{
			throw new JposException(102, "Device is not opened");
		}
		else if(getClaimed()==false)
		{
			setClaimedStatus(true);
			if(s_Logger.isInfoEnabled()){
				s_Logger.info("MSR claimed");
				s_Logger.info("Thread count: " + Thread.activeCount());
				s_Logger.info(toString());
			}
		}
		else
		{
			throw new JposException(JPOS_E_CLAIMED, "Device already claimed");
		}

	}


	/**
	 * Only the health text changes; no command goes to the terminal. Levels 1, 2 and 3 match the
	 * JavaPOS internal, external and interactive checks, and any other level fails with
	 * JPOS_E_ILLEGAL. The device must be open, claimed and enabled, checked in that order.
	 */
	public void checkHealth( int nLevel )throws JposException
	{


		if(!getOpen())
		{
			throw new JposException(JPOS_E_CLOSED,"Device is not opened");
		}
		else  if(!getClaimed())
		{
			throw new JposException(JPOS_E_NOTCLAIMED,"Device is not claimed");
		}
		else if(!getDeviceEnabled())
		{
			throw new JposException(JPOS_E_DISABLED,"Device is not enabled");
		}
		else
		{
			switch(nLevel)
			{
			case 1: // internal
				vSetHealthText("Internal Health Check succeeded");
				break;
			case 2: // external
				vSetHealthText("External Health Check succeeded");
				break;
			case 3: // interactive
				vSetHealthText("Interactive Health Check not implemented");
				break;
			default:
				throw new JposException(JPOS_E_ILLEGAL, "Invalid check value");

			}//-------switch-------//
		}//------else-------//

	}
	/**
	 * Like the other property getters in this class, this requires only an open device, not a
	 * claim or enable; open sets ISO support to true.
	 */
	public boolean getCapISO()throws JposException
	{
		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_bCapISO;
	}

	public boolean getCapJISOne()throws JposException
	{
		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_bCapJISOne;
	}

	public boolean getCapJISTwo()throws JposException
	{
		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_bCapJISTwo;
	}

	public boolean getCapTransmitSentinels()throws JposException
	{
		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_bCapTransmitSentinel;
	}

	/**
	 * Filled by vParseTrack1, vParseTrack2 or vParseTrack3. After initializeTrackData, or when
	 * track 2 held a non-numeric account, it is the empty string, not null.
	 */
	public String getAccountNumber() throws JposException
	{
		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_sAccountNumber;
	}

	public boolean getDecodeData() throws JposException
	{
		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_bDecodeData;
	}

	/**
	 * Causes the capture of decoded data to be enabled or disabled
	 * based on the parameter <i>b</i>
	 * @param b true if data has to be decoded; false disables decoding and parsing
	 */
	public void setDecodeData(boolean b)
	throws JposException
	{
		// The closed check here uses state 1 rather than getOpen. Turning decoding off also turns
		// parsing off, while turning it on leaves parsing unchanged, so parsing is never on while
		// decoding is off.
		if(getState() == 1)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		__m_bDecodeData = b;
		if(b== false)
		{
			__m_bParseDecodeData = b;
		}
	}

	public boolean getParseDecodeData()   throws JposException
	{
		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_bParseDecodeData;
	}

	/**
	 * Turning parsing on also turns decoding on, the other half of the rule kept by setDecodeData;
	 * turning parsing off leaves decoding unchanged.
	 */
	public void setParseDecodeData(boolean b)
	throws JposException{

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		__m_bParseDecodeData = b;
		if(b== true)
		{
			__m_bDecodeData = b;
		}

	}

	public int getErrorReportingType() throws JposException
	{
		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_nErrorReportingType;
	}

	/**
	 * Rejects any value other than MSR_ERT_CARD or MSR_ERT_TRACK with JPOS_E_ILLEGAL before the
	 * field changes.
	 */
	public void setErrorReportingType(int nErrorReportingtype)
	throws JposException
	{
		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		if(nErrorReportingtype !=MSR_ERT_CARD && nErrorReportingtype !=MSR_ERT_TRACK)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Invalid reporting type");
		}
		if(s_Logger.isDebugEnabled()){
			s_Logger.debug("set error report type to: " + nErrorReportingtype);
		}
		__m_nErrorReportingType = nErrorReportingtype;
	}



	public boolean getTransmitSentinels() throws JposException{


		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_bTransmitSentinels;
	}

	/**
	 * Fails with JPOS_E_ILLEGAL while the capability is off, as it is after reinitialize; open
	 * turns it on. vMakeTrackData reads this setting to decide whether track 1 keeps its start
	 * sentinel.
	 */
	public void setTransmitSentinels(boolean transmit) throws JposException{

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if(__m_bCapTransmitSentinel == false)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Device does not Transmit sentinel.");
		}
		if(s_Logger.isDebugEnabled()){
			s_Logger.debug("set TransmitSentinels: " + transmit );
		}
		__m_bTransmitSentinels = transmit;

	}

	public String getExpirationDate()  throws JposException{


		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_sExpirationDate;

	}

	public String getFirstName() throws JposException{

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_sFirstName;

	}

	public String getMiddleInitial() throws JposException{

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_sMiddleInitial;

	}

	public String getServiceCode() throws JposException{

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_sServiceCode;

	}

	public String getSuffix() throws JposException{

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_sSuffix;

	}

	public String getSurname() throws JposException{

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_sSurname;

	}

	public String getTitle() throws JposException{

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_sTitle;

	}


	/**
	 * The field's array itself is returned, not a copy.
	 */
	public byte[] getTrack1Data() throws JposException{

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_Track1DatabyteArray;


	}

	public byte[] getTrack1DiscretionaryData() throws JposException{

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_Track1DiscretionaryDatabyteArray;

	}

	public byte[] getTrack2Data() throws JposException{


		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_Track2DatabyteArray;
	}

	public byte[] getTrack2DiscretionaryData() throws JposException{

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_Track2DiscretionaryDatabyteArray;

	}


	public byte[] getTrack3Data() throws JposException {

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_Track3DatabyteArray;    

	}

	/**
	 * Nothing in this class assigns it other than initializeTrackData's empty array.
	 */
	public byte[] getTrack4Data() throws JposException {

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_Track4DatabyteArray;    

	}

	/**
	 * This class defines no setter for it. The value is 7 (all tracks) after construction, open or
	 * reinitialize, and vStartReader, the vParseTrack methods and parseMSRData all read it.
	 */
	public int getTracksToRead() throws JposException{

		if(getOpen()==false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nTracksToRead;
	}//end of getTracksToRead()




	/**
	 * Requires a claim rather than just an open device, and reports a missing claim as
	 * JPOS_E_FAILURE. It empties the track data and parsed fields, drops every queued event and
	 * resets the data count to 0.
	 */
	public void clearInput() throws JposException{

		if(getClaimed()==false)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
		}
		s_Logger.info("MSR.clearInput");
		initializeTrackData();
		vEmptyEventQueue();
	}//end of clearInput()

	/**
	 * Validates the Data contained in Track 1 group.
	 * */

	private boolean bTrack1OK(int start, int end, String track1)
	{
		// Checks the slice [start, end) of the raw data for a '^'-delimited name field. With no
		// '^' at all the track passes; with two '^' in order it passes; with only one it fails.
		// Bad bounds, such as a start of -1 or an end beyond the string, make substring throw and
		// the track fail. Example: "4111^DOE/J^2512" has '^' at 4 and 10, so it passes.
		String sTrack = "";
		int endPos = -1;
		int startPos = -1;
		try
		{

			sTrack = track1.substring(start, end);
			startPos =  sTrack.indexOf('^');
			// If the first '^' is at index 0, the second search starts at 0 again and finds that
			// same '^', so endPos equals startPos and the slice fails.
			endPos   =  sTrack.indexOf('^',startPos>0 ? startPos+1 : 0);
			if(startPos == -1)
				return true; 
		}
		catch (Exception e)
		{
			s_Logger.warn("Track1 data may not be OK");
			return false;

		}
		if(  startPos > -1 && endPos > startPos)
		{
			return true;
		}
		return false;
	}

	private boolean bTrack2OK(int start, int end, String track2)
	{
		// Only the slice bounds can make this check fail; a missing '=' is just logged. A start of
		// -1 makes substring throw, and the method returns false.
		int startPos = -1;
		try
		{
			startPos = track2.substring(start, end).indexOf('=');
			if(startPos < 0){
				s_Logger.debug("Track2 doesn't have no additional data");
			}
		}
		catch (Exception e)
		{
			s_Logger.warn("Track2 data may not be OK");
			return false;
		}
		return true;
	}



	/**
	 * Splits track 1 into account^NAME^ followed by expiration, service code and discretionary
	 * data, where NAME is SURNAME [SUFFIX [TITLE]]/FIRST [MIDDLE]. Example: "4111^DOE/JOHN
	 * Q^2512101xyz" gives account 4111, expiration 2512, service code 101, discretionary bytes
	 * xyz, first name JOHN, middle initial Q and surname DOE. Fields it cannot find keep their
	 * earlier values.
	 */
	protected void vParseTrack1(byte[] unencryptedTrack1DatabyteArray){
		// A track not selected in __m_nTracksToRead is left unparsed, and every field keeps its
		// previous value.
		if((this.__m_nTracksToRead & MSR_TR_1) < 1 ){

			s_Logger.warn("TracksToRead is not set to read Track1.  Track1 data not parsed.");
			return;
		}

		int firstsep = 0, secondsep = 0, separator = 0, fname = 0;
		// Decoded with the platform default charset, as in vParseTrack2 and vParseTrack3.
		String track1Str = new String(unencryptedTrack1DatabyteArray);
		if(s_Logger.isDebugEnabled()){
			s_Logger.debug("Track1 data length: " + track1Str.length());
		}

		if(0 == track1Str.length()){
			s_Logger.warn("track data String is empty");
			return;
		}

		firstsep = track1Str.indexOf('^');
		// A '^' at index 0 counts as missing, since the account number before it would be empty.
		if(firstsep > 0){
			__m_sAccountNumber = track1Str.substring(0, firstsep);

			// The second '^' ends the name field. The date takes four characters after it only if
			// something follows them; otherwise it takes whatever remains, which may be fewer than
			// four. In the example, length 26 and secondsep 15 give 25 > 19, so the date is
			// characters 16 to 19.
			secondsep = track1Str.indexOf('^',firstsep > 0 ? firstsep+1 : 0);

			//determine if the value after the second separator
			//includes the discretionary data
			if((track1Str.length()-1) > (secondsep+4)){
				s_Logger.debug("Data exists after expiration date");
				__m_sExpirationDate = track1Str.substring(secondsep+1,secondsep+5);
			}else{
				__m_sExpirationDate = track1Str.substring(secondsep+1);			  
			}
			//getting the discretionary data
			if((track1Str.length()-1) > (secondsep+7)){
				// Reached when more than the three service code characters follow the date, so the
				// rest (from 23 in the example) is discretionary data. With fewer characters, the
				// service code takes what is left, which is empty when the string ends exactly at
				// secondsep+5; when it is shorter still, the code is set to the empty string.
				__m_sServiceCode = track1Str.substring(secondsep+5,secondsep+8);
				__m_Track1DiscretionaryDatabyteArray = track1Str.substring(secondsep+8).getBytes();
			}/*getting the remainder of the service code*/
			else if((track1Str.length()) >= (secondsep+5)){
				__m_sServiceCode = track1Str.substring(secondsep+5);
			}else{
				__m_sServiceCode="";
			}

			//the name ends at the '/' separator, or at the second '^' if there is none
			separator = track1Str.indexOf('/',firstsep > 0 ? firstsep : 0); 
			// Without a '/', separator falls back to the second '^'. The first-name block is then
			// skipped, and the surname is cut from the name field up to its first space, or is the
			// whole field if it has no space.
			if (separator < 0){
				separator = secondsep; 
				s_Logger.debug("Card without Separator");
			}

			if(separator < secondsep)
			{
				// The first name ends at the first space after '/', or at the second '^' when no
				// space comes before it; in the example the space at 13 ends "JOHN".
				fname= track1Str.indexOf(' ', separator); 	
				if(fname < 0 || fname > secondsep)
				{
					fname = secondsep;
				}
				__m_sFirstName =  track1Str.substring(separator+1, fname); 
				//space may occur between two words, skip them.
				if(fname < secondsep)
				{

					// Steps over the run of spaces so the middle initial starts at the next
					// non-space character; in the example fname moves from 13 to 14.
					while(track1Str.charAt(fname)== ' ' && track1Str.charAt(fname)!='^')
					{
						fname++;
					}
				}
				if(fname < secondsep)
				{
					// Everything from there up to the second '^' is taken, so this may be more
					// than one character; it is "Q" in the example.
					__m_sMiddleInitial =  track1Str.substring(fname, secondsep);
				}
			}
			// A space in the surname part, at or before separator, splits it into SURNAME, SUFFIX
			// and TITLE. Example: in "4111^DOE JR DR/JOHN^..." the space at 8 gives surname DOE,
			// then suffix JR from 9 to 10 and title DR from 12 to 13.
			int space = track1Str.indexOf(' ',firstsep+1);

			if(space >=0 && space <=separator)
			{
				__m_sSurname = track1Str.substring(firstsep+1,space);
				//space may occur between two words, skip them.
				while( track1Str.charAt(space) == ' ' && space < separator)
				{  
					space++;
				}
				if(space < separator)
				{
					int substr = space+1;
					// Advances to the end of the suffix word, which is the next space or the
					// separator.
					while(track1Str.charAt(substr) != ' ' && substr < separator) 
					{
						substr++;
					}
					__m_sSuffix = track1Str.substring(space,substr);
					if (substr < separator)
					{
						__m_sTitle = track1Str.substring(substr+1,separator);
					}
				}
			}
			else if(separator == -1)
			{
				// Reached only when there is neither a '/' nor a second '^', since separator then
				// copies secondsep's -1.
				__m_sSurname = "";
			}
			else
			{
				// With no space before separator, the surname is the whole text between the first
				// '^' and the '/' (or the second '^'), as with "DOE" in the first example.
				__m_sSurname = track1Str.substring(firstsep+1,separator);
			}
		}else{
			// Without an account number, nothing else on the track is parsed.
			s_Logger.debug("Missing ^ delimiter: Could not parse AccountNumber from track 1.");
			return;
		}
	}//end of vParseTrack1


	/**
	 * Splits track 2 into account=YYMM, service code and discretionary data. Example:
	 * "4111111111111111=25121010000" has '=' at 16, so the account is the 16 digits, the date
	 * 2512, the service code 101 and the discretionary bytes 0000. When the separator is found,
	 * the result replaces any account number that track 1 produced.
	 */
	protected void vParseTrack2(byte[] unencryptedTrack2DatabyteArray){

		if((this.__m_nTracksToRead & MSR_TR_2) < 1 ){

			s_Logger.warn("TracksToRead is not set to read Track2.  Track2 data not parsed.");
			return;
		}

		int firstsep = 0;
		String track2Str= new String(unencryptedTrack2DatabyteArray);
		if(s_Logger.isDebugEnabled()){
			s_Logger.debug("Track2 data length: " + track2Str.length());
		}
		if(0 == track2Str.length()){
			s_Logger.warn("Track2 data is empty String");
			return;
		}
		firstsep = track2Str.indexOf('=');

		if(firstsep > 0){
			__m_sAccountNumber = track2Str.substring(0, firstsep);	    	
			//the account number should be number, this is MSR, not keyboard
			if(!IngenicoUtility.isNumeric(__m_sAccountNumber))
			{
				// A non-numeric account is blanked to the empty string, which is the condition
				// vParseTrack3 checks before it takes the account from track 3.
				__m_sAccountNumber = "";
			}
		}else{
			//without the separator, track 2 is parsed only when forced
			if(!m_bForceT2Parsing){
				s_Logger.debug("AccountNumber does not exist on Track2 data");
				return;
			}else{
				// When forced, the whole string becomes the account number and firstsep stays -1,
				// so the slices below count from the start of the string. The date is then
				// characters 0 to 3, the service code 4 to 6 and the discretionary data from 7 on,
				// as far as the string reaches.
				__m_sAccountNumber = track2Str.substring(0, unencryptedTrack2DatabyteArray.length);
			}
		}

		// Same rule as track 1: four date characters if anything follows them, otherwise whatever
		// remains after '='.
		if((track2Str.length()-1) > (firstsep+4)){
			__m_sExpirationDate = track2Str.substring(firstsep+1,firstsep+5);
		}else{
			__m_sExpirationDate = track2Str.substring(firstsep+1);			  
		}

		// Four or fewer characters counted from the '=' itself, that is, at most three after it,
		// leave the service code untouched. For "123=25", 6 - 3 = 3.
		if((track2Str.length() - firstsep) <=4)
		{
			s_Logger.info("= at the end of track2 data.");
		}else if((track2Str.length()-1) > (firstsep+7)){
			// More than three characters after the date: the next three are the service code and
			// the rest is discretionary data. With fewer, the else branch gives the service code
			// whatever is left.
			__m_sServiceCode = track2Str.substring(firstsep+5,firstsep+8);
			__m_Track2DiscretionaryDatabyteArray= track2Str.substring(firstsep+8).getBytes();
		}else{
			__m_sServiceCode = track2Str.substring(firstsep+5);
		}
	}

	/**
	 * Uses track 3 only as a fallback source of the account number, the text before '='; no other
	 * field is taken from it. It acts only when the account number is the empty string, as after
	 * initializeTrackData when neither track 1 nor track 2 supplied one, so it depends on running
	 * after them. A null account number is left alone.
	 */
	protected void vParseTrack3(byte[] unencryptTrack3DatabyteArray){

		if((this.__m_nTracksToRead & MSR_TR_3) < 1 ){

			s_Logger.warn("TracksToRead is not set to read Track3.  Track3 data not parsed.");
			return;
		}

		// Unlike vParseTrack1 and vParseTrack2, null or empty input is tolerated here and only
		// logged.
		if(unencryptTrack3DatabyteArray == null ||
				unencryptTrack3DatabyteArray.length == 0)
		{
			s_Logger.warn("track data byte array is empty");
			return;
		}

		String track3Str = new String(unencryptTrack3DatabyteArray);
		if(s_Logger.isDebugEnabled()){
			s_Logger.debug("Track3 data length: " + track3Str.length());
		}

		int firstsep = -1;
		if(0 == track3Str.length()){
			s_Logger.warn("Track3 data is empty String");
			__m_nTrack3Length = 0;
			return;
		}
		if(__m_sAccountNumber != null && __m_sAccountNumber.length()<1){
			s_Logger.warn("did not get account number from both track1 and track2");
			firstsep = track3Str.indexOf('=');
			if(firstsep>0){				
				__m_sAccountNumber = track3Str.substring(0, firstsep);
				// A non-numeric result is discarded, leaving the empty string.
				if(!IngenicoUtility.isNumeric(__m_sAccountNumber)){
					s_Logger.warn("this is an invalid account number");
					__m_sAccountNumber = "";
				}
			}else{
				// Without '=', the account number stays empty.
				__m_sAccountNumber = "";
				s_Logger.debug("AccountNumber does not exist on Track3 data");
				return;
			}
		}

	}





	/**
	 * Synchronized on the service object, so a reset cannot interleave with another synchronized
	 * method of this object. Zero-length arrays and empty strings, never null, are the reset
	 * values. The three length counters go back to 0, which vMakeTrackData needs because it calls
	 * this method and then counts from those values.
	 */
	protected synchronized void initializeTrackData(){

		if(s_Logger.isDebugEnabled()){
			s_Logger.debug("initialize track data and properties");
		}

		__m_Track1DatabyteArray = new byte[0];
		__m_Track1DiscretionaryDatabyteArray  = new byte[0];
		__m_Track2DatabyteArray  = new byte[0];
		__m_Track2DiscretionaryDatabyteArray  = new byte[0];
		__m_Track3DatabyteArray = new byte[0];
		__m_Track4DatabyteArray = new byte[0];
		__m_Track1EncryptedDatabyteArray = new byte[0];
		__m_Track2EncryptedDatabyteArray = new byte[0];
		__m_Track3EncryptedDatabyteArray = new byte[0];
		__m_sAccountNumber = "";
		__m_sExpirationDate = "";
		__m_sTitle = "";
		__m_sFirstName = "";
		__m_sMiddleInitial = "";
		__m_sSurname = "";
		__m_sSuffix = "";
		__m_sServiceCode = "";
		__m_nTrack1Length = 0;
		__m_nTrack2Length = 0;
		__m_nTrack3Length = 0;

	}


	/*
	 * Constructs the Track data for 1, 2 and 3.
	 *
	 * <p><p>Finds the start marker and length of each track, then
	 * using these, cuts the track data out.
	 */
	protected void vMakeTrackData(String rawStr) throws JposException{

		s_Logger.info("BaseMSRService Make track data");
		int Trk1Start, Trk2Start, Trk3Start;


		Trk1Start = 0;
		Trk2Start = 0;
		Trk3Start = 0;
		int nIndex = 0;

		initializeTrackData();

		try
		{
			//Check for track markers in rawdata     
			for (nIndex=0; 
			(nIndex < rawStr.length()) && (nIndex != rawStr.length()-1);
			nIndex++)
			{
				if ((('a' == rawStr.charAt(nIndex)) || ('\u00f1' == rawStr.charAt(nIndex))))
				{
					Trk1Start = nIndex;
					// Bit 0x8000 marks the track now being counted, and the lower 15 bits hold the
					// count. Each new marker starts its own track and stops the other two, so a
					// track's length runs from its marker to the next marker.
					__m_nTrack1Length = 0x8000;    //Set MSB,  Track 1 is valid
					__m_nTrack2Length = __m_nTrack2Length & 0x07fff; //Clear MSB
					__m_nTrack3Length = __m_nTrack3Length & 0x07fff; //Clear MSB
					if (s_Logger.isDebugEnabled())
					{
						s_Logger.debug( "Track1 info received.");
					}
				}
				else if (('b' == rawStr.charAt(nIndex)|| ('\u00f2' == rawStr.charAt(nIndex))))
				{
					Trk2Start = nIndex;
					__m_nTrack1Length = __m_nTrack1Length & 0x07fff; //Clear MSB
					__m_nTrack2Length = 0x8000;    //Set MSB,  Track 2 is valid
					__m_nTrack3Length = __m_nTrack3Length & 0x07fff; //Clear MSB
					if (s_Logger.isDebugEnabled())
					{
						s_Logger.debug( "Track2 info received.");
					}
				}
				else if ('c'==rawStr.charAt(nIndex) ||  's'==rawStr.charAt(nIndex) )
				{
					Trk3Start = nIndex;
					__m_nTrack1Length = __m_nTrack1Length & 0x07fff; //Clear MSB
					__m_nTrack2Length = __m_nTrack2Length & 0x07fff; //Clear MSB
					__m_nTrack3Length = 0x8000;    //Set MSB,  Track 3 is valid
					if (s_Logger.isDebugEnabled())
					{
						s_Logger.debug( "Track3 info received.");
					}
				}
				  
				//inc track size
				if ((__m_nTrack1Length & 0x08000) == 0x08000)
				{
					// The marker's own position is counted. Because the loop stops one short of
					// the last character, the final character of rawStr is never counted, such as
					// the trailing 'o' in the example.
					__m_nTrack1Length++; 
				}
				if ((__m_nTrack2Length & 0x08000) == 0x08000)
				{
					__m_nTrack2Length++; 
				}
				if ((__m_nTrack3Length & 0x08000) == 0x08000)
				{
					__m_nTrack3Length++;
				}
				  
			}

		}
		catch (Exception e)
		{
			s_Logger.error("Could not find beginning of track data");
			throw new JposException(JPOS_E_FAILURE, "Could not find beginnig of track data!",e);

		}

		//Remove the track validity bits
		__m_nTrack1Length = __m_nTrack1Length & 0x07fff; //Clear MSB
		__m_nTrack2Length = __m_nTrack2Length & 0x07fff; //Clear MSB
		__m_nTrack3Length = __m_nTrack3Length & 0x07fff; //Clear MSB

		// rip out the data
		try 
		{
			// track 1 unless marked in error (0xF1)
			if( (Trk1Start > 0) && (rawStr.charAt(Trk1Start) != '\u00f1') )
			{
				// A start index of 0 is treated as no track, since 0 is also the initial value. A
				// track marked with its error form is skipped and keeps the empty array.
				s_Logger.debug("Track1 has data");
				__m_Track1DatabyteArray = new byte[__m_nTrack1Length];
				// Without sentinels, two characters are skipped: the marker and the start
				// sentinel. Tracks 2 and 3 always skip only the marker. getTransmitSentinels
				// throws on a closed device, and that surfaces as the failure below.
				if(getTransmitSentinels())
				{
					__m_Track1DatabyteArray =  rawStr.substring(Trk1Start + 1, (Trk1Start+__m_nTrack1Length)).getBytes();               
				}
				else
				{
					__m_Track1DatabyteArray =  rawStr.substring(Trk1Start + 2, (Trk1Start+__m_nTrack1Length)).getBytes();               
				}

			}
			// track 2 unless marked in error (0xF2)
			if( (Trk2Start > 0)  &&  (rawStr.charAt(Trk2Start) != '\u00f2') )
			{
				s_Logger.debug("Track2 has data");
				__m_Track2DatabyteArray = new byte[__m_nTrack2Length];
				__m_Track2DatabyteArray =  rawStr.substring(Trk2Start + 1, (Trk2Start+__m_nTrack2Length)).getBytes();               
			}

			//ck track3
			if(Trk3Start > 0 && rawStr.charAt(Trk3Start) != 's')
			{
				// An 's' marker means track 3 is in error, and it is not copied.
				s_Logger.debug("Track3 has data");
				boolean bDone = false;
				// Trims trailing NUL and 'o' characters off track 3's length, keeping at least 1,
				// which yields an empty copy. Example: for track 3 "c;9?" followed by a NUL and a
				// final 'o', the count of 5 drops to 4 and the copy is ";9?".
				while (!bDone)
				{
					if(__m_nTrack3Length <= 1)
					{
						__m_nTrack3Length = 0x01;
						bDone = true;
					}
					else if (rawStr.charAt(Trk3Start+__m_nTrack3Length-1) == '\0' 
						||   rawStr.charAt(Trk3Start+__m_nTrack3Length-1) == 'o')
					{
						__m_nTrack3Length--;
					}
					else
					{
						bDone = true;
					}

				}
				__m_Track3DatabyteArray = new byte[__m_nTrack3Length];
				__m_Track3DatabyteArray =  rawStr.substring(Trk3Start + 1, (Trk3Start+__m_nTrack3Length)).getBytes();               
			}

		} 
		catch ( Exception e )
		{
			// Any slicing error, such as a length that runs past the string, reaches the caller as
			// JPOS_E_FAILURE with the cause attached.
			s_Logger.error("Could not make track data" , e );
			throw new JposException(JPOS_E_FAILURE,"Could not make track data!",e);
		}
	}//--- end of vMakeTrackData ----//

	/**
	 * Sends the command that disables the MSR reader.
	 * */
	protected void disableMSRReader() throws JposException
	{
		// Sends a fixed five-byte command through sendMyMsg and treats a nonzero byte at index 3
		// of the reply as a refusal. Every failure, including a null or short reply, reaches the
		// caller as JPOS_E_FAILURE with the cause attached; the refusal thrown inside the try is
		// caught and wrapped once more.
		byte[] vc_MyMessage  = { (byte) 0x05, (byte) 0x05, (byte) 0x0A, (byte) 0x02, (byte) 0x08 };
		s_Logger.info("Disabling MSR Reader");
		byte[] vch_temp = null;
		int nLength = 0;
		try
		{

			int vh_Iterator =0;
			vch_temp = __m_MessageHandler.sendMyMsg( vc_MyMessage, vc_MyMessage.length);

			if(vch_temp[3] !=  0 )
			{
				s_Logger.fatal("Could not disable MSR. Error response from device");
				vh_Iterator = 1;
				throw new JposException(JPOS_E_FAILURE, "Could not disable the MSR Reader");
			}


		}
		catch (JposException e) {
			s_Logger.fatal("Could not disable MSR", e);
			String szErrMsg = getLastError();
			throw new JposException(JPOS_E_FAILURE, "Could not disable the MSR Reader", e);

		}catch(Exception e) {
			String szErrMsg = getLastError();
			s_Logger.fatal("Could not disable MSR", e);
			throw new JposException(JPOS_E_FAILURE, "Could not disable MSR reader", e);

		}//end of catch()


	}



	/**
	 * Enables the readers for the tracks in __m_nTracksToRead by sending command 0x41 with the
	 * matching DATA_FX_ENABLE constant, and records that choice in __m_nLastTrackSetting. The
	 * three-byte zero buffer makes the loop send at least once, and it repeats while byte 2 of the
	 * reply is 0.
	 */
	protected void vStartReader() throws JposException {

		byte [] vc_temp = { (byte)0x00, (byte)0x00, (byte)0x00 };
		byte [] vc_MSData = { (byte)0x00 };

		if(s_Logger.isDebugEnabled()){
			s_Logger.debug("Enable MSR Reader!");
		}
		//start the enabling of Readers
		while( vc_temp[2] == 0x00)
		{
			// Each combination of track 1 (1), track 2 (2) and track 3 (4) has its own constant;
			// for example, 5 selects tracks 1 and 3. A value outside 1 to 7 fails with
			// JPOS_E_ILLEGAL before anything is sent.
			switch ( this.__m_nTracksToRead ) {

			case 1:
				vc_MSData = DATA_FX_ENABLE_1;
				__m_nLastTrackSetting  = 1;
				break;
			case 2:
				vc_MSData = DATA_FX_ENABLE_2;
				__m_nLastTrackSetting = 2;
				break;
			case 3:
				vc_MSData = DATA_FX_ENABLE_1_2;
				__m_nLastTrackSetting = 3;
				break;
			case 4:
				vc_MSData = DATA_FX_ENABLE_3;
				__m_nLastTrackSetting = 4;
				break;
			case 5:
				vc_MSData = DATA_FX_ENABLE_1_3;
				__m_nLastTrackSetting = 5;
				break;
			case 6:
				vc_MSData = DATA_FX_ENABLE_2_3;
				__m_nLastTrackSetting = 6;
				break;
			case 7:
				vc_MSData = DATA_FX_ENABLE_1_2_3;
				__m_nLastTrackSetting = 7;
				break;
			default:
				s_Logger.warn("Invalid track");
				throw new JposException(JPOS_E_ILLEGAL, "Invalid Track Read Settings");
			}


			try
			{
				vc_temp = __m_MessageHandler.sendRcvMsg((byte)0x41,vc_MSData,2);
				// Byte 1 holds the reply length, read unsigned. The calcCRC of the first length-1
				// bytes must equal the byte at length-1; a 6-byte reply, for example, is checked
				// against its byte 5.
				int nLength = vc_temp[1]& 0x0FF;

				if( IngenicoUtility.calcCRC(vc_temp,nLength-1)!= vc_temp[nLength-1])
				{
					String str = "CRC check failed while enabling MSR";
					s_Logger.warn(str);
					throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
				}

				//check the return code if 'xEC' means invalid track setting, then throw exception
				if(vc_temp[3] == -20)
				{
					// -20 is 0xEC as a signed byte.
					s_Logger.fatal("Return code xEC Track not supported. JposException thrown");
					throw new JposException(JPOS_E_FAILURE, "Track not supported");
				}

				// Byte 4 is a reader bitmask. Bit 2 is checked for RFID and bit 4 for the smart
				// card reader, but each only when __m_nRfid or __m_nEmv, respectively, is 1.
				__m_nReader = vc_temp[4];

				s_Logger.info("Readers enabled: " + __m_nReader);

				//check if the RFID reader is enabled
				if(__m_nRfid == 1 && (__m_nReader&2) != 2){
					s_Logger.fatal("RFID reader not responding. JposException thrown");
					throw new JposException(200, 212, "RFID Reader not responding");
				}

				//check if smart card reader is enabled
				if(__m_nEmv == 1 && (__m_nReader&4) != 4){
					s_Logger.fatal("Smart card reader not responding. JposException thrown");
					throw new JposException(200, 214, "Smart card Reader not responding");					
				}

			}
			catch(JposException e)
			{
				// JposExceptions pass through unchanged; anything else, such as an index error on
				// a short reply, becomes JPOS_E_FAILURE.
				throw e;
			}
			catch(Exception e)
			{
				s_Logger.fatal("Could not start MSR reader " + e.getMessage(), e);
				throw new JposException(JPOS_E_FAILURE, e.getMessage(), e);
			}
		}//==== while()-=== End
		//Check response status if not approved
		if((vc_temp[3] !=  0) && (vc_temp[3] !=  1)){

			// Status 0 or 1 is accepted. Any other status fails after the handler's last error
			// text is logged, and a failure to fetch that text does not hide the enable failure.
			s_Logger.fatal("Error response from device. Getting last error");
			try{
				String sLastError = __m_MessageHandler.getLastError();
				s_Logger.fatal(sLastError == null?"Could not get last error":sLastError);
			}catch(Exception sle1){
				s_Logger.fatal("Could not get last error", sle1);
			}
			throw new JposException(JPOS_E_FAILURE,"Device failed to enable");
		}

	}



	/**
	 * Asks the terminal to validate a file by name. The payload is a type byte (2 for a form, 1
	 * otherwise) followed by the name's default-charset bytes, sent as command 0x95, and names of
	 * 3 bytes or fewer return false without any traffic. Status 0 returns true, and 0xF6 and 0x12
	 * return false after logging. 0xF8 throws "Could not validate form" and any other status
	 * throws the parse message; both throws, and any send error, are caught below and rethrown as
	 * "Could not validate file".
	 */
	protected boolean validateFile(String sFile, boolean bForm)
	throws JposException{


		boolean bResult = false;
		byte[] file = sFile.getBytes();

		if(s_Logger.isDebugEnabled()){
			s_Logger.debug(sFile + " File length= " + file.length);
		}

		if(file.length<= 3) return bResult;

		byte[] msg = null;
		byte[] tmpMsg;
		byte index = 0;
		try{
			if(bForm)
			{
				tmpMsg = new byte[file.length+1];
				index = 2;
			}
			else
			{
				tmpMsg = new byte[file.length+1];
				index = 1;
			}
			tmpMsg[0] = index;
			System.arraycopy(file,0,tmpMsg,1,file.length);

			//platform 1 needs the message encrypted
			if(this.__m_nPlatform == 1){
				// On platform 1 the whole payload, type byte included, goes through
				// KeyExchangeManager.encrypt before sending.
				tmpMsg = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler,tmpMsg);
			}

			msg = __m_MessageHandler.sendRcvMsg((byte)0x95, tmpMsg, tmpMsg.length);

			//Check the status and return the result
			if(msg[3] == 0x00 ) {
				if(s_Logger.isDebugEnabled()){
					s_Logger.debug("Got a status code of 0x00");
				}
				bResult = true;
			}else if(msg[3]== (byte)0xF6)
			{
				String szErrMsg = getLastError();
				s_Logger.fatal("Got a status code of 0xF6");
			}
			else if(msg[3] == 0x12)
			{
				String szErrMsg = getLastError();
				s_Logger.fatal("One of the referenced image file does not exist.");
			}else if(msg[3]!= (byte)0xF8)
			{
				String szErrMsg = getLastError();
				s_Logger.fatal("Specified file is a form that did not parse correctly.");
				throw new JposException(JPOS_E_FAILURE,"Specified file is a form that did not parse correctly.");
			}else if(msg[3]!= (byte)0x00)
			{
				s_Logger.fatal("Invalid response code from device");
				throw new JposException(JPOS_E_FAILURE,"Could not validate form");
			}

		}catch(Exception je){
			String szErrMsg = getLastError();
			s_Logger.fatal("Could not validate file", je);
			throw new JposException(JPOS_E_FAILURE, "Could not validate file", je);
		}

		return bResult;

	}


	/**
	 * ISO-8859-1 maps each byte to the char with the same value from 0 to 255, so marker bytes
	 * such as 0xF1 can be found with String.indexOf. The decoded text is kept in __m_sRawData.
	 */
	protected MSRParsingParam parseMSRData(byte[] data,boolean buildTrackData) throws JposException{

		__m_sRawData = new String(data, StandardCharsets.ISO_8859_1);
		return parseMSRData(__m_sRawData,buildTrackData);

	}


	/**
	 * Locates the markers in the raw text: 'a' (0x61) or 0xF1 for track 1, 'b' (0x62) or 0xF2 for
	 * track 2, 'c' (0x63) or 's' (0x73) for track 3, and 'o' (0x6F) as the terminator. The second
	 * form in each pair is the error form, with its error code in the next character. Positions go
	 * into the returned MSRParsingParam. With buildTrackData true, it also fills
	 * __m_TrackErrsbyteArray, copies track 3 and throws if the tracks are in error; with false, no
	 * field of the service changes.
	 */
	protected MSRParsingParam parseMSRData(String data,boolean buildTrackData) throws JposException{

		MSRParsingParam msrPara = new MSRParsingParam();
		// Code 6 after an error marker means the track is empty rather than failed, and it is
		// recorded only in the narrow cases below.
		char ack = 6;
		int i =0;
		if(buildTrackData)
		{
			// Cleared only when building, since every write to the array below is also guarded by
			// buildTrackData.
			__m_TrackErrsbyteArray[0] = (byte)0x00; 
			__m_TrackErrsbyteArray[1] = (byte)0x00; 
			__m_TrackErrsbyteArray[2] = (byte)0x00;
		}


		//now look for the track delimiters and build data structures
		msrPara.m_nTrackErr1 = data.indexOf(0xF1,0);
		msrPara.m_nTrackGood1 = data.indexOf(0x61,0);

		// With no track 1 marker at all, m_nTrack1 becomes -1 and the track 2 markers are searched
		// from the start.
		if(msrPara.m_nTrackGood1 < 0 && msrPara.m_nTrackErr1 < 0)
		{
			msrPara.m_nTrack1 = msrPara.m_nTrackGood1;
			msrPara.m_nTrackGood2 = data.indexOf(0x62,0);
			msrPara.m_nTrackErr2 = data.indexOf(0xF2,0);
		}
		else //there are either good or errored tracks that meet the correct parameters
		{
			if(msrPara.m_nTrackGood1 < 0 )
			{
				// Only the error form exists, so track 1 is at that position and its error code is
				// the next character. If the marker is the last character, charAt throws.
				msrPara.m_nTrack1 = msrPara.m_nTrackErr1; 

				char nErrorCode = data.charAt(msrPara.m_nTrack1+1);
				// A code of 6 is stored only when track 1 is the sole track requested; the next
				// test stores every other code when track 1 is requested. A stored 6 still counts
				// as a failure in the final check.
				if((__m_nTracksToRead == 1) && nErrorCode ==6) {
					s_Logger.debug("Read track1 && F1");
					if(buildTrackData) __m_TrackErrsbyteArray[0] = (byte) nErrorCode; 
				}

				if(msrPara.m_nTrackErr1 > -1 && ((__m_nTracksToRead & 0x01) > 0) && (nErrorCode != ack)){
					s_Logger.debug("x06 returned");
					if(buildTrackData)
						__m_TrackErrsbyteArray[0] =(byte) nErrorCode;

				}

			}
			else
			{   //Found both errored and good tracks, we only want the last one
				// When both forms exist, the error marker is chosen if it comes at or before the
				// good one; otherwise the good one is chosen.
				if( msrPara.m_nTrackErr1 >= 0 &&  msrPara.m_nTrackGood1 >= msrPara.m_nTrackErr1)
					msrPara.m_nTrack1 = msrPara.m_nTrackErr1; 
				else
					msrPara.m_nTrack1 = msrPara.m_nTrackGood1;
			}

			// Track 2 markers are searched from track 1's position onward.
			msrPara.m_nTrackGood2 = data.indexOf(0x62, msrPara.m_nTrack1);
			msrPara.m_nTrackErr2 = data.indexOf(0xF2, msrPara.m_nTrack1);

		}

		if(msrPara.m_nTrackGood2 < 0 && msrPara.m_nTrackErr2 < 0)
		{

			// With no track 2 marker, track 3 is searched from track 1's position, or from 0 when
			// track 1 is also absent.
			msrPara.m_nTrack2 = msrPara.m_nTrackGood2; 
			//Make sure we actually found the track 1 data boundary
			if(msrPara.m_nTrack1 < 0)
			{
				msrPara.m_nTrackGood3  = data.indexOf(0x63,0);
				msrPara.m_nTrackErr3 = data.indexOf(0x73,0);
			}
			else
			{
				msrPara.m_nTrackGood3  = data.indexOf(0x63, msrPara.m_nTrack1);
				msrPara.m_nTrackErr3 = data.indexOf(0x73,  msrPara.m_nTrack1);
			}
		}
		else 
			//there are either good or errored tracks that meet the correct parameters
		{
			if(msrPara.m_nTrackGood2 < 0 )
			{
				msrPara.m_nTrack2 = msrPara.m_nTrackErr2; 

				// Same handling as track 1, but here any code other than 6 for a requested track
				// is stored first, and 6 is stored only when track 2 alone is requested.
				char nErrorCode = data.charAt(msrPara.m_nTrack2+1);
				if(msrPara.m_nTrackErr2 > -1 && ((__m_nTracksToRead & 0x02)> 0)&& nErrorCode != ack){
					s_Logger.debug("Read track2 && F2");
					if(buildTrackData) __m_TrackErrsbyteArray[1] = (byte)nErrorCode;  		      

				}

				if(__m_nTracksToRead == 2 && nErrorCode ==6 && buildTrackData){
					__m_TrackErrsbyteArray[1] = (byte)nErrorCode;     
				}
			}
			else
			{   //Found both errored and good tracks, we only want the last one
				// When both forms exist and the error marker comes first, the error marker is
				// chosen and its code is recorded as in the error-only case.
				if( msrPara.m_nTrackErr2 >= 0 &&  msrPara.m_nTrackGood2 >= msrPara.m_nTrackErr2)
				{
					msrPara.m_nTrack2 = msrPara.m_nTrackErr2;
					char nErrorCode = data.charAt(msrPara.m_nTrack2+1);
					if(msrPara.m_nTrackErr2 > -1 && ((__m_nTracksToRead & 0x02)> 0)&& nErrorCode != ack){
						s_Logger.debug("Read track2 && F2");
						if(buildTrackData) __m_TrackErrsbyteArray[1] = (byte)nErrorCode;  		      

					}

					if(__m_nTracksToRead == 2 && nErrorCode ==6 && buildTrackData){
						__m_TrackErrsbyteArray[1] = (byte)nErrorCode;     
					}                     
				}
				else
					msrPara.m_nTrack2 = msrPara.m_nTrackGood2;

			}
			// Track 3 markers are searched from the chosen track 2 position.
			msrPara.m_nTrackGood3  = data.indexOf(0x63, msrPara.m_nTrack2);
			msrPara.m_nTrackErr3 = data.indexOf(0x73,  msrPara.m_nTrack2);
		}

		if(msrPara.m_nTrackGood3 < 0 && msrPara.m_nTrackErr3 < 0)
			msrPara.m_nTrack3 = msrPara.m_nTrackGood3;
		else 
			//there are either good or errored tracks that meet the correct parameters
		{
			if(msrPara.m_nTrackGood3 < 0 )
			{
				// Track 3 has no special case for code 6: only codes other than 6 are stored, and
				// only when track 3 is requested.
				msrPara.m_nTrack3 = msrPara.m_nTrackErr3; 

				char nErrorCode = data.charAt(msrPara.m_nTrack3+1);
				if(msrPara.m_nTrackErr3 > -1 && ((__m_nTracksToRead & 0x04)> 0)&& nErrorCode != ack){
					s_Logger.debug("Read track3 && 73");
					if(buildTrackData)                  
					{
						s_Logger.debug("Track3 failed");
						__m_TrackErrsbyteArray[2] = (byte)nErrorCode; 
					} 		      
				}
			}
			else
 
			{   
				//Found both errored and good tracks, we only want the last one
				if( msrPara.m_nTrackErr3 >= 0 &&  msrPara.m_nTrackGood3 >= msrPara.m_nTrackErr3)
				{
					msrPara.m_nTrack3 = msrPara.m_nTrackErr3;
					char nErrorCode = data.charAt(msrPara.m_nTrack3+1);
					if(msrPara.m_nTrackErr3 > -1 && ((__m_nTracksToRead & 0x04)> 0)&& nErrorCode != ack){
						s_Logger.debug("Read track3 && 73");
						if(buildTrackData)                  
						{
							s_Logger.debug("Track3 failed");
							__m_TrackErrsbyteArray[2] = (byte)nErrorCode; 
						} 		      
					}
				}
				else
					msrPara.m_nTrack3 = msrPara.m_nTrackGood3;

			}

		}

		// The terminator search starts at the last track found. An 'o' earlier than the last four
		// characters is treated as track data, and the end of the string is used instead: with 20
		// characters, an 'o' at 10 gives 19, while an 'o' at 18 is kept.
		if( msrPara.m_nTrack3 > -1){
			msrPara.m_nTerminate = data.indexOf(0x6F, msrPara.m_nTrack3); // track3 end o
			if(msrPara.m_nTerminate < data.length() - 4)
				msrPara.m_nTerminate = data.length() - 1; 
		}else if( msrPara.m_nTrack2 > -1){
			msrPara.m_nTerminate = data.indexOf(0x6F, msrPara.m_nTrack2);
			if(msrPara.m_nTerminate < data.length() - 4)
				msrPara.m_nTerminate = data.length() - 1;    		
		}else if( msrPara.m_nTrack1 > -1){
			msrPara.m_nTerminate = data.indexOf(0x6F, msrPara.m_nTrack1);
			if(msrPara.m_nTerminate < data.length() - 4)
				msrPara.m_nTerminate = data.length() - 1;    		
		}else{
			msrPara.m_nTerminate = data.indexOf(0x6F,0);
		}

		// If no terminator is found at all, the last index is used.
		if(msrPara.m_nTerminate < 0)
		{
			msrPara.m_nTerminate = data.length()-1;
		}

		//Clear  the terminator
		boolean bDone = false;
		// Steps back over trailing NUL and 'o' characters so that m_nTerminate ends on the last
		// data character, stopping at 0.
		while (!bDone)
		{
			if(msrPara.m_nTerminate <=0)
			{
				msrPara.m_nTerminate = 0;
				bDone = true;
			}
			else if (data.charAt(msrPara.m_nTerminate) == 0
					||   data.charAt(msrPara.m_nTerminate) == 'o')
			{
				msrPara.m_nTerminate--;
			}
			else
			{
				bDone = true;
			}

		}

		//Look for any parity errors on the tracks
		if(   (   ( __m_nTracksToRead & 0x01 ) > 0  )                                &&
				(   msrPara.m_nTrack1 > 0  )  )
		{
			// Track 1 is checked only when it is requested and found at an index above 0. The
			// error form counts as error 5. Otherwise the slice up to the next track, or past the
			// terminator, must pass bTrack1OK.
			if(msrPara.m_nTrack1 == msrPara.m_nTrackErr1)
			{
				if(buildTrackData)__m_TrackErrsbyteArray[ 0  ] = 5 ;
			}
			else //Check to make sure delimited correctly
			{
				if( msrPara.m_nTrack2 > msrPara.m_nTrackGood1 )
					i = msrPara.m_nTrack2;
				else if(msrPara.m_nTrack3 > msrPara.m_nTrackGood1)
					i = msrPara.m_nTrack3;
				else                   
					i = msrPara.m_nTerminate + 1;

				if(buildTrackData && !bTrack1OK(msrPara.m_nTrack1, i,data ))
					__m_TrackErrsbyteArray[0] = 5;
			}
		}

		if( (__m_nTracksToRead & 0x02) > 0   )
		{
			// Track 2 is checked whenever it is requested. A missing track 2 leaves m_nTrack2 and
			// m_nTrackErr2 both at -1, so they compare equal and the track is also marked 5.
			if(msrPara.m_nTrack2 == msrPara.m_nTrackErr2)
			{
				if(buildTrackData)__m_TrackErrsbyteArray[1] = 5 ;
			}
			else
			{
				if( msrPara.m_nTrack3 > msrPara.m_nTrackGood2 )
					i = msrPara.m_nTrack3; 
				else
					i = msrPara.m_nTerminate + 1;
				// The slice runs from the good marker to track 3 if track 3 lies beyond it, and
				// otherwise past the terminator.
				if(buildTrackData && !bTrack2OK(msrPara.m_nTrackGood2, i, data))
					__m_TrackErrsbyteArray[1] = 5;
			}
		}

		if((__m_nTracksToRead & 0x04) > 0)
		{
			// As with track 2, a requested but absent track 3 compares equal at -1, is marked 5,
			// and its data is set to null.
			if(msrPara.m_nTrack3 == msrPara.m_nTrackErr3)
			{
				if(buildTrackData){ 
					__m_Track3DatabyteArray = null;
					__m_TrackErrsbyteArray[2] = 5;
				}
			}
			else
			{ 
				if(msrPara.m_nTerminate > msrPara.m_nTrackGood3){
					try{
						if(buildTrackData){
							// Copies from after the good marker through the terminator inclusive;
							// a slicing error is swallowed and the earlier value stays.
							__m_Track3DatabyteArray = data.substring((msrPara.m_nTrackGood3+1),msrPara.m_nTerminate+1).getBytes();
						}
					}catch(Exception e){}
				}else{
					if(buildTrackData) __m_Track3DatabyteArray = null;
				}
			}
		}

		if(buildTrackData)
		{
			//check tracks for <e> errors    	
			boolean TF1 = __m_TrackErrsbyteArray[0] != 0x05 &&__m_TrackErrsbyteArray[0] > 0? true: false;
			boolean TF2 = __m_TrackErrsbyteArray[1] != 0x05 &&__m_TrackErrsbyteArray[1] > 0? true: false;
			boolean TF3 = __m_TrackErrsbyteArray[2] != 0x05 &&__m_TrackErrsbyteArray[2] > 0? true: false;


			// nTrackToEval counts the requested tracks and nError those marked 5. Example: all
			// three requested and all marked 5 gives 3 == 3 and throws; with no track requested
			// both counts are 0, and it throws as well.
			int nTrackToEval = 0;
			int nError = 0;
			if((__m_nTracksToRead & 0x01) > 0) nTrackToEval++;
			if((__m_nTracksToRead & 0x02) > 0) nTrackToEval++;
			if((__m_nTracksToRead & 0x04) > 0) nTrackToEval++;


			if(__m_TrackErrsbyteArray[0] == 0x05) nError++;
			if(__m_TrackErrsbyteArray[1] == 0x05) nError++;
			if(__m_TrackErrsbyteArray[2] == 0x05) nError++;


			if(nTrackToEval == nError)
			{
				s_Logger.info("Track to read was " + nTrackToEval + " "+ "and all tracks were " + "in error");
				String sErr = "Track to read was " +nTrackToEval+ " and all tracks were in error";         
				s_Logger.info("MSR Raw Data length: " + data.getBytes().length);      
				throw new JposException(JPOS_E_FAILURE, sErr);

			}

			if(TF1 || TF2 || TF3)
			{   

				s_Logger.info("At Least One Track Failed");
				s_Logger.info("MSR Raw Data length: " + data.getBytes().length);      
				throw new JposException(JPOS_E_FAILURE, "At Least One Track Failed");                        
			}

		}

		return msrPara;

	}

	/**
	 * Polls the terminal for one card read. It returns false when the first reply is not a command
	 * 0x42 packet or carries 0xF0, and true when an EMV or SCC source is reported or track data
	 * was parsed. Replies with code 0x80 keep the polling going; 0x00 ends it and records the
	 * result code and reader source. Any other code on a command 0x42 reply throws JPOS_E_EXTENDED
	 * carrying that code.
	 */
	protected boolean bWaitOnCardData() throws JposException{

		//reset all the <e> errors before reading
		__m_TrackErrsbyteArray[0] = 0;
		__m_TrackErrsbyteArray[1] = 0;
		__m_TrackErrsbyteArray[2] = 0;
		__m_sRawData = null;

		byte[] vch_SerialBuffer = null;
		byte[] data = null;


		int vh_Iterator = 0;
		UIAMessageMapper tmpRespPacket = null;

		// Cleared first so packets from an earlier read are not joined to this one.
		getPollDataVector().clear();

		try{

			while(vh_Iterator == 0){
				vch_SerialBuffer = __m_MessageHandler.sendMyMsg(UIA_MSG_X42, UIA_MSG_X42.length);

				IngenicoUtility.validateLength(vch_SerialBuffer, 0x05, 111, null, s_Logger);

				UIAMessageMapper uiaResPacket =  UIAMessageMapper.parseUIAPacket(vch_SerialBuffer) ;
				getPollDataVector().add(uiaResPacket);
				uiaResPacket.validateLRC(111, s_Logger);

				byte[] packetData = uiaResPacket.getData();
				//a status code of 0x80 means more data is coming, so poll again
				if(( uiaResPacket.getCommandCode() == 0x42) &&
						( uiaResPacket.getResponseCode() != (byte)0xF0)){  
					// 0x80 keeps the loop polling, and the packet stays in the vector to be joined
					// later.
					if(uiaResPacket.getResponseCode() == (byte)0x80 ){
						continue;
					}else if(uiaResPacket.getResponseCode() == (byte) 0xF0){

						vh_Iterator = 1;

					}else
						if(uiaResPacket.getResponseCode() == (byte) 0x00){

							vh_Iterator = 1;
							__m_nStatus = uiaResPacket.getResultCode();
							__m_nReaderSource = uiaResPacket.getMSRSourceCode();

						}else
						{
							s_Logger.fatal("Error status from device: " + (0x0FF & uiaResPacket.getResponseCode()));
							String szLastError =getLastError();
							//Throw the problem up the stack
							String exstr = "Failure Reading Card Data: " + szLastError;
							throw new JposException(JPOS_E_EXTENDED, (0x0FF & uiaResPacket.getResponseCode()), exstr);
						}
				}else //not a card data packet: with a single packet, this is just a polling read
					if(getPollDataVector().size()<2)
					{    		
						// A first reply that is not card data ends the call with false. Once
						// packets have been collected, such a reply is dropped and the collected
						// packets are used.
						return false; 
					}
					else{
						getPollDataVector().remove(uiaResPacket);
						vh_Iterator = 1;
					}
			}//while

			__m_sRawData = "";
			data = null;
			for(int h = 0; h< getPollDataVector().size(); h++) {

				tmpRespPacket = (UIAMessageMapper)getPollDataVector().elementAt(h);
				// Packet data is concatenated in arrival order before it goes through
				// KeyExchangeManager.decrypt.
				data = IngenicoUtility.append(data,tmpRespPacket.getData());
			}

			data = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler,data);

			// A null result is replaced by one byte from the last packet's input, and __m_sRawData
			// stays empty, so the length check below throws.
			if(data == null)
			{
				data = new byte[1];
				data[0] = tmpRespPacket.getInput()[4];    			
			}else
			{
				// Byte 0 is the reader source. Sources 2 and 4 are logged as EMV and 5 as SCC;
				// these return true with empty raw data and no parsing.
				this.__m_nReaderSource = data[0];
				if(__m_nReaderSource ==2 || __m_nReaderSource ==4) {
					if(s_Logger.isDebugEnabled()){
						s_Logger.debug("EMV Card was detected, reader source: " + this.__m_nReaderSource);
					}
					this.__m_nStatus = tmpRespPacket.getResultCode();
					__m_sRawData = "";
					return true;
				}else if(__m_nReaderSource ==5) {
					if(s_Logger.isDebugEnabled()){
						s_Logger.debug("SCC Card was detected, reader source: " + this.__m_nReaderSource);
					}
					this.__m_nStatus = tmpRespPacket.getResultCode();
					__m_sRawData = "";
					return true;
				}

				if(s_Logger.isDebugEnabled()){
					s_Logger.debug("Card data length: " + data.length);
				}  
				__m_sRawData += new String(data, StandardCharsets.ISO_8859_1);
			}               



		}catch(JposException jee) {
			s_Logger.fatal("Caught Exception at polling for MSR data __" , jee);
			throw jee;

		}catch(Throwable t) {
			throw t;
		}

		// Fewer than 3 characters of card data fail with JPOS_E_FAILURE before any parsing.
		if(__m_sRawData.length()<3)
		{
			s_Logger.debug("Not enough data read from card. JposException thrown");
			throw new JposException(JPOS_E_FAILURE,"Not Enough Data Read From Card");
		}

		// parseMSRData replaces __m_sRawData with the same bytes decoded as ISO-8859-1, and throws
		// when the track errors show the read failed; its position result is not used here.
		parseMSRData(data,true);
		return true;
	}//bWaitOnCardData

	/**
	 * An interface to send a message directly to the device
	 * along with the response returned from the terminal.
	 * @param nIoCode - the command to send to the device.
	 * @param bData - the data to be sent to the device.
	 */
	public DirectIOData directIO(byte nIoCode, byte[] bData) throws JposException{


		// Sends the command through directIOCall and returns the raw reply together with the
		// command code. Byte 1 gives the reply length, and the last byte within it must match the
		// calcCRC of the bytes before it; when key exchange is in use, command 0xA7 skips this
		// check. Other failures become JPOS_E_FAILURE, while JposExceptions are rethrown as they
		// are.
		byte[] byteArrReadBuff  = null;    

		try
		{

			byteArrReadBuff = __m_MessageHandler.directIOCall(nIoCode, bData);

			int tmplen = byteArrReadBuff[1] & 0xFF;

			if(KeyExchangeManager.IsImplementKeyEchange(__m_JposEntry)){
				if(nIoCode !=(byte) 0xA7){
					if(IngenicoUtility.calcCRC(byteArrReadBuff, tmplen - 1) != byteArrReadBuff[tmplen - 1]){
						throw new JposException(200, 0x00D6, "Invalid LRC");
					}
				}

			}else{
				if(IngenicoUtility.calcCRC(byteArrReadBuff, tmplen - 1) != byteArrReadBuff[tmplen - 1]){
					throw new JposException(200, 0x00D6, "Invalid LRC");
				}
			} 
		}
		catch(JposException jce)
		{
			s_Logger.fatal("JposException at directIO", jce);
			throw jce;
		}
		catch(Exception e)
		{
			s_Logger.fatal("Exception at directIO");
			throw new JposException(JPOS_E_FAILURE,"Could not directIO",e);
		}
		return new DirectIOData(nIoCode,byteArrReadBuff);

	}//end of directIO()

	/**
	 * An interface to send a message directly to the device
	 * and queue the response returned from the terminal as an event.
	 * @param nEventNumber - the command to send to the device.
	 * @param pnData - the data to be sent to the device, one byte per element.
	 * @param pObjData - the data to be sent to the device, as bytes or a string.
	 */

	public void directIO(int nEventNumber, int[] pnData, Object pObjData) throws JposException
	{
		// Sends a direct IO command and queues the reply as a direct IO event (type 2) rather than
		// returning it; the device must be enabled. Command 0xA1 needs __m_nAppVersion 290 or
		// higher and a String payload. Command 0x94 goes through directIOU32, and this method
		// queues nothing for it. Every other command is polled in the same way as a card read.
		byte[]  message = null,
		byteArrReadBuff  = null,
		tmpMsg = null;
		boolean iterator = false;
		if(!this.getDeviceEnabled() ){
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}
		int nCount = 0;
		UIAMessageMapper tmpRespPacket = null;


		// Clearing the poll vector and m_sRawData keeps an earlier call's packets and text out of
		// this reply.
		getDIOPollDataVector().clear();
		this.m_sRawData = "";
		if(nEventNumber ==0x0A1)
		{
			if((this.__m_nAppVersion<290)||(pObjData==null) )
			{
				throw new JposException(JPOS_E_FAILURE, "Feature not supported.");
			}

			// The cast is outside the try, so a non-String payload fails with a ClassCastException
			// rather than a JposException.
			message = ((String)pObjData).getBytes();
			try
			{
				byteArrReadBuff  = this.__m_MessageHandler.sendRcvMsg( (byte)nEventNumber, message , message.length);
				int tmplen = byteArrReadBuff[1] & 0xFF;
				if(IngenicoUtility.calcCRC(byteArrReadBuff, tmplen - 1) != byteArrReadBuff[tmplen - 1]){
					throw new JposException(200, 0x00D6, "Invalid LRC");
				}
			}
			catch(JposException jce)
			{
				s_Logger.fatal("Could not send DirectIO", jce);
				throw jce;
			}
			catch(Exception e)
			{
				s_Logger.fatal("Could not directIO to terminal");
				throw new JposException(JPOS_E_FAILURE,"Could not directIO", e);
			}

			// Byte 3 is the status. getMSRData runs only on status 0 with __m_bOnGuardEnabled set,
			// and if it fails, nothing is queued.
			if(byteArrReadBuff[3] == 0){

				if(__m_bOnGuardEnabled){

					try{
						getMSRData();           
					}catch(JposException jee){
						s_Logger.fatal("Could not get MSR data");
						throw new JposException(JPOS_E_FAILURE, "Could not get MSR data" ,jee);
					}
				}

			}        	

			enqueueEvent(byteArrReadBuff, 2);				    

		}else if(nEventNumber == 0x94) {
			byte[] msg = directIOU32( nEventNumber,pnData, pObjData, true, true);
			if(msg !=null){

				this.m_sRawData = new String(msg);
			}

		}else{
			// When both are given, pObjData wins; a byte[] is used as it is, and anything else as
			// its toString bytes. pnData alone is cut to the low byte of each int, so 0x1FF
			// becomes 0xFF. With neither, message stays null.
			if(pObjData != null && pnData != null){
				if(pObjData instanceof byte[])
				{
					message = (byte[])pObjData;
				}
				else
				{
					message = pObjData.toString().getBytes();
				}
			}else if(pnData != null){
				message = new byte[pnData.length];
				for(int mcnt =0; mcnt < message.length; mcnt ++)
				{
					message[mcnt] = (byte) pnData[mcnt];
				}
			}else if(pObjData != null){
				if(pObjData instanceof byte[])
				{
					message = (byte[])pObjData;
				}
				else
				{
					message = pObjData.toString().getBytes();
				}
			}

			nCount = 0;
			try
			{
				// Polls until status 0x00 or 0xF0, continuing on 0x80 and failing on any other
				// code; nCount counts the replies read.
				while(iterator == false) {

					nCount++;
					tmpMsg = this.__m_MessageHandler.directIOCall((byte)nEventNumber,message);
					if(KeyExchangeManager.IsImplementKeyEchange(__m_JposEntry)){
						// With key exchange in use, a 0xA7 reply is wrapped as a message with
						// status 0 and queued as it is, skipping the length and LRC checks and the
						// joining below.
						if(nEventNumber == 0xA7){
							byteArrReadBuff = UIAMessageMapper.generateUIAMessage((byte)nEventNumber, (byte)0x00, tmpMsg);
							tmpMsg = byteArrReadBuff;
							this.m_sRawData += new String(tmpMsg);
							this.getDIOPollDataVector().clear();
							break;
						}
						else{
							IngenicoUtility.validateLength(tmpMsg,0x05,111,null,s_Logger);
						}

					}else{
						IngenicoUtility.validateLength(tmpMsg,0x05,111,null,s_Logger);
					}
					tmpRespPacket = UIAMessageMapper.parseUIAPacket(tmpMsg);
					this.getDIOPollDataVector().add(tmpRespPacket);
					tmpRespPacket.validateLRC(111,s_Logger);
					byteArrReadBuff = tmpRespPacket.getData();
					if(tmpRespPacket.getResponseCode() == (byte)0x80){                      	
						continue;
					}
					else if(tmpRespPacket.getResponseCode() == (byte) 0xF0){
						iterator = true;
					}
					else if(tmpRespPacket.getResponseCode() == (byte) 0x00){
						iterator = true;
					}else
					{
						s_Logger.fatal("Error status from device.  JposException thrown");
						throw new JposException(JPOS_E_FAILURE,"Direct IO command failed with rc: " + tmpRespPacket.getResponseCode() );      					
					}   				

				}//end of while()

				if(nEventNumber != 0xA7){
					this.m_sRawData = "";
					byte [] data = null;
					// Joins the data of every collected packet in order, as bWaitOnCardData does.
					for(int h = 0; h< this.getDIOPollDataVector().size(); h++) {
						UIAMessageMapper infoPacket = (UIAMessageMapper)this.getDIOPollDataVector().elementAt(h);

						data = IngenicoUtility.append(data,infoPacket.getData());
					}
					// Data for command 0x0D goes through KeyExchangeManager.decrypt and, when
					// isTerminalDataEncrypted returns true, through replaceTermNum, before the
					// message is rebuilt with the last packet's status.
					if(nEventNumber == 0x0D){
						byte[] encrpted_data = KeyExchangeManager.decrypt(this.__m_JposEntry, this,__m_MessageHandler,data);

						if(KeyExchangeManager.isTerminalDataEncrypted(this.__m_JposEntry, this,__m_MessageHandler)){
							encrpted_data = KeyExchangeManager.replaceTermNum(this.__m_JposEntry, this,__m_MessageHandler,encrpted_data);               	
						}

						byteArrReadBuff = UIAMessageMapper.generateUIAMessage((byte)nEventNumber, tmpRespPacket.getResponseCode(), encrpted_data);
						tmpMsg = byteArrReadBuff;
					}
					else{
						byteArrReadBuff = UIAMessageMapper.generateUIAMessage((byte)nEventNumber, tmpRespPacket.getResponseCode(), data);
						tmpMsg = byteArrReadBuff;
					}

					// If no message could be built, one byte from the last packet's input is used
					// instead; otherwise the rebuilt message becomes m_sRawData.
					if(byteArrReadBuff == null){
						byteArrReadBuff = new byte[1];
						byteArrReadBuff[0] = tmpRespPacket.getInput()[4];
					}else this.m_sRawData = new String(byteArrReadBuff);
				}

			}
			catch(JposException jce)
			{
				s_Logger.fatal("Could not send DirectIO", jce);
				throw jce;
			}catch(Exception e)
			{
				s_Logger.fatal("Could not directIO to terminal");
				throw new JposException(JPOS_E_FAILURE,"Could not directIO", e);
			}

			// With several replies, the rebuilt buffer is queued. With one reply, tmpMsg is
			// queued, which the branches above also set to the rebuilt message.
			if(nCount > 1){
				enqueueEvent(byteArrReadBuff, 2);
			}else{
				enqueueEvent(tmpMsg, 2);
			}
		}


	}


	/**
	 * Removes and returns the next event from the queue, or null if there is none.
	 */
	protected Object dequeueEvent() throws JposException
	{
		// Takes the element at the end of the queue. Because data goes in at index 0, this is the
		// oldest data event, but vEnqueueEvent also appends errors at the end, so those come out
		// first. Data types lower __m_nDataCount by one, as do direct IO events numbered 103;
		// other objects leave the count unchanged. Returns null when the queue is empty or
		// missing.
		Object datameventrefer = null;

		if(this.__m_VectorOfEventQueue == null)
		{
			s_Logger.error("MSR EventsQueue is not initialized");
			return null;
		}

		synchronized(this.__m_VectorOfEventQueue)
		{
			if(this.__m_VectorOfEventQueue.size() > 0)
			{
				datameventrefer = this.__m_VectorOfEventQueue.elementAt(this.__m_VectorOfEventQueue.size()-1); //Top
				this.__m_VectorOfEventQueue.removeElementAt(this.__m_VectorOfEventQueue.size()-1); // from Top
				if(datameventrefer instanceof DataEvent ||
						datameventrefer instanceof String ||
						datameventrefer instanceof byte[] ||
						datameventrefer instanceof MSRParsingParam){
					this.setDataCount(-1);
				}
				else if(datameventrefer instanceof DirectIOEvent)
				{
					if( ((DirectIOEvent)datameventrefer).getEventNumber() == 103)
					{
						this.setDataCount(-1);
					}
				}



				if(s_Logger.isDebugEnabled()){
					s_Logger.debug("deque event: " + (datameventrefer == null? "null":""+datameventrefer.hashCode()));
				}
			}

			// Wakes any thread waiting on the queue's monitor, whether or not an element was
			// removed.
			__m_VectorOfEventQueue.notifyAll();
		}
		return datameventrefer;


	}

	/**
	 * Queues by runtime type. String, byte[] and MSRParsingParam count as data: they go in at
	 * index 0, raise the data count, and set state 2 when the device is enabled. DirectIOEvent and
	 * DataEvent go in at index 0 and raise the count. Any other object is appended at the end as
	 * an error and sets state 4. A null argument throws from the hashCode call in the error
	 * branch.
	 */
	protected void vEnqueueEvent(Object data, boolean bSpecial) {

		// A missing queue is created on demand rather than rejected.
		if( __m_VectorOfEventQueue == null ){
			__m_VectorOfEventQueue = new Vector();
		}
		synchronized(__m_VectorOfEventQueue) 
		{
			//examining the type of the parameter
			if( (data instanceof java.lang.String) || (data instanceof byte[]) || (data instanceof MSRParsingParam))
			{
				s_Logger.debug("Enqueue MSR DataEvent: " + data.hashCode());
				__m_VectorOfEventQueue.insertElementAt(data, 0);
				setDataCount(1);

				// A failure to read the enabled flag is only logged; the event is already queued.
				try {
					if(this.getDeviceEnabled())
						this._m_nSOState= 2;
				} catch (JposException e1) {
					s_Logger.fatal("Could not read DeviceEnabled", e1);
				}
			}


			else if(data instanceof DirectIOEvent)
			{
				s_Logger.debug("Enqueue MSR Direct IO Event: " + data.hashCode());
				__m_VectorOfEventQueue.insertElementAt(data, 0);
				setDataCount(1);
			}

			else if(data instanceof DataEvent)
			{ //emv
				s_Logger.debug("Enqueue MSR EMV Data Event: " + data.hashCode());
				__m_VectorOfEventQueue.insertElementAt(data, 0);
				setDataCount(1);
			}
			else
			{
				s_Logger.debug("Enqueue MSR ErrorEvent: " + data.hashCode());
				__m_VectorOfEventQueue.add(data);//all errors apply here. 
				setState(4);
			}

			s_Logger.info("Queue size: " + __m_VectorOfEventQueue.size());

			__m_VectorOfEventQueue.notifyAll();
		}

	}


	/**
	 * Queues by explicit type. Types 1 (data) and 2 (direct IO) both go in at index 0, raise the
	 * data count and set state 2 when the device is enabled. Type 3 (error) sets state 4. Any
	 * other type is ignored, though waiting threads are still notified.
	 */
	protected void enqueueEvent(Object eventData, int nQueueEventType)
	{

		if( __m_VectorOfEventQueue == null )
		{
			__m_VectorOfEventQueue = new Vector();
		}
		synchronized(__m_VectorOfEventQueue) 
		{
			switch(nQueueEventType)
			{
			case 1: // data event
			{
				s_Logger.debug("Enqueue MSR DataEvent: " + eventData.hashCode());
				__m_VectorOfEventQueue.insertElementAt(eventData, 0);
				setDataCount(1);

				try {
					if(this.getDeviceEnabled())
						this._m_nSOState= 2;
				} catch (JposException e1) {
					s_Logger.fatal("Could not read DeviceEnabled", e1);
				}
				break;
			}
			case 2: // direct IO event
			{	s_Logger.debug("Enqueue MSR DIOEvent: " + eventData.hashCode());
			__m_VectorOfEventQueue.insertElementAt(eventData, 0);
			setDataCount(1);

			try {
				if(this.getDeviceEnabled())
					this._m_nSOState= 2;
			} catch (JposException e1) {
				s_Logger.fatal("Could not read DeviceEnabled", e1);
			}
			break;
			}
			case 3: // error event
			{
				s_Logger.debug("Enqueue MSR ErrorEvent: " + eventData.hashCode());
				// With data pending, the error goes at the end of the queue, where dequeueEvent
				// takes its next element, so it comes out before that data. With no data pending,
				// it goes in at index 0.
				if(__m_nDataCount > 0)
				{  //there's data waiting to go
					__m_VectorOfEventQueue.insertElementAt(eventData, __m_VectorOfEventQueue.size());
				}
				else
				{  //no data to allow error to go first
					__m_VectorOfEventQueue.insertElementAt(eventData, 0);
				}
				setState(4);
				break;
			}
			default:
			{
				break;
			}
			}

			s_Logger.info("Event Queue size: " + __m_VectorOfEventQueue.size());

			__m_VectorOfEventQueue.notifyAll();

		} //---synchronized(__m_VectorOfEventQueue)


	}
	protected void vEmptyEventQueue()
	{

		// Drops every queued event and zeroes the data count while holding the queue's lock, which
		// the enqueue methods also take. A missing queue makes this a no-op.
		if( __m_VectorOfEventQueue == null )
		{
			return;
		}


		synchronized(__m_VectorOfEventQueue)
		{
			__m_VectorOfEventQueue.setSize(0);  // Flushing all the queued events
			resetDataCount();

			__m_VectorOfEventQueue.notifyAll();
		} //---synchronized(evqueue)

	}


	protected void resetDataCount() {
		this.__m_nDataCount = 0;
	}


	/**
	 * Adds a signed delta rather than setting a value: the enqueue methods pass 1 and dequeueEvent
	 * passes -1.
	 */
	protected void setDataCount(int nCount) {
		this.__m_nDataCount += nCount;
	}

	public int getDataCount() throws JposException {
		// Like setDecodeData, treats state 1 as closed.
		if(getState() ==  1)
		{
			throw new JposException(JPOS_E_CLOSED,"Device is not opened");          
		}
		return this.__m_nDataCount;
	}


	private Object oGetLastDataEvent()
	{
		// Scans from the end of the queue, where the oldest entries are, toward index 0, and
		// returns the first String found without removing it, or null when there is none.
		int nCount = __m_VectorOfEventQueue.size() - 1;
		int nIndex =-1;
		Object oTempReference = null;

		while(nCount >=0)
		{                       
			if(__m_VectorOfEventQueue.elementAt(nCount) instanceof String)
			{
				nIndex = nCount;
				oTempReference = __m_VectorOfEventQueue.elementAt(nIndex);    
				break;
			}
			nCount--;
		}
		return oTempReference;
	}

	/**
	 * Holds the result of one track parse in two forms. parseMSRData fills the m_nTrack,
	 * m_nTrackGood, m_nTrackErr and m_nTerminate fields with character positions, where -1 means
	 * not found. The byte[] constructor instead fills the good flags, the track strings and the
	 * reader source, and reuses m_nTrackErr1 to m_nTrackErr3 for error codes. As an inner class,
	 * each instance is tied to a service object.
	 */
	public class MSRParsingParam{
		public int m_nTrackErr1;
		public int m_nTrackErr2;
		public int m_nTrackErr3;
		public int m_nTrackErr4;
		public int m_nTrackGood1;
		public int m_nTrackGood2;
		public int m_nTrackGood3;
		public int m_nTrackGood4;
		public int m_nTerminate;
		public int m_nTrack1;
		public int m_nTrack2;
		public int m_nTrack3;
		public int m_nTrack4;


		public boolean m_bGoodTrack1; 
		public boolean m_bGoodTrack2;
		public boolean m_bGoodTrack3;
		public boolean m_bGoodTrack4;
		public String m_sTrack1;
		public String m_sTrack2;
		public String m_sTrack3;
		public String m_sTrack4;
		public int m_readerSource;

		public boolean partialResult = false; 

		/**
		 * Starts from the reset values: every position -1, every flag false and every string
		 * empty.
		 */
		public MSRParsingParam()
		{
			reset();
		}


		public void reset()
		{
			this.m_nTrackErr1 = -1;
			this.m_nTrackErr2 = -1;
			this.m_nTrackErr3 = -1;
			this.m_nTrackErr4 = -1;
			this.m_nTrackGood1 = -1;
			this.m_nTrackGood2 = -1;
			this.m_nTrackGood3 = -1;
			this.m_nTrackGood4 = -1;
			this.m_nTrack1 = -1;
			this.m_nTrack2 = -1;
			this.m_nTrack3 = -1;
			this.m_nTrack4 = -1;
			this.m_nTerminate= -1;
			this.m_bGoodTrack1 = false;
			this.m_bGoodTrack2 = false;
			this.m_bGoodTrack3 = false;
			this.m_bGoodTrack4 = false;
			this.m_sTrack1 = "";
			this.m_sTrack2 = "";
			this.m_sTrack3 = "";
			this.m_sTrack4 = "";            
			m_readerSource = -1;
		}

		/**
		 * For each of tracks 1 to 3, shows the text when the good flag is set and otherwise the
		 * m_nTrackErr value; track 4 appears only when it is good.
		 */
		public String toString(){
			StringBuffer msg = new StringBuffer();

			msg.append("\nTrack data Info: \n");

			if(this.m_bGoodTrack1){
				msg.append("track 1: " + " " + this.m_sTrack1 + "\n");
			}else{
				msg.append("track 1 error: " + " " + this.m_nTrackErr1 + "\n");
			}

			if(this.m_bGoodTrack2){
				msg.append("track 2: " + " " + this.m_sTrack2 + "\n");
			}else{
				msg.append("track 2 error: " + " " + this.m_nTrackErr2 + "\n");
			}

			if(this.m_bGoodTrack3){
				msg.append("track 3: " + " " + this.m_sTrack3 + "\n");
			}else{
				msg.append("track 3 error: " + " " + this.m_nTrackErr3 + "\n");
			}


			if(this.m_bGoodTrack4){
				msg.append("track 4: " + " " + this.m_sTrack4);
			}


			return msg.toString();
		}


		/**
		 * Parses the decoded track data: reader source byte first, then
		 * each track introduced by its good or error marker.
		 */
		public MSRParsingParam(byte[] trackData){

			// Walks the decrypted record. Byte 0 is the reader source; track 1 opens with 97 ('a')
			// or -15 (0xF1), track 2 with 98 ('b') or -14 (0xF2), and track 3 with 99 ('c') or 115
			// ('s'). The second form in each pair is followed by an error code. In a good track,
			// '%' (37) or ';' (59) opens the data and '?' (63) closes it. Example:
			// 1,'a','%','A','B','?',X,'b',';','1','2','?' gives source 1 and track 1 bounded by
			// '%' at 2 and '?' at 5; X at 6 is skipped as a check sum before track 2 starts at 7.
			int startIndex = 1;

			try{

				reset();
				// Error codes start at 1, so a track never reached keeps 1 and a false good flag.
				// A missing start sentinel sets 5, a missing end sentinel sets 4, and a code read
				// after an error marker replaces the value.
				m_nTrackErr1 = 1;
				m_nTrackErr2 = 1;
				m_nTrackErr3 = 1;

				if(trackData == null|| trackData.length == 0){
					s_Logger.error("track data input is invalid");
					return;
				}

				if(s_Logger.isDebugEnabled()){
					s_Logger.debug("decode track data length: " + trackData.length);
				}

				//1.find the last track's end seperator since it is more consistant compared to other tracks
				int endIndex = trackData.length;
				// A final byte of 28 marks track 4. The search goes back for the previous 28,
				// track 4 is taken from the bytes between the two, and trackData is replaced by
				// its part up to that earlier 28, so the walk over tracks 1 to 3 never sees track
				// 4. Without an earlier 28 at an index above 0, nothing changes.
				if(trackData[endIndex - 1] == 28){
					s_Logger.debug("find track 4 seperator");
					for(int i = endIndex-2; i >0; i --){
						if(trackData[i] == 28){
							//find track 4
							s_Logger.debug("find good track 4");
							m_bGoodTrack4 = true;

							byte[] tmp = IngenicoUtility.subArray(trackData,i+1, endIndex-2);
							m_sTrack4 = new String(tmp);
							trackData = IngenicoUtility.subArray(trackData,0, i-1);
							break;//because the endIndex and trackData was updated.
						}
					}
				}

				endIndex = trackData.length;
				//reader source
				m_readerSource = trackData[0];
				s_Logger.debug("reader source: " + m_readerSource);


				s_Logger.debug("parse track 1 data if any");
				// Any other byte after the reader source means track 1 is missing, and its error
				// stays 1.
				if(startIndex < endIndex && (trackData[startIndex] == 97||trackData[startIndex] == -15)){

					if(trackData[startIndex++] == 97){

						s_Logger.debug("find good track1 start byte");
						if(trackData[startIndex] == 37){
							s_Logger.debug("find track1 start sentinel");
							startIndex++;
							m_bGoodTrack1 = true;
						}else{ //not a begin seperator or missing
							s_Logger.warn("did not find track1 start sentinel");
							m_bGoodTrack1 = false;
							m_sTrack1 = "";
							m_nTrackErr1 = 5;  //missing both set error here
						}

						//find track1 '?' or the start of track 2
						int startTrk = startIndex;
						int endTrk = -1;
						int pos = startIndex;
						// Scans for track 1's '?' or, failing that, the first track 2 marker.
						// endTrk is reset to -1 after each miss, so it ends at -1 only if the scan
						// runs off the end.
						while(pos < endIndex){
							endTrk = pos;
							startIndex = pos;
							if(trackData[pos] == 63){
								//find track 1
								s_Logger.debug("find track1 end sentinel");

								byte[] tmp = IngenicoUtility.subArray(trackData,startTrk, endTrk-1);
								if(tmp != null){
									m_sTrack1 = new String(tmp);
								}
								m_bGoodTrack1 = true;

								//check sum byte
								if(++startIndex >= endIndex){
									s_Logger.warn("Track 1 is the end and also does not have check sum");
								}else if(trackData[startIndex] != 98 && trackData[startIndex] != -14){
									// The byte after '?' is skipped as a check sum only if it is
									// not a track 2 marker, so a track with no check sum still
									// finds track 2.
									s_Logger.debug("find track 1 check sum: " + trackData[startIndex]);
									startIndex++;
								}

								break;
							}else if(trackData[pos] == 98 || trackData[pos] == -14){
								s_Logger.warn("did not find track1 end sentinel, but find start of track 2");
								// A track 2 marker appears before any '?'. If the start sentinel
								// was found, track 1 fails with code 4; if it was also missing,
								// the bytes so far are accepted as track 1.
								if(m_bGoodTrack1){
									m_bGoodTrack1 = false;
									m_sTrack1 = "";
									m_nTrackErr1 = 4; //missing end set error here
								}else{
									if(m_nTrackErr1 == 5){
										s_Logger.warn("missing both start and end sentinels, let's assume track 1 is OK");
										byte[] tmp = IngenicoUtility.subArray(trackData,startTrk, endTrk-1);
										if(tmp != null){
											m_sTrack1 = new String(tmp);
										}
										m_bGoodTrack1 = true;
									}                                                                          
								}
								break;
							}else{
								endTrk = -1;
								pos++;
							}
						}
						// Reaching the end with neither '?' nor a track 2 marker clears tracks 1
						// to 3 and stops; track 4, if found, is kept.
						if(endTrk == -1){
							s_Logger.error("can not decide end of track 1");
							m_bGoodTrack1 = false;
							m_sTrack1 = "";
							m_bGoodTrack2 = false;
							m_sTrack2 = "";
							m_bGoodTrack3 = false;
							m_sTrack3 = "";
							return;
						}

					}else{
						//0xF1
						m_bGoodTrack1 = false;
						m_sTrack1 = "";
						// The byte after 0xF1 is the error code; code 6 marks track 1 as good but
						// empty.
						int nErrCode = trackData[startIndex++];
						m_nTrackErr1 = nErrCode;
						s_Logger.warn("error track 1: " + m_nTrackErr1);
						if(m_nTrackErr1 ==6){
							s_Logger.debug("track 1 no data");
							m_bGoodTrack1 = true;
							m_sTrack1 = "";
						}
					}

				}else{
					s_Logger.warn("missing track 1");
				}

				//skip to the start of track 2
				while(startIndex < endIndex && trackData[startIndex] != 98 && trackData[startIndex] != -14){
					startIndex++;
				}

				// The loop above skips any bytes left before the next track 2 marker, including
				// all of them when track 1 was missing.
				s_Logger.debug("parse track 2 data if any");
				if(startIndex < endIndex && (trackData[startIndex] == 98||trackData[startIndex] == -14)){

					if(trackData[startIndex++] == 98){
						s_Logger.debug("find good track2 start byte");

						// Unlike track 1, the error is preset to 5 even when the start sentinel is
						// found, and stays 5 for a good track 2, so only m_bGoodTrack2 tells
						// success apart.
						m_nTrackErr2 = 5;  //missing both set error here
						//find start ';',59
						if(trackData[startIndex] == 59){
							s_Logger.debug("find track2 start sentinel");
							startIndex++;
							m_bGoodTrack2 = true;
						}else{                           
							s_Logger.warn("did not find track2 start sentinel");
							m_bGoodTrack2 = false;
							m_sTrack2 = "";
							m_nTrackErr2 = 5;
						}

						//find track2 '?' or the start of track 3
						int startTrk = startIndex;
						int endTrk = -1;
						int pos = startIndex;

						while(pos < endIndex){
							endTrk = pos;
							startIndex = pos;
							if(trackData[pos] == 63){
								//find track 2
								s_Logger.debug("find track2 end sentinel");

								byte[] tmp = IngenicoUtility.subArray(trackData,startTrk, endTrk-1);
								if(tmp != null){
									m_sTrack2 = new String(tmp);
								}
								m_bGoodTrack2 = true;

								//check sum byte
								if(++startIndex >= endIndex){
									s_Logger.warn("Track 2 is the end and also does not have check sum");
								}else if(trackData[startIndex] != 99 && trackData[startIndex] != 115){
									// A following 'c' or 's' is the track 3 marker, not a check
									// sum, so it is left in place.
									s_Logger.debug("find track 2 check sum: " + trackData[startIndex]);
									startIndex++;
								}

								break;
							}else if(trackData[pos] == 99 ||trackData[pos] == 115){//99 c
								s_Logger.warn("did not find track2 end sentinel, but find track3 start");

								// Same fallback as track 1: code 4 if the start sentinel was
								// found, otherwise the bytes so far are accepted as the track.
								if(m_bGoodTrack2){
									m_bGoodTrack2 = false;
									m_sTrack2 = "";
									m_nTrackErr2 = 4; //missing end set error here
								}else{
									if(m_nTrackErr2 == 5){
										s_Logger.warn("missing both start and end sentinels, let's assume track 2 is OK");
										byte[] tmp = IngenicoUtility.subArray(trackData,startTrk, endTrk-1);
										if(tmp != null){
											m_sTrack2 = new String(tmp);
										}
										m_bGoodTrack2 = true;
									}                                                                          
								}                               
								break;

							}else{
								endTrk = -1;
								pos++;
							}
						}//-----endTrk-----//
						// Running off the end clears tracks 2 and 3 and stops; track 1's result
						// stands.
						if(endTrk == -1){
							s_Logger.error("can not decide track 2 end");
							m_bGoodTrack2 = false;
							m_sTrack2 = "";
							m_bGoodTrack3 = false;
							m_sTrack3 = "";
							return;
						}

					}else{
						//F2
						m_bGoodTrack2 = false;
						m_sTrack2 = "";                     
						int nErrCode = trackData[startIndex++];
						m_nTrackErr2 = nErrCode;
						s_Logger.warn("track 2 error: " + m_nTrackErr2);
						if(m_nTrackErr2 ==6){
							s_Logger.debug("track 2 no data");
							m_bGoodTrack2 = true;
							m_sTrack2 = "";
						}                                              
					}

				}else{
					s_Logger.warn("missing track 2");
				}

				//skip to the start of track 3
				while(startIndex < endIndex && trackData[startIndex] != 99 && trackData[startIndex] != 115){
					startIndex++;
				}
				//find track 3
				s_Logger.debug("parse track 3 data if any");
				// The loop above has skipped to the track 3 marker, 'c' (99) or 's' (115).
				if(startIndex < endIndex && (trackData[startIndex] == 99||trackData[startIndex] == 115)){//99 c

					// A track 3 marker as the last byte is treated as an empty good track.
					if(startIndex + 1 >= endIndex){
						s_Logger.warn("Track 3 reaches the end and also does not have start sentinel");
						s_Logger.debug("This card may not be a standard card (Gift card and Drivers License)");
						m_bGoodTrack3 = true;
						m_sTrack3 = "";                                               
						return;
					}

					if(trackData[startIndex++] == 99 ){
						s_Logger.debug("find good track3 start byte");
						m_nTrackErr3 = 5;  //missing both set error here
						//find start ';',59
						if(trackData[startIndex] == 59){
							s_Logger.debug("find track3 start sentinel");
							startIndex++;
							m_bGoodTrack3 = true;
						}else if(trackData[startIndex] == 37 ){
							// '%' is accepted as track 3's start sentinel, in addition to ';'.
							s_Logger.warn("find non-standard track3 start sentinel");
							startIndex++;
							m_bGoodTrack3 = true;
						}else{
							s_Logger.debug("did not find track3 start sentinel");
							m_bGoodTrack3 = false;
							m_sTrack3 = "";
							m_nTrackErr3 = 5;
						}

						//find track3 '?'
						int startTrk = startIndex;
						int endTrk = -1;

						// Track 3 is the last track, so its '?' is looked for at the very end
						// first, then one byte earlier, where a check sum byte follows it. Either
						// way, the bytes up to that '?' are track 3 and the parse ends.
						if(trackData[endIndex-1] == 63){
							s_Logger.debug("find track3 end sentinel at the end");
							byte[] tmp = IngenicoUtility.subArray(trackData,startTrk, endIndex-1-1);
							if(tmp != null){
								m_sTrack3 = new String(tmp);
							}
							m_bGoodTrack3 = true;
							return;
						}else if(trackData[endIndex - 2] == 63 ){
							//the end sentinel may be followed by a check sum byte
							s_Logger.debug("find track3 end sentinel before track check sum");
							byte[] tmp = IngenicoUtility.subArray(trackData,startTrk, endIndex-2-1);
							if(tmp != null){
								m_sTrack3 = new String(tmp);
							}
							m_bGoodTrack3 = true;
							return;
						}else{
							s_Logger.warn("The last or the one before last character is not a track 3 end sentinel");
						}

						//find track3 end '?' searching backwards
						int pos = endIndex - 1;
						// Otherwise the search goes backwards from the end for the last '?', so
						// any earlier '?' stays inside the track data.
						while(pos >= startIndex){
							endTrk = pos;
							if(trackData[pos] == 63 ){
								//find track 3
								s_Logger.debug("find track3 end sentinel in middle at position: " + pos);

								byte[] tmp = IngenicoUtility.subArray(trackData,startTrk, endTrk-1);
								if(tmp != null){
									m_sTrack3 = new String(tmp);    	        			
								}
								m_bGoodTrack3 = true;
								break;
							}
							endTrk = -1;
							pos--;
						}
						if(endTrk == -1){
							// No '?' at all: if the start sentinel is also missing, everything
							// after the marker is taken as track 3; if it is present, track 3
							// fails with code 4.
							if(m_nTrackErr3 == 5){
								s_Logger.warn("missing both start and end sentinels for track 3");
								s_Logger.warn("let's assume track 3 is ok");

								byte[] tmp = IngenicoUtility.subArray(trackData,startTrk, endIndex-1);
								if(tmp != null){
									m_sTrack3 = new String(tmp);      				
								}
								m_bGoodTrack3 = true;
							}else{
								s_Logger.warn("can not decide track 3 end");
								m_bGoodTrack3 = false;
								m_sTrack3 = "";
								m_nTrackErr3 = 4;  // missing end set error here                                                                  
							}                                                     


						}

					}else{
						//F3
						m_bGoodTrack3 = false;
						m_sTrack3 = "";
						// The error code is the byte after 's', or 9 if the marker is the last
						// byte; code 6 marks an empty good track 3.
						m_nTrackErr3 = (startIndex <= endIndex - 1) ? trackData[startIndex++] : 9;
						s_Logger.warn("track 3 error: " + m_nTrackErr3);
						if(m_nTrackErr3 ==6){
							s_Logger.debug("track 3 no data");
							m_bGoodTrack3 = true;
							m_sTrack3 = "";
						}
					}

				}else{
					s_Logger.warn("missing track 3");
					// When the reader source is 1, a missing track 3 counts as good and empty; for
					// other sources it stays failed with code 1.
					if(this.m_readerSource == 1){
						s_Logger.warn("Track data is come from cless, let's just assume that UIA does not return track 3");
						m_bGoodTrack3 = true;
						m_sTrack3 = "";
					}
				}

			}catch(Exception e){
				// Any exception, such as an index past the end, is logged with the position
				// reached, and the fields keep whatever was set before it.
				s_Logger.debug("curent position: " + startIndex);
				s_Logger.error("Parse tack data error: " + e.getMessage());
			}
		}

	}

	/**
	 * The form JavaPOS 1.14 declares; like the byte[] form of the services, it retrieves nothing.
	 */
	public void retrieveDeviceAuthenticationData(byte[][] challenge) throws JposException {
	}

}
