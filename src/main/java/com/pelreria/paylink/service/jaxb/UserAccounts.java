/*
 * Holds the user list for JAXB. Each item is written as a repeated user element, with no extra
 * wrapper element.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper for the repeated user elements in the site configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userAccounts")
public class UserAccounts implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "user")
	private List<User> user;

	/**
	 * Creates the list on first call, so callers never see null. There is no setter, so callers
	 * add to the live list returned here.
	 */
	public List<User> getUser() {
		if (user == null) {
			user = new ArrayList<>();
		}
		return user;
	}
}
