/*
 * Spring Data JPA lookups of users by username, id, user type and active flag.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.UserEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.query.Param;

public interface UserRepo extends JpaRepository<UserEntity, Integer> {

    /**
     * Case-insensitive; null when no user has the username.
     */
    public UserEntity findByUsernameIgnoreCase(@Param("username") String username);
	
    /**
     * Both the active flag and the user type must match.
     */
    public List<UserEntity> findByIsActiveAndUserType(@Param("isActive") Boolean isActive,
                                                        @Param("userType") Integer userType);
	
    /**
     * Returns the entity or null instead of an Optional.
     */
    public UserEntity findByUserId(@Param("userId") Integer userId);
    
    public List<UserEntity> findByUserType(@Param("userType") Integer userType);

}
