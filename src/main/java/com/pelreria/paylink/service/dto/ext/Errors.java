/*
 * Holds one entry of a remote error answer's errors list: a code, its cause and the field it
 * concerns. Each is a plain string filled by whatever reads the answer.
 */
package com.pelreria.paylink.service.dto.ext;

/**
 * One listed error of a remote error answer.
 */
public class Errors {
	private String code;
	private String cause;
	private String field;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}
}
