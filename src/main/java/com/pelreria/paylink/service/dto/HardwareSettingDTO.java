/*
 * Serializable bean for one key-value setting of a hardware device, with a selection flag and
 * last-modified audit fields. It holds no logic.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * One setting row of a hardware; id is the row id (hardwareSettingId of the entity), hardwareId the
 * owning hardware.
 */
public class HardwareSettingDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private Integer hardwareId;
	/**
	 * Key and value are both strings, so typed settings travel as text.
	 */
	private String key;
	private String value;
	/**
	 * Nullable Boolean, so null is a third state besides true and false.
	 */
	private Boolean isSelected;
	/**
	 * Who last changed the setting and when, as a name string and a local time with no zone.
	 */
	private String lastModifiedBy;
	private LocalDateTime lastModifiedTime;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getHardwareId() {
		return hardwareId;
	}

	public void setHardwareId(Integer hardwareId) {
		this.hardwareId = hardwareId;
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

	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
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
