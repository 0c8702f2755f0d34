package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One admin setting, in the site configuration and in the admin settings service; the id lets an
 * update save over the stored row.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "adminSettingsDTO")
public class AdminSettingsDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null for a setting not yet stored.
	 */
	private Integer adminSettingId;
	private String category;
	/**
	 * Under field access each field name is the element name, so renaming a field changes the XML.
	 */
	private String key;
	private String value;

	public Integer getAdminSettingId() {
		return adminSettingId;
	}

	public void setAdminSettingId(Integer adminSettingId) {
		this.adminSettingId = adminSettingId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
