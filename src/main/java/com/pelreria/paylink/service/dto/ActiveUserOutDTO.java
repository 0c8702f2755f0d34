/*
 * Serializable result holding a count and an expired flag; the one-argument constructor sets only
 * the count, so expired stays null until setExpired is called.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

public class ActiveUserOutDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	private Integer count;
	private Boolean expired;
	
	public ActiveUserOutDTO(Integer count) {
		super();
		this.count = count;
	}
	
	public ActiveUserOutDTO() {
	}
	
	public Integer getCount() {
		return count;
	}
	
	public void setCount(Integer count) {
		this.count = count;
	}
	
	public Boolean getExpired() {
		return expired;
	}
	
	public void setExpired(Boolean expired) {
		this.expired = expired;
	}
}
