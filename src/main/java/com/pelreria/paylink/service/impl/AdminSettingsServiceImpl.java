/*
 * Reads and updates admin settings rows through the repository and maps them to and from DTOs with
 * the bean mapper. Most outcomes, failures included, write an entry through the audit log service.
 * Failure paths record the audit entry first and then call ExceptionUtil.throwBadReqExp with an
 * ErrorCode. A bulk update also swaps EMVCONTACT.XML under the pg.root directory before saving the
 * rows. The logging level is kept in a settings row and is also pushed to the live root logger,
 * while syslog details go through a new LogbackConfiguration on each call and not through the
 * repository.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.AdminSettingEntity;
import com.pelreria.paylink.persist.repo.AdminSettingRepo;
import com.pelreria.paylink.service.AdminSettingsService;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.LoggingLevelDTO;
import com.pelreria.paylink.service.dto.ResponseDTO;
import com.pelreria.paylink.service.dto.SysLogDTO;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.ConverterUtil;
import com.pelreria.paylink.service.util.ExceptionUtil;
import com.pelreria.paylink.service.util.LogbackConfiguration;
import com.pelreria.paylink.service.util.LoggingLevelUtil;
import com.pelreria.paylink.service.util.UserUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation class for AdminSettingService Interface. This class
 * retrieves admin settings, logging level and syslog details and updates
 * them.
 * 
 *
 */

@BusinessService
public class AdminSettingsServiceImpl implements AdminSettingsService {

	private final Logger LOG = LoggerFactory.getLogger(AdminSettingsServiceImpl.class);

	/**
	 * Shared key for getLoggingLevel and updateLoggingLevel; both use only the first row the
	 * repository returns for it.
	 */
	private static final String LOGGING_LEVEL_KEY = "Logging Level";

	@Autowired
	private AdminSettingRepo adminSettingRepo;

	@Autowired
	private UserUtil userUtil;

	@Autowired
	private BeanMapper beanMapper;
	
	@Autowired
	private AuditLogService auditLogService;
	
