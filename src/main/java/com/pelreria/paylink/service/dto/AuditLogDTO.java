/*
 * Serializable bean carrying one audit record: the entity that was touched (id and name), its
 * value before and after as strings, the action and category, and who changed it and when. It
 * holds no logic, and every field is a nullable object.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * One audit trail row as the history page shows it.
 */
public class AuditLogDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Identifier of the audit trail row itself, distinct from entityId, which identifies the
	 * changed record.
	 */
	private Integer auditTrailId;
	private Integer entityId;
	private String entityName;
	/**
	 * Old and new values are plain strings, so a structured value has to be rendered to text
	 * before it is placed here.
	 */
	private String oldValue;
	private String newValue;
	private String action;
	private String category;
	private String modifiedBy;
	/**
	 * Local date and time with no zone attached.
	 */
	private LocalDateTime modifiedTime;

	public Integer getAuditTrailId() {
		return auditTrailId;
	}

	public void setAuditTrailId(Integer auditTrailId) {
		this.auditTrailId = auditTrailId;
	}

	public Integer getEntityId() {
		return entityId;
	}

	public void setEntityId(Integer entityId) {
		this.entityId = entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public LocalDateTime getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(LocalDateTime modifiedTime) {
		this.modifiedTime = modifiedTime;
	}
}
