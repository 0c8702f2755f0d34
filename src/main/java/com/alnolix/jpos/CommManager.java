package com.alnolix.jpos;

import com.alnolix.api.jpos.config.EthernetConst;
import com.alnolix.api.jpos.config.HIDConst;
import com.alnolix.comm.CommParameters;
import com.alnolix.comm.DeviceStreamIfc;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * Keeps the shared comm objects and comm parameters of the devices.
 * Comm objects are keyed by the connection type and the connection
 * parameters of a JposEntry, so devices with the same connection share
 * one comm object.
 */
public final class CommManager {

	/////////////////////////////////////////////////////////////////////////
	// private members

	/**
	 * Parameter store for the comm objects.
	 */
	private static Hashtable RS232Parms = new Hashtable();

	/**
	 * Connection repository for the comm objects.
	 */
	private static Hashtable<String, DeviceStreamIfc> RS232Connect = new Hashtable<String, DeviceStreamIfc>();

	/**
	 * Separates the connection type from the parameter part of a comm key, e.g.
	 * "conn_type_rs232-com1".
	 */
	private static final String KEY_DELIMITER_COMM = "-";

	private static final String KEY_DELIMITER_PARAM = "@";

	private static final String CONN_TYPE_RS232 = "CONN_TYPE_RS232";

	private static final String CONN_TYPE_USBHID = "CONN_TYPE_USBHID";

	private static final String CONN_TYPE_ETHERNET = "CONN_TYPE_ETHERNET";

	private final static String CONN_TYPE_UNKNOWN = "CONN_TYPE_UNKNOWN";

	/**
	 * Only the port name identifies an RS232 connection, so entries that differ in baud rate or
	 * other settings still share one comm object.
	 */
	private final static String[] RS232_PROPS = new String[] {
														"portName",
	};

	private static Logger s_Logger = Logger.getLogger(CommManager.class);

	/////////////////////////////////////////////////////////////////////////
	// key generation

	private static String generateDeviceBusProtocolKeyName(JposEntry jEntry) {
		// A missing "deviceBus" property throws a NullPointerException here, because trim is
		// called on the value without a check.
		String deviceBus = (String)jEntry.getPropertyValue("deviceBus");
		if (deviceBus.trim().equalsIgnoreCase("RS232"))
			return CONN_TYPE_RS232;
		if (deviceBus.trim().equalsIgnoreCase("HID"))
			return CONN_TYPE_USBHID;
		if (deviceBus.trim().equalsIgnoreCase("Ethernet"))
			return CONN_TYPE_ETHERNET;
		// Any other bus type maps to a single shared type name, so all unknown-bus entries fall
		// into one comm key.
		return CONN_TYPE_UNKNOWN;
	}

	private static String generateDeviceBusParametersKeyName(JposEntry jEntry)
	{
		String deviceBus = (String)jEntry.getPropertyValue("deviceBus");
		if (deviceBus.trim().equalsIgnoreCase("RS232"))
			return generateDeviceBusParametersKeyName(jEntry, RS232_PROPS);
		if (deviceBus.trim().equalsIgnoreCase("HID"))
			return generateDeviceBusParametersKeyName(jEntry, HIDConst.HID_PROPS);
		if (deviceBus.trim().equalsIgnoreCase("Ethernet"))
			return generateDeviceBusParametersKeyName(jEntry, EthernetConst.ETHERNET_PROPS);
		// Unknown buses add no parameters, so such a key ends in the delimiter, as in
		// "conn_type_unknown-".
		return "";
	}

	/**
	 * Joins the values of the listed properties with KEY_DELIMITER_PARAM.
	 * @param jEntry
	 * @param jPropsList
	 * @return the lower-case parameter key
	 */
	private static String generateDeviceBusParametersKeyName(JposEntry jEntry, String[] jPropsList) {
		StringBuffer port = new StringBuffer();
		String temp;
		for (int i=0;i<jPropsList.length;i++)
		{
			// String.valueOf never returns null; a missing property becomes the text "null", which
			// is then part of the key.
			temp=String.valueOf(jEntry.getPropertyValue(jPropsList[i]));
			if ( temp != null) port.append(temp.trim());
			// The delimiter goes only between values, so n properties give n-1 delimiters and no
			// trailing one.
			if (i < jPropsList.length-1) 	port.append(KEY_DELIMITER_PARAM);
		}
		// Lower-casing makes port names such as "COM1" and "com1" map to the same comm object.
		return port.toString().toLowerCase();
	}


