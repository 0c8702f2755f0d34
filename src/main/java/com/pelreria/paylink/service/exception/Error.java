package com.pelreria.paylink.service.exception;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Error {

	private String code;
	private String cause;
	private String field;

	public Error(ErrorCode messageCode) {
		this.code = messageCode.getCode();
		this.cause = messageCode.getMessage();
	}

	public Error(ErrorCode messageCode, String field) {
		this.code = messageCode.getCode();
		this.cause = messageCode.getMessage();
		this.field = field;
	}
	
	public Error(ErrorCode messageCode, String customMsg, String field) {
		this.code = messageCode.getCode();
		this.cause = customMsg;
		this.field = field;
	}

	/**
	 * Resolves a code string to its enum entry; when the code is unknown, the message is picked
	 * from the field name instead, so the stored code may differ from the one passed in.
	 */
	public Error(String errorCode, String field) {
		ErrorCode messageCode = ErrorCode.get(errorCode);
		if (messageCode == null) {
			messageCode = fieldError(field);
		}
		this.code = messageCode.getCode();
		this.cause = messageCode.getMessage();
		this.field = field;
	}

	public Error(String code, String cause, String field) {
		this.code = code;
		this.cause = cause;
		this.field = field;
	}

	/**
	 * Returns the code value.
	 * @return the code.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Sets the code value.
	 * @param code the code to set.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Returns the cause value.
	 * @return the cause.
	 */
	public String getCause() {
		return cause;
	}

	/**
	 * Sets the cause value.
	 * @param cause the cause to set.
	 */
	public void setCause(String cause) {
		this.cause = cause;
	}

	/**
	 * Returns the field value.
	 * @return the field.
	 */
	public String getField() {
		return field;
	}

	/**
	 * Sets the field value.
	 * @param field the field to set.
	 */
	public void setField(String field) {
		this.field = field;
	}

	/**
	 * Maps a field name to a generic validation code: "tenderType" gives E1806, "transType" gives
	 * E1808, and any other name gives E1809. A null field throws NullPointerException, because
	 * switch on a String dereferences it.
	 */
	public static ErrorCode fieldError(String field) {

		switch (field) {
		case "tenderType":
			return ErrorCode.get("E1806");
		case "transType":
			return ErrorCode.get("E1808");
		default:
			return ErrorCode.get("E1809");
		}
	}

	@Override
	public String toString() {
		// Builds the text by reflection over all fields, so new fields appear in the output with
		// no change here.
		return ToStringBuilder.reflectionToString(this);
	}

}
