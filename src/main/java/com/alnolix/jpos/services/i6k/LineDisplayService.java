/*
 * Implements a JavaPOS line display service for several Ingenico terminal models. It drives the
 * terminal screen through a message handler that sends byte packets and checks status bytes in the
 * replies. open sets the screen geometry from the terminal model, downloads the window 0 form and
 * starts key exchange. After that, displayText splits text into window-width lines, buffers them
 * per window and sends each line, while refreshWindow resends a window's form name and then its
 * buffered lines joined by carriage returns. Window 1 is built by createWindow, which rewrites the
 * scrolling elements of its form file and downloads it, and destroyWindow removes it. Window state
 * lives in inherited fields (current window, viewport origin, rows, columns, one line buffer per
 * window) that the window methods read and rewrite; when code MAC is enabled they throw, and
 * displayText sends the raw string instead.
 */
package com.alnolix.jpos.services.i6k;

import com.alnolix.api.jpos.services.IngenicoLineDisplayService17;
import com.alnolix.form.icg.IcgManager;
import com.alnolix.form.icg.ScrollingElement;
import com.alnolix.jpos.MessageHandler_I6k;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.BaseLineDisplayService;
import com.alnolix.jpos.services.KeyExchangeManager;
import com.alnolix.util.IngenicoUtility;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * Implementing UIAConst lets its constants, such as UIA_MSG_X30, be used unqualified in the clear
 * commands below.
 */
public class LineDisplayService extends com.alnolix.jpos.services.BaseLineDisplayService implements com.alnolix.api.jpos.services.IngenicoLineDisplayService17, UIAConst
{

//------------------------------------------------
// private data
//------------------------------------------------
	private byte m_yFont;	

	private static Logger s_Logger = Logger.getLogger( LineDisplayService.class );


