package com.pelreria.paylink.service.form;

import com.pelreria.paylink.service.dto.HardwareDTO;

import java.util.List;

/**
 * Presentation layer Form bean for a list of hardware
 * 
 *
 */
public class HardwareForm {

	/**
	 * The list reference is stored and returned as given, so changes made through either side show
	 * in both. It is null until set.
	 */
	private List<HardwareDTO> hardwareList;

	/**
	 * @return the hardwareList
	 */
	public List<HardwareDTO> getHardwareList() {
		return hardwareList;
	}

	/**
	 * @param hardwareList the hardwareList to set
	 */
	public void setHardwareList(List<HardwareDTO> hardwareList) {
		this.hardwareList = hardwareList;
	}
	

}
