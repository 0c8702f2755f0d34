/*
 * JPA entity for one row of USER_PERMISSION, which joins one user to one permission through the
 * USER_ID and PERMISSION_ID foreign keys. Both links are many-to-one, so several rows may share a
 * user or a permission.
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
 * A permission given to a user.
 */
@Entity
@Table(name = "USER_PERMISSION")
public class UserPermissionEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The database's identity column fills this on insert, so it is null on a new instance until
	 * the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "USER_PERMISSION_ID")
	private Integer userPermissionId;

	@ManyToOne
	@JoinColumn(name = "PERMISSION_ID")
	private PermissionEntity permission;

	@ManyToOne
	@JoinColumn(name = "USER_ID")
	private UserEntity user;

	/**
	 * JPA needs this no-argument constructor to build instances when it loads rows.
	 */
	public UserPermissionEntity() {
	}

	public UserPermissionEntity(PermissionEntity permission, UserEntity user) {
		this.permission = permission;
		this.user = user;
	}

	public Integer getUserPermissionId() {
		return userPermissionId;
	}

	public void setUserPermissionId(Integer userPermissionId) {
		this.userPermissionId = userPermissionId;
	}

	public PermissionEntity getPermission() {
		return permission;
	}

	public void setPermission(PermissionEntity permission) {
		this.permission = permission;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}
}
