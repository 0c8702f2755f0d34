/*
 * Binds a customFields element holding repeated customField entries. The getter creates an empty
 * list on first use, so it never returns null. If the setter stores null, the next get replaces it
 * with a fresh empty list.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "customFields")
public class MAFields implements Serializable {
	/**
	 * identifier field
	 */
	private static final long serialVersionUID = 15L;

	@XmlElement(name = "customField")
	private List<MACustomFieldDTO> customField;

	public void setCustomField(List<MACustomFieldDTO> customField) {
		this.customField = customField;
	}

	public List<MACustomFieldDTO> getCustomField() {
		if (customField == null) {
			customField = new ArrayList<>();
		}
		return this.customField;
	}
}
