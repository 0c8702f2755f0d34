/*
 * Loads every AID filter row from the repository, maps the rows to DTOs with the bean mapper, and
 * returns them. An empty result or a mapping result of the wrong size is logged, written to the
 * audit log as a LIST event, and reported through ExceptionUtil.throwBadReqExp with a matching
 * ErrorCode.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.AidFilterEntity;
import com.pelreria.paylink.persist.repo.AidFilterRepo;
import com.pelreria.paylink.service.AidFilterService;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.jaxb.AidFilterDTO;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.ExceptionUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service implementation for retrieving all AID filters.
 * 
 *
 */
@BusinessService
public class AidFilterServiceImpl implements AidFilterService {

	/**
	 * Static and keyed by class name, so all instances share one logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(AidFilterServiceImpl.class.getName());

	@Autowired
	private AidFilterRepo aidFilterRepo;

	@Autowired
	private BeanMapper beanMapper;
	
	@Autowired
	private AuditLogService auditLogService;

	
	/*Get All Aid Filter*/
	@Override
	public List<AidFilterDTO> getAllAidFilters() {

		// findAll applies no filter or paging, so the whole table is loaded into memory on each
		// call.
		List<AidFilterEntity> aidFilterEntities = aidFilterRepo.findAll();
		if (aidFilterEntities == null || aidFilterEntities.isEmpty()) {
			LOG.error("Result not found for tender type search");
			auditLogService.logAuditInfo(AidFilterServiceImpl.class,ErrorCode.DATABASE_VALUE_NOT_FOUND.getMessage(), Constants.EVENT.LIST.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_VALUE_NOT_FOUND);
		}
		List<AidFilterDTO> aidFilterList = beanMapper.map(aidFilterEntities, AidFilterDTO.class);
		// Compares sizes as well as emptiness; for example, 8 entities mapped to 7 DTOs are
		// rejected as BEAN_MAPPER_INVALID_DATA rather than returned short.
		if (aidFilterList == null || aidFilterList.isEmpty() || aidFilterEntities.size() != aidFilterList.size()) {
			LOG.error("Invalid data from BeanMapper");
			auditLogService.logAuditInfo(AidFilterServiceImpl.class,ErrorCode.BEAN_MAPPER_INVALID_DATA.getMessage(), Constants.EVENT.LIST.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.BEAN_MAPPER_INVALID_DATA);
		}
		return aidFilterList;
	}

}
