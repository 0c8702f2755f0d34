/*
 * Maps one user of the site configuration to and from XML through JAXB field access, one element
 * per field. Unlike UserDTO it carries the password and security answer. It links the user's
 * security question and a single role by id.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One user in the site configuration, with the ids of its security question and (first) role.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "user")
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer userId;
	private String username;
	/**
	 * Held and marshalled exactly as set; nothing here hashes or masks it.
	 */
	private String password;
	/**
	 * Held and marshalled as set, like the password.
	 */
	private String securityAnswer;
	private Integer securityQuestionId;
	/**
	 * Only one role id fits here.
	 */
	private Integer roleId;
	/**
	 * The Boolean and Integer wrappers stay null when their elements are absent.
	 */
	private Boolean isActive;
	private Boolean isLocked;
	private Integer failAttempts;
	/**
	 * A numeric code stored as given; this class gives it no meaning.
	 */
	private Integer userType;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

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

	public String getSecurityAnswer() {
		return securityAnswer;
	}

	public void setSecurityAnswer(String securityAnswer) {
		this.securityAnswer = securityAnswer;
	}

	public Integer getSecurityQuestionId() {
		return securityQuestionId;
	}

	public void setSecurityQuestionId(Integer securityQuestionId) {
		this.securityQuestionId = securityQuestionId;
	}

	public Integer getRoleId() {
		return roleId;
	}

	public void setRoleId(Integer roleId) {
		this.roleId = roleId;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public Boolean getIsLocked() {
		return isLocked;
	}

	public void setIsLocked(Boolean isLocked) {
		this.isLocked = isLocked;
	}

	public Integer getFailAttempts() {
		return failAttempts;
	}

	public void setFailAttempts(Integer failAttempts) {
		this.failAttempts = failAttempts;
	}

	public Integer getUserType() {
		return userType;
	}

	public void setUserType(Integer userType) {
		this.userType = userType;
	}
}
