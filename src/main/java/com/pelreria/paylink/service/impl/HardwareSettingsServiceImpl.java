package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.HardwareEntity;
import com.pelreria.paylink.persist.repo.HardwareRepo;
import com.pelreria.paylink.service.HardwareSettingsService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.DeviceInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A Class for Handling All Device Settings Related Services
 *
 */
@BusinessService
public class HardwareSettingsServiceImpl implements HardwareSettingsService {

	@Autowired
	private HardwareRepo hardwareSettingsRepo;


	@Autowired
	private BeanMapper beanMapper;


	/**
	 * Lists every hardware row, selected or not, mapped to DeviceInfo.
	 */
	@Override
	public List<DeviceInfo> getDeviceNames() {

		// Get List of Hardware Settings
		List<HardwareEntity> hardwareSettingsEntities = hardwareSettingsRepo.findAll();

		// Map Hardware Entities to DTO
		List<DeviceInfo> deviceInfos = beanMapper.map(hardwareSettingsEntities, DeviceInfo.class);

		return deviceInfos;
	}

	/**
	 * Filters only by category; the selection flag is not checked, so both selected and unselected
	 * devices are returned.
	 */
	@Override
	public List<DeviceInfo> getDeviceNamesByCategory(String category) {

		// Get List of Hardware Settings
		List<HardwareEntity> hardwareSettingsEntities = hardwareSettingsRepo.findByCategory(category);

		// Map Hardware Entities to DTO
		List<DeviceInfo> deviceInfos = beanMapper.map(hardwareSettingsEntities, DeviceInfo.class);

		return deviceInfos;
	}

}
