/*
 * Holds the outcome of one payment request as a flat, serializable set of values that other code
 * fills through setters and reads back through getters. Nearly every value is kept as a String
 * exactly as given, so amounts, dates and codes carry whatever format the caller used. Only the
 * request type and response code are Integers, and the fee result is a nested object. No method
 * validates, converts or derives anything, and no field depends on another, so setters may be
 * called in any order and any subset may be left null.
 */
package com.pelreria.paylink.payment.service;

import com.pelreria.paylink.service.dto.ServiceFeeResult;

import java.io.Serializable;

/**
 * The class does not override equals or hashCode, so two instances holding identical values are
 * still unequal and usually hash differently, and sets or map keys work by identity. The implicit
 * no-argument constructor leaves every field null.
 */
public class PayloadResponseEntity implements Serializable {



    /**
     * A fixed version number keeps earlier serialized instances readable after fields are added or
     * removed. On deserialization, fields missing from the stream stay null, and stream fields
     * with no match here are skipped. Changing this value makes older serialized data fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Amounts here and in the other amount fields are Strings, so "10.00" and "10" are different
     * values. No arithmetic or rounding happens in this class, and callers must parse the text and
     * handle null or non-numeric values themselves.
     */
    private String totalAmt;
    private String tenderType;

    private String transactionID;
    /**
     * Boxed rather than int, so an unset value stays null. Unboxing a null throws
     * NullPointerException, for example in getRequestType() == 1, where the Integer is unboxed to
     * compare with the int literal.
     */
    private Integer requestType;
    /**
     * Boxed like requestType, so null means never set and must be checked before unboxing. Compare
     * two Integer values with equals, because == on boxed values outside the cached range -128 to
     * 127 compares references, so two separate 200 objects test unequal.
     */
    private Integer responseCode;

    private String responseDescription;
    private String token;
    private String expirationDate;
    private String authorizationCode;
    private String referenceNumber;
    private String authorizedAmount;
    private String originalAmount;
    private String gatewayTransID;
    private String invNum;
    private String gatewayMessage;
    private String internalMessage;
    private String providerResponseCode;
    private String providerResponseMessage;
    private String gatewayResult;
    /**
     * Fields whose names begin with two capitals (AVSMessage, AVSResult, CVMessage, CVResult, CVM,
     * ATC) keep that case as their JavaBeans property names. Decapitalization leaves a name alone
     * when its first two letters are both uppercase, so getAVSMessage maps to the property
     * AVSMessage, not aVSMessage.
     */
    private String AVSMessage;
    private String AVSResult;
    private String CVMessage;
    private String CVResult;
    private String transactionCode;
    private String transactionDate;
    private String remainingAmount;
    private String isoCountryCode;
    private String isoCurrencyCode;
    private String isoTransactionDate;
    private String isoRequestDate;
    private String networkReferenceNumber;
    private String merchantCategoryCode;
    private String networkMerchantId;
    private String networkTerminalId;
    private String cardType;
    private String maskedPan;
    private String responseTypeDescription;
    private String isCommercialCard;
    private String streetMatchMessage;
    private String checkType;
    private String driverLicence;
    private String dateOfBirth;
    private String phoneNumber;
    private String nameOnCheck;
    private String stateCode;
    private String taxAmount;
    private String tipAmount;
    private String cashBackAmt;
    private String zipCode;
    private String street;
    private String receiptTagData;
    private String issuerTagData;


    /**
     * Apart from the two Integers, this is the only field that is not a String. Serializing an
     * instance also writes this object, so if ServiceFeeResult does not implement Serializable,
     * writeObject fails with NotSerializableException whenever this field is non-null.
     */
    private ServiceFeeResult serviceFeeResult;
    private String CVM;
    private String convenienceFee;

    private String tokenResponse;
    private String ATC;

    private String chipCardAID;
    private String applicationLabel;
    private String transactionHistoryID;
    private String pinVerified;
    private String entryMode;
    private String transType;

    /**
     * The explicit null matches the default that every other reference field already gets, so this
     * field starts in the same unset state as the rest.
     */
    private String nestedResponse = null;
    private String cardClass;
    private String cardModifier;
    
    private String cardHolderName;

    /**
     * Each getter and setter pair below reads or writes only its own field, and none touches
     * another. For example, setting totalAmt leaves authorizedAmount, originalAmount and
     * remainingAmount as they were, and any agreement between them is up to the caller.
     */
    public String getTotalAmt() {
        return totalAmt;
    }

    public void setTotalAmt(String totalAmt) {
        this.totalAmt = totalAmt;
    }

    public String getTenderType() {
        return tenderType;
    }

    public void setTenderType(String tenderType) {
        this.tenderType = tenderType;
    }


