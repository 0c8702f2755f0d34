/*
 * Plain serializable bean carrying the id, username, single role name and last login attempt time
 * of an authenticated user. It has no behaviour beyond getters and setters.
 */
package com.pelreria.paylink.service.auth;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * The logged-in user, as the principal of its authentication.
 */
public class UserPrincipal implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer userId;
	private String username;
	/**
	 * A single role name held as a string, not a list, so the principal carries exactly one role.
	 */
	private String role;
	private LocalDateTime lastLoginAttemptTime;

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

	public LocalDateTime getLastLoginAttemptTime() {
		return lastLoginAttemptTime;
	}

	public void setLastLoginAttemptTime(LocalDateTime lastLoginAttemptTime) {
		this.lastLoginAttemptTime = lastLoginAttemptTime;
	}
}
