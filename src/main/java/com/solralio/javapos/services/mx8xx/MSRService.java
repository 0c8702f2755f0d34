/*
 * Runs a JavaPOS magnetic stripe reader service over a multipayment terminal. Enabling the device
 * sends a Qxx read command chosen from TracksToRead. Device replies arrive in handleEvent, which
 * queues card data as pending events and re-arms the reader on a background thread unless
 * AutoDisable is on. FireDataEvent later parses each queued message with the shared MSRParser and
 * fires either a DataEvent or an ErrorEvent; the track and name getters then read the parser's
 * results. Configuration entries emptytrackformat, MSRERROR, MSRFORM and RSA_ENCRYPT adjust how
 * empty tracks, read errors, form display and encryption are handled.
 */
package com.solralio.javapos.services.mx8xx;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;
import com.solralio.util.IntegerParam;
import com.solralio.util.MSRParser;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;

/**
 * JavaPOS MSR service for the MX8xx device.
 */
public class MSRService extends DeviceService implements MSRService113, DeviceEventHandler
{
    
    /**
     * This is the track bit mask, where 1 is track 1, 2 is track 2 and 4 is track 3. The command
     * packet starts as the one setTracksToRead maps this default to.
     */
    private int m_nTracksToRead = (1 | 2 | 4); // by default read track 1, 2 & 3 
    /**
     * Holds the parsed results of the most recent swipe; every track, name and encryption getter
     * reads from it, and clearInput and setDeviceEnabled(true) reset it.
     */
    private MSRParser m_parser = new MSRParser();
    /**
     * Read command sent by requestCardSwipe; setTracksToRead keeps it in step with
     * m_nTracksToRead, and this default is the one the mask value 7 maps to.
     */
    private String m_strCmdPacket = "Q14";
    /**
     * Only MSR_ERT_TRACK or MSR_ERT_CARD can be stored here, because setErrorReportingType rejects
     * every other value.
     */
    private int m_nErrorReportingType = MSRConst.MSR_ERT_TRACK;
    /**
     * Form name read from the MSRFORM entry when AutoDisable is on; it is reset to empty when
     * reading or showing the form fails.
     */
    private String m_strMSRForm = "";
    /**
     * Raw MSRERROR entry value; only the exact text DATAEVENT changes behaviour.
     */
    private String m_strMSRError = "";
    /**
     * When true, FireDataEvent fires a DataEvent even if the requested tracks were not all parsed.
     * requestCardSwipe sets it again on each read request.
     */
    private boolean m_bFireDataEventForError = false;
    /**
     * One static reference shared by every instance. It holds whichever service was constructed or
     * opened last and is cleared by close or release.
     */
    private static MSRService m_othisObject  = null;
    /**
     * Set when parseData throws; it forces an error event for that swipe and is reset in
     * clearInput.
     */
    private boolean m_bunabletoParse = false;
    /**
     * This property is used for CPI, that is intended not to put any extra data in the response when the track data
     * is not available
     */
    private boolean m_bemptytrackformat = false;
    /**
     * class constructor
     */
    public MSRService()
    {
        // Identity strings used for logging and for the JposException messages below;
        // m_physicalDeviceName is later given a card data source suffix and then restored.
        m_method = "MSR_SO"; //MSR Service Object .
        m_nListenerID = 0;
        m_deviceServiceDescription = "com.solralio.javapos.services.mx8xx.MSRService";
        m_physicalDeviceDescription = "SolraLio MX8xx multipayment device.";
        m_physicalDeviceName = "Mx8xx";
        m_deviceServiceVersion = 1013000;
        // Assigns this service as its own DeviceEventHandler, the interface whose handleEvent
        // receives raw device messages.
        m_eventHandler = this;
        m_bFireDataEventForError = false;
        VFLog.log(m_method, 4, "JavaPOS driver version: " +
                   Version.getVersionString() + " - Opening service object - " +
                   m_deviceServiceDescription);
        // Publishes the newest instance for getMSRServiceObject. A second construction overwrites
        // the first.
        m_othisObject = this;
    }

    /**
     * Returns the last constructed or opened service, or null after close or release.
     */
    public static MSRService getMSRServiceObject() {
        return m_othisObject;
    }
    /**
     * Writes PropertiesAdmin.MSRSERVICE into serviceType before the base open runs, unless the
     * entry already exists with an empty value. The private emptytrackformat entry is read after
     * the base open.
     */
    public void open(String strLogicalName,EventCallbacks coCallback) throws JposException
    {
        if (!m_jposEntry.hasPropertyWithName("serviceType") || 
            ((String)m_jposEntry.getPropertyValue("serviceType")).length() >= 1)
            m_jposEntry.addProperty("serviceType",PropertiesAdmin.MSRSERVICE);
        super.open(strLogicalName,coCallback);
        /**
         * Retrieve the private property  emptytrackformat
         */
        if ( m_jposEntry != null )
        {
            if ( m_jposEntry.hasPropertyWithName("emptytrackformat"))
            {
                String strformat = (String)m_jposEntry.getPropertyValue("emptytrackformat");
                // Only the exact value "1" enables the empty track format. "0", any other text or
                // a missing entry leaves track getters returning null for absent tracks.
                if ( strformat.equals("1"))
                m_bemptytrackformat = true;
                else if ( strformat.equals("0"))
                 m_bemptytrackformat = false;
                else
                 m_bemptytrackformat = false;
            }
            else
            {
              m_bemptytrackformat = false; // by default emptytrackformat should be "0"
            }
        }
        // Registers this instance again, since another instance may have been constructed since
        // this one.
        m_othisObject = this;
    }

