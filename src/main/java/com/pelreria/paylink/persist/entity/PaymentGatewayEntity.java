/*
 * Maps one row of the payment gateway table to a JPA entity holding connection URLs, licence and
 * product details and audit timestamps, with its merchant accounts as the inverse side of a
 * one-to-many link. Timestamps pass through LocalDateTimePersistenceConverter, and the accounts
 * are left out of both JSON output and toString. equals and hashCode work by reflection over the
 * fields, so equality depends on every value, not just the id.
 */
package com.pelreria.paylink.persist.entity;

import com.pelreria.paylink.persist.util.LocalDateTimePersistenceConverter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * The persistent class for the PAYMENT_GATEWAY database table.
 * 
 */
@Entity
@Table(name="PAYMENT_GATEWAY")
@JsonIgnoreProperties(value = {"merchantAccounts"})
public class PaymentGatewayEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	// The database assigns the id on insert through an identity column, so it stays null on a new
	// instance until that instance is persisted.
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	@Column(name="PAYMENT_GATEWAY_ID")
	private Integer paymentGatewayId;

	// With no @Column, the column name comes from the field name.
	private String name;

	@Column(name = "LICENSE_KEY")
	private String licenseKey;

	@Column(name = "PRIMARY_URL")
	private String primaryUrl;

	@Column(name = "FAIL_OVER_URL")
	private String failOverUrl;

	@Column(name = "PRODUCT_ID")
	private Integer productId;

	@Column(name = "PRODUCT_VERSION_ID")
	private String productVersionId;

	@Column(name = "PRODUCT_VERSION_NAME")
	private String productVersionName;

	@Column(name = "CREATED_BY")
	private String createdBy;

	// Both timestamps use the same converter between LocalDateTime and the column type.
	@Column(name = "CREATED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime createdTime;

	@Column(name = "LAST_MODIFIED_BY")
	private String lastModifiedBy;

	@Column(name = "LAST_MODIFIED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime lastModifiedTime;

	
	//bi-directional one-to-many association to MerchantAccountEntity
	@OneToMany(mappedBy="paymentGateway")
	private List<MerchantAccountEntity> merchantAccounts;

	// JPA needs this no-argument constructor to build instances when it loads rows.
	public PaymentGatewayEntity() {
	}

	public Integer getPaymentGatewayId() {
		return this.paymentGatewayId;
	}

	public void setPaymentGatewayId(Integer paymentGatewayId) {
		this.paymentGatewayId = paymentGatewayId;
	}

	public String getFailOverUrl() {
		return failOverUrl;
	}

	public void setFailOverUrl(String failOverUrl) {
		this.failOverUrl = failOverUrl;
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

	public String getLicenseKey() {
		return this.licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrimaryUrl() {
		return this.primaryUrl;
	}

	public void setPrimaryUrl(String primaryUrl) {
		this.primaryUrl = primaryUrl;
	}

	public Integer getProductId() {
		return this.productId;
	}

	public void setProductId(Integer productId) {
		this.productId = productId;
	}

	public String getProductVersionId() {
		return this.productVersionId;
	}

	public void setProductVersionId(String productVersionId) {
		this.productVersionId = productVersionId;
	}

	public List<MerchantAccountEntity> getMerchantAccounts() {
		return this.merchantAccounts;
	}

	public void setMerchantAccounts(List<MerchantAccountEntity> merchantAccounts) {
		this.merchantAccounts = merchantAccounts;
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

	// Sets both sides of the link; because the collection is mappedBy paymentGateway, only
	// setPaymentGateway on the account is written to the database. The list must already be set,
	// since a new instance holds null until setMerchantAccounts is called.
	public MerchantAccountEntity addPaymentGatewayAccount(MerchantAccountEntity merchantAccount) {
		getMerchantAccounts().add(merchantAccount);
		merchantAccount.setPaymentGateway(this);

		return merchantAccount;
	}

	// List.remove matches by the account's equals and drops only the first match; the account's
	// gateway is then cleared so the link is removed on the owning side.
	public MerchantAccountEntity removePaymentGatewayAccount(MerchantAccountEntity merchantAccount) {
		getMerchantAccounts().remove(merchantAccount);
		merchantAccount.setPaymentGateway(null);

		return merchantAccount;
	}

	public String getProductVersionName() {
		return productVersionName;
	}

	public void setProductVersionName(String productVersionName) {
		this.productVersionName = productVersionName;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares all non-static, non-transient fields, so two instances with the same id but
		// different names are unequal.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		// The false argument leaves transient fields out; the value changes whenever any field
		// changes, for example when the id is assigned on insert.
		return HashCodeBuilder.reflectionHashCode(this, false);
	}

	@Override
	public String toString() {
		// Only merchantAccounts is excluded, so printing a gateway never touches the account
		// collection.
		return ReflectionToStringBuilder.toStringExclude(this, "merchantAccounts");
	}
}
