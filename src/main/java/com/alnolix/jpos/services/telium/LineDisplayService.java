package com.alnolix.jpos.services.telium;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoLineDisplayService113;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.Version;
import com.alnolix.jpos.services.BaseLineDisplayService;
import com.alnolix.jpos.services.KeyExchangeManager;
import com.alnolix.sig.decoder.FourByteRawDecoder;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public class LineDisplayService extends BaseLineDisplayService implements IngenicoLineDisplayService113, UIAConst,
        Interface5992Const, Runnable{

    /** Filename for window definition file to use for open event */
    protected String m_sWindow0;

	/** Enable Add New Line at the end of Text */
	protected boolean m_bEnableAddNewLine;

    /**
     * Holds the number of windows the Form defines.
     */
	protected int m_nNumofwins;
	
	// Create static Logger instance
	private static Logger s_Logger = Logger.getLogger(LineDisplayService.class);

	/************************** Overriding JPosBase methods *****************************/
    /**
	 * Description: Constructor
	 * 
	 */
	public LineDisplayService(String logicalName, JposEntry jposEntryMsr) throws JposException {
		super(logicalName, jposEntryMsr);

		__m_nDeviceServiceVersion = Version.getServiceVersionMajorMinorRelease();
		__m_bThreadAlive = false;
		__m_QueueThread = null;
		m_bEnableAddNewLine = false;
	}

	/**
     * String representation of this controls status
     * 
     * @return String representation of this controls status
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nHash code: ").append(hashCode());
        sb.append("\nDevice Service Description: ").append(__m_sDeviceServiceDescription);
        sb.append("\nDevice Service Version: ").append(__m_nDeviceServiceVersion);
        return sb.toString();
    }

	/************************  Overriding BaseLineDisplayService Methods ******************/

	/**
	 * Any required special processing needed after open() call.
	 * Get reporting capability and additional configuration. 
	 */
	protected void afterOpen() throws JposException {

		// This count is set to 1 on enable and to 0 on disable; createWindow and destroyWindow
		// count from that value.
		m_nNumofwins = 4;
		
		if (__m_JposEntry.hasPropertyWithName("EnableAddNewLine"))
		{
			m_bEnableAddNewLine = ((Boolean)__m_JposEntry.getPropertyValue("EnableAddNewLine"));
			s_Logger.info("Configuration file has property EnableAddNewLine value set to "	+ m_bEnableAddNewLine);
		}
		else
		{
			// default value
			m_bEnableAddNewLine = false;
		}
		
		__m_nCapPowerReporting = 0;

		if (__m_JposEntry.hasPropertyWithName("EnablePowerReporting"))
		{
			__m_nCapPowerReporting = ((Integer)__m_JposEntry.getPropertyValue("EnablePowerReporting")).intValue();
			s_Logger.info("Configuration file has property EnablePowerReporting value set to " + __m_nCapPowerReporting);
				
			if (__m_nCapPowerReporting == 1)
			{				
				// A configured value of 1 is rewritten to 10 both in the entry and in the field,
				// so later reads of the entry see 10 as well.
				__m_JposEntry.addProperty("EnablePowerReporting", new Integer(10));
				s_Logger.debug("Overwrite the power status report capability to use level 10");
				__m_nCapPowerReporting = 10;				
			}	
		}

		// get device row/column data.
        switch( __m_MessageHandler.getTerminalModel()) {
        
		case 250:
			m_sWindow0 = "BLANK480272.K3Z";
			__m_nDeviceColumns = 47;
			__m_nColumns = 47;
			__m_nDeviceRows = 13;
			__m_nRows = 13;
			__m_nMaximumX = 480;
			__m_nMaximumY = 272;
			__m_sScreenModeList = "13x47";
			break;
		case 350:
			m_sWindow0 = "BLANK640480.K3Z";
			__m_nDeviceColumns = 62;
			__m_nColumns = 62;
			__m_nDeviceRows = 22;
			__m_nRows = 22;
			__m_nMaximumX = 640;
			__m_nMaximumY = 480;
			__m_sScreenModeList = "22x62";
			break;
		case 480:
			m_sWindow0 = "BLANK800480.K3Z";
			__m_nDeviceColumns = 77;
			__m_nColumns = 77;
			__m_nDeviceRows = 20;
			__m_nRows = 20;
			__m_nMaximumX = 800;
			__m_nMaximumY = 480;
			__m_sScreenModeList = "20x77";
			break;
		case 1320:
			m_sWindow0 = "BLANK12864.K3Z";
			__m_nDeviceColumns = 22;
			__m_nColumns = 22;
			__m_nDeviceRows = 7;
			__m_nRows = 7;
			__m_nMaximumX = 128;
			__m_nMaximumY = 64;
			__m_sScreenModeList = "7x22";
			break;				
			
		case 1350:
			m_sWindow0 = "BLANK320240.K3Z";
			__m_nDeviceColumns = 31;
			__m_nColumns = 31;
			__m_nDeviceRows = 11;
			__m_nRows = 11;
			__m_nMaximumX = 320;
			__m_nMaximumY = 240;
			__m_sScreenModeList = "11x31";
			break;
			
		case 2250:
			// The 2250 model chooses its blank screen file by application version; versions below
			// 1501 share the file used by model 1320.
			if(__m_nAppVersion < 1501)	// older application versions use BLANK12864.K3Z
				m_sWindow0 = "BLANK12864.K3Z";
			else	// application version 1501 or later uses BLANKIUP250.K3Z
				m_sWindow0 = "BLANKIUP250.K3Z";
			__m_nDeviceColumns = 22;
			__m_nColumns = 22;
			__m_nDeviceRows = 7;
			__m_nRows = 7;
			__m_nMaximumX = 128;
			__m_nMaximumY = 64;
			__m_sScreenModeList = "7x22";
			break;	
		} // end switch
		__m_nCharacterSet = 0;
		__m_bCapScreenMode = true;			

        // Application versions 1..124 use LD%dCOLSIZE/LD%dROWSIZE, others LD%dVERSIZE/LD%dHORSIZE
        String sLDColName = ( (__m_nAppVersion <= 124) &&
        					  (__m_nAppVersion >  0)) ? "LD%dCOLSIZE" : "LD%dVERSIZE" ;
        String sLDRowName = ( (__m_nAppVersion <= 124) &&
        					  (__m_nAppVersion >  0)) ? "LD%dROWSIZE" : "LD%dHORSIZE" ; 

		// sub-model 2 always uses LD%dVERSIZE and LD%dHORSIZE
		if (__m_nTerminal_subModel == 2)
		{
			sLDColName = "LD%dVERSIZE";
			sLDRowName = "LD%dHORSIZE";
		}
								  	          
		// The sizes are read for window 0. The returned "NAME=value" text is split at the last '='
		// below.
		sLDColName = getAppVars(String.format(sLDColName,new Integer(0)));
		sLDRowName = getAppVars(String.format(sLDRowName,new Integer(0)));
		
		s_Logger.info("App version : open().__m_nAppVersion=" + __m_nAppVersion + " sLDColName=" + sLDColName + " sLDRowName=" + sLDRowName);
		
		// The HORSIZE/ROWSIZE value goes into columns and the VERSIZE/COLSIZE value goes into
		// rows. These values replace the per-model sizes set in the switch above.
		__m_nDeviceColumns = Integer.valueOf( sLDRowName.substring( sLDRowName.lastIndexOf('=') + 1 ) );
		__m_nColumns = __m_nDeviceColumns;
		__m_nDeviceRows = Integer.valueOf( sLDColName.substring( sLDColName.lastIndexOf('=') + 1 ) );
		__m_nRows = __m_nDeviceRows;

        // Create our ScreenModeList
        StringBuffer sb = new StringBuffer();
		// The mode list is built as columns x rows from the same values, for example "47x13".
		sb.append( sLDRowName.substring( sLDRowName.lastIndexOf('=') + 1 ) ).append('x');
		sb.append( sLDColName.substring( sLDColName.lastIndexOf('=') + 1 ) );
		__m_sScreenModeList = new String(sb);
		// Screen mode 1 is the only value setScreenMode accepts.
		__m_nScreenMode = 1;
	}

	/**
	 * Opens this Service for further communications.
	 * After this call completes 
	 * successfully, the device is opened.  Any processing specific to
	 * this device is performed in afterOpen().
	 * 
	 * @param deviceName Name of Device to be opened
	 * @param eventCB EventCallbacks instance to receive events
	 * 
	 * @exception JposException
	 */
	public void open(String deviceName, EventCallbacks eventCB) throws JposException {

		s_Logger.info("Start to open device: " + deviceName);
		
		// The message handler has to exist before super.open, and it is ended and cleared if the
		// open fails, so a later open starts again from nothing.
		__m_MessageHandler = IngDeviceManager.getInstance().getMessageHandler(this, __m_JposEntry);
		
		try {
			super.open(deviceName, eventCB);
		} catch (JposException e) {
			endMessageHandler();
			__m_MessageHandler = null;
			throw e;
		}

		// afterOpen reads terminal variables through the message handler, so it must run after
		// super.open has succeeded.
		afterOpen();
				
		// it is opened now!...
		setOpenedStatus(true);
		
		//After  successful open... wait for device enables and claims.
		if( s_Logger.isDebugEnabled() )
		{
			s_Logger.debug(this.toString());
		}
		
        setSOPollState(1);
        
		// The communication daemon is started only when the handler reports the reset bus.
		if(__m_MessageHandler.getTerminalResetBus())
		{
			IngDeviceManager.getInstance().DeviceStartCommDaemon(this, __m_JposEntry);
		}
	}

	/**
	 * Claims this Service for this Process. After this call completes 
	 * successfully, the device is claimed.  
	 * Claiming this service starts the IO polling thread.
	 * 
	 * @param timeout Time to wait for a successful claim
	 * 
	 * @exception JposException
	 */
	public synchronized void claim(final int timeout) throws JposException {
		super.claim(timeout);

		// start the IO thread if it is not running yet
		JposException runEx = null;
		try
		{
			// The IO thread is started only once, and its alive flag is set right after start, so
			// claiming again does not create a second thread.
			if(!is__m_bThreadAlive())
			{
				__m_IOThread = new Thread(this, "TAG_INGENICO_LDIO");
		        __m_IOThread.start();
		        s_Logger.info("Start LineDisplay IO Thread: " + __m_IOThread);
		        __m_QueueThread = null;
		        set__m_bIsThreadAlive( true );
			}
		} 
		catch( Exception e ) 
		{
			s_Logger.fatal("Exception at start Linedisplay thread", e);
			runEx = new JposException(JposConst.JPOS_E_FAILURE, "Can not start Linedisplay io thread", e);
		}

		if (runEx == null)
		{
			// The form action for the claim runs only after the IO thread has started; a failed
			// start throws before it.
			doClaimFormAction(true);
		}
		else
		{
			throw runEx;
		}
	}

	/**
	 * Closes this Linedisplay for further communications.
	 * 
	 * This includes disabling (if enabled), releasing (if claimed), stopping the threads,
	 * turning off power reporting and ending the message handler.
	 * 
	 * @exception JposException if the device is not opened
	 */			
	public synchronized void close() throws JposException
	{
		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLAIMED, "Device is not opened");
		}

		// The cleanup in finally runs even when disabling or releasing fails, so the handler and
		// threads are always stopped and the open state is always cleared.
		try
		{	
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
			
			s_Logger.info("close linedisply");
			endMessageHandler();
			stopThreads();

			UpdatePowerStatus(false);

			__m_QueueThread = null;
			__m_IOThread = null;

			setOpenedStatus(false);

			s_Logger.debug( this + " Closed" );

			__m_nLevel = 0;
			super.reinitialize();
		}
	}

	/**
	 * Forcefully releases this Service for this Process.
	 * Releasing this service disables the device (if enabled) and stops the threads.
	 * 
	 */
	public synchronized void release() throws JposException
	{
		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		if(!getClaimed()) 
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

		try
		{
			if(getDeviceEnabled())
			{				
				setDeviceEnabled(false);
			}
			// The form reset and the optional clear of all windows are skipped while the terminal
			// is activated.
			if ( !isTerminalActivated() )
			{
				doClaimFormAction(false);
			}
			if ( __m_JposEntry.hasPropertyWithName("ClearAllWindows"))
			{
				String sValue = (String)__m_JposEntry.getPropertyValue("ClearAllWindows");
				s_Logger.info("Configuration file has property ClearAllWindows value set to " + sValue);				

				if ( !isTerminalActivated() && sValue.compareToIgnoreCase("true") == 0)
					clearText(15);
			}
		}
		finally
		{
			s_Logger.info("release linedisplay");
			
			// The threads are stopped and the claim flag cleared in finally, so the service is
			// released even if disabling fails.
			stopThreads();

			UpdatePowerStatus(false);
			setSOPollState(1);
	
			setClaimedStatus(false);
			__m_nLevel = 0;
			if (s_Logger.isInfoEnabled())
			{
				s_Logger.info("LineDisplay released" );
				s_Logger.info("Thread count: " + Thread.activeCount());
				s_Logger.info(this.toString() );
			}
		}
	}

	/************************  Implementing LineDisplayService Methods ******************/
 	
	/**
	 * The capability for screen mode processing
	 * 
	 * @return true if the device supports screen modes
	 * @exception JposException if System cannot process the request
	 */
	public boolean getCapScreenMode() throws JposException 
	{
		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_bCapScreenMode;
	}

	/**
	 * Property to get screen mode.
	 *
	 * @return Screen mode 
	 * @exception JposException if System cannot process the request
	 *
	 */
	public int getScreenMode() throws JposException 
	{
		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_nScreenMode;
	}

	/**
	 * Property to set screen mode.
	 * 
	 * Currently only mode 1 supported.
	 *
	 * @param mode 
	 * @exception JposException if System cannot process the request
	 */
	public void setScreenMode(final int mode) throws JposException 
	{
		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		// currently only mode 1 is supported.
		if(mode != 1)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
				"Cannot be set - Value not present in ScreenModeList" );
		}
	}

	/**
	 * Returns the screen mode of the current window as "rows x columns" read from the terminal.
	 *
	 * @return String representation of the screen resolution
	 * @exception JposException if System cannot process the request
	 *
	 * @see #getScreenMode()
	 */
	public String getScreenModeList() throws JposException 
	{
		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
        
        // Application versions 1..124 use LD%dCOLSIZE/LD%dROWSIZE, others LD%dVERSIZE/LD%dHORSIZE
        String sLDColName = ( (__m_nAppVersion <= 124) &&
        					  (__m_nAppVersion >  0)) ? "LD%dCOLSIZE" : "LD%dVERSIZE" ;
        String sLDRowName = ( (__m_nAppVersion <= 124) &&
        					  (__m_nAppVersion >  0)) ? "LD%dROWSIZE" : "LD%dHORSIZE"; 
		// Only windows 1 to 4 have their own size variables; any other window, Goal windows 5 and
		// above included, reports the sizes of window 0.
		int _windowNum = getCurrentWindow();
		
		// windows other than 1..4 use the variables of window 0
		switch(_windowNum){
		case 1:
		case 2:
		case 3:
		case 4:
			break;
		default:
			_windowNum = 0;
			break;
		}
        sLDColName = getAppVars(String.format(sLDColName, new Integer(_windowNum) ));
		sLDRowName = getAppVars(String.format(sLDRowName, new Integer(_windowNum) ));
        
        // Create our ScreenModeList
        StringBuffer sb = new StringBuffer();
		sb.append( sLDRowName.substring( sLDRowName.lastIndexOf('=') + 1 ) ).append('x');
		sb.append( sLDColName.substring( sLDColName.lastIndexOf('=') + 1 ) );
		__m_sScreenModeList = new String(sb);

		return __m_sScreenModeList;
	}

	
	

	/**
	 * Main run method
	 */
	public void run()
	{
		// The loop serves only the thread stored in the IO thread field; any other thread running
		// this method just sleeps until it is interrupted.
		Thread thrd = Thread.currentThread();
		
		// Loop while we are running
		while(!Thread.interrupted())
		{
			try
			{
				if(thrd == __m_IOThread)
				{				
					// Poll state bit 0x04 reads button data with true, bit 0x10 with false; when
					// both are set, 0x04 wins.
					if( ( getSOPollState() & 4 ) == 4 )
					{
						//read on Button data 
						waitOnButtonData(true); 
					}
					else if( ( getSOPollState() & 0x10 ) == 0x10 )
					{	
						waitOnButtonData(false); 
					}	
				}
			}
			catch(Throwable trw)
			{
				// Any error drops the poll state back to 1, which stops button reads until
				// something sets the state again, and the loop keeps running.
				setSOPollState(1);
				s_Logger.fatal( trw );
			}

			try
			{
				// An interrupt while sleeping ends the loop, so stopping the threads depends on
				// interrupting this sleep.
				Thread.sleep(750L);
			}
			catch(InterruptedException e)
			{
				s_Logger.info(thrd +" has been interrupted");
				break;
			}

		}

		s_Logger.info( thrd + " exits");
	}

  	//============================
	// methods for action on eboplatform
	//============================
	
	/**
	 * Performs platform specific action after setDeviceEnabled was executed with success
	 *  
	 * @param bEnabled - true  - set device enabled
	 * 				   - false - set device disabled
	 * 
	 * update all the defaults for the descendants classes
	 * @throws JposException
	 * 
	 */
	public void after_setDeviceEnable(boolean bEnabled) throws JposException {
		
		// prepare the commands
		String sTone 		    = "";
		
		// prepare the action
		if(bEnabled)
		{
			// sTone always starts empty, so this separator is never added.
			if (sTone.length() > 0) sTone += '\n';
			
			// then retrieve the tone frequency from application
			sTone += retrieveToneProperties();
			
			if (sTone.length() > 0 ) updateAppVars(sTone);
		
			// Enabling resets to a single window and re-reads its sizes; disabling sets the
			// current window and the count to 0.
			m_nNumofwins = 1;
			
			updateRowAndColum();
			
			__m_nCharacterSet = 850;			
			__m_nDeviceBrightness = 100;
		}
		else
		{
			__m_nCurrentWindow = 0;
			m_nNumofwins = 0;
		}
		
	}
	
	/*
	 * Overriding of the LineDisplayService setDeviceEnabled(boolean bEnable)
	 * 
	 */
	public void setDeviceEnabled(boolean bEnable) throws JposException
	{
		String sWindow = "";

		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
	
		if(!getClaimed())
		{
			// we need to be claimed to enable device.
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		
		s_Logger.info("enable linedisplay: " + bEnable);

		if(bEnable)
		{		
			if ( __m_JposEntry.hasPropertyWithName("linedisplay"))
			{
				String sForm = (String)__m_JposEntry.getPropertyValue("linedisplay");
				
				try
				{
					// The configured form is shown before the enabled status is set, so a failure
					// here leaves the device disabled.
					displayFileTelium(sForm);
					
					__m_nCurrentWindow = 1;
					sWindow = "CURRENTWINDOW=1";
				}
				catch(JposException e)
				{
					s_Logger.fatal("Could not display form: " + e.getMessage());
					throw e;
				}
				catch (Exception e)
				{
					s_Logger.fatal("Can not display form: " + e.getMessage());
					throw new JposException(JposConst.JPOS_E_FAILURE, "Could not start form", e);
				}
				finally
				{
					if( s_Logger.isDebugEnabled() )
					{
					}
				}
			}
			
			setState(JposConst.JPOS_S_IDLE);
		}
		else
		{	
			// device will be disabled
			setState(JposConst.JPOS_S_IDLE);
						
			// The screen is cleared on disable only when clearing is configured and the terminal
			// is not activated.
			if(__m_bClearScreen && !isTerminalActivated())
			{
				__m_MessageHandler.clearTerminalScreen();
			}

			__m_nLevel = 0;
		}

		setSOPollState(1);
		
		// The status must be set before after_setDeviceEnable, whose size lookup needs the device
		// to be marked enabled.
		setDeviceEnabledStatus(bEnable);
		
		// Perform specific platform defaults settings after setDeviceEnabled
		after_setDeviceEnable(bEnable);

		doDeviceEnableFormAction(bEnable);

		UpdatePowerStatus(bEnable);
		
	}
	
	/*
	 * Sets the current window and stores it in the CURRENTWINDOW application variable.
	 * Window 0 displays the blank screen file.
	 */
	public void setCurrentWindow(int window) throws JposException {

		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		if(window < 0)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid window");
		}

		__m_nCurrentWindow = window; 
		
		s_Logger.debug("set current windows: " + __m_nCurrentWindow);

		String sData = "CURRENTWINDOW=" + window;

		switch( window ){
			case 0:
				// display the empty screen file
				displayFileTelium(new File(m_sWindow0));
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			default:
				break;
				
		}
		updateAppVars(sData);
	}
	
	/*
	 * Returns the current window.
	 */
	public int getCurrentWindow() throws JposException {

		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nCurrentWindow; 
	}
	
	/*
	 * Clears the display and resets the cursor position.
	 */
	public void clearText() throws JposException
	{
		
		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		if(!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

		if(!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		if(__m_nMarqueeType != 0)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "In Marquee On Mode");
		}
		
		try
		{
			byte[] bRetry = __m_MessageHandler.sendMyMsg(UIA_MSG_X30, UIA_MSG_X30.length);
						
			// The last byte of the reply holds the CRC over the bytes before it, and byte 3 holds
			// the status.
			if(IngenicoUtility.calcCRC(bRetry, (bRetry.length - 1) ) != bRetry[bRetry.length - 1])
			{
				throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
			}
		
			if(bRetry[3]!=0)
			{	
				throw new JposException(JposConst.JPOS_E_FAILURE, "["+bRetry[3]+"] " + "Could not clear display");
			}
		}
		catch(JposException jposE)
		{
			throw jposE;
		}
		finally
		{
			// The cursor is reset to 0,0 even when the clear command fails.
			s_Logger.debug("reset current cursor position");
			
			__m_nCursorColumns = 0;
			__m_nCursorRow = 0;
		
		}
	}

	private void clearText(int nCurrentZone) throws JposException
	{
		// Sends the clear command with the given zone value; errors are only logged

		byte bClearData[] = { (byte) nCurrentZone };
		
		try
		{
			__m_MessageHandler.sendRcvMsg((byte) 48, bClearData, bClearData.length);
		}
		catch(JposException jposE)
		{
			s_Logger.warn(jposE);
		}
		finally
		{
			__m_nCursorColumns = 0;
			__m_nCursorRow = 0;
		}
	}

	public int getCursorColumn() throws JposException {
		
		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		
		String column_cmd;
		column_cmd = "LD%dCURSORX";
		column_cmd = getAppVarReturnValueString(String.format(column_cmd, new Integer(__m_nCurrentWindow)));
		// The terminal variable holds the value as a decimal string; a null or non-numeric reply
		// throws here.
		__m_nCursorColumns = Integer.valueOf( column_cmd );

		s_Logger.debug("current Cursor position column: " + __m_nCursorColumns);
		return __m_nCursorColumns;
	}

	public int getCursorRow() throws JposException {
		
		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		String row_cmd;
		row_cmd = "LD%dCURSORY";
		row_cmd = getAppVarReturnValueString(String.format(row_cmd, new Integer(__m_nCurrentWindow)));
		__m_nCursorRow = Integer.valueOf( row_cmd ) ;

		s_Logger.debug("current Cursor position Row: " + __m_nCursorRow);
		return __m_nCursorRow;
	}

	/*
	 * Sends the display text data to the terminal, split into packets that fit
	 * the maximum packet length. Each packet is encrypted before it is sent.
	 * After the first packet a display-text-at command continues as display text.
	 */
	private byte[] myDisplayText(byte commandType, byte[] dataString, int nLen) throws JposException {

		if(s_Logger.isDebugEnabled())
		{
			s_Logger.debug("current window: " + __m_nCurrentWindow);
			s_Logger.debug("Default Charset = " + Charset.defaultCharset());
			OutputStreamWriter out = new OutputStreamWriter(new ByteArrayOutputStream());
			s_Logger.debug("Default Charset in Use = "	+ out.getEncoding());
		}
		int nSent = nLen;
		int chunkLen = 0;
		int times = 1;
		byte dispText[] = null;
		byte retValue[] = null;
		
		// Six bytes of each packet are kept back from the handler's maximum packet length, so each
		// chunk carries at most getMaxPacketLength() - 6 data bytes.
		int bufferLen = __m_MessageHandler.getMaxPacketLength() - 6;
				
		if (nLen > bufferLen) {
			// we need to send more than 1 packet
			times = (int)Math.ceil((double) nLen / (double) bufferLen);
			s_Logger.debug("display text length: " + nLen + " by " + times + "pieces");
		}
								
		while (times > 0) {

			// determine length of next segment
			if (nSent >= bufferLen) {
				chunkLen = bufferLen;
			} else {
				chunkLen = nSent;
			}

			try {
				dispText = new byte[chunkLen];

				//Copy the next segment into our buffer we will send
				System.arraycopy(dataString, nLen - nSent, dispText, 0, dispText.length);
				// Each chunk is encrypted on its own, so the encrypted length can differ from
				// chunkLen and is taken from encText.
				byte[] encText = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, dispText);

				// Prepare buffer and send msg to the device,receive device response
				retValue = __m_MessageHandler.sendRcvMsg(
						commandType, encText, encText.length);

				// parse the response...
				if ( retValue[3] != 0 & retValue[3] != (byte)'E' ) // Bytes are signed, need (byte)'E'
				{
					String sMsg = IngenicoUtility.getMsgBytes_(retValue, retValue.length );
					s_Logger.info("response for display text command:" + sMsg);
					throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display text");
				}

				// Only the first chunk goes out as display-text-at (52), because its header
				// carries the position; later chunks continue as plain display text (50) so their
				// bytes are not read as a new header.
				if (commandType == 52)
					commandType = 50;

			} catch (JposException e) {
				s_Logger.error("DisplayText error: " + e);
				throw e;
			} catch (Exception e) {
				s_Logger.error("DisplayText unusual error: " + e.getMessage());
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display text",
						e);
			}

			nSent -= chunkLen;
			times --;
		}

		// Only the response to the last chunk is returned.
		return retValue;
	}
	
	/**
	 * Convert java string to byte array depending on the window type.
	 * On a Goal window (window id 5 or greater) the string is encoded as UTF-8,
	 * otherwise the Telium non-unicode conversion is used.
	 *  
	 * @param sString  text string
	 * @param bOnGoal  true to encode as UTF-8
	 * @return Byte array of the text string
	 */
	private byte[] getDisplayTextByteArray(String sString, boolean bOnGoal) throws JposException
	{
		byte[] bData;
		  
	      try
	      {
				if (!bOnGoal)
				{		
					s_Logger.debug("display text on cgui");
					
					bData = IngenicoUtility.getTeliumNonUnicodeBytes(sString);
				} 
				else 
				{
					s_Logger.debug("display text on goal, convert text to utf-8");
					// Goal windows take UTF-8; the other windows take the Telium non-unicode
					// conversion.
					bData = sString.getBytes("UTF-8");
				}
		  	}
		  	catch (Exception e)
		  	{
		  		s_Logger.error("convert text string to byte array error: " + e.getMessage());
		  		throw new JposException( JposConst.JPOS_E_FAILURE, e.getMessage() );
		  	}
		      
		return bData;
	}
	/*
	 * This method prints text strings on the LineDisplay.
	 * 
	 * Special characters such as CR/LF combinations in the text string results
	 * in the text being displayed on more than one line.
	 * 
	 * Text overflowing the display is truncated.
	 */
	public void displayText(String data, int attrib) throws JposException {
		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		if(!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if(!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		if(data == null)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Null data received");
		}

		if(attrib != 0)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid text blink attribute");
		}

		if(m_bEnableAddNewLine )
		{
			s_Logger.debug("append a new line character at the end");
			// With EnableAddNewLine set, every call adds one '\n' to the text before it is
			// encoded.
			data += '\n';
		}

		// windows 5 and above are Goal windows and get UTF-8 text
		byte bData[] = getDisplayTextByteArray(data, __m_nCurrentWindow >= 5);
		
		int nLen = bData.length;
		if(s_Logger.isDebugEnabled())
		{
			s_Logger.debug(data);
			String sMsg = IngenicoUtility.getMsgBytes_	(bData, nLen);
			s_Logger.debug(sMsg);
		}
	
		myDisplayText((byte) 50, bData, nLen);
	}

	/*
	 * Displays text at the specified row and column.
	 */
	public void displayTextAt(final int row, final int column, String data, int attrib) throws JposException {

		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		if(!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

		if(!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		if(row >= 255) {
			s_Logger.error("Row outside of range");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Row outside of range");
		}

		if(column >= __m_nDeviceColumns) {
			s_Logger.error("Column outside of range");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Column outside of range");
		}

		if(data == null)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Null data received");
		}

		if(m_bEnableAddNewLine )
		{
			s_Logger.debug("append a new line character at the end");
			data += '\n';
		}
		
		byte bData[] = getDisplayTextByteArray(data, __m_nCurrentWindow >= 5);

		// display mode is taken from the second byte of the attribute
		int nDisplayMode = (attrib >> 8) & 0xFF;
		
		s_Logger.debug("display mode is set to: " + nDisplayMode); 
		
		boolean blackonwhite = (1 <= nDisplayMode) ? true : false;
		
		// The four header bytes are colour flag, row, column and a zero byte, followed by the
		// text.
		byte[] bDataPacket = new byte[bData.length + 4];

		bDataPacket[0] = blackonwhite ? (byte)(0x01) : (byte)(0x00);

		/*
		 * Row and column are sent as single bytes.
		 */
		bDataPacket[1] = (byte) row;

		bDataPacket[2] = (byte) column;

		bDataPacket[3] = (byte) 0x00;

		System.arraycopy(bData, 0, bDataPacket, 4, bData.length);

		myDisplayText((byte) 52, bDataPacket, bDataPacket.length);
    }
	
	public byte[] DisplayTextAt(Long xPos, Long yPos, String data, Long dwInvRect, Boolean absXY, Boolean dwInv, Boolean mono, Boolean scrl) throws JposException {

		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		if(!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

		if(!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		byte bData[] = getDisplayTextByteArray(data, __m_nCurrentWindow >= 5);

		byte[] bDataPacket;
		
		// Mono packets use a seven byte header with two-byte coordinates; other packets use four
		// bytes with one byte per coordinate.
		if(mono) {
			bDataPacket = new byte[bData.length + 7];
		} else {
			bDataPacket = new byte[bData.length + 4];
		}
		
		bDataPacket[0] = absXY ? (byte)(0x01) : (byte)(0x00);

		if (!mono) {
			bDataPacket[1] = xPos.byteValue();
			bDataPacket[2] = yPos.byteValue();
			if (dwInv)
				bDataPacket[3] = dwInvRect.byteValue();
			else
				bDataPacket[3] = 0x00;
		} else {
			bDataPacket[1] = (byte) 0xFF;

			// Coordinates are split into high and low bytes. For example, x = 300 gives high byte 1
			// and low byte 44.
			byte xPosHigh = (byte) (xPos / 256);
			byte xPosLow = (byte) (xPos % 256);
			byte yPosHigh = (byte) (yPos / 256);
			byte yPosLow = (byte) (yPos % 256);

			// scrl selects which of the two coordinate bytes is sent first.
			if (scrl) { // high byte first
				bDataPacket[2] = xPosHigh;
				bDataPacket[3] = xPosLow;
				bDataPacket[4] = yPosHigh;
				bDataPacket[5] = yPosLow;
			} else  { // low byte first
				bDataPacket[2] = xPosLow;
				bDataPacket[3] = xPosHigh;
				bDataPacket[4] = yPosLow;
				bDataPacket[5] = yPosHigh;
			}

			if (dwInv)
				bDataPacket[6] = dwInvRect.byteValue();
			else
				bDataPacket[6] = 0x00;
		}

		// The text always goes right after the header, whichever header length was used.
		System.arraycopy(bData, 0, bDataPacket, bDataPacket.length - bData.length, bData.length);

		// The response to the final chunk is returned to the caller.
		return myDisplayText((byte) 52, bDataPacket, bDataPacket.length);

	}
	
	private void updateRowAndColum() throws JposException {
		
		// Application versions 1..124 use LD%dCOLSIZE/LD%dROWSIZE, others LD%dVERSIZE/LD%dHORSIZE
		String sLDColName = ( (__m_nAppVersion <= 124) &&
							 (__m_nAppVersion >  0)) ? "LD%dCOLSIZE" : "LD%dVERSIZE" ;
		String sLDRowName = ( (__m_nAppVersion <= 124) &&
							 (__m_nAppVersion >  0)) ? "LD%dROWSIZE" : "LD%dHORSIZE"; 
		
		// sub-model 2 always uses LD%dVERSIZE and LD%dHORSIZE
		if (__m_nTerminal_subModel == 2)
		{
			sLDColName = "LD%dVERSIZE";
			sLDRowName = "LD%dHORSIZE";	
		}							
		sLDColName = getAppVars(String.format(sLDColName, new Integer(__m_nCurrentWindow) ));
		sLDRowName = getAppVars(String.format(sLDRowName, new Integer(__m_nCurrentWindow) ));
		
		// The window's sizes are looked up with the current window number, so changing the current
		// window comes first.
		__m_nColumns = Integer.valueOf( sLDRowName.substring( sLDRowName.lastIndexOf('=') + 1 ) );
		__m_nRows = Integer.valueOf( sLDColName.substring( sLDColName.lastIndexOf('=') + 1 ) );
		
		s_Logger.debug("updateRowAndColum: Col: " + __m_nColumns + "  Row: " + __m_nRows);		
		
	}
		  
	public void createWindow(final int viewportRow, final int viewportColumn, 
			                 final int viewportHeight, final int viewportWidth, 
			                 final int windowHeight, final int windowWidth) throws JposException {
		
		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		if(!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

		if(!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		// the windows are defined by the form file; the next one becomes current

		if (m_nNumofwins <= 5)
		{
			m_nNumofwins++;
			setCurrentWindow(m_nNumofwins);
			updateRowAndColum();
		}
		else
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Cannot create window, max of 5 windows exist." );

	} // createWindow

	public void destroyWindow() throws JposException {

		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		if(!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

		if(!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		// The count never goes below 1; the current window is left unchanged.
		if (m_nNumofwins > 1)
		{
			m_nNumofwins --;
			updateRowAndColum();
		}
		else
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Cannot destroy window0." );

	} // destroyWindow

	public void refreshWindow(final int window) throws JposException {
		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		if(!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

		if(!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		if(__m_nMarqueeType != 0)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "In Marquee On Mode");
		}
		
		setCurrentWindow(window);
	} // refreshWindow
	
	
	
	/**
	 * Compares the firmware version of the currently installed firmware on the	
	 * POS device with the firmware of a supplied firmware file.
	 * Not supported.
	 * 
	 * @param fileName The firmware file to use for the comparison. 
	 * @param compareResult The results of the firmware comparison.
	 * 
	 * @throws JposException always
	 */
	  
	public void compareFirmwareVersion( String fileName, int[] compareResult ) throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "This method does not support yet" );

	}
	
	/**
	 * Property which indicates whether or not the device supports the
	 * capability to check the firmware version.
	 * 
	 * @return false
	 * 
	 * @throws JposException
	 */

	public boolean getCapCompareFirmwareVersion() throws JposException
	{
		return false;
	}
	
	/**
	 * Property which specifies that the Device Driver 
	 * supports the capability of updating its own firmware as well 
	 * as the firmware of its associated hardware. 
	 *
	 * @return false
	 */
	public boolean getCapUpdateFirmware() throws JposException {
		return false;
	}

	/**
	 * Starts the update of the firmware with the specified file.
	 * 
	 * @throws JposException
	 */
	 
	public void updateFirmware( final String fileName ) throws JposException
	{
		updateFirmwareTelium(fileName);
	}

	
	
	

	/**
	 * <FutureUseUPOSMethod>
	 * 
	 * Property which specifies that the Device Driver has
	 * the capability to report statistical information.
	 *
	 * @return boolean
	 */
	public boolean getCapStatisticsReporting() throws JposException {
		return false;
	}
	
	/**
	 * <FutureUseUPOSMethod>
	 * 
	 * Property which specifies that the Device Driver
	 * supports the capability to update the statistical values.
	 *
	 * @return boolean
	 */
	public boolean getCapUpdateStatistics() throws JposException {
		return false;
	}
	
	
	/**
	 * <FutureUseUPOSMethod>
	 * 
	 * Resets the specified statistics.
	 *
	 * @param statistics The names of the statistics to be reset, separated by
	 * commas (","). Retrieve all statistics by omitting this parameter.
	 * The names cannot include commas. To allow future expansion,
	 * developers should not use square brackets ("[" or "]") in the names.
	 *  
	 */
	public void resetStatistics(String statistics) throws JposException {}  
	
	/**
	 * <FutureUseUPOSMethod>
	 * 
	 * Returns the specified statistics.
	 *
	 * @param statistics The statistics to retrieve. The names must match
	 * the names returned from a call to retrieveStatistics(Object[])
	 * with no names specified.
	 * If the names specified are not supported, the StatisticsReturned
	 * parameter will contain the same names as the
	 * StatisticsRequested parameter with the string.
	 *   "Not supported"
	 * as each value. If no names or an empty string is specified,
	 * all supported statistics are returned.
	 *  
	 */
	public void retrieveStatistics(String statistics[]) throws JposException {}  	

    /**
	 * <FutureUseUPOSMethod>
	 * 
	 * Updates the specified statistics.
	 *
	 * @param statisticsBuffer The statistics to be updated. The statistics
	 * are contained in a list: Name=Value, or Name[Category]=Value.
	 * The names must match the names returned from a call to
	 * retrieveStatistics(Object[]) with no names specified.
	 *  
	 */
	public void updateStatistics(String statistics) throws JposException {}

	/**
	 * Standard directIO, handled by the Telium implementation.
	 */
	public synchronized void directIO(int command, int[] pData, Object
			pString) throws JposException 
	{
		TeliumDirectIOImpl(command, pData, pString);

	}

	/**
	 * DirectIO returning the result data, handled by directIOTelium.
	 */
	public DirectIOData directIO(int command,final int data, Object buffer)
	throws JposException{
		return directIOTelium(command, data, buffer);
	}

	/**
	 * Get application variables from the terminal
	 * @param variableName - Variable name to get
	 */
	protected  String getAppVars(String variableName) throws JposException
	{
		boolean bThrowException = false;
		byte[] bResponse = null;
		
		UIAMessageMapper uiaResponse;

		s_Logger.debug("retrieve variable :" + variableName);
		byte[] bVariable = variableName.getBytes();
	
		bVariable = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, bVariable);
		
		try
		{
			//For messages larger than 250 bytes, we must send in multiple TLV packets
			if( bVariable.length <= 250 )
			{
				bResponse = __m_MessageHandler.sendRcvMsg( (byte) 0xA2, bVariable, bVariable.length );		
			}
			else
			{
				bResponse = __m_MessageHandler.sendLongMsg((byte) 0xA2, bVariable, bVariable.length );		
			}
			
			uiaResponse = UIAMessageMapper.parseUIAPacket(bResponse);
			
			// Response codes 0xF4 and 0xF6 are rethrown as they are, without asking the device for
			// its last error.
			if(uiaResponse.getResponseCode() == (byte)0xf4)
			{
				s_Logger.error("Security violation. JposException thrown\n");
				throw new JposException(JposConst.JPOS_E_FAILURE, "[" + variableName + "] Variable name not specified");
			}
			else if(uiaResponse.getResponseCode() == (byte)0xf6)
			{
				s_Logger.error("Security violation. JposException thrown\n");
				throw new JposException( JposConst.JPOS_E_FAILURE, "[" + variableName + "] Variable not found.");
			}			
			else if(uiaResponse.getResponseCode() != 0)
			{
				// Only other non-zero codes set the flag, so the catch block below replaces the
				// message with the device's last error when it can get one.
				bThrowException = true;				
				s_Logger.error("Error status from device.  JposException thrown\n");
				throw new JposException(JposConst.JPOS_E_FAILURE, "[" + variableName + "] Variable not found.");
			}
			else
			{
				bResponse = uiaResponse.getData();
				// With status zero but no payload the method ends with null, so callers that parse
				// the result must handle null.
				if (bResponse.length > 0)
				{
					String retString = "";
					byte[] decryptedResponse = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, bResponse);
					if(decryptedResponse.length > 0){
						// The decrypted bytes are turned into a String with the platform default
						// charset.
						retString = new String(decryptedResponse);
					}
					return retString;	
				}
			}							
		}
		catch(JposException e)
		{
			s_Logger.fatal("Could not get variable", e);
			if(bThrowException)
			{				
				s_Logger.fatal("Getting last error from device:");
				String errMsg = "Could not get variable";
			    try {
			        errMsg = __m_MessageHandler.getLastError();
			        s_Logger.fatal(errMsg == null ? "Could not get last error from device" : errMsg);
			    } catch (Exception ex ) {
			        s_Logger.fatal("Could not get last error");
			    }
		        throw new JposException(JposConst.JPOS_E_FAILURE, errMsg);
			} else {
				throw e;
			}
		}
		return null;
	}
	
	/**
	 * Executes a Telium direct IO command and returns its result data.
	 */
	public DirectIOData directIOTelium(int command,final int data, Object buffer) throws JposException 
	{

		if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		if(!getClaimed())
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

		DirectIOData dioData;

		try {
			switch (command)
			{
			    // handled by the base service
			    case 1: 
			    case 3:
                case 22:
                case 145:
                case 161: 
           			// These commands are passed on to the base service without the checks below.
           			dioData = super.directIOTelium(command, data, buffer);
   					break;
           			
				case 0:
				{
					if ( buffer == null ) 
					{
						dioData = new DirectIOData(command, null);
					} 
					else 
					{
						byte[] inBuf, outBuf = null;

						// A byte[] buffer is sent as a complete message; any other object is
						// turned into text and sent with command 0 as the command byte.
						if ( buffer instanceof byte [] ) 
						{
							inBuf = (byte [])buffer;

							outBuf = __m_MessageHandler.sendMyMsg(inBuf, inBuf.length);
						}
						else 
						{ 
							inBuf = String.valueOf(buffer).getBytes();

							outBuf = __m_MessageHandler.sendRcvMsg((byte)command, inBuf, inBuf.length);
						}
						if ( outBuf == null ) 
						{
							throw new JposException( JposConst.JPOS_E_FAILURE,
							"Could not get input data");
						}
						UIAMessageMapper uiaResponse = UIAMessageMapper.parseUIAPacket(outBuf);

						// for telium: check CRC 
						if(IngenicoUtility.calcCRC( outBuf, uiaResponse.getPacketLength()-1 ) != outBuf[uiaResponse.getPacketLength()-1])
						{
							throw new JposException( JposConst.JPOS_E_FAILURE,
									"Invalid CRC");
						}
						dioData = new DirectIOData(command, outBuf);
					}
				}
				break;

				case 2:
				{
					SignatureDataDecoder decoder = new FourByteRawDecoder();
					Point[] pointArray = null;
					
                    try {
                    	byte[] bTrack2 = __m_MessageHandler.sendMyMsg(UIAConst.UIA_MSG_X02, UIAConst.UIA_MSG_X02.length);
                    	
                        int length;
                        if( bTrack2 == null || bTrack2.length < 5 ) 
                        {
        					s_Logger.fatal("Invalid response length");
        					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid response length from device." );
                        }
                        else {
                        	int iBigLong = ((bTrack2[1])&0x00FF);
                        	int iDataOffset = 3;
                        	int iStartOffset = 5;
                        	// a zero length byte means a two byte length follows
                        	if ( iBigLong == 0 && bTrack2.length > 3 )
                        	{
	                        	// A zero first length byte means the real packet length follows as
	                        	// two bytes, low byte first; the status and payload then start two
	                        	// bytes later (offsets 5 and 7 instead of 3 and 5).
	                        	iBigLong = (((bTrack2[3])&0x00FF) << 8) | (bTrack2[2]&0x00FF);
	                        	iDataOffset = 5;
	                        	iStartOffset = 7;
                        	}                   
                        	
							//Verify CRC first...
							int nValue = IngenicoUtility.calcCRC( bTrack2, iBigLong-1 );
							if( nValue != (bTrack2[iBigLong-1]))
							{
								throw new JposException( JposConst.JPOS_E_FAILURE, "Invalid CRC");
							}

                        	// Status 0xFA or 0xF0 ends the request early with no signature points
                        	// rather than an error.
                        	if ( bTrack2[iDataOffset] == (byte)0xFA || bTrack2[iDataOffset] == (byte)0xF0)
                            {
								return new DirectIOData(command, null);
                            }
                            // The data...
                            byte[] bData = new byte[(bTrack2.length-(iStartOffset))];
                            int iBLength = bData.length;
                            // Copying starts at iStartOffset-1 and takes length minus iStartOffset
                            // bytes, so the payload begins one byte before iStartOffset and the
                            // final byte of the packet is left out.
                            System.arraycopy(bTrack2, iStartOffset-1, bData, 0, bData.length);
                            
                        	Vector vBuffers = new Vector();
                            vBuffers.addElement(bData);
                        	
                            // status 0x80 means more data follows
                            while ( bTrack2[iDataOffset] == (byte)0x80 )
							{
                            	bTrack2 = __m_MessageHandler.sendMyMsg( UIAConst.UIA_MSG_X02, UIAConst.UIA_MSG_X02.length);
                            	
                            	if ( bTrack2 == null || bTrack2.length < 5) 
                                {
									s_Logger.fatal("Invalid response length");
                                	throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid response length from device." );
                                }
								iBigLong = ((bTrack2[1])&0x00FF);
								iDataOffset = 3; 
								iStartOffset = 5;
								if ( iBigLong == 0 && bTrack2.length > 3 )
								{
									iBigLong = (((bTrack2[3])&0x00FF) << 8) | (bTrack2[2]&0x00FF);
									iDataOffset = 5;
									iStartOffset = 7;
								}
								
                                //Verify CRC first...
                                if ( IngenicoUtility.calcCRC( bTrack2, iBigLong-1 ) != (bTrack2[iBigLong-1]))
                                {
                                	s_Logger.fatal(IngenicoUtility.getMsgBytes_(bTrack2, bTrack2.length));
                                    throw new JposException( JposConst.JPOS_E_FAILURE, "Invalid CRC");
                                }
                                
                            	bData = new byte[(bTrack2.length-(iStartOffset))];
                                iBLength += bData.length;
                                System.arraycopy(bTrack2, iStartOffset-1, bData, 0, bData.length);
                                vBuffers.addElement(bData);
                        	}	 
                            
                        	// After the last chunk the status must be zero; any other value fails
                        	// the whole retrieval, including the data already collected.
                        	if((bTrack2[iDataOffset] != 0))
              				{
                        		length = 1; // one byte
                        		throw new JposException( JposConst.JPOS_E_FAILURE, "Error retrieving script/signature data" );
              				}
              				
           	              	// All chunks are joined in the order received before decryption, so
           	              	// the decrypt step always sees the complete payload rather than single
           	              	// packets.
           	              	bData = new byte[iBLength];
              	            int iCounter = vBuffers.size();
              				int iCopied = 0;
              				for ( int i=0; i<iCounter; i++ )
              				{
              					byte[] bChunk = (byte[])vBuffers.elementAt(i);
              					System.arraycopy(bChunk, 0, bData, iCopied, bChunk.length);
              					iCopied += bChunk.length;
              				}

              	            // parse the data to generate binary signature data buffer
                            bData = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, bData);
                    		pointArray = decoder.decodeBinarySignatureData( bData, __m_nPlatform );
                    		dioData = new DirectIOData(command, pointArray);
                        }
                    } catch (Exception e) {
                    	s_Logger.fatal("Could not get signature data", e);
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get i6k sig data", e);
                    }					
				}
				break;

				default:
				{
					if ( buffer == null ) 
					{
						dioData = new DirectIOData(command, null);
					} 
					else 
					{
						byte[] inBuf, outBuf = null;

						if ( buffer instanceof byte [] ) 
						{
							inBuf = (byte [])buffer;

							outBuf = __m_MessageHandler.sendMyMsg(inBuf, inBuf.length);
						}
						else 
						{ 
							inBuf = buffer.toString().getBytes();

							outBuf = __m_MessageHandler.sendRcvMsg((byte)command, inBuf, inBuf.length);
						}
						if ( outBuf == null ) 
						{
							throw new JposException( JposConst.JPOS_E_FAILURE,
							"Could not get input data");
						}
						
						UIAMessageMapper uiaResponse = UIAMessageMapper.parseUIAPacket(outBuf);

						// Telium: check CRC 
						if(IngenicoUtility.calcCRC( outBuf, uiaResponse.getPacketLength()-1 ) != outBuf[uiaResponse.getPacketLength()-1])
						{
							throw new JposException( JposConst.JPOS_E_FAILURE,
									"Invalid CRC");
						}
						dioData = new DirectIOData(command, outBuf);
					}
				}
				break;

			}
			
		} catch(JposException e) {
			// Any JposException first asks for the device's last error, then is rethrown
			// unchanged.
			getLastError();
			throw e;
		}

		return dioData;
	}
	
	
	public void checkHealth(final int level) throws JposException {
    	if(!getOpen())
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}

		if(!getClaimed())
		{
			// The message says "still claimed", but the exception is thrown when the device is not
			// claimed.
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is still claimed");
		}

		if(!getDeviceEnabled())
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		
		switch (level)
		{
			case JposConst.JPOS_CH_INTERNAL:
			
				// Every supported level runs the same text display; only the stored health text
				// differs.
				this.displayText("This is the text to display on the Telium 2 to test line display control. ", 0);
				
				vSetHealthText ("Internal Health Check succeeded");
				
				break;
			case JposConst.JPOS_CH_EXTERNAL:
				
				this.displayText("This is the text to display on the Telium 2 to test line display control. ", 0);
				
				vSetHealthText ("External Health Check succeeded");

				break;
			case JposConst.JPOS_CH_INTERACTIVE:
				
				this.displayText("This is the text to display on the Telium 2 to test line display control. ", 0);
				
				vSetHealthText ("Interactive Health Check succeeded");

				break;
			default:
					
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid check value");
		
		}
		return;
	}

}
