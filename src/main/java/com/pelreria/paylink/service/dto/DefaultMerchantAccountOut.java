package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * Result of deleting a merchant account: the account that became the default, if any, and a message.
 */
public class DefaultMerchantAccountOut implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This is boxed, so null can stand for no account becoming the default.
	 */
	private Integer merchantAccountId;
	private String username;
	private String message;

	public Integer getMerchantAccountId() {
		return merchantAccountId;
	}

	public void setMerchantAccountId(Integer merchantAccountId) {
		this.merchantAccountId = merchantAccountId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
