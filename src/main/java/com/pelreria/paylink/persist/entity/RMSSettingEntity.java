/*
 * Maps an RMS_SETTING row to a JPA entity that stores one setting as a category, a key and a
 * string value, plus last-modified stamps. Settings are grouped only by the category string; no
 * relation to other entities is mapped.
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
import javax.persistence.Table;

/**
 * One RMS setting: a key and its value within a category.
 */
@Entity
@Table(name = "RMS_SETTING")
public class RMSSettingEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "RMS_SETTING_ID")
	private Integer rmsSettingId;

	@Column(name = "CATEGORY")
	private String category;

	/**
	 * The fields key and value map to SETTING_KEY and SETTING_VALUE, and queries use the field
	 * names. Nothing in this class makes a category and key pair unique, so duplicates can only be
	 * stopped by the table itself.
	 */
	@Column(name = "SETTING_KEY")
	private String key;

	/**
	 * Every value is held as a string; readers convert it to whatever type the setting needs.
	 */
	@Column(name = "SETTING_VALUE")
	private String value;

	@Column(name = "LAST_MODIFIED_BY")
	private String lastModifiedBy;

	/**
	 * The stamp records only the latest change, set by the caller through the shared converter.
	 */
	@Column(name = "LAST_MODIFIED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime lastModifiedTime;

	public RMSSettingEntity() {
	}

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
