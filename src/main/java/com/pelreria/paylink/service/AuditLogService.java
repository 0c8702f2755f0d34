/*
 * Contract for recording an action against an entity class and id, and for reading paged audit
 * history filtered by time range and action.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.AuditHistoryDTO;

import java.util.Date;

import org.springframework.data.domain.Pageable;

public interface AuditLogService {
    public void logAuditInfo(Class<?> entityName, String entityId, String action);

    public AuditHistoryDTO getAuditLogHistoryDTO(int page, Pageable pageable, Date startTime, Date endTime, String actionType);
}
