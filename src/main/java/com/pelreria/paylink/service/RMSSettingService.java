/*
 * Contract for RMS settings as RMSSettingDTO; updates come as a list, a single setting or a
 * boolean hook flag.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.RMSSettingDTO;

import java.util.List;

public interface RMSSettingService {


    List<RMSSettingDTO> getRMSSettings();

    List<RMSSettingDTO> updateRMSSettings(List<RMSSettingDTO> cm);

    List<RMSSettingDTO> updateRMSHooks(Boolean isHooked);

    void updateRMSSettings(RMSSettingDTO rmsSetting);
}
