/*
 * Maps an MA_CUSTOM_FIELD row to a JPA entity holding one name/value pair for a
 * MerchantAccountEntity, with created and last-modified stamps. The merchantAccount field owns the
 * MERCHANT_ACCOUNT_ID foreign key that MerchantAccountEntity's maCustomFields list is mapped by.
 * JPA attribute names come from the capitalised fields, while bean and JSON property names come
 * from the accessors, so the two sets of names differ.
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A named value the gateway keeps for a merchant account.
 */
@Entity
@Table(name = "MA_CUSTOM_FIELD")
public class MACustomFieldEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Because the mapping annotations sit on fields, JPA uses field access and names attributes
	 * after the fields, capital M included, while bean tools and JSON read the accessors and see
	 * mACustomFieldId, mACustomFieldName and mACustomFieldValue.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "MA_CUSTOM_FIELD_ID")
	private Integer MACustomFieldId;

	// The repository's derived query names this attribute "MACustomFieldName", so the field is
	// spelled that way.
	@Column(name = "NAME")
	private String MACustomFieldName;

	/**
	 * The value is a plain string column; no type or length rule is applied in this class.
	 */
	@Column(name = "FIELD_VALUE")
	private String MACustomFieldValue;

	/**
	 * Setting this field is what attaches a custom field to an account; adding it to the account's
	 * list alone stores nothing.
	 */
	@ManyToOne
	@JoinColumn(name = "MERCHANT_ACCOUNT_ID")
	private MerchantAccountEntity merchantAccount;

	@Column(name = "CREATED_BY")
	private String createdBy;

	@Column(name = "CREATED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime createdTime;

	@Column(name = "LAST_MODIFIED_BY")
	private String lastModifiedBy;

	@Column(name = "LAST_MODIFIED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime lastModifiedTime;

	public MACustomFieldEntity() {
	}

	/**
	 * All six ID, name and value accessors keep the lowercase m after get and set; renaming them
	 * changes the property names that bean tools and JSON derive from them.
	 */
	public Integer getmACustomFieldId() {
		return MACustomFieldId;
	}

	public void setmACustomFieldId(Integer mACustomFieldId) {
		this.MACustomFieldId = mACustomFieldId;
	}

	public String getmACustomFieldName() {
		return MACustomFieldName;
	}

	public void setmACustomFieldName(String mACustomFieldName) {
		this.MACustomFieldName = mACustomFieldName;
	}

	public String getmACustomFieldValue() {
		return MACustomFieldValue;
	}

	public void setmACustomFieldValue(String mACustomFieldValue) {
		this.MACustomFieldValue = mACustomFieldValue;
	}

	public MerchantAccountEntity getMerchantAccount() {
		return merchantAccount;
	}

	public void setMerchantAccount(MerchantAccountEntity merchantAccount) {
		this.merchantAccount = merchantAccount;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public LocalDateTime getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(LocalDateTime createdTime) {
		this.createdTime = createdTime;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public LocalDateTime getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(LocalDateTime lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
