/*
 * Serializable bean pairing a role id with its name.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * A user role.
 */
public class RoleDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Integer, so the id may be null.
	 */
	private Integer roleId;
	private String name;

	public Integer getRoleId() {
		return roleId;
	}

	public void setRoleId(Integer roleId) {
		this.roleId = roleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
