package com.pelreria.paylink.service.dto.ext;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Reply of the licence server to an account add, update or removal; nothing reads its content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GatewayAccountResponseDTO implements Serializable {
	/**
	 * It has no fields, so none of the reply's elements are kept.
	 */
	private static final long serialVersionUID = 1L;
}
