package com.pelreria.paylink.service.form;

import com.pelreria.paylink.service.dto.HardwareDTO;

/**
 * Presentation layer Form bean for a single hardware setting
 * 
 * 
 */
public class HardwareSettingForm {

	/**
	 * The DTO reference is stored and returned as given. It is null until the setter is called.
	 */
	private HardwareDTO hardware;

	/**
	 * @return the hardware
	 */
	public HardwareDTO getHardware() {
		return hardware;
	}

	/**
	 * @param hardware the hardware to set
	 */
	public void setHardware(HardwareDTO hardware) {
		this.hardware = hardware;
	}
	

}
