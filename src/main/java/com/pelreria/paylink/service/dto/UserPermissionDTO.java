/*
 * Pairs the id of one permission grant with the permission's name for output, as a Serializable
 * bean.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * A permission granted to a user, by name.
 */
public class UserPermissionDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Id of the grant itself, not of the permission that was granted.
	 */
	private Integer userPermissionId;
	private String permissionName;

	public Integer getUserPermissionId() {
		return userPermissionId;
	}

	public void setUserPermissionId(Integer userPermissionId) {
		this.userPermissionId = userPermissionId;
	}

	public String getPermissionName() {
		return permissionName;
	}

	public void setPermissionName(String permissionName) {
		this.permissionName = permissionName;
	}
}
