package com.pelreria.paylink.payment.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request to the payment gateway: who sends it (merchant user and password), its type and
 * transaction id, and its body, the requestMessage element. The XML of this class, base64-encoded,
 * is the requestMsg of the SOAP call.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "requestHeader")
public class PayloadRequestHeader implements Serializable {
	/**
	 * FIELD access binds the fields themselves, so renaming a getter leaves the XML unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The element names must match the gateway's exactly, since XML names are case-sensitive.
	 */
	@XmlElement(name = "ClientIdentifier")
	private String clientIdentifier;

	@XmlElement(name = "TransactionID")
	private String transactionID;

	@XmlElement(name = "RequestType")
	private String requestType;

	/**
	 * Sent as set; this class imposes no date format.
	 */
	@XmlElement(name = "RequestDateTime")
	private String requestDateTime;

	@XmlElement(name = "User")
	private String user;

	@XmlElement(name = "Password")
	private String password;

	/**
	 * Starts as an empty message, so callers can fill it without a null check.
	 */
	@XmlElement(name = "requestMessage")
	private PayloadRequestMessage requestMessage = new PayloadRequestMessage();

	public String getClientIdentifier() {
		return clientIdentifier;
	}

	public void setClientIdentifier(String clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getRequestDateTime() {
		return requestDateTime;
	}

	public void setRequestDateTime(String requestDateTime) {
		this.requestDateTime = requestDateTime;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public PayloadRequestMessage getRequestMessage() {
		return requestMessage;
	}

	/**
	 * A null here leaves the requestMessage element out of the XML, and getRequestMessage then
	 * returns null.
	 */
	public void setRequestMessage(PayloadRequestMessage requestMessage) {
		this.requestMessage = requestMessage;
	}
}
