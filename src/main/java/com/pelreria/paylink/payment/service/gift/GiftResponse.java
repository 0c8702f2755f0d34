package com.pelreria.paylink.payment.service.gift;

import com.pelreria.paylink.payment.service.PayloadResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reply of the payment gateway to a gift card activation, deactivation or reactivation: a gateway
 * reply under its own root tag, the amount loaded being the AuthorizedAmount of its body and the
 * card's balance its RemainingAmount.
 */
@XmlRootElement(name = "GiftResponse")
public class GiftResponse extends PayloadResponse {
	/**
	 * Adds no fields; the root tag alone selects this reply type.
	 */
	private static final long serialVersionUID = 1L;
}
