/*
 * Lists stored tender types and updates their enabled flags, mapping entities to DTOs with
 * BeanMapper. An audit entry is written for each failure and for a completed update. Both methods
 * first load the whole table and pass an empty result to ExceptionUtil as a bad request.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.TenderTypeEntity;
import com.pelreria.paylink.persist.repo.TenderTypeRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.TenderTypeService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.jaxb.TenderTypeDTO;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BusinessService
public class TenderTypeServiceImpl implements TenderTypeService {

	private static final Logger LOG = LoggerFactory.getLogger(TenderTypeServiceImpl.class.getName());

	@Autowired
	private TenderTypeRepo tenderTypeRepo;
	@Autowired
	private BeanMapper beanMapper;
	@Autowired
	private AuditLogService auditLogService;

	@Override
	public List<TenderTypeDTO> getAllTenderTypes() {

		List<TenderTypeEntity> tenderTypeEntities = tenderTypeRepo.findAll();
		if(tenderTypeEntities == null || tenderTypeEntities.isEmpty()) {
			LOG.error("Result not found for tender type search");
			auditLogService.logAuditInfo(TenderTypeServiceImpl.class,ErrorCode.DATABASE_VALUE_NOT_FOUND.getMessage(), Constants.EVENT.LIST.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_VALUE_NOT_FOUND);
		}

		List<TenderTypeDTO> tenderTypeList = beanMapper.map(tenderTypeEntities, TenderTypeDTO.class);
		// The size comparison makes sure every entity produced a DTO.
		if (tenderTypeList == null || tenderTypeList.isEmpty() || tenderTypeEntities.size() != tenderTypeList.size()) {
			LOG.error("Invalid data from BeanMapper");
			auditLogService.logAuditInfo(TenderTypeServiceImpl.class,ErrorCode.BEAN_MAPPER_INVALID_DATA.getMessage(), Constants.EVENT.LIST.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.BEAN_MAPPER_INVALID_DATA);
		}

		return tenderTypeList;
	}

	@Override
	public List<TenderTypeDTO> updateTenderTypes(List<TenderTypeDTO> tenderTypeList) {

		List<TenderTypeEntity> tenderTypeEntities = tenderTypeRepo.findAll();
		if(tenderTypeEntities == null || tenderTypeEntities.isEmpty()) {
			LOG.error("Result not found for tender type search");
			auditLogService.logAuditInfo(TenderTypeServiceImpl.class,ErrorCode.DATABASE_VALUE_NOT_FOUND.getMessage(), Constants.EVENT.UPDATE.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_VALUE_NOT_FOUND);
		}

		Boolean isModified = Boolean.FALSE;
		List<TenderTypeDTO> udpatedTenderTypeList = new ArrayList<TenderTypeDTO>();
		// Entries are matched by id, and ids that match no entity are ignored. When an id repeats,
		// the later entry is compared against the value the earlier one already set, so the last
		// differing value wins.
		for(TenderTypeDTO tenderType : tenderTypeList) {
			for(TenderTypeEntity tenderTypeEntity : tenderTypeEntities) {
				if(tenderTypeEntity.getTenderTypeId().equals(tenderType.getTenderTypeId()) && !tenderTypeEntity.getIsEnable().equals(tenderType.getIsEnable())) {
					tenderTypeEntity.setIsEnable(tenderType.getIsEnable());
					isModified = Boolean.TRUE;
				}
			}
		}

		// All loaded entities are saved, changed or not, so the returned list covers every tender
		// type rather than only the modified ones.
		if(isModified) {

			List<TenderTypeEntity> updatedTenderTypeEntities = tenderTypeRepo.saveAll(tenderTypeEntities);
			if(updatedTenderTypeEntities == null || updatedTenderTypeEntities.isEmpty()) {
				LOG.error("Failed to update the tender types");
				auditLogService.logAuditInfo(TenderTypeServiceImpl.class,ErrorCode.DATABASE_UPDATE_FAILED.getMessage(), Constants.EVENT.UPDATE.toString());
				ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_UPDATE_FAILED);
			}

			udpatedTenderTypeList = beanMapper.map(updatedTenderTypeEntities, TenderTypeDTO.class);
		}
		else {
			// Submitting flags that equal the stored ones is reported as NO_CHANGES, both in the
			// audit log and as a bad request.
			auditLogService.logAuditInfo(TenderTypeServiceImpl.class,ErrorCode.NO_CHANGES.getMessage(), Constants.EVENT.UPDATE.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.NO_CHANGES);
		}

		String msg = "Tender types update completed successfully";
		auditLogService.logAuditInfo(TenderTypeServiceImpl.class,msg, Constants.EVENT.UPDATE.toString());

		return udpatedTenderTypeList;
	}

}
