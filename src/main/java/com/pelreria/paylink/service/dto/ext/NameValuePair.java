package com.pelreria.paylink.service.dto.ext;

/**
 * One form field of a request sent to a remote service.
 */
public class NameValuePair {
	/**
	 * Both are final, so a pair never changes once built; null name or value is not rejected here.
	 */
	private final String name;
	private final String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
