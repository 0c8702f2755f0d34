/*
 * Carries a payment result for the ShowPageResponse XML document as two child objects,
 * ShowPageResult and PaymentResponse. Both start as new empty instances, so the getters return
 * objects that callers fill in place, and both elements are written unless a setter replaces one
 * with null.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A DTO representing a legacy transaction response.
 */
@XmlRootElement(name = "ShowPageResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class TransactionResponseLegacyDTO implements Serializable {
    @XmlElement(name = "ShowPageResult")
    private ShowPageResultLegacyDTO showPageResult = new ShowPageResultLegacyDTO();

    @XmlElement(name = "PaymentResponse")
    private PaymentResponseLegacyDTO paymentResponse = new PaymentResponseLegacyDTO();

    public ShowPageResultLegacyDTO getShowPageResult() {
        return showPageResult;
    }

    public void setShowPageResult(ShowPageResultLegacyDTO showPageResult) {
        this.showPageResult = showPageResult;
    }

    public PaymentResponseLegacyDTO getPaymentResponse() {
        return paymentResponse;
    }

    public void setPaymentResponse(PaymentResponseLegacyDTO paymentResponse) {
        this.paymentResponse = paymentResponse;
    }
}
