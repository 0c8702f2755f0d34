/*
 * Runs a magnetic card reader service on top of a shared base class, sending device commands
 * through a message handler built in the constructor. Opening the service starts two threads that
 * both run the same run() loop and branch on which thread they are. The IO thread waits for card
 * data while the reader is enabled (_m_nSOState == 2) and enqueues raw data or error events. The
 * queue thread takes events off the queue and fires DataEvent, DirectIOEvent or ErrorEvent to the
 * client. The expected order of calls is open, claim, setDeviceEnabled(true), then reads; close
 * stops both loops through __m_bThreadAlive.
 */
package com.alnolix.jpos.services.i6k;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoMSRService17;
import com.alnolix.jpos.MessageHandler_I6k;
import com.alnolix.jpos.services.BaseMSRService;
import com.alnolix.jpos.services.KeyExchangeManager;
import com.alnolix.util.IngenicoUtility;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * The <code>MSRService</code> class is the MSR service implementation
 * for the Ingenico i6000 device group.
 */

public class MSRService extends BaseMSRService implements IngenicoMSRService17, Runnable {

	// /////////////// private members /////////////////////////
	/** Indicator if the reader is disabled after each read */
	private boolean m_bAutoDisable;

	private static Logger s_Logger = Logger.getLogger(MSRService.class);

	// /////////////// public methods ////////////////////
	/**
	 * Constructor
	 */
	public MSRService(String strDeviceName, JposEntry jposEntry)
			throws JposException {
		super(strDeviceName, jposEntry);
		// The handler is assigned after the base constructor has run, so every later device
		// exchange in this class goes through this instance.
		__m_MessageHandler = new MessageHandler_I6k(this, jposEntry);
	}
	@Override
	public String toString() {
		// Gives only the identity hash code, so log lines written on open, close and release can
		// tell service instances apart.
		StringBuffer stbuf = new StringBuffer();
		stbuf.append("\nHash code: ");
		stbuf.append(this.hashCode());
		return stbuf.toString();
	}
	/**
	 * Opens the device.
	 */
	@Override
	public synchronized void open(String logicalName, EventCallbacks eventCb)
			throws JposException {
		// call Open on JPOS BASE CLASS
		super.open(logicalName, eventCb);
		// Note, this value will be overwritten below if the RFID device is
		// present
		__m_nTracksToRead = 7;
		// The rfid property is looked at first, and cpem only when rfid is absent or the
		// application version is 220 or lower. A present rfid with value 0 therefore skips cpem
		// entirely. Each property value is cast to Integer, so a property stored as another type
		// throws ClassCastException here.
		__m_nRfid = 0;
		if (__m_JposEntry.hasPropertyWithName("rfid")
				&& __m_nAppVersion > 220) {
			if (((Integer) __m_JposEntry.getPropertyValue("rfid")).intValue() == 1) {
				s_Logger
						.info("Configuration file has property rfid value set to 1");
				__m_nRfid = 1;
			}
			s_Logger.info("Configuration file has property rfid");
		} else if (__m_JposEntry.hasPropertyWithName("cpem")
				&& __m_nAppVersion > 220) {
			if (((Integer) __m_JposEntry.getPropertyValue("cpem")).intValue() == 1) {
				s_Logger.info("Configuration file has property cpem value set to 1");
				__m_nRfid = 1;
			}
			s_Logger.info("Configuration file has property cpem");
		}
		
		__m_nEmv = 0;
		// EMV needs a newer application version (above 300) than RFID does (above 220).
		if (__m_JposEntry.hasPropertyWithName("emv") && __m_nAppVersion > 300) {
			if (((Integer) __m_JposEntry.getPropertyValue("emv")).intValue() == 1) {
				s_Logger.info("Configuration file has property emv value set to 1");
				__m_nEmv = 1;
			}
			s_Logger.info("Configuration file has property emv");
		}

		s_Logger.info("Thread count: " + Thread.activeCount());
		// Key exchange starts before the service is marked opened and before the worker threads
		// exist.
		KeyExchangeManager.startKeyExchange(__m_JposEntry, this, __m_MessageHandler);
		// State 1 keeps the IO thread from waiting for card data until setDeviceEnabled sets it to
		// 2.
		_m_nSOState = 1;
		setOpenedStatus(true);
		try {
			// The alive flag makes a second open start no extra threads. Both threads get this
			// object as their Runnable, and run() tells them apart by comparing the current thread
			// with these two fields.
			if (!__m_bThreadAlive) {
				__m_bThreadAlive = true;
				__m_QueueThread = new Thread(this, "TAG_INGENICO_MSRQueue");
				__m_QueueThread.start();
				s_Logger.debug("Start Queue Thread");
				__m_IOThread = new Thread(this, "TAG_INGENICO_MSREvents");
				__m_IOThread.start();
				s_Logger.debug("Started IO Thread");
			}
		} catch (Exception ex) {
			s_Logger.fatal("Exception at enabledPINEntry", ex);
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Could not enable/disable device", ex);
		}

		// Auto-disable falls back to false on every open, whatever a client set before.
		m_bAutoDisable = false;

		if (s_Logger.isInfoEnabled()) {
			s_Logger.info(__m_MessageHandler.onGuardEnabled()?"OnGuard enabled":"OnGuard disabled");
			String err = __m_MessageHandler.getLastError();
			s_Logger.info(err==null?"Could not get last error":err);
		}
		
        if (s_Logger.isInfoEnabled()) {
			s_Logger.info("MSR opened");
			s_Logger.info("Thread count: " + Thread.activeCount());
			s_Logger.info(this.toString());
        }
	}

