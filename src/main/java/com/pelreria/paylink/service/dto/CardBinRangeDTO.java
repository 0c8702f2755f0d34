/*
 * Serializable card BIN range bounded by min and max, tied to an issuer id, with its range type
 * held as a nested object. CardBinCustomConverter groups these by that nested type's name, so the
 * type must be present before grouping.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

public class CardBinRangeDTO implements Serializable{
	private static final long serialVersionUID = 1L;
	private Integer cardbinRangeId;
	private Integer cardbinIssuerId;
	/**
	 * Nothing in this class checks that min is at most max; the bounds are stored as given.
	 */
	private Integer min;
	private Integer max;
	private CardBinRangeTypeDTO cardbinRangeType;
	
	public Integer getCardbinRangeId() {
		return cardbinRangeId;
	}
	public void setCardbinRangeId(Integer cardbinRangeId) {
		this.cardbinRangeId = cardbinRangeId;
	}
	public Integer getCardbinIssuerId() {
		return cardbinIssuerId;
	}
	public void setCardbinIssuerId(Integer cardbinIssuerId) {
		this.cardbinIssuerId = cardbinIssuerId;
	}
	public Integer getMin() {
		return min;
	}
	public void setMin(Integer min) {
		this.min = min;
	}
	public Integer getMax() {
		return max;
	}
	public void setMax(Integer max) {
		this.max = max;
	}
	public CardBinRangeTypeDTO getCardbinRangeType() {
		return cardbinRangeType;
	}
	public void setCardbinRangeType(CardBinRangeTypeDTO cardbinRangeType) {
		this.cardbinRangeType = cardbinRangeType;
	}
}
