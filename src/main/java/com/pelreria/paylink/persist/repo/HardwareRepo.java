/*
 * Spring Data JPA finders over hardware rows by category, by the isSelected flag, or by both.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.HardwareEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.query.Param;

public interface HardwareRepo extends JpaRepository<HardwareEntity, Integer> {
	
    public List<HardwareEntity> findByCategory(@Param("category") String category);
	
    public List<HardwareEntity> findByIsSelected(@Param("isSelected") Boolean isSelected);
    
    /**
     * Single result, so two selected rows in one category make the call throw instead of returning
     * either.
     */
    public HardwareEntity findByIsSelectedAndCategory(@Param("isSelected") Boolean isSelected,
                                                      @Param("category") String category);
	
	/**
	 * The In keyword matches a category equal to any element of the array.
	 */
	public List<HardwareEntity> findByIsSelectedAndCategoryIn(@Param("isSelected") Boolean isSelected,
                                                              @Param("category") String[] category);

    
}