	/**
	 * Window numbers accepted by the window methods: 0 is the default full-screen window, 1 is the
	 * optional window that createWindow builds.
	 */
	public static final int WIN0 = 0;
	public static final int WIN1 = 1;
	

//----------------------------------------------------------------
// Constructor
//----------------------------------------------------------------
	public LineDisplayService( String strDeviceName, JposEntry oJposEntry )
		throws JposException
	{
		super( strDeviceName, oJposEntry );
	   // Every message this class sends goes through the handler installed here, so it must be set
	   // before open or any display call.
	   __m_MessageHandler = new MessageHandler_I6k( this, oJposEntry );

	}

//----------------------------------------------------------------
// toString
//----------------------------------------------------------------
	public String toString()
	{
	    // Builds a multi-line summary that open logs at debug level, after the model switch has
	    // filled in the description.
	    StringBuffer sb = new StringBuffer();

	    sb.append( "\nHash code: "  ); sb.append( this.hashCode()  );
	    sb.append( "\nDevice Service Description: "  ); sb.append( __m_sDeviceServiceDescription  );
	    sb.append( "\nDevice Service Version: "  ); sb.append( __m_nDeviceServiceVersion  );
	     
	    return sb.toString();
	 
	}

//----------------------------------------------------------------
// open
//----------------------------------------------------------------
	public synchronized void open( String strLogicalDeviceName, EventCallbacks oJposCallbacks ) 
		throws JposException
	{

		super.open( strLogicalDeviceName, oJposCallbacks );		
		// 0x02 is kept unless both the font and the attribute properties are present; one of them
		// alone changes nothing.
		m_yFont = (byte )0x02;			// initial setting
		
		if ( __m_JposEntry.hasPropertyWithName( "font" ) && __m_JposEntry.hasPropertyWithName( "attribute" ))
		{
			// Both property values must be stored as Byte objects, or the casts throw
			// ClassCastException out of open. Example: attribute 1 and font 2 give (1 << 4) | 2 =
			// 0x12.
			byte byAttrib = (byte )((( Byte) __m_JposEntry.getPropertyValue( "attribute" )).byteValue() << 4);
			byte byFont = ((( Byte) __m_JposEntry.getPropertyValue( "font" )).byteValue());
			m_yFont = (byte )(byAttrib | byFont);
		}

	/*
		Set defaults depending on the terminal model
	*/
		switch( __m_nTerminalModel )
		{
			// Each case sets the pixel size, the screen mode string and the character grid for one
			// model; a model not listed leaves these fields as they were, and the rows and columns
			// copied below then come from those values.
			case 3070:
	
					__m_nMaximumX = 128;			// maximum number of horizontal pixels
					__m_nMaximumY = 64;			// maximum number of vertical pixels

					__m_sScreenModeList = "8x21";
					__m_nDeviceColumns = 21;
					__m_nDeviceRows = 8;
				    __m_sDeviceServiceDescription = "Ingenico 3070 LineDisplay JPOS Service Driver";
				    __m_sPhysicalDeviceName = "Ingenico 3070";
				    __m_sPhysicalDeviceDescription = "Ingenico 3070 LineDisplay";
			break;
			
			case 6510:			
					
					__m_nMaximumX = 168;			// maximum number of horizontal pixels
					__m_nMaximumY = 64;			// maximum number of vertical pixels
					
					__m_sScreenModeList = "8x21";
					__m_nDeviceColumns = 21;
					__m_nDeviceRows = 8;
				    __m_sDeviceServiceDescription = "Ingenico 6510 LineDisplay JPOS Service Driver";
				    __m_sPhysicalDeviceName = "Ingenico 6510";
				    __m_sPhysicalDeviceDescription = "Ingenico 6510 LineDisplay";
		    break;

			case 6550:
					
					__m_nMaximumX = 240;			// maximum number of horizontal pixels
					__m_nMaximumY = 160;			// maximum number of vertical pixels
					
					__m_sScreenModeList = "10x30";
					__m_nDeviceColumns = 30;
					__m_nDeviceRows = 10;
				    __m_sDeviceServiceDescription = "Ingenico 6550 LineDisplay JPOS Service Driver";
				    __m_sPhysicalDeviceName = "Ingenico 6550";
				    __m_sPhysicalDeviceDescription = "Ingenico 6550 LineDisplay";
		    break;

			case 6580:
					
					__m_nMaximumX = 320;			// maximum number of horizontal pixels
					__m_nMaximumY = 234;			// maximum number of vertical pixels
					
					__m_sScreenModeList = "14x40";
					__m_nDeviceColumns = 40;
					__m_nDeviceRows = 14;
				    __m_sDeviceServiceDescription = "Ingenico 6580 LineDisplay JPOS Service Driver";
				    __m_sPhysicalDeviceName = "Ingenico 6580";
				    __m_sPhysicalDeviceDescription = "Ingenico 6580 LineDisplay";
		    break;

			case 6770:
					
					__m_nMaximumX = 320;			// maximum number of horizontal pixels
					__m_nMaximumY = 240;			// maximum number of vertical pixels
					
					__m_sScreenModeList = "15x40";
					__m_nDeviceColumns = 40;
					__m_nDeviceRows = 15;
				    __m_sDeviceServiceDescription = "Ingenico 6770 LineDisplay JPOS Service Driver";
				    __m_sPhysicalDeviceName = "Ingenico 6770";
				    __m_sPhysicalDeviceDescription = "Ingenico 6770 LineDisplay";
		    break;

			case 6780:
					
					__m_nMaximumX = 320;			// maximum number of horizontal pixels
					__m_nMaximumY = 234;			// maximum number of vertical pixels
					
					__m_sScreenModeList = "14x40";
					__m_nDeviceColumns = 40;
					__m_nDeviceRows = 14;
				    __m_sDeviceServiceDescription = "Ingenico 6780 LineDisplay JPOS Service Driver";
				    __m_sPhysicalDeviceName = "Ingenico 6780";
				    __m_sPhysicalDeviceDescription = "Ingenico 6780 LineDisplay";
		    break;

		}
		 // Window 0 spans the whole device, so the active size starts equal to the device grid.
		 __m_nColumns = __m_nDeviceColumns;
		 __m_nRows = __m_nDeviceRows;
		
		try
		{
			// setupWindow(0) needs the ConfigPath and Window0 properties and an existing form
			// file; otherwise it throws, and open fails with JPOS_E_FAILURE.
			if (!(__m_bCodeMacEnabled ))
			{
				__m_bWin1Avail = true;
				setupWindow(0);
			}
		
			if ( __m_JposEntry.hasPropertyWithName( "ConfigPath" ) && __m_JposEntry.hasPropertyWithName( "Window0" ))
			{
	            // Calls the private String overload, which has no enabled check, so the form can
	            // be shown before the device is enabled; it sends the form name, not the file
	            // contents.
	            refreshWindow( (String) __m_JposEntry.getPropertyValue( "Window0" ));
			}
		}
		catch (Exception e)
		{
			throw new JposException( JposConst.JPOS_E_FAILURE, "LineDisplay failed at open - Could not create default window", e );    			
		}

    //
	//	Ensure security is setup
    //
        
        KeyExchangeManager.startKeyExchange (__m_JposEntry, this, __m_MessageHandler);
        
        
		// These steps run only if geometry, form download and key exchange all returned normally.
		_m_nSOState = 1;
		setOpenedStatus(true);
		if (s_Logger.isInfoEnabled())
		{	
			String s = __m_MessageHandler.getLastError();
			if ( s == null ) // this at least guarantees calling getLastError()
				s_Logger.info( "Could not get last error" );
			else
				s_Logger.info( s );
		}
		if (s_Logger.isDebugEnabled())
		{	
			s_Logger.debug( this.toString() );
		}
			
	}

	
//----------------------------------------------------------------
// setCurrentWindow
//----------------------------------------------------------------
public void setCurrentWindow( int nWindow ) throws JposException
{
	// Only 0 and 1 are valid, and all checks come before any field changes, so a rejected number
	// leaves the window state untouched.
	if ( !getOpen() )	throw new JposException( JposConst.JPOS_E_CLOSED, "Device is not opened" );
			
	if ( __m_bCodeMacEnabled )
		throw new JposException( JposConst.JPOS_E_FAILURE, "Feature not available." );
		
	if ( nWindow > WIN1 )
        throw new JposException( JposConst.JPOS_E_ILLEGAL, "Invalid window" );
	
	if ( nWindow < WIN0 )
		throw new JposException( JposConst.JPOS_E_ILLEGAL, "Invalid window" );

    
	try
	{
		if (nWindow == WIN1)
		{
			// Window 1 must have been marked available, by open or by createWindow, before it can
			// be selected.
			if (__m_bWin1Avail == false)
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "Invalid window" );
	
			__m_nCurrentWindow = nWindow;
			
			// Loads the viewport origin and size saved by createWindow into the active fields that
			// displayText and displayText_ use.
			__m_nVpRow = __m_nVp1Row;			// 0..__m_nDeviceRows-1
			__m_nVpCol = __m_nVp1Col;			// 0..__m_nDeviceColumns-1
			
			__m_nRows = __m_nWin1Rows;		// Height of window in characters
			__m_nColumns = __m_nWin1Columns;	// Width of window in characters	
		}
		else if (nWindow == WIN0)
		{
			__m_nCurrentWindow = nWindow;
			
			__m_nVpRow = 0;								// 0..__m_nDeviceRows-1
			__m_nVpCol = 0;								// 0..__m_nDeviceColumns-1
			
			__m_nRows = __m_nDeviceRows;					// Height of window in characters
			__m_nColumns = __m_nDeviceColumns;			// Width of window in characters
		}
		// The public refreshWindow repeats these assignments, redraws the form and buffered lines,
		// and requires the device to be enabled; a disabled device makes this throw
		// JPOS_E_DISABLED after the fields above have already changed.
		refreshWindow(nWindow);

	}
	catch (JposException je)
	{
		// A JposException is rethrown as is so its error code survives; only other exceptions are
		// wrapped.
		throw je;
	}
	catch (Exception e)
	{
		throw new JposException( JposConst.JPOS_E_FAILURE, "Could not set current window", e );    		
	}

} // end setCurrentWindow

