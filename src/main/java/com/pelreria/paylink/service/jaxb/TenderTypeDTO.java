/*
 * Maps one tender type id and its enabled flag to and from XML through JAXB field access.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One tender type and whether it is enabled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tenderTypeDTO")
public class TenderTypeDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer tenderTypeId;
	/**
	 * A wrapper, so a missing element leaves it null. Unboxing it without a null check throws
	 * NullPointerException.
	 */
	private Boolean isEnable;

	public Integer getTenderTypeId() {
		return tenderTypeId;
	}

	public void setTenderTypeId(Integer tenderTypeId) {
		this.tenderTypeId = tenderTypeId;
	}

	public Boolean getIsEnable() {
		return isEnable;
	}

	public void setIsEnable(Boolean isEnable) {
		this.isEnable = isEnable;
	}
}
