package com.alnolix.jpos.services;

import com.alnolix.api.jpos.config.EthernetConst;
import com.alnolix.api.jpos.config.HIDConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.services.i6k.KeyExchangeConnect_i6k;
import com.alnolix.jpos.services.telium.KeyExchangeConnect_Telium;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.RS232Const;

import org.apache.log4j.Logger;

/**
 * key Exchange Manager<br>
 * The key exchange is kept per device bus type and bus configuration
 */
public final class KeyExchangeManager implements UIAConst, JposConst {
	
  /** constant for comm key delimiter. */
	public static final String KEY_DELIMITER_COMM = "-"; //$NON-NLS-1$

  /** constant for service key delimiter. */
	public static final String KEY_DELIMITER_PARAM = "@"; //$NON-NLS-1$

  /** constant for rs232 device. */
	public static final String CONN_TYPE_RS232 = "CONN_TYPE_RS232"; //$NON-NLS-1$
	
  /** constant for usb hid device. */
	public static final String CONN_TYPE_USBHID = "CONN_TYPE_USBHID"; //$NON-NLS-1$
	
  /** constant for ethernet device. */
	public static final String CONN_TYPE_ETHERNET = "CONN_TYPE_ETHERNET"; //$NON-NLS-1$
	
  /** constant for unknown device. */
	public static final String CONN_TYPE_UNKNOWN = "CONN_TYPE_UNKNOWN"; //$NON-NLS-1$
	
  /** list of services supporting key echange. */
	public static final String[] SERVICES_NAME_IMPL_LIST = {
		"com.alnolix.jpos.services.i6k.LineDisplayService", 
		"com.alnolix.jpos.services.i6k.FormService", 
		"com.alnolix.jpos.services.i6k.MSRService", 
		"com.alnolix.jpos.services.i6k.PINPadService", 
		"com.alnolix.jpos.services.i6k.SignatureCaptureService",
		"com.alnolix.jpos.services.telium.LineDisplayService", 
		"com.alnolix.jpos.services.telium.MSRService", 
		"com.alnolix.jpos.services.telium.PINPadService", 
		"com.alnolix.jpos.services.telium.SignatureCaptureService"};
	
  /** hashtable of key exchange connections. */
	private static Hashtable<String, KeyExchangeConnect> m_keyExchangeConnect = new Hashtable<String, KeyExchangeConnect>();
	
	/** log4j logger */
	private static Logger s_Logger = Logger.getLogger(KeyExchangeManager.class);
	
	/**
	 * Generate the communication bus protocol key name.<br>
	 * protocol key = communication protocol name
	 * @param props jpos entry
	 * @return string key
	 */
	public static String generateDeviceBusProtocolKeyName(JposEntry props) {
		// The deviceBus property must be present; trimming a null value throws
		// NullPointerException. Any bus name other than RS232, HID or Ethernet gives the unknown
		// type.
		String strCommunicationProtocol = (String) props.getPropertyValue("deviceBus");
		if (strCommunicationProtocol.trim().equalsIgnoreCase("RS232")) { //$NON-NLS-1$
			return CONN_TYPE_RS232;
		}
		else if (strCommunicationProtocol.trim().equalsIgnoreCase("HID")) {//$NON-NLS-1$
			return CONN_TYPE_USBHID;
		}
		else if (strCommunicationProtocol.trim().equalsIgnoreCase("Ethernet")) {//$NON-NLS-1$
			return CONN_TYPE_ETHERNET;
		}
		else return CONN_TYPE_UNKNOWN;
	}
	
	/**
	 * Generate the communication bus parameters key name.<br>
	 * param key = value1@value2...
	 * @param props jpos entry
	 * @return string key
	 */
	public static String generateDeviceBusParametersKeyName(JposEntry props) {
		// build the parameters key based communication protocol
		String strCommunicationProtocol = (String) props.getPropertyValue("deviceBus");
		
		// An unrecognised bus yields an empty parameter part, so all such devices share the key
		// "conn_type_unknown-".
		if (strCommunicationProtocol.trim().equalsIgnoreCase("RS232")) {//$NON-NLS-1$
			return generateDeviceBusParametersKeyName(props, RS232Const.RS232_PROPS);
		}
		else if (strCommunicationProtocol.trim().equalsIgnoreCase("HID")) {//$NON-NLS-1$
			return generateDeviceBusParametersKeyName(props, HIDConst.HID_PROPS);
		}
		else if (strCommunicationProtocol.trim().equalsIgnoreCase("Ethernet")) {//$NON-NLS-1$
			return generateDeviceBusParametersKeyName(props, EthernetConst.ETHERNET_PROPS);
		}
		else return "";//$NON-NLS-1$
	}
	
