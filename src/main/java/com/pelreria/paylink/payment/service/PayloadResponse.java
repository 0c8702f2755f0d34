/*
 * Binds a gateway reply's header fields and body through JAXB field access, so the annotated
 * fields, not the accessors, decide the XML element names. The subclasses add only their own root
 * tags.
 */
package com.pelreria.paylink.payment.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reply of the payment gateway to a request; the reply's own root tag is rewritten to Auth before
 * it is read. Its body is the responseMessage element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Auth")
public class PayloadResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "TransactionID")
	private String transactionID;

	/**
	 * These are Integer rather than int, so an element missing from the reply leaves the value
	 * null rather than 0. Callers must check for null before unboxing.
	 */
	@XmlElement(name = "RequestType")
	private Integer requestType;

	@XmlElement(name = "ResponseCode")
	private Integer responseCode;

	@XmlElement(name = "ResponseDescription")
	private String responseDescription;

	/**
	 * This is set only when the reply carries a responseMessage element. Error replies have no
	 * body, so for them it stays null.
	 */
	@XmlElement(name = "responseMessage")
	private PayloadReponseMessage responseMessage;

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public Integer getRequestType() {
		return requestType;
	}

	public void setRequestType(Integer requestType) {
		this.requestType = requestType;
	}

	public Integer getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(Integer responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseDescription() {
		return responseDescription;
	}

	public void setResponseDescription(String responseDescription) {
		this.responseDescription = responseDescription;
	}

	public PayloadReponseMessage getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(PayloadReponseMessage responseMessage) {
		this.responseMessage = responseMessage;
	}
}
