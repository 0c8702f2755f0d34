/*
 * Base checked exception for device errors that can carry an optional ErrorMessage.
 */
package com.pelreria.paylink.device.service.base;

import com.pelreria.paylink.service.exception.ErrorMessage;

public class DeviceException extends Exception {

	/**
	 * Neither constructor sets this, so it stays null until setErrorMessage is called.
	 */
	private ErrorMessage errorMessage = null;

	public DeviceException() {
	}

	public DeviceException(String msg) {
		super(msg);
	}

	public ErrorMessage getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(ErrorMessage errorMessage) {
		this.errorMessage = errorMessage;
	}
}
