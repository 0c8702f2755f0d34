/*
 * Names the serial-port settings by their keys, each under the SerialPort. prefix; these are keys,
 * not values, and Config returns each value as a String that the caller must convert for numeric
 * settings such as the timeout or baud rate.
 */
package com.syvivia;

/**
 * Keys looked up in the com.syvivia.config bundle through Config.getString or getConfigString.
 */
public interface ConfigConstants
{
	public final static 	String	SERIAL_PORT_NAME = 			"SerialPort.name";
	public final static	String	SERIAL_PORT_TIMEOUT          	= "SerialPort.timeout";
	public final static	String	SERIAL_PORT_BAUD_RATE   	= 	"SerialPort.baudRate";
	public final static 	String	SERIAL_PORT_DATA_BITS        	= "SerialPort.dataBits";
	public final static	String	SERIAL_PORT_STOP_BITS   	= "SerialPort.stopBits";
	public final static 	String	SERIAL_PORT_PARITY		= "SerialPort.parity";
	public final static 	String	SERIAL_PORT_FLOW_CONTROL	= "SerialPort.flowControl";
	public final static	String	SERIAL_PORT_DTR          	= "SerialPort.DTR";
	public final static 	String	SERIAL_PORT_RTS          	= "SerialPort.RTS";
}
