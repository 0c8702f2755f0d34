package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * PaymentResponse element of a legacy transaction response; nothing fills its content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PaymentResponseLegacyDTO implements Serializable {
	/**
	 * With FIELD access, an instance marshals to a PaymentResponse element with no content.
	 */
	private static final long serialVersionUID = 1L;
}
