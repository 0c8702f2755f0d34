/*
 * Pairs one HardwareDTO with a list of string setting attributes through plain getters and
 * setters; neither field has a starting value, so both read null until set.
 */
package com.pelreria.paylink.service.dto;

import java.util.List;

public class HardwareResDTO {

	private HardwareDTO hardwareDTO;

	private List<String> hardwareSettingAttributes;

	public HardwareDTO getHardwareDTO() {
		return hardwareDTO;
	}

	public void setHardwareDTO(HardwareDTO hardwareDTO) {
		this.hardwareDTO = hardwareDTO;
	}

	public List<String> getHardwareSettingAttributes() {
		return hardwareSettingAttributes;
	}

	public void setHardwareSettingAttributes(List<String> hardwareSettingAttributes) {
		this.hardwareSettingAttributes = hardwareSettingAttributes;
	}

}
