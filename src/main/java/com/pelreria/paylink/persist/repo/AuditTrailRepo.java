/*
 * Spring Data JPA access to audit trail rows: the history of one entity, a paged category lookup,
 * and paged filtering by a Specification such as the one AuditLogHistorySpecification builds.
 */
package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.AuditTrailEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.query.Param;

/**
 *
 * This interface provides all the interfaces related to audit trail.
 */

public interface AuditTrailRepo extends JpaRepository<AuditTrailEntity, Integer> {
    
    /**
     * Sorted by auditTrailId descending, so records with higher ids come first; an empty list when
     * the entity has no audit rows.
     */
    public List<AuditTrailEntity> findByEntityNameAndEntityIdOrderByAuditTrailIdDesc(@Param("entityName") String entityName,
                                                                      @Param("entityId")   int entityId);
	
    Page<AuditTrailEntity> findByCategory(String category, Pageable pageable);

    /**
     * Applies the Specification's predicate together with the Pageable's page number, size and
     * sort.
     */
    Page<AuditTrailEntity> findAll(Specification<AuditTrailEntity> specification, Pageable pageable);

}
