package com.alnolix.jpos;

import java.util.EventListener;

/**
 * DeviceStatusListener description
 *
 * Listens for changes in DeviceStatus.
 *
 *  Includes:
 *     Connect
 *     Disconnect
 * 
 * 
 */

public interface DeviceStatusListener extends EventListener
{
	// This method is invoked whenever the DeviceStatus changes.
	void deviceStatusChanged(DeviceStatusEvent e );
}
