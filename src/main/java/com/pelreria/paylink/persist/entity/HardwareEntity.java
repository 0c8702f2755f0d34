/*
 * Maps a HARDWARE row to a JPA entity describing one device: name, category, logical name, serial,
 * firmware and a selected flag, with last-modified stamps. Its settings live in HARDWARE_SETTING
 * rows that each point back here and are exposed as the hardwareSetting list. Nothing in this
 * class enforces how many devices per category are selected; the flag is a plain column. JSON
 * output leaves the settings list out.
 */
package com.pelreria.paylink.persist.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelreria.paylink.persist.util.LocalDateTimePersistenceConverter;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A device of one category (PinPad, Card Reader, SigCap, MICR Reader, Printer, ManualCard); one per category is selected.
 */
@Entity
@Table(name = "HARDWARE")
@JsonIgnoreProperties(value = {"hardwareSetting"})
public class HardwareEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	// Unlike the other entities here, the key field is just id, so JPQL and JSON use id while the
	// column is HARDWARE_ID.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "HARDWARE_ID")
	private Integer id;

	@Column(name = "NAME")
	private String name;

	@Column(name = "CATEGORY")
	private String category;

	// A Boolean wrapper, so a new instance or a NULL column reads as null rather than false, and
	// unboxing it then throws NullPointerException.
	@Column(name = "IS_SELECTED")
	private Boolean isSelected;

	// Logical name, serial and firmware are free strings with no format check and may be null.
	@Column(name = "LOGICAL_NAME")
	private String logicalName;

	@Column(name = "DEVICE_SERIAL")
	private String deviceSerial;

	@Column(name = "FIRMWARE")
	private String firmware;

	// HardwareSettingEntity.hardware owns the foreign key, so a setting joins a device by setting
	// that field, not by being added here. The class-level JSON ignore drops this list, which
	// keeps a setting's device from serializing its settings again.
	@OneToMany(mappedBy = "hardware")
	private List<HardwareSettingEntity> hardwareSetting;

	@Column(name = "LAST_MODIFIED_BY")
	private String lastModifiedBy;

	// Only the latest change is kept; each update overwrites both stamps rather than adding
	// history.
	@Column(name = "LAST_MODIFIED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime lastModifiedTime;

	public HardwareEntity() {
	}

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

	public List<HardwareSettingEntity> getHardwareSetting() {
		return hardwareSetting;
	}

	public void setHardwareSetting(List<HardwareSettingEntity> hardwareSetting) {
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
