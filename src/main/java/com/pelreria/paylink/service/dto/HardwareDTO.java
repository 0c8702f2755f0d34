/*
 * Serializable bean for one hardware device. It has the same identity, category, logical name,
 * selection flag, serial and firmware fields as DeviceInfo, plus the device's settings and who
 * last modified it and when. Every field is a nullable object, and the class has no logic.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/**
 * A hardware row with its settings.
 */
public class HardwareDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private String category;
	private String logicalName;
	private Boolean isSelected;
	private String deviceSerial;
	private String firmware;
	/**
	 * The device's settings as HardwareSettingDTO rows, each of which also carries a hardwareId.
	 * This class never creates the list, so it is null until it is set.
	 */
	private List<HardwareSettingDTO> hardwareSetting;
	/**
	 * Audit pair: a user name as a string and a local time with no zone.
	 */
	private String lastModifiedBy;
	private LocalDateTime lastModifiedTime;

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

	public String getLogicalName() {
		return logicalName;
	}

	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}

	/**
	 * Named getIsSelected after the field, so bean tools see the property as isSelected.
	 */
	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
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

	public List<HardwareSettingDTO> getHardwareSetting() {
		return hardwareSetting;
	}

	public void setHardwareSetting(List<HardwareSettingDTO> hardwareSetting) {
		this.hardwareSetting = hardwareSetting;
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
