/*
 * Carries the result of a payment operation as a JAXB-bound object that marshals to a
 * responseMessage root element. Field access is used, so every non-static field is bound directly
 * and its @XmlElement annotation fixes the element name. The getters and setters play no part in
 * the XML and serve only Java callers. Fields left null are omitted from the output, so a caller
 * fills in only what applies to the transaction. Equality and hashing are computed by reflection
 * over all fields, including the nested fee result.
 */
package com.pelreria.paylink.payment.service;

import com.pelreria.paylink.service.dto.ServiceFeeResult;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This is payload DTO class, it respond as in XML format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "responseMessage")
public class PayloadReponseMessage implements Serializable {
	/**
	 * Keeps Java serialization of this class stable: a stream written under a different value
	 * fails to deserialize. Being static, it is not bound to XML.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The element here is Token with a capital T, while the next two keep lowercase names,
	 * entryMode and tenderType. JAXB element names are case-sensitive, so consumers must match
	 * these exact spellings.
	 */
	@XmlElement(name = "Token")
	private String token;
        
        @XmlElement(name = "entryMode")
	private String entryMode;
        
        @XmlElement(name = "tenderType")
	private String tenderType;

	
        /**
         * Marshalled as a nested ServiceFeeResult element whose children come from that class's
         * own mapping. When this field is null, the whole element is left out.
         */
        @XmlElement(name = "ServiceFeeResult")
        private ServiceFeeResult serviceFeeResult;
        
        @XmlElement(name = "ExpirationDate")
	private String expirationDate;
	
        @XmlElement(name = "AuthorizationCode")
	private String authorizationCode;

	@XmlElement(name = "ReferenceNumber")
	private String referenceNumber;

	/**
	 * Amounts here and in OriginalAmount, CashBackAmount and RemainingAmount are plain strings, so
	 * whatever text a caller sets is written unchanged. No numeric parsing, rounding or formatting
	 * happens in this class.
	 */
	@XmlElement(name = "AuthorizedAmount")
	private String authorizedAmount;
	
        @XmlElement(name = "ProviderReferenceNumber")
        private String providerReferenceNumber;
        
        @XmlElement(name = "OriginalAmount")
	private String originalAmount;

	@XmlElement(name = "GatewayTransID")
	private String gatewayTransID;

	@XmlElement(name = "GatewayMessage")
	private String gatewayMessage;

	/**
	 * Bound like every other field, so any text placed here is included in the marshalled
	 * response.
	 */
	@XmlElement(name = "InternalMessage")
	private String internalMessage;
        
        @XmlElement(name = "ProviderResponseCode")
	private String providerResponseCode;
	
        @XmlElement(name = "ProviderResponseMessage")
	private String providerResponseMessage;
        
        /**
         * One of only two Integer fields. A value of 0 is still written out as
         * <GatewayResult>0</GatewayResult>, and only null omits the element.
         */
        @XmlElement(name = "GatewayResult")
	private Integer gatewayResult;
	
        @XmlElement(name = "AVSMessage")
	private String avsMessage;
	
        @XmlElement(name = "AVSResult")
	private String avsResult;

	@XmlElement(name = "CVMessage")
	private String cvMessage;
	
        @XmlElement(name = "CVResult")
	private String cvResult;

	@XmlElement(name = "CashBackAmount")
	private String cashBackAmount;

	@XmlElement(name = "TransactionCode")
	private String transactionCode;
        
        /**
         * This date and the IsoTransactionDate and IsoRequestDate values are strings, so their
         * format is set by whoever fills them in, not by this class.
         */
        @XmlElement(name = "TransactionDate")
	private String transactionDate;
            
        @XmlElement(name = "BatchID")
	private String batchId;
        
        @XmlElement(name = "TransactionType")
        private String transactionType;
        
        @XmlElement(name = "RemainingAmount")
	private String remainingAmount;
	
        /**
         * The country code is an Integer while the currency code below is a String. A value parsed
         * from text with leading zeros loses them once stored here: parsing "036" gives 36, which
         * marshals as <IsoCountryCode>36</IsoCountryCode>.
         */
        @XmlElement(name = "IsoCountryCode")
	private Integer isoCountryCode;
	
        @XmlElement(name = "IsoCurrencyCode")
	private String isoCurrencyCode;

	@XmlElement(name = "IsoTransactionDate")
	private String isoTransactionDate;

	@XmlElement(name = "IsoRequestDate")
	private String isoRequestDate;
        
	@XmlElement(name = "NetworkReferenceNumber")
	private String networkReferenceNumber;
	
        @XmlElement(name = "MerchantCategoryCode")
	private String merchantCategoryCode;
	
        @XmlElement(name = "NetworkMerchantId")
	private String networkMerchantId;
	
        @XmlElement(name = "NetworkTerminalId")
	private String networkTerminalId;

	@XmlElement(name = "CardType")
	private String cardType;

	@XmlElement(name = "MaskedPan")
	private String maskedPan;

	@XmlElement(name = "ResponseTypeDescription")
	private String responseTypeDescription;

	/**
	 * Held as a String rather than a Boolean, so no true/false form is enforced. The element
	 * carries exactly the text a caller sets.
	 */
	@XmlElement(name = "IsCommercialCard")
	private String isCommercialCard;
	
