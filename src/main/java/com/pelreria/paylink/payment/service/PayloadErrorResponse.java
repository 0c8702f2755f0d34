package com.pelreria.paylink.payment.service;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reply of the payment gateway to a request it could not process (bad credentials, a missing or
 * malformed field): a gateway reply under its own root tag, with its code and description and no
 * body.
 */
@XmlRootElement(name = "ErrorResponse")
public class PayloadErrorResponse extends PayloadResponse {
	/**
	 * Adds no fields; only the root tag differs from PayloadResponse.
	 */
	private static final long serialVersionUID = 1L;
}
