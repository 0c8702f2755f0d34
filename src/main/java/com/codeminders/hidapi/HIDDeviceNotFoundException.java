/*
 * An IOException subtype with a no-argument and a message constructor, adding no behaviour of its
 * own.
 */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDDeviceNotFoundException extends IOException
{
	public HIDDeviceNotFoundException()
	{
		super();
	}

	public HIDDeviceNotFoundException(String msg)
	{
		super(msg);
	}
}
