/*
 * Serializable bean pairing the id of a chosen security question with the user's answer to it.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * New security question and answer of a user.
 */
public class EditUserDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Refers to a question by the same id that SecurityQuestionDTO carries in securityQuestionId.
	 */
	private Integer securityQuestionId;
	private String securityAnswer;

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
