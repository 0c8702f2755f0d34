/*
 * Binds a repeated hardwareSetting XML element to a list field. The getter creates an empty list
 * on first use, so JAXB and callers add to the same live list instead of getting null.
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
@XmlType(name = "hardwareSettings")
public class HardwareSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "hardwareSetting")
	protected List<HardwareSetting> hardwareSetting;

	public List<HardwareSetting> gethardwareSetting() {
		if (hardwareSetting == null) {
			hardwareSetting = new ArrayList<>();
		}
		return this.hardwareSetting;
	}
}
