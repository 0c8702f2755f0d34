/*
 * Builds audit-trail rows and returns them without saving them. getAuditLogEntires serializes each
 * entity of a listed type to JSON and reads that entity's newest audit row from AuditTrailRepo;
 * that row's new value becomes the next row's old value. insertAuditLog builds one LOGGER row
 * named from an object's string form. Both methods take the modifier from the session user holder.
 */
package com.pelreria.paylink.persist.util;

import static com.pelreria.paylink.persist.util.PersistenceConstants.DATE_FORMAT;
import static com.pelreria.paylink.persist.util.PersistenceConstants.DEFAULT_MODIFIED_USER;
import static com.pelreria.paylink.persist.util.PersistenceConstants.DELETE;
import static com.pelreria.paylink.persist.util.PersistenceConstants.EMPTY;

import com.pelreria.paylink.persist.aspect.SessionUserHolder;
import com.pelreria.paylink.persist.entity.AdminSettingEntity;
import com.pelreria.paylink.persist.entity.AuditTrailEntity;
import com.pelreria.paylink.persist.entity.CardbinIssuerEntity;
import com.pelreria.paylink.persist.entity.CardbinRangeEntity;
import com.pelreria.paylink.persist.entity.CardbinRangeTypeEntity;
import com.pelreria.paylink.persist.entity.HardwareEntity;
import com.pelreria.paylink.persist.entity.HardwareSettingEntity;
import com.pelreria.paylink.persist.entity.MACustomFieldEntity;
import com.pelreria.paylink.persist.entity.MerchantAccountEntity;
import com.pelreria.paylink.persist.entity.PaymentGatewayEntity;
import com.pelreria.paylink.persist.entity.UserEntity;
import com.pelreria.paylink.persist.entity.UserPermissionEntity;
import com.pelreria.paylink.persist.repo.AuditTrailRepo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JSR310Module;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * One shared instance; each call builds its own lists and mapper, so no per-call state is kept in
 * fields.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class AuditLogUtil {
	
	/**
	 * Only queried here, to supply an entity's earlier audit rows.
	 */
	@Autowired
	private AuditTrailRepo auditTrailRepo;
	
	/**
	 * A null user id sends insertAuditLog to its system-user branch.
	 */
	@Autowired
	private SessionUserHolder userHolder;
	
	

	/**
	 * Takes one entity or an ArrayList of entities and returns one unsaved row per entity, or an
	 * empty list for types that are not audited.
	 */
	public List<AuditTrailEntity> getAuditLogEntires(Object entitiesObject, String operation) throws JsonProcessingException {
		List<AuditTrailEntity> auditToBeAdded = new ArrayList<>();

		List<Object> entityList = new ArrayList<>();
		// Any other collection counts as one entity; its class name, such as LinkedList, fails the
		// name check, so the result is an empty list.
		if (entitiesObject instanceof ArrayList) {
			entityList = (List<Object>) entitiesObject;
		} else {
			entityList.add(entitiesObject);
		}
		
		// Read from the first element and applied to every row; a null or empty input throws here.
		String entityName = entityList.get(0).getClass().getSimpleName();
        if(isAuditableEntity(entityName)) { 
    		for(Object entity : entityList) {

				// Must run before the history query, because that query keys on the entity id this
				// call fills in.
				AuditTrailEntity auditTrailEntity = getAuditLogEntity(operation, entityName, entity);
				// Sorting by descending audit id puts the newest row for this name and id at index
				// 0.
				List<AuditTrailEntity> entityLogHistory = auditTrailRepo.findByEntityNameAndEntityIdOrderByAuditTrailIdDesc(entityName, auditTrailEntity.getEntityId()); //fetching oldValue
				// With no earlier row, the old value is EMPTY and the JSON stays as the new value,
				// even for DELETE.
				if(entityLogHistory.isEmpty()) {
					auditTrailEntity.setOldValue(EMPTY);
				}else {
					//setting oldValue as the newValue of the recent audit logs
					AuditTrailEntity latestAuditEnity = entityLogHistory.get(0); //fetching the latest auditEntity
					// For example, if the last row for UserEntity 7 holds new value {A} and the
					// entity now serializes to {B}, this row stores old {A} and new {B}.
					String oldValueForNextLog = latestAuditEnity.getNewValue();
					auditTrailEntity.setOldValue(oldValueForNextLog);
					// The match is exact-case; a deletion keeps the last known state as the old
					// value and blanks the new one.
					if(operation.equals(DELETE)) {
						auditTrailEntity.setNewValue(EMPTY);
					}
				}
				auditTrailEntity.setAction(operation);
				auditToBeAdded.add(auditTrailEntity);		
			}
		}
		return auditToBeAdded;
	}

	/**
	 * Returns a one-element list; entitiesObject is used only through toString, and message must
	 * be non-null.
	 */
	public List<AuditTrailEntity> insertAuditLog(Object entitiesObject, Object message, String operation) throws JsonProcessingException {
		List<AuditTrailEntity> auditToBeAdded = new ArrayList<>();

		AuditTrailEntity auditTrailEntity = new AuditTrailEntity();
		auditTrailEntity.setOldValue(EMPTY);
		auditTrailEntity.setAction(operation);
		auditTrailEntity.setNewValue(message.toString());

		String temp = entitiesObject.toString();
		// Dots become '#' because split takes a regex in which a bare dot matches any character;
		// the last piece is kept, so "class com.a.Foo" gives Foo.
		temp = temp.replace(".", "#");
		String[] className = temp.split("#");
		auditTrailEntity.setEntityName(className[className.length-1]);
		auditTrailEntity.setModifiedTime(LocalDateTime.now());
		auditTrailEntity.setCategory(AuditCategory.LOGGER.getCategory());

		// Without a session user id, the row goes to DEFAULT_MODIFIED_USER with entity id 1;
		// otherwise the entity id is the user's id, not the logged object's.
		if(userHolder.getUserId()!=null) {
			auditTrailEntity.setModifiedBy(userHolder.getUsername());
			auditTrailEntity.setEntityId(userHolder.getUserId());
		}
		else {
			auditTrailEntity.setModifiedBy(DEFAULT_MODIFIED_USER);
			auditTrailEntity.setEntityId(1);
		}
		auditToBeAdded.add(auditTrailEntity);
		return auditToBeAdded;
	}

	/**
	 * Exact match on the simple class name against eleven names, each of which needs an instanceof
	 * branch in populateEntityIdAndModifier.
	 */
	private boolean isAuditableEntity(String entity) {
		String[] auditableEntities = {"AdminSettingEntity","CardbinIssuerEntity","CardbinRangeEntity","CardbinRangeTypeEntity",
				"HardwareEntity","HardwareSettingEntity","MACustomFieldEntity","MerchantAccountEntity", 
		"PaymentGatewayEntity", "UserEntity", "UserPermissionEntity"};
		
		for(String auditableEntity : auditableEntities) {
			if(auditableEntity.equals(entity))
				return true;
		}
		return false;
		
	}

	/**
	 * JSR310Module lets java.time fields such as LocalDateTime serialize, and disabling
	 * FAIL_ON_EMPTY_BEANS stops objects with no properties from throwing. The old value and action
	 * are left to the caller.
	 */
	private AuditTrailEntity getAuditLogEntity(String action, String entityName, Object entity) throws JsonProcessingException {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.registerModule(new JSR310Module());
		objectMapper.setDateFormat(new SimpleDateFormat(DATE_FORMAT));
		objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		String newValueJson = objectMapper.writeValueAsString(entity);

		AuditTrailEntity auditTrailEntity = new AuditTrailEntity();
		auditTrailEntity.setNewValue(newValueJson);
		auditTrailEntity.setEntityName(entityName);
		auditTrailEntity.setModifiedTime(LocalDateTime.now()); //current time
		auditTrailEntity.setCategory(AuditCategory.DATABASE.getCategory());

		// Set before populateEntityIdAndModifier, because its fallback branch overwrites it.
		auditTrailEntity.setModifiedBy(userHolder.getUsername());
		populateEntityIdAndModifier(entity, auditTrailEntity);
		return auditTrailEntity;
	}

	private void populateEntityIdAndModifier(Object entity, AuditTrailEntity auditTrailEntity) {
		if (entity instanceof AdminSettingEntity) {
			AdminSettingEntity adminSettingEntity = (AdminSettingEntity) entity;
			auditTrailEntity.setEntityId(adminSettingEntity.getAdminSettingId());
		} else if (entity instanceof CardbinIssuerEntity) {
			CardbinIssuerEntity cardbinIssuerEntity = (CardbinIssuerEntity) entity;
			auditTrailEntity.setEntityId(cardbinIssuerEntity.getCardbinIssuerId());
		} else if (entity instanceof CardbinRangeEntity) {
			CardbinRangeEntity cardbinRangeEntity = (CardbinRangeEntity) entity;
			auditTrailEntity.setEntityId(cardbinRangeEntity.getCardbinRangeId());
		} else if (entity instanceof CardbinRangeTypeEntity) {
			CardbinRangeTypeEntity cardbinRangeTypeEntity = (CardbinRangeTypeEntity) entity;
			auditTrailEntity.setEntityId(cardbinRangeTypeEntity.getCardbinRangeTypeId());
		} else if (entity instanceof HardwareEntity) {
			HardwareEntity hardwareEntity = (HardwareEntity) entity;
			auditTrailEntity.setEntityId(hardwareEntity.getId());
		} else if (entity instanceof HardwareSettingEntity) {
			HardwareSettingEntity hardwareSettingEntity = (HardwareSettingEntity) entity;
			auditTrailEntity.setEntityId(hardwareSettingEntity.getHardwareSettingId());
		} else if (entity instanceof MACustomFieldEntity) {
			MACustomFieldEntity maCustomFieldEntity = (MACustomFieldEntity) entity;
			auditTrailEntity.setEntityId(maCustomFieldEntity.getmACustomFieldId());
		} else if (entity instanceof MerchantAccountEntity) {
			MerchantAccountEntity merchantAccountEntity = (MerchantAccountEntity) entity;
			auditTrailEntity.setEntityId(merchantAccountEntity.getMerchantAccountId());
		} else if (entity instanceof PaymentGatewayEntity) {
			PaymentGatewayEntity paymentGatewayEntity = (PaymentGatewayEntity) entity;
			auditTrailEntity.setEntityId(paymentGatewayEntity.getPaymentGatewayId());
		} else if (entity instanceof UserEntity) {
			UserEntity userEntity = (UserEntity) entity;
			auditTrailEntity.setEntityId(userEntity.getUserId());
		} else if (entity instanceof UserPermissionEntity) {
			UserPermissionEntity userPermissionEntity = (UserPermissionEntity) entity;
			auditTrailEntity.setEntityId(userPermissionEntity.getUserPermissionId());
		} else {
			// Any other type gets id 0 and modifier AuditError.
			auditTrailEntity.setEntityId(0);
			auditTrailEntity.setModifiedBy("AuditError");
		}
	}
}
