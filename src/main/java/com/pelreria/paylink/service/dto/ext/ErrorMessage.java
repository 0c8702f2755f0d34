package com.pelreria.paylink.service.dto.ext;

/**
 * JSON body of an error answer from a remote REST service.
 */
public class ErrorMessage {
	/**
	 * Null when the answer has no error part.
	 */
	private Error error;

	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}
}
