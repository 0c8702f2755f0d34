/*
 * Serializable bean holding the x and y coordinates of a point as nullable Integer values, with no
 * other behaviour.
 */
package com.pelreria.paylink.service.domain;

import java.io.Serializable;

/**
 * One point of a signature.
 */
public class Points implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer x;
	private Integer y;

	public Integer getX() {
		return x;
	}

	public void setX(Integer x) {
		this.x = x;
	}

	public Integer getY() {
		return y;
	}

	public void setY(Integer y) {
		this.y = y;
	}
}
