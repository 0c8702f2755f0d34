package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.HardwareSettingListDTO;

/**
 * HardwareSetting Service interface
 *
 */
public interface HardwareSettingService {

    /**
     * get HardwareSetting List based on hardwarId id
     * @param hardwareID Integer
     * @return HardwareSettingDTOList
     */
    HardwareSettingListDTO getHardwareSettingByHardwareId(Integer hardwareID, boolean activeStatus);

    /**
     * update hardware list
     *
     * @param hardwareSettings the hardware list object to be updated
     * @return the updated hardware setting list object
     */
    HardwareSettingListDTO updateHardwareSetting(HardwareSettingListDTO hardwareSettings);
}
