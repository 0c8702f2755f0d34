/*
 * Maps a SECURITY_QUESTION row to a JPA entity of an ID and question text, which UserEntity
 * references through SECURITY_QUESTION_ID.
 */
package com.pelreria.paylink.persist.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A question a user answers to reset a password.
 */
@Entity
@Table(name = "SECURITY_QUESTION")
public class SecurityQuestionEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "SECURITY_QUESTION_ID")
	private Integer securityQuestionId;

	@Column(name = "QUESTION")
	private String question;

	public SecurityQuestionEntity() {
	}

	/**
	 * Builds an instance carrying only the ID, with question left null; that is enough for JPA to
	 * write SECURITY_QUESTION_ID on a user, but its question text reads as null until the row is
	 * loaded.
	 */
	public SecurityQuestionEntity(Integer securityQuestionId) {
		this.securityQuestionId = securityQuestionId;
	}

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
