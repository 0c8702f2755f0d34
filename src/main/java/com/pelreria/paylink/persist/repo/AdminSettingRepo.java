/*
 * Spring Data JPA repository for admin setting rows keyed by Integer id; Spring derives each
 * finder's query from its method name, except getByCategory, which uses hand-written JPQL.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.AdminSettingEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AdminSettingRepo extends JpaRepository<AdminSettingEntity, Integer>{
	
        public List<AdminSettingEntity> findByCategory(@Param("category") String category);
	
	/**
	 * Returns one entity, so more than one row for the same category and key makes Spring Data
	 * throw rather than pick one; no match gives null.
	 */
	public AdminSettingEntity findByCategoryAndKey(@Param("category") String category, @Param("key") String key);
	
	public List<AdminSettingEntity> findByKey(@Param("key") String key);
        
        /**
         * Prefix match on category; getByCategory below returns the opposite set.
         */
        public List<AdminSettingEntity> findByCategoryStartingWith(@Param("category") String category);
        
        // Settings whose category does not start with the given prefix
        @Query("SELECT a FROM AdminSettingEntity a WHERE a.category NOT LIKE ?1%" )
        List<AdminSettingEntity> getByCategory(String category);

    
}
