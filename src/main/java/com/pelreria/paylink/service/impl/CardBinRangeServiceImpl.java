/*
 * Validates, stores, lists and deletes card BIN ranges. addCardBingRange loads every stored range
 * and checks the new one against them: for an issuer range, against ranges of the same type;
 * otherwise, against its issuer's ranges. The first conflict throws BadRequestException with a
 * specific error code. Only after all checks pass is the range saved and flushed with its creation
 * time and user. cardRangeTypeValidation holds the overlap tests shared by both branches.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.CardbinRangeEntity;
import com.pelreria.paylink.persist.repo.CardBinRangeRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.CardBinRangeService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.CardBinRangeDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.Error;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.UserUtil;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BusinessService
public class CardBinRangeServiceImpl implements CardBinRangeService {

	private final Logger LOG = LoggerFactory.getLogger(CardBinRangeServiceImpl.class);

	@Autowired
	private CardBinRangeRepo rangeRepo;

	@Autowired
	private BeanMapper beanMapper;

	@Autowired
	private UserUtil user;
	
	@Autowired
	private AuditLogService auditLogService;
	
	/**
	 * The range type name is compared ignoring case to tell issuer ranges apart from the ranges
	 * placed inside them.
	 */
	private static final String ISSUER_RANGE = "Issuer Range";

	@Override
	public List<CardBinRangeDTO> getAllCardBinRanges() {
		List<CardbinRangeEntity> entityList = rangeRepo.findAll();
		return beanMapper.map(entityList, CardBinRangeDTO.class);
	}

	@Override
	public CardBinRangeDTO addCardBingRange(CardBinRangeDTO info) {
		// Ranges of every issuer are loaded and filtered in memory.
		List<CardBinRangeDTO> dbObjCardBinRange =getAllCardBinRanges();
		
		// For any other type, the issuer must already have an issuer range, and the new range must
		// lie fully inside one of them. For example, 400000-499999 accepts 410000-419999 but
		// rejects 490000-510000.
		if(!ISSUER_RANGE.equalsIgnoreCase(info.getCardbinRangeType().getRangeType())) {
			boolean isRangeExistBetweenIssuerRange=false;
			boolean isIssuerExist=false;
			for (CardBinRangeDTO c : dbObjCardBinRange){
				if(ISSUER_RANGE.equalsIgnoreCase(c.getCardbinRangeType().getRangeType()) && c.getCardbinIssuerId().equals(info.getCardbinIssuerId())) {	
					isIssuerExist=true;
					if( (info.getMin().intValue() >= c.getMin().intValue() &&  info.getMin().intValue() <= c.getMax().intValue()) &&
							(info.getMax().intValue() >= c.getMin().intValue() && info.getMax().intValue() <= c.getMax().intValue() ) ) {
						isRangeExistBetweenIssuerRange=true;
						// Stops at the first issuer range that contains the new one; isIssuerExist
						// is already true at this point.
						break;
					}
				}
			}
			
			// This is checked before containment, so a missing issuer range gets its own error
			// code.
			if(!isIssuerExist) {
			ErrorMessage  errorMessage = new ErrorMessage(); 
			errorMessage.addError(new Error(ErrorCode.ADD_RANGE_ISSUER_RANGE_DOES_NOT_EXIST));
			auditLogService.logAuditInfo(CardBinIssuerServiceImpl.class, errorMessage.getCompleteMessage(), Constants.EVENT.SAVE.toString());

			throw new BadRequestException(errorMessage);
			}
			
			if(!isRangeExistBetweenIssuerRange) {
				ErrorMessage  errorMessage = new ErrorMessage(); 
				errorMessage.addError(new Error(ErrorCode.ADD_RANGE_MIN_MAX_RANGE_BEYOND_ISSUER_RANGE)); 
				auditLogService.logAuditInfo(CardBinIssuerServiceImpl.class, errorMessage.getCompleteMessage(), Constants.EVENT.SAVE.toString());

				throw new BadRequestException(errorMessage);
			}
			
			// This second pass compares only against the same issuer's non-issuer ranges, since
			// issuer ranges were handled above.
			for (CardBinRangeDTO c : dbObjCardBinRange) {
				if (!ISSUER_RANGE.equalsIgnoreCase(c.getCardbinRangeType().getRangeType()) && c.getCardbinIssuerId().equals(info.getCardbinIssuerId())) {
					// A stored single-value range, such as 4100-4100, rejects a new range
					// that starts on, ends on or contains that value, such as 4000-4200.
					if (c.getMin().equals(c.getMax())) {
						if (info.getMin().intValue() <= c.getMax().intValue() && info.getMax().intValue() >= c.getMax().intValue()) {
							ErrorMessage errorMessage = new ErrorMessage();
							errorMessage.addError(new Error(ErrorCode.ADD_RANGE_MAX_MIN_RANGE_ALREADY_EXIST));
							auditLogService.logAuditInfo(CardBinIssuerServiceImpl.class, errorMessage.getCompleteMessage(), Constants.EVENT.SAVE.toString());
							throw new BadRequestException(errorMessage);
						}
					} else {
						// Stored ranges with different ends go through the general overlap tests.
						cardRangeTypeValidation(c, info);
					}
				}
			}
			
		}else {
			
		// For issuer ranges the check covers every issuer's ranges with the same range type id, so
		// no two issuers can hold overlapping issuer ranges.
		for (CardBinRangeDTO c : dbObjCardBinRange){
			if(c.getCardbinRangeType().getCardbinRangeTypeId().equals(info.getCardbinRangeType().getCardbinRangeTypeId())) {
				cardRangeTypeValidation(c, info);
			}
		}
	}
		
		CardbinRangeEntity entity = beanMapper.map(info, CardbinRangeEntity.class);
		entity.setCreatedTime(LocalDateTime.now());
		entity.setCreatedBy(user.getCurrentLoggedUser());
		// saveAndFlush writes at once, so database errors surface inside this call.
		CardbinRangeEntity resultEntity = rangeRepo.saveAndFlush(entity);
		LOG.info("Updated given CardbinRange");
		auditLogService.logAuditInfo(CardBinIssuerServiceImpl.class, "Issuer Rnage added successfully", Constants.EVENT.SAVE.toString());
		return beanMapper.map(resultEntity, CardBinRangeDTO.class);
	}

	/**
	 * Rejects updatedBinRange if it overlaps dbBinRange at all, and the order of the tests decides
	 * which error code is reported. Take a stored 4000-4999: 4000-5500 or 3000-4999 shares an end,
	 * 4500-5500 starts inside it, 3000-4500 ends inside it, and 3000-6000 contains it. Only ranges
	 * wholly below 4000 or wholly above 4999 pass. These errors write no audit line.
	 */
	private void cardRangeTypeValidation(CardBinRangeDTO dbBinRange, CardBinRangeDTO updatedBinRange) {

		if (dbBinRange.getMax().equals(updatedBinRange.getMax()) || dbBinRange.getMin().equals(updatedBinRange.getMin())) {
			ErrorMessage  errorMessage = new ErrorMessage(); 
			errorMessage.addError(new Error(ErrorCode.ADD_RANGE_MAX_MIN_RANGE_ALREADY_EXIST));
			throw new BadRequestException(errorMessage);
		}

		if ((updatedBinRange.getMin().intValue() >= dbBinRange.getMin().intValue() && updatedBinRange.getMin().intValue() <= dbBinRange.getMax().intValue())) {
			ErrorMessage  errorMessage = new ErrorMessage(); 
			errorMessage.addError(new Error(ErrorCode.ADD_RANGE_MIN_RANGE_IS_BETWEEN_EXISTING_RANGE)); 
			throw new BadRequestException(errorMessage);
		}
		
		if ((updatedBinRange.getMax().intValue() >= dbBinRange.getMin().intValue() && updatedBinRange.getMax().intValue() <= dbBinRange.getMax().intValue())) {
			ErrorMessage  errorMessage = new ErrorMessage(); 
			errorMessage.addError(new Error(ErrorCode.ADD_RANGE_MAX_RANGE_IS_BETWEEN_EXISTING_RANGE)); 
			throw new BadRequestException(errorMessage);
		}
		
		if ((updatedBinRange.getMin().intValue() <= dbBinRange.getMin().intValue() && updatedBinRange.getMax().intValue() >= dbBinRange.getMax().intValue())) {
			ErrorMessage  errorMessage = new ErrorMessage(); 
			errorMessage.addError(new Error(ErrorCode.ADD_RANGE_GIVEN_RANGE_ALREADY_EXIST)); 
			throw new BadRequestException(errorMessage);
		}
	}

	@Override
	public void dropCardBinRange(CardBinRangeDTO info) {
		// Deletes the entity mapped from the DTO, and writes no audit line, unlike the id
		// overload.
		CardbinRangeEntity entity = beanMapper.map(info, CardbinRangeEntity.class);
		rangeRepo.delete(entity);
	}

	@Override
	public void dropCardBinRange(Integer rangeID) {
		CardbinRangeEntity cardbinRangeEntity = rangeRepo.findByCardbinRangeId(rangeID);
		rangeRepo.delete(cardbinRangeEntity);
		// The audit line is written after delete and does not name the range.
		auditLogService.logAuditInfo(CardBinRangeServiceImpl.class, "Successfully deleted issuer range", Constants.EVENT.DELETE.toString());
	}
}
