/*
 * Maps a TENDER_TYPE row to a JPA entity holding only a generated ID, an enabled flag and creation
 * stamps. It stores no name or code column, so a tender type is identified here only by its ID.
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
 * A tender type, enabled or not.
 */
@Entity
@Table(name = "TENDER_TYPE")
public class TenderTypeEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "TENDER_TYPE_ID")
	private Integer tenderTypeId;

	/**
	 * A Boolean wrapper, so a new instance or a NULL column reads as null rather than false, and
	 * unboxing it then throws NullPointerException; the getter getIsEnable gives the bean property
	 * isEnable.
	 */
	@Column(name = "IS_ENABLE")
	private Boolean isEnable;

	@Column(name = "CREATED_BY")
	private String createdBy;

	@Column(name = "CREATED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime createdTime;

	public TenderTypeEntity() {
	}

	public Integer getTenderTypeId() {
		return tenderTypeId;
	}

	public void setTenderTypeId(Integer tenderTypeId) {
		this.tenderTypeId = tenderTypeId;
	}

	public Boolean getIsEnable() {
		return isEnable;
	}

	public void setIsEnable(Boolean isEnable) {
		this.isEnable = isEnable;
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
}
