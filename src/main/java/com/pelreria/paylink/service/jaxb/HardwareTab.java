/*
 * Holds the hardware list for JAXB. Each item is written as a repeated hardware element, with no
 * extra wrapper element.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper for the repeated hardware elements in the hardwareConfig section of the site configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "hardwareTab")
public class HardwareTab implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "hardware")
	private List<Hardware> hardware;

	/**
	 * Creates the list on first call, so callers never see null. There is no setter, so callers
	 * add to the live list returned here.
	 */
	public List<Hardware> getHardware() {
		if (hardware == null) {
			hardware = new ArrayList<>();
		}
		return hardware;
	}
}
