/*
 * Spring Data JPA access to card BIN range type rows, plus a lookup by range type name.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.CardbinRangeTypeEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CardBinRangeTypeRepo extends JpaRepository<CardbinRangeTypeEntity, Integer>{

    /**
     * Returns null when no row has that range type.
     */
    public CardbinRangeTypeEntity findByRangeType(String rangeTypeName);
    
}
