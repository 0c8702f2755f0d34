/*
 * Maps one row of the TRANSACTION_HISTORY table to a plain JPA entity with a getter and setter for
 * every column, and no logic beyond field access. The columns fall into three groups. The first,
 * above a blank line, covers tender, amounts, invoice, entry mode, address and check details. The
 * second runs from TRANSACTION_ID onward and covers result, gateway, provider, network and card
 * values. The last holds created and modified audit fields. The database generates the key, and
 * the two timestamp columns go through LocalDateTimePersistenceConverter. Commons Lang builds
 * equals, hashCode and toString by reflection over all fields, so each stored value takes part in
 * identity, hashing and printing.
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

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The class declares no constructor, so the implicit public no-argument constructor is the one JPA
 * uses to create instances when loading rows. Every field is a String, Integer or LocalDateTime,
 * so an instance can go through Java serialization without extra handling.
 */
@Entity
@Table(name = "TRANSACTION_HISTORY")
public class TransactionHistoryEntity implements Serializable {
	/**
	 * Held at 1L whatever fields are added or removed, so Java serialization treats instances
	 * written before and after such a change as the same class version and does not reject them on
	 * this check.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * With IDENTITY generation the database assigns this value when the row is inserted, so the
	 * field stays null on a new instance until the insert has run. It is an Integer rather than an
	 * int so that this unset state can be represented.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "TRANSACTION_HISTORY_ID")
	private Integer transactionHistoryID;

	/**
	 * Every amount-like column here is kept as a String: amount, tax, tip, shipping, convenience
	 * fee and cash back. This class does no parsing, rounding or format checking, so whatever text
	 * a caller sets is stored and read back unchanged.
	 */
	@Column(name = "TENDER_TYPE")
	private String tenderType;
	@Column(name = "TRANSACTION_TYPE")
	private String transactionType;
	@Column(name = "AMOUNT")
	private String amount;
	@Column(name = "INVOICE_NUMBER")
	private String invNum;
	@Column(name = "ENTRY_MODE")
	private String entryMode;
	@Column(name = "TAX_AMOUNT")
	private String taxAmount;
	@Column(name = "TIP_AMOUNT")
	private String tipAmount;
	@Column(name = "SHIPPING_AMOUNT")
	private String shippingAmt;
	@Column(name = "CONVENIENCE_FEE")
	private String convenienceFee;
	@Column(name = "ZIP_CODE")
	private String zipCode;
	@Column(name = "STREET")
	private String street;
	@Column(name = "CHECK_TYPE")
	private String checkType;
	@Column(name = "DRIVER_LICENCE")
	private String driverLicence;
	@Column(name = "DATE_OF_BIRTH")
	private String dateOfBirth;
	@Column(name = "PHONE_NUMBER")
	private String phoneNumber;
	@Column(name = "NAME_ON_CHECK")
	private String nameOnCheck;
	@Column(name = "STATE_CODE")
	private String stateCode;
	@Column(name = "CASHBACK_AMT")
	private String cashBackAmt;

