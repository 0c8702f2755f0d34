/*
 * Maps one permission grant of the site configuration to and from XML through JAXB field access.
 * The grant links a user to a permission purely by ids.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A permission granted to a user, by ids, in the site configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userPermission")
public class UserPermission implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Id of the grant row itself.
	 */
	private Integer userPermissionId;
	/**
	 * Must match the userId of a User entry; nothing here checks that it does.
	 */
	private Integer userId;
	/**
	 * The permission is given by id, unlike UserPermissionDTO, which names it.
	 */
	private Integer permissionId;

	public Integer getUserPermissionId() {
		return userPermissionId;
	}

	public void setUserPermissionId(Integer userPermissionId) {
		this.userPermissionId = userPermissionId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getPermissionId() {
		return permissionId;
	}

	public void setPermissionId(Integer permissionId) {
		this.permissionId = permissionId;
	}
}
