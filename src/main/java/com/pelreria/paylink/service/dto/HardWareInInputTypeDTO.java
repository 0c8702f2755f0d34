package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One Input element of a hardware request; nothing reads its content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HardWareInInputTypeDTO implements Serializable {
	/**
	 * With FIELD access, any field added here is bound to XML directly; an instance marshals to an
	 * empty element.
	 */
	private static final long serialVersionUID = 1L;
}
