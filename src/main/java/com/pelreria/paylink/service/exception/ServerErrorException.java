/*
 * Server-side failure exception carrying an ErrorMessage; the one-argument form uses the message's
 * complete text, or a fixed default when that is null.
 */
package com.pelreria.paylink.service.exception;

public class ServerErrorException extends PaylinkException {

	private static final long serialVersionUID = 1L;

	public ServerErrorException(ErrorMessage errorMessage) {
		super(errorMessage, errorMessage.getCompleteMessage() == null ? "Internal server error." : errorMessage.getCompleteMessage());
	}

	public ServerErrorException(ErrorMessage errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}
}
