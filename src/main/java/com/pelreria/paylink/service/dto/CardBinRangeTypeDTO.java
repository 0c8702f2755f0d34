/*
 * Serializable range type made of a numeric id and the name that CardBinCustomConverter uses as
 * the key when it groups ranges.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

public class CardBinRangeTypeDTO implements Serializable{
	private static final long serialVersionUID = 1L;
	private Integer cardbinRangeTypeId;
	private String rangeType;
	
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
