package com.alnolix.comm;

/**
 * Internal states for ethernet link.
 * 
 */
public enum EthernetConnectState
{
	/**
	 * signal the shutdown event to the periodic ping thread
	 */
	SHUTDOWN,
	/**
	 * pause the ping thread
	 */
	PAUSE,
	/**
	 * resume the ping thread
	 */
	RESUME,
	/**
	 * the ping was successful
	 */
	PING_RESPONSE_SUCCESS,
	/**
	 * Reports a ping error
	 */
	PING_RESPONSE_ERROR
}
