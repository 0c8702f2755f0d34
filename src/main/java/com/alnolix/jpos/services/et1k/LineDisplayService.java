/*
 * JavaPOS line display service whose constructor attaches a MessageHandler_Et1k; the text methods
 * send request bytes through it and then check the reply bytes. open first runs the base open,
 * then fixes the description strings and a 40-column by 30-row geometry, and builds the font byte
 * from configuration. clearText, displayText and displayTextAt each refuse to run unless the
 * device is enabled.
 */
package com.alnolix.jpos.services.et1k;

import com.alnolix.api.jpos.services.IngenicoLineDisplayService17;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.MessageHandler_Et1k;
import com.alnolix.jpos.services.BaseLineDisplayService;
import com.alnolix.util.IngenicoUtility;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public class LineDisplayService extends BaseLineDisplayService implements IngenicoLineDisplayService17, Interface5992Const
{

	/**
	 * Sent as the fourth header byte of every displayTextAt request; it is 0 unless the
	 * configuration holds both font and attribute.
	 */
	private byte m_yFont;

	private static Logger s_Logger = Logger.getLogger( LineDisplayService.class );

	public LineDisplayService( String po_sJavaPOSFactoryName, JposEntry jposEntry ) throws JposException
	{
		super( po_sJavaPOSFactoryName, jposEntry );
		__m_MessageHandler = new MessageHandler_Et1k( this, jposEntry );
	}

	public String toString()
	{
		StringBuffer output = new StringBuffer();
		output.append( "\nHash code: " );
		output.append( this.hashCode() );
		output.append( "\nDevice Service Description: " );
		output.append( __m_sDeviceServiceDescription );
		output.append( "\nDevice Service Version: " );
		output.append( __m_nDeviceServiceVersion );
		return output.toString();
	}

	public synchronized void open( String a_sLogicalName, EventCallbacks a_EventCallbacks ) throws JposException
	{
		super.open( a_sLogicalName, a_EventCallbacks );
		__m_sDeviceServiceDescription = "Ingenico eN-Touch 1000 LineDisplay JPOS Service Driver";
		__m_sPhysicalDeviceName = "Ingenico eN-Touch 1000";
		__m_sPhysicalDeviceDescription = "Ingenico eN-Touch 1000 LineDisplay";
		m_yFont = 0;
		// The attribute goes in the high nibble and the font in the low nibble of the byte that
		// displayTextAt sends.
		if ( __m_JposEntry.hasPropertyWithName( "font" ) && __m_JposEntry.hasPropertyWithName( "attribute" ) )
		{
			// Both properties must be Byte values or the cast throws; attribute 2 with font 1
			// gives 0x21.
			m_yFont = (byte) ( ( (Byte) __m_JposEntry.getPropertyValue( "attribute" ) ).byteValue() << 4 |
					( (Byte) __m_JposEntry.getPropertyValue( "font" ) ).byteValue() );
		}
		// displayTextAt checks rows and columns against these device values, not against __m_nRows
		// or __m_nColumns.
		__m_nDeviceColumns = 40;
		__m_nColumns = __m_nDeviceColumns;
		__m_nDeviceRows = 30;
		__m_nRows = __m_nDeviceRows;
		__m_nMaximumX = 320;
		__m_nMaximumY = 240;
		__m_sScreenModeList = "15x40";
		setOpenedStatus( true );
		if ( s_Logger.isDebugEnabled() )
			s_Logger.debug( this.toString() );
	}

	/**
	 * Only windows 0 and 1 pass; the device must be open but need not be claimed or enabled.
	 */
	public void setCurrentWindow( int po_nWindow ) throws JposException
	{
		if ( !getOpen() )
			throw new JposException( JposConst.JPOS_E_CLOSED, "Device is not opened" );
		if ( po_nWindow > 1 )
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "Invalid window" );
		if ( po_nWindow < 0 )
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "Invalid window" );
		__m_nCurrentWindow = po_nWindow;
	}

	public void clearText() throws JposException
	{
		if ( getDeviceEnabled() )
		{
			byte abyRqMsg[] = new byte[] { 5, 4, 49, 48 };

			try
			{
				// The byte at offset 3 of the reply both picks the position checked (its value
				// plus 4) and must itself be 0. With 0 there, the byte at offset 4 must equal 52.
				byte myRspMessage[] = __m_MessageHandler.sendMyMsg( abyRqMsg, 4 );
				if ( myRspMessage[ ( myRspMessage[ 3 ] & 0xFF ) + 4 ] != 52 )
				{
					throw new JposException( JposConst.JPOS_E_FAILURE, "Invalid CRC" );
				}
				else if ( myRspMessage[ 3 ] != 0 )
				{
					throw new JposException( JposConst.JPOS_E_FAILURE, "[" + myRspMessage[ 3 ] + "] Could not clear display" );
				}

			}
			catch ( Throwable e )
			{
				throw e;
			}
		}
		else
		{
			throw new JposException( JposConst.JPOS_E_DISABLED, "Device is not enabled" );
		}

	}

	public void displayText( String po_sData, int po_nAttribute ) throws JposException
	{

		if ( !getDeviceEnabled() )
			throw new JposException( JposConst.JPOS_E_DISABLED, "Device is not enabled" );
		
		// Only attribute 0 is accepted; any other value is rejected before anything is sent.
		if ( po_nAttribute != 0 )
		{
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "Invalid text blink attribute" );
		}
		
		byte abyRqMsg[] = IngenicoUtility.getCp850Bytes( po_sData );
		try
		{
			byte[] response = __m_MessageHandler.sendRcvMsg( (byte) 50, abyRqMsg, abyRqMsg.length );
			// A status byte at offset 3 of either 0 or 69 counts as success. Exceptions other than
			// JposException are wrapped as JPOS_E_FAILURE with the cause kept.
			if ( response[ 3 ] != 0 & response[ 3 ] != 69 )
			{
				throw new JposException( JposConst.JPOS_E_FAILURE, "Could not display text" );
			}
		}
		catch ( JposException jpose )
		{
			// not logging
			throw jpose;
		}
		catch ( Exception e )
		{
			throw new JposException( JposConst.JPOS_E_FAILURE, "Could not display text", e );
		}
	}

	public void displayTextAt( int row, int column, String po_sData, int po_nAttribute ) throws JposException
	{
		if ( !getDeviceEnabled() )
			throw new JposException( JposConst.JPOS_E_DISABLED, "Device is not enabled" );
		if ( row >= __m_nDeviceRows )
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "Row outside of range" );
		if ( column >= __m_nDeviceColumns )
			throw new JposException( JposConst.JPOS_E_ILLEGAL, "Column outside of range" );
		// Text is cut to the columns left on the row, counted in chars before encoding; column 35
		// with 10 chars keeps 5.
		if ( po_sData.length() + column > __m_nDeviceColumns )
			po_sData = po_sData.substring( 0, __m_nDeviceColumns - column );
		byte abyData[] = IngenicoUtility.getCp850Bytes( po_sData );
		// header: text length, row, column, font
		byte[] abyRqMsg2 = new byte[] { ( byte ) ( abyData.length ), ( byte ) row, ( byte ) column, m_yFont };
		// The request is the 4-byte header followed by the encoded text, and its length byte holds
		// the encoded length cast to byte.
		byte acData[] = new byte[ abyData.length + abyRqMsg2.length ];
		System.arraycopy( abyRqMsg2, 0, acData, 0, abyRqMsg2.length );
		System.arraycopy( abyData, 0, acData, abyRqMsg2.length, abyData.length );
		try
		{
			byte myRspMessage[] = __m_MessageHandler.sendRcvMsg( (byte) 52, acData, acData.length );
			// Same reply check as clearText, but the byte at offset (status + 4) must be 49; the
			// failure message shows the byte at offset 2.
			if ( myRspMessage[ ( myRspMessage[ 3 ] & 0xFF ) + 4 ] != 49 )
			{
				throw new JposException( JposConst.JPOS_E_FAILURE, "Invalid CRC" );
			}
			else if ( myRspMessage[ 3 ] != 0 )
			{
				throw new JposException( JposConst.JPOS_E_FAILURE, new StringBuilder().append( "[" ).append( myRspMessage[ 2 ] )
						.append( "] " ).append( "Display text failed" ).toString() );
			}
			return;
		}
		catch ( JposException jpose )
		{
			// not logging
			throw jpose;
		}
		catch ( Exception e )
		{
			throw new JposException( JposConst.JPOS_E_FAILURE, "Could not display text at", e );
		}
	}

	@Override
	public void createWindow( int viewPortRow, int viewPortColumn, int viewPortHeight, int viewPortWidth, int windowHeight,
			int windowWidth ) throws JposException
	{
	}

	@Override
	public void destroyWindow() throws JposException
	{
	}

	@Override
	public void refreshWindow( int window ) throws JposException
	{
	}
}
