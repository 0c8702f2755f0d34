/*
 * Holds one transaction result as plain fields and maps it to and from an XML document whose root
 * element is Response, with one child element per field. Because access is set to FIELD, JAXB
 * reads and writes the private fields directly and takes each element name from its XmlElement
 * annotation. The getter and setter pairs therefore serve Java callers only and never change the
 * XML. Every bound value except serviceFeeResult and extData is kept as an unparsed String,
 * amounts and dates included, so any formatting or arithmetic happens in the code that fills or
 * reads this object. No setter validates or copies: each one stores the reference it is given.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A DTO representing a transaction response.
 */
@XmlRootElement(name = "Response")
@XmlAccessorType(XmlAccessType.FIELD)
public class TransactionResponseDTO  implements Serializable{

    /**
     * Fixed version number for Java serialization; changing it makes previously serialized
     * instances fail to deserialize. Because it is static, JAXB does not bind it as an element.
     */
    private static final long serialVersionUID = 1L;
    /**
     * XML element names are case-sensitive and are set explicitly here rather than taken from
     * field names. This one starts lower-case while most below start upper-case, and renaming an
     * annotation changes the document that producers and consumers must match.
     */
    @XmlElement(name = "entryMode")
    private String entryMode;

    @XmlElement(name = "tenderType")
    private String tenderType;

    @XmlElement(name = "ResultCode")
    private String resultCode;

    /**
     * Nested type marshalled as a child element built from ServiceFeeResult's own mapping; while
     * the field is null, JAXB writes no serviceFeeResult element at all.
     */
    @XmlElement(name = "serviceFeeResult")
    private ServiceFeeResult serviceFeeResult;

    @XmlElement(name = "ResultTxt")
    private String resultTxt;

    @XmlElement(name = "Message")
    private String message;

    @XmlElement(name = "Message1")
    private String message1;

    @XmlElement(name = "Message2")
    private String message2;

    @XmlElement(name = "RefNum")
    private String refNum;
    
    @XmlElement(name = "InvNum")
    private String invNum;
    
    @XmlElement(name = "AuthCode")
    private String authCode;

    @XmlElement(name = "AvsResponse")
    private String avsResponse;

    @XmlElement(name = "CvResponse")
    private String cvResponse;

    /**
     * The element is spelled Timestamp with a lower-case s, while the field and its accessors use
     * timeStamp; only the annotation decides the XML name.
     */
    @XmlElement(name = "Timestamp")
    private String timeStamp;

    @XmlElement(name = "HostCode")
    private String hostCode;

    /**
     * Amounts are carried as text with no numeric parsing. A value such as 12.50 is stored as the
     * string 12.50, and a malformed amount passes through without any error.
     */
    @XmlElement(name = "RequestedAmount")
    private String requestedAmount;

    @XmlElement(name = "SubmittedAmount")
    private String submittedAmount;

    @XmlElement(name = "TipAmount")
    private String tipAmount;

    @XmlElement(name = "CashBackAmount")
    private String cashBackAmount;

    @XmlElement(name = "ApprovedAmount")
    private String approvedAmount;

    @XmlElement(name = "RemainingBalance")
    private String remainingBalance;

    @XmlElement(name = "HostResponse")
    private String hostResponse;

    @XmlElement(name = "BogusAccountNumber")
    private String bogusAccountNumber;

    @XmlElement(name = "CardType")
    private String cardType;

    @XmlElement(name = "IsCommercialCard")
    private String isCommercialCard;

    /**
     * Any XML-like text stored here is escaped by JAXB on marshalling, so it appears as text
     * content of RawResponse rather than as nested elements.
     */
    @XmlElement(name = "RawResponse")
    private String rawResponse;

    @XmlElement(name = "Token")
    private String token;

    @XmlElement(name = "ExpirationDate")
    private String expirationDate;

    @XmlElement(name = "GatewayMessage")
    private String gatewayMessage;

    @XmlElement(name = "InternalMessage")
    private String internalMessage;

    @XmlElement(name = "ProviderResponseCode")
    private String providerResponseCode;

    @XmlElement(name = "ProviderResponseMessage")
    private String providerResponseMessage;

    @XmlElement(name = "GatewayResult")
    private String gatewayResult;

    /**
     * AVSMessage and CVMessage are the only fields whose names begin upper-case. Their setters
     * assign them without this. because the parameters are spelled aVSMessage and cVMessage.
     */
    @XmlElement(name = "AVSMessage")
    private String AVSMessage;

    @XmlElement(name = "CVMessage")
    private String CVMessage;

    @XmlElement(name = "TransactionCode")
    private String transactionCode;

    @XmlElement(name = "RemainingAmount")
    private String remainingAmount;

    @XmlElement(name = "IsoCountryCode")
    private String isoCountryCode;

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

    @XmlElement(name = "ResponseTypeDescription")
    private String responseTypeDescription;

    @XmlElement(name = "StreetMatchMessage")
    private String streetMatchMessage;

    @XmlElement(name = "SignatureImage")
    private String signatureImage;

    /**
     * Starts as an empty ExtData instead of null. getExtData therefore returns an object callers
     * can populate directly, and marshalling writes an ExtData element even if no caller set one.
     */
    @XmlElement(name = "ExtData")
    private ExtData extData = new ExtData();

    /**
     * The explicit null matches the default for an object field. While it stays null, neither this
     * element nor CustomerAccountCode below is written on marshalling.
     */
    @XmlElement(name = "NestedResponse")
    private String nestedResponse = null;

    @XmlElement(name = "CustomerAccountCode")
    private String customerAccountCode = null;

    /**
     * These three names, like entryMode, tenderType and serviceFeeResult above, start lower-case.
     * An incoming document that spells them CardClass, CardModifier or CardHolderName leaves these
     * fields null.
     */
    @XmlElement(name = "cardClass")
    private String cardClass;

