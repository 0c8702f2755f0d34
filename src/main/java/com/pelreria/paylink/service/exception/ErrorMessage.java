package com.pelreria.paylink.service.exception;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.springframework.http.HttpStatus;

/**
 * JSON body of an error answer: an optional HTTP status and message, and the errors added to it.
 */
public class ErrorMessage {

	/**
	 * Both null when built with the no-argument constructor.
	 */
	private HttpStatus status;
	private String message;
	/**
	 * Never null; addError appends and returns this, so calls chain.
	 */
	private List<Error> errors = new ArrayList<>();

	public ErrorMessage() {
	}

	public ErrorMessage(HttpStatus status, String message) {
		this.status = status;
		this.message = message;
	}

	public ErrorMessage addError(Error error) {
		errors.add(error);
		return this;
	}

	public HttpStatus getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public List<Error> getErrors() {
		return errors;
	}

	/**
	 * The message and the cause of each error, one per line; null when there is neither.
	 */
	public String getCompleteMessage() {
		List<String> parts = new ArrayList<>();
		if (message != null) {
			parts.add(message);
		}
		// A null cause is kept and joins as the text "null". For example, message "Bad input" with
		// causes "x" and "y" gives three lines.
		parts.addAll(errors.stream().map(Error::getCause).collect(Collectors.toList()));
		return parts.isEmpty() ? null : String.join(System.lineSeparator(), parts);
	}

	@Override
	public String toString() {
		// Reflection lists every field, the error list included.
		return ToStringBuilder.reflectionToString(this);
	}
}