    public boolean getCapISO() throws JposException { return true; }
    public boolean getCapJISOne() throws JposException { return false; }
    public boolean getCapJISTwo() throws JposException{ return false; }
    public boolean getCapTransmitSentinels() throws JposException{ return false; }
    public boolean getTransmitSentinels() throws JposException { return false; }

    /**
     * Sentinel transmission is reported as unsupported, so any value is rejected with
     * JPOS_E_ILLEGAL.
     */
    public void setTransmitSentinels(boolean bTransmitSentinels)
            throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
        m_deviceServiceDescription + " does not support setTransmitSentinels().");
    }

    public boolean getAutoDisable() throws JposException
    { return m_bAutoDisable; }

    public void setAutoDisable(boolean bAutoDisable) throws JposException 
    { m_bAutoDisable = bAutoDisable; }

    public int getDataCount() throws JposException
    { return m_nDataCount; }

    public boolean getDataEventEnabled() throws JposException 
    { return m_bDataEventEnabled; }

    /**
     * Turning the flag on signals the event thread with code 401 so queued swipes are delivered.
     * Turning it off only stores the flag, and queued events stay pending.
     */
    public void setDataEventEnabled(boolean bDataEventEnabled)
                    throws JposException
    {
        VFLog.log(m_method,4,"Device Enabled");
        m_bDataEventEnabled = bDataEventEnabled;
        if (m_bDataEventEnabled)
        {
            // deliver the queued data events
            m_eventThread.setEvent(401);
        }
        VFLog.log(m_method,4,"DataEventEnabled is set");

    }//setDataEventEnabled()
    
    // These DecodeData and ParseDecodeData access members from he parser.
    public boolean getDecodeData() throws JposException
    { return m_parser.getDecodeData(); }

    /**
     * DecodeData and ParseDecodeData live in the parser, so changing them affects how the next
     * parseData call fills the properties.
     */
    public void setDecodeData(boolean bDecodeData) throws JposException 
    { m_parser.setDecodeData(bDecodeData); }

    public boolean getParseDecodeData() throws JposException
    { return m_parser.getParseDecodeData(); }

    public void setParseDecodeData(boolean bParse) throws JposException 
    { m_parser.setParseDecodeData(bParse); }

    public int getErrorReportingType() throws JposException
    { return m_nErrorReportingType; }

    /**
     * Both accepted constants fall through to the same assignment. Any other integer throws
     * JPOS_E_ILLEGAL and keeps the previous value.
     */
    public void setErrorReportingType(int nErrorReportingType)
                                throws JposException 
    {
        switch(nErrorReportingType)
        {
            case MSRConst.MSR_ERT_TRACK:
            case MSRConst.MSR_ERT_CARD:
                m_nErrorReportingType = nErrorReportingType;
                break;
            default:
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unknown property value.");
        }
    }
    
    public String getAccountNumber() throws JposException
    { return m_parser.getAccountNumber(); }

    public String getExpirationDate() throws JposException
    { return m_parser.getExpirationDate(); }

    public String getFirstName() throws JposException
    { return m_parser.getFirstName(); }
    
    public String getMiddleInitial() throws JposException 
    { return m_parser.getMiddleInitial(); }

    public String getServiceCode() throws JposException 
    { return m_parser.getServiceCode(); }

    public String getSuffix() throws JposException 
    { return m_parser.getSuffix(); }
    
    public String getSurname() throws JposException 
    { return m_parser.getSurname(); }

    public String getTitle() throws JposException
    { return m_parser.getTitle(); }

    /**
     * When the parser has no track 1, the return depends on emptytrackformat: "1" gives a
     * zero-length array, and otherwise the null from the parser is returned after logging.
     */
    public byte[] getTrack1Data() throws JposException 
    { 
        if(m_parser.getTrack1Data()==null)
        {
            /**
             * if emptytrackformat is set to "1" then return ""
             */
            if ( m_bemptytrackformat )
            {
                VFLog.log(m_method,5,"Returning Track1 as empty string as emptytrackformat is set ");
                byte[] btemp = "".getBytes();
                return btemp;
            }
            VFLog.log(m_method,5,"Returning Track1 as NULL");
        }
        return m_parser.getTrack1Data(); 
    }

    public byte[] getTrack1DiscretionaryData() throws JposException 
    { return m_parser.getTrack1DiscretionaryData(); }

    /**
     * Same null handling as getTrack1Data, applied to track 2.
     */
    public byte[] getTrack2Data() throws JposException
    {
        if(m_parser.getTrack2Data()==null)
        {
            //if emptytrackformat is set to "1" then return ""
            if ( m_bemptytrackformat )
            {
                VFLog.log(m_method,5,"Returning Track2 as empty string as emptytrackformat is set");
                byte[] btemp = "".getBytes();
                return btemp;
            }
            VFLog.log(m_method,5,"Returning Track2 as NULL");
        }
        return m_parser.getTrack2Data();
    }

    public byte[] getTrack2DiscretionaryData() throws JposException
    { return m_parser.getTrack2DiscretionaryData(); }
    
    /**
     * Same null handling as getTrack1Data, applied to track 3.
     */
    public byte[] getTrack3Data() throws JposException
    {
        if(m_parser.getTrack3Data()==null)
        {
            //if emptytrackformat is set to "1" then return ""
            if ( m_bemptytrackformat )
            {
                VFLog.log(m_method,5,"Returning Track3 as empty string as emptytrackformat is set ");
                byte[] btemp = "".getBytes();
                return btemp;
            }
            VFLog.log(m_method,5,"Returning Track3 as NULL ");
        }
        return m_parser.getTrack3Data();
    }

    /**
     * Same null handling as getTrack1Data, applied to track 4.
     */
    public byte[] getTrack4Data() throws JposException
    {
        if(m_parser.getTrack4Data()==null)
        {
            //if emptytrackformat is set to "1" then return ""
            if ( m_bemptytrackformat )
            {
                VFLog.log(m_method,5,"Returning Track4 as empty string as emptytrackformat is set ");
                byte[] btemp = "".getBytes();
                return btemp;
            }
            VFLog.log(m_method,5,"Returning Track4 as NULL ");
        }
        return m_parser.getTrack4Data();
    }

    public int getTracksToRead() throws JposException
    { return m_nTracksToRead; }

    /**
     * Maps the track bit mask to the device read command. For example, nTracks 3 (tracks 1 and 2)
     * selects Q13, while 7 (all three tracks) and 15 both fall back to Q14. Values 0 and 8 to 14,
     * like any other unlisted value, throw JPOS_E_ILLEGAL before either field changes.
     */
    public void setTracksToRead(int nTracks) throws JposException
    {
        switch(nTracks)
        {
            case (1):
            {
                m_strCmdPacket = "Q11";
                break;
            }
            case (2):
            {
                m_strCmdPacket = "Q12";
                break;
            }
            case (3):
            {
                m_strCmdPacket = "Q13";
                break;
            }
            case (4):
            {                                 
                m_strCmdPacket = "Q14";
                break;
            }
            case (5):
            {
                m_strCmdPacket = "Q15";
                break;
            }  
            case (6):
            {                                                 
                m_strCmdPacket = "Q16";
                break;
            } 
            case (7):
            {
                m_strCmdPacket = "Q14";
                break;
            }
            case (15):
            {
                m_strCmdPacket = "Q14";
                break;
            }
            default:
            {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription +
			        " setTracksToRead() does not support this value.");
            }
        }
        // Stored only after a valid case, so the mask and m_strCmdPacket always describe the same
        // request.
        m_nTracksToRead = nTracks;
    }


    // Overrided from DeviceService.
    public void setDeviceEnabled(boolean ablDeviceEnabled)
    throws JposException {
        // Just return if the current state is already the requested one.
        if (ablDeviceEnabled == getDeviceEnabled())
            return;
            
        // On disable, the pending read is cleared while the device is still enabled, and only then
        // is the base state switched off.
        if(ablDeviceEnabled == false)
        {
            okToProceed(CHKLVL_ENABLED);
            clearMSRRequest();
            super.setDeviceEnabled(ablDeviceEnabled);
        }
        else
        {
            // The base enable runs between the claimed check and the enabled check, so the second
            // check confirms the state change. Properties left from an earlier swipe are then
            // cleared before a new read is requested.
            okToProceed(CHKLVL_CLAIMED);
            super.setDeviceEnabled(ablDeviceEnabled);
            okToProceed(CHKLVL_ENABLED);
            // m_nTracksToRead starts at 7 and setTracksToRead never stores 0, so this check only
            // fires if the field is zeroed some other way.
            if(0 == m_nTracksToRead)
            {
        	throw new JposException(JposConst.JPOS_E_ILLEGAL, "The 'tracksToRead' " +
                        "property has not been initialized, it must be set " +
                        "before calling setDeviceEnabled(true).");
            }
	    m_parser.clearProperties();
            try
            {
		// The active listener is registered only after the Qxx command has been sent without
		// error. Non-JPOS exceptions become JPOS_E_FAILURE.
		requestCardSwipe();
                m_deviceState.setActiveListener(m_nListenerID);
            }
            catch (JposException jpe)
            {
                throw jpe;
            }
            catch (Exception ex)
            {
        	throw new JposException(JposConst.JPOS_E_FAILURE, "Could not Write to Device.", ex);
            }
        }
        
    }

    
    // Overrided from DeviceService.directIO().
    public void directIO(int nCommand, int[] nGetData, Object coObject)
                                                    throws JposException 
    {
        // Checks the link state before the null check, so a disconnected link reports
        // JPOS_E_OFFLINE even for a null command object. Valid requests go on to the base directIO
        // unchanged.
        String sCommand = (String) coObject;
    	if (m_bLinkDisconnected) {
    		throw new JposException(JposConst.JPOS_E_OFFLINE, "Link Disconnected");
    	}
        
        if ((sCommand == null))
        {
            throw new JposException(JposConst.JPOS_E_FAILURE,"directIO: " +
        	"invalid parameter(s): " +
        	"command=[" + nCommand + "], "+
        	"data[0]=[" + nGetData[0] + "], "+
        	"object =[" + coObject + "]" );
        }

        super.directIO(nCommand, nGetData, coObject);
    }
    
    /**
     * Resets the parser and the listener before the base close, then drops the static reference.
     */
    public void close() throws JposException
    {
        clearInput();
        super.close();
        m_othisObject = null;
    }

    /**
     * Temporarily re-enables at the base level so the outstanding read can be cleared, skipping
     * that step when the link is down, then disables again. The finally block still resets input
     * and calls the base release even when okToProceed throws and the catch returns.
     */
    public void release() throws JposException 
    {
        VFLog.log(m_method, 5, "release called,");

        try
        {
            okToProceed(CHKLVL_ENABLED);
            super.setDeviceEnabled(true);
            if (m_bLinkDisconnected == false) {
            	clearMSRRequest();
            }
            super.setDeviceEnabled(false);
        }
        catch(JposException jpe)
        {
            return;
        }
        finally
        {

            clearInput();
            
            super.release();
            m_othisObject = null;
        }
        
    }

    /**
     * Resets per-swipe state: parser properties, queued data count, the continue-input flag and
     * the parse failure flag. It also takes the state from m_deviceState, releases the active
     * listener, and restores the device name FireDataEvent may have suffixed. The log line appears
     * only when more than one service object exists.
     */
    public void clearInput()
    {
        if (m_nNoOfSOs > 1)
        {
            VFLog.log(m_method, 1, "Inside clearInput()");
        }
         m_parser.clearProperties();
         m_nDataCount = 0;
         m_bJposErrContinueInput = false; // Defensive programming. 
         m_nState = m_deviceState.getDeviceState();
         m_deviceState.releaseActiveListener(m_nListenerID); 
         //set the flag that unable to parse to false for the next swipe
         m_bunabletoParse = false;
         //set the event source to Mx8xx
         m_physicalDeviceName = "Mx8xx";
    }

    /**
     * Takes the payload from STRINGDATA when present and otherwise from BINARYDATA; a message with
     * neither is logged and dropped.
     */
    public void handleEvent(RouterMessage hwis)
    {
        byte[] cBinData = null;
        String sStringData = (String)
        hwis.getValue("STRINGDATA");

        if (null != sStringData)
        {
           cBinData = sStringData.getBytes();
        }
        else
        {
            cBinData = (byte[])hwis.getValue
                       ("BINARYDATA");
            if (null == cBinData)
            {
                VFLog.log(m_method, 5,
                "handleEvent called, however, there is no event data.");
                return;
            }
        }
        String sData = new String(cBinData);
        
        // Responses are classified by the first four characters of the formatted data. XEVT and
        // XDAT messages are ignored here.
        String sIfData = Ascii.FormatBinaryData(cBinData);
        if (sIfData.startsWith("XEVT") ||
            sIfData.startsWith("XDAT"))
        {
            return;
        }                        
        else if (sIfData.substring(0, 4).equals("XIFM")) {
            // wake up the waiting thread
            VFLog.log(m_method, 4, "XIFM response received");
            // XIFM, XSFM and XBAT replies belong to the form batch in requestCardSwipe; each
            // signals m_waitResponseEvent with code 403 to wake sendAndWaitForResponse and is not
            // queued as card data.
            m_waitResponseEvent.setEvent(403);
            return;
        }
        else if (sIfData.substring(0, 4).equals("XSFM")) {
            VFLog.log(m_method, 4, "XSFM response received");
            m_waitResponseEvent.setEvent(403);
            return;
        }
        else if (sIfData.substring(0, 4).equals("XBAT")) {
            VFLog.log(m_method, 4, "XBatch response received");
            m_waitResponseEvent.setEvent(403);
            return;
        }

        //add the message into the pending Jos Events Thread to be
        //fired in the Pending Event Thread

        RouterMessage rmjposeve = new RouterMessage();
        // Repackages the raw bytes as a pending event with message type 111 for the event thread,
        // which later hands it to FireDataEvent.
        rmjposeve.setValue("MSGTYPE",new Integer(111));

        rmjposeve.setValue("BINARYDATA",cBinData);

        // Only replies whose MSRRESPCMD is "81." are queued. DataCount rises only when
        // updateEventQueue accepts the message, matching the decrement in FireDataEvent.
        if (hwis.getValue("MSRRESPCMD").equals("81."))
        {
            if (true == updateEventQueue(rmjposeve))
            {
                m_nDataCount++;
            }

        }

        // With AutoDisable off and the link up, each reply starts a new MSRWriteThread that sends
        // the Qxx command again, so the reader stays armed. Otherwise the device is marked
        // disabled, as auto disable requires.
        if (m_bAutoDisable == false && !m_bLinkDisconnected)
        {
            MSRWriteThread o = new MSRWriteThread(this);
            o.start();
        }
        else
        {
            m_bDeviceEnabled = false;
        }
        hwis = null;
    }

    /**
     * Consumes one queued message, so DataCount drops first. The LINKDISCONNECT and LINKCONNECT
     * markers only toggle m_bLinkDisconnected; any other payload is parsed against TracksToRead
     * and turned into a DataEvent or an ErrorEvent.
     */
    public void FireDataEvent(RouterMessage rmjposeve)
    {

        int nParseResults = 0;
        m_nDataCount--;
        int nOption = 0;
        byte[] baData = (byte[]) rmjposeve.getValue("BINARYDATA");


        if (null == baData)
        {
            VFLog.log(m_method, 5, m_deviceServiceDescription +
                       " received a FireDataEvent with null data.");
            return;
        }
        String sData = new String (baData);
	if(sData.equals("LINKDISCONNECT")) {
		m_bLinkDisconnected = true;
		int nErrorCodeEx = m_parser.getExtendedErrorCode();	
		// No parse has run on this path, so nParseResults is still 0 and the locus is always
		// JPOS_EL_INPUT, which makes FireErrorEvent clear the input.
		int nErrorLocus = (0 == nParseResults) ? JposConst.JPOS_EL_INPUT:JposConst.JPOS_EL_INPUT_DATA;
		RouterMessage rmjposerr = new RouterMessage();
		rmjposerr.setValue("ERRORCODE",new Integer(JposConst.JPOS_E_OFFLINE));
		rmjposerr.setValue("ERRORCODEEX",new Integer(nErrorCodeEx));
		rmjposerr.setValue("ERRORLOCUS",new Integer(nErrorLocus));
		FireErrorEvent(rmjposerr);
		return;
	}
	else if(sData.equals("LINKCONNECT")) {
		// Clears the disconnect flag so directIO, release and handleEvent resume device traffic;
		// no event is fired.
		m_bLinkDisconnected = false;
		return;
	}
        try 
        {
            /**
             * RSA encryption support
             */
            if ( m_jposEntry.hasPropertyWithName("RSA_ENCRYPT"))
            {
                // RSA_ENCRYPT equal to "1" switches the parser to RSA handling before parsing.
                // Other values leave the parser flag as it was.
                String rsa = (String)m_jposEntry.getPropertyValue("RSA_ENCRYPT");
                if ( rsa.equals("1"))
                {
                    m_parser.m_bRSAEncrypt = Boolean.TRUE;                     
                }                
            }            
            // parseData returns a bit mask of the tracks it decoded, using the same bit layout as
            // m_nTracksToRead.
            nParseResults = m_parser.parseData(baData,m_nTracksToRead);
        }
        catch (JposException je)
        {
            // The failure is only recorded here; the error event is fired after the data source
            // has been applied to the device name.
            VFLog.log(m_method, 5,"Coouldnot Parse the Card ");
            //remember the parse failure so that an error event is fired below
            m_bunabletoParse = true;
        }
        /*
        *To get the information about the source of the card data
        */
        String strdatasrc = m_parser.getCardDataSource();
        // Appends the reported source to the physical device name for this swipe; clearInput
        // restores the plain name.
        if ( strdatasrc != null ) 
         m_physicalDeviceName = "Mx8xx -"+strdatasrc;  
        VFLog.log(m_method, 5,"Card Data source = "+strdatasrc);  
        //m_bunabletoParse is set in the CATCH block

        if ( m_bunabletoParse == true )
        {
            // Send Error event
             int nErrorCodeEx = m_parser.getExtendedErrorCode();
             // After a thrown parse, nParseResults is still 0, so the locus is JPOS_EL_INPUT and
             // FireErrorEvent clears the input, which also resets m_bunabletoParse.
             int nErrorLocus = (0 == nParseResults) ? JposConst.JPOS_EL_INPUT:JposConst.JPOS_EL_INPUT_DATA;
             RouterMessage rmjposerr = new RouterMessage();
             rmjposerr.setValue("ERRORCODE",new Integer(111));
             rmjposerr.setValue("ERRORCODEEX",new Integer(nErrorCodeEx));
             rmjposerr.setValue("ERRORLOCUS",new Integer(nErrorLocus));
             FireErrorEvent(rmjposerr);
             return;            
        }
            //Fire Data Event  . 
        if ( ((0 != nParseResults) && ( (nParseResults & m_nTracksToRead) == m_nTracksToRead ) ) || m_bFireDataEventForError == true )
        {    
            // Reached when every requested track was parsed, or when MSRERROR is DATAEVENT. For
            // example, a mask of 3 with results 7 gives 7 & 3 = 3 and fires a DataEvent, while
            // results 2 gives 2 & 3 = 2 and goes to the error branch.
            BaseControl coControl = m_coCallback.getEventSource();

            char cTrack1 = (char) m_parser.getTrack1Length();
            char cTrack2 = (char) m_parser.getTrack2Length();
            char cTrack3 = (char) m_parser.getTrack3Length();
            // The status passed with the DataEvent is built by IntegerParam.makeParam from the
            // four track lengths, each cast to char, passed in the order track 4, 3, 2, 1 after a
            // leading 0.
            nOption = IntegerParam.makeParam(0, (char) m_parser.getTrack4Length(), cTrack3, cTrack2, cTrack1);
            DataEvent deve = new DataEvent(coControl,nOption);
            m_coCallback.fireDataEvent(deve);
        }
        else
        {

            // Missing tracks with nonzero results give locus JPOS_EL_INPUT_DATA, so FireErrorEvent
            // offers continue-input. Zero results give JPOS_EL_INPUT, and the input is cleared.
            int nErrorCodeEx = m_parser.getExtendedErrorCode();
            int nErrorLocus = (0 == nParseResults) ? JposConst.JPOS_EL_INPUT:JposConst.JPOS_EL_INPUT_DATA;
            RouterMessage rmjposerr = new RouterMessage();
            rmjposerr.setValue("ERRORCODE",new Integer(111));
            rmjposerr.setValue("ERRORCODEEX",new Integer(nErrorCodeEx));
            rmjposerr.setValue("ERRORLOCUS",new Integer(nErrorLocus));
            FireErrorEvent(rmjposerr);

        }
    }

    /**
     * Builds an ErrorEvent from the message fields, using JPOS_E_FAILURE, JPOS_E_EXTENDED and
     * JPOS_EL_INPUT as defaults for missing entries. The default response is CLEAR for an input
     * locus and CONTINUEINPUT for an input data locus.
     */
    public void FireErrorEvent(RouterMessage rmjposeve)
    {
        VFLog.log(m_method, 2,"Firing Error Event From MSR");
        BaseControl coControl = m_coCallback.getEventSource();
        Integer inte = (Integer)rmjposeve.getValue("ERRORCODE");
        int nErrorCode   = JposConst.JPOS_E_FAILURE;

        if (null != inte) {
            // construct mesg
            nErrorCode = inte.intValue();
        }

        inte = (Integer)rmjposeve.getValue("ERRORCODEEX");
        int nErrorCodeEx = JposConst.JPOS_E_EXTENDED;
        if(null != inte)
        {
            nErrorCodeEx = inte.intValue();
        }

        inte = (Integer)rmjposeve.getValue("ERRORLOCUS");
        int nErrorLocus = JposConst.JPOS_EL_INPUT;
        if(null != inte)
        {
            nErrorLocus = inte.intValue();
        }

        int nErrorResponse = 0;
        if (JposConst.JPOS_EL_INPUT == nErrorLocus)
        {
            nErrorResponse = JposConst.JPOS_ER_CLEAR;
        }
        else
        {
            nErrorResponse = JposConst.JPOS_ER_CONTINUEINPUT;
        }
        ErrorEvent coEvent =new ErrorEvent(coControl,
        			     nErrorCode,
        			     nErrorCodeEx,
        			     nErrorLocus,
        			     nErrorResponse);

        // The application may change the error response on the event during this call, so the
        // clear decision below reads it back from the event.
        m_coCallback.fireErrorEvent(coEvent);

        // Clear the input unless the application chose to continue input after a data error.
        if((JposConst.JPOS_EL_INPUT_DATA != nErrorLocus)||
           (JposConst.JPOS_ER_CONTINUEINPUT != coEvent.getErrorResponse()))
        {
            // Input is reset to idle unless the locus is input data and the response is still
            // CONTINUEINPUT. For example, an application that switches a data error to CLEAR gets
            // its input cleared here.
            m_nState = JposConst.JPOS_S_IDLE;
            clearInput();
        }
        
    }

    /**
     * Fires a DirectIOEvent with event number 1 and the raw bytes, and consumes one queued item
     * from DataCount like FireDataEvent does.
     */
    public void FireDirectIOEvent(RouterMessage rmjposeve)
    {
        BaseControl coControl = m_coCallback.getEventSource();
        VFLog.log(m_method,2,"FireDirectIOEvent() - entered, datacount=" + m_nDataCount);
        m_nDataCount--;

        byte[] baData =(byte[])rmjposeve.getValue("BINARYDATA");
        DirectIOEvent dioe = new DirectIOEvent(coControl,
        			     	1,
        			     	0,
        			     	baData);
        VFLog.log(m_method,0,"FireDirectIOEvent() - calling controlobject's fireDirectIOEvent");				     			     	
        m_coCallback.fireDirectIOEvent(dioe);
    }

    /**
     * Output complete and status update events are fired with a fixed value of 0; the message
     * argument is not read.
     */
    public void FireOutputCompleteEvent(RouterMessage rmjposeve)
    {
        BaseControl coControl = m_coCallback.getEventSource();
        OutputCompleteEvent ocev = new OutputCompleteEvent(coControl,0);
        m_coCallback.fireOutputCompleteEvent(ocev);
    }        

    public void FireStatusUpdateEvent(RouterMessage rmjposeve)
    {
        BaseControl coControl = m_coCallback.getEventSource();
        StatusUpdateEvent suev = new StatusUpdateEvent(coControl,0);
        m_coCallback.fireStatusUpdateEvent(suev);
    }
    
     /**
      * Clears only the parser's properties; DataCount and the listener are left as they are.
      */
     public void clearInputProperties() throws JposException
    {
         m_parser.clearProperties();
    }
    
    // **************************************************************************
    // These are methods that return unimplemented features.
    // **************************************************************************
     @Override
     public int getCapWritableTracks() throws JposException
    { return MSRConst.MSR_TR_NONE; }
    
    @Override
    public int getEncodingMaxLength() throws JposException
    {
        return 106;
    }

    /**
     * Writing tracks is not offered, so both the TracksToWrite getter and setter throw
     * JPOS_E_ILLEGAL.
     */
    @Override
    public int getTracksToWrite() throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription +
			" does not support getTracksToWrite.");
    }

    @Override
    public void setTracksToWrite(int nTracks) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription +
			" does not support setTracksToWrite(int).");
    }


    /*
     * This method sends a Qxx command to read the particular tracks
     * If the form retrieved form the xml is not null then it first sends the XIFM and 
     * if no error is received then it sends the XSFM
     * In order to send the XIFM and XSFM a new batch command is defined
     */
    private void requestCardSwipe() throws JposException {

        // MSRERROR is read again on every read request, so a changed entry takes effect at the
        // next enable or re-arm. A lookup failure or a missing entry turns data events for errors
        // off.
        VFLog.log(m_method,4,"Inside requestCardSwipe()");
        if (m_jposEntry != null) {
            try {
                if (m_jposEntry.hasPropertyWithName("MSRERROR")) {
                    m_strMSRError = (String)m_jposEntry.getPropertyValue("MSRERROR");
                    VFLog.log(m_method,4,m_strMSRError);
                    if (m_strMSRError.equals("DATAEVENT")) {
                        VFLog.log(m_method,4, "Setting m_bFireDataEventForError to true");
			m_bFireDataEventForError = true;
                    } else {
                        VFLog.log(m_method,4, "setting m_bFireDataEventForError to false ");
			m_bFireDataEventForError = false;
                    }
                }
            } catch (Exception e) {
                m_bFireDataEventForError = false;
            }
        }  else {		// there is no m_jposEntry, hence set m_bFireDataEventForError to false
            m_bFireDataEventForError = false;
        }
        // The form batch is sent only when AutoDisable is on, so a rearm from MSRWriteThread does
        // not include it.
        if (m_bAutoDisable == true) {

        if (m_jposEntry != null) {
            try {

                if (m_jposEntry.hasPropertyWithName("MSRFORM")) {
                    m_strMSRForm =
                            (String)m_jposEntry.getPropertyValue("MSRFORM");
                    if (m_strMSRForm.length() > 0) {
                        String strCmd1="";
                        String sCommand = "";

                        VFLog.log(m_method,4,"Displaying Form associated with MSR");
                        // With form F the batch reads XBATCH<FS>XIFM<FS>F<RS>XSFM<FS>1 before
                        // Ascii.UnBracket; the XIFM part goes through UnBracket once on its own
                        // and again inside the full command.
                        sCommand = "XIFM<FS>" + m_strMSRForm;
                        sCommand = Ascii.UnBracket(sCommand);
                        strCmd1 = strCmd1 + sCommand + "<RS>";
                        VFLog.log(m_method,4,"Sending XBATCH");
                        sCommand = strCmd1 + "XSFM<FS>1";
                        sCommand = "XBATCH<FS>" + sCommand;
                        try {
                            // Blocks until handleEvent signals one of the XIFM, XSFM or XBAT
                            // replies.
                            sendAndWaitForResponse(Ascii.UnBracket(sCommand));
                        } catch(JposException jpe) {
                            throw jpe;
                        } catch(Exception e){
                            throw new JposException(JposConst.JPOS_E_FAILURE,
                                    "An exception occured while attempting to communicate with device.", e);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading or sending the form, including the JposException
                // rethrown above, ends here. The form name is cleared and the Qxx command below is
                // still sent.
                m_strMSRForm = "";
            }
        }
        }	// Auto disable == true
        try
        {
            VFLog.log(m_method,1,"Sending Qxx command");
            // The read command from setTracksToRead is sent last, whether or not a form was shown.
            // Non-JPOS failures become JPOS_E_FAILURE.
            sendDeviceCommand(m_strCmdPacket);
        }
        catch(JposException jpe)
        {
            throw jpe;
        }
        catch(Exception e)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE,
            "An exception occured while attempting to communicate with device.", e);
        }
    }
    
    /**
     * Sends a new read request only when AutoDisable is off. With it on, the call does nothing,
     * and the application must re-enable the device to read another card.
     */
    public void reEnableDevice() throws JposException
    {
        if (!m_bAutoDisable)
        	requestCardSwipe();
        
        return;
    }

     public void writeTracks(byte[][] data, int timeout ) throws JposException  {  
        
            //Not implemented.
             throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support writeTracks");       
       
        
    }

    /**
     * The requested level is not used; every call runs the same XCHKHLTH command through the base
     * checkHealth.
     */
    public void checkHealth(int level) throws JposException {
        super.checkHealth("XCHKHLTH", false);
    }

    public void authenticateDevice(byte[] response) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support authenticateDevice");
    }

    public void deauthenticateDevice(byte[] response) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support deauthenticateDevice");
    }

    public byte[] getAdditionalSecurityInformation() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getAdditionalSecurityInformation");
    }

    public String getCapCardAuthentication() throws JposException {
        //just returning true as it is supported by mx device.
        return "TRUE";
    }

    public int getCapDataEncryption() throws JposException {
        return 16777216;
    }

    public int getCapDeviceAuthentication() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getCapDeviceAuthentication");
    }

    public boolean getCapTrackDataMasking() throws JposException {
        return true; 
    }

    public byte[] getCardAuthenticationData() throws JposException {

        // Unlike the track getters, this does not check emptytrackformat; missing authentication
        // data is returned as the four bytes of the text "null".
        byte[] authData = m_parser.getCardAuthenticationData();
        if(authData == null) {
            VFLog.log(m_method,5,"Returning Card Authentication Data as empty string as emptytrackformat is set ");
            byte[] b = "null".getBytes();
            return b;
        }
        return authData;
    }

    public int getCardAuthenticationDataLength() throws JposException {
        return m_parser.getCardAuthenticationDataLength();
    }
    
    public String getCardPropertyList() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getCardPropertyList");
    }

    public String getCardType() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getCardType");
    }

    public String getCardTypeList() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getCardTypeList");
    }

    public int getDataEncryptionAlgorithm() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getDataEncryptionAlgorithm");
    }

    public boolean getDeviceAuthenticated() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getDeviceAuthenticated");
    }

    public int getDeviceAuthenticationProtocol() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getDeviceAuthenticationProtocol");
    }

    /**
     * Same null handling as getTrack1Data, applied to the parser's encrypted track 1.
     */
    public byte[] getTrack1EncryptedData() throws JposException {
        
        byte[] newData = m_parser.getTrack1EncryptedData();
        if(newData == null)
        {
            //if emptytrackformat is set to "1" then return ""
            if ( m_bemptytrackformat )
            {
                VFLog.log(m_method,5,"Returning Encrypted Track1 as empty string as emptytrackformat is set ");
                byte[] btemp = "".getBytes();
                return btemp;
            }
            VFLog.log(m_method,5,"Returning Encrypted Track1 as NULL");
        }
        return newData;
    }

    public int getTrack1EncryptedDataLength() throws JposException {
        return m_parser.getEncryptedTrack1Length();
    }

    /**
     * Same null handling as getTrack1Data, applied to the parser's encrypted track 2.
     */
    public byte[] getTrack2EncryptedData() throws JposException {
        byte[] newData = m_parser.getTrack2EncryptedData();
        if(newData == null)
        {
            //if emptytrackformat is set to "1" then return ""
            if ( m_bemptytrackformat )
            {
                VFLog.log(m_method,5,"Returning Encripted Track2 as empty string as emptytrackformat is set ");
                byte[] btemp = "".getBytes();
                return btemp;
            }
            VFLog.log(m_method,5,"Returning Encrypted Track2 as NULL");
        }
        return newData;
    }

    public int getTrack2EncryptedDataLength() throws JposException {
        return m_parser.getEncryptedTrack2Length();
    }

     public byte[] getTrack3EncryptedData() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getTrack3EncryptedData");
    }

    public int getTrack3EncryptedDataLength() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getTrack3EncryptedDataLength");
    } 
    public byte[] getTrack4EncryptedData() throws JposException {
       throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getTrack4EncryptedData");
    }

    public int getTrack4EncryptedDataLength() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getTrack4EncryptedDataLength");
    }
   
    public String getWriteCardType() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getWriteCardType");
    }

    public void retrieveCardProperty(String cardProperty, String[] propertyValue) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support retrieveCardProperty");
    }

    public void retrieveDeviceAuthenticationData(byte[] randomNumber) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support retrieveDeviceAuthenticationData");
    }

    public void retrieveDeviceAuthenticationData(byte[][] randomNumber) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support retrieveDeviceAuthenticationData");
    }

    public void setDataEncryptionAlgorithm(int algorithm) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support setDataEncryptionAlgorithm");
    }

    public void setWriteCardType(String writeCardType) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support setWriteCardType");
    }
    
    public void updateKey(String key, String value) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support updateKey");
    }
   
    // Re-arms the card reader after a swipe when auto disable is off.
    private static class MSRWriteThread extends Thread {
        /**
         * The service this thread re-arms; the thread calls its private requestCardSwipe directly.
         */
        private final MSRService service;

        private MSRWriteThread(MSRService service) {
            this.service = service;
        }

        /**
         * Runs one read request off the event path, so handleEvent does not block on device
         * writes. JposExceptions are dropped, and other exceptions are only printed, so a failed
         * rearm leaves the reader unarmed until the next enable.
         */
        public void run() {
            try {
                VFLog.log(service.m_method,4,"Sending Qxx command from the MSR thread");

                service.requestCardSwipe();
         
            } catch(JposException jpe) {
                // ignored
            } catch (Exception e) {
                
                e.printStackTrace();
            }
        }
    }
    
}
