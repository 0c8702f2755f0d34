package com.alnolix.jpos.services.telium;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoSignatureCaptureService113;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.Version;
import com.alnolix.jpos.services.BaseSignatureCaptureService;
import com.alnolix.jpos.services.KeyExchangeManager;
import com.alnolix.sig.decoder.FourByteRawDecoder;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.sig.decoder.SignatureTools;
import com.alnolix.sig.decoder.ThreeByteASCIIDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * Signature capture service for Telium terminals. One Runnable body serves two threads: a queue
 * thread that fires queued events and an IO thread that polls the terminal while capture is
 * running.
 */
public class SignatureCaptureService extends BaseSignatureCaptureService 
implements IngenicoSignatureCaptureService113, UIAConst, Runnable
{
    private boolean m_bOptimize; 
    private boolean m_bClearScreen; 
    private boolean m_bJposSpec = false;
    private SignatureDataDecoder m_SignatureDecoder; 
    
    private static Logger s_Logger = Logger.getLogger(SignatureCaptureService.class);
    
	/**
	 * Constructor for SignatureCaptureService.
	 * @param sName String
	 * @param entry JposEntry
	 * @throws JposException
	 */
	public SignatureCaptureService(String sName, JposEntry entry)throws JposException 
	{
		super(sName, entry);
		// Set the device service version.
	  	__m_nDeviceServiceVersion = Version.getServiceVersionMajorMinorRelease(); 
    }
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\nHash code: " );
        sb.append(hashCode());
        sb.append("\nDevice Service Description: ");
        sb.append(__m_sDeviceServiceDescription);
        sb.append("\nDevice Service Version: ");
        sb.append(__m_nDeviceServiceVersion);
        return sb.toString();
    }
	/**
	 * This method opens the service device and establishes the event callbacks
	 * the service object will use.
	 * @param name of device
	 * @param handleCallbacks
	 * @exception JposException
	 */
	public synchronized void open(String name, EventCallbacks handleCallbacks) 
	throws JposException
	{
	    s_Logger.info("Start to open device: " + name); 
		
		// The message handler is acquired before super.open so the base open can use it. If that
		// open fails, the handler is closed and cleared again so it is not left held.
		__m_MessageHandler = 
			IngDeviceManager.getInstance().getMessageHandler(this, __m_JposEntry); 
		try
		{
			super.open(name, handleCallbacks);
		}
		catch(JposException e)
		{
			IngDeviceManager.getInstance().closeMessageHandler(this, __m_JposEntry); 
			__m_MessageHandler = null;
			throw e; 
		}

	     __m_nCapPowerReporting = 0;
	    
	    //check for override power status report capability 
	    if(__m_JposEntry.hasPropertyWithName("EnablePowerReporting"))
	    {
	        // The property must hold an Integer, or this cast throws. A value of 1 is turned into
	        // level 10, and that level is also written back into the entry.
	        __m_nCapPowerReporting = ((Integer) __m_JposEntry.getPropertyValue("EnablePowerReporting")).intValue();
	        s_Logger.info("Configuration file has property EnablePowerReporting value set to " + __m_nCapPowerReporting); 
	        if(1 == __m_nCapPowerReporting)
	        {
	            __m_JposEntry.addProperty("EnablePowerReporting", new Integer(10));
	            s_Logger.debug("Overwrite the power status report capability to use level 10");
	            __m_nCapPowerReporting = 10; 
	        }
	    }
	    // A missing sigFormat stays 0, which falls through to the four-byte raw decoder. Only a
	    // value of 1 selects the three-byte ASCII decoder.
	    byte byFormat = 0; 
	    if(__m_JposEntry.hasPropertyWithName("sigFormat"))
	    {
	    		byFormat = ((Byte) __m_JposEntry.getPropertyValue("sigFormat")).byteValue(); 
	    }
	    switch(byFormat)
	    {
	    case 1 :
	    		_m_SignatureDecoder = new ThreeByteASCIIDecoder();
	    		break; 
	    	default : 
		    	_m_SignatureDecoder = new FourByteRawDecoder(); 
		    	break;
		}
	
		// Captured data starts out empty rather than null, so getters and appends never see a null
		// array.
		_m_VectorOfRawPointData = new Vector<> (); 
		_m_RawDatabyteArray = new byte[0]; 
		_m_PointArray = new Point[0]; 
		_m_bCapRealTimeData = false; 
		m_bOptimize = false; 
		if(	__m_JposEntry.hasPropertyWithName("optimize") 
			&& ((Boolean) __m_JposEntry.getPropertyValue ("optimize")).booleanValue())
		{
			m_bOptimize = true; 
			s_Logger.debug("Property optimize is set to true");
		}
		
		
		//initialize max (X, Y) based on terminal model
		switch (__m_MessageHandler.getTerminalModel()) 
        {
	    	// Sets the screen bounds by terminal model. For a model not listed here, the maximum X
	    	// and Y keep whatever values they already had.
	    	case 250:
            {
            	__m_nMaximumX = 480; 
    			__m_nMaximumY = 272; 
    			break; 
            }
			case 350:
			{
				__m_nMaximumX = 640; 
    			__m_nMaximumY = 480; 
    			break; 
			}
	    	case 480:
	    	{
	    		__m_nMaximumX = 800; 
    			__m_nMaximumY = 480; 
    			break; 
	    	}
            case 1350:
            	{
            		__m_nMaximumX = 320; 
    	    		__m_nMaximumY = 240; 
            		break; 
            	}
            
	    	// 1320 and 2250 share the 128 x 64 bounds. This is the last case, so the missing break
	    	// has no effect.
	    	case 1320:
	    	case 2250:
	    	__m_nMaximumX = 128; 
    		__m_nMaximumY = 64; 
	    	
	    } 
	

	    /* Intialize service state variables. */
    	setSOPollState(1); 
    	// Opened is flagged only after all configuration above succeeded. An exception thrown
    	// before this line leaves the service marked closed.
    	setOpenedStatus(true); // indicate open
   	
    	
    	/*
    	 *  Start the communication daemon when the terminal requests a bus reset.
    	 */
    	if (__m_MessageHandler.getTerminalResetBus())
    	{
			IngDeviceManager.getInstance().DeviceStartCommDaemon(this, __m_JposEntry);
    	}
	}

	
	/**
	 * This method performs the claim.
	 * @param nTimeout
	 * @exception JposException
	 */
	public synchronized void claim(int nTimeout) throws JposException
	{
		if(!getOpen())
		{
			throw new JposException(JPOS_E_CLAIMED, "Device is not opened");
		}
		
		if(!getClaimed())
		{
            // Both threads run this object's run() and tell their roles apart by thread identity.
            // They are created only when no worker threads are alive yet, so a repeated claim
            // after release does not start duplicates.
            if(!is__m_bThreadAlive())
            {
            	__m_QueueThread = new Thread(this, "TAG_INGENICO_SigCapQueue");
            	__m_IOThread = new Thread(this, "TAG_INGENICO_SigCapEvents");
                
            	__m_QueueThread.start();
            	s_Logger.info("start sigcap queue thread: " + __m_QueueThread);
				__m_IOThread.start();
				s_Logger.info("start sigcap io thread: " + __m_IOThread);
				set__m_bIsThreadAlive(true);
            }    
            
            // Claimed is set before the form action, because the action may check the claimed
            // state.
            setClaimedStatus(true);
            	
			doClaimFormAction(true);	// claim device
			s_Logger.debug("SignatureCapture claimed");
		}
		else
		{
			throw new JposException(JPOS_E_CLAIMED, "Device already claimed");
		}
	}
	
	
	/**
	 * This method performs the release.
	 * @exception JposException
	 */
	public synchronized void release() throws JposException
	{
		if(!getOpen())
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if(!getClaimed())
		{
			throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

        // The finally block always tears down threads, queued events and state, even when
        // disabling or the form action throws. Otherwise a failed release would leave the service
        // half claimed.
        try
        {
			// Reset the terminal in case device was not disabled.
			if(getDeviceEnabled())
			{
				setDeviceEnabled(false);
			}

			// make sure the device is in generic form.
			if(!isTerminalActivated())
			{
				doClaimFormAction(false);
			}
        }
        finally
        {
    		setSOPollState(1); 
    		stopThreads();
    		
    		UpdatePowerStatus(false);
    		vEmptyEventQueue(); 
            setState(JPOS_S_IDLE); 
            setClaimedStatus(false);  // set claimed to false
            
            // A health level of 0 means no health check is in progress.
            __m_nLevel = 0; 
            s_Logger.debug("SignatureCapture released"); 
        }
	}
	
	
	/**
	 * This method closes this service.
	 * @exception JposException
	 */
	public synchronized void close() 
	throws JposException
	{
		if(!getOpen())
		{
		    throw new JposException(JPOS_E_CLAIMED, "Device is not opened");
		}
		// Disabling and releasing happen before the message handler is ended, because both may
		// still talk to the terminal.
		try
		{
			// Reset the terminal in case device was not disabled.
    		if(getDeviceEnabled())
			{
				setDeviceEnabled(false);
			}

    		if(getClaimed())
			{
				release();
			}
		}
		finally
		{
			setTerminalActivated(false);
			endMessageHandler();
			stopThreads(); 	// indicate threads to stop		
			UpdatePowerStatus(false);
			setOpenedStatus(false); // indicate closed
			//reinitialize the service to the default state	
			_m_bAutoDisable = false; 
			// Auto-disable is cleared before reinitialize, so the next open starts from defaults.
			reinitialize(); 

			s_Logger.debug(this + " closed");
		}
	}
	
	/**
	 * This method returns the captured signature points.
	 * @return Point[]
	 * @exception JposException.
	 */
	public Point[] getPointArray() throws JposException
	{
		// Set error codes for any errors that occur.
		if(!getOpen())
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		
		if(!getClaimed())
		{
			throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		
		if(!getDeviceEnabled())
		{
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}
		
		Point ptSplit = new Point(-1, -1); 
		Point ptPenUp = new Point(-1, -1); 
		
		if(m_bJposSpec)
		{
			Point[] tempPointArray = new Point[_m_PointArray.length]; 
			for(int i = 0; i <= tempPointArray.length; i++)
			{
				if(_m_PointArray[i] == ptSplit)
				{
					tempPointArray[i] = ptPenUp; 
				}
				else
				{
					tempPointArray[i] = _m_PointArray[i]; 
				}
			}
			return tempPointArray; 
		}
		
		
		//normalize the signature data if user has 
		// request for that
		if(__m_JposEntry.hasPropertyWithName("SigDataNormalize"))
		{
			Boolean bNormalize = ((Boolean) __m_JposEntry.getPropertyValue 
					("SigDataNormalize")).booleanValue();
			s_Logger.debug("has sig normalize set to: " + bNormalize);
			if(bNormalize)
			{
				s_Logger.debug("Normalize sig data");
				SignatureTools.normalizeSignature(_m_PointArray); 
			}
		}
		

	 	// Factor in for Binary Conversion
        if(__m_JposEntry.hasPropertyWithName("OPOSSigDataBinConv"))
		{
			int nOposBinConv = ((Integer) __m_JposEntry.getPropertyValue ("OPOSSigDataBinConv")).intValue();
			s_Logger.debug("has binConv property set to: " + nOposBinConv);
			// Only binary-conversion mode 2 scales points. Scaling happens only when the signature
			// reaches past 900 on either axis. For example, a bounding box at x=100 with width 850
			// ends at 950, so it is scaled into the 0..900 square.
			if(nOposBinConv == 2)
			{
				Rectangle sigRect = SignatureTools.getSignatureBoundingRectangle(_m_PointArray);
				if(sigRect.x + sigRect.width > 900 || sigRect.y + sigRect.height > 900)
				{
					Rectangle displayRect = new Rectangle(0, 0, 900, 900);   
					double ratio  = SignatureTools.scaleSignatureToDisplayArea(_m_PointArray, displayRect);

					s_Logger.debug("scale signature to display area with factor: " + ratio);
				}
			}
		
		}
		return( _m_PointArray ); 
	}
	
	
	/**
	 * This method returns the raw signature data previously
	 * captured, if any.
	 * @return byte[]
	 * @exception JposException.
	 */
	public byte[] getRawData() throws JposException
	{
		// Set error codes for any errors that occur.
		if(!getOpen())
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		
		if(!getClaimed())
		{
			throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		
		if(!getDeviceEnabled())
		{
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}
		return( _m_RawDatabyteArray ); 
	}
	
	
	/**
	 * This method clears any previously captured signature input.
	 * @exception JposException.
	 */
	public void clearInput() throws JposException
	{
		// Only the claim is checked here, because beginCapture calls this after its own open and
		// enabled checks.
		if (!getClaimed())		// Device must be claimed when this method is called.
		{
			throw new JposException( JPOS_E_FAILURE, "Device is not claimed" ); 
		}
		_m_PointArray = new Point[0]; 
		_m_RawDatabyteArray = new byte[0];
		_m_VectorOfRawPointData = new Vector<> (); 
		// Drops events left over from an earlier capture so they are not delivered for the new
		// one.
		vEmptyEventQueue(); 
        
        s_Logger.debug("SignatureCapture clearInput");
	}
	
	/**
	 * Begins asynchronous signature capture.  Initiates the signature capture
	 * form defined in the specified form file.
	 * @param formName This is the name of the file that defines the 
	 * form. This may be the name and extension of the form file, or one of the
	 * pre-defined form names defined in the Jpos properties file.
	 * @exception JposException Specific error processing logic for this method 
	 * appears under the individual device service sections.
	 */
	public void beginCapture(String formName) throws JposException
	{
		if (!getOpen())
		{
			throw new JposException( JPOS_E_CLOSED, "Device is not opened" ); 
		}
		if (!getClaimed())		// Device must be claimed when this method is called.
		{
			throw new JposException( JPOS_E_NOTCLAIMED, "Device is not claimed" ); 
		}
		if (!getDeviceEnabled())	// Device must be enabled when this method is called.
		{
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}
		
		// Clear any previously captured input.
		clearInput(); 

        s_Logger.debug("begin Sig Capture: " + formName);
		// An empty form name sends an empty string to the display call. Names ending in .k3z are
		// used as file names directly, and any other name must be a key in the Jpos entry.
		String sFormToDisplay = ""; 
		if(formName.length() > 0)
		{
	
    		if(formName.toLowerCase().endsWith(".k3z"))
    		{
    		    sFormToDisplay = formName; 
    		}
    		else
    		{
    		    if(__m_JposEntry.hasPropertyWithName(formName))
    		    {
    			    sFormToDisplay = (String) __m_JposEntry.getPropertyValue(formName);
    		    }
    		    else
    		    {
    			    throw new JposException( JPOS_E_ILLEGAL, "formName not specified in jpos config file" );
    		    }	
    		}
		}

		try
    	{
			displayFileTelium(sFormToDisplay);
		}
		catch(JposException e)
		{
		    s_Logger.fatal("Could not display form", e);
		    throw e; 
		}
		catch(Exception e)
		{
		    s_Logger.fatal("Could not display form", e);
			throw new JposException(JPOS_E_FAILURE, "Could not start form", e); 
		}
		finally
		{
		    if(s_Logger.isDebugEnabled())
		        s_Logger.debug(formName); 
		}
		// Poll bit 0x20 is set only after the form was displayed. Setting it starts button polling
		// on the IO thread. A failed display never sets it.
		addSOPollState(0x20); 
		// Clearing this flag lets endCapture fetch the signature for this capture.
		__m_bGotSignature = false; 
	}

	/* Runs the event queue thread and the device polling thread.
	 * 
	 */
    public void run()
    {
        Thread callingThread = Thread.currentThread();
        while(!Thread.interrupted())
        {
            // Only the queue thread should fire events
            if(callingThread == __m_QueueThread)
            {
                try
                {
                    // verify that the queue has not been shutdown by dirty close
                    // and that dataEventEnabled is true (so that we actually
                    // fire up the event)
                    if( (getOpen()) 
                        && (getDataEventEnabled()) 
                        && (!getFreezeEvents()) )
                    {
                    	// Events are taken from the queue only while open, data events are enabled
                    	// and events are not frozen. Otherwise they stay queued until these
                    	// conditions hold.
                    	Object objNextEvent = dequeueEvent();
                    	if((objNextEvent) != null)
                    	{
                    		s_Logger.info("SigCap Fire an event: " +  
                                    ((objNextEvent == null)?"null":Integer.valueOf (objNextEvent.hashCode()))); 
                        	if(objNextEvent instanceof DataEvent)
                        	{
                                // DataEventEnabled is cleared before firing, so the application
                                // must re-enable it to get the next event.
                                setDataEventEnabled(false);
                                
                        		s_Logger.debug("Firing Signature DataEvent: " + objNextEvent.toString() 
                			                   + " with status: " + ((DataEvent) objNextEvent).getStatus()); 
                        		__m_EventCallbacks.fireDataEvent((DataEvent) objNextEvent);
                        		
                        		doDataEventFormAction(); 
                        	}
                        	else if(objNextEvent instanceof byte[])
                        	{
                        		setDataEventEnabled(false);
                                
                        		s_Logger.debug("Firing Signature DirectIOEvent: " + 
                    			                       IngenicoUtility.getMsgBytes((byte[]) objNextEvent));
                        		__m_nDirectIOCount++; 
                        		__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(
                    				__m_EventCallbacks.getEventSource(), 
                    				__m_nDirectIOCount, 
                    				((byte[])objNextEvent).length,
                    				objNextEvent)); 
                        		
                        	}
                        	else 
                        	{
                                s_Logger.error("Firing ErrorEvent"); 
            		            // Any queued object that is neither a DataEvent nor a byte array
            		            // is treated as an ErrorEvent. Queuing another type would throw
            		            // here, and that exception is only logged.
            		            __m_EventCallbacks.fireErrorEvent(((ErrorEvent) objNextEvent));
            		            doErrorEventFormAction();
                        	}
                    	}
                    }
                }
                catch(Exception ie)
                {
                    s_Logger.error("Caught Exception in Queue Thread", ie);
                }
                catch(Throwable tr)
                {
                	s_Logger.fatal(tr);
                }
            }
            else if(callingThread == __m_IOThread) // IO thread, used to handshake commands with the device
            {
                try
                {
                	// Polling bit 0x20 takes priority over bits 4 and 0x10. Clearing 0x20 (on
                	// disable, error or a button press) stops polling on the next pass.
                	if( (getSOPollState() & 0x20)== 0x20)
                	{
                		try
                		{
                			pollButtonData();
                		}
                		catch(JposException je)
                		{
                			enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
                					je.getErrorCode(), je.getErrorCodeExtended(), 
                					JPOS_EL_INPUT, 
                					JPOS_ER_CLEAR),
                                3);
                            
                			// After a polling error, the bit is cleared so the IO thread does not
                			// repeat the failing poll every cycle.
                			removeSOPollState(0x20); 
                		}
                		catch(Exception e)
                		{
                			s_Logger.error("Caught Exception at polling for button event in IO Thread.", e); 
                			removeSOPollState(0x20); 
                			
                			enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
                					JPOS_E_FAILURE, 
                					0, 
                					JPOS_EL_INPUT, 
                					JPOS_ER_CLEAR),
                                3);
                		}
                	}
                	else if( (getSOPollState() & 4)== 4)
                	{
                		waitOnButtonData(true); 
                		
                	}
                    else if ((getSOPollState()& 0x10)== 0x10) 
                    {
                    	waitOnButtonData(false);
                    }
                    
                }
                catch(Throwable tr)
                {
                	// After an unexpected throwable, the poll state goes back to 1 so no polling
                	// branch runs again until a new capture sets it.
                	setSOPollState(1);
                	s_Logger.fatal(tr);
                }
            }
            
            try
            {
            	// Both threads pace themselves at 750 ms per pass. An interrupt during this sleep
            	// ends the thread, which is how stopThreads ends the loop.
            	Thread.sleep(750);
            }
            catch(InterruptedException ie)
            {
                s_Logger.info(callingThread + " has been interrupted");
                break;
            }
        } // end while greedy loop

        s_Logger.info(callingThread + " exits");
    }
    
    
	/**
	 * This method is for polling for a button to be pressed
	 * on the signature form during signature capture.
	 * @return true if event is being returned.
	 * @exception JposException.
	 */
    private boolean pollButtonData()
    throws JposException
    {
    	int	nBuffCount      = 0; 
    	Object objEvent        = null;
    	byte[] byBuff          = null;
    	boolean bContinue = false;
    	UIAMessageMapper sendMap = null; 
    	
    	// The poll vector holds every response of one poll cycle. It is cleared first so chunks
    	// from an earlier cycle are not concatenated with these.
    	getPollDataVector().clear();
    	try
    	{
	    	// Repeats the poll while the terminal answers -0x80, which leaves bContinue false;
	    	// each such chunk is kept in the vector. Any other accepted code ends the loop, -0x0e
	    	// throws a timeout, and other nonzero codes not listed throw a failure.
	    	do 
	    	{
	    		StringBuffer sbData = new StringBuffer();
	    		byte[] byResponse = null;
	    		
	    			// The request body is a 0x1C separator followed by the current form name,
	    			// encrypted before sending.
	    			sbData.append("\u001c"); 

	    			// Get the form name
	    			sbData.append(__m_currentDisplayForm);
					
	    			// Encrypt the data.
	    			byte[] sndData = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, sbData.toString().getBytes());			

	    			// Create the message 
	    			byResponse = __m_MessageHandler.sendRcvMsg((byte) 22, sndData, sndData.length);
	
            		// Responses outside 5 to 111 bytes are rejected before parsing.
            		IngenicoUtility.validateLength(byResponse, 5, 111, "Could not get input data", s_Logger);
                    
                    sendMap = UIAMessageMapper.parseUIAPacket(byResponse);
	                getPollDataVector().add(sendMap);

	    			sendMap.validateLRC(111, s_Logger);

	                byBuff = sendMap.getData();
	
	                // Allow loop to poll again if we got 0x80 status in last poll
	                switch (sendMap.getResponseCode()) 
	                {
	                    case -0x80:
	                        break;
	                    case -0x10:
	                        bContinue = true;
	                        break;
	                    case -0x6:
	                        bContinue = true;
	                        break;
	                    case -0x0e:
	                    	// timeout
	                    	s_Logger.error("Signature timeout on device. JposException thrown"); 
							throw new JposException(JPOS_E_TIMEOUT, "Signature timeout on device."); 
	                    case -0x02:
	                    	// invalid poll
	                    	s_Logger.debug("polling event source does not match the form displayed: "
	                    			       + __m_currentDisplayForm);
	                    	bContinue = true; 
	                    	break;
	                    default:
	                        if (sendMap.getResponseCode() != 0) 
	                        {
                                s_Logger.fatal("Error status from device.  JposException thrown"); 
								throw new JposException(JPOS_E_FAILURE, "Failure Reading Button Data Poll");
	                       	}
	                        bContinue = true;
	                }//end switch
	    	}while(!bContinue); 
    	
	    	// Joins the data of all chunks in arrival order. If no chunk carried data, the fifth
	    	// byte of the last response's input becomes a one-byte result and is not decrypted.
	    	byBuff = null; 
	     	for(int i = 0; i < getPollDataVector().size(); i++)
	    	{
	    		sendMap = (UIAMessageMapper) getPollDataVector().elementAt(i);
	    		byBuff = IngenicoUtility.append(byBuff, sendMap.getData());
	    	}
	    	if(byBuff == null)
	    	{
	    		byBuff = new byte[1]; 
	    		byBuff[0] =  sendMap.getInput()[4]; 
	    	}
	    	else
	    	{
	    	    byBuff = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, byBuff);			
	    	}
    	}
    	catch(JposException jpEx)
    	{
    		// A timeout skips getLastError, because the device reported the timeout itself.
    		if(jpEx.getErrorCode() != JPOS_E_TIMEOUT)
    		{
    			getLastError(); 
    		}
    		throw jpEx; 
    	}
    	catch(Exception e)
    	{
    		getLastError(); 
			s_Logger.fatal(e.getMessage(), e);
			// Only these two transport messages become an error event with a normal false return.
			// Any other exception is logged and rethrown as a failure. If getMessage() returns
			// null, the equalsIgnoreCase call throws.
			if(e.getMessage().equalsIgnoreCase("Could not receive message from device") 
			   || e.getMessage().equalsIgnoreCase("Could not write message to port"))
			{
    			removeSOPollState(0x20); 
                enqueueEvent(
                        new ErrorEvent(__m_EventCallbacks.getEventSource(), 
                        				JPOS_E_FAILURE, 
										0, 
										10, 
										JPOS_ER_CLEAR), 
                        3); 
                return false; 
		    }
			throw new JposException(JPOS_E_FAILURE, "Failure Reading Button Data Poll", e);
    	}
 
    	// Maps the last response code to an event. Each terminal outcome clears poll bit 0x20 so
    	// polling stops after this button cycle.
    	switch (sendMap.getResponseCode()) 
        {
        	case -0x10:
        		bContinue = true; 
        		break; 
            case -0x6:
            	s_Logger.debug("0xFA No control buttons on signature form"); 
            	removeSOPollState(0x20); 
            	bContinue = true; 
            	break; 
            case -0x0e:
            	s_Logger.error("Signature time out expired!"); 
            	removeSOPollState(0x20); 
                // The error locus is INPUT_DATA when data is already counted, and INPUT otherwise.
                enqueueEvent(new ErrorEvent(
                        __m_EventCallbacks.getEventSource(), 
                        JPOS_E_TIMEOUT, 
                        0, 
                        (getDataCount() > 0) ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT, 
                        JPOS_ER_CLEAR), 3); 
            	bContinue = true; 
            	break; 
    		case -0x02:
    			s_Logger.error("Invalide poll"); 
            	removeSOPollState(0x20); 
                enqueueEvent(new ErrorEvent(
                        __m_EventCallbacks.getEventSource(), 
                        JPOS_E_EXTENDED, 
                        sendMap.getResponseCode(), 
                        (getDataCount() > 0) ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT, 
                        JPOS_ER_CLEAR), 3); 
            	bContinue = true; 
            	break; 
        	case -0x8:
        		getLastError(); 
        		s_Logger.fatal("0xF8 System Error.");
        		removeSOPollState(0x20); 
                enqueueEvent(new ErrorEvent(
                        __m_EventCallbacks.getEventSource(), 
                        JPOS_E_FAILURE, 
                        0, 
                        (getDataCount() > 0) ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT, 
                        JPOS_ER_CLEAR), 3); 
            	bContinue = true; 
            	break; 
        	case -0x7:
        		s_Logger.error("0xF9  Signature buffer full"); 
        		removeSOPollState(0x20); 
                enqueueEvent(new ErrorEvent(
                        __m_EventCallbacks.getEventSource(), 
                        JPOS_E_EXTENDED, 
                        0xF9, 
                        (getDataCount() > 0) ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT, 
                        JPOS_ER_CLEAR), 3); 
            	bContinue = true; 
        		break; 
        	case 0:
        		//normal
                setState(JPOS_S_IDLE);
                s_Logger.debug("Got button press on signature form"); 
        		removeSOPollState(0x20); 
                // Button value 59 is reported as a data event without ending capture, so no
                // signature data is fetched for it. Any other button ends capture first and then
                // reports the button.
                if(byBuff[0] == 59)
                {
                	enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), byBuff[0]), 3);
                }
                else
                {
                    try
                    {
                        endCapture();                   	
                        s_Logger.debug("execute end capture"); 
                    } 
                    catch(Exception e)
                    {
                        s_Logger.fatal("Could not end signature", e);
                        removeSOPollState(0x20); 
                        enqueueEvent(new ErrorEvent(
                                __m_EventCallbacks.getEventSource(), 
                                JPOS_E_FAILURE, 
                                0, 
                                (getDataCount() > 0) ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT, 
                                JPOS_ER_CLEAR), 3); 
                    	bContinue = true; 
                        break; 
                    }
                    
                    // Set only after endCapture succeeded, so a later endCapture call from the
                    // application does not fetch the data again.
                    __m_bGotSignature = true;
                	s_Logger.debug("Get signature"); 

                    if(_m_PointArray.length == 0 && m_bJposSpec)
                    {
                    	enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 0), 3);
                    }
                    else
                    {
                    	enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), byBuff[0]), 3);
                    }
                }
                bContinue = true; 

        		break; 
        	default:
        		getLastError(); 
        		s_Logger.fatal("Unknown status received"); 
        		removeSOPollState(0x20); 
                enqueueEvent(new ErrorEvent(
                        __m_EventCallbacks.getEventSource(), 
                        JPOS_E_FAILURE, 
                        0, 
                        (getDataCount() > 0) ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT, 
                        JPOS_ER_CLEAR), 3); 
        		bContinue = true; 
        		break; 
            	
        } //end switch
        return bContinue;
    }

    /**
     * This method indicates whether or not, during signature capture, the 
     * Jpos service can provide access to the signature point data as it is 
     * being captured.
     * @return boolean 
     * @exception JposException.
     */
	public boolean getCapRealTimeData() throws JposException
	{
 		// These real-time data accessors check only the closed state, unlike the capture methods,
 		// which need claim and enable.
 		if(getState() == JPOS_S_CLOSED)
		{
			throw new JposException( 1, "Device is not open" );
		}
		
		return( _m_bCapRealTimeData );
	}

    /**
     * This method determines whether or not the service will report real time
     * signature data.
     * @return boolean 
     * @exception JposException.
     */
	public boolean getRealTimeDataEnabled() throws JposException
	{
 		if(getState() == JPOS_S_CLOSED)
		{
			throw new JposException( 1, "Device is not open" );
		}
		
		return (_m_bRealTimeDataEnabled ); 
	}
	
    /**
     * This method sets whether or not to enable the capture and delivery of 
     * real time signature data.
     * @param bRealTimeDataEnabled must be false to disable the capture and delivery of 
     * real time signature data. Must be true to enable the capture and delivery of 
     * real time signature data.
     * @exception JposException.
     */
	public void setRealTimeDataEnabled(boolean bRealTimeDataEnabled) throws JposException
	{
 		if(getState() == JPOS_S_CLOSED)
		{
			throw new JposException( 1, "Device is not open" );
		}
 		
 		s_Logger.debug((getCapRealTimeData())?"CapRealTimeDataEnabled is true":"CapRealTimeDataEnabled is false");  
 		
 		// Enabling real-time data is allowed only when the capability is true. The capability is
 		// always false after open.
 		if(getCapRealTimeData())
 		{
 			_m_bRealTimeDataEnabled = bRealTimeDataEnabled;
 			
 			s_Logger.debug((_m_bRealTimeDataEnabled )?"RTD enabled set to true":"RTD enabled is set to false");
 		}
 		else
 		{
 			throw new JposException( JPOS_E_ILLEGAL, 
 					"Device not capable of Real Time Signature" );
 		}
	}

	
	/**
	 * This method ends the signature capture form.
	 * This method may need to be overloaded by specific
	 * devices in order to capture the signature in the 
	 * form of various properties.
	 * @exception JposException.
	 */
	public void endCapture() throws JposException
	{
		if(!getOpen())
		{
			throw new JposException( JPOS_E_CLOSED, "Device is not opened" ); 
		}
		if (!getClaimed())
		{
			throw new JposException( JPOS_E_NOTCLAIMED, "Device is not claimed" ); 
		}
		if (!getDeviceEnabled())
		{
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}
		// The terminal is asked for data only if none was fetched yet for this capture. Polling
		// stops first so the IO thread does not poll while data is being retrieved.
		if(!__m_bGotSignature)
		{
			removeSOPollState(0x20); 
    		setState(JPOS_S_IDLE);
    		Sleep(50); 
    		try
    		{
    			retrieveSignatureData(); 
    		} 
    		catch(Exception e)
    		{
    		    s_Logger.fatal("Could not get signature data", e);
    		    throw new JposException(JPOS_E_FAILURE, "Could not end capture", e); 
    		}
    		s_Logger.debug("SignatureCapture.endCapture"); 
		}
	}

	/**
	 * Internal use. Method is called by endCapture() to 
	 * retrieve signature data and decode
	 * @exception JposException.
	 */
	
	private synchronized void retrieveSignatureData() throws JposException
	{
		int nUnsignedCRC = 0; 
		try
		{
	        //Send message to get signature data
			__m_MessageHandler.setTimeOut(10000); 
			byte[] byResponse = __m_MessageHandler.sendMyMsg(UIA_MSG_X02, UIA_MSG_X02.length);
			if (byResponse == null || byResponse.length < 5) 
			{
		    	s_Logger.fatal("Invalid response length");
		    	throw new JposException (JPOS_E_FAILURE, "Invalid response length from device.");
			}

			//get the length of the data
            int nLength = 0;
         
            int nStatusByte = 3; 
			int nDataOffset = 5; 
            // Byte 1 holds a short length. When it is 0, the length is a 16-bit little-endian
            // value in bytes 2 and 3, and the header grows by two bytes. For example, byte 2 =
            // 0x34 and byte 3 = 0x12 give length 0x1234 = 4660, with the status at index 5 and the
            // data offset at 7.
            nLength = (byResponse[1] & 0xff);
            if (nLength == 0 && byResponse.length > 3) 
	    	{
				nLength = ((byResponse[3] & 0xff)<<8) | (byResponse[2] & 0xff);
				nDataOffset = 7; 
				nStatusByte = 5; 
			}
            
            //verify the CRC of the response
            if (IngenicoUtility.calcCRC(byResponse, nLength-1) != byResponse[nLength-1])
            {
                throw new JposException (JPOS_E_FAILURE, "Invalid CRC");
            }
            
            // Status -6 or -16 returns with no data. The raw bytes and points keep their cleared
            // values from beginCapture.
            if (byResponse[nStatusByte] == -6 || byResponse[nStatusByte] == -16)
            {
               //no zones defines in the form
               return;
            }

            //data starts after the header and ends before CRC
            //put this segment into 1 byte array & decrypt it
            byte[] byBytes = new byte[byResponse.length - nDataOffset];
            // set the data length for decoding purpose
            int nDataLength = byBytes.length; 

            // Copies from index nDataOffset-1 to the end of the response, then decrypts the copy
            // into the raw data array.
            System.arraycopy(byResponse, nDataOffset-1, byBytes, 0, byBytes.length);
            _m_RawDatabyteArray = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, byBytes); 
           
            //check for more data from wrapper
            while(byResponse[nStatusByte] == -0x80)
            {
                __m_MessageHandler.resetTimeOut(); 
    			byResponse = __m_MessageHandler.sendMyMsg(UIA_MSG_X02, UIA_MSG_X02.length);
    			if (byResponse == null || byResponse.length < 5) 
    			{
    		    	s_Logger.fatal("Invalid response length");
    		    	throw new JposException (JPOS_E_FAILURE, "Invalid response length from device.");
    			}

    			//get the length of the data
                nLength = (byResponse[1] & 0xff);
                // The header layout is reset for every response, because each one may use either
                // the short or the long length form.
                nStatusByte = 3; 
    			nDataOffset = 5; 
                
                if (nLength == 0 && byResponse.length > 3) 
    	    	{
    				nLength = ((byResponse[3] & 0xff)<<8) | (byResponse[2] & 0xff);
    				nStatusByte = 5; 
    				nDataOffset = 7; 
    			}
                
                //verify the CRC of the response
                if (IngenicoUtility.calcCRC(byResponse, nLength-1) != byResponse[nLength-1])
                {
                    s_Logger.fatal(IngenicoUtility.getMsgBytes_(byResponse, byResponse.length)); 
                    throw new JposException (JPOS_E_FAILURE, "Invalid CRC");
                }
          
                //data starts after the header and ends before CRC
                //put this segment into 1 byte array & decrypt it

                byBytes = new byte[byResponse.length - nDataOffset];
                // update data length for decoding
                nDataLength += byBytes.length; 


                System.arraycopy(byResponse, (nDataOffset-1), byBytes, 0, byBytes.length);
                byBytes = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, byBytes); 
			
                _m_RawDatabyteArray = IngenicoUtility.append(_m_RawDatabyteArray, byBytes); 
            }
            
	        // Points are decoded only when the final status is 0. Any other final status ends with
	        // a failure exception.
	        if(byResponse[nStatusByte] == 0)
	        {
	            s_Logger.debug("sig raw data len: " + _m_RawDatabyteArray.length); 
	            
	            if(s_Logger.isDebugEnabled())
                {
                    s_Logger.debug(IngenicoUtility.getMsgBytes_(_m_RawDatabyteArray,
                        _m_RawDatabyteArray.length));
                }
	            	//decode the raw data into the point array
	            _m_PointArray = _m_SignatureDecoder.decodeBinarySignatureData(_m_RawDatabyteArray, 
	            		__m_nPlatform); 
	
	            s_Logger.debug("Sig total Points: " + _m_PointArray.length); 
	            if(s_Logger.isDebugEnabled())
	            {
    	            StringBuilder sbFormatix = new StringBuilder(); 
    	            Point pt; 
    	            for(int i = 0; i < _m_PointArray.length; i++)
    	            {
    	                pt = _m_PointArray[i]; 
    	                sbFormatix.append(String.format("[0x%2x,0x%2x]", 
    	                        (short) pt.getX(), 
    	                        (short) pt.getY())); 
    	            }
    	            s_Logger.debug(sbFormatix.toString()); 
	            }
	        }
	        else
	        {
	            int nErrorCode = 1;  
	            throw new JposException (JPOS_E_FAILURE, "Error retrieving script/signature data");
	        }
	      
		}
        catch (Exception e)
        {
            s_Logger.fatal("Could not get signature data", e);
            getLastError(); 
            throw new JposException(JPOS_E_FAILURE, "Could not get sig data. " + e.getMessage(), e);
        }
    	finally
		{
			__m_MessageHandler.resetTimeOut(); 
		}
		
	}

        private synchronized String getSigProperties()

        {
             // Produces a single line, SIGMAXLEN=<n>. It uses maxSigSize when configured (the
             // property must be an Integer) and 8192 otherwise.
             String sProps = "SIGMAXLEN=";


            if( __m_JposEntry.hasPropertyWithName("maxSigSize"))
            {

            	Integer maxSigSize = (Integer) __m_JposEntry.getPropertyValue("maxSigSize");
                	sProps += maxSigSize.toString();

           }
           else
           {
			// we have a default values here       
			sProps += "8192";
	   }

	   return sProps;
     }

	/**
	 * This method enables and disables the signature capture device.
	 * @param enable
	 * @exception JposException.
	 */
   	public synchronized void setDeviceEnabled(boolean enable) throws JposException
    {
    	if(!getOpen())
    	{
    		throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        }
    	if(!getClaimed())
    	{
    		throw new JposException(JPOS_E_NOTCLAIMED,"Device is not claimed");
        }
        if (enable)
        {
			setState(JPOS_S_IDLE);
        }
        else 
        {
    		s_Logger.debug("Disabling SignatureCapture. Poll state : " + getSOPollState());
            // Disabling clears poll bit 0x20 first, so the IO thread stops polling the terminal.
            removeSOPollState(0x20); 
            setState(JPOS_S_IDLE);
        }
    	s_Logger.debug("Device Enable : " + enable + " . Poll state : " + getSOPollState());
        setDeviceEnabledStatus(enable);   // keep track of device state
            
        if (!enable)
        {
    	   	__m_nLevel = 0;
    	}
		else
		{
			// On enable, the tone settings and the signature size line are sent to the terminal as
			// newline-separated application variables. The newline is added only when tone
			// settings exist.
			String sIniFileLines="";

  		/* Build the application variables from the configuration properties. */
	
			// set Tone variables
  		   	sIniFileLines += retrieveToneProperties();
 			if (sIniFileLines != null && sIniFileLines.length() > 0)
				sIniFileLines += '\n'; 

        	sIniFileLines += getSigProperties(); 

			
			if (sIniFileLines != null && sIniFileLines.length() > 0)
			{
				updateAppVars(sIniFileLines);
			}
        }
        
		// Form changes are skipped while the terminal is activated by something else.
		if(!isTerminalActivated())
		{
			doDeviceEnableFormAction(enable); 
		}
    	UpdatePowerStatus(enable);
    }	
	
    public void clearInputProperties() throws JposException
    {
        s_Logger.debug("clearInputProperties: PointArray, RawData");
        _m_PointArray = new Point[0];
        _m_RawDatabyteArray = new byte[0];
        _m_VectorOfRawPointData = new Vector<> (); 
    }
	
	
    /** Compare two versions of a firmware.  Used on devices that support
     *  downloadable firmware to centralized hosts.
     *  This is not supported.
     *  
     * @param firmwareFileName  name of firmware for comparison.
     * @param compareData An array ints containing version information.
     * @throws JposException
     */
    public void compareFirmwareVersion(String firmwareFileName, int[] compareData) throws JposException
    {
    }
    
    /**
     * This device is not capable of comparing two versions a firmware.
     * @return False
     * @throws JposException
     */
    public boolean getCapCompareFirmwareVersion() throws JposException
    {
        return false;
    }

    /**
     * This device is not capable of writing firmware.
     * @return False
     * @throws JposException
     */
    public boolean getCapUpdateFirmware() throws JposException
    {
        return false;
    }
    
    
    /** Update downloadable firmware to this device.  This devices writes firmware provided by the filename parameter.
     * 
     * @param firmwareFileName - name of binary firmware file.
     * @throws JposException
     */
    public void updateFirmware(String firmwareFileName) throws JposException
    {
    	updateFirmwareTelium(firmwareFileName); 
    }
    
    /**
     * This device is not capable of statistics reporting.
     * @return False
     * @throws JposException
     */
    public boolean getCapStatisticsReporting() throws JposException
    {
        return false;
    }
    
    /**
     * This device is not capable of updating statistics.
     * @return False
     * @throws JposException
     */
    public boolean getCapUpdateStatistics() throws JposException
    {
        return false;
    }
    
    /** Reset statistics for this device. This is not supported. 
     * @param statisticsBuffer XML buffer containing keys.  Divice should remove values for respective keys.
     */
    public void resetStatistics(String statisticsBuffer) throws JposException
    {
    }
    
    /** Retrieve statistics for this device. This is not suported.
     *  
     * @param statisticsBuffer XML buffer containing keys for the statistics that need to be retrieved.
     */
    public void retrieveStatistics(String[] statisticsBuffer) throws JposException
    {
    }
    
    /** Updates statistics for this device. This is not supported 
     * 
     * @param statisticsBuffer statisticsBuffer Stringifield XML containing key value pairs of strings.  Data type of
     * the value is determined by the service application.
     */
    public void updateStatistics(String statisticsBuffer) throws JposException
    {
    }
    
	   /** Supports framework private direct input/output to this device.
     *
     * @param Command The private command sent to the device.
     * @param Data As an input parameter, this indicates the desired operation. As an output parameter, it
	 * may indicate some information for general application consumption.
     * @param Object As an input parameter, this object is intended to be sent down to the service writer.
	 * As an output parameter, this object is intended to be delivered back to the application.
     * @throws JposException
     */
    public synchronized void directIO(int command, int[] data, Object object)
        throws JposException
    {     
        TeliumDirectIOImpl(command, data, object); 
    }
    
    public DirectIOData directIO(int command, int data, Object object) throws JposException
    {
        return directIOTelium(command, data, object); 
    }


	public void checkHealth(int nLevel) throws JposException
	{
		if( !getOpen() )
		{
			throw new JposException( JPOS_E_CLOSED, "Device is not opened" ); 
		}

		if( !getClaimed() )
		{
			throw new JposException( JPOS_E_NOTCLAIMED, "Device is not claimed" ); 
		}

		if (!getDeviceEnabled())
		{
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}

	    __m_nLevel = nLevel;

		switch( nLevel )
		{
			case 1:			// Internal health check
	        	vSetHealthText("Internal Health Check Succeeded");
				break;
				
			case 2:			// External health check
	            vSetHealthText("External Health Check Succeeded");       
				break;

	        case 3:		// Interactive health check
                // An interactive check needs data events on so the capture result reaches the
                // application.
                if(!getDataEventEnabled())
                {
                	setDataEventEnabled(true);
                }
                String formToShow= "sigform";
                // Uses the form key "Sigform" when it is configured, and falls back to "sigform"
                // otherwise.
                if(__m_JposEntry.hasPropertyWithName("Sigform"))
                {
                    formToShow = "Sigform";
                }
                beginCapture(formToShow); 
                (new SigCapHealthCheck(__m_EventCallbacks.getEventSource(), nLevel)).setVisible(true);
                vSetHealthText("Interactive Health Check Completed");
	            break;

	        case -1: 		// Force power notify
				checkHealthNotify( true );
				break;
			
			default:
				throw new JposException( JPOS_E_ILLEGAL, "Invalid check value" ); 
		}
	}

}
