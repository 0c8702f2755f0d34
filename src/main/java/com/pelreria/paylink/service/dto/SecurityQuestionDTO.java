/*
 * Serializable bean pairing a security question's id with its text.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * A security question a user can answer.
 */
public class SecurityQuestionDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Matches the securityQuestionId field of EditUserDTO, which pairs an id like this one with an
	 * answer.
	 */
	private Integer securityQuestionId;
	private String question;

	public Integer getSecurityQuestionId() {
		return securityQuestionId;
	}

	public void setSecurityQuestionId(Integer securityQuestionId) {
		this.securityQuestionId = securityQuestionId;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}
}
