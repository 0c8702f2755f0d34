/*
 * Serializable bean of four strings: user name, password, transaction type and extra data.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * Form fields of a gateway GetInfo request.
 */
public class PaymentGatewayRequestDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;
	/**
	 * Transaction type as free text; this class does not restrict it to known values.
	 */
	private String transType;
	/**
	 * Extra data passed as a single string.
	 */
	private String extData;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	public String getExtData() {
		return extData;
	}

	public void setExtData(String extData) {
		this.extData = extData;
	}
}
