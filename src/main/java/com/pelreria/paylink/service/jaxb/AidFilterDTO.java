/*
 * Maps a single AID filter id to and from XML through JAXB field access, as the aidFilterId
 * element.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One EMV application id filter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "aidFilterDTO")
public class AidFilterDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null when the element is absent from the XML.
	 */
	private Integer aidFilterId;

	public Integer getAidFilterId() {
		return aidFilterId;
	}

	public void setAidFilterId(Integer aidFilterId) {
		this.aidFilterId = aidFilterId;
	}
}