	/**
	 * Close the device, which ensures the device is properly released and
	 * closed
	 */
	@Override
	public synchronized void close() throws JposException {
		// Key exchange ends first. Then the device is disabled and released, so the handler is
		// closed only after readers have been stopped and the queue emptied.
		KeyExchangeManager.endKeyExchange(__m_JposEntry, this, __m_MessageHandler);
		if (getDeviceEnabled()) {
			setDeviceEnabled(false);
		}

		if (getClaimed()) {
			release();
		}

		if (!getOpen()) {
			throw new JposException(102, "Device is not opened");
		}

		// close communications with device
		__m_MessageHandler.close();
		// clean up jpos oriented items
		setOpenedStatus(false);

        s_Logger.debug("MSR Closed");
        
		try {
			// Clearing the flag and the thread fields ends both run() loops at their next
			// condition check, which can be up to one 350 ms sleep later. The threads are not
			// waited on here.
			__m_bThreadAlive = false;
			__m_QueueThread = null;
			__m_IOThread = null;
		} catch (Exception ex) {
			s_Logger.fatal("Exception at endEFTTransaction", ex);
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Could not enable/disable device", ex);
		}

		setState(JposConst.JPOS_S_IDLE);
		_m_nSOState = 1;

		if (s_Logger.isInfoEnabled()) {
			s_Logger.info("MSR closed");
			s_Logger.info("Thread count: " + Thread.activeCount());
			s_Logger.info(this.toString());
        }
	}

