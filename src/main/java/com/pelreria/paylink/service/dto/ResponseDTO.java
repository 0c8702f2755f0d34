/*
 * Serializable bean with two boolean flags and a message.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * Outcome of a settings update.
 */
public class ResponseDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Primitive booleans, so both flags default to false when they are not set.
	 */
	private boolean status;
	private boolean fileDrop;
	/**
	 * Free text; null unless it is set.
	 */
	private String message;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean isFileDrop() {
		return fileDrop;
	}

	public void setFileDrop(boolean fileDrop) {
		this.fileDrop = fileDrop;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
