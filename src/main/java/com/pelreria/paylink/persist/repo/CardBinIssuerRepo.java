/*
 * Spring Data JPA lookups of card BIN issuer rows by name or by id.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.CardbinIssuerEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.query.Param;

public interface CardBinIssuerRepo extends JpaRepository<CardbinIssuerEntity, Integer>{

    
    /**
     * Name match ignores case; returns null when no issuer has the name.
     */
    CardbinIssuerEntity findByNameIgnoreCase(String name);

    public CardbinIssuerEntity findByCardbinIssuerId(@Param("cardbinIssuerId") Integer cardbinIssuerId);

}
