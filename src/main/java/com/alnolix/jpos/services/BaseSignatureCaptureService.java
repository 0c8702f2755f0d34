/*
 * Provides the shared JavaPOS SignatureCapture service behaviour on top of BaseJposDeviceService.
 * open fills capability and screen properties by terminal model code, close tears the session down
 * in a fixed order, and reinitialize returns the fields to their closed defaults. Events and data
 * pass through one Vector used as a FIFO: enqueueEvent inserts at the front, dequeueEvent removes
 * from the end, and both adjust DataCount, while error events can move ahead of pending data.
 * baMakeRawDataArray flattens the raw point packets in _m_VectorOfRawPointData into one byte array
 * with the packet headers removed.
 */
package com.alnolix.jpos.services;

import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.sig.decoder.SignatureDataDecoder;

import java.awt.Point;
import java.util.Vector;

import jpos.JposException;
import jpos.SignatureCaptureConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public abstract class BaseSignatureCaptureService extends BaseJposDeviceService
		implements SignatureCaptureConst {

	/* control variables */
	protected boolean _m_bCapDisplay;
	/**
	 * Set true in open only for model code 1000, and reset to false by reinitialize.
	 */
	protected boolean _m_bCapRealTimeData;
	protected boolean _m_bCapUserTerminated;

	// data variables
	protected byte[] _m_RawDatabyteArray;
	protected boolean _m_bRealTimeDataEnabled;
	protected boolean _m_bAutoDisable;
	/**
	 * Index 0 holds the newest entry and the last index holds the next one to be dequeued. Access
	 * is guarded by synchronized methods and by a synchronized block on this Vector, and notifyAll
	 * is sent after each change.
	 */
	protected Vector __m_VectorOfEventsQueue;
	/**
	 * Incremented by enqueueEvent for types 1 and 2, and decremented by dequeueEvent for
	 * DataEvent, String or byte[] items. vEmptyEventQueue and resetDataCount set it to zero.
	 */
	protected int __m_nDataCount;
	protected SignatureDataDecoder _m_SignatureDecoder;
	protected Point[] _m_PointArray;
	/**
	 * Holds byte[] packets whose byte at index 1 is a length that includes six header bytes.
	 * baMakeRawDataArray reads it.
	 */
	protected Vector _m_VectorOfRawPointData;
	protected boolean __m_bIsThreadAlive;
	protected boolean __m_bGotSignature = false; /*
												 * true when signature received
												 * from sig capture
												 */
	protected byte[][] __m_FormDatabyteArrays; /*
											 * buffer for form data received
											 * from sigCap
											 */

	// status variables
	protected Vector<UIAMessageMapper> m_PollDataVector = new Vector<UIAMessageMapper>();

	public boolean is__m_bIsThreadAlive() {
		return __m_bIsThreadAlive;
	}

	@Override
	public void set__m_bIsThreadAlive(boolean isThreadAlive) {
		// Updates the superclass flag as well as this class's field, and this class's field is the
		// one is__m_bIsThreadAlive returns.
		super.set__m_bIsThreadAlive(isThreadAlive);
		__m_bIsThreadAlive = isThreadAlive;
	}

	private static Logger s_Logger = Logger
			.getLogger(BaseSignatureCaptureService.class);

	@Override
	protected void reinitialize() throws JposException {
		// The superclass resets first, then this class zeroes its capabilities, data buffers and
		// queue, and finally sets the state to closed.
		super.reinitialize();

		s_Logger.info("zero out signature properties");
		_m_bCapDisplay = false;
		_m_bCapRealTimeData = false;
		_m_bCapUserTerminated = false;
		s_Logger.info("zero out signature data");
		_m_RawDatabyteArray = null;
		_m_bRealTimeDataEnabled = false;
		_m_bAutoDisable = false;
		// The current queue is cleared and later replaced by a fresh Vector, and the poll vector
		// is replaced as well, so later callers see empty collections.
		__m_VectorOfEventsQueue.clear();
		__m_nDataCount = 0;
		_m_SignatureDecoder = null;
		_m_PointArray = null;
		s_Logger.info("zero out signature data");
		_m_VectorOfRawPointData = null;
		__m_bIsThreadAlive = false;
		__m_bGotSignature = false;
		__m_FormDatabyteArrays = null;
		m_PollDataVector = new Vector<UIAMessageMapper>();
		__m_VectorOfEventsQueue = new Vector();
		// Once the state is closed again, the getters that test for a closed state throw until
		// open runs.
		setState(JPOS_S_CLOSED);
		__m_bIsThreadAlive = false;
		__m_nCapPowerReporting = JPOS_PR_NONE;
		__m_nMaximumX = 0;
		__m_nMaximumY = 0;
	}

	public BaseSignatureCaptureService(String sDeviceServiceLogicalName,
			JposEntry entry) throws JposException {

		super(sDeviceServiceLogicalName, entry);
		// A new instance starts closed with an empty queue and no power reporting, and its model
		// properties stay unset until open.
		__m_VectorOfEventsQueue = new Vector();
		setState(JPOS_S_CLOSED);
		__m_bIsThreadAlive = false;
		__m_nCapPowerReporting = JPOS_PR_NONE;
	}

	@Override
	public synchronized void open(String sLogicalName,
			EventCallbacks eventCallbacks) throws JposException {
		super.open(sLogicalName, eventCallbacks);
		// The switch reads __m_nTerminalModel after the superclass open has run. Each known model
		// code fixes the coordinate range, the rows and columns and the screen mode list, and an
		// unknown code leaves these properties as they were.
		switch (__m_nTerminalModel) {
		case 1000:
			__m_sDeviceServiceDescription = "Ingenico eN-Touch 1000 SignatureCapture JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico eN-Touch 1000";
			__m_sPhysicalDeviceDescription = "Ingenico eN-Touch 1000 SignatureCapture";
			// Only model 1000 reports real-time data capability and has the larger coordinate
			// range of 2317 by 1738.
			_m_bCapRealTimeData = true;
			__m_nDeviceColumns = 40;
			__m_nDeviceRows = 30;
			__m_nMaximumX = 2317;
			__m_nMaximumY = 1738;
			__m_sScreenModeList = "15x40";
			break;
		case 3070:
			__m_nMaximumX = 2048;
			__m_nMaximumY = 1536;
			__m_sScreenModeList = "8x16";
			__m_nDeviceColumns = 16;
			__m_nDeviceRows = 4;
			__m_sDeviceServiceDescription = "Ingenico 3070 SignatureCapture JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 3070";
			__m_sPhysicalDeviceDescription = "Ingenico 3070 SignatureCapture";
			break;
		case 6510:
			__m_nMaximumX = 2048;
			__m_nMaximumY = 1536;
			__m_sScreenModeList = "8x16";
			__m_nDeviceColumns = 16;
			__m_nDeviceRows = 8;
			__m_sDeviceServiceDescription = "Ingenico 6510 SignatureCapture JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6510";
			__m_sPhysicalDeviceDescription = "Ingenico 6510 SignatureCapture";
			break;
		case 6550:
			__m_sDeviceServiceDescription = "Ingenico 6550 SignatureCapture JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6550";
			__m_sPhysicalDeviceDescription = "Ingenico 6550 SignatureCapture";
			__m_nMaximumX = 2048;
			__m_nMaximumY = 1536;
			__m_sScreenModeList = "10x30";
			__m_nDeviceColumns = 30;
			__m_nDeviceRows = 10;
			break;
		case 6580:
			__m_sDeviceServiceDescription = "Ingenico 6580 SignatureCapture JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6580";
			__m_sPhysicalDeviceDescription = "Ingenico 6580 SignatureCapture";
			__m_nMaximumX = 2048;
			__m_nMaximumY = 1536;
			__m_sScreenModeList = "15x40";
			__m_nDeviceColumns = 40;
			__m_nDeviceRows = 15;
			break;
		case 6770:
			__m_sDeviceServiceDescription = "Ingenico 6770 SignatureCapture JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6770";
			__m_sPhysicalDeviceDescription = "Ingenico 6770 SignatureCapture";
			__m_nMaximumX = 2048;
			__m_nMaximumY = 1536;
			__m_sScreenModeList = "15x40";
			__m_nDeviceColumns = 40;
			__m_nDeviceRows = 15;
			break;
		case 6780:
			__m_sDeviceServiceDescription = "Ingenico 6780 SignatureCapture JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6780";
			__m_sPhysicalDeviceDescription = "Ingenico 6780 SignatureCapture";
			__m_nMaximumX = 2048;
			__m_nMaximumY = 1536;
			__m_sScreenModeList = "15x40";
			__m_nDeviceColumns = 40;
			__m_nDeviceRows = 15;
			break;
		default:
			break;
		}

		__m_EventCallbacks = eventCallbacks;
		// These apply to every model, including unknown codes. The empty arrays give callers
		// non-null point and raw data before any signature arrives.
		_m_bCapDisplay = true;
		_m_bCapUserTerminated = true;
		_m_RawDatabyteArray = new byte[0];
		_m_PointArray = new Point[0];

	}

	public synchronized void close() throws JposException {
		// Key exchange ends first, then the device is disabled and released. The open check comes
		// only after these calls, so they run even when JPOS_E_CLAIMED is then thrown.
		KeyExchangeManager.endKeyExchange(__m_JposEntry, this, __m_MessageHandler);

		if (getDeviceEnabled())
			setDeviceEnabled(false);
		if (getClaimed())
			release();

		if (!getOpen())
			throw new JposException(JPOS_E_CLAIMED, "Device is not opened");

		// Deactivation, message handler shutdown and clearing the opened flag all come before
		// reinitialize, which empties the queues and sets the state to closed.
		setTerminalActivated(false);
		__m_MessageHandler.close();
		setOpenedStatus(false);
		_m_bAutoDisable = false;
		reinitialize();

		s_Logger.debug("SignatureCapture closed");
	}

	public synchronized void claim(int nTimeOut) throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLAIMED, "Device is not opened");
		// A second claim without a release fails with JPOS_E_CLAIMED instead of being ignored.
		if (!getClaimed()) {
			setClaimedStatus(true);
			s_Logger.debug("SignatureCapture claimed");
		} else
			throw new JposException(JPOS_E_CLAIMED, "Device already claimed");
	}

	/* AutoDisable property: get/set */
	public boolean getAutoDisable() throws JposException {
		if (!__m_bOpen)
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		return _m_bAutoDisable;
	}

	public void setAutoDisable(boolean bAutoDisable) throws JposException {
		// The getter tests the open flag while the setter tests the state, so each depends on a
		// different field.
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		_m_bAutoDisable = bAutoDisable;
	}

	/*
	 * CapDisplay property: get.
	 */
	public boolean getCapDisplay() throws JposException {
		if (getState() == JPOS_S_CLOSED)
			throw new JposException(1, "Device is not open");
		return _m_bCapDisplay;
	}

	/*
	 * CapUserTerminated property: get.
	 */
	public boolean getCapUserTerminated() throws JposException {
		if (getState() == JPOS_S_CLOSED)
			throw new JposException(1, "Device is not open");
		return _m_bCapUserTerminated;
	}

	/*
	 * checkHealth method. Checks health of internal, external, or interactive
	 * mode.
	 */
	public void checkHealth(int nLevel) throws JposException {
		// Checks run in the order open, claimed, enabled, and the first failing check decides the
		// error code. nLevel is examined only after all three pass.
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		} else if (!getClaimed()) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");

		} else if (!getDeviceEnabled()) {
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");

		} else {
			switch (nLevel) {
			case JPOS_CH_INTERNAL:
				vSetHealthText("Internal Health Check succeeded");
				break;
			case JPOS_CH_EXTERNAL:
				vSetHealthText("External Health Check succeeded");
				break;
			// The interactive level only records a health text and raises no error, and any
			// unknown level throws JPOS_E_ILLEGAL.
			case JPOS_CH_INTERACTIVE:
				vSetHealthText("Interactive Health Check not implemented");
				break;
			default:
				throw new JposException(JPOS_E_ILLEGAL, "Invalid check value");
			}
		}
	}

	/*
	 * Strips unwanted headers off of raw data. It also converts from Vector
	 * of byte arrays to a contiguous byte array.
	 */

	protected byte[] baMakeRawDataArray() throws JposException {

		// The first pass sizes the output by summing, for each packet, the length byte at index 1
		// minus six header bytes.
		int byte_count = 0;
		for (int iVectorIdx = 0; iVectorIdx < _m_VectorOfRawPointData.size(); ++iVectorIdx) {
			byte byteArray[] = (byte[]) _m_VectorOfRawPointData
					.elementAt(iVectorIdx);
			int len = byteArray[1] & 0xff;
			byte_count += len - 6; // header bytes are not counted
		}
		byte byteArray[] = new byte[byte_count];

		byte_count = 0;
		// The second pass appends each packet's payload starting at index 5. For a length byte of
		// 20 it copies 14 bytes, indices 5 to 18, right after the previous packet's bytes.
		for (int iVectorIdx = 0; iVectorIdx < _m_VectorOfRawPointData.size(); ++iVectorIdx) {
			byte targetByteArray[] = (byte[]) _m_VectorOfRawPointData
					.elementAt(iVectorIdx);

			// An index error while copying is logged and rethrown as JPOS_E_FAILURE.
			try {
				int len = (targetByteArray[1] & 0xff) - 6; // -6 to remove extra
															// header data
				for (int iCount = 0; iCount < len; ++iCount) {
					byteArray[byte_count++] = targetByteArray[iCount + 5]; // +5
																			// to
																			// remove
																			// extra
																			// header
																			// data
				}

			} catch (Exception e) {
				s_Logger.fatal("Could not make signature data", e);
				throw new JposException(JPOS_E_FAILURE,
						"Invalid Point Data Read", e);
			}
		} // next iVectorIdx
		return byteArray;

	}

	/**
	 * Returns null when the queue is missing or empty. Otherwise it removes the last element,
	 * which is the oldest item inserted at the front by enqueueEvent.
	 */
	protected synchronized Object dequeueEvent() throws JposException {
		Object nextObject = null;

		if (__m_VectorOfEventsQueue == null) {
			s_Logger.fatal("Signature Capture EventsQueue is not initialized");
			return null;
		}

		synchronized (__m_VectorOfEventsQueue) {
			if (__m_VectorOfEventsQueue.size() > 0) {
				// Dequeue from the end of the queue -- see enqueueEvent()

				nextObject = __m_VectorOfEventsQueue
						.elementAt(__m_VectorOfEventsQueue.size() - 1);
				__m_VectorOfEventsQueue
						.removeElementAt(__m_VectorOfEventsQueue.size() - 1);

				// Only these three kinds of item count as data, so removing any other event leaves
				// DataCount unchanged.
				if (nextObject instanceof DataEvent

				|| nextObject instanceof String
						|| nextObject instanceof byte[]) {
					// data element removed -- decrement DataCount property
					setDataCount(-1);
				}
				s_Logger.debug("deque event: "
						+ (nextObject == null ? "null" : nextObject.hashCode()));

			}
			// Waiters on the queue are woken even when nothing was removed.
			__m_VectorOfEventsQueue.notifyAll();
		}

		return nextObject;
	}

	@Override
	protected synchronized void enqueueEvent(Object event,
			int nTypeOfEventToFire) {
		// The queue is created on first use. event must be non-null, because its hash code is
		// logged before the switch.
		if (__m_VectorOfEventsQueue == null)
			__m_VectorOfEventsQueue = new Vector();

		int iLocation = 0;

		s_Logger.debug("enqueue event " + event.hashCode() + " type: "
				+ nTypeOfEventToFire);
		synchronized (__m_VectorOfEventsQueue) {

			// Types 1 and 2 both insert at index 0 and add one to DataCount. Type 3 affects only
			// placement and state, and any other type is logged but not queued.
			switch (nTypeOfEventToFire) {
			case 1:

				/*
				 * Data is placed at the front of the queue, so it is dequeued
				 * after the elements already queued.
				 */

				__m_VectorOfEventsQueue.insertElementAt(event, 0);
				setDataCount(1);
				break;

			case 2: {
				__m_VectorOfEventsQueue.insertElementAt(event, 0);
				setDataCount(1);
			}

				break;

			case 3: {
				/*
				 * While data is pending, the error goes to the end of the
				 * queue so it is dequeued next. Also switch to error state.
				 */

				iLocation = (__m_nDataCount > 0) ? __m_VectorOfEventsQueue
						.size() : 0;

				// With queue [D2, D1] and DataCount 2, the error goes to index 2, giving [D2, D1,
				// E], so E is dequeued before D1. With DataCount 0 it goes to index 0 and is
				// dequeued after everything already queued.
				__m_VectorOfEventsQueue.insertElementAt(event, iLocation);
				// The state switches to error whichever position the event took.
				setState(JPOS_S_ERROR);

			}
				break;
			default:
				break;
			}

			s_Logger.info("Queue size: " + __m_VectorOfEventsQueue.size());
			__m_VectorOfEventsQueue.notifyAll();

		}
	}

	protected void vEmptyEventQueue() {
		if (__m_VectorOfEventsQueue == null)
			return;

		synchronized (__m_VectorOfEventsQueue) {
			// setSize(0) drops every element, data or not, and DataCount is reset under the same
			// lock.
			__m_VectorOfEventsQueue.setSize(0);
			__m_nDataCount = 0;
			__m_VectorOfEventsQueue.notifyAll();
		}
	}

	protected void resetDataCount() {
		__m_nDataCount = 0;
	}

	protected void setDataCount(int countDirective) {
		// Adds a signed delta: enqueueEvent passes 1 and dequeueEvent passes -1.
		__m_nDataCount = __m_nDataCount + countDirective;
	}

	/*
	 * DataCount property: get.
	 */

	public int getDataCount() throws JposException {
		// Only a closed state is refused, so an open but unclaimed or disabled device still
		// reports the count.
		if (getState() == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		return __m_nDataCount;
	}

	/*
	 * Returns the next queued String data element, or null if there is none.
	 */

	private Object getLastDataEvent() {
		Object obj = null;
		// Scans from the last index, which holds the next item to be dequeued, toward the front
		// and returns the first String found without removing it. Returns null when no String is
		// queued.
		for (int i = __m_VectorOfEventsQueue.size() - 1; i >= 0; --i) {
			if (__m_VectorOfEventsQueue.elementAt(i) instanceof String) {
				return __m_VectorOfEventsQueue.elementAt(i);
			}
		}
		return obj;
	}

}
