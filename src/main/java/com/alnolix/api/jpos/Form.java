/*
 * Wraps a JavaPOS device service in a control object that checks state before forwarding each
 * property read, property write and method call to that service. Each call first requires the
 * control to be open. Calls added at service levels 1.5 or 1.7 also require serviceVersion to
 * reach that level. setDeviceService casts the one bound service to each interface level its
 * version reaches, and each forwarding method uses the reference for the level that declares its
 * call. A JposException from the service reaches the caller unchanged; any other exception is
 * wrapped. The inner callbacks object delivers service events to listener vectors, and the add and
 * remove methods change those vectors under the same locks.
 */
package com.alnolix.api.jpos;

import com.alnolix.api.jpos.services.FormService14;
import com.alnolix.api.jpos.services.FormService15;
import com.alnolix.api.jpos.services.FormService16;
import com.alnolix.api.jpos.services.FormService17;

import java.awt.Point;
import java.util.Vector;

import jpos.BaseControl;
import jpos.BaseJposControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Implementing JposConst lets the forwarding methods use the JPOS_E_* error codes unqualified. The
 * bOpen and serviceVersion checks in every method come from state held by BaseJposControl.
 */
public class Form extends BaseJposControl implements FormControl17, JposConst {

	/**
	 * The bound service viewed through the 1.4 interface. It is set when serviceVersion is at
	 * least 1004000, which is JavaPOS's major*1000000 + minor*1000 + build encoding of 1.4.0, and
	 * nulled when a null service is bound.
	 */
	protected FormService14 service14;
	/**
	 * The same service object through the 1.5 interface, set only when serviceVersion is at least
	 * 1005000.
	 */
	protected FormService15 service15;
	/**
	 * The same service object through the 1.6 interface, set only when serviceVersion is at least
	 * 1006000.
	 */
	protected FormService16 service16;
	/**
	 * The same service object through the 1.7 interface, set only when serviceVersion is at least
	 * 1007000. Every method that checks for 1.7.0 reads through this field.
	 */
	protected FormService17 service17;

