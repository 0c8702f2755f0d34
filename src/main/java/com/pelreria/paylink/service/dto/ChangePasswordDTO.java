/*
 * Password change form checked by Bean Validation: password and confirmation must be non-empty and
 * match the same pattern, and the security answer must be 5 to 40 characters. Nothing here checks
 * that the two password fields are equal.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotEmpty;

public class ChangePasswordDTO implements Serializable {
	
	private static final long serialVersionUID = 25L;

	@NotEmpty(message = "E1304")
	@Pattern(regexp = "^.*(?=.{7,})(?=.*[a-zA-Z0-9])(?=.*[!()*,/:;<>?\\\\\\]\\[\\-_`{}~@#$%^&+=]).*$")
	private String password;

	@NotEmpty(message = "E1317")
	@Pattern(regexp = "^.*(?=.{7,})(?=.*[a-zA-Z0-9])(?=.*[!()*,/:;<>?\\\\\\]\\[\\-_`{}~@#$%^&+=]).*$")
	private String confirmPassword;

	/**
	 * Size counts characters, so "cat" fails at 3, and any answer of 41 or more characters fails
	 * too.
	 */
	@NotEmpty(message = "E1306")
	@Size(min = 5, max = 40)
	private String securityAnswer ;

	public String getSecurityAnswer() {
		return securityAnswer;
	}

	public void setSecurityAnswer(String securityAnswer) {
		this.securityAnswer = securityAnswer;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

}
