/*
 * Maps a CARDBIN_RANGE_TYPE row to a small lookup entity of an ID and a range-type string,
 * referenced from CardbinRangeEntity through CARDBIN_RANGE_TYPE_ID. It has no audit columns and no
 * link back to the ranges that use it.
 */
package com.pelreria.paylink.persist.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A kind of BIN range; its name without spaces is the element name in the card-BIN file.
 */
@Entity
@Table(name = "CARDBIN_RANGE_TYPE")
public class CardbinRangeTypeEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "CARDBIN_RANGE_TYPE_ID")
	private Integer cardbinRangeTypeId;

	/**
	 * The string is stored and returned exactly as given, spaces included.
	 */
	@Column(name = "RANGE_TYPE")
	private String rangeType;

	public CardbinRangeTypeEntity() {
	}

	public Integer getCardbinRangeTypeId() {
		return cardbinRangeTypeId;
	}

	public void setCardbinRangeTypeId(Integer cardbinRangeTypeId) {
		this.cardbinRangeTypeId = cardbinRangeTypeId;
	}

	public String getRangeType() {
		return rangeType;
	}

	public void setRangeType(String rangeType) {
		this.rangeType = rangeType;
	}
}
