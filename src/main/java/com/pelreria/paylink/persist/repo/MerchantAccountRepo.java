/*
 * Spring Data JPA lookups of merchant accounts by username, by token and by last modification
 * time.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.MerchantAccountEntity;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.query.Param;

/**
 * This interface provides all the interfaces related to merchant account.
 */

public interface MerchantAccountRepo extends JpaRepository<MerchantAccountEntity, Integer> {
    
    /**
     * Case-insensitive; returns null when no account has the username.
     */
    MerchantAccountEntity findByUsernameIgnoreCase(@Param("username") String username);
    
    /**
     * Strictly earlier: an account modified exactly at the given time is not returned.
     */
    List<MerchantAccountEntity> findByLastModifiedTimeBefore(@Param("lastModifiedTime") LocalDateTime lastModifiedTime);   
	
    /**
     * Case-insensitive; null when no account holds the token.
     */
    public MerchantAccountEntity findByTokenIgnoreCase(@Param("token") String token);	
}