	/**
	 * The service receives this object through createEventCallbacks and calls its fire methods to
	 * raise events. Each fire method walks the matching listener vector of the outer control.
	 */
	protected class FormCallbacks implements EventCallbacks {
		/**
		 * Events raised through these callbacks name the outer Form as their source, not this
		 * inner object.
		 */
		public BaseControl getEventSource() {
			return Form.this;
		}
		/**
		 * Holds the vector's lock for the whole dispatch, so another thread adding or removing a
		 * data listener waits until every listener has run. Listeners are called in registration
		 * order with the same event object. A listener that throws stops delivery to later
		 * listeners, and the exception goes back to the service.
		 */
		public void fireDataEvent(DataEvent dataEvent) {
			synchronized(dataListeners) {
				for (int i = 0; i < dataListeners.size(); i++)
					((DataListener)
							dataListeners.
							elementAt(i)).
					dataOccurred(dataEvent);
			}
		}
		/**
		 * Same dispatch pattern as data events, over the direct-IO listener vector and its lock.
		 */
		public void fireDirectIOEvent(DirectIOEvent directIOEvent) {
			synchronized(directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++)
					((DirectIOListener)
							directIOListeners.
							elementAt(i)).
					directIOOccurred(directIOEvent);
			}
		}
		/**
		 * Same dispatch pattern, over the error listener vector. Any change a listener makes to
		 * the event object is visible to the listeners after it, because all of them share one
		 * instance.
		 */
		public void fireErrorEvent(ErrorEvent errorEvent) {
			synchronized(errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++)
					((ErrorListener)
							errorListeners.
							elementAt(i)).
					errorOccurred(errorEvent);
			}
		}
		/**
		 * Output-complete events are accepted and dropped, because this control keeps no listener
		 * vector for them.
		 */
		public void fireOutputCompleteEvent(OutputCompleteEvent outputCompleteEvent) {
		}
		/**
		 * Same dispatch pattern, over the status-update listener vector.
		 */
		public void fireStatusUpdateEvent(StatusUpdateEvent statusUpdateEvent) {
			synchronized(statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++)
					((StatusUpdateListener)
							statusUpdateListeners.
							elementAt(i)).
					statusUpdateOccurred(statusUpdateEvent);
			}
		}
	}

	/**
	 * Sets the control's description and its version, 1007000, which decodes as 1*1000000 + 7*1000
	 * + 0, that is 1.7.0. It also creates the four listener vectors here, before any service or
	 * listener exists. The add, remove and fire methods all synchronize on these vectors, so a
	 * null vector would make them throw NullPointerException.
	 */
	public Form() {
		super();
		deviceControlDescription =
			"Ingenico Form Device Control";
		deviceControlVersion =
			1007000;
		dataListeners =
			new Vector();
		directIOListeners =
			new Vector();
		errorListeners =
			new Vector();
		statusUpdateListeners =
			new Vector();
	}
	/**
	 * Level-1.7 property. The open state is checked before the version, so a closed control always
	 * reports JPOS_E_CLOSED whatever service was last bound. A 1.5.0 service (1005000) is rejected
	 * here even though service15 is set.
	 */
	public boolean getCodeMac() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.getCodeMac();
		} catch (JposException jposException) {
			// A JposException from the service is rethrown unchanged, so its error code and
			// extended code reach the caller intact. Only other exceptions fall through to the
			// wrapping below.
			throw jposException;
		} catch (Exception exception) {
			// Any other exception, runtime ones included, becomes JPOS_E_FAILURE with the original
			// kept as the cause. As a result, callers only ever handle JposException.
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 property with the same two gates as getCodeMac; a service below 1007000 gets
	 * JPOS_E_NOSERVICE.
	 */
	public boolean getCodeSign() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.getCodeSign();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Only the open state is checked. The read goes through service14, which is set for any
	 * service at level 1.4 or above.
	 */
	public boolean getCapDisplay() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getCapDisplay();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14 after the open check, with no version gate.
	 */
	public boolean getCapUserTerminated() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getCapUserTerminated();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Returns the service's power-reporting capability as an int code, read through service14
	 * after the open check.
	 */
	public int getCapPowerReporting() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getCapPowerReporting();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}

	/**
	 * Read through service14. This value pairs with setAutoDisable further down, and both go
	 * straight to the service, which holds the value; this control stores nothing.
	 */
	public boolean getAutoDisable() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getAutoDisable();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14. The count is whatever the service reports at the moment of the call.
	 */
	public int getDataCount() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getDataCount();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14; setDataEventEnabled writes the same property through the same
	 * reference.
	 */
	public boolean getDataEventEnabled() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getDataEventEnabled();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14 after the open check. The paired getMaximumY follows the same path.
	 */
	public int getMaximumX() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getMaximumX();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14 after the open check.
	 */
	public int getMaximumY() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getMaximumY();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service15 after only the open check, with no version comparison first.
	 */
	public int getMaximumRows() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service15.getMaximumRows();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service15 after only the open check, like getMaximumRows.
	 */
	public int getMaximumCols() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service15.getMaximumCols();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * No-argument form, read through service14.
	 */
	public Point[] getPointArray() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getPointArray();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Indexed overload; the index is passed to service14 without any range check here, so an
	 * out-of-range value is for the service to reject.
	 */
	public Point[] getPointArray(int index) throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getPointArray(index);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Returns the service's byte array, read through service14.
	 */
	public byte[] getRawData() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getRawData();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14 after the open check.
	 */
	public byte[] getRawSigData() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getRawSigData();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}

	/**
	 * Read through service14 after the open check.
	 */
	public byte[] getRawScriptData() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getRawScriptData();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 property. A 1.4.0 service (1004000 < 1005000) gets JPOS_E_NOSERVICE before
	 * service15 is touched.
	 */
	public String getKeypadPrompt() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1005000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		else try {
			return service15.getKeypadPrompt();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Forwards to service14 with only the open check.
	 */
	public void displayKeypad() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			service14.displayKeypad();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14 after the open check.
	 */
	public String getKeyedData() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getKeyedData();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14 after the open check.
	 */
	public byte[] getSurveyData() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getSurveyData();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14 after the open check.
	 */
	public byte[] getButtonData() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			return service14.getButtonData();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Three-argument form, forwarded through service14. Row, column and text are passed through
	 * without validation.
	 */
	public void displayTextAt(int row, int column, String data) throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			service14.displayTextAt(row, column, data);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * The four-argument overload with an attribute goes to service15. Unlike the three-argument
	 * form above, it needs a service bound at level 1.5 or later, but only the open state is
	 * checked here.
	 */
	public void displayTextAt(int row, int column, String data, int attribute) throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			service15.displayTextAt(row, column, data, attribute);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 property; a service below 1005000 gets JPOS_E_NOSERVICE.
	 */
	public String getPrompt() throws JposException {
		if (serviceVersion < 1005000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		else try {
			return service15.getPrompt();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 setter. The new prompt is held by the service, and getPrompt reads it back through
	 * service15.
	 */
	public void setPrompt(String prompt) throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1005000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		else try {
			service15.setPrompt(prompt);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 property, gated like getPrompt.
	 */
	public String getPromptMAC() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1005000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		else try {
			return service15.getPromptMAC();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 setter, paired with getPromptMAC.
	 */
	public void setPromptMAC(String prompt) throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1005000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		else try {
			service15.setPromptMAC(prompt);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 method, forwarded after the open and version checks.
	 */
	public void clearScreen() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1005000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		else try {
			service15.clearScreen();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 method, forwarded after the open and version checks.
	 */
	public void abort() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1005000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		else try {
			service15.abort();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * No-argument form, forwarded to service15 once the control is open and the service is at
	 * least 1.5.0.
	 */
	public void deleteStoredForms() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1005000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		else try {
			service15.deleteStoredForms();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Indexed overload with the same gates. The index goes to the service unchecked.
	 */
	public void deleteStoredForms(int index) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else if (serviceVersion < 1005000) {
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		} else try {
			service15.deleteStoredForms(index);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 method, forwarded after the open and version checks.
	 */
	public void compressFlashMemory() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1005000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		else try {
			service15.compressFlashMemory();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 setter; the specifier string is passed to the service as given.
	 */
	public void setFormatSpecifier(String specifier) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else if (serviceVersion < 1005000) {
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		} else try {
			service15.setFormatSpecifier(specifier);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 property, paired with setFormatSpecifier.
	 */
	public String getFormatSpecifier() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else if (serviceVersion < 1005000) {
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		} else try {
			return service15.getFormatSpecifier();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 setter, gated like setFormatSpecifier.
	 */
	public void setFormatSpecifierMAC(String specifier) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else if (serviceVersion < 1005000) {
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		} else try {
			service15.setFormatSpecifierMAC(specifier);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 property, paired with setFormatSpecifierMAC.
	 */
	public String getFormatSpecifierMAC() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else if (serviceVersion < 1005000) {
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		} else try {
			return service15.getFormatSpecifierMAC();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Single-argument form, gated at 1.5.0 and forwarded to service15.
	 */
	public void displayDataEntryForm(int formIdx) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else if (serviceVersion < 1005000) {
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		} else try {
			service15.displayDataEntryForm(formIdx);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Overload that also passes an option code, gated and forwarded like the single-argument form.
	 */
	public void displayDataEntryForm(int formIdx, int option) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else if (serviceVersion < 1005000) {
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		} else try {
			service15.displayDataEntryForm(formIdx, option);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Forwarded to service15 with only the open check; the version is not compared first.
	 */
	public void displayText(String s, int context) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service15.displayText(s, context);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}

	/**
	 * One-argument form, forwarded through service14. The two- and three-argument overloads below
	 * need services at 1.7.0 and 1.5.0.
	 */
	public void storeForm(String mForm) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service14.storeForm(mForm);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}

	/**
	 * Level-1.5 method; both ints go to the service unchanged.
	 */
	public void splitLCDScreen(int i, int j) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else if (serviceVersion < 1005000) {
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		} else try {
			service15.splitLCDScreen(i, j);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}

	/**
	 * Setter forwarded through service14. The matching getter below reads through service15 and is
	 * gated at 1.5.0.
	 */
	public void setKeyboardPrompt(String s) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service14.setKeyboardPrompt(s);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 read, although its setter above only needs service14.
	 */
	public String getKeyboardPrompt() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else if (serviceVersion < 1005000) {
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		} else try {
			return service15.getKeyboardPrompt();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Forwarded through service14 with only the open check.
	 */
	public void displayKeyboard() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service14.displayKeyboard();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14 after the open check.
	 */
	public boolean getCapRealTimeData() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			return service14.getCapRealTimeData();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14; setRealTimeDataEnabled writes it through the same reference.
	 */
	public boolean getRealTimeDataEnabled() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			return service14.getRealTimeDataEnabled();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14 after the open check.
	 */
	public int getRows() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			return service14.getRows();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14. getColumns further down reads through service15 instead.
	 */
	public int getCols() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			return service14.getCols();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}

	/**
	 * The four listener vectors are created once in the constructor. Each one doubles as the lock
	 * for its own add, remove and dispatch.
	 */
	protected Vector dataListeners;
	protected Vector directIOListeners;
	protected Vector errorListeners;
	protected Vector statusUpdateListeners;

	/**
	 * Casts the single service object to each interface level that the serviceVersion field
	 * reaches. For a serviceVersion of 1005000, service14 and service15 are set and the 1.6 and
	 * 1.7 blocks are skipped. A cast that fails becomes JPOS_E_NOSERVICE, with the
	 * ClassCastException kept as the cause.
	 */
	protected void setDeviceService(BaseService baseService, int deviceServiceVersion) throws JposException {
		// A null service clears all four references, so later forwarding calls have no service to
		// reach.
		if (baseService == null) {
			service14 = null;
			service15 = null;
			service16 = null;
			service17 = null;
		} else {
			// The blocks run from the lowest level up. A service that fails the 1.5 cast throws
			// before any higher level is tried, but keeps its 1.4 binding.
			if (serviceVersion >= 1004000) {
				try {
					service14 = (FormService14) baseService;
				} catch (Exception exception) {
					throw new JposException(JPOS_E_NOSERVICE, "Service does not fully implement MSRService14 interface", exception);
				}
			}
			if (serviceVersion >= 1005000) {
				try {
					service15 = (FormService15) baseService;
				} catch (Exception exception) {
					throw new JposException(JPOS_E_NOSERVICE, "Service does not fully implement MSRService15 interface", exception);
				}
			}
			if (serviceVersion >= 1006000) {
				try {
					service16 = (FormService16) baseService;
				} catch (Exception exception) {
					throw new JposException(JPOS_E_NOSERVICE, "Service does not fully implement MSRService16 interface", exception);
				}
			}
			// Only this block sets service17, which every 1.7.0-gated method needs.
			if (serviceVersion >= 1007000) {
				try {
					service17 = (FormService17) baseService;
				} catch (Exception exception) {
					throw new JposException(JPOS_E_NOSERVICE, "Service does not fully implement MSRService17 interface", exception);
				}
			}
		}
	}
	/**
	 * Appends under the lock fireDataEvent holds, so registration waits while a dispatch is
	 * running. Adding the same listener twice makes it receive each event twice.
	 */
	public void addDataListener(DataListener dataListener) {
		synchronized(dataListeners) {
			dataListeners.addElement(dataListener);
		}
	}
	/**
	 * removeElement removes only the first matching entry, so a listener added twice must be
	 * removed twice. Removing one that was never added does nothing.
	 */
	public void removeDataListener(DataListener dataListener) {
		synchronized(dataListeners) {
			dataListeners.removeElement(dataListener);
		}
	}
	/**
	 * Same registration rule as data listeners, under the direct-IO vector's lock.
	 */
	public void addDirectIOListener(DirectIOListener directIOListener) {
		synchronized(directIOListeners) {
			directIOListeners.addElement(directIOListener);
		}
	}
	/**
	 * Removes the first matching entry only.
	 */
	public void removeDirectIOListener(DirectIOListener directIOListener) {
		synchronized(directIOListeners) {
			directIOListeners.removeElement(directIOListener);
		}
	}
	/**
	 * Same registration rule, under the error vector's lock.
	 */
	public void addErrorListener(ErrorListener errorListener) {
		synchronized(errorListeners) {
			errorListeners.addElement(errorListener);
		}
	}
	/**
	 * Removes the first matching entry only.
	 */
	public void removeErrorListener(ErrorListener errorListener) {
		synchronized(errorListeners) {
			errorListeners.removeElement(errorListener);
		}
	}
	/**
	 * Same registration rule, under the status-update vector's lock.
	 */
	public void addStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
		synchronized(statusUpdateListeners) {
			statusUpdateListeners.addElement(statusUpdateListener);
		}
	}
	/**
	 * Removes the first matching entry only.
	 */
	public void removeStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
		synchronized(statusUpdateListeners) {
			statusUpdateListeners.removeElement(statusUpdateListener);
		}
	}
	/**
	 * Throws JPOS_E_NOSERVICE only when service14 is bound and serviceVersion is below 1005000. No
	 * open check is made before service15 is called.
	 */
	public int online() throws JposException {
		if (service14 != null) {
			if (serviceVersion < 1005000) {
				throw new JposException(JPOS_E_NOSERVICE, "Service does not support the FormControl15 interface");
			}
		}
		try {
			return service15.online();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			// In this method, and in reboot and getFont, a non-Jpos failure is reported as
			// JPOS_E_CLOSED with the cause attached, not as JPOS_E_FAILURE.
			throw new JposException(JPOS_E_CLOSED, "Control not opened", exception);
		}
	}
	/**
	 * Gated the same way as online, then forwarded to service15.
	 */
	public void reboot() throws JposException {
		if (service14 != null) {
			if (serviceVersion < 1005000) {
				throw new JposException(JPOS_E_NOSERVICE, "Service does not support the FormControl15 interface");
			}
		}
		try {
			service15.reboot();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened", exception);
		}
	}
	/**
	 * Gated the same way as online, then read through service15.
	 */
	public int getFont() throws JposException {
		if (service14 != null) {
			if (serviceVersion < 1005000) {
				throw new JposException(JPOS_E_NOSERVICE, "Service does not support the FormControl15 interface");
			}
		}
		try {
			return service15.getFont();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened", exception);
		}
	}
	/**
	 * Forwarded through service14 with the form name and selection flag unchanged.
	 */
	public void startForm(String formName, boolean isSelection) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service14.startForm(formName, isSelection);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Forwarded through service14 after the open check.
	 */
	public void clearFormInput() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service14.clearFormInput();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Forwarded through service14 after the open check.
	 */
	public void endForm() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service14.endForm();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service15 after only the open check.
	 */
	public int getColumns() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			return service15.getColumns();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service15 after only the open check.
	 */
	public int getDeviceColumns() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			return service15.getDeviceColumns();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service15 after only the open check.
	 */
	public int getDeviceRows() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			return service15.getDeviceRows();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 property; any service below 1007000 gets JPOS_E_NOSERVICE.
	 */
	public int getLanguage() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.getLanguage();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 capability, read through service17 after both gates.
	 */
	public boolean getCapMAC() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.getCapMAC();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}

	/**
	 * Level-1.7 capability, gated like getCapMAC.
	 */
	public boolean getCapPhysicalKeypad() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.getCapPhysicalKeypad();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 capability, gated like getCapMAC.
	 */
	public boolean getCapSplitScreen() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.getCapSplitScreen();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 capability, gated like getCapMAC.
	 */
	public boolean getCapSurvey() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.getCapSurvey();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 property, returned as the service's string.
	 */
	public String getTerminalInfo() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.getTerminalInfo();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 method; the settings string goes to the service as given.
	 */
	public void updateAppVars(String settings) throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			service17.updateAppVars(settings);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 method; the byte array is passed by reference, not copied here.
	 */
	public void loopImages(byte[] imageInfo) throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			service17.loopImages(imageInfo);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 setter. It is distinct from setKeypadPrompts further down, which goes through
	 * service14.
	 */
	public void setKeypadPrompt(String prompt) throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			service17.setKeypadPrompt(prompt);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 property, returned as an int.
	 */
	public int getFormData() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.getFormData();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 method, forwarded after both gates.
	 */
	public void clearText() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			service17.clearText();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 method; it returns the service's string for the given filename.
	 */
	public String retrieveFile(String filename) throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.retrieveFile(filename);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 query. Both the name and the hidden flag go to the service.
	 */
	public boolean formExists(String formname, boolean isHidden) throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.formExists(formname, isHidden);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 query; the version string is compared by the service, not here.
	 */
	public boolean checkVersion(String version) throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.checkVersion(version);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}

	/**
	 * Level-1.7 capability, returned as an int code.
	 */
	public int getCapBitmap() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.getCapBitmap();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 capability, gated like getCapBitmap.
	 */
	public boolean getCapDataEntryForm() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.getCapDataEntryForm();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 method; enableFunctionKeys below undoes it through the same reference.
	 */
	public void disableFunctionKeys() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			service17.disableFunctionKeys();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 method, gated like disableFunctionKeys.
	 */
	public void enableFunctionKeys() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			service17.enableFunctionKeys();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Forwarded to service17 after the open check alone.
	 */
	public void enableKeypad() throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else try {
			service17.enableKeypad();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 method; the filename goes to the service unchanged.
	 */
	public void deleteImage(String filename) throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			service17.deleteImage(filename);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 method; row and column go to the service without range checks.
	 */
	public void deleteText(int row, int col) throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			service17.deleteText(row, col);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.7 method, with the same argument handling as deleteText.
	 */
	public void updateCursor(int row, int col) throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			service17.updateCursor(row, col);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Setter forwarded through service14, while getFont reads through service15.
	 */
	public void setFont(int font, int style) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service14.setFont(font, style);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Property gated at 1007000 and read through service17.
	 */
	public String getFormPath() throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.2 compliant.");
		else try {
			return service17.getFormPath();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Setter paired with getFormPath, with the same gate.
	 */
	public void setFormPath(String path) throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.2 compliant.");
		else try {
			service17.setFormPath(path);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Two-argument overload, gated at 1.7.0 and forwarded to service17.
	 */
	public void storeForm(String formName, boolean hidden) throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			service17.storeForm(formName, hidden);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Level-1.5 method; the array reference and context code go to the service as given.
	 */
	public void displayMultipleText(String[] data, int context) throws JposException {
		if (!bOpen)
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1005000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		else try {
			service15.displayMultipleText(data, context);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Setter forwarded through service14, paired with getRealTimeDataEnabled.
	 */
	public void setRealTimeDataEnabled(boolean enabled) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service14.setRealTimeDataEnabled(enabled);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Three-argument overload, gated at 1.5.0 and forwarded to service15.
	 */
	public void storeForm(String formname, int type, boolean isO) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else if (serviceVersion < 1005000) {
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.5.0 compliant.");
		} else try {
			service15.storeForm(formname, type, isO);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	
	/**
	 * Setter forwarded through service14 after the open check.
	 */
	public void setAutoDisable(boolean autoDisable) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service14.setAutoDisable(autoDisable);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14. setPowerNotify writes the same property.
	 */
	public int getPowerNotify() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			return service14.getPowerNotify();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Setter forwarded through service14; the int code is passed unchanged.
	 */
	public void setPowerNotify(int powerNotify) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service14.setPowerNotify(powerNotify);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Read through service14 after the open check.
	 */
	public int getPowerState() throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			return service14.getPowerState();
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Setter forwarded through service14. While this is set, the service may raise data events
	 * through FormCallbacks.
	 */
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service14.setDataEventEnabled(dataEventEnabled);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Forwards both prompts in one call through service14.
	 */
	public void setKeypadPrompts(String prompt1, String prompt2) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		} else try {
			service14.setKeypadPrompts(prompt1, prompt2);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}

	/**
	 * Level-1.7 setter, paired with getLanguage.
	 */
	public void setLanguage(int language) throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			service17.setLanguage(language);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * One-argument form, gated at 1.7.0 with no return value.
	 */
	public void storeImage(String filename) throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			service17.storeImage(filename);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}
	/**
	 * Overload with a mode code that returns the service's boolean result. It is gated like the
	 * one-argument form.
	 */
	public boolean storeImage(String filename, int mode) throws JposException {
		if (!(bOpen))
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		else if (serviceVersion < 1007000)
			throw new JposException(JPOS_E_NOSERVICE, "Device Service is not 1.7.0 compliant.");
		else try {
			return service17.storeImage(filename, mode);
		} catch (JposException jposException) {
			throw jposException;
		} catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", exception);
		}
	}

	/**
	 * Returns a new FormCallbacks each call. Its fire methods read this control's listener vectors
	 * at dispatch time, so listeners added before or after the service is bound both receive
	 * events.
	 */
	protected EventCallbacks createEventCallbacks() { return new FormCallbacks(); }

}
