/*
 * Spring Data JPA finders over card BIN range rows by numeric bounds, by id, by issuer, or by
 * issuer and range type.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.CardbinIssuerEntity;
import com.pelreria.paylink.persist.entity.CardbinRangeEntity;
import com.pelreria.paylink.persist.entity.CardbinRangeTypeEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.query.Param;

public interface CardBinRangeRepo extends JpaRepository<CardbinRangeEntity, Integer>{

    /**
     * Passing the same number n as both arguments returns every range with minRange <= n <=
     * maxRange; for n = 450, a range 400 to 499 matches and one of 500 to 599 does not.
     */
    List<CardbinRangeEntity> findByMinRangeLessThanEqualAndMaxRangeGreaterThanEqual(Integer minRange, Integer maxRange);    

    public CardbinRangeEntity findByCardbinRangeId(@Param("cardbinRangeId") Integer cardbinRangeId);
    
    /**
     * Returns every range of the given issuer entity; an empty list when it has none.
     */
    public List<CardbinRangeEntity> findByCardbinIssuer(@Param("cardbinIssuer") CardbinIssuerEntity cardbinIssuer);

    /**
     * Both the issuer and the range type must match.
     */
    public List<CardbinRangeEntity> findByCardbinIssuerAndCardbinRangeType(@Param("cardbinIssuer") CardbinIssuerEntity cardbinIssuer, 
                                                          @Param("cardbinRangeType") CardbinRangeTypeEntity cardbinRangeType);

}