//----------------------------------------------------------------
// clearText
//----------------------------------------------------------------
public void clearText(  ) throws JposException
{

	if ( !getDeviceEnabled() )
		throw new JposException( JposConst.JPOS_E_DISABLED, "Device is not enabled" );

	byte[] aReply = null;
	
	try
	{
		// Sends the clear command at most twice. A reply with a bad CRC throws at once, a good
		// reply with status 0 ends the loop, and a good reply with a nonzero status tries once
		// more; two nonzero statuses end the loop without an error.
		for( int i=0; i < 2; i++ )
		{
			aReply = __m_MessageHandler.sendMyMsg( UIA_MSG_X30, UIA_MSG_X30.length );	
			UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket( aReply );	 	
			// The CRC covers every byte before the last one within the packet length the parser
			// reports, and must match that last byte.
			if(  ( IngenicoUtility.calcCRC( aReply, mapper.getPacketLength() - 1 ) == aReply[mapper.getPacketLength() - 1] ))
			{
				if ( aReply[3] == 0x00 )	break;
			}
			else
			{			
				throw new JposException( JposConst.JPOS_E_FAILURE, "Invalid CRC" );
			}
		}
	}
	catch (JposException je)
	{
		getLastError();
		// The original exception is kept as the cause, but the caller sees JPOS_E_FAILURE whatever
		// code it carried.
		throw new JposException( JposConst.JPOS_E_FAILURE, "Could not clear text", je );    					
	}	
    finally
    {
    	// The current window's line buffer is emptied whether or not the clear succeeded, so a
    	// later refreshWindow for that window sends only its form.
    	if ( __m_nCurrentWindow == WIN1) 
    	{
    	 ( __m_Vector1 ) = null;
     	 ( __m_Vector1 ) = new Vector();
    	}
    	else
    	{
    	 ( __m_Vector0 ) = null;
    	 ( __m_Vector0 ) = new Vector();    	
    	}
    }
		
} // end clearText

//----------------------------------------------------------------
// createWindow
//----------------------------------------------------------------
public void createWindow( int nVPRow, int nVPColumn, int nVPHeight,
						  int nVPWidth, int nWinRows, int nWinColumns)
    throws JposException
{

//
// 	Verify that device is functional
//    
	if ( !getDeviceEnabled() )
	{
	    s_Logger.fatal( "LineDisplay not enabled" );
		throw new JposException( JposConst.JPOS_E_DISABLED, "Device is not enabled" );
	}
	
	if ( __m_bCodeMacEnabled )
		throw new JposException( JposConst.JPOS_E_FAILURE, "Feature not available." );

//
// 	Heights and widths must be equal
//    
	if ( nVPHeight != nWinRows )
	{
	    s_Logger.fatal( "Viewport row must equal window height" );
		throw new JposException( JposConst.JPOS_E_ILLEGAL, "Viewport row must equal window height" );
	}
	
	if ( nVPWidth != nWinColumns )
	{
	    s_Logger.fatal( "Viewport columns must equal window width" );
		throw new JposException( JposConst.JPOS_E_ILLEGAL, "Viewport Column must equal window width" );
	}

    // The current window becomes 1 before the size check, so it stays 1 even when the check below
    // throws.
    __m_nCurrentWindow = this.WIN1;
 
//
// 	Viewport dimensions cannot be larger than that of the device
//    
	if ( ( nVPHeight <= __m_nDeviceRows ) && ( nVPWidth <= __m_nDeviceColumns) )
	{
	    s_Logger.debug( "Creating window one" );
		//
		// Setup default viewport
		//
		__m_nVp1Row = nVPRow;
		__m_nVp1Col = nVPColumn;

		__m_nWin1Rows = nWinRows;				// Height of window in characters
		__m_nWin1Columns = nWinColumns;			// Width of window in characters
		//
		// Setup current viewport
		//
		__m_nVpRow = nVPRow;						// 0..__m_nDeviceRows-1
		__m_nVpCol = nVPColumn;					// 0..__m_nDeviceColumns-1

		__m_nRows = nWinRows;				// Height of window in characters
		__m_nColumns = nWinColumns;			// Width of window in characters

        IcgManager ICG = new IcgManager();
        File aFile = null;
		
  		// The path is ConfigPath and Window1 joined after trimming, with no separator added, so
  		// ConfigPath must end with one to point inside a directory.
  		if( __m_JposEntry.hasPropertyWithName( "ConfigPath" ) && __m_JposEntry.hasPropertyWithName( "Window1" ) )
        {
				StringBuffer sb = new StringBuffer();
				sb.append( ((String)__m_JposEntry.getPropertyValue("ConfigPath") ).trim() );
				sb.append(((String) __m_JposEntry.getPropertyValue("Window1")).trim() );
				aFile = new File( sb.toString() );
						         			
  		}

  		if ( ( aFile == null ) || (! aFile.exists() ) )
  		{  			
       		s_Logger.fatal( "Form file does not exist" );
     		throw new JposException( JposConst.JPOS_E_FAILURE, "Form name is not valid" );	    				    			
  		}
  		else
  		{
			ICG.parseICG( aFile );	           
            Vector V = ICG.getParsedICG(); 
        
            // Iterates over a copy because the loop removes from and adds to V; iterating V itself
            // would throw ConcurrentModificationException.
            for (Object o : new Vector(V)) 
            {
                if (o.getClass().getName().endsWith("com.alnolix.form.icg.ScrollingElement"))
                {
                    ScrollingElement SE = (ScrollingElement) o;
                    // Converts character cells to pixels at 8 per column and per viewport row,
                    // with 16 per window row for the height. Example: viewport at row 2, column 5,
                    // window of 4 rows by 10 columns gives X=40, Y=16, CX=80, CY=64.
                    SE.setX (nVPColumn * 8);
                    SE.setY (nVPRow * 8);
                    SE.setCX (nWinColumns * 8);
                    SE.setCY (nWinRows * 16);
                    // Each changed element is re-added at the end, so scrolling elements end up
                    // after all other elements in the form.
                    V.remove (o);
                    V.add (SE);
                }  
            } // for loop

            ICG.updateICG (V);
            // The changed form is written back over the same file before it is downloaded, so
            // later setupWindow(1) calls read the new layout.
            ICG.writeICG (aFile);
	        // setupWindow resets the active rows, columns and viewport origin to the full device
	        // and makes window 1 current; rows and columns are restored next, but __m_nVpRow and
	        // __m_nVpCol stay 0 while __m_nVp1Row and __m_nVp1Col keep the viewport.
	        setupWindow (this.WIN1);       
	        __m_nRows = nWinRows;				// Height of window in characters
	        __m_nColumns = nWinColumns;			// Width of window in characters
	        // Window 1 counts as available only after its form has been written and downloaded.
	        __m_bWin1Avail = true;                 
  		}          
        
	} // if check rows and columns
	else
	{
	    s_Logger.fatal( "Viewport height/width may not be greater than device rows/columns" );	    		
	    throw new JposException( JposConst.JPOS_E_ILLEGAL, "May not create new windows" );
	}
	
} // end createWindow


