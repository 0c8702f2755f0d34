/*
 * Inherited Spring Data JPA CRUD, sorting and paging for tender type rows.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.TenderTypeEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TenderTypeRepo extends JpaRepository<TenderTypeEntity, Integer> {
    
}
