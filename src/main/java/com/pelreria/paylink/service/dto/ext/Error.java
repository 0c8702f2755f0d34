package com.pelreria.paylink.service.dto.ext;

import java.util.List;

/**
 * The error part of a remote error answer: its listed errors and the response message.
 */
public class Error {
	private List<Errors> errors;
	/**
	 * With default bean binding the property name follows the accessors, so renaming them changes
	 * which JSON property is read.
	 */
	private String resposneMessage;

	public List<Errors> getErrors() {
		return errors;
	}

	public void setErrors(List<Errors> errors) {
		this.errors = errors;
	}

	public String getResposneMessage() {
		return resposneMessage;
	}

	public void setResposneMessage(String resposneMessage) {
		this.resposneMessage = resposneMessage;
	}
}
