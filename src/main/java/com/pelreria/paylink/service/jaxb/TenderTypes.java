/*
 * Binds a tenderTypes element holding repeated tenderType entries. With no setter, callers fill
 * the list through the getter, which creates an empty list on first use.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tenderTypes")
public class TenderTypes implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "tenderType")
	protected List<TenderTypeDTO> tenderType;

	public List<TenderTypeDTO> getTenderType() {
		if (tenderType == null) {
			tenderType = new ArrayList<TenderTypeDTO>();
		}
		return this.tenderType;
	}

}
