/*
 * Holds the fields of a user submitted for creation as Serializable bean properties, with no
 * validation of its own. The role and the security question are given by numeric id, not by name.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * A new user as entered.
 */
public class UserInDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	/**
	 * Kept exactly as entered; nothing here hashes, trims or checks it.
	 */
	private String password;
	private Integer roleId;
	private Integer securityQuestionId;
	/**
	 * Also kept as entered, in plain text.
	 */
	private String securityAnswer;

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

	public Integer getRoleId() {
		return roleId;
	}

	public void setRoleId(Integer roleId) {
		this.roleId = roleId;
	}

	public Integer getSecurityQuestionId() {
		return securityQuestionId;
	}

	public void setSecurityQuestionId(Integer securityQuestionId) {
		this.securityQuestionId = securityQuestionId;
	}

	public String getSecurityAnswer() {
		return securityAnswer;
	}

	public void setSecurityAnswer(String securityAnswer) {
		this.securityAnswer = securityAnswer;
	}
}
