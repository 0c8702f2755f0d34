package com.alnolix.jpos.services;

import com.alnolix.jpos.DeviceStatusEvent;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.JposDeviceServiceConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.util.IngenicoUtility;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public abstract class BaseJposDeviceService implements BaseService,
        MessageHandlerClient, UIAConst, JposConst, JposServiceInstance,
        JposDeviceServiceConst {

	protected JposEntry __m_JposEntry;

	protected EventCallbacks __m_EventCallbacks = null;

	protected String __m_sLogicalName;

	protected MessageHandler __m_MessageHandler;

	protected int __m_nAppVersion;

	protected int __m_nDeviceServiceVersion;

	protected String __m_sDeviceServiceDescription;

	protected String __m_sPhysicalDeviceDescription;

	protected String __m_sPhysicalDeviceName;

	protected int __m_nCapPowerReporting;

	protected String __m_sCheckHealthText;

	protected boolean __m_bOpen;

	protected boolean __m_bClaim;

	protected boolean __m_bDataEventEnabled;

	protected boolean __m_bDeviceEnabled;

	protected boolean __m_bFreezeEvents;

	protected int __m_nPowerNotify;

	protected int __m_nPowerState;

	protected int __m_nState;

	protected int __m_nMaximumX;

	protected int __m_nMaximumY;

	protected String __m_nTSN;

	protected Thread __m_IOThread;

	protected Thread __m_QueueThread;

	protected int __m_nPlatform;

	protected Thread shutdownThread = null;
	private boolean bstopSaveFile = false;
	private ExecutorService executor = null;

	private static Logger s_Logger = Logger
	        .getLogger(BaseJposDeviceService.class);

	protected void setClaimedStatus(boolean claimed) {
		__m_bClaim = claimed;

		// On release, any save file task is told to stop through the flag and interrupted, then
		// given up to one second to finish before the executor is dropped; an interrupt during the
		// wait is ignored.
		if (!claimed) {
			if (executor != null) {
				s_Logger.info("stop any save file thread");
				bstopSaveFile = true;
				executor.shutdownNow();
				try {
					s_Logger.info("wait for save file thread exit");
					executor.awaitTermination(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				executor = null;
			}
		} else {
			// Claiming again clears the stop flag so a new save file task is allowed to run.
			bstopSaveFile = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#getClaimed()
	 */
	@Override
	public boolean getClaimed() throws JposException {
		return (__m_bClaim);
	}

	protected void setDeviceEnabledStatus(boolean enabled) {
		s_Logger.debug("set device enable: " + enabled);
		__m_bDeviceEnabled = enabled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#getDeviceEnabled()
	 */
	@Override
	public boolean getDeviceEnabled() throws JposException {
		return __m_bDeviceEnabled;
	}

	public boolean getDataEventEnabled() throws JposException {
		return __m_bDataEventEnabled;
	}

	public void setDataEventEnabled(boolean dataEventEnabledArg)
	        throws JposException {
		s_Logger.debug("set data event enabled: " + dataEventEnabledArg);
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		s_Logger.info("DataEventEnabled set to "
		        + (dataEventEnabledArg ? "true" : "false"));
		__m_bDataEventEnabled = dataEventEnabledArg;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#getDeviceServiceDescription()
	 */
	@Override
	public String getDeviceServiceDescription() throws JposException {
		if (__m_sDeviceServiceDescription != null)
			return __m_sDeviceServiceDescription;
		else
			throw new JposException(JposConst.JPOS_E_FAILURE,
			        "Service Description not available");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#getDeviceServiceVersion()
	 */
	@Override
	public int getDeviceServiceVersion() throws JposException {
		if (__m_nDeviceServiceVersion != 0)
			return __m_nDeviceServiceVersion;
		else
			throw new JposException(JposConst.JPOS_E_FAILURE,
			        "Device service version not available");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#getPhysicalDeviceDescription()
	 */
	@Override
	public String getPhysicalDeviceDescription() throws JposException {
		if (__m_sPhysicalDeviceDescription != null)
			return __m_sPhysicalDeviceDescription;
		else
			throw new JposException(JposConst.JPOS_E_FAILURE,
			        "Physical Description not available");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#getPhysicalDeviceName()
	 */
	@Override
	public String getPhysicalDeviceName() throws JposException {
		if (__m_sPhysicalDeviceName != null)
			return __m_sPhysicalDeviceName;
		else
			throw new JposException(JposConst.JPOS_E_FAILURE,
			        "Physical terminalModel name not available");
	}

	public int getCapPowerReporting() throws JposException {
		return __m_nCapPowerReporting;
	}

	/**
	 * Sends a poll message to the device and checks the CRC of the reply.
	 * 
	 * @throws JposException
	 */
	protected boolean pollTerminal() throws JposException {

		byte[] paramData = new byte[5];
		paramData[0] = 0x05;
		paramData[1] = 0x05;
		paramData[2] = 0x71;
		paramData[3] = 0x62;
		paramData[4] = 0x13;

		byte response[] = null;

		boolean okCRC = false;

		try {
			response = __m_MessageHandler.sendMyMsg(paramData, paramData.length);

			if (response == null) {
				throw new JposException(JposConst.JPOS_E_FAILURE,
				        "Could not get input data");
			}

			UIAMessageMapper rxData = UIAMessageMapper
			        .parseUIAPacket(response);

			// The last byte of the packet is the received checksum; the checksum is computed over
			// every byte before it, using the length from the parsed header rather than the array
			// length.
			int rxCRC = response[rxData.getPacketLength() - 1];
			int calcCRC = IngenicoUtility.calcCRC(response,
			        rxData.getPacketLength() - 1);
			okCRC = (rxCRC == calcCRC);

			if (!okCRC) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			}

		} catch (Exception e) {
			getLastError();
			s_Logger.fatal("Exception at poll: " + e.getMessage(), e);
			throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage(), e);

		}
		// The result is always false; success is signalled only by returning without an exception,
		// so callers must not test the return value.
		return false;
	}

	/**
	 * Polls the terminal and generates the appropriate events.
	 * 
	 * @param obj
	 *            Object causing the polling
	 */
	protected void executePollTerminal(Object obj) {

		try {
			pollTerminal();
			// The online event is queued only on a transition, so repeated successful polls do not
			// flood listeners.
			if (PowerState() != JPOS_PS_ONLINE) {
				PowerState(JPOS_PS_ONLINE);
				StatusUpdateEvent sue = new StatusUpdateEvent(obj,
				        JPOS_PS_ONLINE);
				enqueueEvent(sue, 4);
			}
		} catch (JposException e) {
			s_Logger.fatal("Exception while polling terminal : "
			        + e.getMessage());

			// Only these two exact messages (case ignored) mark the terminal offline; any other
			// poll failure leaves the power state unchanged, so rewording them in the message
			// handler breaks offline detection.
			if (e.getMessage().equalsIgnoreCase(
			        "Could not receive message from device")
			        || e.getMessage().equalsIgnoreCase(
			                "Could not write message to port")) {
				if (PowerState() != JPOS_PS_OFF_OFFLINE) {
					PowerState(JPOS_PS_OFF_OFFLINE);
					StatusUpdateEvent sue = new StatusUpdateEvent(obj,
					        JPOS_PS_OFF_OFFLINE);
					enqueueEvent(sue, 4);
				}
			}
		}

	}

	public int PowerNotify() {
		return __m_nPowerNotify;
	}

	public void PowerNotify(int pn) {
		s_Logger.debug("set Power Notify to " + pn);
		__m_nPowerNotify = pn;
	}

	public int PowerState() {
		return __m_nPowerState;
	}

	public void PowerState(int ps) {
		s_Logger.debug("set Power State to " + ps);
		__m_nPowerState = ps;
	}

	public int getPowerState() throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		return PowerState();
	}

	public int getPowerNotify() throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		return PowerNotify();
	}

	public void setPowerNotify(int notify) throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		if (__m_nCapPowerReporting == JPOS_PR_NONE)
			throw new JposException(JPOS_E_ILLEGAL,
			        "Device does not support power reporting.");
		PowerNotify(notify);
	}

	protected void setOpenedStatus(boolean o) throws JposException {

		// Opening resets the enabled, freeze, data event and claim flags, so a reopen never
		// inherits them from an earlier session.
		if (o == true) {
			__m_bDeviceEnabled = false;
			__m_bFreezeEvents = false;
			__m_bDataEventEnabled = false;
			__m_nState = JPOS_S_IDLE;

			// The starting power state depends on the notify setting in force at open time; with
			// notification off it stays unknown.
			if (PowerNotify() == JPOS_PN_ENABLED) {
				PowerState(JPOS_PS_ONLINE);
			} else {
				PowerState(JPOS_PS_UNKNOWN);
			}

			__m_bClaim = false;
			__m_sCheckHealthText = "";
			attachShutdownHooker();
		} else {
			// Closing drops the thread references and sets the closed state before the power
			// state, so the getters that test for the closed state fail from here on.
			__m_QueueThread = null;
			__m_IOThread = null;

			setState(JPOS_S_CLOSED);

			if (PowerNotify() == JPOS_PN_ENABLED) {
				PowerState(JPOS_PS_OFF_OFFLINE);
			} else {
				PowerState(JPOS_PS_UNKNOWN);
			}
			// Removing the hook can fail when none was registered or the JVM is already shutting
			// down; that is logged and closing carries on.
			try {
				Runtime.getRuntime().removeShutdownHook(shutdownThread);
				shutdownThread = null;
			} catch (Exception e) {
				s_Logger.debug("shutdown thread Exception");
			}
		}
		// The open flag is set last, after every other field has been prepared for the new state.
		__m_bOpen = o;
	}

	protected synchronized void enqueueEvent(Object evtobj, int pri) {
	}

	@Override
	public void signalOffline(int powerState, Object source,
	        DeviceStatusListener listener) {
		s_Logger.debug(String.format(
		        "Ping failed. Power State: %d. Sender %s. Listener %s",
		        powerState, source.toString(), listener.toString()));
	}

	@Override
	public void signalOnline(int powerState, Object source,
	        DeviceStatusListener listener) {
		s_Logger.debug(String.format(
		        "Ping succeed. Power State: %d. Sender %s. Listener %s",
		        powerState, source.toString(), listener.toString()));

	}

	@Override
	public void signal(int powerState, Object source,
	        DeviceStatusListener listener) {
		// A device status event is raised only when notification is enabled and the state actually
		// changes, so duplicate signals are dropped.
		if ((PowerNotify() == JPOS_PN_ENABLED) && (PowerState() != powerState)) {
			PowerState(powerState);
			DeviceStatusEvent dse = new DeviceStatusEvent(source, 2001);
			listener.deviceStatusChanged(dse);
		}

	}

	/**
	 * Returns the maximum X value of the device.
	 * 
	 * @return
	 * @throws JposException
	 */
	public int getMaximumX() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		else
			return (__m_nMaximumX);
	}

	/**
	 * Returns the maximum Y value of the device.
	 * 
	 * @return
	 * @throws JposException
	 */
	public int getMaximumY() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		else
			return (__m_nMaximumY);
	}

	public String getTerminalSerialNumber() throws JposException {
		if (__m_bOpen)
			return __m_nTSN;
		else
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
	}

	public int getState() throws JposException {
		return __m_nState;
	}

	protected int getIState() {
		return __m_nState;
	}

	public void setState(int s) {

		__m_nState = s;
	}

	public boolean getFreezeEvents() throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		else
			return (__m_bFreezeEvents);
	}

	public void setFreezeEvents(boolean freeze) throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		else
			__m_bFreezeEvents = freeze;
	}

	public String getCheckHealthText() throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		return __m_sCheckHealthText;
	}

	public void vSetHealthText(String text) {

		if (__m_nState != JPOS_S_CLOSED) {

			this.__m_sCheckHealthText = text;
		}
	}

	public String getLogicalName() {
		return __m_sLogicalName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see jpos.services.BaseService#deleteInstance()
	 */
	public void deleteInstance() throws JposException {
	}

	public int online() throws JposException {
		if (__m_nState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");

		else
			return __m_MessageHandler.online();
	}

	protected void setDeviceFont(byte fontId) throws JposException {
		__m_MessageHandler.setDefaultFont(fontId);
	}

	public String getAppVarReturnValueString(String varname)
	        throws JposException {
		String s = null;
		try {
			byte response[] = null;

			byte[] paramDataAscii;

			// The name is encoded with the platform default charset.
			paramDataAscii = varname.getBytes();// ASCII is default
			byte[] encryptedData = KeyExchangeManager.encrypt(__m_JposEntry, this,
			        __m_MessageHandler, paramDataAscii);

			// get variable command
			response = __m_MessageHandler.sendRcvMsg((byte) -94,
			        encryptedData, encryptedData.length);
			// A missing reply yields an empty string, not an exception.
			if(response == null)
               return "";
			UIAMessageMapper rx15Messsage = UIAMessageMapper
			        .parseUIAPacket(response);

			if (rx15Messsage.getResponseCode() != 0) {
				s_Logger.error("Error status "
				        + rx15Messsage.getResponseCode() + " from device.");
				throw new JposException(JposConst.JPOS_E_FAILURE, "[" + varname
				        + "] variable can not be queried.");
			}

			byte[] result = rx15Messsage.getData();
			byte[] decrptData = KeyExchangeManager.decrypt(__m_JposEntry, this,
			        __m_MessageHandler, result);

			s = new String(decrptData);

			// The reply has the form "name=value"; removing "name=" leaves the value, so
			// "TSN=123\n" becomes "123" after the trailing newline is cut below.
			s = s.replace(varname + "=", "");
			if (s == null || s.length() == 0) {
				s_Logger.debug("get empty variable for " + varname);
				return "";
			}
			if (s.endsWith(String.valueOf('\n'))) {
				s = s.substring(0, s.length() - 1);
				s_Logger.debug("Get rid of the last separator char");
			}
			s_Logger.debug("get variable: " + varname + " = " + s);
		} catch (JposException je) {
			s_Logger.error("Get variable failed: " + je.getMessage());
			throw je;
		} catch (Exception ex) {
			s_Logger.error("throw Exception during get variable: "
			        + ex.getMessage());
			throw new JposException(JposConst.JPOS_E_FAILURE, "[" + varname
			        + "] variable can not be queried.");
		}

		return s;
	}

	public byte[] updateAppVarsReturnBytes(String varnameValue)
	        throws JposException {
		boolean bSet15ReturnsJposEx = false;
		boolean bDevEnabledEx = true;

		if (varnameValue == null || varnameValue.equalsIgnoreCase("")) {
			s_Logger.debug("Invalid parameters");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid DATA");
		} else {

			// Check if SETVAR is supported
			if (__m_nPlatform != 1 && __m_nAppVersion < 0x11a) {
				s_Logger.warn("UIA (UPOS Interface App) must be version 2.82 or higher");
				throw new JposException(JposConst.JPOS_E_FAILURE,
				        "Feature not supported.");
			}

			// Key and card prompt variables may be set while the device is disabled
			if (varnameValue.toUpperCase().indexOf(
			        "RSA_KEY=".toUpperCase()) > -1
			        || varnameValue.toUpperCase().indexOf(
			                "CARDPROMPT=".toUpperCase()) > -1) {
				bDevEnabledEx = true;
			}

			if (bDevEnabledEx == true || getDeviceEnabled()) {
				byte response[] = null;
				boolean okCRC;
				byte[] paramData = null;
				byte[] paramDataAscii;

				paramDataAscii = varnameValue.getBytes();// ASCII is default
				paramData = paramDataAscii;

				// Encrypt parameter
				if (__m_nPlatform == 1) {
					paramData = KeyExchangeManager.encrypt(__m_JposEntry, this,
					        __m_MessageHandler, paramData);
				}

				try {

					// set variable command
					if (paramData.length <= 250)
						response = __m_MessageHandler.sendRcvMsg(
						        (byte) -95, paramData,
						        paramData.length);
					else
						response = __m_MessageHandler.sendLongMsg(
						        (byte) -95, paramData,
						        paramData.length);

					// Checksum check on the whole reply: the last byte against a value computed
					// over all bytes before it.
					int rx15CRC = response[response.length - 1];
					int calc15CRC = IngenicoUtility.calcCRC(response,
					        response.length - 1);

					okCRC = rx15CRC == calc15CRC;
					if (!okCRC) {
						throw new JposException(JposConst.JPOS_E_FAILURE,
						        "Invalid CRC");
					}

					// Byte 3 of the reply is the device status; any nonzero value is an error.
					if (response[3] != '\0') {
						bSet15ReturnsJposEx = true;
						s_Logger.error("Error status " + response[3]
						        + " from device.  JposException thrown");
						throw new JposException(JposConst.JPOS_E_FAILURE, "["
						        + response[2] + "] Could not set variable.");
					}

				} catch (JposException e) {
					s_Logger.error("Could not set variable", e);
					// On an error status from the device, ask the device
					// for its last error
					if (bSet15ReturnsJposEx) {
						s_Logger.error("Getting last error from device:");
						String errorText = "Could not set variable";

						// If fetching the error text fails, the generic message stays; a null text
						// is logged but still used in the thrown exception.
						try {
							errorText = __m_MessageHandler.getLastError();
							if (errorText == null) {
								s_Logger.error("Could not get last error from device");
							} else {
								s_Logger.error(errorText);
							}
						} catch (Exception ex) {
							s_Logger.error("Could not get last error");
						}
						throw new JposException(JposConst.JPOS_E_FAILURE,
						        errorText);
					} else {
						throw e;
					}

				}// end catch

				return response;
			}// end if

			else {
				throw new JposException(JposConst.JPOS_E_DISABLED,
				        "Device is not enabled");
			}
		}
	}

	public void updateAppVars(String varnameValue) throws JposException {
		try {
			updateAppVarsReturnBytes(varnameValue);
		} catch (JposException je) {
			s_Logger.error("Update App Variable " + varnameValue + " Failed: "
			        + je.getMessage());
			throw je;
		}

	}

	/**
	 * The callback runs on its own thread so the caller is not blocked by listeners; the power
	 * state is stored right after the thread starts, not after delivery.
	 */
	public void fireStatusUpdateEvent(final int powerState) {
		// Fire the event on a separate thread
		Runnable run = new Runnable() {
			public void run() {
				// Here "this" is the Runnable, so the event source is the anonymous object, not
				// the service.
				__m_EventCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent(
				        this, powerState));
			}
		};
		Thread eventThread = new Thread(run, "TAG_INGENICO_StatusUpdateThread");
		eventThread.start();
		PowerState(powerState);
	}

	@Override
	public void postStatusChanged(int powerState) {
		s_Logger.debug("no need to do anything for status change");

	}

	@Override
	public void deviceStatusChanged(int powerState) {
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("try to change device status for " + __m_sLogicalName
			        + " to " + powerState);
		}

		// Events are discarded while the device is disabled, power reporting is absent,
		// notification is disabled, or the state is unchanged; a JposException from these checks
		// is only logged and the event is still fired.
		try {
			if (getDeviceEnabled() == false) {
				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug("device is not enabled, discard this status change event");
				}

				return;
			}

			if (this.getCapPowerReporting() == JPOS_PR_NONE) {
				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug("Power reporting is not capability");
				}

				return;
			}

			if (getPowerNotify() == JPOS_PN_DISABLED) {

				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug("Power notify is disabled");
				}

				return;

			}

			if (PowerState() == powerState) {
				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug("device state does not change regarding to this control");
				}

				// An unchanged online state on platform 1 can still mean another control reset the
				// link, so a lost key exchange session is restarted here.
				if (__m_nPlatform == 1 && __m_MessageHandler.capKeyExchange()
				        && powerState == JPOS_PS_ONLINE) {
					s_Logger.debug("device message handler status has been changed by other control, may by power off");

					if (!__m_MessageHandler.keyExchangEnabled()) {
						s_Logger.debug("reset session key");
						KeyExchangeManager.resetKeyExchangeConnect(
						        __m_JposEntry, this);
						KeyExchangeManager.startKeyExchange(__m_JposEntry,
						        this, this.__m_MessageHandler);
					}
				}

				return;
			}

		} catch (JposException e1) {
			s_Logger.warn(e1.getMessage());
		}

		s_Logger.warn("Firing StatusUpdateEvent " + __m_sLogicalName);
		s_Logger.warn("Source: " + __m_EventCallbacks.getEventSource());

		fireStatusUpdateEvent(powerState);

		try {
			// After going online on platform 1 with key exchange supported but not active, the
			// code waits three seconds, then resets and restarts the session; on failure the
			// session is ended.
			if (__m_nPlatform == 1 && __m_MessageHandler.capKeyExchange()
			        && powerState == JPOS_PS_ONLINE
			        && __m_MessageHandler.keyExchangEnabled() == false) {
				Sleep(3000);
				s_Logger.debug("restart key exchange session");
				KeyExchangeManager.resetKeyExchangeConnect(
				        __m_JposEntry, this);
				KeyExchangeManager.startKeyExchange(__m_JposEntry,
				        this, this.__m_MessageHandler);
			}
		} catch (JposException e) {
			KeyExchangeManager.endKeyExchange(this.__m_JposEntry, this,
			        this.__m_MessageHandler);
			s_Logger.warn(e.getMessage());

		}

		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("Thread count: " + Thread.activeCount());
		}

		postStatusChanged(powerState);

	}

	/**
	 * Returns the default form file for a connection type, hardware type and
	 * contactless mode, or "N/A" when there is none.
	 */
	public static String getDefaultHTM(int connType, int hwType, int mode) {
		String defaultHTM = "N/A";

		switch (connType) {
		case 1:
			switch (hwType) {
			case 250:
				defaultHTM = "LDSC250.K3Z";
				break;
			case 350:
				defaultHTM = "LDSC350.K3Z";
				break;
			case 1320:
				defaultHTM = "LDPP320.K3Z";
				break;
			case 1350:
				defaultHTM = "LDPP350.K3Z";
				break;
			}

			break;
		case 2:
			// Contactless forms are used for modes 2 and 3; any other mode falls back to the swipe
			// forms.
			if (mode == 3 || mode == 2) {
				switch (hwType) {
				case 250:
					defaultHTM = "CLESS480.K3Z";
					break;
				case 350:
					defaultHTM = "CLESS640.K3Z";
					break;
				case 1320:
					defaultHTM = "CLESS128.K3Z";
					break;
				case 1350:
					defaultHTM = "CLESS320.K3Z";
					break;
				}
			} else {
				switch (hwType) {
				case 250:
					defaultHTM = "SWIPE480.K3Z";
					break;
				case 350:
					defaultHTM = "SWIPE640.K3Z";
					break;
				case 1320:
					defaultHTM = "SWIPE128.K3Z";
					break;
				case 1350:
					defaultHTM = "SWIPE320.K3Z";
					break;
				}
			}

			break;
		case 4:
			switch (hwType) {
			case 250:
				defaultHTM = "PINSC250.K3Z";
				break;
			case 350:
				defaultHTM = "PINSC350.K3Z";
				break;
			case 1320:
				defaultHTM = "PINPP320.K3Z";
				break;
			case 1350:
				defaultHTM = "PINPP350.K3Z";
				break;
			}

			break;
		case 8:
			switch (hwType) {
			case 250:
				defaultHTM = "SIGSC250.K3Z";
				break;
			case 350:
				defaultHTM = "SIGSC350.K3Z";
				break;
			}

			break;

		}

		return defaultHTM;
	}

	public static String getDefaultPROMPT(int mode) {
		String defaultPROMPT;

		// Mode 1 is swipe only, 2 is tap only; every other value, including 3 and 0, prompts for
		// either.
		switch (mode) {
		case 1:
			defaultPROMPT = "Swipe Card";
			break;
		case 2:
			defaultPROMPT = "Tap Card";
			break;
		default:
			defaultPROMPT = "Tap or Swipe Card";
			break;
		}

		return defaultPROMPT;
	}

	/**
	 * Maps the contactless reader type to the reader mode; unknown types give
	 * 0.
	 * 
	 * @param ctlsReaderType
	 * @return
	 */
	public static int getReaderType(int ctlsReaderType) {
		switch (ctlsReaderType) {
		case 1:
			return 1;

		case 2:
			return 2;

		case 3:
			return 3;

		default:
			return 0;
		}
	}

}
