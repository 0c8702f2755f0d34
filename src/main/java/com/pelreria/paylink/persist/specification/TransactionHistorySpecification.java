/*
 * Builds a JPA Criteria predicate that filters transaction history records for
 * TransactionHistoryRepo's paged findAll. A range on ISO transaction date, tender and transaction
 * types, and exact matches on gateway transaction id, authorization code, transaction code and
 * transaction id are ANDed together when set. The date range is applied first and the rest join
 * through addFilter. The type filters are skipped for the value ALL, in any letter case, and the
 * string ids are skipped when null or empty. With no filter active, a transactionHistoryID > 0
 * condition is returned instead.
 */
package com.pelreria.paylink.persist.specification;

import com.pelreria.paylink.persist.entity.TransactionHistoryEntity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

public class TransactionHistorySpecification {
    
    
    /**
     * tenderType and transactionType must not be null: each calls equalsIgnoreCase on itself, so a
     * null one throws a NullPointerException when toPredicate runs, not when this method is
     * called.
     */
    public static Specification<TransactionHistoryEntity> filterTransactionHistory(String tenderType,
                                                                           String transactionType,
                                                                           Date transFromDate,
                                                                           Date transToDate,
                                                                           String gatewayTransID,
                                                                           String authCode,
                                                                           String invoiceNumber,
                                                                           String transactionID) {
        // The returned Specification captures these arguments, and its predicate is built each
        // time Spring calls toPredicate.
        return new Specification<TransactionHistoryEntity>() {
            @Override
            public Predicate toPredicate(Root<TransactionHistoryEntity> root, 
                                         CriteriaQuery<?> criteriaQuery, 
                                         CriteriaBuilder criteriaBuilder) {
        
                boolean isFilterSet = false;
                Predicate filterPredicates = null;
                
                // The date range is used only when transFromDate is set; a null transToDate means
                // the current moment.
                if (transFromDate != null) 
                {
                    isFilterSet = true;
                    Date toDate = transToDate;
                    if(transToDate == null)
                    {
                        toDate = new Date();
                    }

                    // One day past the end date so the whole end day is included
                    Date modifiedToDate = new Date(toDate.getTime() + TimeUnit.DAYS.toMillis(1));

                    // isoTransactionDate is compared as a Date and between includes both bounds.
                    // Example: from midnight opening day 1 to midnight opening day 5 becomes an
                    // upper bound of midnight opening day 6, so transactions during day 5 match.
                    Predicate isBetweenDateRange = criteriaBuilder.between(root.get("isoTransactionDate").as(Date.class), transFromDate, modifiedToDate);
                    filterPredicates = criteriaBuilder.and(isBetweenDateRange);
                }
                
                // Case-insensitive check, so "all" or "All" also turns the filter off; any other
                // value must equal tenderType exactly.
                if (!tenderType.equalsIgnoreCase("ALL"))
                {
                    isFilterSet = true;
                    Predicate equalsTenderType =  criteriaBuilder.equal(root.get("tenderType"), tenderType);
                    filterPredicates = addFilter(filterPredicates, equalsTenderType ,   criteriaBuilder);
                }
                
                // Same ALL rule as the tender type, applied to transactionType.
                if (!transactionType.equalsIgnoreCase("ALL"))
                {
                    isFilterSet = true;
                    Predicate equalsTransType =  criteriaBuilder.equal(root.get("transactionType"), transactionType);
                    filterPredicates = addFilter(filterPredicates, equalsTransType ,   criteriaBuilder);
                }
                
                // Only null and "" are skipped here; a value of spaces still filters for that
                // literal string.
                if (gatewayTransID != null && !gatewayTransID.equals(""))
                {
                    isFilterSet = true;
                    Predicate equalsgatewayTransID =  criteriaBuilder.equal(root.get("gatewayTransID"), gatewayTransID);
                    filterPredicates = addFilter(filterPredicates, equalsgatewayTransID ,   criteriaBuilder);
                }
                
                // authCode is matched against the authorizationCode property.
                if (authCode != null && !authCode.equals(""))
                {
                    isFilterSet = true;
                    Predicate equalsAuthCode =  criteriaBuilder.equal(root.get("authorizationCode"), authCode);
                    filterPredicates = addFilter(filterPredicates, equalsAuthCode ,   criteriaBuilder);
                }
                
                // invoiceNumber is matched against the transactionCode property.
                if (invoiceNumber != null && !invoiceNumber.equals(""))
                {
                    isFilterSet = true;
                    Predicate equalsInvoiceNumber =  criteriaBuilder.equal(root.get("transactionCode"), invoiceNumber);
                    filterPredicates = addFilter(filterPredicates, equalsInvoiceNumber ,   criteriaBuilder);
                }
                
                // Exact match on transactionID, ANDed with every filter already set.
                if (transactionID != null && !transactionID.equals(""))
                {
                    isFilterSet = true;
                    Predicate equalsTransactionID =  criteriaBuilder.equal(root.get("transactionID"), transactionID);
                    filterPredicates = addFilter(filterPredicates, equalsTransactionID ,   criteriaBuilder);
                }
                
                // With no filter active, transactionHistoryID > 0 matches every row whose id is
                // positive.
                if(isFilterSet == false)
                {
                    Predicate getAllRecords = criteriaBuilder.greaterThan(root.get("transactionHistoryID"), 0);
                    filterPredicates = criteriaBuilder.and(getAllRecords);
                }     
                
                return filterPredicates;
            }
            
        };
    }
	
    /**
     * Appends the new condition to the running conjunction, or wraps it alone when the predicate
     * is still null because neither the date range nor an earlier filter was set.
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
