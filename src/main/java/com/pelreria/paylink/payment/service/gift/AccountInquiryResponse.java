package com.pelreria.paylink.payment.service.gift;

import com.pelreria.paylink.payment.service.PayloadResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reply of the payment gateway to a gift card balance inquiry: a gateway reply under its own root
 * tag, the balance being the RemainingAmount of its body.
 */
@XmlRootElement(name = "AccountInquiryResponse")
public class AccountInquiryResponse extends PayloadResponse {
	/**
	 * Adds no fields; the root tag alone selects this reply type.
	 */
	private static final long serialVersionUID = 1L;
}
