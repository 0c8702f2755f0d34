package com.alnolix.api.jpos.config;

/**
 * Names the properties an Ethernet connection reads; a missing property falls back to the DEFAULT_
 * value below.
 */
public interface EthernetConst {

	/** Configurable Prop : IP address */
    String ETHERNET_IP_ADDRESS_PROP_NAME = "ipaddress";
    /** Configurable Prop : port */
    String ETHERNET_PORT_PROP_NAME = "port";

    /** Possible props list */
    String[] ETHERNET_PROPS = { ETHERNET_IP_ADDRESS_PROP_NAME, ETHERNET_PORT_PROP_NAME };

    /**
     * Loopback address, the default host, so the service reaches a device on the same machine
     * unless configured otherwise.
     */
    String ETHERNET_LOCALHOST = "127.0.0.1";
    String ETHERNET_PORT_8080 = "8080";
    /**
     * The default port, since DEFAULT_ETHERNET_PORT_VALUE points here and not at 8080.
     */
    String ETHERNET_PORT_12000 = "12000";
    
    /** Default IP address */
    String DEFAULT_ETHERNET_IP_ADDRESS_VALUE = ETHERNET_LOCALHOST;
    /** Default port */
    String DEFAULT_ETHERNET_PORT_VALUE = ETHERNET_PORT_12000;


}