//----------------------------------------------------------------
// refreshWindow
//----------------------------------------------------------------
public void refreshWindow( int nWindow ) throws JposException
{

//
// 	Verify that device is functional
//    
	if ( !getDeviceEnabled() )
		throw new JposException( JposConst.JPOS_E_DISABLED, "Device is not enabled" );

	if ( __m_bCodeMacEnabled )
		throw new JposException( JposConst.JPOS_E_FAILURE, "Feature not available." );
	
	// bDisplay true means the window's line buffer is empty, so only the form is redrawn and no
	// text message follows.
	boolean bDisplay = false;

	if (nWindow == WIN1)			
	{
	    if ( __m_bWin1Avail == false )
	    { 
	        s_Logger.fatal( "Window one does not exist" );	    		
	        throw new JposException( JposConst.JPOS_E_ILLEGAL, "Invalid window" );
	    }
	   
	    s_Logger.debug( "Refreshing window one" );	    		
	    
		__m_nCurrentWindow = nWindow;
		__m_nVpRow = __m_nVp1Row;				// 0..__m_nDeviceRows-1
		__m_nVpCol = __m_nVp1Col;				// 0..__m_nDeviceColumns-1
	
		__m_nRows = __m_nWin1Rows;				// Height of window in characters
		__m_nColumns = __m_nWin1Columns;		// Width of window in characters

		// Sends the window 1 form name from the Window1 property, then checks the buffer that
		// displayText_ fills for this window.
		refreshWindow((String)__m_JposEntry.getPropertyValue("Window1") );
		
	    if (__m_Vector1.size() == 0)
			bDisplay = true	;
	}
	else if (nWindow == WIN0)
	{
	    s_Logger.debug( "Refreshing _default window" );	    		
	    
		__m_nCurrentWindow = nWindow;
		__m_nVpRow = 0;							// 0..__m_nDeviceRows-1
		__m_nVpCol = 0;							// 0..__m_nDeviceColumns-1
	
		__m_nRows = __m_nDeviceRows;			// Height of window in characters
		__m_nColumns = __m_nDeviceColumns;		// Width of window in characters
		
		refreshWindow( (String)__m_JposEntry.getPropertyValue("Window0") );		

	    s_Logger.debug( "Refreshing default window_" );	    		
		
		s_Logger.debug( "Vector size: " + __m_Vector0.size() );
		
	    if ( __m_Vector0.size() == 0)
			bDisplay = true;
	}

	// A window number other than 0 or 1 skips both branches above, leaves bDisplay false and
	// reaches the default case below, which throws.
	if(bDisplay == false)
	{
	    StringBuffer sb = new StringBuffer();
		
		Enumeration elements;
	
	    switch ( nWindow )
	    {
	        case WIN0:
	        	
		 	    s_Logger.debug( "Refreshing default window" );	    		
 
		        s_Logger.debug( "Vector size: " + __m_Vector0.size() );
				elements = __m_Vector0.elements();
			
		        // Joins the buffered lines with one carriage return between each, dropping a
		        // return already at the end of a line. Example: lines "AB\r" and "CD" become
		        // "AB\rCD". The buffer is not empty here, so the final deleteCharAt has a
		        // character to remove.
		        while ( elements.hasMoreElements() )
				{
					sb.append((String)elements.nextElement());

					//
					// delete trailing carriage return
						if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r')
							sb.deleteCharAt(sb.length() - 1);
					//
					// Add the carriage return
					//
					sb.append("\r");
				}
				//
				//  Delete last carriage return
				//
				sb.deleteCharAt(sb.length() - 1);
	
	 	        s_Logger.debug( "Refreshing default window2" );	    						
                        	
	            // Records which window's text was last joined for sending.
	            __m_nWindowInUse = WIN0;
	        break;
	        
	        case WIN1:
		 	    s_Logger.debug( "Refreshing window one" );	    		
                
	            elements = __m_Vector1.elements();
	
				
		        while ( elements.hasMoreElements() )
				{
					sb.append((String)elements.nextElement());

					// delete trailing carriage return
					if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r')
						sb.deleteCharAt(sb.length() - 1);
					//
					// Add the carriage return
					//
				   sb.append("\r");
				}

				sb.deleteCharAt(sb.length() - 1);	
				
	            __m_nWindowInUse = 1;
	        break;
	        
			default:
                s_Logger.warn( "Invalid window" );	    		
 				throw new JposException( JposConst.JPOS_E_ILLEGAL, "Invalid window" );
	    }

		
        s_Logger.debug( "YYYYY" );	    		
		s_Logger.debug( sb.toString() );	    		
		
		byte[] aReply = null;
		// getBytes uses the platform default charset, whereas displayTextAt encodes with
		// getUniCapt32Bytes.
		byte[] Msg = (new String(sb)).getBytes();  // Convert to bytes

    	s_Logger.debug( Msg.length == 0 ? "Byte array size is 0" : "Byte array size is not zero" );	    		
    	s_Logger.debug( Msg == null ? "Bytes are null" : "byte array is  not null" );	    		
		
		try
		{
			// Reply byte 3 is the status and byte 2 goes into error messages; status 0x45 is
			// reported as truncation before byte 4 is checked against 55, and any other nonzero
			// status then fails.
			aReply = __m_MessageHandler.sendLongMsg( (byte)0x32, Msg, Msg.length );
			if( aReply[3] == ( byte )0x45 )
			{
     			s_Logger.fatal( "Text string truncated -too long" );	    		
 			   throw new JposException( JposConst.JPOS_E_FAILURE, "[" + aReply[2] + "]" + " Text string truncated (too long)" );
			}	
			if ( aReply[4] != 55 )
			{
     			s_Logger.fatal( "Invalid CRC" );	    		
     			throw new JposException( JposConst.JPOS_E_FAILURE, "Invalid CRC" );	    				    			
			}
	        if( aReply[3] != (byte )0x00 )
			{
     			s_Logger.fatal( "Error status returned from device" );	    		
 			   throw new JposException( JposConst.JPOS_E_FAILURE,  "[" + aReply[2] + "]" + " " + "Display text failed" );
			}
		}
		catch (JposException je)
		{
 			s_Logger.fatal( "JposException. Could not refresh window" );	    		
		  throw je;
		}
		catch (Exception e)
		{
 			s_Logger.fatal( "Exception. Could not refresh window" );	    		
		  throw new JposException( JposConst.JPOS_E_FAILURE, "Could not refresh window", e );
		}
	}   // if (!bDisplay)
    
} // end refreshWindow


