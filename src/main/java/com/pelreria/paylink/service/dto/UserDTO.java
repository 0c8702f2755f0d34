/*
 * Carries a stored user's account state out of the service layer as plain Serializable bean
 * properties, with no logic beyond getting and setting. Every field is a wrapper or reference
 * type, so any of them may be null when the source leaves it unset. Callers reading the flags or
 * counters must check for null before unboxing.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * A stored user with the name of its role; the password and security answer are not included.
 */
public class UserDTO implements Serializable {
	/**
	 * Fixed serial version, so serialized instances stay readable while the fields remain
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private Integer userId;
	private String username;
	/**
	 * A display name rather than an id, unlike the roleId taken in on input.
	 */
	private String role;
	/**
	 * Boolean wrappers: unboxing a null value in a condition throws NullPointerException.
	 */
	private Boolean isActive;
	private Boolean isLocked;
	/**
	 * Null and zero are different values here; nothing in this class turns one into the other.
	 */
	private Integer failAttempts;
	/**
	 * A numeric code with no meaning fixed by this class; it is stored and returned exactly as
	 * given.
	 */
	private Integer userType;
	private LocalDateTime lastLoginAttemptTime;
	private LocalDateTime lastPasswordChangeTime;
	/**
	 * A plain string; nothing here checks that it matches any username.
	 */
	private String lastModifiedBy;
	private LocalDateTime lastModifiedTime;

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

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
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

	public LocalDateTime getLastLoginAttemptTime() {
		return lastLoginAttemptTime;
	}

	public void setLastLoginAttemptTime(LocalDateTime lastLoginAttemptTime) {
		this.lastLoginAttemptTime = lastLoginAttemptTime;
	}

	public LocalDateTime getLastPasswordChangeTime() {
		return lastPasswordChangeTime;
	}

	public void setLastPasswordChangeTime(LocalDateTime lastPasswordChangeTime) {
		this.lastPasswordChangeTime = lastPasswordChangeTime;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public LocalDateTime getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(LocalDateTime lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
