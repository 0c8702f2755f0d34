/*
 * Contract for a device wrapper that is opened by name and closed, takes listeners, sends direct
 * I/O commands with int data, loads extra settings and shows on-screen messages.
 */
package com.pelreria.paylink.device.service;

import com.pelreria.paylink.device.utils.DeviceServiceConstants;

public interface DeviceService {

	void openDevice(String name) throws Exception;
	
	void closeDevice() throws Exception;
	
	void addListeners();
	
	void removeListeners();
	
	void directIO(int command, int[] data, Object object) throws Exception;
	
	void loadAdditionalSettings(String paramName);

	void setScreen(String message, DeviceServiceConstants.OnScreenGraphic state);
}