//----------------------------------------------------------------
// destroyWindow
//----------------------------------------------------------------
public void destroyWindow(  ) throws JposException
{

// 	Verify that device is functional
//    
	if ( !getDeviceEnabled() )
	{
        s_Logger.fatal( "Device is not enabled" );	    		
		throw new JposException( JposConst.JPOS_E_DISABLED, "Device is not enabled" );
	}
	
	if ( __m_bCodeMacEnabled )
		throw new JposException( JposConst.JPOS_E_FAILURE, "Feature not available." );
	
	// Only window 1 can be destroyed; when it is not available the call fails with JPOS_E_ILLEGAL.
	if (__m_bWin1Avail == false)
	{
        s_Logger.fatal( "Window one does not exist" );	    		
		throw new JposException( JposConst.JPOS_E_ILLEGAL, "Cannot destroy default window" );
	}


	// Clears the saved window 1 geometry and returns the active geometry to the full device as
	// window 0.
	__m_nVp1Row = 0;
	__m_nVp1Col = 0;
		
	__m_nWin1Rows = 0;
	__m_nWin1Columns = 0;
	__m_nColumns = __m_nDeviceColumns;
	__m_nRows = __m_nDeviceRows;
	//
	// Set current to default
	//
	__m_nRows = __m_nDeviceRows;			// Height of window in characters
	__m_nCurrentWindow = WIN0;
	__m_nVpRow = 0;
	__m_nVpCol = 0;				// 0..__m_nDeviceColumns-1
	__m_bWin1Avail = false;
	// Drops window 1's buffered lines, so a window created later starts with an empty buffer and
	// its refresh sends only the form.
	__m_Vector1 = new Vector();
	// These two flags are not read anywhere in this class.
	__m_bWin1Destroyed = true;
	__m_bRefreshed = false;
	
	// Redraws window 0's form and any lines buffered for it; this needs the device to still be
	// enabled.
	refreshWindow(WIN0);
    
} // end destroyWindow


