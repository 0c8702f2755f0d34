/*
 * Maps one merchant account of the site configuration to and from XML through JAXB field access.
 * Each private field becomes an element of the same name unless an annotation says otherwise. The
 * credentials, token and default flag travel together with the account's custom fields.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One merchant account in the site configuration, with its custom fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "account")
public class Account implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer merchantAccountId;
	private String username;
	private String password;
	private String token;
	/**
	 * A primitive, so an element missing from the XML reads as false, never null.
	 */
	private boolean isDefault;
	/**
	 * Written and read under the element name customFields, so renaming the Java field leaves the
	 * XML unchanged.
	 */
	@XmlElement(name = "customFields")
	private MAFields maCustomFields;

	public Integer getMerchantAccountId() {
		return merchantAccountId;
	}

	public void setMerchantAccountId(Integer merchantAccountId) {
		this.merchantAccountId = merchantAccountId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Under FIELD access JAXB reads the isDefault field, not this getter or its setter, to name
	 * and fill the element.
	 */
	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public MAFields getMaCustomFields() {
		return maCustomFields;
	}

	public void setMaCustomFields(MAFields maCustomFields) {
		this.maCustomFields = maCustomFields;
	}
}
