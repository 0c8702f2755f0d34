package com.alnolix.jpos.services.telium;

import com.alnolix.api.jpos.config.EthernetConst;
import com.alnolix.api.jpos.config.HIDConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.MessageHandler_Telium;
import com.alnolix.jpos.services.MessageHandlerClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Semaphore;

import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * Class to manage all device related instances
 */
public class IngDeviceManager {

	/**
	 * Eagerly created singleton; all handler, power and comm daemon maps are shared across every
	 * device service.
	 */
	private static IngDeviceManager ourInstance = new IngDeviceManager();
	private static final String KEY_DELIMITER_COMM = "-";
	private static final String KEY_DELIMITER_PARAM = "@";

	private static final String CONN_TYPE_RS232 = "CONN_TYPE_RS232";
	private static final String CONN_TYPE_USBHID = "CONN_TYPE_USBHID";
	private static final String CONN_TYPE_ETHERNET = "CONN_TYPE_ETHERNET";
	private static final String CONN_TYPE_UNKNOWN = "CONN_TYPE_UNKNOWN";

	private static final String[] RS232_PROPS = new String[] { "portName", };
	private static Logger s_Logger = Logger.getLogger(IngDeviceManager.class);

	public static IngDeviceManager getInstance() {
		return ourInstance;
	}

	// MessageHandler for each device
	Map<String, MessageHandler> MessageHandlerMap = new HashMap<String, MessageHandler>();

	// client list for every MessageHandler
	Map<MessageHandler, List<MessageHandlerClient>> MessageClientMap = new HashMap<MessageHandler, List<MessageHandlerClient>>();

	// Power reporting objects for handlers (one handler/device one type)
	Map<MessageHandler, PowerReport> PowerReportingMap = new HashMap<MessageHandler, PowerReport>();

	// Comm daemon thread to keep the Comm bus on
	Map<MessageHandler, CommDaemon> CommDaemonMap = new HashMap<MessageHandler, CommDaemon>();

	/**
	 * m_CommSem guards CommDaemonMap. m_HandlerSem guards MessageHandlerMap and MessageClientMap.
	 * PowerReportingMap has no guard.
	 */
	private Semaphore m_CommSem = new Semaphore(1);
	private Semaphore m_HandlerSem = new Semaphore(1);

	private IngDeviceManager() {
	}

	private static String generateDeviceBusProtocolKeyName(JposEntry entry) {
		// A missing deviceBus property makes trim() throw here, and that failure propagates out of
		// every key-based call.
		String deviceBusType = ((String) entry.getPropertyValue("deviceBus"));
		if (deviceBusType.trim().equalsIgnoreCase("RS232")) {
			return CONN_TYPE_RS232;
		} else if (deviceBusType.trim().equalsIgnoreCase("HID")) {
			return CONN_TYPE_USBHID;
		} else if (deviceBusType.trim().equalsIgnoreCase("Ethernet")) {
			return CONN_TYPE_ETHERNET;
		}

		return CONN_TYPE_UNKNOWN;
	}

	private static String generateDeviceBusParametersKeyName(JposEntry entry) {
		String deviceBusType = ((String) entry.getPropertyValue("deviceBus"));

		String result = "";
		if (deviceBusType.trim().equalsIgnoreCase("RS232")) {
			result = generateDeviceBusParametersKeyName(entry, RS232_PROPS);
		} else if (deviceBusType.trim().equalsIgnoreCase("HID")) {
			result = generateDeviceBusParametersKeyName(entry, HIDConst.HID_PROPS);
		} else if (deviceBusType.trim().equalsIgnoreCase("Ethernet")) {
			result = generateDeviceBusParametersKeyName(entry, EthernetConst.ETHERNET_PROPS);
		}
		return result;
	}