//----------------------------------------------------------------
// displayText
//----------------------------------------------------------------
public void displayText( String strData, int nAttribute ) throws JposException
{

//
// First make sure device is enabled
//
	if ( !getDeviceEnabled() )
		throw new JposException( JposConst.JPOS_E_DISABLED, "Device is not enabled" );

	// Only attribute 0 is accepted, and the check runs before either path below.
	if (nAttribute != 0)
	{
	    s_Logger.fatal( "Invalid text blink attribute" );	    		
		throw new JposException( JposConst.JPOS_E_ILLEGAL, "Invalid text blink attribute" );
	}
		

	// With code MAC enabled the whole string goes to the terminal in one message, with no line
	// splitting and no buffering.
	if (__m_bCodeMacEnabled)
	{
		if(nAttribute != 0)
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "Invalid text blink attribute" );
							
		byte[] aReply = null;
		byte[] Msg = strData.getBytes();  // Convert to bytes
		try
	    {
			aReply = __m_MessageHandler.sendRcvMsg( (byte)0x32, Msg, Msg.length );
			if( aReply[3] == ( byte )0xf7 )
			{
     			s_Logger.fatal( "Security exception" );	    		
				throw new JposException( JposConst.JPOS_E_FAILURE,  "[" + aReply[2] + "]" + " " + "Security exception" );
			}
			else 
			{
    			// Statuses 0 and 0x45 are both accepted here; any other status except 0xf7 fails
    			// with a generic message.
    			if(((aReply[3] != 0) & (aReply[3] != 0x45)) == true )
    			{
	    			throw new JposException( JposConst.JPOS_E_FAILURE, "Could not display text" );    					
    			}
			}
	    }
	    catch (JposException je)
	    {
	      throw je;
	    }
	    catch (Exception e)
	    {
	      throw new JposException( JposConst.JPOS_E_FAILURE, "Could not display text", e );    					
	    }
	}
	else
	{
	try
	{

	Vector A = new Vector();

	//
	// Break the display text up into lines.
	//
	boolean bEOF_ = false;
	int i = 0;
	int sI = 0;
	
	// Splits strData at each carriage return, keeping the return on its piece, and cuts any piece
	// longer than __m_nColumns into column-width chunks that each end with a return, plus a
	// remainder. Example with 21 columns and 50 characters without a return: lines of 21, 21 and
	// 8.
	while (bEOF_ == false)
	{
		i = strData.indexOf('\r',sI);
		// A piece ends at the first carriage return at or after sI, and sI then moves past it;
		// when no return remains, the rest of the string is the last piece.
		if (i != -1)
	    {
			StringBuffer sb1 = new StringBuffer(strData.substring(sI, i + 1));	
			s_Logger.debug("Carriage return r present");
			s_Logger.debug(sb1.toString());
				
			int iLen = sb1.length();
			int a = 0;
			
			// The length includes the carriage return, so a 22-character piece at 21 columns
			// becomes 21 characters plus an added return, then the lone return as remainder, which
			// later displays as an empty line.
			if(iLen <= __m_nColumns)
			{
			   A.add(sb1);
			}
			else
			{
		 		boolean bEOL_ = false;
		 		while (bEOL_ == false)
		 		{
					StringBuffer sb2 = new StringBuffer(sb1.substring(a, a + __m_nColumns));
		            s_Logger.debug("insert carriage return" );	    	
		            s_Logger.debug(sb2.toString() );	    	
					
								sb2.append('\r');
					A.add(sb2);
					// Keeps cutting while more than one full width remains after this chunk;
					// otherwise the rest, which may be a full width but is never empty, is added
					// as the last line.
					if (iLen - (a + __m_nColumns) > __m_nColumns)
					{
						a += __m_nColumns;
					}
					else
					{
						a += __m_nColumns;
						StringBuffer sbtemp = new StringBuffer(sb1.substring(a));
                        s_Logger.debug("chop of line");	    	
                        s_Logger.debug(sbtemp.toString() );	    	
						
						A.add(sbtemp);
						bEOL_ = true;
					}
		 		}  // end inner while
			}	// end if the string was bigger that the columns
	    }
	    else
	    {
			StringBuffer sb1 = new StringBuffer(strData.substring(sI));	
            s_Logger.debug("No carrriage returns" );	    
            s_Logger.debug(sb1.toString() );	    
			
			int iLen = sb1.length();
			int a = 0;
			if(iLen <= __m_nColumns)
			{
			   A.add(sb1);
			}
			else
			{
		 		boolean bEOL_ = false;
		 		while (bEOL_ == false)
		 		{
					StringBuffer sb2 = new StringBuffer(sb1.substring( a, a + __m_nColumns));
                    s_Logger.debug("ln 538" );	    
                    s_Logger.debug(sb2.toString() );	    
					sb2.append('\r');
					A.add(sb2);
					if (iLen - (a + __m_nColumns) > __m_nColumns)
					{
						a += __m_nColumns;
					}
					else
					{
						a += __m_nColumns;
						StringBuffer sbtemp = new StringBuffer(sb1.substring(a));
                        s_Logger.debug("ln 548" );	    
                        s_Logger.debug(sbtemp.toString() );	    
						A.add(sbtemp);
						bEOL_ = true;
					}
		 		}  // end inner while
			}  // end else
			// A piece with no carriage return ends the loop; if strData ends with a return, this
			// last piece is empty and becomes an empty line.
			bEOF_ = true;
	    }
		sI = i + 1;
	}
    Enumeration elements = A.elements();

	// Each line loses its trailing return and is sent on its own through displayText_, which also
	// buffers it for the current window.
	while (elements.hasMoreElements())
	{
		StringBuffer sTemp = ((StringBuffer)elements.nextElement());
		if (sTemp.length() > 0 && sTemp.charAt(sTemp.length() - 1) == '\r')
			sTemp.deleteCharAt(sTemp.length() - 1);
		
           displayText_( new String((StringBuffer)sTemp) );

	}
	}
    catch (Exception e)
    {
	    // Every exception, including a JposException from displayText_, is wrapped as
	    // JPOS_E_FAILURE, so the original error code is only in the cause.
	    s_Logger.fatal( "Could not display text", e );
	    throw new JposException( JposConst.JPOS_E_FAILURE, "Could not display text", e );
    }
      
	}

} // end displayText

