/*
 * Keeps a single lazily created CurrentDevice in a static field and returns it from getInstance,
 * creating it on the first call.
 */
package com.pelreria.paylink.device.service.impl;

public class CurrentDevice {

	private static CurrentDevice instance = null;

	private CurrentDevice() {
		// Exists only to defeat instantiation
	}

	public CurrentDevice getInstance() {
		if (null == instance) {
			instance = new CurrentDevice();
		}
		return instance;
	}
}
