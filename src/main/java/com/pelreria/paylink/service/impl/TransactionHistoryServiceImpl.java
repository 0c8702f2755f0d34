/*
 * Stores, updates, looks up, pages through and deletes transaction history records, converting
 * between DTOs and persistence entities with the bean mapper on the way in and out. Before saving,
 * inserts stamp the audit fields and fill any blank dates or blank transaction ID from the current
 * clock. Updates copy only non-empty fields onto the stored record. Lookup and save failures are
 * reported through ExceptionUtil as bad-request errors with a database error code. The paged query
 * builds a filter specification, maps the page to DTOs, reformats some fields for display and
 * writes an audit entry.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.TransactionHistoryEntity;
import com.pelreria.paylink.persist.repo.TransactionHistoryRepo;
import com.pelreria.paylink.persist.specification.TransactionHistorySpecification;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.TransactionHistoryService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.TransactionHistoryDTO;
import com.pelreria.paylink.service.dto.TransactionHistoryResponseDTO;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.ConverterUtil;
import com.pelreria.paylink.service.util.ExceptionUtil;
import com.pelreria.paylink.service.util.UserUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

@BusinessService
public class TransactionHistoryServiceImpl implements TransactionHistoryService {
	private static final Logger LOG = LoggerFactory.getLogger(TransactionHistoryServiceImpl.class.getName());

	@Autowired
	private TransactionHistoryRepo transactionHistoryRepo;

	@Autowired
	private BeanMapper beanMapper;

	@Autowired
	private AuditLogService auditLogService;

	/**
	 * Supplies the user name stamped into createdBy and lastModifiedBy on both insert and update.
	 */
	@Autowired
	private UserUtil userUtil;

		
	@Override
	public TransactionHistoryDTO insertTransactionHistory(TransactionHistoryDTO transactionHistoryDTO) {
		// Everything below works on this new entity, and the returned DTO is mapped from what save
		// hands back rather than from the input, so values set during saving appear in the result.
		TransactionHistoryEntity transactionHistoryEntity = beanMapper.map(transactionHistoryDTO,
				TransactionHistoryEntity.class);
		TransactionHistoryEntity updatedTenderTypeEntity = null;
		try {
			// Both the creation and modification stamps are set here because the record is new.
			transactionHistoryEntity.setCreatedTime(LocalDateTime.now());
			transactionHistoryEntity.setCreatedBy(userUtil.getCurrentLoggedUser());
			transactionHistoryEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
			transactionHistoryEntity.setLastModifiedTime(LocalDateTime.now());

			String transDate = transactionHistoryEntity.getIsoTransactionDate();
			String transReqDate = transactionHistoryEntity.getIsoRequestDate();

			// A null or empty date falls back to the current local time in yyyy-MM-dd HH:mm:ss
			// form; dates already supplied are kept as given.
			if (StringUtils.isEmpty(transDate)) {
				transactionHistoryEntity.setIsoTransactionDate(getTransactionDateAsString());
			}
			if (StringUtils.isEmpty(transReqDate)) {
				transactionHistoryEntity.setIsoRequestDate(getTransactionDateAsString());
			}
			// A missing transaction ID defaults to the current time to the second in
			// yyyyMMddHHmmss form, so two inserts in the same second get the same ID.
			if (StringUtils.isEmpty(transactionHistoryEntity.getTransactionID())) {
				transactionHistoryEntity.setTransactionID(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			}
			// A description longer than 99 characters is cut to its first 98, since substring's
			// end index is exclusive. For example, 150 characters become 98, while a description
			// of exactly 99 is kept whole.
			if (StringUtils.isNotEmpty(transactionHistoryEntity.getResponseDescription())
					&& transactionHistoryEntity.getResponseDescription().length() > 99) {
				transactionHistoryEntity
						.setResponseDescription(transactionHistoryEntity.getResponseDescription().substring(0, 98));
			}
			// A null save result and a DataIntegrityViolationException are both reported as
			// DATABASE_UPDATE_FAILED.
			updatedTenderTypeEntity = transactionHistoryRepo.save(transactionHistoryEntity);
			if (updatedTenderTypeEntity == null) {
				LOG.error("Inserting into transaction history Failed");
				ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_UPDATE_FAILED);
			}
		} catch (DataIntegrityViolationException e) {
			LOG.error("Failed to insert the transaction history.");
			ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_UPDATE_FAILED);
		}
		TransactionHistoryDTO updatedTransHistDTO = beanMapper.map(updatedTenderTypeEntity,
				TransactionHistoryDTO.class);
		return updatedTransHistDTO;
	}

	@Override
	public TransactionHistoryDTO updateTransactionHistory(String transactionID, TransactionHistoryDTO transactionHistoryDTO) {
		// The string ID is parsed as an int before the lookup, so a non-numeric value raises
		// NumberFormatException before the repository is queried.
		TransactionHistoryEntity transactionHistoryEntity = transactionHistoryRepo
				.findByTransactionHistoryID(Integer.parseInt(transactionID));
		if (transactionHistoryEntity == null) {
			LOG.error("Transaction history result not found for the transactionHistoryId: "
					+ transactionID);
			ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_VALUE_NOT_FOUND);
		}
		try {
			// Only these four fields can change, and only to non-empty values, so a null DTO or
			// blank values leave them untouched and none of them can be cleared here.
			if (transactionHistoryDTO != null) {
				if (StringUtils.isNotEmpty(transactionHistoryDTO.getApplicationLabel())) {
					transactionHistoryEntity.setApplicationLabel(transactionHistoryDTO.getApplicationLabel());
				}
				if (StringUtils.isNotEmpty(transactionHistoryDTO.getStatus())) {
					transactionHistoryEntity.setStatus(transactionHistoryDTO.getStatus());
				}
				if (StringUtils.isNotEmpty(transactionHistoryDTO.getMaskedPan())) {
					transactionHistoryEntity.setMaskedPan(transactionHistoryDTO.getMaskedPan());
				}
				if (StringUtils.isNotEmpty(transactionHistoryDTO.getExpirationDate())) {
					transactionHistoryEntity.setExpirationDate(transactionHistoryDTO.getExpirationDate());
				}

			}
			// The modification user and time are refreshed on every call, even when no field
			// changed.
			transactionHistoryEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
			transactionHistoryEntity.setLastModifiedTime(LocalDateTime.now());
			transactionHistoryEntity = transactionHistoryRepo.save(transactionHistoryEntity);
			if (transactionHistoryEntity == null) {
				LOG.error("Inserting into transaction history Failed");
				ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_UPDATE_FAILED);
			}
		} catch (DataIntegrityViolationException e) {
			LOG.error("Failed to insert the transaction history.");
			ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_UPDATE_FAILED);
		}
		LOG.info("updated successfully");
		return beanMapper.map(transactionHistoryEntity, TransactionHistoryDTO.class);
	}

	@Override
	public TransactionHistoryDTO getTransactionHistoryById(Integer tranHistoryId) {
		TransactionHistoryEntity transactionHistoryEntity = transactionHistoryRepo
				.findByTransactionHistoryID(tranHistoryId);
		// An unknown ID is reported as DATABASE_VALUE_NOT_FOUND rather than returning null.
		if (transactionHistoryEntity == null) {
			LOG.error("Transaction history result not found for the transactionHistoryId: " + tranHistoryId);
			ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_VALUE_NOT_FOUND);
		}
		TransactionHistoryDTO transactionHistoryDTO = beanMapper.map(transactionHistoryEntity,
				TransactionHistoryDTO.class);
		return transactionHistoryDTO;
	}

	@Override
	public TransactionHistoryResponseDTO getTransactionHistory(int page, Pageable pageable, String tenderType,
			String transType, Date transFromDate, Date transToDate, String gatewayTransID, String authCode,
			String invoiceNumber,String transactionID) {

		// The filter arguments go into the specification, while paging and sorting come only from
		// pageable; page itself is only echoed back in the response.
		Specification<TransactionHistoryEntity> specification = TransactionHistorySpecification.filterTransactionHistory(tenderType, transType,
				transFromDate, transToDate, gatewayTransID, authCode, invoiceNumber,transactionID);
		Page<TransactionHistoryEntity> resultPage = transactionHistoryRepo.findAll(specification, pageable);
		List<TransactionHistoryEntity> transactionHistoryEntities = resultPage.getContent();

		List<TransactionHistoryDTO> transactionHistoryDTOs = beanMapper.map(transactionHistoryEntities,
				TransactionHistoryDTO.class);
		
		// remove the milliseconds from the strings before sending to ui
		for (TransactionHistoryDTO transactionHistoryDTO : transactionHistoryDTOs) {
			// Tender type and transaction type are rewritten into display form, and the
			// transaction date loses its milliseconds; the request date is passed through as
			// stored.
			transactionHistoryDTO.setTenderType(ConverterUtil.convertToReadableFormat(transactionHistoryDTO.getTenderType()));
			transactionHistoryDTO.setTransType(ConverterUtil.convertToReadableFormat(transactionHistoryDTO.getTransType()));
			transactionHistoryDTO.setIsoTransactionDate(ConverterUtil.removeMilliSecFromDate(transactionHistoryDTO.getIsoTransactionDate()));
		}
		// An audit LIST entry is written after every query that gets this far.
		auditLogService.logAuditInfo(TransactionHistoryServiceImpl.class,
				"Successfully returned the transaction history", Constants.EVENT.LIST.toString());
		// The total comes from the Page and counts matches across all pages, not just the size of
		// this page's list.
		return new TransactionHistoryResponseDTO(page, resultPage.getTotalElements(), transactionHistoryDTOs);
	}

	@Override
	public void deleteTransactionHistory() {
		// Removes every row with no filter, and records a DELETE audit entry afterwards.
		transactionHistoryRepo.deleteAll();
		auditLogService.logAuditInfo(TransactionHistoryServiceImpl.class,
				"Response: successfully deleted the transaction history", Constants.EVENT.DELETE.toString());

	}


	/**
	 * Formats the current time in the JVM default time zone as yyyy-MM-dd HH:mm:ss, using a new
	 * formatter per call so that no instance is shared between threads.
	 */
	private String getTransactionDateAsString() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}
}
