/*
 * Builds a JPA Criteria predicate that filters audit trail records, for AuditTrailRepo's paged
 * findAll with a Specification. A modified-time range, a modifiedBy user and a category are each
 * ANDed into one running predicate when supplied: the date range sets it first, and later
 * conditions join through addFilter. Unset filters are skipped. When none is set, a catch-all
 * auditTrailId > 0 condition is returned instead.
 */
package com.pelreria.paylink.persist.specification;

import com.pelreria.paylink.persist.entity.AuditTrailEntity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

public class AuditLogHistorySpecification {

    public static Specification<AuditTrailEntity> filterAuditLogHistory(String modifiedBy, Date startDate, Date endDate, String category) {
        // The anonymous Specification captures the arguments, and the Criteria query is built each
        // time Spring calls toPredicate.
        return new Specification<AuditTrailEntity>() {
            @Override
            public Predicate toPredicate(Root<AuditTrailEntity> root,
                                         CriteriaQuery<?> criteriaQuery,
                                         CriteriaBuilder criteriaBuilder) {

                boolean isFilterSet = false;
                Predicate filterPredicates = null;
                
                // The date range applies only when startDate is given; a null endDate means the
                // current moment.
                if (startDate != null) {
                    isFilterSet = true;
                    Date toDate = endDate;
                    if(endDate == null)
                    {
                        toDate = new Date();
                    }

                    // One day past the end date so the whole end day is included
                    Date modifiedToDate = new Date(toDate.getTime() + TimeUnit.DAYS.toMillis(1));

                    // between includes both bounds. Example: with a start at midnight opening day
                    // 1 and an end at midnight opening day 3, the upper bound becomes midnight
                    // opening day 4, so all of day 3 is kept.
                    Predicate isBetweenDateRange = criteriaBuilder.between(root.get("modifiedTime").as(Date.class), startDate, modifiedToDate);
                    filterPredicates = criteriaBuilder.and(isBetweenDateRange);
                }
                
                // StringUtils.isEmpty treats both null and "" as unset; a string of spaces still
                // filters for that literal value.
                if (!StringUtils.isEmpty(modifiedBy))
                {
                    isFilterSet = true;
                    Predicate equalsInvoiceNumber = criteriaBuilder.equal(root.get("modifiedBy"), modifiedBy);
                    filterPredicates = addFilter(filterPredicates, equalsInvoiceNumber,   criteriaBuilder);
                }
                
                // Category must match exactly, and the condition is ANDed with any earlier ones.
                if (!StringUtils.isEmpty(category))
                {
                    isFilterSet = true;
                    Predicate equalsInvoiceNumber = criteriaBuilder.equal(root.get("category"), category);
                    filterPredicates = addFilter(filterPredicates, equalsInvoiceNumber,   criteriaBuilder);
                }
                
                // With no filter set, auditTrailId > 0 matches every row whose id is positive.
                if(isFilterSet == false)
                {
                    Predicate getAllRecords = criteriaBuilder.greaterThan(root.get("auditTrailId"), 0);
                    filterPredicates = criteriaBuilder.and(getAllRecords);
                }

                return filterPredicates;
            }
        };
    }

    /**
     * Appends the new condition to the running conjunction, or wraps it alone when the predicate
     * is still null because no earlier filter was set.
     */
    static Predicate addFilter(Predicate predicate,
                               Predicate newPredicate,
                               CriteriaBuilder criteriaBuilder) {
        if (predicate != null)
        {
            return criteriaBuilder.and(predicate, newPredicate);
        }
        else
        {
            return criteriaBuilder.and(newPredicate);
        }
    }
}