private void displayText_( String strData ) throws JposException
{
	// Buffers the line for the current window and keeps only the last __m_nRows lines: with 8
	// rows, adding the ninth line drops the oldest. At most one line is dropped per call.
	if ( __m_nCurrentWindow == 0 )
	{
        __m_Vector0.addElement(strData);
       if ( __m_Vector0.size() == ( __m_nRows + 1 ) )
            __m_Vector0.removeElementAt(0);
	}
    else if ( __m_nCurrentWindow == 1 )
	{

    try
    {
	        __m_Vector1.addElement(strData);
	        if ( __m_Vector1.size() == ( __m_nRows + 1 ) )
	            __m_Vector1.removeElementAt(0);
		}
		catch(NegativeArraySizeException e)
		{
			s_Logger.fatal( "Caught Negative array exception", e );   	
		}
	}

    if ( strData == null )
        throw new JposException( JposConst.JPOS_E_FAILURE, "Text string is null" );
   
	// An empty line is kept in the buffer but not sent.
	if( strData.length() == 0 )
	{
   			s_Logger.debug( "Data string length is zero" );	
	}
	else
	{
            s_Logger.debug( "ln 601 string: " + strData );
        
            // The text is copied into a fresh array of the same length and sent as message type
            // 0x32, the same type refreshWindow uses for the joined buffer.
            byte[] aTemp = strData.getBytes();
            int iLength = aTemp.length;   
            s_Logger.debug( "Length = " + iLength );
            byte[] aBytes = new byte[iLength];
            System.arraycopy( aTemp, 0, aBytes, 0, iLength );
            
            byte[] aReply;
            
			try
		    {
				aReply = __m_MessageHandler.sendLongMsg( (byte)0x32, aBytes, aBytes.length );
				// Reply checks match refreshWindow: 0x45 in byte 3 means truncation, byte 4 must
				// equal 55, and any other nonzero status fails.
				if( aReply[3] == ( byte )0x45 )
				{  			   
	   			   throw new JposException( JposConst.JPOS_E_FAILURE, "[" + aReply[2] + "]" + " Text string truncated (too long)" );
				}
				else if ( aReply[4] != 55 )
				{
	     			throw new JposException( JposConst.JPOS_E_FAILURE, "Invalid CRC" );		    			
				}
				else if( aReply[3] == ( byte )0x45 )
				{	    		
	 			  throw new JposException( JposConst.JPOS_E_FAILURE, "[" + aReply[2] + "]" + " Text string truncated (too long)" );			    
				}
		        else if( aReply[3] != ( byte )0x00 )
				{
	    			throw new JposException( JposConst.JPOS_E_FAILURE, "[" + aReply[2] + "]" + " " + "Display text failed" );					
				}
		     }
		    catch (JposException je)
		    {
	     			s_Logger.fatal( "JposException while displaying text" );	    		
   			  throw je;
		    }
	}

} // end displayText_


//----------------------------------------------------------------
// displayTextAt
//----------------------------------------------------------------
public void displayTextAt( int nRow, int nColumn, String strData, int nAttribute ) throws JposException
{
// First make sure device is enabled
	if ( !getDeviceEnabled() )
		throw new JposException( JposConst.JPOS_E_DISABLED, "Device is not enabled" );
	
	// Row and column are checked against the device grid, not the active window, so text can be
	// placed outside window 1's viewport.
	if ( nRow >= __m_nDeviceRows )
		throw new JposException( JposConst.JPOS_E_ILLEGAL, "Row outside of range" );
	
	if ( nColumn >= __m_nDeviceColumns )
		throw new JposException( JposConst.JPOS_E_ILLEGAL, "Column outside of range" );

	// Text running past the right edge is cut to fit. Example: 21 columns, column 15 and 10
	// characters keep the first 6.
	if ( (nColumn + strData.length()) > __m_nDeviceColumns )
	{
		strData = strData.substring( 0, __m_nDeviceColumns - nColumn);
	}

	byte[] aTemp = IngenicoUtility.getUniCapt32Bytes( strData );

	// the size of the buffer to send will be 
	//			4 (header) + length of string
	byte[] aBytes = new byte[4 + aTemp.length];
	// Packet layout is text length, row, column, font byte, then the encoded text. Example: if
	// encoding yields 3 bytes, row 1 and column 4 with the default font give 03 01 04 02 followed
	// by those bytes.
	aBytes[0] = (byte )( aBytes.length - 4 );	// body length, subtract header
	aBytes[1] = (byte )nRow;					// y position
	aBytes[2] = (byte )nColumn;					// x position
	aBytes[3] = m_yFont;						// font and attribute
	System.arraycopy( aTemp, 0, aBytes, 4, aTemp.length );
	
	byte aRspBytes[] = null;
	
	try
    {
	    // Message type 0x34 places text directly and does not touch the line buffers, so a later
	    // refreshWindow does not redraw it.
	    aRspBytes = __m_MessageHandler.sendRcvMsg( (byte)0x34, aBytes, aBytes.length );
		// The reply's last byte must equal the CRC of all bytes before it; status 0xf7 in byte 3
		// is reported as a security failure, and any other nonzero status as a display failure.
		if ( IngenicoUtility.calcCRC( aRspBytes, aRspBytes.length - 1 ) != aRspBytes[aRspBytes.length - 1] )  		    	
		    throw new JposException( JposConst.JPOS_E_FAILURE, "Invalid CRC" );
	    if( aRspBytes[3] == ( byte )0xf7 )
		{
			s_Logger.fatal( "Security exception" );
			throw new JposException( JposConst.JPOS_E_FAILURE, "[" + aRspBytes[2] + "]" + " " + "Security exception" );
		}
		else if(aRspBytes[3] != 0)
			throw new JposException(JposConst.JPOS_E_FAILURE, "[" + aRspBytes[2] + "]" + " " + "Display text failed" );               
    }
    catch (JposException je)
    {
      throw je;
    }
    catch (Exception e)
    {
      throw new JposException( JposConst.JPOS_E_FAILURE, "Could not display text at", e );
    }

} // end displayTextAt


