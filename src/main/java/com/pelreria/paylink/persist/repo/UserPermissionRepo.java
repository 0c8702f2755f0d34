/*
 * Spring Data JPA access to the rows linking users to permissions.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.PermissionEntity;
import com.pelreria.paylink.persist.entity.UserEntity;
import com.pelreria.paylink.persist.entity.UserPermissionEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.query.Param;

public interface UserPermissionRepo extends JpaRepository<UserPermissionEntity, Integer> {

    /**
     * All permission links of one user; an empty list when there are none.
     */
    public List<UserPermissionEntity> findByUser(@Param("user")UserEntity user);
    
    /**
     * One link for a permission and user pair; null when the user lacks that permission, and
     * duplicate links make the call throw.
     */
    public UserPermissionEntity findByPermissionAndUser(PermissionEntity permissionEntity, UserEntity userEntity);
}
