/*
 * Maps a CARDBIN_RANGE row to a JPA entity holding a lower and an upper bound plus many-to-one
 * links to its issuer and its range type. This side owns both foreign keys, CARDBIN_ISSUER_ID and
 * CARDBIN_RANGE_TYPE_ID, so setting the issuer here is what ties a range to an issuer. Creation
 * stamps are plain columns set by the caller.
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
 * One BIN range of an issuer, of one range type.
 */
@Entity
@Table(name = "CARDBIN_RANGE")
public class CardbinRangeEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "CARDBIN_RANGE_ID")
	private Integer cardbinRangeId;

	/**
	 * Nothing in this class checks that minRange does not exceed maxRange or that ranges do not
	 * overlap; both bounds are nullable Integers.
	 */
	@Column(name = "MIN_RANGE")
	private Integer minRange;

	@Column(name = "MAX_RANGE")
	private Integer maxRange;

	/**
	 * This field writes the issuer's foreign key and is the name CardbinIssuerEntity's mappedBy
	 * refers to, so renaming it breaks that list mapping.
	 */
	@ManyToOne
	@JoinColumn(name = "CARDBIN_ISSUER_ID")
	private CardbinIssuerEntity cardbinIssuer;

	/**
	 * Each range points at one CardbinRangeTypeEntity, which has no list back to its ranges.
	 */
	@ManyToOne
	@JoinColumn(name = "CARDBIN_RANGE_TYPE_ID")
	private CardbinRangeTypeEntity cardbinRangeType;

	@Column(name = "CREATED_BY")
	private String createdBy;

	@Column(name = "CREATED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime createdTime;

	public CardbinRangeEntity() {
	}

	public Integer getCardbinRangeId() {
		return cardbinRangeId;
	}

	public void setCardbinRangeId(Integer cardbinRangeId) {
		this.cardbinRangeId = cardbinRangeId;
	}

	public Integer getMinRange() {
		return minRange;
	}

	public void setMinRange(Integer minRange) {
		this.minRange = minRange;
	}

	public Integer getMaxRange() {
		return maxRange;
	}

	public void setMaxRange(Integer maxRange) {
		this.maxRange = maxRange;
	}

	public CardbinIssuerEntity getCardbinIssuer() {
		return cardbinIssuer;
	}

	public void setCardbinIssuer(CardbinIssuerEntity cardbinIssuer) {
		this.cardbinIssuer = cardbinIssuer;
	}

	public CardbinRangeTypeEntity getCardbinRangeType() {
		return cardbinRangeType;
	}

	public void setCardbinRangeType(CardbinRangeTypeEntity cardbinRangeType) {
		this.cardbinRangeType = cardbinRangeType;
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
