/*
 * Holds one transaction history record as a serializable bean of plain fields with a getter and
 * setter for each, so it can carry record data between layers. Most fields are Strings kept
 * exactly as given, and nothing here parses, checks or converts them. Only setCardType changes its
 * input: it cuts card types to 20 characters. The four AVS and CV fields each have two accessor
 * pairs that differ only in the case of one letter. A write through either pair is seen by the
 * other, since both pairs use the same field.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * A DTO for transaction history records.
 */
public  class TransactionHistoryDTO implements Serializable {

    /**
     * The class implements Serializable and pins this version number. Streams written by an
     * earlier build of the class then still load while the number is unchanged. Changing it makes
     * Java serialization reject those older streams with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The fields here and below start as null and stay null until a setter is called. No
     * constructor or default value fills them, so callers must allow for null on any getter they
     * have not set.
     */
    private String tenderType;
    private String transType;
    /**
     * Money values such as amount, tax, tip, shipping, fee and cash back are Strings, so "10",
     * "10.00" and "" are each kept exactly as passed. Nothing in this class adds, rounds or
     * compares them, so any arithmetic needs parsing by the caller.
     */
    private String amount;
    private String invNum;
    private String entryMode;
    private String taxAmount;
    private String tipAmount;
    private String shippingAmt;
    private String convenienceFee;
    private String zipCode;
    private String street;
    private String checkType;
    /**
     * The check-related fields here are stored as given, with no length or format check. An empty
     * string and null stay distinct values.
     */
    private String driverLicence;
    private String dateOfBirth;
    private String phoneNumber;
    private String nameOnCheck;
    private String stateCode;
    private String cashBackAmt;

    /**
     * These numeric fields are boxed Integers, so null means not set. A caller that unboxes one to
     * int before it is set gets a NullPointerException. For example, `int code =
     * dto.getResponseCode();` fails on a new instance.
     */
    private Integer transactionHistoryID;
    private String transactionID;
    private Integer requestType;
    private Integer responseCode;
    private String responseDescription;
    private String token;
    /**
     * The expiration date is a String, so its format is whatever the caller supplies. Nothing here
     * checks or reformats it.
     */
    private String expirationDate;
    private String authorizationCode;
    private String referenceNumber;
    private String authorizedAmount;
    private String originalAmount;
    private String gatewayTransID;
    private String gatewayMessage;
    private String internalMessage;
    private String providerResponseCode;
    private String providerResponseMessage;
    private String gatewayResult;
    /**
     * The two AVS and two CV fields are each reached by two accessor pairs, such as getAVSMessage
     * and getaVSMessage. Either pair reads or writes the same field, so there is one stored value
     * per field.
     */
    private String aVSMessage;
    private String aVSResult;
    private String cVMessage;
    private String cVResult;
    private String transactionCode;
    /**
     * All date fields are Strings and are never parsed here. Sorting or comparing them compares
     * text, which matches time order only if every value uses the same fixed-width format.
     */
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
    /**
     * The value is stored exactly as passed in. Nothing in this class masks, shortens or checks
     * it.
     */
    private String maskedPan;
    private String responseTypeDescription;
    /**
     * This flag is a String, not a Boolean, so "true", "Y" and "1" are all kept as text. Code that
     * reads it must decide which text counts as yes.
     */
    private String isCommercialCard;
    private String streetMatchMessage;
    private String checkNumber;
    private String transitNumber;
    private String applicationLabel;
    private String pinVerified;
    /**
     * CVM and ATC begin with two capital letters. The JavaBeans Introspector therefore keeps their
     * property names as "CVM" and "ATC" rather than lower-casing the first letter.
     */
    private String CVM;
    private String status;

    private String chipCardAID;
    private String ATC;
    /**
     * This field is filled only through setLastModifiedBy. Nothing in this class sets it
     * automatically when another setter runs.
     */
    private String lastModifiedBy;

    public String getATC() {
        return ATC;
    }

    public void setATC(String ATC) {
        this.ATC = ATC;
    }

    public String getChipCardAID() {
        return chipCardAID;
    }

    public void setChipCardAID(String chipCardAID) {
        this.chipCardAID = chipCardAID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTenderType() {
        return tenderType;
    }

    public void setTenderType(String tenderType) {
        this.tenderType = tenderType;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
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

    public Integer getTransactionHistoryID() {
        return transactionHistoryID;
    }

    public void setTransactionHistoryID(Integer transactionHistoryID) {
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
     * The JavaBeans Introspector lists this pair as property "AVSMessage" and the getaVSMessage
     * pair as a separate property "aVSMessage". Tools that copy or write out properties can
     * therefore see the same value twice, and whichever is written last wins.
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

    /**
     * This pair shares cVMessage with getcVMessage and setcVMessage, the same way the AVS pairs
     * share their fields. A setter call through either name replaces the single stored value.
     */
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

    /**
     * Java deserialization fills fields directly and does not call this setter. A cardType value
     * loaded that way is not cut to 20 characters. The limit holds only for values passed in
     * through this method.
     */
    public void setCardType(String cardType) {
        // Values longer than 20 characters are cut to their first 20; shorter ones and null are
        // stored unchanged, so a 25-character value keeps characters 0 to 19.
        if(cardType != null && cardType.length() > 20){
            cardType = cardType.substring(0, 20);
        }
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
     * This pair and its three neighbours repeat the accessors above with a lower-case letter after
     * "get" or "set". For example, setaVSResult("Y") followed by getAVSResult() returns "Y".
     */
    public String getaVSMessage() {
        return aVSMessage;
    }

    public void setaVSMessage(String aVSMessage) {
        this.aVSMessage = aVSMessage;
    }

    public String getaVSResult() {
        return aVSResult;
    }

    public void setaVSResult(String aVSResult) {
        this.aVSResult = aVSResult;
    }

    public String getcVMessage() {
        return cVMessage;
    }

    public void setcVMessage(String cVMessage) {
        this.cVMessage = cVMessage;
    }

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

    /**
     * Reads the same CVM field that setCVM writes. Like the other fields, it is null until set.
     */
    public String getCVM() {
        return CVM;
    }

    public void setCVM(String CVM) {
        this.CVM = CVM;
    }

    /**
     * Returns whatever was last passed to setLastModifiedBy, or null if that setter has not been
     * called.
     */
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }
}
