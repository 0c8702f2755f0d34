/*
 * Contract for hardware: reading the list or one entry by id, updating the list, and reading
 * defaults by one or several categories.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.HardwareDTO;
import com.pelreria.paylink.service.dto.HardwareListDTO;
import com.pelreria.paylink.service.dto.HardwareResDTO;

import java.util.List;

public interface HardwareService {
    
    HardwareListDTO getHardwares();
    
    HardwareResDTO getHardwareById(Integer hardwareSettingId);

    /**
     * Also takes the acting user id and an IP address alongside the list.
     */
    HardwareListDTO updateHardwares(HardwareListDTO hardwares, String userId, String ipaddress);

    List<HardwareDTO> listDefaultHardwares();

    HardwareDTO getDefaultHardwareByCategory(String category);

    HardwareListDTO getDefaultHardwareByCategories(String[] categories);
}
