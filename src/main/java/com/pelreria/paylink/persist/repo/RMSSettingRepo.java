/*
 * Spring Data JPA finders over RMS setting rows by category, by key, or by both.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.RMSSettingEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 *
 * This interface provides all the interfaces related to RMS setting.
 */

public interface RMSSettingRepo extends JpaRepository<RMSSettingEntity, Integer> {
	
    public List<RMSSettingEntity> findByCategory(String category);
	
    /**
     * Single result for a category and key pair; null when absent.
     */
    public RMSSettingEntity findByCategoryAndKey(String category, String key);
    
    /**
     * Single result by key alone, so a key repeated across categories makes the call throw.
     */
    public RMSSettingEntity findByKey(String key);
}
