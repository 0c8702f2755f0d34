/*
 * Writes audit messages to a logger named after each calling class, and reads paged audit-trail
 * history from the database. logAuditInfo puts the current user from UserUtil in front of each
 * message, or a system tag when there is no user, and logs it at INFO. getAuditLogHistoryDTO
 * filters stored LOGGER-category entries by author and date range and maps one page of them to
 * DTOs.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.AuditTrailEntity;
import com.pelreria.paylink.persist.repo.AuditTrailRepo;
import com.pelreria.paylink.persist.specification.AuditLogHistorySpecification;
import com.pelreria.paylink.persist.util.AuditCategory;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.AuditHistoryDTO;
import com.pelreria.paylink.service.dto.AuditLogDTO;
import com.pelreria.paylink.service.util.UserUtil;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class AuditLogServiceImpl implements AuditLogService {
	private static Logger AUDITLOG = null;
	
	@Autowired
	private AuditTrailRepo auditTrailRepo;

	@Autowired
	private BeanMapper beanMapper;

	@Autowired
	private UserUtil userUtil;
	
	private final String ANONYMOUS_USER = "anonymousUser";

	@Override
	public void logAuditInfo(Class<?> clazz, String msg, String event) {
		// The logger name is the audit prefix plus the caller's fully qualified class name, so
		// each calling class gets its own logger under that prefix.
		AUDITLOG = LoggerFactory.getLogger("com.paylink.audit." + clazz.getName());
		String message = "";
		// The null check on userUtil covers a field that was not injected. getCurrentLoggedUser is
		// called twice, once to test it and once to build the prefix.
		if (userUtil != null && userUtil.getCurrentLoggedUser() != null) {
			message = "[" + userUtil.getCurrentLoggedUser() + "] ";			
		} else {
			message = "[PaylinkSystem" + "] ";
		}
		message = message + msg;
		AUDITLOG.info(message);
	}

	@Override
	public AuditHistoryDTO getAuditLogHistoryDTO(int page, Pageable pageable, Date startDate, Date endDate, String modifiedBy) {
		Page<AuditTrailEntity> resultPage = auditTrailRepo.findByCategory(AuditCategory.LOGGER.getCategory(), pageable);
		Specification<AuditTrailEntity> specification = AuditLogHistorySpecification.filterAuditLogHistory(modifiedBy, startDate, endDate, AuditCategory.LOGGER.getCategory());
		// This filtered query supplies both the page content and the total in the result. The page
		// argument is only copied into the returned DTO.
		resultPage = auditTrailRepo.findAll(specification, pageable);
		List<AuditTrailEntity> logHistoryEntities = resultPage.getContent();
		List<AuditLogDTO> logHistoryDTOs = beanMapper.map(logHistoryEntities, AuditLogDTO.class);
		// The total counts matching rows across all pages, not just this page.
		return new AuditHistoryDTO(page, resultPage.getTotalElements(), logHistoryDTOs);
	}
}
