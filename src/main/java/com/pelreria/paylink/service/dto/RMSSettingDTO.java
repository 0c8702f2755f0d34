/*
 * Serializable bean for one setting: an Integer row id plus a category, key and value, all of them
 * strings.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * One RMS setting row; the id lets an update save over the stored row.
 */
public class RMSSettingDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer rmsSettingId;
	private String category;
	/**
	 * Key and value are both strings, so typed values travel as text.
	 */
	private String key;
	private String value;

	public Integer getRmsSettingId() {
		return rmsSettingId;
	}

	public void setRmsSettingId(Integer rmsSettingId) {
		this.rmsSettingId = rmsSettingId;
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