	/**
	 * Generate communication bus parameters key based on selected properties.<br>
	 * param key = value1@value2...
	 * @param props jpos entry
	 * @param strPropertiexToAddToKey list of properties
	 * @return string key
	 */
	public static String generateDeviceBusParametersKeyName(JposEntry props, String[] strPropertiexToAddToKey) {
		StringBuffer commParamsBuffer = new StringBuffer();
		String strPropValueInternal;
		for (int i = 0; i < strPropertiexToAddToKey.length; i++) {
			// A property that is not set goes in as the text "null", so every key for a given bus
			// has the same number of fields.
			strPropValueInternal = String.valueOf(props.getPropertyValue(strPropertiexToAddToKey[i]));
			if (null != strPropValueInternal) {
				commParamsBuffer.append(strPropValueInternal.trim());
			}
			// The delimiter goes only between values, so values "COM1" and "9600" give
			// "COM1@9600", with no trailing "@".
			if (i < strPropertiexToAddToKey.length - 1) {
				commParamsBuffer.append(KEY_DELIMITER_PARAM);
			}
		}
		// The result is lowercased, so entries that differ only in case map to the same
		// connection.
		return commParamsBuffer.toString().toLowerCase();
	}
	
	/**
	 * Generate the key name.<br>
	 * key = protocol-param1@param2...
	 * @param props jpos entry
	 * @return string key
	 */
	public static String generateCommKey(JposEntry props) {
		StringBuffer bufferKeyValue = new StringBuffer();
		bufferKeyValue.append(generateDeviceBusProtocolKeyName(props));
		bufferKeyValue.append(KEY_DELIMITER_COMM);
		bufferKeyValue.append(generateDeviceBusParametersKeyName(props));
		// The whole key is lowercased, the protocol constant included. For example, RS232 with
		// port "COM1" and baud "9600" gives "conn_type_rs232-com1@9600", assuming those are the
		// RS232 properties.
		return bufferKeyValue.toString().toLowerCase();
	}
	/**
	 * Get the KeyExchange Connection for a certain key. if not exists, then it creates one.
	 * @param props jpos entry
	 * @param client message handler client
	 * @param msgHandler message handler
	 * @return KeyExchangeConnect object
	 * @throws JposException
	 */
	public static synchronized Object getKeyExchangeConnect(
			JposEntry props, 
			MessageHandlerClient client, 
			MessageHandler msgHandler) throws JposException {
		return addKeyExchangeConnect(props, client, msgHandler);
	}
	
