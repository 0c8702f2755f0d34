/*
 * JPA entity for one row of USER_ROLE, linking one user to one role by the USER_ID and ROLE_ID
 * foreign keys.
 */
package com.pelreria.paylink.persist.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The role of a user.
 */
@Entity
@Table(name = "USER_ROLE")
public class UserRoleEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The database identity column generates this, so it stays null until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "USER_ROLE_ID")
	private Integer userRoleId;

	/**
	 * Many-to-one, so several rows may reference the same role.
	 */
	@ManyToOne
	@JoinColumn(name = "ROLE_ID")
	private RoleEntity role;

	@ManyToOne
	@JoinColumn(name = "USER_ID")
	private UserEntity user;

	/**
	 * No-argument constructor required by JPA.
	 */
	public UserRoleEntity() {
	}

	/**
	 * Leaves userRoleId unset so that the insert lets the database assign it.
	 */
	public UserRoleEntity(RoleEntity role, UserEntity user) {
		this.role = role;
		this.user = user;
	}

	public Integer getUserRoleId() {
		return userRoleId;
	}

	public void setUserRoleId(Integer userRoleId) {
		this.userRoleId = userRoleId;
	}

	public RoleEntity getRole() {
		return role;
	}

	public void setRole(RoleEntity role) {
		this.role = role;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}
}
