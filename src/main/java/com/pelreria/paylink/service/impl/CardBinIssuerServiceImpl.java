/*
 * Manages card BIN issuers and their number ranges. It offers CRUD over the issuer repository,
 * lookup by name or by a number inside a range, and a bulk load of issuers and ranges from
 * CardBinUtil. At startup validateAndUpdateCardBinIssuer runs the bulk load only when the row with
 * id 1 is missing from the range table or the issuer table. The load first inserts issuers whose
 * names are absent, compared ignoring case. It then inserts each range whose exact min and max are
 * not already stored for that issuer and range type, and writes audit lines through
 * AuditLogService.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.CardbinIssuerEntity;
import com.pelreria.paylink.persist.entity.CardbinRangeEntity;
import com.pelreria.paylink.persist.entity.CardbinRangeTypeEntity;
import com.pelreria.paylink.persist.repo.CardBinIssuerRepo;
import com.pelreria.paylink.persist.repo.CardBinRangeRepo;
import com.pelreria.paylink.persist.repo.CardBinRangeTypeRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.CardBinIssuerService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.CardBinIssuerDTO;
import com.pelreria.paylink.service.dto.CardBinRangeDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.Error;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.util.CardBinUtil;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.UserUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

@BusinessService
public class CardBinIssuerServiceImpl implements CardBinIssuerService {
	
	private final Logger LOG = LoggerFactory.getLogger(CardBinIssuerServiceImpl.class);
	
	@Autowired
	private CardBinIssuerRepo cardBinRepo;

	@Autowired
	private CardBinRangeTypeRepo rangeTypeRepo;

	
	@Autowired
	private CardBinRangeRepo rangeRepo;

	@Autowired
	private BeanMapper beanMapper;
	
	@Autowired
	private UserUtil userUtil;

	@Autowired
	private AuditLogService auditLogService;
	
	@Override
	public List<CardBinIssuerDTO> getAllCardBinIssers() {
		List<CardbinIssuerEntity> cardbinIssuerEntityList = cardBinRepo.findAll();
		return beanMapper.map(cardbinIssuerEntityList, CardBinIssuerDTO.class);
	}

	@Override
	public CardBinIssuerDTO addCardBinIssuer(String issuer) {
		CardbinIssuerEntity cardBin = new CardbinIssuerEntity();
		cardBin.setName(issuer);
		cardBin.setCreatedTime(LocalDateTime.now());
		cardBin.setCreatedBy(userUtil.getCurrentLoggedUser());

		CardbinIssuerEntity resultEntity = cardBinRepo.save(cardBin);
		String msg = "Successfully added Issuer " +  issuer;
		LOG.info(msg);
		// The same text goes to this class's log and, with the user prefix, to the audit log.
		auditLogService.logAuditInfo(CardBinIssuerServiceImpl.class, msg, Constants.EVENT.SAVE.toString());
		return beanMapper.map(resultEntity, CardBinIssuerDTO.class);
	}

	@Override
	public CardBinIssuerDTO addCardBinIssuer(CardBinIssuerDTO cardbinIssuer) {
		// Unlike the name-only overload, this sets no created time or user and writes no audit
		// line; it saves whatever the DTO carries.
		CardbinIssuerEntity entity = beanMapper.map(cardbinIssuer, CardbinIssuerEntity.class);
		LOG.info("Given CardBin is added successfully");
		return beanMapper.map(cardBinRepo.save(entity), CardBinIssuerDTO.class);
	}

	@Override
	public List<CardBinIssuerDTO> addCardBinIssuers(List<CardBinIssuerDTO> cardbinList) {
		// The whole list is saved in one saveAll call and the saved entities are mapped back.
		List<CardbinIssuerEntity> entityList = beanMapper.map(cardbinList, CardbinIssuerEntity.class);
		return beanMapper.map(cardBinRepo.saveAll(entityList), CardBinIssuerDTO.class);
	}

	/**
	 * Method deletes the cardbin issuer data
	 */
	@Override
	public void deleteCardBinIssuer(Integer cardbinIssuerId) {
		CardbinIssuerEntity cardbinIssuerEntity = cardBinRepo.findByCardbinIssuerId(cardbinIssuerId);
		cardBinRepo.delete(cardbinIssuerEntity);
		// The audit line is written after delete returns and does not name the issuer or its id.
		auditLogService.logAuditInfo(CardBinIssuerServiceImpl.class, "Issuer deleted Successfully", Constants.EVENT.DELETE.toString());
		
	}

	/**
	 * Method checks for existing cardbin data when application started, and updates it when missing.
	 */
	@Override
	@PostConstruct
	public void validateAndUpdateCardBinIssuer() {
		// An audit line is written every time the bean initialises, before any data check.
		auditLogService.logAuditInfo(CardBinIssuerServiceImpl.class, " Audit Logging Started Due To Application Start...", Constants.EVENT.SAVE.toString());

		LOG.info("Find first entry of cardbin range and cardbin issuer.");
		// Id 1 in each table marks the data as loaded. The load is skipped only when both rows
		// exist, so removing either first row makes the next startup load again.
		CardbinRangeEntity cardBinRangeEntity = rangeRepo.findById(1).orElse(null); // find first entry of cardbin range table
		CardbinIssuerEntity cardBinIssuerEntity = cardBinRepo.findById(1).orElse(null);// find first entry of cardbin issuer table
		if (cardBinRangeEntity != null && cardBinIssuerEntity != null) {
			LOG.info("Entry found in both cardbin range and cardbin issuer, update cardbin data is skipped");
		} else {
			LOG.info("Entry not found in cardbin range or cardbin issuer, started to update cardbin data");
			updateCardBinIssuer();
		}
	}

	/**
	 * Method updates the cardbin data.
	 */
	@Override
	public void updateCardBinIssuer() {
		LOG.info("Updating cardbin data from the northwind repository...");
		CardBinUtil cbUtil = new CardBinUtil(rangeTypeRepo);
		// The map goes from issuer name to range type name to the ranges for that pair. Issuers
		// must be saved before ranges, because updateIssuerRanges looks each issuer up by name.
		Map<String, Map<String, List<CardBinRangeDTO>>> cardBinRanges = cbUtil.getCardBinEntityList();
		
		// save all the issuers into the card bin issuer table
		updateIssuersAndRanges(cardBinRanges);
		
		// save all the ranges into the card bin range table
		updateIssuerRanges(cardBinRanges);
		
		// This line is logged even when neither step found anything new to save.
		auditLogService.logAuditInfo(CardBinIssuerServiceImpl.class, "Successfully saved the card bin", Constants.EVENT.SAVE.toString());
	}

	/**
	 * Method saves the issuer ranges into the card bin range table
	 * 
	 * @param cardBinRanges
	 */
	private void updateIssuerRanges(Map<String, Map<String, List<CardBinRangeDTO>>> cardBinRanges) {
		// New entities are collected across all loops and saved in a single saveAll at the end.
		List<CardbinRangeEntity> cardbinRangeEntities=new ArrayList<CardbinRangeEntity>();
		CardbinRangeEntity cardbinRangeEntity =null;

		for (String issuer: cardBinRanges.keySet()) {
			// This depends on updateIssuersAndRanges having already stored the name. The lookup
			// ignores case, so it finds the row however the stored name is cased.
			CardbinIssuerEntity cardbinIssuer = cardBinRepo.findByNameIgnoreCase(issuer);
			Map<String, List<CardBinRangeDTO>> rangeTypes = cardBinRanges.get(issuer);
			for(String rangeType: rangeTypes.keySet()) {
				// Range types are only looked up here, never created.
				CardbinRangeTypeEntity cardbinRangeType = rangeTypeRepo.findByRangeType(rangeType);
				List<CardBinRangeDTO> ranges = rangeTypes.get(rangeType);
				// Stored ranges are fetched once per issuer and type pair, so the duplicate test
				// below runs in memory.
				List<CardbinRangeEntity> rangesInDB =  rangeRepo.findByCardbinIssuerAndCardbinRangeType(cardbinIssuer, cardbinRangeType);
				for (CardBinRangeDTO cardbinRange: ranges) {
					// A range is skipped only when both min and max equal a stored one. For
					// example, with 400000-409999 stored, an incoming 400000-409998 is still
					// added, because this step checks exact matches, not overlap.
					if(!rangesInDB.stream().anyMatch(isRangeExists(cardbinRange.getMin(), cardbinRange.getMax()))) {
						cardbinRangeEntity = new CardbinRangeEntity();
						cardbinRangeEntity.setCardbinIssuer(cardbinIssuer);
						cardbinRangeEntity.setCardbinRangeType(cardbinRangeType);
						cardbinRangeEntity.setCreatedBy(userUtil.getCurrentLoggedUser());
						cardbinRangeEntity.setCreatedTime(LocalDateTime.now());
						cardbinRangeEntity.setMinRange(cardbinRange.getMin());
						cardbinRangeEntity.setMaxRange(cardbinRange.getMax());
						cardbinRangeEntities.add(cardbinRangeEntity);
					}
				}
			}
		}
		// When there is nothing new, no save happens and no audit line is written.
		if(!cardbinRangeEntities.isEmpty()) {
			rangeRepo.saveAll(cardbinRangeEntities);
			auditLogService.logAuditInfo(CardBinIssuerServiceImpl.class, "Successfully saved the issuer ranges in card bin", Constants.EVENT.SAVE.toString());
		}
	}

	/**
	 * Method saves the issuers into the card bin issuer table
	 * 
	 * @param cardBinRanges
	 */
	private void updateIssuersAndRanges(Map<String, Map<String, List<CardBinRangeDTO>>> cardBinRanges) {
		List<CardbinIssuerEntity> cardbinIssuerEntities=new ArrayList<CardbinIssuerEntity>();
		CardbinIssuerEntity cardbinIssuer =null;
		// Existing names are matched ignoring case, as the other lookups here do.
		List<CardbinIssuerEntity> issuersInDB = cardBinRepo.findAll();
		for (String issuer: cardBinRanges.keySet()) {
			// Matching ignores case, so "alpha" in the map and "ALPHA" in the table count as the
			// same issuer, and nothing is added.
			if(!issuersInDB.stream().anyMatch(isIssuerExists(issuer))) {
				cardbinIssuer = new CardbinIssuerEntity();
				cardbinIssuer.setCreatedTime(LocalDateTime.now());
				cardbinIssuer.setCreatedBy(userUtil.getCurrentLoggedUser());
				cardbinIssuer.setName(issuer);
				cardbinIssuerEntities.add(cardbinIssuer);
			}
		}
		if(!cardbinIssuerEntities.isEmpty()) {
			cardBinRepo.saveAll(cardbinIssuerEntities);
			auditLogService.logAuditInfo(CardBinIssuerServiceImpl.class, "Successfully saved the issuer in card bin", Constants.EVENT.SAVE.toString());
		}
	}
	
	/**
	 * Method checks a range with the given min and max exists
	 * 
	 * @param min
	 * @param max
	 * @return predicate matching a range entity with the same min and max
	 */
	private Predicate<CardbinRangeEntity> isRangeExists(Integer min, Integer max) {
		// The comparison uses equals rather than ==, so boxed Integer values match by value even
		// outside the small-integer cache.
		return p -> p.getMinRange().equals(min) && p.getMaxRange().equals(max);
	}
	
	/**
	 * Method checks an issuer exist in the database
	 * 
	 * @param issuer
	 * @return predicate matching an issuer entity with the same name
	 */
	private Predicate<CardbinIssuerEntity> isIssuerExists(String issuer) {
		// The case-insensitive test agrees with the findByNameIgnoreCase lookups used elsewhere in
		// this class.
		return p -> p.getName().equalsIgnoreCase(issuer);
	}
	
	/**
	 * Method returns a issuer which exist in the database
	 */
	@Override
	public CardBinIssuerDTO getCardBinIssuer(String issuer) {
		// Throws BadRequestException with ISSUER_DOESNT_EXIST when no issuer matches or the match
		// has a null name, so the method never returns null.
		CardbinIssuerEntity entity = cardBinRepo.findByNameIgnoreCase(issuer);
		if (entity != null && entity.getName() != null) {
			LOG.info("Update Cardbin issuer with name {} exist", issuer);
			
			return beanMapper.map(entity, CardBinIssuerDTO.class);
		} else {
			LOG.info("Update Cardbin issuer with name {} doesn't exist", issuer);
			ErrorMessage  errorMessage = new ErrorMessage();  
			errorMessage.addError(new Error(ErrorCode.ISSUER_DOESNT_EXIST));
			throw new BadRequestException(errorMessage); 
		}
	}

	@Override
	public boolean isIssuerExist(String issuer) {
		// Unlike getCardBinIssuer, this trims the name first, so " alpha " finds "alpha". A null
		// issuer throws NullPointerException at trim.
		CardbinIssuerEntity entity = cardBinRepo.findByNameIgnoreCase(issuer.trim());
		if (entity == null) {
			LOG.info("Update Cardbin issuer with name {} doesn't exist", issuer);
			return false;
		}else {
			LOG.info("Update Cardbin issuer with name {} exist", issuer);
		}
		return true;
	}

	@Override
	public CardBinIssuerDTO getCardbinIsserByRange(Integer range) {

		// Passing the number as both bounds selects ranges where min <= range <= max. For example,
		// 412345 matches a stored 410000-419999.
		List<CardbinRangeEntity> rangeEntityList=	rangeRepo.findByMinRangeLessThanEqualAndMaxRangeGreaterThanEqual(range, range);

		if (CollectionUtils.isEmpty(rangeEntityList)) {
			ErrorMessage  errorMessage = new ErrorMessage();
			// Audit lines in this method are filed under CardBinRangeServiceImpl's logger name,
			// not this class's.
			auditLogService.logAuditInfo(CardBinRangeServiceImpl.class, ErrorCode.ISSUER_NOT_EXISTS.getMessage(), Constants.EVENT.LIST.toString());

			throw new BadRequestException(errorMessage.addError(new Error(ErrorCode.ISSUER_NOT_EXISTS)));
		}
		// When several ranges contain the number, such as an issuer range and a narrower range
		// inside it, the first row in repository order decides the issuer.
		CardbinIssuerEntity issueEntity = rangeEntityList.get(0).getCardbinIssuer();
		auditLogService.logAuditInfo(CardBinRangeServiceImpl.class, "Successfully returned the card bin range.", Constants.EVENT.LIST.toString());
		return beanMapper.map(issueEntity, CardBinIssuerDTO.class);
	}
}