	/**
	 * Check if the current configuration key is in the hashtable
	 * @param props jpos entry
	 * @return true, if current configuration key is in the hashtable
	*/
	public static synchronized boolean hasKeyExchangeConnect(JposEntry props) {
		// get current object key value
		String strCurrentConfigurationKey = generateCommKey(props);
		// test current object key value against all keys in the hashtable
		if (m_keyExchangeConnect.containsKey(strCurrentConfigurationKey)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the current configuration key is in the hashtable
	 * @param props jpos entry
	 * @param client message handler client
	 * @return true,if current configuration key is in the hashtable and its connect contains the client
	*/
	public static synchronized boolean hasKeyExchangeConnect(JposEntry props, MessageHandlerClient client) {
		// get current object key value
		String strCurrentConfigurationKey = generateCommKey(props);
		// test current object key value against all keys in the hashtable
		if (m_keyExchangeConnect.containsKey(strCurrentConfigurationKey) &&
				m_keyExchangeConnect.get(strCurrentConfigurationKey).containsClient(client)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Add a new key exchange connection to the hashtable
	 * @param props jpos entry
	 * @param client message handler client
	 * @param msgHandler message handler
	 * @return KeyExchangeConnect object
	 * @throws JposException
	 */
	protected static synchronized Object addKeyExchangeConnect(
			JposEntry props, 
			MessageHandlerClient client, 
			MessageHandler msgHandler) 
	throws JposException {
		KeyExchangeConnect keyExchangeConnect;
		// get key of current object
		String strCurrentConfigurationKey = generateCommKey(props);
		
		// One connection is kept per bus configuration key and shared by every client on that bus.
		// A client that arrives later is added to the existing entry, even if its platform differs
		// from the one already stored.
		if (m_keyExchangeConnect.containsKey(strCurrentConfigurationKey)) {
			keyExchangeConnect = m_keyExchangeConnect.get(strCurrentConfigurationKey);
			keyExchangeConnect.addClient(client);
		} else {
			// Platform value 1 selects the Telium implementation; every other value gets the i6k
			// one. Only the first client for a bus configuration decides this, because later
			// clients join the existing entry.
			if (client.getPlatform() == 1) {
				keyExchangeConnect = new KeyExchangeConnect_Telium();
			} else {
				keyExchangeConnect = new KeyExchangeConnect_i6k();
			}

			keyExchangeConnect.addClient(client);
			// The platform recorded on the connection is the one of the client that created it.
			keyExchangeConnect.__m_Platform = client.getPlatform();
			m_keyExchangeConnect.put(strCurrentConfigurationKey, keyExchangeConnect);
		}
		return keyExchangeConnect;
	}
	
	/**
	 * Reset the key exchange flag of the connection for the current configuration
	 * @param props jpos entry
	 * @param client message handler client
	 */
	protected static synchronized void resetKeyExchangeConnect(
			JposEntry props, 
			MessageHandlerClient client) {
		KeyExchangeConnect keyExchangeConnect;
		// get key of current object
		String strCurrentConfigurationKey = generateCommKey(props);
		s_Logger.debug("reset key exchange connect for: " + strCurrentConfigurationKey);
		
		// test if this configuration exists in the key exchange connect hashtable
		if (!m_keyExchangeConnect.containsKey(strCurrentConfigurationKey)) {
			s_Logger.warn("Cannot find this entry in Exchange Connect list");
			return;
		}
		
		keyExchangeConnect = m_keyExchangeConnect.get(strCurrentConfigurationKey);
		
		if (keyExchangeConnect != null)
			keyExchangeConnect.setExecuteKeyExchangeFlag(false);
		else
			s_Logger.warn("could not get exchange connect object");
	}

	/**
	 * Remove a key exchange connection from the hashtable if it exists
	 * @param props jpos entry
	 * @param client message handler client
	 * @param msgHandler message handler
	 * @return true/false
	 */
	protected static synchronized boolean removeKeyExchangeConnect( JposEntry props, MessageHandlerClient client, MessageHandler msgHandler) {
		boolean removeSucceed=false;
		KeyExchangeConnect keyExchangeConnect;
		
		// get key of current object
		String strCurrentConfigurationKey = generateCommKey(props);
		s_Logger.debug("remove key exchange connect for: " + strCurrentConfigurationKey);
		
		// test if this configuration exists in the key exchange connect hashtable 
		if (!m_keyExchangeConnect.containsKey(strCurrentConfigurationKey)) {
			s_Logger.debug("No connect found for key: " + strCurrentConfigurationKey);
			// A configuration with no entry counts as removed successfully.
			return true;
		}

                keyExchangeConnect = m_keyExchangeConnect.get(strCurrentConfigurationKey);
		s_Logger.debug("Get econn object");

		// The client is taken off the connection before the remaining client count is read.
		keyExchangeConnect.removeClient(client);
		s_Logger.debug("removed from econn list");
                
                // other clients remain: keep the entry and do not disable DH on the device
                if (keyExchangeConnect.clientSize() > 0 )
                {
                    s_Logger.debug("econn list size is not 0, keeping key in key exchange hash table");
                    return true;
                }
                
                //else if econn size is 0 then its safe to remove this entry
                try
                {
                    // Any failure while disabling DH on the device is only logged, so the entry is
                    // always dropped from the table afterwards.
                    keyExchangeConnect.performKeyExchangeEnableDH(props, client, msgHandler, false);
                }
                catch (Exception e) 
                {
                    s_Logger.debug(e.getMessage());
                }
                
		m_keyExchangeConnect.remove(strCurrentConfigurationKey);
        removeSucceed = true;
		
		return removeSucceed;
	}
	
	/**
	 * Remove a key exchange connection from the table if it exists
	 * @param comparisonObject object to verify
	 * @param props jpos entry
	 * @param client message handler client
	 * @param msgHandler message handler
	 * @param logger log4j logger
	 * @return true/false
	 */
	protected static synchronized boolean removeKeyExchangeConnect(
			Object comparisonObject, 
			JposEntry props, 
			MessageHandlerClient client, 
			MessageHandler msgHandler, 
			Logger logger) {
		
		boolean removeSucceed=false;
		
		// get key of current object
		String strCurrentConfigurationKey = generateCommKey(props);
		
		// The table entry under this configuration key is removed only when it is the very object
		// passed in. A matching object stored under another key leaves the table unchanged.
		if (m_keyExchangeConnect.containsValue(comparisonObject)) {
			// object is present in the hashtable, perform a matching between objects
			if (comparisonObject.equals(m_keyExchangeConnect.get(strCurrentConfigurationKey))) {
				// objects are the same and object has been retrieved successfully, remove this object
				removeSucceed = removeKeyExchangeConnect(props, client, msgHandler);
			}
		}
		return removeSucceed;
	}
	
	/**
	 * check if both keyexchangeconnect are the same.
	 * @param keyExchangeObj keyExchangeConnect
	 * @param keyExchangeConnect
	 * @return true, if both keyexchangeconnect are the same.
	 */
	public static boolean matchConnect(Object keyExchangeObj, KeyExchangeConnect keyExchangeConnect) {
		return m_keyExchangeConnect.get(keyExchangeObj).equals(keyExchangeConnect);
	}
	
	/**
	 * return true if the hashtable dont' contain any key exchange obj
	 * @return true if the hashtable dont' contain any key exchange obj
	 */
	public static boolean isKeyExchangeConnectEmpty() {
		return m_keyExchangeConnect.isEmpty();
	}
	
	/**
	 * return the enumeration of the keyexchange elements.
	 * @return the enumeration of the keyexchange elements.
	 */
	public static Enumeration enumKeyExchangeConnectElements() {
		return m_keyExchangeConnect.elements();
	}
	
	/**
	 * return enumeration of keyexchangeconnect keys
	 * @return enumeration of keyexchangeconnect keys
	 */
	public static Enumeration enumKeyExchangeConnectKeys() {
		return m_keyExchangeConnect.keys();
	}
	
	/**
	 * return hashtable entry set
	 * @return hashtable entry set
	 */
	public static Set getKeyExchangeConnectEntrySet() {
		return m_keyExchangeConnect.entrySet();
	}
	
	/**
	 * clear key exchange connect hashtable.
	 */
	public static synchronized void removeAllKeyExchangeConnect() {
		// This drops every entry without disabling DH on any device, unlike
		// removeKeyExchangeConnect.
		m_keyExchangeConnect.clear();
	}
	
	/**
	 * Check if terminal is data encrypted capable.<br>
	 * Verify if terminal is DH encryption capable<br>
	 * @param props jpos entry
	 * @param client message handler client
	 * @param msgHandler message handler
	 * @return true if device supports data encryption
	 */
	public static synchronized boolean isTerminalDataEncrypted(
			JposEntry props, 
			MessageHandlerClient client, 
			MessageHandler msgHandler) {
		
		boolean deviceSupportsEncryption = false;
		String capability="0";
		try {
			 // Telium devices report their capability through the message handler without querying
			 // IDs. Other platforms get a temporary i6k connection that is never put in the table
			 // and is used only to read the IDs.
			 if (client.getPlatform() == 1) {
					s_Logger.debug("Telium device support data Encryption: "+msgHandler.capKeyExchange());
					return msgHandler.capKeyExchange();
			}
			else
			{
				s_Logger.debug("check U32 device for data encryption support");
				KeyExchangeConnect keyExchangeConnect = new KeyExchangeConnect_i6k();
				keyExchangeConnect.addClient(client);
				keyExchangeConnect.executeGetIds(props, client, msgHandler);
				keyExchangeConnect.buildIDsMap();
				capability = keyExchangeConnect.getDHEnabled();
				// The device capability counts as enabled for "true" in any case or for "1".
				if (capability.trim().equalsIgnoreCase("true") || capability.trim().equalsIgnoreCase("1")) { //$NON-NLS-1$ //$NON-NLS-2$
					deviceSupportsEncryption = true;
				}
			}
		}
		catch (JposException jposExcp) {
			s_Logger.error("isTerminalDataEncrypted error");
		}
		s_Logger.debug("Terminal is data encrypted capable: " + deviceSupportsEncryption );
		return deviceSupportsEncryption;
	}
	
	/**
	 * Start key exchange.<br>
	 * Informs if key exchange must be executed
	 * @param props jpos entry
	 * @param client message handler client
	 * @param msgHandler message handler
	 * @throws JposException
	 */
	public static synchronized void startKeyExchange( 
			JposEntry props, 
			MessageHandlerClient client, 
			MessageHandler msgHandler ) throws JposException {

		// A null argument makes start a silent no-op.
		if (props == null || client == null || msgHandler == null) {
			return;
		}
		
		if (!IsImplementKeyEchange(props)) {
			s_Logger.debug("This service class does has key exchange functionality");
			return;
		}
		
		// A client already registered whose connection still has its flag set needs nothing more.
		// A cleared flag, from resetKeyExchangeConnect, falls through and reruns the exchange.
		if (hasKeyExchangeConnect(props, client)){
			s_Logger.debug("This service object has already been configured with keys");		
			String currentConfigurationKey = generateCommKey(props);
			KeyExchangeConnect currentKeyExchangeConnect = m_keyExchangeConnect.get(currentConfigurationKey);
			if(currentKeyExchangeConnect.getExecuteKeyExchangeFlag())
				return;
			else
				s_Logger.debug("Key Exchange Connection status has been changed");
		}

		int nb_retries=0;
		boolean keyExchangeConfigured = false;
		
		// "true" forces the exchange. Any other value, or no property at all, leaves the decision
		// to what the terminal reports.
		if (props.hasPropertyWithName("EnableDHKeyExchange")) {
			String strEnableProperty = (String) props.getPropertyValue("EnableDHKeyExchange");
			s_Logger.debug("found property EnableDHKeyExchange is set to " + strEnableProperty );
			if (strEnableProperty.trim().equalsIgnoreCase("true")) {
				keyExchangeConfigured = true;
			}
            else
            {
                keyExchangeConfigured = isTerminalDataEncrypted(props, client, msgHandler);
            }
		}
        else
        {
            keyExchangeConfigured = isTerminalDataEncrypted(props, client, msgHandler);
        }
      
        if (keyExchangeConfigured) { 
            	s_Logger.debug("Need to execute key exchange between driver and device");
		try {
			executeKeyExchange(props, client, msgHandler);
		}
		catch (Exception excp) {
			// There is exactly one retry, after 500 ms, with freshly generated prime parameters on
			// the same table entry, since addKeyExchangeConnect returns the existing connection.
			// The error thrown carries the first failure's message with code 111.
			try {
				s_Logger.warn("Key exchange failed, try one more time");
				Thread.sleep(500);

				// regenerate the prime parameters and retry once
				KeyExchangeConnect newKeyExchangeConnect = (KeyExchangeConnect)addKeyExchangeConnect(props, client, msgHandler);

				newKeyExchangeConnect.getKEDiffieHellman().resetPrimeParameters();
				newKeyExchangeConnect.getKEDiffieHellman().generatePrimeParameters();

				executeKeyExchange(props, client, msgHandler);
			}
			catch (Exception retryExcp) {
				s_Logger.error("Key exchange failed second time.");
				throw new JposException(
						111,
						excp.getMessage());
			}
		}
		}
	}	
	
	/**
	 * End key exchange for the jpos entry
	 * @param props jpos entry
	 * @param client message handler client
	 * @param msgHandler message handler
	 */
	public static synchronized void endKeyExchange( JposEntry props, MessageHandlerClient client, MessageHandler msgHandler ) {
		if (props == null || client == null || msgHandler == null) {
			return;
		}
		
		s_Logger.debug("end key exchange for: " + props.getLogicalName());
		
		if (!IsImplementKeyEchange(props)) {
			return;
		}
		
		// if there an existing key Exchange connect for this device configuration, then remove it
		// from the keyExchangeConnect list
		removeKeyExchangeConnect(props,client,msgHandler);
	}
	
	/**
	 * This method to replace the Hashed Number by the Term Number.<br>
	 * alway return a byte array of string
	 * @param props jpos entry
	 * @param client message handler client
	 * @param msgHandler message handler
	 * @param toReturn message response
	 * @return byte array message response with term number replaced
	 * @throws JposException
	 */
	public static synchronized byte[] replaceTermNum ( 
			JposEntry props, 
			MessageHandlerClient client, 
			MessageHandler msgHandler,
			byte[] toReturn ) throws JposException {
		String termNumber = null;
		
		// verify parameters
		if ((props==null) || (client==null) || (msgHandler==null) || (toReturn==null)) {
			return toReturn;
		}
		
		if (!IsImplementKeyEchange(props)) {
			return toReturn;
		}
		
		// if there is no key exchange connect available, skip this step
		if ( !hasKeyExchangeConnect(props, client )) {
			return toReturn;
		}
		
		// get key of current object
		String strCurrentConfigurationKey = generateCommKey(props);
		
		// get hashed number or bidir
		KeyExchangeConnect keyExchangeConnect  = (KeyExchangeConnect)m_keyExchangeConnect.get(strCurrentConfigurationKey);
		// Every occurrence of the decrypted serial number in the response is swapped for the
		// stored serial number. Conversion in both directions uses the platform default charset.
		termNumber = keyExchangeConnect.getSerialNumber();
		
		String hashedNumber = keyExchangeConnect.getSerialNumberDecrypt();
		String bidirStr = new String(toReturn);
		bidirStr = bidirStr.replace(hashedNumber, termNumber);		
		toReturn = bidirStr.getBytes();
		
		return toReturn;
	}

	/**
	 * Decrypt data
	 * @param props jpos entry
	 * @param client message handler client
	 * @param msgHandler message handler
	 * @param toDecrypt data to decrypt
	 * @return decrypted data
	 * @throws JposException
	 */
	public static synchronized byte[] decrypt (
			JposEntry props, 
			MessageHandlerClient client, 
			MessageHandler msgHandler,
			byte[] toDecrypt ) throws JposException {
		KeyExchangeConnect keyExchangeConnect  = null;
		
		// verify parameters
		if ((props==null) || (client==null) || (msgHandler==null) || (toDecrypt==null)) {
			return toDecrypt;
		}

		if (!IsImplementKeyEchange(props)) {
			return toDecrypt;
		}
		
		// Another client may already have set up the connection for this bus. Without the
		// property, or with a value other than "true", data passes through unchanged unless that
		// shared connection has its flag set. With "true", the exchange runs now for this client.
		if ( !hasKeyExchangeConnect(props, client )) {			
			if (!props.hasPropertyWithName("EnableDHKeyExchange")) {
				
				// get key of current object
				String strCurrentConfigurationKey = generateCommKey(props);
				keyExchangeConnect  = (KeyExchangeConnect)m_keyExchangeConnect.get(strCurrentConfigurationKey);
				try {
					if (null == keyExchangeConnect) {
						return toDecrypt;
					} else if (keyExchangeConnect.isExecuteKeyExchangeFlag() == false) {
						return toDecrypt;
					}
				}catch (Exception excp) {
					throw new JposException(
							111,
							excp.getMessage());
				}
			} else if (((String) props.getPropertyValue("EnableDHKeyExchange")).trim().equalsIgnoreCase("true")) {
				try {
					executeKeyExchange(props, client, msgHandler);
				} catch (Exception excp) {
					throw new JposException(
							111,
							excp.getMessage());
				}
			} else {
				// get key of current object
				String strCurrentConfigurationKey = generateCommKey(props);
				keyExchangeConnect  = (KeyExchangeConnect)m_keyExchangeConnect.get(strCurrentConfigurationKey);
				if (null == keyExchangeConnect ) {
					return toDecrypt;
				} else if (keyExchangeConnect.isExecuteKeyExchangeFlag() == false ) {
					return toDecrypt;
				}
			}			
		}
		
		// get key of current object
		String strCurrentConfigurationKey = generateCommKey(props);
		// From here the shared connection for this configuration decides: flag set means the data
		// is decrypted, flag clear means it is returned as given.
		keyExchangeConnect  = (KeyExchangeConnect)m_keyExchangeConnect.get(strCurrentConfigurationKey);

		try {
			if (keyExchangeConnect.isExecuteKeyExchangeFlag()) {
				return keyExchangeConnect.decrypt(toDecrypt);
			}else{
				return toDecrypt;
			}
		} catch (Exception excp) {
			throw new JposException(
					111,
					excp.getMessage());
		}
	}

	/**
	 * Encrypt data
	 * @param props jpos entry
	 * @param client message handler client
	 * @param msgHandler message handler
	 * @param toEncrypt data to encrypt
	 * @return encrypted data
	 * @throws JposException
	 */
	public static synchronized byte[] encrypt ( 
			JposEntry props, 
			MessageHandlerClient client, 
			MessageHandler msgHandler,
			byte[] toEncrypt ) throws JposException {
		KeyExchangeConnect keyExchangeConnect  = null;
		
		// verify parameters
		if ((props==null) || (client==null) || (msgHandler==null) || (toEncrypt==null)) {
			return toEncrypt;
		}

		if (!IsImplementKeyEchange(props)) {
			return toEncrypt;
		}
		
		// This follows the same rules as decrypt for a client that is not registered: with no
		// property, the shared connection is used only when its flag is set, and "true" runs the
		// exchange first.
		if ( !hasKeyExchangeConnect(props, client )) {			
			if (!props.hasPropertyWithName("EnableDHKeyExchange")) {
				
				// get key of current object
				String strCurrentConfigurationKey = generateCommKey(props);
				keyExchangeConnect  = (KeyExchangeConnect)m_keyExchangeConnect.get(strCurrentConfigurationKey);
				try {
					if (null == keyExchangeConnect) {
						return toEncrypt;
					} else if (keyExchangeConnect.isExecuteKeyExchangeFlag() == false) {
						return toEncrypt;
					}
				}catch (Exception excp) {
					throw new JposException(
							111,
							excp.getMessage());
				}
			} else if (((String) props.getPropertyValue("EnableDHKeyExchange")).trim().equalsIgnoreCase("true")) {
				try {
					executeKeyExchange(props, client, msgHandler);
				} catch (Exception excp) {
					throw new JposException(
							111,
							excp.getMessage());
				}
			} else {
				// get key of current object
				String strCurrentConfigurationKey = generateCommKey(props);
				keyExchangeConnect  = (KeyExchangeConnect)m_keyExchangeConnect.get(strCurrentConfigurationKey);
				if (null == keyExchangeConnect ) {
					return toEncrypt;
				}
			}			
		}
		
		// get key of current object
		String strCurrentConfigurationKey = generateCommKey(props);
		keyExchangeConnect  = (KeyExchangeConnect)m_keyExchangeConnect.get(strCurrentConfigurationKey);

		try {
			// While the connection's flag is clear, data goes out unencrypted.
			if (keyExchangeConnect.isExecuteKeyExchangeFlag()) {
				return keyExchangeConnect.encrypt(toEncrypt);
			}else{
				return toEncrypt;
			}
		} catch (Exception excp) {
			throw new JposException(
					111,
					excp.getMessage());
		}
	}

	/**
	 * Check if DH feature and HashVerification are enable.<br>
	 * Compare the DirectIO data to the serialNumber if data is given.<br>
	 * Return the serialNumber otherwise.
	 * @param props jpos entry
	 * @param client message handler client
	 * @param msgHandler message handler
	 * @param data data to compare
	 * @return verification message if data is given, serial number otherwise
	 * @throws JposException
	 */
	public static synchronized byte[] directIO (JposEntry props, MessageHandlerClient client, MessageHandler msgHandler,
			byte[] data) throws JposException {
		byte[] retData = null;
		KeyExchangeConnect keyExchangeConnect = null;
		
		// Error extents used below: 223 not implemented, 219 hash verification off, 220 DH not
		// configured, 221 no hash yet, 222 decoding or exchange failure. All of them use code 114.
		if (!IsImplementKeyEchange(props)) {
			int errorExtentCode = 223;
			String description = "Diffie-Hellman key exchange not implemented";
			
			s_Logger.fatal(description);
			throw new JposException (
				114,
				errorExtentCode,
				description,
				null);
		}
		
		// HashVerification must be present and equal to "true", ignoring case and surrounding
		// spaces.
		if (props.hasPropertyWithName("HashVerification")) {
			if (!((String) props.getPropertyValue("HashVerification")).trim().equalsIgnoreCase("true")) {				
				int errorExtentCode = 219;
				String description = "Not Configured for Hash Verification";
				s_Logger.fatal(description);
				throw new JposException (
						114,
						errorExtentCode,
						description,
						null);			
				}
		}
		else {
			int errorExtentCode = 219;
			String description = "Not Configured for Hash Verification";
			s_Logger.fatal(description);
			throw new JposException (
					114,
					errorExtentCode,
					description,
					null);			
		}			
		
		// An unregistered client with EnableDHKeyExchange "true" triggers the exchange here. A
		// failure is reported as 222 with the cause attached.
		if (!hasKeyExchangeConnect(props, client)){						
			if (!props.hasPropertyWithName("EnableDHKeyExchange")) {
				int errorExtentCode = 220;
				String description = "Not Configured for Diffie Hellman";
				s_Logger.fatal(description);
				throw new JposException (
						114,
						errorExtentCode,
						description,
						null);			
			} else {
				if (!((String) props.getPropertyValue("EnableDHKeyExchange")).trim().equalsIgnoreCase("true")) {
					int errorExtentCode = 220;
					String description = "Not Configured for Diffie Hellman";
					s_Logger.fatal(description);
					throw new JposException (
							114,
							errorExtentCode,
							description,
							null);			
				}
				try {
					executeKeyExchange(props, client, msgHandler);
				} catch (Exception excp) {
					int errorExtentCode = 222;
					String description = "Hash Received but with error decoding";
					s_Logger.fatal(description);
					throw new JposException (
							114,
							errorExtentCode,
							description,
							excp);			
				}
				
			}			
		} else {
			if (!props.hasPropertyWithName("EnableDHKeyExchange")) {
				int errorExtentCode = 220;
				String description = "Not Configured for Diffie Hellman";
				s_Logger.fatal(description);
				throw new JposException (
						114,
						errorExtentCode,
						description,
						null);			
			}
			boolean keyExchangeConfigured = ((String) props.getPropertyValue("EnableDHKeyExchange")).trim().equalsIgnoreCase("true");
			if (!keyExchangeConfigured) {
				int errorExtentCode = 220;
				String description = "Not Configured for Diffie Hellman";
				s_Logger.fatal(description);
				throw new JposException (
						114,
						errorExtentCode,
						description,
						null);			
			} 
		}
		
		String strCurrentConfigurationKey = generateCommKey(props);
		keyExchangeConnect  = (KeyExchangeConnect)m_keyExchangeConnect.get(strCurrentConfigurationKey);
		
		// A connection that exists but has never completed an exchange, so its flag is false, is
		// reported as 221 and not as 220.
		if (keyExchangeConnect == null || keyExchangeConnect.isExecuteKeyExchangeFlag() == false) {
			if (keyExchangeConnect == null) {
				int errorExtentCode = 220;
				String description = "Not Configured for Diffie Hellman";
				s_Logger.fatal(description);
				throw new JposException (
						114,
						errorExtentCode,
						description,
						null);			
			} else {
				int errorExtentCode = 221;
				String description = "No Hash Received";
				s_Logger.fatal(description);
				throw new JposException (
						114,
						errorExtentCode,
						description,
						null);			
			} 
		}
		
		String hashedComparison = keyExchangeConnect.getSerialNumber();
		if (hashedComparison == null || hashedComparison.length() == 0) {
			int errorExtentCode = 222;
			String description = "Hash Received but with error decoding";
			s_Logger.fatal(description);
			throw new JposException (
					114,
					errorExtentCode,
					description,
					null);			
		}
		
		String dataString = "";
		if (null != data) {
			dataString = new String(data);
		}
		
		dataString = dataString.trim();
		
		// Data that is non-blank after trimming is checked against the terminal serial number.
		// Blank or null data returns the serial number itself. The success message quotes the
		// untrimmed data.
		if ( dataString.length()> 0) {
			keyExchangeConnect.compareGetStatsHashTerminalSerialNumber(dataString);
			dataString = String.format("Hash Verification of terminal number [%s] succeed", new String(data));
			retData = dataString.getBytes();
		}
		else {
			retData = hashedComparison.getBytes(); 
		}
			
		return retData;
	}

	/**
	 * Check if key exchange is implemented for the given service.
	 * @param props jpos entry
	 * @return true/false
	 */
	public static boolean IsImplementKeyEchange( JposEntry props )
	{
		boolean implementKeyEchange=false;
		
		// make sure current service class is in the list of services supporting key exchange
		Object serviceObject = null;
		// A missing serviceClass, or any exception while reading it, counts as not supporting key
		// exchange.
		if( props.hasPropertyWithName("serviceClass")) {
			try{
				String serviceclassName = (String) props.getPropertyValue("serviceClass");
				implementKeyEchange = validateServicesName(serviceclassName);
			}
			catch(Exception excp) {}
			
		}
		return implementKeyEchange;
	}
	
	/**
	 * Validate the service name.
	 * @param val service class name
	 * @return true/false
	 */
	public static boolean validateServicesName(String val){
		int i = 0;
		
		for (; i < SERVICES_NAME_IMPL_LIST.length; i++) {
			// The match is exact and case sensitive against the fully qualified class names in the
			// list.
			if( val.equals(SERVICES_NAME_IMPL_LIST[i])){
				return true;
			}
		}
		return false;
	}

	/**
	 * Execute the key exchange on the connection for this configuration, creating it if needed.
	 * @param props jpos entry
	 * @param client message handler client
	 * @param msgHandler message handler
	 * @throws JposException
	 */
	protected static synchronized void executeKeyExchange( JposEntry props,  MessageHandlerClient client,  MessageHandler msgHandler ) throws JposException
	{
		// This creates or joins the shared connection for the configuration, registering the
		// client, before running the exchange on it.
		KeyExchangeConnect keyExchangeConnectObject = (KeyExchangeConnect)addKeyExchangeConnect(props, client, msgHandler);
		keyExchangeConnectObject.executeKeyExchange(props, client, msgHandler);
	}
}
