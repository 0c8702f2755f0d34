/*
 * Spring Data JPA access to permission rows keyed by Integer id.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.PermissionEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.query.Param;

public interface PermissionRepo  extends JpaRepository<PermissionEntity, Integer>  {
    
    /**
     * Returns the entity or null, unlike the inherited findById, which wraps the result in an
     * Optional.
     */
    public PermissionEntity findByPermissionId(@Param("permissionId") Integer permissionId);
    
}
