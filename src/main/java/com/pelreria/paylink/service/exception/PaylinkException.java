package com.pelreria.paylink.service.exception;

/**
 * Base of the service layer's exceptions. Unchecked, so services throw it without declaring it;
 * the ErrorMessage it carries is the body of the error answer.
 */
public class PaylinkException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * May be null; nothing here checks it.
	 */
	private final ErrorMessage errorMessage;

	public PaylinkException(ErrorMessage errorMessage, String message) {
		super(message);
		this.errorMessage = errorMessage;
	}

	/**
	 * The message then comes from the cause, as RuntimeException(Throwable) makes it
	 * cause.toString().
	 */
	public PaylinkException(ErrorMessage errorMessage, Throwable cause) {
		super(cause);
		this.errorMessage = errorMessage;
	}

	public ErrorMessage getErrorMessage() {
		return errorMessage;
	}
}
