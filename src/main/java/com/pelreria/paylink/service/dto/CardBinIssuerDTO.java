/*
 * Serializable issuer with its id, its name, and its ranges grouped by range type name, the same
 * map shape that CardBinCustomConverter.convertTo returns.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardBinIssuerDTO implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private Integer cardbinIssuerId;
	private String name;
	/**
	 * Starts as an empty HashMap, so a new instance returns an empty map rather than null; a map
	 * passed to the setter replaces it, and a converter result keeps its first-seen key order.
	 */
	private Map<String, List<CardBinRangeDTO>> cardBinRanges = new HashMap<String, List<CardBinRangeDTO>>();

	public Integer getCardbinIssuerId() {
		return cardbinIssuerId;
	}
	
	public void setCardbinIssuerId(Integer cardbinIssuerId) {
		this.cardbinIssuerId = cardbinIssuerId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Map<String, List<CardBinRangeDTO>> getCardBinRanges() {
		return cardBinRanges;
	}
	
	public void setCardBinRanges(Map<String, List<CardBinRangeDTO>> cardBinRanges) {
		this.cardBinRanges = cardBinRanges;
	}
}