//----------------------------------------------------------------
// setupWindow
//----------------------------------------------------------------
   private void setupWindow( int nWindow ) throws JposException
   {
  
       	// Resets the active viewport to the origin and the active size to the full device before
       	// downloading, for either window number.
       	__m_nVpRow = 0;
		__m_nVpCol = 0;
		
		__m_nRows = __m_nDeviceRows;			// Height of window in characters
		__m_nColumns = __m_nDeviceColumns;		// Width of window in characters
       	
		// A window number other than 0 or 1 does only the reset above.
		switch (nWindow)
       {
            case 0:  

  	                File aFile = null;

            		// The form path is ConfigPath and Window0 joined after trimming; a missing
            		// property or a missing file throws before anything is downloaded.
            		if( __m_JposEntry.hasPropertyWithName( "ConfigPath" ) && __m_JposEntry.hasPropertyWithName( "Window0" ) )
                    {
       						StringBuffer sb = new StringBuffer();
       						sb.append( ((String)__m_JposEntry.getPropertyValue("ConfigPath") ).trim() );
       						sb.append( ((String) __m_JposEntry.getPropertyValue("Window0")).trim()    );
       						aFile = new File( sb.toString() );
                        		         			
            		}

            		if ( ( aFile == null ) || (! aFile.exists() ) )
            		{  			
	            		s_Logger.fatal( "Form file does not exist" );	    		
	            		throw new JposException( JposConst.JPOS_E_FAILURE, "Form name is not valid." );	    				    			
            		}
	                else
	                {

                        downloadFile( aFile );
            		}
                    
            break; 
            case 1:

 	                    aFile = null;

            		if( __m_JposEntry.hasPropertyWithName( "ConfigPath" ) && __m_JposEntry.hasPropertyWithName( "Window1" ) )
                    {
       						StringBuffer sb = new StringBuffer();
       						sb.append( ((String)__m_JposEntry.getPropertyValue("ConfigPath") ).trim() );
       						sb.append( ((String) __m_JposEntry.getPropertyValue("Window1")).trim() );
       						aFile = new File( sb.toString() );
                        		         			
            		}

            		if ( ( aFile == null ) || (! aFile.exists() ) )
            		{  			
	            		s_Logger.fatal( "Form file does not exist" );	    		
	            		throw new JposException( JposConst.JPOS_E_FAILURE, "Form name is not valid" );	    				    			
            		}
	                else
	                {
	                        downloadFile( aFile );
         		       // Window 1 becomes current only after its form file was passed to
         		       // downloadFile; window 0's case leaves the current window unchanged.
         		       __m_nCurrentWindow = 1;
            		}
            		        		
            break; 
       }   // switch
   }


//----------------------------------------------------------------
// refreshWindow
//----------------------------------------------------------------
   private void refreshWindow( String inputStr ) throws JposException
   {
		byte[] rBytes;
		int iLength = 0;
		
		// The form name is encoded with the platform default charset; a null name throws
		// NullPointerException here, outside the try, so it is not wrapped.
		byte[] p = inputStr.getBytes();
 		
		try 
		{
			// Packet layout is 0x05, 0x00, total length low byte, total length high byte, 0x92,
			// the name bytes, then a CRC over everything before it. Example: a 6-byte name gives a
			// 12-byte packet with length bytes 0x0C and 0x00, the name at positions 5 to 10 and
			// the CRC at 11.
			rBytes = new byte[ p.length + 6  ];
	   		rBytes[iLength++] = (byte) 0x05;
			rBytes[iLength++] = (byte) 0x00;
			rBytes[iLength++] = (byte) ((p.length + 6) & 0x00FF);
			rBytes[iLength++] = (byte) ((p.length + 6) >> 8);
			rBytes[iLength++] = (byte) 0x92;
	   		System.arraycopy(p, 0, rBytes, iLength, p.length);
			iLength += p.length;
			rBytes[rBytes.length - 1] = IngenicoUtility.calcCRC( rBytes, rBytes.length - 1 );
				
			// The reply is not examined; only an exception from the send makes this method fail.
			__m_MessageHandler.sendMyMsg( rBytes, rBytes.length );

  		}
		catch (Exception e)
		{
			getLastError();
			throw new JposException( JposConst.JPOS_E_FAILURE, "Could not refresh window", e );    					
		}
	
   }  // end refreshWindow

   /**
    * Sends the same clear command as clearText with the same two-try loop, but does not check the
    * enabled state and does not empty any line buffer.
    */
   private void clearWin() throws JposException
{


	byte[] aReply = null;
	
	try
	{
		for( int i=0; i < 2; i++ )
		{
			aReply = __m_MessageHandler.sendMyMsg( UIA_MSG_X30, UIA_MSG_X30.length );	
			UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket( aReply );	 	
			if(  ( IngenicoUtility.calcCRC( aReply, mapper.getPacketLength() - 1 ) == aReply[mapper.getPacketLength() - 1] ))
			{
				if ( aReply[3] == 0x00 )	break;
			}
			else
			{			
				throw new JposException( JposConst.JPOS_E_FAILURE, "Invalid CRC" );
			}
		}
	}
	catch (JposException je)
	{
		getLastError();
		throw new JposException( JposConst.JPOS_E_FAILURE, "Could not clear text", je );    					
	}
		
} // end clearWin



} // LineDisplayService