	/*GET ADMIN SETTINGS BY CATEGORY*/
	@Override
	public List<AdminSettingsDTO> getAdminSettingsByCategory(String category) {

		// Matches the category exactly. A null or empty result is audited as a LIST event and
		// rejected with DATABASE_VALUE_NOT_FOUND.
		List<AdminSettingEntity> adminSettingEntities = adminSettingRepo.findByCategory(category);
		if (adminSettingEntities == null || adminSettingEntities.isEmpty()) {
			LOG.error("No result found for the admin settings catetegory [ " + category + " ] search");
			auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,
					ErrorCode.DATABASE_VALUE_NOT_FOUND.getMessage(), Constants.EVENT.LIST.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_VALUE_NOT_FOUND);
		}
		List<AdminSettingsDTO> adminSettingsDTOs = beanMapper.map(adminSettingEntities, AdminSettingsDTO.class);
		// The size comparison catches a mapper that drops or adds elements; for example, 5
		// entities mapped to 4 DTOs are rejected as BEAN_MAPPER_INVALID_DATA.
		if (adminSettingsDTOs == null || adminSettingsDTOs.isEmpty() || adminSettingEntities.size() != adminSettingsDTOs.size()) {
			LOG.error("Invalid data from BeanMapper");
			auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,
					ErrorCode.BEAN_MAPPER_INVALID_DATA.getMessage(), Constants.EVENT.LIST.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.BEAN_MAPPER_INVALID_DATA);
		}
		return adminSettingsDTOs;
	}

	/*Update Admin Settings*/
	@Override
	public ResponseDTO updateAdminSettings(List<AdminSettingsDTO> settings) {

		ResponseDTO result = new ResponseDTO();
		String CardPresent = "";
		String CardNotPresent = "";
		boolean isFileDropService = false;
		// The incoming DTOs are mapped to entities first. The loop below then stamps each entity
		// with the current user and time and picks out the keys the later steps need.
		List<AdminSettingEntity> entityList = beanMapper.map(settings, AdminSettingEntity.class);
		String category = "";
		AdminSettingEntity debitSetting = null;
		for (AdminSettingEntity adminSettingEntity : entityList) {
			adminSettingEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
			adminSettingEntity.setLastModifiedTime(LocalDateTime.now());
			// Overwritten on each pass, so it ends as the category of the last entity. It is used
			// only in the success audit message; a list that mixes categories reports just the
			// last one.
			category = adminSettingEntity.getCategory();
			
			// Each entity must carry a non-null category, since equalsIgnoreCase is called on that
			// value. Any one File Drop Service entry is enough to mark the whole response as a
			// file-drop update.
			if (adminSettingEntity.getCategory().equalsIgnoreCase("File Drop Service")) {
				isFileDropService = true;
				auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,
						"File Drop Settings Updated to " + adminSettingEntity.getValue(), Constants.EVENT.UPDATE.toString());
			}

			// Keys are compared case-sensitively, with the literal on the left so that null keys
			// are simply skipped. If the list holds the same key twice, the later value wins.
			if("Card Present Default".equals(adminSettingEntity.getKey())) {
				CardPresent = adminSettingEntity.getValue();
			}
			
			if("Card Not Present Default".equals(adminSettingEntity.getKey())) {
				CardNotPresent = adminSettingEntity.getValue();
			}

			// The debit or credit variant of EMVCONTACT.XML is put in place after the loop
			if ("Debit Enabled".equals(adminSettingEntity.getKey())) {
				// Only the last Debit Enabled entity is kept; its value alone decides which EMV
				// file variant is installed below.
				debitSetting = adminSettingEntity;
			}

		}
		// This check runs after the loop and before the EMVCONTACT.XML swap below. Nothing is
		// saved or swapped when both defaults are rejected.
		if(CardPresent.equalsIgnoreCase("TRUE") && CardNotPresent.equalsIgnoreCase("TRUE")) {
			// Both values are compared ignoring case, so "true" and "TRUE" both count. A key
			// missing from the list leaves its value as "", which never matches.
			auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,ErrorCode.Card_Present.getMessage(),Constants.EVENT.UPDATE.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.Card_Present);
		}

		// Replace EMVCONTACT.XML with the debit or credit variant
		if (debitSetting != null) {
			// All three paths hang off the pg.root system property; for example, pg.root=/opt/pg
			// on Unix gives /opt/pg/Config/forms/ingenicoEMV/EMVCONTACT.XML. If the property is
			// unset, string concatenation puts the text "null" at the start of the path.
			String emvContactFilePath = System.getProperty("pg.root") + File.separator
					+ "Config" + File.separator + "forms" + File.separator
					+ "ingenicoEMV" + File.separator + "EMVCONTACT.XML";
			String debitEmvContactFilePath = System.getProperty("pg.root") + File.separator
					+ "Config" + File.separator + "forms" + File.separator
					+ "ingenicoEMV" + File.separator + "EMVCONTACT-DEBIT.XML";
			String creditEmvContactFilePath = System.getProperty("pg.root") + File.separator
					+ "Config" + File.separator + "forms" + File.separator
					+ "ingenicoEMV" + File.separator + "EMVCONTACT-CREDIT.XML";

			File currentEmvContactXml = new File(emvContactFilePath);
			// The chosen variant is first copied beside the current file. If that copy throws, the
			// current EMVCONTACT.XML is left in place.
			File newEmvContactXml = new File(emvContactFilePath + ".tmp");
			boolean copied = true;
			// Only a value equal to "true" ignoring case picks the debit file. Any other value,
			// including null or "false", picks the credit file.
			if ("true".equalsIgnoreCase(debitSetting.getValue())) {

				File debitEmvContactFile = new File(debitEmvContactFilePath);
				try {
					FileUtils.copyFile(debitEmvContactFile, newEmvContactXml);
				} catch (IOException ex) {
					LOG.error("Failed replacing EMVCONTACT.XML", ex);
					// A failed copy is only logged. The method still saves the settings, so the
					// stored Debit Enabled value can differ from the file on disk.
					copied = false;
				}
			} else {
				File creditEmvContactFile = new File(creditEmvContactFilePath);
				try {
					FileUtils.copyFile(creditEmvContactFile, newEmvContactXml);
				} catch (IOException ex) {
					LOG.error("Failed replacing EMVCONTACT.XML", ex);
					copied = false;
				}
			}
			if (copied) {
				// The current file is deleted first because FileUtils.moveFile refuses to
				// overwrite an existing destination. If the move then fails, the
				// UncheckedIOException leaves the method before saveAll, so no rows are saved.
				FileUtils.deleteQuietly(currentEmvContactXml);
				try {
					FileUtils.moveFile(newEmvContactXml, currentEmvContactXml);
				} catch (IOException ex) {
					LOG.error("Failed replacing EMVCONTACT.XML", ex);
					throw new UncheckedIOException("Failed replacing EMVCONTACT.XML", ex);
				}
			}
		}
		
		// Runs only after the check and file swap above. Any exception thrown earlier means none
		// of the entities reach the repository.
		adminSettingRepo.saveAll(entityList);
	
		auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,"Successfully Updated AdminSettings Category " + category,Constants.EVENT.UPDATE.toString());
		ResponseDTO fdResult = new ResponseDTO();
		// The fileDrop flag is set only when a File Drop Service entry was seen; otherwise it
		// keeps ResponseDTO's default.
		if (isFileDropService) {
			result.setFileDrop(isFileDropService);
		} 

		result.setStatus(true);
		// The count is the size of the incoming list, e.g. 3 settings give "updated successfully 3
		// Records  - " followed by the message of the freshly built fdResult.
		result.setMessage("updated successfully " + settings.size() + " Records  - " + fdResult.getMessage());

		return result;
	}

	/* GET LOGGING LEVEL */
	@Override
	public LoggingLevelDTO getLoggingLevel() {

		List<AdminSettingEntity> adminSettingEntities = adminSettingRepo.findByKey(LOGGING_LEVEL_KEY);
		if (adminSettingEntities == null || adminSettingEntities.isEmpty()) {
			auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,
					ErrorCode.DATABASE_VALUE_NOT_FOUND.getMessage(), Constants.EVENT.LIST.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_VALUE_NOT_FOUND);
		}
		LoggingLevelDTO loggingLevelDTO = new LoggingLevelDTO();
		// If several rows share the key, only the first one returned is reported.
		loggingLevelDTO.setLoggingLevel(adminSettingEntities.iterator().next().getValue());
		// The list of allowed levels comes from LoggingLevelUtil. The stored value is not checked
		// against it here.
		loggingLevelDTO.setLoggingLevelList(LoggingLevelUtil.getLoggingLevelList());
		auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,
				"Current logging level is: " + loggingLevelDTO.getLoggingLevel(), Constants.EVENT.LIST.toString());
		return loggingLevelDTO;
	}

	/* UPDATE LOGGING LEVEL */
	@Override
	public LoggingLevelDTO updateLoggingLevel(String loggingLevel) {

		List<AdminSettingEntity> adminSettingEntities = adminSettingRepo.findByKey(LOGGING_LEVEL_KEY);
		if (adminSettingEntities == null || adminSettingEntities.isEmpty()) {
			auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,
					ErrorCode.DATABASE_VALUE_NOT_FOUND.getMessage(), Constants.EVENT.UPDATE.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_VALUE_NOT_FOUND);
		}

		LogbackConfiguration logbackConguration = new LogbackConfiguration();
		LoggingLevelDTO loggingLevelDTO = new LoggingLevelDTO();
		AdminSettingEntity adminSettingEntity = adminSettingEntities.iterator().next();

		// The comparison ignores case, so asking for "debug" when "DEBUG" is stored counts as no
		// change and is rejected with NO_CHANGES.
		if (adminSettingEntity.getValue().equalsIgnoreCase(loggingLevel)) {
			auditLogService.logAuditInfo(AdminSettingsServiceImpl.class, ErrorCode.NO_CHANGES.getMessage(),
					Constants.EVENT.UPDATE.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.NO_CHANGES);
		}

		adminSettingEntity.setValue(loggingLevel);
		adminSettingEntity.setLastModifiedTime(LocalDateTime.now());
		// This method records a fixed modifier name, whereas updateAdminSettings takes the user
		// from userUtil.
		adminSettingEntity.setLastModifiedBy("paylink");
		// saveAndFlush writes the row at once. The null checks that follow must pass before the
		// logger level is changed.
		AdminSettingEntity updatedAdminSettingEntity = adminSettingRepo.saveAndFlush(adminSettingEntity);
		if ((updatedAdminSettingEntity == null) || (updatedAdminSettingEntity.getValue() == null)) {
			auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,
					ErrorCode.DATABASE_UPDATE_FAILED.getMessage(), Constants.EVENT.UPDATE.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_UPDATE_FAILED);
		}

		auditLogService.logAuditInfo(AdminSettingsServiceImpl.class, "Logging level updated successfully",
				Constants.EVENT.UPDATE.toString());
		// The live logger is given the value read back from the saved entity, so the running level
		// matches what was persisted.
		logbackConguration.updateRootLoggingLevel(updatedAdminSettingEntity.getValue());

		loggingLevelDTO.setLoggingLevel(updatedAdminSettingEntity.getValue());
		loggingLevelDTO.setLoggingLevelList(LoggingLevelUtil.getLoggingLevelList());
		return loggingLevelDTO;
	}
	
