/*
 * Maps a PERMISSION row to a minimal JPA entity of a generated ID and a name, with no audit
 * columns and no links to other entities.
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
 * A permission a user can be given; its name is a granted authority.
 */
@Entity
@Table(name = "PERMISSION")
public class PermissionEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "PERMISSION_ID")
	private Integer permissionId;

	/**
	 * The name is stored as given; nothing here checks case, prefix or uniqueness, so any
	 * comparison sees the exact stored string.
	 */
	@Column(name = "NAME")
	private String name;

	public PermissionEntity() {
	}

	public Integer getPermissionId() {
		return permissionId;
	}

	public void setPermissionId(Integer permissionId) {
		this.permissionId = permissionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
