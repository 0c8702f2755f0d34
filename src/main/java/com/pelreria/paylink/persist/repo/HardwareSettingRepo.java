/*
 * Spring Data JPA access to hardware setting rows, adding a lookup of the settings for one
 * hardware id.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.HardwareSettingEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HardwareSettingRepo extends JpaRepository<HardwareSettingEntity, Integer>  {
	
	/**
	 * The query is derived from the HardwareId property; the words between find and By are
	 * ignored.
	 */
	public List<HardwareSettingEntity> findHardwareSettingByHardwareId(Integer hardwareId);
	
	

}
