/*
 * Serializable bean describing one merchant account: its id, username, token, default flag, custom
 * fields, and creation and modification audit data. It has no logic.
 */
package com.pelreria.paylink.service.dto;

import com.pelreria.paylink.service.jaxb.MACustomFieldDTO;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/**
 * A stored merchant account with its custom fields; the password is not included.
 */
public class MerchantAccountOutDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer merchantAccountId;
	private String username;
	private String token;
	/**
	 * Primitive boolean, so it defaults to false and can never be null, unlike the nullable
	 * Boolean flags in the other beans.
	 */
	private boolean isDefault;
	/**
	 * Custom fields use MACustomFieldDTO from the jaxb package, and the list is null until it is
	 * set.
	 */
	private List<MACustomFieldDTO> maCustomFields;
	/**
	 * Created and last-modified audit pairs, each a user name string and a local time with no
	 * zone.
	 */
	private String createdBy;
	private LocalDateTime createdTime;
	private String lastModifiedBy;
	private LocalDateTime lastModifiedTime;

	public Integer getMerchantAccountId() {
		return merchantAccountId;
	}

	public void setMerchantAccountId(Integer merchantAccountId) {
		this.merchantAccountId = merchantAccountId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * The accessors are isDefault and setDefault, so bean tools see this property as default
	 * rather than isDefault.
	 */
	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public List<MACustomFieldDTO> getMaCustomFields() {
		return maCustomFields;
	}

	public void setMaCustomFields(List<MACustomFieldDTO> maCustomFields) {
		this.maCustomFields = maCustomFields;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public LocalDateTime getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(LocalDateTime createdTime) {
		this.createdTime = createdTime;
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