	/**
	 * Properties are joined with '@' and lowercased. For example, the single RS232 property "COM3"
	 * gives "com3".
	 */
	private static String generateDeviceBusParametersKeyName(JposEntry entry, String[] keysToQuery) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < keysToQuery.length; i++) {
			// add keysToQuery[i] to the buffer
			String temp = String.valueOf(entry.getPropertyValue(keysToQuery[i]));
			if (null != temp) {
				buffer.append(temp.trim());
			}

			if (i < (keysToQuery.length - 1)) {
				buffer.append(IngDeviceManager.KEY_DELIMITER_PARAM);
			}
		}
		return buffer.toString().toLowerCase();
	}

	/**
	 * The key has the form "protocol-params", for example "conn_type_rs232-com3". Entries with the
	 * same bus and parameters share one MessageHandler.
	 */
	private static String generateCommKey(JposEntry entry) {
		String key;
		StringBuffer buffer = new StringBuffer();

		// prop: DeviceBusProtocolKeyName
		buffer.append(generateDeviceBusProtocolKeyName(entry));
		// delimiter
		buffer.append(IngDeviceManager.KEY_DELIMITER_COMM);

		// prop: DeviceBusParameterKeyName
		buffer.append(generateDeviceBusParametersKeyName(entry));
		key = buffer.toString().toLowerCase();
		s_Logger.info("DeviceMange generate key: " + key);
		return key;
	}

	/**
	 * Add a client to the client list of a message handler
	 * 
	 * @param handler
	 *            : message handler for the device
	 * @param client
	 *            : client object for the device
	 */
	private void addMessageHandlerClient(MessageHandler handler, MessageHandlerClient client) {
		// A client is listed at most once per handler, so repeated getMessageHandler calls do not
		// raise its count.
		if (MessageClientMap.containsKey(handler)) {
			List<MessageHandlerClient> list = MessageClientMap.get(handler);
			if (list.contains(client)) {
				// ignore
				return;
			}
			list.add(client);
		} else {
			List<MessageHandlerClient> list = new ArrayList<MessageHandlerClient>();
			list.add(client);
			MessageClientMap.put(handler, list);
		}
	}

	/**
	 * Get message handler for each device
	 * 
	 * @param client
	 *            : client object for the device
	 * @param entry
	 *            : device entry
	 * @return MessageHandler : message handler for the device
	 */
	public MessageHandler getMessageHandler(MessageHandlerClient client, JposEntry entry) throws JposException {
		try {
			// use semaphore to control access to this piece of code
			m_HandlerSem.acquireUninterruptibly();

			String commKey = generateCommKey(entry);
			s_Logger.info("Get MessageHandler for device: " + commKey);
			MessageHandler msgHandler = null;
			if (MessageHandlerMap.containsKey(commKey)) {
				msgHandler = MessageHandlerMap.get(commKey);
				s_Logger.info("MessageHandler exists: " + msgHandler);
			} else {

				// create a new MessageHandler
				msgHandler = new MessageHandler_Telium(client, entry);
				MessageHandlerMap.put(commKey, msgHandler);
				s_Logger.info("new MessageHandler: " + msgHandler);
			}
			// add current client to list
			addMessageHandlerClient(msgHandler, client);
			return msgHandler;
		} catch (Exception e) {
			s_Logger.error("get Message Handler error: " + e);
			// Any failure, including a handler constructor error, is rethrown as JposException 111
			// with the original message.
			throw new JposException(111, e.getMessage());
		} finally {
			m_HandlerSem.release();
		}

	}

	/**
	 * Remove a client from the message handler of the device and close the
	 * message handler when no client uses it anymore
	 * 
	 * @param client
	 *            : client object for the device
	 * @param entry
	 *            : device entry
	 * 
	 */
	public void closeMessageHandler(MessageHandlerClient client, JposEntry entry) throws JposException {
		try {
			s_Logger.info("closeMessageHandler for: " + client.hashCode());
			// use semaphore to control access to this piece of code
			m_HandlerSem.acquireUninterruptibly();

			String commKey = generateCommKey(entry);
			if (MessageHandlerMap.containsKey(commKey)) {
				MessageHandler msgHandler = MessageHandlerMap.get(commKey);
				if (MessageClientMap.containsKey(msgHandler)) {
					List<MessageHandlerClient> list = MessageClientMap.get(msgHandler);
					// Only this client is removed. The port closes when the last client leaves,
					// and the client list in MessageClientMap stays mapped to the closed handler.
					if (list.contains(client)) {
						list.remove(client);
						s_Logger.info("remove client from list:" + client);
					}
					if (list.isEmpty()) {
						// close the message handler when client list is empty
						msgHandler.close();
						s_Logger.info("No client use this device, close port");
						// remove the msg handler from handler list
						MessageHandlerMap.remove(commKey);
					}
				}
			}

		} catch (Exception e) {
			s_Logger.error("close Message Handler error: " + e);

		} finally {
			m_HandlerSem.release();
		}
	}

	/**
	 * deliver device status event to all registered client
	 * 
	 * @param entry
	 *            : device entry
	 * @param status
	 *            : new device status
	 */
	public void DeviceStatusChanged(JposEntry entry, int status) {
		s_Logger.info("device status changed to: " + status);
		// to get the message handler for this device
		String commKey = generateCommKey(entry);
		if (MessageHandlerMap.containsKey(commKey)) {
			MessageHandler msgHandler = MessageHandlerMap.get(commKey);
			if (MessageClientMap.containsKey(msgHandler)) {
				List<MessageHandlerClient> list = MessageClientMap.get(msgHandler);
				if (!list.isEmpty()) {
					for (int i = 0; i < list.size(); i++) {
						MessageHandlerClient client = list.get(i);
						client.deviceStatusChanged(status);
					}
				} else {
					s_Logger.warn("Message client is empty");
				}
			}
		} else {
			s_Logger.warn("Cannot find the device MessageHandler object");
		}
	}

	/**
	 * start power reporting thread
	 * 
	 * @param client
	 *            : client object for the device
	 * @param entry
	 *            : device entry
	 */

	public void DeviceStartPowerReporting(MessageHandlerClient client, JposEntry entry) throws JposException {

		// To get device bus type
		String deviceBusType = (String) entry.getPropertyValue("deviceBus");
		String commKey = generateCommKey(entry);

		// With no EnablePowerReporting property the value is 1, so only an Ethernet bus starts a
		// ping thread.
		int pingTimeout = 1;
		if (entry.hasPropertyWithName("EnablePowerReporting")) {
			pingTimeout = ((Integer) entry.getPropertyValue("EnablePowerReporting")).intValue();
		}

		// check if it is under Ethernet connection
		if (deviceBusType.equalsIgnoreCase("Ethernet") || (pingTimeout == 10)) {

			if (PowerReportingMap.containsKey(client.getMessageHandler())) {
				s_Logger.info("Power reporting thread already started");
				PowerReport powerReport = PowerReportingMap.get(client.getMessageHandler());
				powerReport.addEventListener(client);

			} else {
				// start a new thread to ping the device
				MessageHandler msgHandler = getMessageHandler(client, entry);
				PowerReport powerReport = new PowerReport(entry, msgHandler);
				powerReport.addEventListener(client);
				Thread t = new Thread(powerReport, "TAG_INGENICO_Power_Reporting_" + commKey);
				t.start();
				// add it to the map
				PowerReportingMap.put(client.getMessageHandler(), powerReport);
				s_Logger.info("add to power reporting map");
			}

		} else {
			s_Logger.info("do not need to start a separated thread to do ping");
		}

	}

	/**
	 * stop power reporting thread
	 * 
	 * @param client
	 *            : client object for the device
	 * @param entry
	 *            : device entry
	 */
	public void DeviceStopPowerReporting(MessageHandlerClient client, JposEntry entry) throws JposException {

		// To get device bus type
		String deviceBusType = (String) entry.getPropertyValue("deviceBus");

		int pingTimeout = 1;
		if (entry.hasPropertyWithName("EnablePowerReporting")) {
			pingTimeout = ((Integer) entry.getPropertyValue("EnablePowerReporting")).intValue();
		}

		// check if it is under Ethernet connection
		if (deviceBusType.equalsIgnoreCase("Ethernet") || (pingTimeout == 10)) {
			// stop the thread to ping the device

			if (PowerReportingMap.containsKey(client.getMessageHandler())) {
				// Looks the handler up through getMessageHandler, which also re-adds the client to
				// the handler's client list.
				MessageHandler msgHandler = getMessageHandler(client, entry);
				PowerReport powerReport = PowerReportingMap.get(msgHandler);
				powerReport.removeEventListener(client);
				// remove it from the map when no listener is left
				int remaining = powerReport.getEventListenerNumber();
				if (remaining == 0) {
					powerReport.stop();
					PowerReportingMap.remove(client.getMessageHandler());
				}
			}

		} else {
			s_Logger.debug("do not need to stop a ping thread");
		}
	}

	public void DeviceStopPowerReporting() {
		s_Logger.info("stop power reporting if needed");
		if (PowerReportingMap.size() > 0) {
			// stop every power reporting, then clear the map

			Iterator<Entry<MessageHandler, PowerReport>> ir = PowerReportingMap.entrySet().iterator();

			// Every map entry's thread is stopped before the whole map is cleared.
			while (ir.hasNext()) {
				Map.Entry<MessageHandler, PowerReport> entry = ir.next();
				MessageHandler msgHandler = entry.getKey();
				entry.getValue().stop();
			}
			PowerReportingMap.clear();
		}
	}
	
	/**
	 * start the keep comm bus alive thread
	 * 
	 * @param client
	 *            : client object for the device
	 * @param entry
	 *            : device entry
	 */

	public void DeviceStartCommDaemon(MessageHandlerClient client, JposEntry entry) throws JposException {
		try {
			m_CommSem.acquireUninterruptibly();

			String commKey = generateCommKey(entry);
			if (CommDaemonMap.containsKey(client.getMessageHandler())) {
				s_Logger.info("Comm Daemon thread already started: " + commKey);
				CommDaemon commDaemon = CommDaemonMap.get(client.getMessageHandler());
				commDaemon.addEventListener(client);
			} else {
				// start a new comm daemon thread for the device
				MessageHandler msgHandler = getMessageHandler(client, entry);
				CommDaemon commDaemon = new CommDaemon(entry, msgHandler);
				commDaemon.addEventListener(client);
				// An enable command is sent synchronously before the thread starts, so the bus
				// reset is active before this call returns.
				commDaemon.enableCommBusReset();
				commDaemon.start();
				s_Logger.info("start comm daemon thread for: " + commKey);
				// add it to the map
				CommDaemonMap.put(client.getMessageHandler(), commDaemon);
				s_Logger.info("add to Comm Daemon map");
			}
		} finally {
			m_CommSem.release();
		}

	}
	
	/**
	 * stop the keep alive thread
	 * 
	 * @param client
	 *            : client object for the device
	 * @param entry
	 *            : device entry
	 */
	public void DeviceStopCommDaemon(MessageHandlerClient client, JposEntry entry) throws JposException {

		try {
			// use semaphore to stop comm daemon thread exclusively
			m_CommSem.acquireUninterruptibly();
			
			s_Logger.info("stop comm daemon for: " + client.toString());
			if (CommDaemonMap.containsKey(client.getMessageHandler())) {
				s_Logger.info("comm map find: " + client.getMessageHandler());
				// Uses getMessageHandler for the lookup, which re-registers the client with the
				// handler's client list.
				MessageHandler msgHandler = getMessageHandler(client, entry);
				CommDaemon commDaemon = CommDaemonMap.get(msgHandler);
				commDaemon.removeEventListener(client);
				// remove it from the map when no listener is left
				int remaining = commDaemon.getEventListenerNumber();
				if (remaining == 0) {
					// Removed from the map before the blocking stop, so a concurrent start under
					// the same semaphore cannot find a dying daemon.
					CommDaemonMap.remove(client.getMessageHandler());
					commDaemon.stopCommBusReset();
				}
			}
		} finally {
			m_CommSem.release();
		}
	}
	
	public void DeviceStopCommDaemon() {
		try {
			// use semaphore to stop comm daemon thread exclusively
			m_CommSem.acquireUninterruptibly();
			
			s_Logger.info("stop comm daemon");
			if (CommDaemonMap.size() > 0) {
				// stop every comm daemon, then clear the map

				Iterator<Entry<MessageHandler, CommDaemon>> ir = CommDaemonMap.entrySet().iterator();

				// As with power reporting, every daemon is stopped before the map is cleared.
				while (ir.hasNext()) {
					Map.Entry<MessageHandler, CommDaemon> entry = ir.next();
					CommDaemon commDaemon = entry.getValue();
					commDaemon.stopCommBusReset();
				}
				CommDaemonMap.clear();
			}
		} finally {
			m_CommSem.release();
		}
	}
}
