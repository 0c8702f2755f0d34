/*
 * Maps one hardware row of the site configuration to and from XML through JAXB field access, one
 * element per field. It holds only identifying and descriptive data; the row's settings live in
 * separate HardwareSetting entries.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One hardware row in the site configuration; its settings are in the hardwareSettings section.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "hardware")
public class Hardware implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * HardwareSetting entries point back to this row through their hardwareId.
	 */
	private Integer id;
	private String name;
	private String category;
	/**
	 * A wrapper, so a missing element leaves it null rather than false.
	 */
	private Boolean isSelected;
	private String logicalName;
	/**
	 * Kept as a string, so any letters and leading zeros survive.
	 */
	private String deviceSerial;
	private String firmware;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getLogicalName() {
		return logicalName;
	}

	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}
}
