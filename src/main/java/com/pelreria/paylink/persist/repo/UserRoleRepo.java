/*
 * Inherited Spring Data JPA CRUD and paging for user role rows.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.UserRoleEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRoleRepo extends JpaRepository<UserRoleEntity, Integer> {

}
