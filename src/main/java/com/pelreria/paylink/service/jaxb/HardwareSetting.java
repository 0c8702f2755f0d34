/*
 * Maps one setting of a hardware row to and from XML through JAXB field access. The setting is a
 * key and value pair, linked to its hardware by id and flagged as selected or not.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One hardware setting row in the site configuration; hardwareId is the owning hardware.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "hardwareSetting")
public class HardwareSetting implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer hardwareSettingId;
	/**
	 * Must match the id of a Hardware entry; nothing here checks that such an entry exists.
	 */
	private Integer hardwareId;
	private String key;
	/**
	 * Always a string, whatever the setting means; any parsing happens in the code that reads it.
	 */
	private String value;
	/**
	 * A wrapper, so a missing element leaves it null rather than false.
	 */
	private Boolean isSelected;

	public Integer getHardwareSettingId() {
		return hardwareSettingId;
	}

	public void setHardwareSettingId(Integer hardwareSettingId) {
		this.hardwareSettingId = hardwareSettingId;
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
}
