package com.alnolix.jpos.services;

import com.alnolix.jpos.MessageHandler;

/*
 * Define methods that message handler client must implement.
 */
public interface MessageHandlerClient
{
	/**
	 * Call by message handler to notify client of device status change. 
	 * @param eventStatus device status
	 */
	public void deviceStatusChanged( int eventStatus );
	
	/**
	 * Get platform.
	 * @return platform id
	 */
	public int getPlatform();
	
	/**
	 * Return JposService object.
	 * @return JposService object
	 */
	public BaseJposDeviceService getJposService();
	
	/**
	 * Return message handler.
	 * @return message handler
	 */
	public MessageHandler getMessageHandler();
}
