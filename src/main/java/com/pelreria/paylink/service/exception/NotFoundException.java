/*
 * Wraps an ErrorMessage as a PaylinkException, using its complete message, or "Not found." when
 * that is null.
 */
package com.pelreria.paylink.service.exception;

public class NotFoundException extends PaylinkException {

	private static final long serialVersionUID = 1L;
	
	public NotFoundException(ErrorMessage errorMessage) {
		super(errorMessage, errorMessage.getCompleteMessage() == null ? "Not found." : errorMessage.getCompleteMessage());
	}

}
