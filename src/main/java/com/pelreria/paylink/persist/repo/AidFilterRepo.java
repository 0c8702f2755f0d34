/*
 * Inherited Spring Data JPA CRUD, sorting and paging for AidFilterEntity rows keyed by Integer id.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.AidFilterEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AidFilterRepo extends JpaRepository<AidFilterEntity, Integer> {
   
}