	@XmlElement(name = "StreetMatchMessage")
	private String streetMatchMessage;
        
        /**
         * A count kept as a String; nothing here parses it or checks it for a negative value.
         */
        @XmlElement(name = "SecondsRemaining")
	private String secondsRemaining;
	
        @XmlElement(name = "MerchantCode")
	private String merchantCode;
        
        @XmlElement(name = "MerchantAccountCode")
	private String merchantAccountCode;
        
        @XmlElement(name = "MerchantName")
	private String merchantName;
        
        /**
         * This and IssuerTagData are single strings whose inner structure is opaque to this class.
         * The marshaller escapes any XML special characters in them rather than nesting them as
         * elements.
         */
        @XmlElement(name = "ReceiptTagData")
        private String receiptTagData;
        
        @XmlElement(name = "IssuerTagData")
        private String issuerTagData;
        
        @XmlElement(name = "CardClass")
        private String cardClass;
        
        
        @XmlElement(name = "CardModifier")
        private String cardModifier;
        
        @XmlElement(name = "CardHolderName")
	private String cardHolderName;

	/**
	 * Unlike the camel-case fields, this field's name is uppercase. The element name still comes
	 * from the annotation, and reflection-based equals and hashCode treat it like any other field.
	 */
	@XmlElement(name = "CVM")
	private String CVM;
	
    /**
     * The accessors hold no logic: each setter stores its argument as given, with no null check,
     * trimming or validation. Passing null therefore drops that element from the XML output.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTenderType() {
        return tenderType;
    }
    
    public void setTenderType(String tenderType) {
        this.tenderType = tenderType;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    public ServiceFeeResult getServiceFeeResult() {
        return serviceFeeResult;
    }

    public void setServiceFeeResult(ServiceFeeResult serviceFeeResult) {
        this.serviceFeeResult = serviceFeeResult;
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

    /**
     * Named getCVM and setCVM to match the uppercase field. Under field access JAXB ignores this
     * pair, so renaming them would not change the XML.
     */
    public String getCVM() {
            return CVM;
    }

    public void setCVM(String CVM) {
            this.CVM = CVM;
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

    public Integer getGatewayResult() {
        return gatewayResult;
    }

    public void setGatewayResult(Integer gatewayResult) {
        this.gatewayResult = gatewayResult;
    }

    public String getAvsMessage() {
        return avsMessage;
    }

    public void setAvsMessage(String avsMessage) {
        this.avsMessage = avsMessage;
    }

    public String getAvsResult() {
        return avsResult;
    }

    public void setAvsResult(String avsResult) {
        this.avsResult = avsResult;
    }

    public String getCvMessage() {
        return cvMessage;
    }

    public void setCvMessage(String cvMessage) {
        this.cvMessage = cvMessage;
    }

    public String getCvResult() {
        return cvResult;
    }

    public void setCvResult(String cvResult) {
        this.cvResult = cvResult;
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

    public Integer getIsoCountryCode() {
        return isoCountryCode;
    }

    public void setIsoCountryCode(Integer isoCountryCode) {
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

    public String getSecondsRemaining() {
        return secondsRemaining;
    }

    public void setSecondsRemaining(String secondsRemaining) {
        this.secondsRemaining = secondsRemaining;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getMerchantAccountCode() {
        return merchantAccountCode;
    }

    public void setMerchantAccountCode(String merchantAccountCode) {
        this.merchantAccountCode = merchantAccountCode;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getReceiptTagData() {
        return receiptTagData;
    }

    public void setReceiptTagData(String receiptTagData) {
        this.receiptTagData = receiptTagData;
    } 

    public String getIssuerTagData() {
        return issuerTagData;
    }

    public void setIssuerTagData(String issuerTagData) {
        this.issuerTagData = issuerTagData;
    }

	/**
	 * Compares every non-static, non-transient field by reflection, using each field's own equals,
	 * so the nested ServiceFeeResult counts only through its own equality. Two messages that
	 * differ in a single field, for example only BatchID, are unequal. A null argument or an
	 * object of an unrelated class yields false.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	/**
	 * Hashes the same field set by reflection, which keeps it consistent with equals. Every field
	 * is mutable, so changing one after the object is stored in a hash-based collection leaves it
	 * unfindable there.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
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

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * The field is declared between AuthorizedAmount and OriginalAmount, while its accessors sit
     * here. Only the annotation decides its element name.
     */
    public String getProviderReferenceNumber() {
        return providerReferenceNumber;
    }

    public void setProviderReferenceNumber(String providerReferenceNumber) {
        this.providerReferenceNumber = providerReferenceNumber;
    }

    public String getCashBackAmount() {
        return cashBackAmount;
    }

    public void setCashBackAmount(String cashBackAmount) {
        this.cashBackAmount = cashBackAmount;
    }

    /**
     * The field batchId maps to the element BatchID, with different capitalization. Code reading
     * the XML must use BatchID, while Java callers use getBatchId.
     */
    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    /**
     * TransactionType and TransactionCode are independent strings, and nothing here checks one
     * against the other.
     */
    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
}
