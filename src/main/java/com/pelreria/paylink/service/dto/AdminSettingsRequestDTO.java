/*
 * Request wrapper carrying a list of admin settings entries; no default is assigned, so the list
 * is null until set.
 */
package com.pelreria.paylink.service.dto;

import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;

import java.util.List;

public class AdminSettingsRequestDTO {
	
	private List<AdminSettingsDTO> adminSettingsDTOs;

	public List<AdminSettingsDTO> getAdminSettingsDTOs() {
		return adminSettingsDTOs;
	}

	public void setAdminSettingsDTOs(List<AdminSettingsDTO> adminSettingsDTOs) {
		this.adminSettingsDTOs = adminSettingsDTOs;
	}
	
	
}
