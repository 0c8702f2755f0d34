/*
 * JavaPOS magnetic stripe reader service that hands device traffic to a MessageHandler_Et1k and
 * delivers card reads through two threads running the same run loop. open starts both threads.
 * setDeviceEnabled(true) starts the reader and sets _m_nSOState to 2, which lets the IO thread
 * wait for card data and queue raw data or ErrorEvents. The queue thread dequeues events whenever
 * data events are enabled and not frozen, and fires them. close clears __m_bThreadAlive and the
 * thread fields, which ends both loops, so calls go open, claim, enable, then disable, release,
 * close.
 */
package com.alnolix.jpos.services.et1k;

import com.alnolix.api.jpos.services.IngenicoMSRService17;
import com.alnolix.jpos.MessageHandler_Et1k;
import com.alnolix.jpos.services.BaseMSRService;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public class MSRService extends BaseMSRService implements IngenicoMSRService17, Runnable
{
	/**
	 * When true, the queue thread disables the device after taking each event and the IO thread
	 * does not restart the reader; every open resets it to false.
	 */
	private boolean m_bAutodisable1k;

	private static Logger s_Logger = Logger.getLogger( MSRService.class );

	public MSRService( String po_sJavaPOSFactoryName, JposEntry jposEntry ) throws JposException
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
		// rfid wins over cpem: cpem is read only when rfid is absent. Either property must hold an
		// Integer, and only the value 1 sets __m_nRfid to 1.
		__m_nRfid = 0;
		if ( __m_JposEntry.hasPropertyWithName( "rfid" ) )
		{
			int nCPEM = (Integer) __m_JposEntry.getPropertyValue( "rfid" );
			s_Logger.info( "Configuration file has property rfid with value " + nCPEM );
			if ( nCPEM == 1 )
			{
				__m_nRfid = 1;
				s_Logger.info( "Configuration file has property rfid value set to " + __m_nRfid );
			}
		}
		else if ( __m_JposEntry.hasPropertyWithName( "cpem" ) )
		{
			int nCPEM = (Integer) __m_JposEntry.getPropertyValue( "cpem" );
			s_Logger.info( "Configuration file has property cpem with value " + nCPEM );
			if ( nCPEM == 1 )
			{
				__m_nRfid = 1;
				s_Logger.info( "Configuration file has property cpem value set to " + __m_nRfid );
			}
		}
		// 3 sets bits 1 and 2 of the mask that setTracksToRead accepts.
		__m_nTracksToRead = 3;
		if ( s_Logger.isDebugEnabled() )
		{
			s_Logger.debug( __m_sDeviceServiceDescription );
			s_Logger.debug( __m_sPhysicalDeviceName );
			s_Logger.debug( __m_sPhysicalDeviceDescription );
		}
		try
		{
			// The alive flag keeps a reopen from starting a second pair. Both threads run this
			// object's run method, which tells them apart by comparing the current thread with
			// these fields.
			if ( !__m_bThreadAlive )
			{
				__m_bThreadAlive = true;
				__m_QueueThread = new Thread( ( Runnable ) this, "TAG_INGENICO_MSRQueue" );
				__m_QueueThread.start();
				s_Logger.debug( "Start Queue Thread" );
				__m_IOThread = new Thread( ( Runnable ) this, "TAG_INGENICO_MSREvents" );
				__m_IOThread.start();
				s_Logger.debug( "Started IO Thread" );
			}
		}
		catch ( Exception e )
		{
			s_Logger.fatal( "Exception at enabledPINEntry", e );
			throw new JposException( JposConst.JPOS_E_FAILURE, "Could not enable/disable device", e );
		}
		// Ingenico initialize
		m_bAutodisable1k = false;
		setOpenedStatus( true );
		if ( s_Logger.isDebugEnabled() )
			s_Logger.debug( this.toString() );
	}

	// =========================================================================
	public synchronized void close() throws JposException
	{
		// Set current device to disabled if it's enabled
		if ( getDeviceEnabled() )
			setDeviceEnabled( false );
		// Disabling and releasing run before the open check, so an enabled or claimed device is
		// wound down first.
		if ( getClaimed() )
			release();
		// Determine the device's opened status
		if ( !getOpen() )
		{
			throw new JposException( JposConst.JPOS_E_CLAIMED, "Device is not opened" );
		}
		else
		{
			__m_MessageHandler.close();
			// Mark the device as closed
			setOpenedStatus( false );
			s_Logger.debug( "MSR Closed" );
			try
			{
				// Let the queue and IO threads end
				__m_bThreadAlive = false;
				// The threads are not joined; each sees the cleared flag or null field at its next
				// loop test, after finishing its current pass and sleep.
				__m_IOThread = null;
				__m_QueueThread = null;
			}
			catch ( Exception e )
			{
				s_Logger.fatal( "Exception at endEFTTransaction", e );
				throw new JposException( JposConst.JPOS_E_FAILURE, "Could not enable/disable device", e );
			}
			_m_nSOState = 1;
		}
	}

	public synchronized void release() throws JposException
	{
		// Determine the device's opened status
		if ( !getOpen() )
		{
			throw new JposException( JposConst.JPOS_E_CLOSED, "Device is not opened" );
		}
		else
		{
			// Determine the device's claimed status
			if ( !getClaimed() )
			{
				throw new JposException( JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed" );
			}
			else
			{
				// Set current device to disabled if it's enabled
				if ( getDeviceEnabled() )
				{
					setDeviceEnabled( false );
				}
				vEmptyEventQueue();
				setClaimedStatus( false );
				if ( s_Logger.isInfoEnabled() )
				{
					s_Logger.info( "MSR released" );
					s_Logger.info( "Thread count: " + Thread.activeCount() );
					s_Logger.info( this.toString() );
				}
			}
		}
	}

	public boolean getAutoDisable() throws JposException
	{
		if ( !__m_bOpen )
			throw new JposException( JposConst.JPOS_E_FAILURE, "Device is not opened" );
		return m_bAutodisable1k;
	}

	public void setAutoDisable( boolean bAutoDisable ) throws JposException
	{

		if ( __m_nState == JposConst.JPOS_S_CLOSED )
			throw new JposException( JposConst.JPOS_E_FAILURE, "Device is not opened" );
		m_bAutodisable1k = bAutoDisable;
	}

	public void run()
	{
		Thread thread = Thread.currentThread();

		// Each pass serves only the branch matching the current thread; clearing the flag or the
		// thread fields ends the loop.
		while ( __m_bThreadAlive && ( thread == __m_QueueThread || thread == __m_IOThread ) )
		{
			if ( thread == __m_QueueThread )
			{
				try
				{
					if ( getDataEventEnabled() && !getFreezeEvents() )
					{
						Object event = dequeueEvent();
						if ( event != null )
						{
							// Data events are switched off before firing, so DataEventEnabled must
							// be set again before the next event is taken.
							setDataEventEnabled( false );
							if ( getAutoDisable() )
							{
								s_Logger.debug( "AutoDisable set to true" );
								setDeviceEnabled( false );
							}
							if ( event instanceof String )
							{
								vMakeTrackData( ( String ) event );
								if ( __m_bParseDecodeData )
								{
									vParseTrack1( __m_Track1DatabyteArray );
									vParseTrack2( __m_Track2DatabyteArray );
								}
								// Packs the track lengths as track3 << 16 | track2 << 8 | track1;
								// lengths 0, 37 and 76 give 9548. A positive __m_nStatus replaces
								// this value and is reset to 0 after firing.
								int nStatus = ( __m_nTrack3Length << 16 | __m_nTrack2Length << 8 | __m_nTrack1Length );
								if ( __m_nStatus > 0 )
									nStatus = __m_nStatus;
								s_Logger.debug( __m_nStatus == 0 ? "Firing DataEvent: Mag stripe card data"
										: "Firing DataEvent: RFID card data" );
								__m_EventCallbacks.fireDataEvent( new DataEvent( __m_EventCallbacks.getEventSource(), nStatus ) );
								__m_nStatus = 0;
							}
							else if ( event instanceof byte[] )
							{
								s_Logger.debug( "Firing a directIO event" );
								// The counter rises before each DirectIOEvent and becomes that
								// event's number.
								__m_nDirectIOCount = __m_nDirectIOCount + 1;
								__m_EventCallbacks.fireDirectIOEvent( new DirectIOEvent( __m_EventCallbacks.getEventSource(),
										__m_nDirectIOCount, ( ( byte[] ) event ).length, ( byte[] ) event ) );
							}
							else
							{
								// Then fire Error
								s_Logger.warn( "Firing an error event" );
								__m_EventCallbacks.fireErrorEvent( ( ErrorEvent ) event );
							}
						}
					}
				}
				catch ( JposException je )
				{
					s_Logger.fatal( "Caught JposException in Queue Thread ", je );

				}
			}
			else if ( thread == __m_IOThread && _m_nSOState == 2 )
			{
				try
				{
					// Polls only while _m_nSOState is 2. A read queues __m_sRawData and, unless
					// auto disable is on, restarts the reader for the next card.
					if ( bWaitOnCardData() )
					{
						s_Logger.debug( "Enqueue MSR Event" );
						vEnqueueEvent( __m_sRawData, false );
						if ( !getAutoDisable() )
							vStartReader();
					}
				}
				catch ( JposException je )
				{
					s_Logger.fatal( "Caught JposException in IO Thread", je );
					// Track data are reset first; which event follows depends on
					// __m_nErrorReportingType and on whether any entry of __m_TrackErrsbyteArray
					// is positive.
					initializeTrackData();
					if ( __m_nErrorReportingType == 0 && ( // try to decode
					__m_TrackErrsbyteArray[ 0 ] > 0 || __m_TrackErrsbyteArray[ 1 ] > 0 || __m_TrackErrsbyteArray[ 2 ] > 0 ) )
					{

						int nErrorType = iReportTrackErr( __m_TrackErrsbyteArray, -1 );
						// Mode 0 reports the first failing track: a track code gives error 114
						// with that code, and JPOS_E_FAILURE gives 111 with 0. The locus is 3 when
						// __m_nDataCount is positive, else 2, and the same test goes to
						// vEnqueueEvent.
						vEnqueueEvent( new ErrorEvent( __m_EventCallbacks.getEventSource(), ( nErrorType != JposConst.JPOS_E_FAILURE ) ? 114

						: 111, nErrorType == JposConst.JPOS_E_FAILURE ? 0 : nErrorType, __m_nDataCount > 0 ? 3 : 2, 12 ), __m_nDataCount > 0 );

					}
					else if ( __m_nErrorReportingType == 1 &&// try to decode
					( __m_TrackErrsbyteArray[ 0 ] > 0 || __m_TrackErrsbyteArray[ 1 ] > 0 || __m_TrackErrsbyteArray[ 2 ] > 0 ) )
					{
						// Mode 1 packs one code per entry into its own byte, third entry high and
						// first entry low; an error value 1 in only the first entry gives 201.
						int nErrorType = ( ( byte ) iReportTrackErr( __m_TrackErrsbyteArray, 4 ) & 0xFF ) << 16
								| ( (byte) iReportTrackErr( __m_TrackErrsbyteArray, 2 ) & 0xFF ) << 8
								| ( (byte) iReportTrackErr( __m_TrackErrsbyteArray, 1 ) & 0xFF );
						if ( nErrorType > 0 )
						{
							// With the first entry at least 0 and the second at most 0, the raw
							// data are rebuilt and track 2 is parsed; the reverse case parses
							// track 1. A failed rebuild is only logged.
							if ( ( ( __m_TrackErrsbyteArray[ 0 ] >= 0 ) & ( __m_TrackErrsbyteArray[ 1 ] <= 0 ) ) )
							{
								try
								{
									vMakeTrackData( __m_sRawData );
								}
								catch ( JposException e )
								{
									s_Logger.fatal( "Could not make Track data" );
								}
								if ( __m_bParseDecodeData )
									vParseTrack2( __m_Track2DatabyteArray );

							}
							else if ( ( ( __m_TrackErrsbyteArray[ 1 ] >= 0 ) & ( __m_TrackErrsbyteArray[ 0 ] <= 0 ) ) )
							{
								try
								{
									vMakeTrackData( __m_sRawData );
								}
								catch ( JposException e )
								{
									s_Logger.fatal( "Could not make Track data" );
								}
								if ( __m_bParseDecodeData )
									vParseTrack1( __m_Track1DatabyteArray );
							}

							// nErrorType is positive here, so the error code is 114 with the
							// packed value as the extended code.
							vEnqueueEvent( new ErrorEvent( __m_EventCallbacks.getEventSource(), ( nErrorType > 0 ) ? 114
									: JposConst.JPOS_E_FAILURE, nErrorType, __m_nDataCount > 0 ? 3 : 2, 12 ), __m_nDataCount > 0 );

						}
					}
					else
					{
						// Reached when no entry is positive, or when the reporting type is neither
						// 0 nor 1; the event is a plain failure with extended code 0.
						vEnqueueEvent( new ErrorEvent( __m_EventCallbacks.getEventSource(), JposConst.JPOS_E_FAILURE, 0,
								__m_nDataCount > 0 ? 3 : 2, 12 ), __m_nDataCount > 0 );
					}

				}
			}
			// Both threads sleep 750 per pass, which bounds the polling rate and how soon a close
			// is noticed.
			Sleep( 750, s_Logger );
		}
	}

	public void setDeviceEnabled( int i ) throws JposException
	{
	}

	// =========================================================================
	public synchronized void setDeviceEnabled( boolean bEnabled ) throws JposException
	{
		// Determine the device's opened status
		if ( !getOpen() )
		{
			throw new JposException( JposConst.JPOS_E_CLOSED, "Device is not opened" );
		}
		else
		{
			// Determine the device's claimed status
			if ( !getClaimed() )
			{
				throw new JposException( JposConst.JPOS_E_NOTCLAIMED, "Device not Claimed" );
			}
			else
			{
				if ( s_Logger.isDebugEnabled() )
				{
					s_Logger.debug( bEnabled ? "Enable MSR" : "Disable MSR" );
					s_Logger.debug( __m_bDisableMsr ? "disableMSR jpos entry set to true" : "disableMSR jpos entry set to false" );
				}
				// A repeat enable returns early, but a repeat disable still runs the disable path;
				// the enabled status is stored only after the reader calls succeed.
				if ( getDeviceEnabled() && bEnabled )
				{
					s_Logger.debug( "MSR device already enabled" );
				}
				else
				{
					try
					{
						if ( bEnabled )
						{
							vStartReader();
							setState( JposConst.JPOS_S_BUSY );
							// State 2 is what lets the IO thread start waiting for card data.
							_m_nSOState = 2;
						}
						else
						{
							_m_nSOState = 1;
							setState( JposConst.JPOS_S_IDLE );
							if ( __m_bDisableMsr )
								disableMSRReader();
						}
					}
					catch ( Exception e )
					{
						s_Logger.fatal( bEnabled ? "Could not enable device" : "Could not disable device", e );
						throw new JposException( JposConst.JPOS_E_FAILURE, "Could not enable/disable device", e );
					}
					setDeviceEnabledStatus( bEnabled );
				}
			}
		}
	}

	// =========================================================================
	public void setTracksToRead( int nTracks ) throws JposException
	{
		if ( !getOpen() )
		{
			throw new JposException( JposConst.JPOS_E_CLOSED, "Device is not opened" );
		}
		else
		{
			// Zero clears the track mask; 1 to 7 (track bits 1, 2 and 4) replace it.
			if ( nTracks == 0 )
			{
				__m_nTracksToRead = 0;
			}
			else if ( nTracks >= 1 && nTracks <= 7 )
			{
				__m_nTracksToRead = nTracks;
			}
			else
			{
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "Tracks out of bounds." );
			}
		}
	}

	/**
	 * Maps the error entries for tracks 1, 2 and 4 (array entries 0 to 2) to codes: 1 to 201, 2 to
	 * 203, 3 to 202, 4 to 204, and any other nonzero value to JPOS_E_FAILURE. With -1 every entry
	 * is checked in order and the first code found is returned. A single track number checks only
	 * its own entry, and an all-zero result or an unknown number gives 0.
	 */
	private int iReportTrackErr( byte[] abyTrackErr, int nTrack )
	{
		if ( nTrack == -1 || nTrack == 1 )
		{
			switch ( abyTrackErr[ 0 ] )
			{
			case 0:
				break;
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
		if ( nTrack == -1 || nTrack == 2 )
		{
			switch ( abyTrackErr[ 1 ] )
			{
			case 0:
				break;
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
		if ( nTrack == -1 || nTrack == 4 )
		{
			switch ( abyTrackErr[ 2 ] )
			{
			case 0:
				break;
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
		return 0;
	}

}
