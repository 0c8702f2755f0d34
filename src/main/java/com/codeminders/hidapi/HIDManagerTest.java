/*
 * Overrides HIDManager's deviceAdded and deviceRemoved callbacks to print the given device info to
 * standard output, labelled Added or Removal.
 */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDManagerTest extends HIDManager
{

	public HIDManagerTest() throws IOException
	{
	}

	@Override
	public void deviceAdded(HIDDeviceInfo info) 
	{
		System.out.print("Added:\n" + info + "\n");
	}

	@Override
	public void deviceRemoved(HIDDeviceInfo info) 
	{
		System.out.print("Removal:\n" + info + "\n");
	}

}
