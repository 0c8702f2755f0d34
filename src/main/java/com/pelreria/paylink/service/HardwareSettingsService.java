/*
 * Contract listing DeviceInfo entries, either all of them or those for one category.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.DeviceInfo;

import java.util.List;

public interface HardwareSettingsService {

    List<DeviceInfo> getDeviceNames();

    List<DeviceInfo> getDeviceNamesByCategory(String category);
}