	/**
	 * Releases exclusive access to the device
	 */
	public synchronized void release() throws JposException {
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
		}

		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");
		}

		// The readers are disabled before the queue is emptied, so no event from this claim is
		// delivered after release.
		if (getDeviceEnabled()) {
			setDeviceEnabled(false);
		}

		// Events still queued are dropped rather than delivered to a client that no longer holds
		// the claim.
		vEmptyEventQueue();

		setClaimedStatus(false);
		if (s_Logger.isInfoEnabled()) {
			s_Logger.info("MSR released");
			s_Logger.info("Thread count: " + Thread.activeCount());
			s_Logger.info(this.toString());
        }
	}

	// //// AutoDisable Dynamic Properties (Read & Write) //////

	/**
	 * Returns if the reader is automatically disabled after a read
	 */
	public boolean getAutoDisable() throws JposException {
		// The getter tests the open flag, while the setter below tests the state for
		// JPOS_S_CLOSED.
		if (!__m_bOpen) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not opened");
		}
		return m_bAutoDisable;
	}

	/**
	 * Allows the reader to be automatically disabled after a read
	 */
	public void setAutoDisable(boolean bAutoDisable) throws JposException {
		if (__m_nState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not opened");
		}
		m_bAutoDisable = bAutoDisable;
	}

	/**
	 * JPOS Base Obvious. Also part of the internal event queueing mechanism
	 */
	public void run() {
		Thread threadCurrent = Thread.currentThread();
		Object objEvent;

		// Each thread keeps looping only while the alive flag is set and it is still one of the
		// two stored threads. After close nulls those fields, neither comparison can match again.
		while (__m_bThreadAlive
				&& (threadCurrent == __m_QueueThread || threadCurrent == __m_IOThread)) {
			if (threadCurrent == __m_QueueThread) {
				try {
					// When data events are disabled or frozen, events stay queued and nothing is
					// dequeued.
					if (getDataEventEnabled() && !getFreezeEvents()) {
						objEvent = dequeueEvent();
						if (objEvent != null) {
							// disable events until the client enables them again
							s_Logger.info("Setting DataEventEnabled to false");
							// Only one event is delivered for each time the client enables data
							// events, in line with JPOS DataEventEnabled handling.
							setDataEventEnabled(false);
							if (objEvent instanceof String) // objEvent is
							// instanceof a String
							{
								// an EMV card in the slot disables the device
								if (__m_nStatus == 2) {
									// A status of 2 disables the device instead of decoding the
									// raw string as track data, yet a DataEvent is still fired
									// below with the status as its value.
									_m_nSOState = 1;
									setDeviceEnabledStatus(false);
									s_Logger.info("EMV in slot. device disabled.");
								} else {
									vMakeTrackData((String) objEvent);
									if (__m_bParseDecodeData) {
										vParseTrack1(__m_Track1DatabyteArray);
										vParseTrack2(__m_Track2DatabyteArray);
									}
								}
								//convert to JPOS int Data Format. And based on err set JPOS data out status
								int iDataParam = (__m_nTrack3Length << 16) |
												 (__m_nTrack2Length << 8) |
												 __m_nTrack1Length;
								// The packed value holds the track 3 length in bits 16-23, track 2
								// in bits 8-15 and track 1 in bits 0-7. For example, lengths 76,
								// 37 and 0 give (37<<8)|76 = 9548. A non-zero status replaces the
								// packed value completely.
								if( __m_nStatus > 0x00 ) { iDataParam = __m_nStatus; }
								if (s_Logger.isInfoEnabled()) {
									String stringBuilder = 
										(__m_nStatus == 0x00) ?
										"Firing DataEvent: Mag stripe card data" :
										"Firing DataEvent: RFID card data. Status: " + __m_nStatus;
									s_Logger.info(stringBuilder);
			            		}
								__m_EventCallbacks
										.fireDataEvent(new DataEvent(
												__m_EventCallbacks
														.getEventSource(),
												iDataParam));
								// The status is cleared after firing, so the next string event is
								// read as mag stripe data unless the status is set again.
								__m_nStatus = 0;
							} else if (objEvent instanceof byte[])// directIO
							// event
							{
								if (s_Logger.isInfoEnabled()) {
									s_Logger.info("Firing a directIO event");
			            		}
								// The counter goes up before each DirectIOEvent and is passed as
								// its event number, so numbers start at 1 after the first event.
								__m_nDirectIOCount += 1;
								
								__m_EventCallbacks
									.fireDirectIOEvent(
												new DirectIOEvent(
														__m_EventCallbacks
																.getEventSource(),
														__m_nDirectIOCount,
														((byte[]) objEvent).length, objEvent));
							} else // assume errorevent
							{
								// Any queued object that is neither a String nor a byte[] is cast
								// to ErrorEvent.
								s_Logger.warn("Firing an error event");
								__m_EventCallbacks
										.fireErrorEvent(((ErrorEvent) objEvent));
							}
						}
					}
				} catch (JposException jpose) {
					s_Logger.fatal(
							"QUEUE Thread: Could not prepare Jpos Event",
							jpose);
				}
			} else {
				if (threadCurrent == __m_IOThread) {
					// The IO thread blocks on card data only while the reader is enabled.
					// Otherwise, with power notification enabled, it polls the terminal on each
					// pass.
					if (_m_nSOState == 2)
					{
						try {
							if (bWaitOnCardData()) {
								if( s_Logger.isInfoEnabled() ) {
									s_Logger.info("Enqueue MSR Event");
									s_Logger.info(getAutoDisable() ? "AutoDisable:true" : "AutDisable:false");
			            		}
								// The raw string is queued undecoded; decoding happens on the
								// queue thread when the event is delivered.
								vEnqueueEvent(__m_sRawData, false);
								// After a good read the reader is either started again for the
								// next card or, with auto-disable on, the device is disabled.
								if (!getAutoDisable()) {
										vStartReader();
								} else if (getAutoDisable()) {
									setDeviceEnabled(false);
								}
							}
						} catch (JposException jpose) {
							s_Logger.fatal("Caught JposException in MSR IO Thread", jpose);
							
							// Track data is reset before the error event is built, so a failed
							// read leaves no track data from an earlier card.
							initializeTrackData();

							// Reporting type 0 rejects the whole card if any track has an error.
							// iReportTrackErr with -1 returns the code of the first failing track,
							// checking track 1, then 2, then 3. Code 111 (0x6f, unknown) becomes
							// JPOS_E_FAILURE with extended code 0; any other code becomes
							// JPOS_E_EXTENDED carrying that code.
							if ((__m_nErrorReportingType == 0)
									&& ((__m_TrackErrsbyteArray[0] > 0)
											|| (__m_TrackErrsbyteArray[1] > 0) || (__m_TrackErrsbyteArray[2] > 0)))
							{
								s_Logger.info("ErrorReporting by card.  Atleast one of the tracks is not valid.  Card data not accepted.");
					
								// -1 checks all tracks
								int nTempErr = iReportTrackErr(
										__m_TrackErrsbyteArray,
										-1);

								vEnqueueEvent(new ErrorEvent(__m_EventCallbacks
										.getEventSource(),
										(nTempErr == 0x6f ? JposConst.JPOS_E_FAILURE : JposConst.JPOS_E_EXTENDED),
										(nTempErr == 0x6f ? 0 : nTempErr), (__m_nDataCount > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT),
										JposConst.JPOS_ER_CLEAR), (__m_nDataCount > 0));
							} else if ((__m_nErrorReportingType == 1)
									&& ((__m_TrackErrsbyteArray[0] > 0)
											|| (__m_TrackErrsbyteArray[1] > 0) || (__m_TrackErrsbyteArray[2] > 0)))
							{
								s_Logger.info("ErrorReporting by Track.  Accept data if any track is valid.");
						
							
								// Reporting type 1 packs one code per track in the same byte
								// layout as the data event: track 3 in bits 16-23, track 2 in bits
								// 8-15, track 1 in bits 0-7. For example, track 1 error 5 with the
								// other tracks clean gives 201, and track 2 error 1 alone gives
								// 204<<8 = 52224. The byte cast and mask keep each code within 8
								// bits.
								int nErr = (((byte) iReportTrackErr(__m_TrackErrsbyteArray,
										4) & 0xFF) << 16)
										| (((byte) iReportTrackErr(__m_TrackErrsbyteArray,
												2) & 0xFF) << 8)
										| ((byte) iReportTrackErr(__m_TrackErrsbyteArray,
												1) & 0xFF);

								if (nErr > 0)
								{
					
									// decode the data of the card that is ok...
									if ( (__m_TrackErrsbyteArray[0] >= 0)
											& (__m_TrackErrsbyteArray[1] <= 0)) {
										try {
											vMakeTrackData(__m_sRawData);
										} catch (JposException ex) {
											s_Logger.fatal("Could not make TrackData", ex);
										}
										if (__m_bParseDecodeData) {
											s_Logger.debug("ParseDecodeData Track2 data.  Track 1 not valid");
											vParseTrack2(__m_Track2DatabyteArray);
										}
									} else if ( (__m_TrackErrsbyteArray[1] >= 0)
											& (__m_TrackErrsbyteArray[0] <= 0))
									{
										try {
											vMakeTrackData(__m_sRawData);
										} catch (JposException ex) {
											s_Logger.fatal("Could not make TrackData", ex);
										}
										if (__m_bParseDecodeData) {
											s_Logger.debug("ParseDecodeData Track1 data.");
											vParseTrack1(__m_Track1DatabyteArray);
										}
									}
									
									// The error event carries the packed per-track codes. Its
									// locus is INPUT_DATA when data events are still queued, and
									// the second argument tells the queue about the same
									// condition.
									vEnqueueEvent(
											new ErrorEvent(
													__m_EventCallbacks
															.getEventSource(),
													(nErr > 0 ? JposConst.JPOS_E_EXTENDED
															: JposConst.JPOS_E_FAILURE),
													nErr,
													(__m_nDataCount > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT),
													JposConst.JPOS_ER_CLEAR),
															(__m_nDataCount > 0));
								}
							} else {
								if( s_Logger.isInfoEnabled() ) {
									StringBuilder sbuf = new StringBuilder("\nException message: ").
															append(jpose.getMessage());
									sbuf.append("\nErrorLocus: ");
									sbuf.append(__m_nErrorLocus);
									s_Logger.info(sbuf.toString());
								}
								// Failures that are not track errors are queued as a plain
								// JPOS_E_FAILURE, using the error locus held in the field.
								vEnqueueEvent(new ErrorEvent(__m_EventCallbacks
										.getEventSource(), JposConst.JPOS_E_FAILURE, 0,
										__m_nErrorLocus, JposConst.JPOS_ER_CLEAR), (__m_nDataCount > 0));
							}
							//Regardless Restart the reader
							try {
								// The restart or disable runs after every failure as well, so a
								// bad swipe does not leave the reader stopped while auto-disable
								// is off.
								if (!getAutoDisable()) {
										vStartReader();
								} else if (getAutoDisable()) {
									setDeviceEnabled(false);
								}
							} catch (JposException e) {
								s_Logger.fatal("Could not start reader and/or disable reader. ErrorEvent enqueued.", e);
							}
						}
					} else if (PowerNotify() == JposConst.JPOS_PN_ENABLED) {
						executePollTerminal(this);
					}
				}
			}
			try {
				// Both threads sleep 350 ms on every pass, which limits how quickly events are
				// delivered and how often the terminal is polled.
				Thread.sleep(350L);
			} catch (InterruptedException ex) {
				s_Logger.fatal("Caught InterruptedExcpetion in run while sleep", ex);
			}
		}
	}

	
	/**
	 * enables the selected readers of the device for data event
	 */
	public synchronized void setDeviceEnabled(int readers) throws JposException {
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		
        if (s_Logger.isInfoEnabled()) {
            s_Logger.info("MSR.setDeviceEnabled readers: " + readers);
        }

		// The busy state and _m_nSOState 2 are set only after the device accepted the reader
		// selection, so the IO thread starts waiting only for a reader that was actually enabled.
		try {
			vStartReader(readers);
			setState(JposConst.JPOS_S_BUSY);
			_m_nSOState = 2;
		} catch (Exception ex) {
			s_Logger.fatal("Could not enable device", ex);
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Could not enabledevice", ex);
		}
		// The enabled status is set only when the try block finished without an exception.
		setDeviceEnabledStatus(true);
	}

	
	/**
	 * enables/disables the device for data event
	 */
	public synchronized void setDeviceEnabled(boolean bEnable)
			throws JposException {
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

        if (s_Logger.isInfoEnabled()) {
            s_Logger.info(bEnable ? "Enable MSR" : "Disable MSR");
            s_Logger.info(
					(__m_bDisableMsr)?"disableMSR jpos entry set to true":"disableMSR jpos entry set to false");
        }
		// Enabling an already enabled device only logs. Disabling always runs its steps, even when
		// the device is already disabled.
		if (getDeviceEnabled() && bEnable) {
			s_Logger.info("MSR device already enabled");
		}else {
            try {
                if (bEnable) {
                	s_Logger.info("Enable readers");
					vStartReader();
					// The optional EnableMsr file is shown only after the readers started and only
					// if validateFile accepts the name.
					if (__m_JposEntry.hasPropertyWithName("EnableMsr")) {
						String enableMsr = (String) __m_JposEntry.getPropertyValue("EnableMsr");
						if( this.validateFile(enableMsr, true) ) {
							displayFile(enableMsr);
						}
					}
					setState(JposConst.JPOS_S_BUSY);
					_m_nSOState = 2;
                    
                } else {
                	s_Logger.info("Stop polling msr");
					_m_nSOState = 1;
					setState(JposConst.JPOS_S_IDLE);
	                // The device itself is told to disable the reader only when the disableMSR
	                // setting is on and the error locus is not 10. Otherwise only the polling
	                // state changes.
	                if( __m_bDisableMsr & (__m_nErrorLocus != 10) ) {
	                	disableMSRReader();
	                }
                }    
            } catch (JposException jposE) {
                // JposExceptions pass through unchanged; any other exception is wrapped as
                // JPOS_E_FAILURE.
                throw jposE;
            }
            catch (Exception ex) {
            	s_Logger.info("Exception at enable MSR: " + ex.getMessage());
                s_Logger.fatal(bEnable ? "Could not enable device" : "Could not disable device", ex);
                throw new JposException(JposConst.JPOS_E_FAILURE,
                        bEnable ? "Could not enable reader" : "Could not disable reader", ex);
            }
            setDeviceEnabledStatus(bEnable);
        
		}
		
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(getParseDecodeData() ? "ParseDecodeData is true" : "ParseDecodeData is false");
			s_Logger.debug(getDecodeData() ? "DecodeData is true" : "DecodeData is false");
		}
				
		if (s_Logger.isInfoEnabled()) {
			s_Logger.info("Thread count: " + Thread.activeCount());
			s_Logger.info(this.toString());
        }
	}
	
    /**
     * Builds a command frame of fixed size, name length + 6 bytes: address, sequence,
     * little-endian total length, command 0x92, the name bytes, then a CRC. For example, an 8-byte
     * name gives a 14-byte frame with length bytes 0x0E and 0x00, the name at bytes 5-12 and the
     * CRC at byte 13.
     */
    private void displayFile(String filename) throws JposException {
    	//max filename is 8.3 or 8+1+3 = 12
		int nIndex = 0;
        // The name is encoded with the platform default charset, so the byte count can differ from
        // the character count for non-ASCII names.
        byte[] fileArray = filename.getBytes(); 
        if (s_Logger.isInfoEnabled()) {
            s_Logger.info(filename + " File length: " + fileArray.length);
        }
        // A name longer than 12 bytes is rejected before anything is sent.
        if( fileArray.length > 12 ) {
        	s_Logger.fatal("Can not display file. File name must be 8.3");
            throw new JposException(JposConst.JPOS_E_FAILURE, "File name must be 8.3");
        }
		try {
	        byte[] pTxBuffer = new byte[fileArray.length + 6];
			pTxBuffer[nIndex++] = 0x05; // ComAddr
			pTxBuffer[nIndex++] = 0x00; // Sequence number
			// Message length in little endian (LSW MSW)
			pTxBuffer[nIndex++] = (byte)(((fileArray.length + 6) & 0xFF));
			pTxBuffer[nIndex++] = (byte)((fileArray.length + 6) >> 8);
			pTxBuffer[nIndex++] = (byte) 0x92; // Command code
			System.arraycopy(fileArray, 0, pTxBuffer, nIndex, fileArray.length);
			nIndex += fileArray.length;
			
			//calc crc on the buffer minus the pTxBuffer.length - 1 that is reserved for the crc
			pTxBuffer[pTxBuffer.length - 1] = IngenicoUtility.calcCRC(pTxBuffer, pTxBuffer.length - 1);

			// Byte 3 of the reply is the response code, and only 0 counts as success.
			byte[] pResponse = __m_MessageHandler.sendMyMsg(pTxBuffer, pTxBuffer.length);
			// Verify response-code
			if (pResponse[3] != 0x00)// Invalid response code
			{
				s_Logger.fatal("Invalid response code from device");
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid response code from device");
			}
		} catch (Exception e) {
			getLastError();
			s_Logger.fatal("Could not display file", e);
            // Every failure, including the invalid response code thrown above, leaves here wrapped
            // in a new JposException.
            throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display file", e);
		}
	}

	/**
	 * Starts the selected readers of the device
	 */
	private void vStartReader(int readers) throws JposException {
        s_Logger.debug("MSR. selective enabling of readers.");
		byte[] pTxBuffer = null; // there is no data to send to device
		byte byCMD = (byte) 65; // enable readers command
		byte[] pResponse;

        // insert readers and rfidMode parameter to enable selected readers
        byte[] pre_cmd_param = {0,0,0};
        // The selected readers value goes into the third parameter byte; the first two stay zero.
        pre_cmd_param[2] = (byte)readers;
        // The current track selection is remembered as the last setting sent with this enable
        // command.
        __m_nLastTrackSetting = __m_nTracksToRead;
		try {
			pResponse = __m_MessageHandler.sendRcvMsg(byCMD, pre_cmd_param, 3);
			// Verify LENGTH
			int nRespLength = (pResponse[1] & 0xFF);
			byte byCRC = IngenicoUtility.calcCRC(pResponse, nRespLength - 1);
			if (byCRC != pResponse[nRespLength - 1]) { // CRC doesn't match
				s_Logger.warn("CRC check failed while enabling MSR");
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			}

			// Byte 4 of the reply reports which readers the device actually enabled, and this can
			// differ from the requested value.
			__m_nReader = pResponse[4];
            
            if (s_Logger.isInfoEnabled()) {
            	s_Logger.info("Enable readers: " + readers);
            	s_Logger.info("Readers enabled: " + __m_nReader);
            }
		} catch (Exception ex) {
			s_Logger.fatal("Could not start MSR reader " + ex.getMessage(), ex);
			throw new JposException(JposConst.JPOS_E_FAILURE, ex.getMessage(), ex);
		}
		// Verify response-code
		if (pResponse[3] == 0x00 || pResponse[3] == 0x01) {
			// Valid response code
		} else {
			// Any response code other than 0 or 1 fails the enable. The device's last error is
			// fetched only for the log, and a failure to fetch it does not hide the enable
			// failure.
			try {
				s_Logger.fatal("Error response from device. Getting last error");
				String errCode = __m_MessageHandler.getLastError();
				s_Logger.fatal(errCode==null?"Could not get last error":errCode);
            } catch (Exception e) {
            	s_Logger.fatal("Could not get last error", e);
            }
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device failed to enable");
		}
	}

    /**
     * set the tracks to try to read from magnetic card reader
     */
    public void setTracksToRead(int iVal) throws JposException {
		// Zero clears the selection without logging. Any other value is stored exactly as given,
		// with no range check.
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
        // Zero clears the track selection. Any other value replaces the current bits.
        if( iVal == 0 ) {
            this.__m_nTracksToRead = 0;
            return;
        } else {
			if (s_Logger.isInfoEnabled()) {
				s_Logger.info("MSR.setTracksToRead tracksToRead:" + iVal);
			}
        }
        __m_nTracksToRead = iVal;
    }

    /**
     * Maps the device error code of the given track (1, 2, 4, or -1 for all
     * tracks) to a JPOS error code; returns 0 if no error is found.
     */
    private int iReportTrackErr(byte[] a, int track)
	{
		// Tracks are checked in the order 1, 2, 3, and the first non-zero device code returns at
		// once. For example, with codes {0, 3, 0} and track -1, track 1 passes and track 2 returns
		// 203. Track 3 maps device code 2 to 204, while tracks 1 and 2 map it to 203. A code of 0
		// on every selected track returns 0.
		if (track == -1 || track == 1) {
			switch (a[0]) {
			case 0:
				break;
			case 1:
				return 204;

			case 2:
			case 3:
				return 203;

			case 4:
				return 202;

			case 5:
				return 201;
			default:
				return 111;
			}
		}

		if (track == -1 || track == 2) {
			switch (a[1]) {
			case 0:
				break;
			case 1:
				return 204;

			case 2:
			case 3:
				return 203;

			case 4:
				return 202;

			case 5:
				return 201;
			default:
				return 111;
			}
		}

		if (track == -1 || track == 4) {
			switch (a[2]) {
			case 0:
				break;
			case 1:
			case 2:
				return 204;

			case 3:
				return 203;

			case 4:
				return 202;

			case 5:
				return 201;
			default:
				return 111;
			}
		}
		return 0;
	}


    @Override
    public DirectIOData directIO(byte command, byte[] data)
    		throws JposException
    {
    	// Command 0x94 is handled by directIOU32 with its unsigned value (148) and a zero
    	// parameter; every other command goes to the base class.
    	if( command == (byte) 0x94) {
    		 return directIOU32(command & 0xFF, 0, data);
    	}
	    	
    	return super.directIO(command, data);
    }

}
