package com.alnolix.api.jpos;

import org.apache.log4j.Logger;

/**
 * Every instance writes through one shared static log4j logger, so all messages carry the
 * IngenicoLogger category whatever class makes the call.
 */
public class IngenicoLogger
{
	/**
	 * Static, so it is created once when the class loads, not for each instance.
	 */
	private static Logger s_Logger = Logger.getLogger( IngenicoLogger.class );
	
	/**
	 * Log a message object with the DEBUG level.
	 * 
	 * @param msg the message object to log.
	 */	
	public void debug( String msg )
	{
		s_Logger.debug( msg );
	}

	/**
	 * Log a message object with the INFO level.
	 * 
	 * @param msg the message object to log.
	 */
	public void info( String msg )
	{
		s_Logger.info( msg );
	}

	/**
	 * Log a message object with the WARN level.
	 * 
	 * @param msg the message object to log.
	 */
	public void warn( String msg )
	{
		s_Logger.warn( msg );
	}

	/**
	 * Log a message object with the ERROR level.
	 * 
	 * @param msg the message object to log.
	 */
	public void error( String msg )
	{
		s_Logger.error( msg );
	}

	/**
	 * Log a message object with the FATAL level.
	 * 
	 * @param msg the message object to log.
	 */
	public void fatal( String msg )
	{
		s_Logger.fatal( msg );
	}
}
