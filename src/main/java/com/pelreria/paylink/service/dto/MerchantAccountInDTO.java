/*
 * Serializable bean of four strings: a username and password, plus a new password and its
 * confirmation for a change.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * Merchant account credentials as entered, with the new password for a password change.
 */
public class MerchantAccountInDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private String password;
	/**
	 * newPassword and confirmPassword are separate fields, and this class does not compare them.
	 */
	private String newPassword;
	private String confirmPassword;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}
}
