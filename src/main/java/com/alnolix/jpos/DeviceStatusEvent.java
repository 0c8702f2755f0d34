package com.alnolix.jpos;

import java.util.EventObject;

/**
 * A change of the device status; the values are in DeviceStatusEventConst.
 */
public class DeviceStatusEvent extends EventObject
{
	/**
	 * One of the DeviceStatusEventConst values; the constructor does not check it.
	 */
	private int status;

	public DeviceStatusEvent(Object source, int status)
	{
		super(source);
		this.status = status;
	}

	public int getStatus() { return( status); }
}