    /**
     * The lowercase s in these accessor names still gives the JavaBeans property serviceFeeResult,
     * because text after get or set that already starts lowercase is used as is. Renaming these
     * methods changes the property name that reflection-based tools find.
     */
    public ServiceFeeResult getserviceFeeResult() {
        return serviceFeeResult;
    }

    /**
     * Stores the reference it is given, not a copy, so later changes made through the same
     * ServiceFeeResult object show up when this response is read.
     */
    public void setserviceFeeResult(ServiceFeeResult serviceFeeResult) {
        this.serviceFeeResult = serviceFeeResult;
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

    public void setCVM(String CVM) {
        this.CVM = CVM;
    }

    public String getTransactionHistoryID() {
        return transactionHistoryID;
    }

    public void setTransactionHistoryID(String transactionHistoryID) {
        this.transactionHistoryID = transactionHistoryID;
    }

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

    public String getInvNum() {
        return invNum;
    }

    public void setInvNum(String invNum) {
        this.invNum = invNum;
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

    public String getAVSMessage() {
        return AVSMessage;
    }

    /**
     * The parameter is named aVSMessage, so the plain assignment reaches the field without a this
     * qualifier. If the parameter were renamed AVSMessage, the assignment would set the parameter
     * to itself and leave the field unchanged.
     */
    public void setAVSMessage(String aVSMessage) {
        AVSMessage = aVSMessage;
    }

    public String getAVSResult() {
        return AVSResult;
    }

    /**
     * Same pattern as setAVSMessage: the parameter differs from the field only in the case of its
     * first letter, which is the only thing that makes the unqualified assignment write the field.
     */
    public void setAVSResult(String aVSResult) {
        AVSResult = aVSResult;
    }

    public String getCVMessage() {
        return CVMessage;
    }

    public void setCVMessage(String cVMessage) {
        CVMessage = cVMessage;
    }

    public String getCVResult() {
        return CVResult;
    }

    public void setCVResult(String cVResult) {
        CVResult = cVResult;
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

    /**
     * Stored exactly as supplied. The class does no masking or formatting of its own, so
     * getMaskedPan returns whatever text the caller passed in.
     */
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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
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

    public String getNameOnCheck() {
        return nameOnCheck;
    }

    public void setNameOnCheck(String nameOnCheck) {
        this.nameOnCheck = nameOnCheck;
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

    public String getCashBackAmt() {
        return cashBackAmt;
    }

    public void setCashBackAmt(String cashBackAmt) {
        this.cashBackAmt = cashBackAmt;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getReceiptTagData() {
        return receiptTagData;
    }

    public void setReceiptTagData(String receiptTagData) {
        this.receiptTagData = receiptTagData;
    }

    /**
     * Separate from the token field: setting one leaves the other unchanged, and reading token
     * says nothing about tokenResponse.
     */
    public String getTokenResponse() {
        return tokenResponse;
    }

    public void setTokenResponse(String tokenResponse) {
        this.tokenResponse = tokenResponse;
    }

    public String getChipCardAID() {
        return chipCardAID;
    }

    public void setChipCardAID(String chipCardAID) {
        this.chipCardAID = chipCardAID;
    }

    public String getATC() {
        return ATC;
    }

    /**
     * The parameter aTC and the field ATC differ only in case, which is why no this qualifier is
     * needed. This is the same case-sensitive shadowing rule the AVS and CV setters rely on.
     */
    public void setATC(String aTC) {
        ATC = aTC;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public String getIssuerTagData() {
        return issuerTagData;
    }

    public void setIssuerTagData(String issuerTagData) {
        this.issuerTagData = issuerTagData;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    /**
     * Returns null until setNestedResponse is called, as every getter here does for its own field.
     * The class never fills any value by itself.
     */
    public String getNestedResponse() {
        return nestedResponse;
    }

    public void setNestedResponse(String nestedResponse) {
        this.nestedResponse = nestedResponse;
    }

    public String getConvenienceFee() {
        return convenienceFee;
    }

    public void setConvenienceFee(String convenienceFee) {
        this.convenienceFee = convenienceFee;
    }

    public String getCardClass() {
        return cardClass;
    }

    public void setCardClass(String cardClass) {
        this.cardClass = cardClass;
    }

    public String getCardModifier() {
        return cardModifier;
    }

    public void setCardModifier(String cardModifier) {
        this.cardModifier = cardModifier;
    }

	/**
	 * Returns null if no name was ever set. Callers that build display text from this value must
	 * handle that case themselves.
	 */
	public String getCardHolderName() {
		return cardHolderName;
	}

	/**
	 * Like every setter here, there is no trimming or null check: passing null clears a stored
	 * name, and an empty string is stored as given.
	 */
	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}


}
