/*
 * Maps a MERCHANT_ACCOUNT row to a JPA entity holding gateway credentials, a token, a default
 * flag, its PaymentGatewayEntity and its custom fields, with created and last-modified stamps. The
 * account owns the PAYMENT_GATEWAY_ID foreign key, while its MACustomFieldEntity rows own the link
 * back to it. JSON output leaves the custom-field list out, so an account serializes without
 * walking into its fields and back.
 */
package com.pelreria.paylink.persist.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelreria.paylink.persist.util.LocalDateTimePersistenceConverter;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A merchant account at the payment gateway; the default account has the token "DEFAULT".
 */
@Entity
@Table(name = "MERCHANT_ACCOUNT")
@JsonIgnoreProperties(value = {"maCustomFields"})
public class MerchantAccountEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "MERCHANT_ACCOUNT_ID")
	private Integer merchantAccountId;

	@Column(name = "USERNAME")
	private String username;

	@Column(name = "PASSWORD")
	private String password;

	@Column(name = "TOKEN")
	private String token;

	// A primitive boolean, unlike the Boolean flags in the other entities here, so a new instance
	// starts as false and never reads as null.
	@Column(name = "IS_DEFAULT")
	private boolean isDefault;

	// Many accounts may point at one PaymentGatewayEntity; this side writes PAYMENT_GATEWAY_ID,
	// and no cascade is set, so the gateway row must already exist when the account is saved.
	@ManyToOne
	@JoinColumn(name = "PAYMENT_GATEWAY_ID")
	private PaymentGatewayEntity paymentGateway;

	// mappedBy names MACustomFieldEntity.merchantAccount as owner and no cascade is set, so saving
	// or deleting an account does not save or delete its custom fields.
	@OneToMany(mappedBy = "merchantAccount")
	private List<MACustomFieldEntity> maCustomFields;

	@Column(name = "CREATED_BY")
	private String createdBy;

	@Column(name = "CREATED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime createdTime;

	// Both last-modified columns are overwritten on each change and set by the caller; nothing
	// here fills them.
	@Column(name = "LAST_MODIFIED_BY")
	private String lastModifiedBy;

	@Column(name = "LAST_MODIFIED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime lastModifiedTime;

	public MerchantAccountEntity() {
	}

	public Integer getMerchantAccountId() {
		return merchantAccountId;
	}

	public void setMerchantAccountId(Integer merchantAccountId) {
		this.merchantAccountId = merchantAccountId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	// The getter is isDefault and the setter setDefault, so bean tools and JSON name the property
	// default, while JPA, reading the field, names it isDefault; JPQL and derived queries must say
	// isDefault.
	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public PaymentGatewayEntity getPaymentGateway() {
		return paymentGateway;
	}

	public void setPaymentGateway(PaymentGatewayEntity paymentGateway) {
		this.paymentGateway = paymentGateway;
	}

	public List<MACustomFieldEntity> getMaCustomFields() {
		return maCustomFields;
	}

	public void setMaCustomFields(List<MACustomFieldEntity> maCustomFields) {
		this.maCustomFields = maCustomFields;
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
