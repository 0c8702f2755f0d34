/*
 * Wraps an ErrorMessage as a PaylinkException, using its complete message, or "Bad Request" when
 * that is null.
 */
package com.pelreria.paylink.service.exception;

public class BadRequestException extends PaylinkException {

	private static final long serialVersionUID = 1L;

	public BadRequestException(ErrorMessage errorMessage) {
		super(errorMessage, errorMessage.getCompleteMessage() == null ? "Bad Request" : errorMessage.getCompleteMessage());
	}

}
