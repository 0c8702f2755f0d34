/*
 * Holds a process-wide table of EthernetConnect objects keyed by host and port, so every caller
 * that asks for the same endpoint gets the same connection object. It also holds a separate list
 * of MessageHandlerClient instances. Both collections are created once when the class loads.
 * Methods that add or remove entries are static synchronized and lock on NetManager.class. The
 * enumeration and entry-set accessors are not synchronized and hand out views of the shared table,
 * not copies.
 */
package com.alnolix.comm;

import com.alnolix.jpos.services.MessageHandlerClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import jpos.JposException;

import org.apache.log4j.Logger;

/**
 * We use this manager to control the newtork connections.
 * We want to shared the network connection for the same network ip:port between multi jpos controls.
 * Put all new EthernetConnect into the manager.
 * 
 */
public final class NetManager {

    /**
     * Values are typed Object but are only ever stored as EthernetConnect, which
     * removeEthernetConnect relies on when it casts.
     */
    private static Hashtable<String, Object> m_etherConnect = null;
    private static Vector<MessageHandlerClient> m_MessageHandlerClientVector = null;
    private static Logger s_Logger = org.apache.log4j.Logger.getLogger(NetManager.class);

    static {
        // Runs once at class load, when both fields are still null, so both collections always
        // exist before any method is called.
        if (m_etherConnect == null) {
            m_etherConnect = new Hashtable<String, Object>();
        }
        if (m_MessageHandlerClientVector == null) {
            m_MessageHandlerClientVector = new Vector<MessageHandlerClient>();
        }
    }

    /*
     * use the network ip:port as the key.
     */
    public static String generateKey(String host, int port) {
        StringBuffer key = new StringBuffer();
        key.append(host).append("_").append(port);
        return key.toString().toLowerCase();
    }

    /**
     * we only use the network ip and port, and issue same connect for same ip:port.
     */
    public synchronized static Object getEthernetConnect(String host, int port, MessageHandlerClient client)
            throws JposException {

        return addEthernetConnect(host, port, client);
    }

    /**
     * Returns the connection already stored under the key, or builds and stores a new one. The
     * class lock keeps two callers with the same endpoint from both creating one.
     */
    public synchronized static Object addEthernetConnect(String host, int port, MessageHandlerClient client)
            throws JposException {
        String key = generateKey(host, port);
        if (m_etherConnect.containsKey(key)) {
            s_Logger.debug("ethernet has been created in list: " + key);
            return m_etherConnect.get(key);
        } else {
            s_Logger.debug("create a new ethernet connection for: " + key);
            // create the new connection for the host:port.
            EthernetConnect etherConnect = new EthernetConnect(host, port);
            m_etherConnect.put(key, etherConnect);
            return etherConnect;
        }
    }
    /**
     * Membership uses Vector.contains (equals), so a client already listed is not added twice, and
     * the method still returns true.
     */
    public synchronized static boolean addClient(MessageHandlerClient client) {
      if(m_MessageHandlerClientVector.contains(client)) {
          s_Logger.debug("client is already in lists: " + client);
          return true;
      } else {
          s_Logger.debug("add client into list: " + client);
          return m_MessageHandlerClientVector.add(client);
      } 
    }
    /**
     * Returns true when the client was never listed, so a true result means the client is no
     * longer in the list.
     */
    public synchronized static boolean removeClient(MessageHandlerClient client) {
      if(!m_MessageHandlerClientVector.contains(client)) {
          s_Logger.debug("client does not in list: " + client);
          return true;
      } else {
          s_Logger.debug("client list: " + m_MessageHandlerClientVector);
          s_Logger.debug("remove client from list: " + client);
          return m_MessageHandlerClientVector.remove(client);
      } 
    }
    /**
     * With force set, the connection is closed with the caller's logger before its entry is
     * dropped. An absent key also returns true, so true means no entry remains for this endpoint.
     */
    public synchronized static boolean removeEthernetConnect(String host, int port, 
        MessageHandlerClient client, boolean force, Logger logger) {
        String key = generateKey(host, port);
        if (m_etherConnect.containsKey(key)) {
            EthernetConnect etherConnect = (EthernetConnect)m_etherConnect.get(key); 
            if (force) {
                s_Logger.debug("force to close connection");
                etherConnect.close(logger);
            }
            s_Logger.debug("remove " + key + " from connection list");
            return m_etherConnect.remove(key) != null;
        }

        s_Logger.debug("cannot find in ethernet connection list");
        return true;
    }
    /**
     * Removes the entry only when connectObj equals the connection stored under this host and
     * port. A different or stale object leaves the table alone and returns false.
     */
    public synchronized static boolean removeEthernetConnect(Object connectObj, String host, int port, 
        MessageHandlerClient client, boolean force, Logger logger) {
        String key = generateKey(host, port);

        boolean result = false;
        if(m_etherConnect.containsValue(connectObj) 
            && connectObj.equals(m_etherConnect.get(key))) {
            result = removeEthernetConnect(host, port, client, force, logger);
        }
        return result;
    }
    
    /**
     * For a key that is not in the table, get returns null and this call throws
     * NullPointerException.
     */
    public static boolean matchConnect(Object key, EthernetConnect etherConnect) {
        return m_etherConnect.get(key).equals(etherConnect);
    }
    
    public static boolean isEthernetConnectEmpty() {
        return m_etherConnect.isEmpty();
    }
    
    public static Enumeration enumEthernetConnectElements() {
        return m_etherConnect.elements();
    }

    public static Enumeration enumEthernetConnectKeys() {
        return m_etherConnect.keys();
    }
    
    public static Set getEthernetConnectEntrySet() {
        return m_etherConnect.entrySet();
    }
    
    /**
     * Empties the table without closing any connection in it.
     */
    public   synchronized static void removeAllEthernetConnect() {
        m_etherConnect.clear();
    }

}
