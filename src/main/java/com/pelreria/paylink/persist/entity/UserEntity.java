/*
 * Maps a USERS row to a JPA entity holding login credentials, a security question and answer,
 * active and locked flags, a failed-attempt count, a user type and time stamps for the last login
 * attempt, password change and modification. The security question is a many-to-one link owned
 * here, while the user's role rows form a one-to-many list owned by UserRoleEntity.user, with
 * every operation cascaded. JSON output leaves the role list out, so a user serializes without its
 * role rows. All counters and flags are set by callers; nothing in this class updates them.
 */
package com.pelreria.paylink.persist.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelreria.paylink.persist.util.LocalDateTimePersistenceConverter;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A user of the application, with its role, lock-out state and password history dates.
 */
@Entity
@Table(name = "USERS")
@JsonIgnoreProperties(value = {"userRoles"})
public class UserEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "USER_ID")
	private Integer userId;

	@Column(name = "USERNAME")
	private String username;

	@Column(name = "PASSWORD")
	private String password;

	@Column(name = "SECURITY_ANSWER")
	private String securityAnswer;

	// Many users can share one question row, and no cascade is set, so the referenced question
	// must already exist in the table when the user is saved.
	@ManyToOne
	@JoinColumn(name = "SECURITY_QUESTION_ID")
	private SecurityQuestionEntity securityQuestion;

	// isActive and isLocked are Boolean wrappers, so each reads as null on a new instance or a
	// NULL column, and unboxing then throws NullPointerException.
	@Column(name = "IS_ACTIVE")
	private Boolean isActive;

	@Column(name = "IS_LOCKED")
	private Boolean isLocked;

	// Also a wrapper that starts null, so an expression such as getFailAttempts() + 1 throws until
	// the count is first set, for example to 0.
	@Column(name = "FAIL_ATTEMPTS")
	private Integer failAttempts;

	@Column(name = "USER_TYPE")
	private Integer userType;

	// Both times go through the same converter as the other stamps and stay null until a caller
	// sets them.
	@Column(name = "LAST_LOGIN_ATTEMPT_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime lastLoginAttemptTime;

	@Column(name = "LAST_PASSWORD_CHANGE_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime lastPasswordChangeTime;

	@Column(name = "LAST_MODIFIED_BY")
	private String lastModifiedBy;

	@Column(name = "LAST_MODIFIED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime lastModifiedTime;

	// cascade ALL passes persist, merge, remove, refresh and detach from the user to each
	// UserRoleEntity in this list, so saving a user saves new role rows and removing the user
	// removes them. Each role row must still have its user field set, since that side owns the
	// foreign key.
	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL)
	private List<UserRoleEntity> userRoles;

	public UserEntity() {
	}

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

	public SecurityQuestionEntity getSecurityQuestion() {
		return securityQuestion;
	}

	public void setSecurityQuestion(SecurityQuestionEntity securityQuestion) {
		this.securityQuestion = securityQuestion;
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

	public List<UserRoleEntity> getUserRoles() {
		return userRoles;
	}

	public void setUserRoles(List<UserRoleEntity> userRoles) {
		this.userRoles = userRoles;
	}
}
