/*
 * Contract for reading and updating admin settings as AdminSettingsDTO lists, plus logging-level
 * and syslog configuration through their own DTOs.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.LoggingLevelDTO;
import com.pelreria.paylink.service.dto.ResponseDTO;
import com.pelreria.paylink.service.dto.SysLogDTO;
import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;

import java.util.List;
import java.util.Map;

public interface AdminSettingsService {

    List<AdminSettingsDTO> getAdminSettingsByCategory(String category);

    /**
     * Bulk update that reports its result through a ResponseDTO.
     */
    ResponseDTO updateAdminSettings(List<AdminSettingsDTO> adminSettings);

    LoggingLevelDTO getLoggingLevel();

    LoggingLevelDTO updateLoggingLevel(String level);

    List<AdminSettingsDTO> getAdminSettingsByKey(String key);
    
    List<String> getPaylinkVTCategoryNames(String name);

   
    /**
     * Unlike the list lookups, returns settings grouped in a map keyed by string.
     */
    Map<String, List<AdminSettingsDTO>> getAdminSettings(String category);

    SysLogDTO updateConfigure(SysLogDTO sysLogDTO);

    SysLogDTO getConfigureDetails();
}
