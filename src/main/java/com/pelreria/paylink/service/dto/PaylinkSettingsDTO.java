/*
 * Wraps a list of AdminSettingsDTO in a Serializable holder; the list starts null, and Java
 * serialization needs the list and each element to be serializable.
 */
package com.pelreria.paylink.service.dto;

import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;

import java.io.Serializable;
import java.util.List;

public class PaylinkSettingsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<AdminSettingsDTO> adminSettingsDTOList;

	public List<AdminSettingsDTO> getAdminSettingsDTOList() {
		return adminSettingsDTOList;
	}

	public void setAdminSettingsDTOList(List<AdminSettingsDTO> adminSettingsDTOList) {
		this.adminSettingsDTOList = adminSettingsDTOList;
	}

}