/*GET ADMIN SETTING BY KEY*/
	@Override
	public List<AdminSettingsDTO> getAdminSettingsByKey(String key) {
		// Matches the key exactly. The error text names the key as the searched value, and the
		// audit records it under the UPDATE event.
		List<AdminSettingEntity> adminSettingEntities = adminSettingRepo.findByKey(key);
		if (adminSettingEntities == null || adminSettingEntities.isEmpty()) {
			String msg = "No result found for the admin settings catetegory [ " + key + " ] search";
			LOG.error(msg);
			auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,
					msg, Constants.EVENT.UPDATE.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.DATABASE_VALUE_NOT_FOUND);
		}

		List<AdminSettingsDTO> adminSettingsDTOs = beanMapper.map(adminSettingEntities, AdminSettingsDTO.class);
		if (adminSettingsDTOs == null || adminSettingsDTOs.isEmpty() || adminSettingEntities.size() != adminSettingsDTOs.size()) {
			auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,
					ErrorCode.BEAN_MAPPER_INVALID_DATA.getMessage(), Constants.EVENT.UPDATE.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.BEAN_MAPPER_INVALID_DATA);
		}
		return adminSettingsDTOs;

	}
	
	/*Collect the distinct sub-category names below the given category prefix*/
	@Override
	public List<String> getPaylinkVTCategoryNames(String category) {
		
		// Matches every category that starts with the given text. The fetch is audited before the
		// emptiness check, so every call leaves at least one entry.
		List<AdminSettingEntity> adminSettingEntities = adminSettingRepo.findByCategoryStartingWith(category); 
		auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,"Fetch AdminSettings By Category " + category,Constants.EVENT.LIST.toString());
		if (adminSettingEntities == null || adminSettingEntities.isEmpty()) {
			auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,ErrorCode.NO_DATA_FOUND.getMessage(), Constants.EVENT.LIST.toString());
			ExceptionUtil.throwBadReqExp(ErrorCode.NO_DATA_FOUND);
		} 
		
		List<String> categoryNamesList = new ArrayList<>();
		// LinkedHashSet drops repeated names and keeps them in the order they were first seen in
		// the repository result.
		Set<String> categorySet = new LinkedHashSet<>();
		// Picks the branch by whether ConverterUtil.parseString with "_" returns something other
		// than the requested category itself.
		if(!category.equals(ConverterUtil.parseString(category,"_"))) {
			for (AdminSettingEntity adminSettingEntity : adminSettingEntities) {
				
				String categoryName = adminSettingEntity.getCategory();
				String categorySubName = ConverterUtil.parseString(categoryName,"_");
				
				if(!(ConverterUtil.parseString(categorySubName,"_").equals(categorySubName)) ) {
					categorySet.add(ConverterUtil.parseString(categorySubName,"_"));
				}
			}
			
		} else {
			for (AdminSettingEntity adminSettingEntity : adminSettingEntities) {
				
				String categoryName = adminSettingEntity.getCategory();
				String categorySubName = ConverterUtil.parseString(categoryName,"_");
				
				if(!(ConverterUtil.parseString(categorySubName,"_").equals(categorySubName)) ) {
					// In this branch, a sub-name that parseString still changes is cut at its
					// first underscore; e.g. "X_Y" adds "X". Other sub-names are added whole.
					categorySet.add(categorySubName.substring(0, categorySubName.indexOf("_")));
				} else {
					categorySet.add(categorySubName);
				}
			}
			
		}
		
		categoryNamesList.addAll(categorySet);
		return categoryNamesList;
	}
	
	/*GET ADMIN SETTINGS GROUPED BY SUB-CATEGORY*/
	@Override
	public Map<String, List<AdminSettingsDTO>> getAdminSettings(String category) {
		 // Groups only consecutive rows: a new list starts whenever the sub-category changes, and
		 // each finished list is put under its key. For rows A1, A2, B, A3, the map ends as
		 // A:[A3], B:[B], because the later put for A replaces [A1, A2]. An empty result leaves
		 // the loop unrun and stores a null key mapped to a null list.
		 Map<String,List<AdminSettingsDTO>> settingsMap = new HashMap<>(); 
		List<AdminSettingsDTO> settingList=null;
		List<AdminSettingEntity> adminSettingEntities = adminSettingRepo.findByCategoryStartingWith(category);
		String mappedCategory=null;
		boolean enteredOnce=false;
		for(AdminSettingEntity settings: adminSettingEntities) {
			String subCategory=ConverterUtil.parseString(settings.getCategory(),"_");
					if(!enteredOnce){
						settingList=new ArrayList<>();
						enteredOnce=true;
						mappedCategory=subCategory;
					 }
					if(subCategory.equals(mappedCategory)) {
					// Each entity is mapped on its own with the single-object overload, unlike the
					// list mapping used elsewhere in this class.
					settingList.add(beanMapper.map(settings,AdminSettingsDTO.class));
					} else {
						settingsMap.put(mappedCategory,settingList);
						settingList=new ArrayList<>();
						mappedCategory=subCategory;
						settingList.add(beanMapper.map(settings,AdminSettingsDTO.class));
					}
		}
		settingsMap.put(mappedCategory,settingList);
		return settingsMap;
	}
	/*Update SysLog Server Details*/
	@Override
	public SysLogDTO updateConfigure(SysLogDTO sysLogDTO) {

		// The returned DTO is the same object that was passed in; it is not read back from the
		// logging configuration.
		LogbackConfiguration logbackConguration = new LogbackConfiguration();
		logbackConguration.updateSysLogDetails(sysLogDTO);
		auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,"Successfully updated the syslog server details",Constants.EVENT.UPDATE.toString());
		return sysLogDTO;
	}

	/*Get SysLog Server Details*/
	@Override
	public SysLogDTO getConfigureDetails() {
		LogbackConfiguration logbackConguration = new LogbackConfiguration();
		// The audit entry is written before the details are read, so it is recorded even if the
		// read throws.
		auditLogService.logAuditInfo(AdminSettingsServiceImpl.class,"Successfully  get the syslog server details",Constants.EVENT.LIST.toString());		
		return logbackConguration.getSysLogDetails();
	}
	
}
