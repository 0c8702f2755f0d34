/*
 * Spring Data JPA access to merchant account custom field rows keyed by Integer id.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.MACustomFieldEntity;
import com.pelreria.paylink.persist.entity.MerchantAccountEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MACustomFieldRepo extends JpaRepository<MACustomFieldEntity, Integer>{
    
    /**
     * One custom field by its owning merchant account and field name; null when absent.
     */
    MACustomFieldEntity findByMerchantAccountAndMACustomFieldName(MerchantAccountEntity entity, String customFieldName);
}
