/*
 * Wraps an ErrorMessage as a PaylinkException, using its complete message, or "Enity not found."
 * when that is null.
 */
package com.pelreria.paylink.service.exception;

public class EntityNotFoundException extends PaylinkException {

	private static final long serialVersionUID = 1L;
	
	public EntityNotFoundException(ErrorMessage errorMessage) {
		super(errorMessage, errorMessage.getCompleteMessage() == null ? "Enity not found." : errorMessage.getCompleteMessage());
	}
	
}
