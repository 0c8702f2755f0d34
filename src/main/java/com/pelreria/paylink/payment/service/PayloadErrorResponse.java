package com.pelreria.paylink.payment.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reply of the payment gateway to a request it could not process (bad credentials, a missing or
 * malformed field): its code and description, under the names PayloadResponse has, to which it is
 * mapped.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ErrorResponse")
public class PayloadErrorResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "TransactionID")
	private String transactionID;

	@XmlElement(name = "RequestType")
	private Integer requestType;

	@XmlElement(name = "ResponseCode")
	private Integer responseCode;

	@XmlElement(name = "ResponseDescription")
	private String responseDescription;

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
}