    @XmlElement(name = "cardModifier")
    private String cardModifier;

    @XmlElement(name = "cardHolderName")
    private String cardHolderName;

    @XmlElement(name = "Zip")
    private String zip;
    
    /**
     * JAXB needs a no-argument constructor to create the object when unmarshalling. Fields keep
     * their initializers, so extData is the only field that starts non-null.
     */
    public TransactionResponseDTO() {
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * These accessor names have a lower-case letter after get and set. FIELD access means JAXB
     * ignores them and the tenderType element is unaffected, but Java callers must use these exact
     * names.
     */
    public String gettenderType() {
        return tenderType;
    }

    public void settenderType(String tenderType) {
        this.tenderType = tenderType;
    }

    public ServiceFeeResult getserviceFeeResult() {
        return serviceFeeResult;
    }

    public void setserviceFeeResult(ServiceFeeResult serviceFeeResult) {
        this.serviceFeeResult = serviceFeeResult;
    }

    public String getentryMode() {
        return entryMode;
    }

    public void setentryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    public String getResultTxt() {
        return resultTxt;
    }

    /**
     * The parameter is named resultText while the field is resultTxt and the element is ResultTxt;
     * the value is stored unchanged.
     */
    public void setResultTxt(String resultText) {
        this.resultTxt = resultText;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage1() {
        return message1;
    }

    public void setMessage1(String message1) {
        this.message1 = message1;
    }

    public String getMessage2() {
        return message2;
    }

    public void setMessage2(String message2) {
        this.message2 = message2;
    }

    public String getRefNum() {
        return refNum;
    }

    public void setRefNum(String refNum) {
        this.refNum = refNum;
    }
   
    public String getInvNum() {
        return invNum;
    }

    public void setInvNum(String invNum) {
        this.invNum = invNum;
    }
    
    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getAvsResponse() {
        return avsResponse;
    }

    public void setAvsResponse(String avsResponse) {
        this.avsResponse = avsResponse;
    }

    public String getCvResponse() {
        return cvResponse;
    }

    public void setCvResponse(String cvResponse) {
        this.cvResponse = cvResponse;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getHostCode() {
        return hostCode;
    }

    public void setHostCode(String hostCode) {
        this.hostCode = hostCode;
    }

    public String getRequestedAmount() {
        return requestedAmount;
    }

    public void setRequestedAmount(String requestedAmount) {
        this.requestedAmount = requestedAmount;
    }

    public String getSubmittedAmount() {
        return submittedAmount;
    }

    public void setSubmittedAmount(String submittedAmount) {
        this.submittedAmount = submittedAmount;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    public String getCashBackAmount() {
        return cashBackAmount;
    }

    public void setCashBackAmount(String cashBackAmount) {
        this.cashBackAmount = cashBackAmount;
    }

    /**
     * Returned as the raw string. Null means the element was absent or never set, and an empty
     * element is unmarshalled as an empty string, which stays distinct from null.
     */
    public String getApprovedAmount() {
        return approvedAmount;
    }

    public void setApprovedAmount(String approvedAmount) {
        this.approvedAmount = approvedAmount;
    }

    public String getRemainingBalance() {
        return remainingBalance;
    }

    public void setRemainingBalance(String remainingBalance) {
        this.remainingBalance = remainingBalance;
    }

    public String getHostResponse() {
        return hostResponse;
    }

    public void setHostResponse(String hostResponse) {
        this.hostResponse = hostResponse;
    }

    public String getBogusAccountNumber() {
        return bogusAccountNumber;
    }

    public void setBogusAccountNumber(String bogusAccountNumber) {
        this.bogusAccountNumber = bogusAccountNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getIsCommercialCard() {
        return isCommercialCard;
    }

    public void setIsCommercialCard(String isCommercialCard) {
        this.isCommercialCard = isCommercialCard;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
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

    public void setAVSMessage(String aVSMessage) {
        AVSMessage = aVSMessage;
    }

    public String getCVMessage() {
        return CVMessage;
    }

    public void setCVMessage(String cVMessage) {
        CVMessage = cVMessage;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public void setTransactionCode(String transactionCode) {
        this.transactionCode = transactionCode;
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

    public String getResponseTypeDescription() {
        return responseTypeDescription;
    }

    public void setResponseTypeDescription(String responseTypeDescription) {
        this.responseTypeDescription = responseTypeDescription;
    }

    public String getStreetMatchMessage() {
        return streetMatchMessage;
    }

    public void setStreetMatchMessage(String streetMatchMessage) {
        this.streetMatchMessage = streetMatchMessage;
    }

    /**
     * Returns the live instance, not a copy, so changes made through it appear in the next
     * marshalling of this response.
     */
    public ExtData getExtData() {
        return extData;
    }

    /**
     * Accepts null, which undoes the non-null default: getExtData then returns null and the
     * ExtData element is left out of marshalled output.
     */
    public void setExtData(ExtData extData) {
        this.extData = extData;
    }

    public String getSignatureImage() {
        return signatureImage;
    }

    public void setSignatureImage(String signatureImage) {
        this.signatureImage = signatureImage;
    }

    public String getNestedResponse() {
        return nestedResponse;
    }

    public void setNestedResponse(String nestedResponse) {
        this.nestedResponse = nestedResponse;
    }

    /**
     * Null until set, like nestedResponse, so callers must check for null before using the value.
     */
    public String getCustomerAccountCode() {
        return customerAccountCode;
    }

    public void setCustomerAccountCode(String customerAccountCode) {
        this.customerAccountCode = customerAccountCode;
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
     * Zip is the last bound field. A new field needs its own XmlElement name, and any consumer of
     * the Response document must expect that name.
     */
    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
