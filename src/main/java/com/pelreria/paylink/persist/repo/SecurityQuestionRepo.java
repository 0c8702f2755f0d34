/*
 * Inherited Spring Data JPA CRUD, sorting and paging for security question rows keyed by Integer
 * id.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.SecurityQuestionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SecurityQuestionRepo extends JpaRepository<SecurityQuestionEntity, Integer> {
        
}
