package com.pelreria.paylink.payment.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * The card or account number of a request: the number as the element's text, and how the gateway
 * is to validate it (e.g. "None" for a gift card) as its ValidationFormat attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PaymentAccountNumber implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlValue
	private String value;

	/**
	 * Left out of the XML when null.
	 */
	@XmlAttribute(name = "ValidationFormat")
	private String validationFormat;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValidationFormat() {
		return validationFormat;
	}

	public void setValidationFormat(String validationFormat) {
		this.validationFormat = validationFormat;
	}
}