	/**
	 * This is a separate String column from the generated TRANSACTION_HISTORY_ID key. Nothing in
	 * this class ties the two together or requires this value to be unique.
	 */
	@Column(name = "TRANSACTION_ID")
	private String transactionID;
	/**
	 * requestType and responseCode are the only Integer columns apart from the key, so an absent
	 * value comes back as null rather than 0.
	 */
	@Column(name = "REQUEST_TYPE")
	private Integer requestType;
	@Column(name = "RESPONSE_CODE")
	private Integer responseCode;
	@Column(name = "RESPONSE_DESCRIPTION")
	private String responseDescription;
	@Column(name = "TOKEN")
	private String token;
	@Column(name = "EXPIRATION_DATE")
	private String expirationDate;
	@Column(name = "AUTHORIZATION_CODE")
	private String authorizationCode;
	@Column(name = "REFERENCE_NUMBER")
	private String referenceNumber;
	@Column(name = "AUTHORIZED_AMOUNT")
	private String authorizedAmount;
	@Column(name = "ORIGINAL_AMOUNT")
	private String originalAmount;
	@Column(name = "GATEWAY_TRANS_ID")
	private String gatewayTransID;
	@Column(name = "GATEWAY_MESSAGE")
	private String gatewayMessage;
	@Column(name = "INTERNAL_MESSAGE")
	private String internalMessage;
	@Column(name = "PROVIDER_RESPONSE_CODE")
	private String providerResponseCode;
	@Column(name = "PROVIDER_RESPONSE_MESSAGE")
	private String providerResponseMessage;
	@Column(name = "GATEWAY_RESULT")
	private String gatewayResult;
	@Column(name = "AVS_MESSAGE")
	private String aVSMessage;
	@Column(name = "AVS_RESULT")
	private String aVSResult;
	@Column(name = "CV_MESSAGE")
	private String cVMessage;
	@Column(name = "CV_RESULT")
	private String cVResult;
	@Column(name = "TRANSACTION_CODE")
	private String transactionCode;
	@Column(name = "TRANSACTION_DATE")
	private String transactionDate;
	@Column(name = "REMAINING_AMOUNT")
	private String remainingAmount;
	@Column(name = "ISO_COUNTRY_CODE")
	private String isoCountryCode;
	@Column(name = "ISO_CURRENCY_CODE")
	private String isoCurrencyCode;
	@Column(name = "ISO_TRANSACTION_DATE")
	private String isoTransactionDate;
	@Column(name = "ISO_REQUEST_DATE")
	private String isoRequestDate;
	@Column(name = "NETWORK_REFERENCE_NUMBER")
	private String networkReferenceNumber;
	@Column(name = "MERCHANT_CATEGORY_CODE")
	private String merchantCategoryCode;
	@Column(name = "NETWORK_MERCHANT_ID")
	private String networkMerchantId;
	@Column(name = "NETWORK_TERMINAL_ID")
	private String networkTerminalId;
	@Column(name = "CARD_TYPE")
	private String cardType;
	@Column(name = "MASKED_PAN")
	private String maskedPan;
	@Column(name = "RESPONSE_TYPE_DESCRIPTION")
	private String responseTypeDescription;
	@Column(name = "IS_COMMERCIAL_CARD")
	private String isCommercialCard;
	@Column(name = "STREET_MATCH_MESSAGE")
	private String streetMatchMessage;
	@Column(name = "CHECK_NUMBER")
	private String checkNumber;
	@Column(name = "TRANSIT_NUMBER")
	private String transitNumber;
	@Column(name = "PIN_VERIFIED")
	private String pinVerified;
	/**
	 * The field name is all upper case, unlike its neighbours, and so is ATC below. Their setters
	 * take a differently cased parameter and assign without this.
	 */
	@Column(name = "CVM")
	private String CVM;
	@Column(name = "APPLICATION_LABEL")
	private String applicationLabel;
	@Column(name = "STATUS")
	private String status;
	@Column(name = "ATC")
	private String ATC;
	@Column(name = "CHIP_CARD_AID")
	private String chipCardAID;

