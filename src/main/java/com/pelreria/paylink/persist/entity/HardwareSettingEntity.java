/*
 * Maps a HARDWARE_SETTING row to a JPA entity that stores one key/value pair for a device along
 * with a selected flag and last-modified stamps. The many-to-one hardware field owns the
 * HARDWARE_ID foreign key and is the side HardwareEntity's settings list is mapped by.
 */
package com.pelreria.paylink.persist.entity;

import com.pelreria.paylink.persist.util.LocalDateTimePersistenceConverter;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One setting of a device: a key and a value, selected or not.
 */
@Entity
@Table(name = "HARDWARE_SETTING")
public class HardwareSettingEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "HARDWARE_SETTING_ID")
	private Integer hardwareSettingId;

	/**
	 * Setting this field is the only way a setting is stored against a device; leaving it null
	 * stores a setting with no device.
	 */
	@ManyToOne
	@JoinColumn(name = "HARDWARE_ID")
	private HardwareEntity hardware;

	/**
	 * The Java fields are key and value while the columns are SETTING_KEY and SETTING_VALUE; JPQL
	 * and derived repository queries use the field names.
	 */
	@Column(name = "SETTING_KEY")
	private String key;

	/**
	 * The value is kept as a string whatever the setting means; any parsing into numbers or flags
	 * happens in the reading code.
	 */
	@Column(name = "SETTING_VALUE")
	private String value;

	/**
	 * A Boolean wrapper: null on a new instance or a NULL column, so unboxing it then throws
	 * NullPointerException.
	 */
	@Column(name = "IS_SELECTED")
	private Boolean isSelected;

	@Column(name = "LAST_MODIFIED_BY")
	private String lastModifiedBy;

	@Column(name = "LAST_MODIFIED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime lastModifiedTime;

	public HardwareSettingEntity() {
	}

	public Integer getHardwareSettingId() {
		return hardwareSettingId;
	}

	public void setHardwareSettingId(Integer hardwareSettingId) {
		this.hardwareSettingId = hardwareSettingId;
	}

	public HardwareEntity getHardware() {
		return hardware;
	}

	public void setHardware(HardwareEntity hardware) {
		this.hardware = hardware;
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
