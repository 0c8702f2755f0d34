package com.alnolix.comm;

import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;

/**
 * Interface for communication while using Ethernet and Serial ports
 * 
 */

public interface DeviceStreamIfc
{
	/**
	 * Sends an approiate message to the device
	 * 
	 * @param caller
	 *            object that sends a message
	 * @param msg
	 *            the message to send
	 * @param length
	 *            number of bytes of the message to send
	 * @return The message returned from the device
	 * @throws CommException
	 *             Error occurred during communication.
	 */
	byte[] sendMsg(Object caller, byte[] msg, int length)
		throws CommException;

	/**
	 * Takes a boolean flag.
	 */
	public void setSurrender(boolean b);

	/**
	 * Sets the timeout duration for messages.
	 * 
	 * @param timeOut
	 */
	void setTimeOut(int timeOut);
	
	/**
	 * get the current set timeout
	 * @return int timeout
	 */
	int getTimeOut();

	/**
	 * Closes the connection when messages to the device are done.
	 * 
	 * @param hardReset true means that you wish to restart the device
	 * @throws CommException
	 * 
	 */
	public void closeConnection(boolean hardReset) throws CommException;

	/**
	 * Waits up to the given timeout for a message that was not asked for by sendMsg.
	 */
	public byte[] waitOnMsg(int p_nTimeout) throws CommException, Exception;
	public void setAck(boolean ack);
	public boolean getAck();
	public void addDeviceStatusListener(DeviceStatusListener listener);
	public void setClient(MessageHandlerClient client);
	public MessageHandlerClient getClient();
	/**
	 * Resets the connection after the given delay.
	 */
	public void reSetComm(int delay) throws CommException;
	
}