	/**
	 * The converter translates between LocalDateTime and the column's stored form on every read
	 * and write. lastModifiedTime below uses the same converter, so both timestamps are stored the
	 * same way.
	 */
	@Column(name = "CREATED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime createdTime;

	/**
	 * This class sets none of the four audit fields itself. They stay null unless a caller or
	 * other persistence code fills them before the row is saved.
	 */
	@Column(name = "CREATED_BY")
	private String createdBy;

	@Column(name = "LAST_MODIFIED_BY")
	private String lastModifiedBy;

	@Column(name = "LAST_MODIFIED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime lastModifiedTime;

	public String getCheckNumber() {
		return checkNumber;
	}

	public void setCheckNumber(String checkNumber) {
		this.checkNumber = checkNumber;
	}

	public String getTransitNumber() {
		return transitNumber;
	}

	public void setTransitNumber(String transitNumber) {
		this.transitNumber = transitNumber;
	}

	public String getTenderType() {
		return tenderType;
	}

	public void setTenderType(String tenderType) {
		this.tenderType = tenderType;
	}

	/**
	 * getTransType and setTransType read and write the same transactionType field as
	 * getTransactionType and setTransactionType further down. Either pair changes the single
	 * TRANSACTION_TYPE column, and a value set through one is what the other returns.
	 */
	public String getTransType() {
		return transactionType;
	}

	public void setTransType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getInvNum() {
		return invNum;
	}

	public void setInvNum(String invNum) {
		this.invNum = invNum;
	}

	public String getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(String entryMode) {
		this.entryMode = entryMode;
	}

	public String getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(String taxAmount) {
		this.taxAmount = taxAmount;
	}

	public String getTipAmount() {
		return tipAmount;
	}

	public void setTipAmount(String tipAmount) {
		this.tipAmount = tipAmount;
	}

	public String getShippingAmt() {
		return shippingAmt;
	}

	public void setShippingAmt(String shippingAmt) {
		this.shippingAmt = shippingAmt;
	}

	public String getConvenienceFee() {
		return convenienceFee;
	}

	public void setConvenienceFee(String convenienceFee) {
		this.convenienceFee = convenienceFee;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	
	  /**
	   * Returns null for an entity that has not yet been inserted. After the insert it holds the
	   * database-generated value.
	   */
	  public Integer getTransactionHistoryID() { return transactionHistoryID; }
	  public void setTransactionHistoryID(Integer transactionHistoryID) {
	  this.transactionHistoryID = transactionHistoryID; }
	 
	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public Integer getRequestType() {
		return requestType;
	}

	public void setRequestType(Integer requestType) {
		this.requestType = requestType;
	}

	public Integer getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(Integer responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseDescription() {
		return responseDescription;
	}

	public void setResponseDescription(String responseDescription) {
		this.responseDescription = responseDescription;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getAuthorizedAmount() {
		return authorizedAmount;
	}

	public void setAuthorizedAmount(String authorizedAmount) {
		this.authorizedAmount = authorizedAmount;
	}

	public String getOriginalAmount() {
		return originalAmount;
	}

	public void setOriginalAmount(String originalAmount) {
		this.originalAmount = originalAmount;
	}

	public String getGatewayTransID() {
		return gatewayTransID;
	}

	public void setGatewayTransID(String gatewayTransID) {
		this.gatewayTransID = gatewayTransID;
	}

	public String getGatewayMessage() {
		return gatewayMessage;
	}

	public void setGatewayMessage(String gatewayMessage) {
		this.gatewayMessage = gatewayMessage;
	}

	public String getInternalMessage() {
		return internalMessage;
	}

	public void setInternalMessage(String internalMessage) {
		this.internalMessage = internalMessage;
	}

	public String getProviderResponseCode() {
		return providerResponseCode;
	}

	public void setProviderResponseCode(String providerResponseCode) {
		this.providerResponseCode = providerResponseCode;
	}

	public String getProviderResponseMessage() {
		return providerResponseMessage;
	}

	public void setProviderResponseMessage(String providerResponseMessage) {
		this.providerResponseMessage = providerResponseMessage;
	}

	public String getGatewayResult() {
		return gatewayResult;
	}

	public void setGatewayResult(String gatewayResult) {
		this.gatewayResult = gatewayResult;
	}

	/**
	 * getAVSMessage and getaVSMessage below both read aVSMessage. The same two naming styles exist
	 * for aVSResult, cVMessage and cVResult, so each of those four fields has two getter and
	 * setter pairs that change the same column.
	 */
	public String getAVSMessage() {
		return aVSMessage;
	}

	public void setAVSMessage(String aVSMessage) {
		this.aVSMessage = aVSMessage;
	}

	public String getAVSResult() {
		return aVSResult;
	}

	public void setAVSResult(String aVSResult) {
		this.aVSResult = aVSResult;
	}

	public String getCVMessage() {
		return cVMessage;
	}

	public void setCVMessage(String cVMessage) {
		this.cVMessage = cVMessage;
	}

	public String getCVResult() {
		return cVResult;
	}

	public void setCVResult(String cVResult) {
		this.cVResult = cVResult;
	}

	public String getTransactionCode() {
		return transactionCode;
	}

	public void setTransactionCode(String transactionCode) {
		this.transactionCode = transactionCode;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}

	public String getRemainingAmount() {
		return remainingAmount;
	}

	public void setRemainingAmount(String remainingAmount) {
		this.remainingAmount = remainingAmount;
	}

	public String getIsoCountryCode() {
		return isoCountryCode;
	}

	public void setIsoCountryCode(String isoCountryCode) {
		this.isoCountryCode = isoCountryCode;
	}

	public String getIsoCurrencyCode() {
		return isoCurrencyCode;
	}

	public void setIsoCurrencyCode(String isoCurrencyCode) {
		this.isoCurrencyCode = isoCurrencyCode;
	}

	public String getIsoTransactionDate() {
		return isoTransactionDate;
	}

	public void setIsoTransactionDate(String isoTransactionDate) {
		this.isoTransactionDate = isoTransactionDate;
	}

	public String getIsoRequestDate() {
		return isoRequestDate;
	}

	public void setIsoRequestDate(String isoRequestDate) {
		this.isoRequestDate = isoRequestDate;
	}

	public String getNetworkReferenceNumber() {
		return networkReferenceNumber;
	}

	public void setNetworkReferenceNumber(String networkReferenceNumber) {
		this.networkReferenceNumber = networkReferenceNumber;
	}

	public String getMerchantCategoryCode() {
		return merchantCategoryCode;
	}

	public void setMerchantCategoryCode(String merchantCategoryCode) {
		this.merchantCategoryCode = merchantCategoryCode;
	}

	public String getNetworkMerchantId() {
		return networkMerchantId;
	}

	public void setNetworkMerchantId(String networkMerchantId) {
		this.networkMerchantId = networkMerchantId;
	}

	public String getNetworkTerminalId() {
		return networkTerminalId;
	}

	public void setNetworkTerminalId(String networkTerminalId) {
		this.networkTerminalId = networkTerminalId;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getMaskedPan() {
		return maskedPan;
	}

	public void setMaskedPan(String maskedPan) {
		this.maskedPan = maskedPan;
	}

	public String getResponseTypeDescription() {
		return responseTypeDescription;
	}

	public void setResponseTypeDescription(String responseTypeDescription) {
		this.responseTypeDescription = responseTypeDescription;
	}

	public String getIsCommercialCard() {
		return isCommercialCard;
	}

	public void setIsCommercialCard(String isCommercialCard) {
		this.isCommercialCard = isCommercialCard;
	}

	public String getStreetMatchMessage() {
		return streetMatchMessage;
	}

	public void setStreetMatchMessage(String streetMatchMessage) {
		this.streetMatchMessage = streetMatchMessage;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getCheckType() {
		return checkType;
	}

	public void setCheckType(String checkType) {
		this.checkType = checkType;
	}

	public String getDriverLicence() {
		return driverLicence;
	}

	public void setDriverLicence(String driverLicence) {
		this.driverLicence = driverLicence;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getNameOnCheck() {
		return nameOnCheck;
	}

	public void setNameOnCheck(String nameOnCheck) {
		this.nameOnCheck = nameOnCheck;
	}

	public String getStateCode() {
		return stateCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public String getCashBackAmt() {
		return cashBackAmt;
	}

	public void setCashBackAmt(String cashBackAmt) {
		this.cashBackAmt = cashBackAmt;
	}

	/**
	 * Second accessor pair for aVSMessage, identical in effect to getAVSMessage and setAVSMessage
	 * above.
	 */
	public String getaVSMessage() {
		return aVSMessage;
	}

	public void setaVSMessage(String aVSMessage) {
		this.aVSMessage = aVSMessage;
	}

	/**
	 * Same field as getAVSResult and setAVSResult. A change made through either pair shows up in
	 * the other.
	 */
	public String getaVSResult() {
		return aVSResult;
	}

	public void setaVSResult(String aVSResult) {
		this.aVSResult = aVSResult;
	}

	/**
	 * Same field as getCVMessage and setCVMessage.
	 */
	public String getcVMessage() {
		return cVMessage;
	}

	public void setcVMessage(String cVMessage) {
		this.cVMessage = cVMessage;
	}

	/**
	 * Same field as getCVResult and setCVResult.
	 */
	public String getcVResult() {
		return cVResult;
	}

	public void setcVResult(String cVResult) {
		this.cVResult = cVResult;
	}

	public String getPinVerified() {
		return pinVerified;
	}

	public void setPinVerified(String pinVerified) {
		this.pinVerified = pinVerified;
	}

	public String getCVM() {
		return CVM;
	}

	/**
	 * The parameter cVM differs from the field CVM only in case, so the plain assignment reaches
	 * the field without needing this.
	 */
	public void setCVM(String cVM) {
		CVM = cVM;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public LocalDateTime getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(LocalDateTime createdTime) {
		this.createdTime = createdTime;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * The matching setter, setLastModifiedBy, appears further down after the ATC and chipCardAID
	 * accessors.
	 */
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}
	
	public String getATC() {
		return ATC;
	}

	/**
	 * As with setCVM, the parameter aTC differs in case from the field ATC, so the assignment
	 * targets the field directly.
	 */
	public void setATC(String aTC) {
		ATC = aTC;
	}

	public String getChipCardAID() {
		return chipCardAID;
	}

	public void setChipCardAID(String chipCardAID) {
		this.chipCardAID = chipCardAID;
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

	/**
	 * reflectionEquals compares every non-static, non-transient field one by one, including the
	 * generated key and both timestamps. It returns false for null or an unrelated class. As a
	 * result, two instances with the same transaction data are unequal if their keys differ. An
	 * unsaved instance with a null key is also unequal to its saved copy once the database has
	 * filled the key in.
	 */
	@Override
	public boolean equals(final Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	/**
	 * The false argument leaves transient fields out, which matches the fields equals compares, so
	 * equal instances give equal hashes. Because every field feeds the hash, it changes whenever
	 * any value changes. That includes the database assigning the key on insert, so a hash set or
	 * map holding the instance must be rebuilt after such a change.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this, false);
	}

	@Override
	public String toString() {
		// Prints the class name and identity hash, followed by every field as name=value pairs in
		// default ToStringStyle. The output includes each stored column value exactly as held in
		// the fields.
		return ToStringBuilder.reflectionToString(this);
	}
}
