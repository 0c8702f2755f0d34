/*
 * Input form for a card BIN range, bound with Spring number formatting and checked by Bean
 * Validation. Issuer id, minimum, maximum and issuer type id must each be present. Each @NotNull
 * message is a code rather than readable text. rangeType has no constraint and may be null.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.springframework.format.annotation.NumberFormat;

public class CardBinRangeInDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@NotNull(message = "E1410")
	@NumberFormat(style = NumberFormat.Style.NUMBER)
	private Integer issuerId;
	
	@NotNull(message = "E1413")
	@NumberFormat(style = NumberFormat.Style.NUMBER)
	private Integer minRange;
	
	/**
	 * No constraint relates maxRange to minRange, so a reversed pair such as min 500, max 100
	 * still passes validation here.
	 */
	@NotNull(message = "E1414")
	@NumberFormat(style = NumberFormat.Style.NUMBER)
	private Integer maxRange;
	
	@NotNull(message = "E1412")
	@NumberFormat(style = NumberFormat.Style.NUMBER)
	private Integer issuerTypeId;
	
	private String rangeType;
	
	public Integer getIssuerId() {
		return issuerId;
	}
	
	public void setIssuerId(Integer issuerId) {
		this.issuerId = issuerId;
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
	
	public Integer getIssuerTypeId() {
		return issuerTypeId;
	}
	
	public void setIssuerTypeId(Integer issuerTypeId) {
		this.issuerTypeId = issuerTypeId;
	}
	
	public String getRangeType() {
		return rangeType;
	}
	
	public void setRangeType(String rangeType) {
		this.rangeType = rangeType;
	}
	
}