	/**
	 * @param jEntry
	 * @return the lower-case key of the comm object for the entry
	 */
	private static String generateCommKey(JposEntry jEntry) {
		StringBuffer execKey = new StringBuffer();
		execKey.append(generateDeviceBusProtocolKeyName(jEntry));
		execKey.append(KEY_DELIMITER_COMM);
		execKey.append(generateDeviceBusParametersKeyName(jEntry));
		// The whole key is lower case, so keys passed to addRS232Connect must be lower case to be
		// found by getRS232Connect.
		return execKey.toString().toLowerCase();
	}

	/**
	 * Private method to instantiate the comm object.
	 * @param jEntry
	 * @return the new comm object
	 * @throws JposException
	 */
	private static DeviceStreamIfc setUpPort(JposEntry jEntry)
	throws JposException {
		DeviceStreamIfc connection = null;
		Class commClass = null;
		// Evaluated before the try block, so a failure here is not wrapped in a JposException.
		boolean useCodeMindersDriver = useCodeMindersDriver(jEntry);
		String deviceBus = (String)jEntry.getPropertyValue("deviceBus");

		try {
			// use a matching comm class
			if (jEntry.hasPropertyWithName("commClass")) {
				String commClassName = (String)jEntry.getPropertyValue("commClass");
				commClass = Class.forName(commClassName);
				s_Logger.debug("create comm class: " + commClassName);
			} else if (deviceBus.equalsIgnoreCase("HID")
					&& useCodeMindersDriver) {
				commClass = Class.forName("com.alnolix.comm.USBHIDDeviceStream");
			} else {
				commClass = Class.forName("com.alnolix.comm.DeviceStream");
			}
			// Every comm class must have a public constructor taking (String, Object); it receives
			// the logical name and the JposEntry.
			Class[] argTypes = new Class[] { String.class, Object.class };
			Constructor contructor = commClass.getConstructor(argTypes);
			Object[] args = new Object[] { jEntry.getLogicalName(), jEntry };
			connection = (DeviceStreamIfc)contructor.newInstance(args);
		}
		catch (Exception e) {
			s_Logger.fatal("Cannot create Comm Object", e);
			// Every failure to load or build the class is reported as JPOS_E_FAILURE, with the
			// cause message only.
			throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage());
		}
		return connection;
	}

	/**
	 * Public method to get the comm object.
	 * @param jEntry
	 * @return the comm object for the entry
	 * @throws JposException
	 */
	public static DeviceStreamIfc getRS232Connect(JposEntry jEntry)
	throws JposException {
		String key = generateCommKey(jEntry);
		// Check then insert is not atomic, so two threads may each create a comm object for the
		// same key, and the later put replaces the earlier one.
		if (RS232Connect.containsKey(key))
			return RS232Connect.get(key);
		// no connection exists yet, set up a port and add it
		// to the collection.
		DeviceStreamIfc connection = setUpPort(jEntry);
		RS232Connect.put(key, connection);
		return connection;
	}

	/**
	 * Public method to determine if there is an existing comm object
	 * in the collection for the entry.
	 * @param jEntry
	 * @return true if a comm object exists
	 */
	public static boolean hasRS232Connect(JposEntry jEntry) {
		String key = generateCommKey(jEntry);
		if (RS232Connect.containsKey(key)) {
			return true;
		}
		else return false;
	}

	/**
	 * Public method to add a comm object to the comm object collection.
	 * @param key
	 * @param connection
	 */
	public static void addRS232Connect(String key, DeviceStreamIfc connection) {
		// The key is stored as given, with no lower-casing or check against generateCommKey.
		RS232Connect.put(key, connection);
	}

	/**
	 * Public method to remove a comm object from the collection
	 * based on a key value.
	 * @param jEntry
	 */
	public static void removeRS232Connect(JposEntry jEntry) {
		String key = generateCommKey(jEntry);
		// Only the map entry is removed; the comm object itself is not closed here.
		RS232Connect.remove(key);
	}

	public static boolean isRS232ConnectEmpty() {
		return RS232Connect.isEmpty();
	}

	public static Enumeration enumRS232ConnectElements() {
		return RS232Connect.elements();
	}

	public static Enumeration enumRS232ConnectKeys() {
		return RS232Connect.keys();
	}

	/**
	 * The set is a live view of the map, so removals through it change the shared connections.
	 */
	public static Set getRS232ConnectEntrySet() {
		return RS232Connect.entrySet();
	}

	/**
	 * Public method to add the comm parameters object to the collection.
	 * @param key
	 * @param Parms
	 * @return the previous value held by the key
	 */
	public static Object addRS232Parms(Object key, CommParameters Parms) {
		// The parameter keys are independent of the comm keys built by generateCommKey.
		return RS232Parms.put(key, Parms);
	}

	/**
	 * Public method to get the comm parameters.
	 * @param key
	 * @return the comm parameters held by the key
	 */
	public static Object getRS232Parms(Object key) {
		return RS232Parms.get(key);
	}

	/**
	 * Public method that compares the comm parameters held by the key
	 * with the given comm parameters.
	 * @param key
	 * @param connection
	 * @return true if they are equal
	 */
	public static boolean matchParms(Object key, CommParameters connection) {
		// Throws NullPointerException when no parameters are stored under the key.
		return RS232Parms.get(key).equals(connection);
	}

	/**
	 * Public method that returns the empty status of the collection.
	 * @return true if the collection is empty
	 */
	public static boolean isRS232ParmsEmpty() {
		return RS232Parms.isEmpty();
	}

	/**
	 * Public method that enumerates the collection values.
	 * @return the enumeration of the values
	 */
	public static Enumeration enumRS232ParmsElements() {
		return RS232Parms.elements();
	}

	/**
	 * Public method that enumerates the collection keys.
	 * @return the enumeration of the keys
	 */
	public static Enumeration enumRS232ParmsKeys() {
		return RS232Parms.keys();
	}

	public static Set getRS232ParmsEntrySet() {
		return RS232Parms.entrySet();
	}

	/**
	 * Decides whether an HID device uses USBHIDDeviceStream. Checks run in order and the first
	 * match wins: port "HIDX", a "productId" property, a non-Windows OS, a 64-bit Windows JVM, and
	 * finally whether the default driver class can be loaded.
	 */
	private static boolean useCodeMindersDriver(JposEntry jEntry) {
		String deviceBus = (String)jEntry.getPropertyValue("deviceBus");
		if (deviceBus == null || !deviceBus.equalsIgnoreCase("HID")) return false;
		String portName = (String)jEntry.getPropertyValue("portName");
		// A missing "portName" on an HID entry throws a NullPointerException here.
		if (portName.equalsIgnoreCase("HIDX")) {
			s_Logger.debug("device port is HIDX, let's use CodeMinders Driver");
			return true;
		}
		if (jEntry.hasPropertyWithName("productId")) {
			s_Logger.debug("use CodeMinders Driver");
			return true;
		}
		String osName = System.getProperty("os.name").toLowerCase();
		s_Logger.debug("os.name: " + osName);
		// Any OS whose name lacks "win" always uses the new driver.
		if (osName.indexOf("win") < 0) return true;
		String osArch = System.getProperty("os.arch").toLowerCase();
		s_Logger.debug("os.arch: " + osArch);
		// Only the JVM architecture is checked, so a 32-bit JVM on 64-bit Windows goes on to the
		// class check.
		if (osArch.equalsIgnoreCase("amd64")) return true;
		try {
			// the default driver is used only if its class is available
			Class.forName("com.alnolix.comm.UsbhidDriver",
						false, CommManager.class.getClassLoader());
			s_Logger.debug("use default hid driver");
			return false;
		} catch (ClassNotFoundException e) {}

		s_Logger.debug("use new hid driver");
		return true;
	}
}
