/*
 * Maps a ROLE row to a minimal JPA entity of a generated ID and a name; it holds no link back to
 * users or permissions.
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
 * A user role; its name is a granted authority.
 */
@Entity
@Table(name = "ROLE")
public class RoleEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ROLE_ID")
	private Integer roleId;

	/**
	 * The name is returned exactly as stored, so any authority check depends on its exact spelling
	 * and case.
	 */
	@Column(name = "NAME")
	private String name;

	public RoleEntity() {
	}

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
