/*
 * Spring Data JPA access to transaction history rows: paged filtering with a Specification such as
 * the one TransactionHistorySpecification builds, plus a lookup by id.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.TransactionHistoryEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 *
 * This interface provides all the interfaces related to transaction history.
 */
public interface TransactionHistoryRepo extends JpaRepository<TransactionHistoryEntity, Integer>{
    
    /**
     * Combines the Specification's predicate with the Pageable's page, size and sort.
     */
    Page<TransactionHistoryEntity> findAll(Specification<TransactionHistoryEntity> specification, Pageable pageable);

    /**
     * Returns the entity or null rather than an Optional.
     */
    public TransactionHistoryEntity findByTransactionHistoryID(Integer transactionHistoryID);
}
