/*
 * Callback pair that reports whether a direct I/O save finished or failed.
 */
package com.pelreria.paylink.device.service;

public interface DeviceControllerActionListener {

	void directIOSaveComplete();

	void directIOError();
}
