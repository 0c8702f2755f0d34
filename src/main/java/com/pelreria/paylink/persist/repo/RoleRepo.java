package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.RoleEntity;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 *
 * This interface provides all the interfaces related to role.
 */
    

public interface RoleRepo extends JpaRepository<RoleEntity, Integer>{
    
}
