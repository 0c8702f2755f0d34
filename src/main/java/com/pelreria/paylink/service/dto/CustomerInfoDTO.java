package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Customer details element of a licence server reply; nothing reads its content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomerInfoDTO implements Serializable {
	/**
	 * With FIELD access, any field added here is bound to XML directly, without getters.
	 */
	private static final long serialVersionUID = 1L;
}
