/*
 * Maps one row of the AUDIT_TRAIL table to a plain JPA entity with a no-argument constructor and
 * one getter and setter per column. Nothing in this class fills or checks the fields; callers set
 * them, and the persistence provider writes them in one insert. The audited record is identified
 * by plain values rather than a mapped relation, so loading an audit row joins no other table.
 */
package com.pelreria.paylink.persist.entity;

import com.pelreria.paylink.persist.util.LocalDateTimePersistenceConverter;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One audit row: a JSON snapshot of an entity, or a logged message, with who and when.
 */
@Entity
@Table(name = "AUDIT_TRAIL")
public class AuditTrailEntity implements Serializable {
	/**
	 * A fixed serial version ID keeps serialized instances readable after compatible field
	 * changes; it needs changing only when a change breaks that.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * IDENTITY leaves key assignment to the database on insert, so auditTrailId stays null on a
	 * new instance until it has been persisted and flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "AUDIT_TRAIL_ID")
	private Integer auditTrailId;

	/**
	 * entityId and entityName are stored as plain values, not a JPA link, so an audit row keeps
	 * them unchanged whatever later happens to the audited row.
	 */
	@Column(name = "ENTITY_ID")
	private Integer entityId;

	@Column(name = "ENTITY_NAME")
	private String entityName;

	/**
	 * Both strings are stored exactly as given; nothing here builds, compares or trims them.
	 */
	@Column(name = "OLD_VALUE")
	private String oldValue;

	@Column(name = "NEW_VALUE")
	private String newValue;

	@Column(name = "ACTION")
	private String action;

	@Column(name = "CATEGORY")
	private String category;

	@Column(name = "MODIFIED_BY")
	private String modifiedBy;

	/**
	 * The named converter moves the LocalDateTime to and from the column's stored form, so any
	 * change to it alters how every converted time stamp in these entities is stored.
	 */
	@Column(name = "MODIFIED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime modifiedTime;

	public AuditTrailEntity() {
	}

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
