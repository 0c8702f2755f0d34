/*
 * Carries one payment request as a mutable bean and uses JAXB to map it to and from an XML
 * document whose root element is requestMessage. Because the access type is NONE, only getters
 * with an XmlElement annotation are bound, and each element name comes from that annotation rather
 * than from the Java name. Most accessors just read and write a field. Two flag getters normalize
 * true/false spellings on the way out, and six getters rewrite a null or literal "null" field to
 * an empty string. Equality and hashing compare the raw fields by reflection, so those getter
 * rewrites can change their results.
 */
package com.pelreria.paylink.payment.service;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * NONE makes JAXB ignore the private fields and every getter without an annotation, so a new field
 * reaches the XML only when a getter for it carries XmlElement.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "requestMessage")
public class PayloadRequestMessage implements Serializable {
    /**
     * Java serialization writes every non-static, non-transient field, including the nested
     * account-number object and the lodging item list, so any field type added here must be
     * serializable as well or writing an instance fails.
     */
    private static final long serialVersionUID = 1L;

    private String transIndustryType;

    private String transactionType;
    private String transCatCode;
    private String acctType;
    /**
     * Has accessors but no XmlElement on its getter, so under NONE it is never written to or read
     * from the XML; it moves only through Java code and Java serialization.
     */
    private String voiceAuthCode;

    /**
     * Amounts are held as text and passed to the XML exactly as set; nothing in this class parses,
     * rounds or validates them.
     */
    private String amount;

    private String currencyCode;
    /**
     * Initialized eagerly, so a freshly built request already has an account-number object to fill
     * in and marshals a PaymentAccountNumber element; passing null to the setter leaves that
     * element out.
     */
    private PaymentAccountNumber paymentAccountNumber = new PaymentAccountNumber();

    private String expirationDate;
    private String securityCode;
    private String holderType;
    /**
     * Integer rather than int, so an unset code stays null and its MerchantCode element is omitted
     * instead of being sent as 0.
     */
    private Integer merchantCode;
    private Integer merchantAccountCode;
    private String trackData;
    private String trackIdentifier;
    private String trackIndicator;
    private String track1;
    private String track2;
    private String msrKsn;
    private String secureFormat;
    private String track3;
    private String token;
    private String referenceNumber;
    private String partialAuthorization;
    private String serviceFee;
    private String walletToken;
    private String walletKey;
    private String persist;

    private String customerAccountCode;

    private String purchaseToken;

    private String accountHolderName;
    private String bankAccountNum;
    private String routingNum;
    private String checkImageFront;
    private String checkImageBack;
    private String MICR;

    private String pinCode;

    private String dukpt;
    private String shipToZip;
    private String shipToState;
    private String shipToStreet;
    private String shippingAmt;
    /**
     * Exposed under the element name FeeAmount; its getter is getconvenienceFee and its setter is
     * setFeeAmount, and both work on this same field.
     */
    private Integer convenienceFee;
    private String tipAmount;
    private String taxRate;
    private String taxAmount;
    private String confirmPassword;
    private String newPassword;
    private String emvTags;
    private String emvEntryMedium;
    private String emvEntryMode;
    private String emvEntryPinMode;
    private String emvTerminalCapabilities;

    // HealthCareIIAS related elements
    private String healthCareAmt;
    private String transitAmt;
    private String prescriptionAmt;
    private String visionAmt;
    private String dentalAmt;
    private String clinicAmt;
    private String isQualifiedIIAS;

    // Lodging related elements
    private String roomNumber;
    private String folioNumber;
    private String roomRateAmount;
    private String roomTaxAmount;
    private String lodgingChargeType;
    private String checkOutDate;
    private String stayDuration;
    private String departureAdjAmount;
    private String specialProgramType;
    private String lodgingItemCount;
    private String checkInDate;
    private String invNum;
    private String poNum;
    private String originatingtechnologysource;
    private String cashBackAmount;
    private String voidReasonCode;

    private String terminalType;
    private String decryptionLibrary;

    /**
     * Marshalled as one LodgingItem element per entry with no wrapper element around them; both a
     * null list and an empty list produce no LodgingItem elements at all.
     */
    private List<PayloadRequestLodgingItem> lodgingItem;

    private String deviceMake;
    private String deviceModel;
    private String deviceFirmware;
    private String deviceSerial;
    private String resellerRegistrationKey;

    private String appHostMachineID;
    private String integrationMethod;
    private String softwareVendor;

    /**
     * Goes out as the TransactionMode element, not TransactionCode; see its getter.
     */
    private String transactionCode;

    private String cvm;
    /**
     * Like voiceAuthCode, its getter has no XmlElement, so the value never appears in the XML.
     */
    private String manualEntry;

    // Kept as String; the getter normalizes T/F and true/false values
    private String forceOnDuplicate;

    /**
     * The device, registration and integration properties below are plain pass-throughs. Their
     * element names start with a capital letter while the Java properties do not, and XML element
     * matching is case-sensitive.
     */
    @XmlElement(name = "DeviceMake")
    public String getDeviceMake() {
        return deviceMake;
    }

    public void setDeviceMake(String DeviceMake) {
        this.deviceMake = DeviceMake;
    }

    @XmlElement(name = "DeviceModel")
    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String DeviceModel) {
        this.deviceModel = DeviceModel;
    }

    @XmlElement(name = "DeviceFirmware")
    public String getDeviceFirmware() {
        return deviceFirmware;
    }

    public void setDeviceFirmware(String DeviceFirmware) {
        this.deviceFirmware = DeviceFirmware;
    }

    @XmlElement(name = "DeviceSerial")
    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String DeviceSerial) {
        this.deviceSerial = DeviceSerial;
    }

    /**
     * The element is RegistrationKey, without the reseller prefix that the Java name carries.
     */
    @XmlElement(name = "RegistrationKey")
    public String getResellerRegistrationKey() {
        return resellerRegistrationKey;
    }

    public void setResellerRegistrationKey(String ResellerRegistrationKey) {
        this.resellerRegistrationKey = ResellerRegistrationKey;
    }

    @XmlElement(name = "AppHostMachineID")
    public String getAppHostMachineID() {
        return appHostMachineID;
    }

    public void setAppHostMachineID(String AppHostMachineID) {
        this.appHostMachineID = AppHostMachineID;
    }

    @XmlElement(name = "IntegrationMethod")
    public String getIntegrationMethod() {
        return integrationMethod;
    }

    public void setIntegrationMethod(String IntegrationMethod) {
        this.integrationMethod = IntegrationMethod;
    }

    @XmlElement(name = "SoftwareVendor")
    public String getSoftwareVendor() {
        return softwareVendor;
    }

    public void setSoftwareVendor(String SoftwareVendor) {
        this.softwareVendor = SoftwareVendor;
    }

    @XmlElement(name = "CashBackAmount")
    public String getCashBackAmount() {
        return cashBackAmount;
    }

    public void setCashBackAmount(String CashBackAmount) {
        this.cashBackAmount = CashBackAmount;
    }

    /**
     * The field and accessors say shippingAmt, but the XML element is ShippingAmount.
     */
    @XmlElement(name = "ShippingAmount")
    public String getShippingAmt() {
        return shippingAmt;
    }

    public void setShippingAmt(String shippingAmt) {
        this.shippingAmt = shippingAmt;
    }

    /**
     * This element name is all lower case, unlike every other element in this class, so a request
     * document must spell it exactly this way to fill the field.
     */
    @XmlElement(name = "originatingtechnologysource")
    public String getoriginatingtechnologysource() {
        return originatingtechnologysource;
    }

    public void setoriginatingtechnologysource(String originatingtechnologysource) {
        this.originatingtechnologysource = originatingtechnologysource;
    }

    @XmlElement(name = "VoidReasonCode")
    public String getVoidReasonCode() {
        return voidReasonCode;
    }

    public void setVoidReasonCode(String voidReasonCode) {
        this.voidReasonCode = voidReasonCode;
    }

    /**
     * The Java name is invNum and the XML name is InvoiceNum; the getter and setter share the same
     * lower-case spelling after their prefixes.
     */
    @XmlElement(name = "InvoiceNum")
    public String getinvNum() {
        return invNum;
    }

    public void setinvNum(String invNum) {
        this.invNum = invNum;
    }

    @XmlElement(name = "PONum")
    public String getPONum() {
        return poNum;
    }

    public void setPONum(String PONum) {
        this.poNum = PONum;
    }

    @XmlElement(name = "TransIndustryType")
    public String getTransIndustryType() {
        return transIndustryType;
    }

    public void setTransIndustryType(String transIndustryType) {
        this.transIndustryType = transIndustryType;
    }

    @XmlElement(name = "TransactionType")
    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    @XmlElement(name = "TransCatCode")
    public String getTransCatCode() {
        return transCatCode;
    }

    public void setTransCatCode(String transCatCode) {
        this.transCatCode = transCatCode;
    }

    @XmlElement(name = "AcctType")
    public String getAcctType() {
        return acctType;
    }

    public void setAcctType(String acctType) {
        this.acctType = acctType;
    }

    @XmlElement(name = "Amount")
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    @XmlElement(name = "CurrencyCode")
    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Marshalled as a nested PaymentAccountNumber element whose inner layout comes from that
     * class's own JAXB mapping.
     */
    @XmlElement(name = "PaymentAccountNumber")
    public PaymentAccountNumber getPaymentAccountNumber() {
        return paymentAccountNumber;
    }

    public void setPaymentAccountNumber(PaymentAccountNumber paymentAccountNumber) {
        this.paymentAccountNumber = paymentAccountNumber;
    }

    @XmlElement(name = "ExpirationDate")
    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    @XmlElement(name = "SecurityCode")
    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    @XmlElement(name = "HolderType")
    public String getHolderType() {
        return holderType;
    }

    public void setHolderType(String holderType) {
        this.holderType = holderType;
    }

    @XmlElement(name = "MerchantCode")
    public Integer getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(Integer merchantCode) {
        this.merchantCode = merchantCode;
    }

    @XmlElement(name = "MerchantAccountCode")
    public Integer getMerchantAccountCode() {
        return merchantAccountCode;
    }

    public void setMerchantAccountCode(Integer merchantAccountCode) {
        this.merchantAccountCode = merchantAccountCode;
    }

    @XmlElement(name = "TrackData")
    public String getTrackData() {
        return trackData;
    }

    public void setTrackData(String trackData) {
        this.trackData = trackData;
    }

    @XmlElement(name = "TrackIdentifier")
    public String getTrackIdentifier() {
        return trackIdentifier;
    }

    public void setTrackIdentifier(String trackIdentifier) {
        this.trackIdentifier = trackIdentifier;
    }

    @XmlElement(name = "TrackIndicator")
    public String getTrackIndicator() {
        return trackIndicator;
    }

    public void setTrackIndicator(String trackIndicator) {
        this.trackIndicator = trackIndicator;
    }

    @XmlElement(name = "Track1")
    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    @XmlElement(name = "Track2")
    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    @XmlElement(name = "MSRKSN")
    public String getMsrKsn() {
        return msrKsn;
    }

    public void setMsrKsn(String msrKsn) {
        this.msrKsn = msrKsn;
    }

    @XmlElement(name = "SecureFormat")
    public String getSecureFormat() {
        return secureFormat;
    }

    public void setSecureFormat(String secureFormat) {
        this.secureFormat = secureFormat;
    }

    @XmlElement(name = "Track3")
    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    @XmlElement(name = "Token")
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @XmlElement(name = "ReferenceNumber")
    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    @XmlElement(name = "AccountHolderName")
    public String getAccountHolderName() {
        return accountHolderName;
    }

    public void setAccountHolderName(String accountHolderName) {
        this.accountHolderName = accountHolderName;
    }

    /**
     * Maps the stored flag onto true, false or null. Null leaves the PartialAuthorization element
     * out of the XML. The field itself is never changed, so equals and hashCode see the raw text
     * the setter received.
     */
    @XmlElement(name = "PartialAuthorization")
    public String getPartialAuthorization() {
        if (null == this.partialAuthorization) {
            return null;
        } else if ("false".equals(this.partialAuthorization.toLowerCase()) || "true".equals(this.partialAuthorization.toLowerCase())) {
            return this.partialAuthorization.toLowerCase();
        } else if ("T".equals(this.partialAuthorization.toUpperCase())) {
            return "true";
        } else if ("F".equals(this.partialAuthorization.toUpperCase())) {
            return "false";
        }
        // Default
        return "false";
    }

    public void setPartialAuthorization(String PartialAuthorization) {
        this.partialAuthorization = PartialAuthorization;
    }

    /**
     * Unlike the flag getters, this one writes back into the field. A null or "null" value in any
     * case is replaced by "" and stays replaced, so the element is always marshalled, possibly
     * empty, and later equals or hashCode calls see "" rather than null.
     */
    @XmlElement(name = "ServiceFee")
    public String getServiceFee() {
        if (null == this.serviceFee) {
            this.serviceFee = "";
        }

        // Runs after the null check, which is what makes toLowerCase safe here. For example,
        // "NULL" becomes "", while " null" with a leading space is kept as it is.
        if ("null".equals(this.serviceFee.toLowerCase())) {
            this.serviceFee = "";
        }
        return this.serviceFee;
    }

    public void setServiceFee(String serviceFee) {
        this.serviceFee = serviceFee;
    }

    /**
     * Same persistent rewrite as getServiceFee: a null or any-case "null" token is stored back as
     * "" before it is returned.
     */
    @XmlElement(name = "WalletToken")
    public String getWalletToken() {
        if (null == this.walletToken) {
            this.walletToken = "";
        }

        if ("null".equals(this.walletToken.toLowerCase())) {
            this.walletToken = "";
        }
        return this.walletToken;
    }

    public void setWalletToken(String walletToken) {
        this.walletToken = walletToken;
    }

    /**
     * Same rewrite again; once read, the wallet key field holds "" instead of null, which is
     * visible to equals and hashCode.
     */
    @XmlElement(name = "WalletKey")
    public String getWalletKey() {
        if (null == this.walletKey) {
            this.walletKey = "";
        }

        if ("null".equals(this.walletKey.toLowerCase())) {
            this.walletKey = "";
        }
        return this.walletKey;
    }

    public void setWalletKey(String walletKey) {
        this.walletKey = walletKey;
    }
    
    /**
     * Same rewrite; a Persist element is therefore always emitted, empty when nothing meaningful
     * was set.
     */
    @XmlElement(name = "Persist")
    public String getPersist() {
        if (null == this.persist) {
            this.persist = "";
        }

        if ("null".equals(this.persist.toLowerCase())) {
            this.persist = "";
        }
        return this.persist;
    }

    public void setPersist(String persist) {
        this.persist = persist;
    }

    /**
     * Same rewrite; the return reads the field after it has been replaced, so the caller receives
     * the cleaned value.
     */
    @XmlElement(name = "CustomerAccountCode")
    public String getCustomerAccountCode() {
        if (null == this.customerAccountCode) {
            this.customerAccountCode = "";
        }

        if ("null".equals(this.customerAccountCode.toLowerCase())) {
            this.customerAccountCode = "";
        }
        return customerAccountCode;
    }

    public void setCustomerAccountCode(String customerAccountCode) {
        this.customerAccountCode = customerAccountCode;
    }

    /**
     * Same rewrite as the other token getters; for example, setPurchaseToken("Null") followed by
     * this call leaves the field as "".
     */
    @XmlElement(name = "PurchaseToken")
    public String getPurchaseToken() {
        if (null == this.purchaseToken) {
            this.purchaseToken = "";
        }

        if ("null".equals(this.purchaseToken.toLowerCase())) {
            this.purchaseToken = "";
        }

        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    @XmlElement(name = "BankAccountNum")
    public String getBankAccountNum() {
        return bankAccountNum;
    }

    public void setBankAccountNum(String bankAccountNum) {
        this.bankAccountNum = bankAccountNum;
    }

    @XmlElement(name = "RoutingNum")
    public String getRoutingNum() {
        return routingNum;
    }

    public void setRoutingNum(String routingNum) {
        this.routingNum = routingNum;
    }

    @XmlElement(name = "CheckImageFront")
    public String getCheckImageFront() {
        return checkImageFront;
    }

    public void setCheckImageFront(String checkImageFront) {
        this.checkImageFront = checkImageFront;
    }

    @XmlElement(name = "CheckImageBack")
    public String getCheckImageBack() {
        return checkImageBack;
    }

    public void setCheckImageBack(String checkImageBack) {
        this.checkImageBack = checkImageBack;
    }

    @XmlElement(name = "MICR")
    public String getMICR() {
        return MICR;
    }

    public void setMICR(String MICR) {
        this.MICR = MICR;
    }

    @XmlElement(name = "PINCode")
    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    @XmlElement(name = "DUKPT")
    public String getDukpt() {
        return dukpt;
    }

    public void setDukpt(String dukpt) {
        this.dukpt = dukpt;
    }

    /**
     * The field is named shipToZip but the element is AccountZip. The street below is mapped to
     * AccountStreet in the same way, while the state keeps ShipToState.
     */
    @XmlElement(name = "AccountZip")
    public String getShipToZip() {
        return shipToZip;
    }

    public void setShipToZip(String shipToZip) {
        this.shipToZip = shipToZip;
    }

    @XmlElement(name = "ShipToState")
    public String getShipToState() {
        return shipToState;
    }

    public void setShipToState(String shipToState) {
        this.shipToState = shipToState;
    }

    /**
     * Bound to AccountStreet, not ShipToStreet.
     */
    @XmlElement(name = "AccountStreet")
    public String getShipToStreet() {
        return shipToStreet;
    }

    public void setShipToStreet(String shipToStreet) {
        this.shipToStreet = shipToStreet;
    }

    /**
     * The FeeAmount element is read from convenienceFee through this lower-case getter, and the
     * value is written by setFeeAmount below rather than by a setter named after the field.
     */
    @XmlElement(name = "FeeAmount")
    public Integer getconvenienceFee() {
        return convenienceFee;
    }

    public void setFeeAmount(Integer convenienceFee) {
        this.convenienceFee = convenienceFee;
    }

    @XmlElement(name = "TipAmount")
    public String getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    @XmlElement(name = "TaxRate")
    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    @XmlElement(name = "TaxAmount")
    public String getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

    @XmlElement(name = "NewPassword")
    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    @XmlElement(name = "ConfirmPassword")
    public String getConfirmPassword() {
        return confirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    @XmlElement(name = "EMVTags")
    public String getEmvTags() {
        return emvTags;
    }

    public void setEmvTags(String emvTags) {
        this.emvTags = emvTags;
    }

    /**
     * The three entry elements drop the emv prefix of the Java names and are sent as EntryMedium,
     * EntryMode and EntryPINMode.
     */
    @XmlElement(name = "EntryMedium")
    public String getEmvEntryMedium() {
        return emvEntryMedium;
    }

    public void setEmvEntryMedium(String emvEntryMedium) {
        this.emvEntryMedium = emvEntryMedium;
    }

    @XmlElement(name = "EntryMode")
    public String getEmvEntryMode() {
        return emvEntryMode;
    }

    public void setEmvEntryMode(String emvEntryMode) {
        this.emvEntryMode = emvEntryMode;
    }

    @XmlElement(name = "EntryPINMode")
    public String getEmvEntryPinMode() {
        return emvEntryPinMode;
    }

    public void setEmvEntryPinMode(String emvEntryPinMode) {
        this.emvEntryPinMode = emvEntryPinMode;
    }

    @XmlElement(name = "TerminalCapabilities")
    public String getEmvTerminalCapabilities() {
        return emvTerminalCapabilities;
    }

    public void setEmvTerminalCapabilities(String emvTerminalCapabilities) {
        this.emvTerminalCapabilities = emvTerminalCapabilities;
    }

    @XmlElement(name = "Cvm")
    public String getCvm() {
        return cvm;
    }

    public void setCvm(String cvm) {
        this.cvm = cvm;
    }

    @XmlElement(name = "HealthCareAmt")
    public String getHealthCareAmt() {
        return healthCareAmt;
    }

    public void setHealthCareAmt(String healthCareAmt) {
        this.healthCareAmt = healthCareAmt;
    }

    @XmlElement(name = "TransitAmt")
    public String getTransitAmt() {
        return transitAmt;
    }

    public void setTransitAmt(String transitAmt) {
        this.transitAmt = transitAmt;
    }

    @XmlElement(name = "PrescriptionAmt")
    public String getPrescriptionAmt() {
        return prescriptionAmt;
    }

    public void setPrescriptionAmt(String prescriptionAmt) {
        this.prescriptionAmt = prescriptionAmt;
    }

    @XmlElement(name = "VisionAmt")
    public String getVisionAmt() {
        return visionAmt;
    }

    public void setVisionAmt(String visionAmt) {
        this.visionAmt = visionAmt;
    }

    @XmlElement(name = "DentalAmt")
    public String getDentalAmt() {
        return dentalAmt;
    }

    public void setDentalAmt(String dentalAmt) {
        this.dentalAmt = dentalAmt;
    }

    @XmlElement(name = "ClinicAmt")
    public String getClinicAmt() {
        return clinicAmt;
    }

    public void setClinicAmt(String clinicAmt) {
        this.clinicAmt = clinicAmt;
    }

    @XmlElement(name = "IsQualifiedIIAS")
    public String getIsQualifiedIIAS() {
        return isQualifiedIIAS;
    }

    public void setIsQualifiedIIAS(String isQualifiedIIAS) {
        this.isQualifiedIIAS = isQualifiedIIAS;
    }

    @XmlElement(name = "RoomNumber")
    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    @XmlElement(name = "FolioNumber")
    public String getFolioNumber() {
        return folioNumber;
    }

    public void setFolioNumber(String folioNumber) {
        this.folioNumber = folioNumber;
    }

    @XmlElement(name = "RoomRateAmount")
    public String getRoomRateAmount() {
        return roomRateAmount;
    }

    public void setRoomRateAmount(String roomRateAmount) {
        this.roomRateAmount = roomRateAmount;
    }

    @XmlElement(name = "RoomTaxAmount")
    public String getRoomTaxAmount() {
        return roomTaxAmount;
    }

    public void setRoomTaxAmount(String roomTaxAmount) {
        this.roomTaxAmount = roomTaxAmount;
    }

    @XmlElement(name = "LodgingChargeType")
    public String getLodgingChargeType() {
        return lodgingChargeType;
    }

    public void setLodgingChargeType(String lodgingChargeType) {
        this.lodgingChargeType = lodgingChargeType;
    }

    @XmlElement(name = "CheckOutDate")
    public String getCheckOutDate() {
        return checkOutDate;
    }

    public void setCheckOutDate(String checkOutDate) {
        this.checkOutDate = checkOutDate;
    }

    @XmlElement(name = "StayDuration")
    public String getStayDuration() {
        return stayDuration;
    }

    public void setStayDuration(String stayDuration) {
        this.stayDuration = stayDuration;
    }

    @XmlElement(name = "DepartureAdjAmount")
    public String getDepartureAdjAmount() {
        return departureAdjAmount;
    }

    public void setDepartureAdjAmount(String departureAdjAmount) {
        this.departureAdjAmount = departureAdjAmount;
    }

    @XmlElement(name = "SpecialProgramType")
    public String getSpecialProgramType() {
        return specialProgramType;
    }

    public void setSpecialProgramType(String specialProgramType) {
        this.specialProgramType = specialProgramType;
    }

    /**
     * Sent exactly as given; nothing here checks it against the number of entries in the
     * lodgingItem list.
     */
    @XmlElement(name = "LodgingItemCount")
    public String getLodgingItemCount() {
        return lodgingItemCount;
    }

    public void setLodgingItemCount(String lodgingItemCount) {
        this.lodgingItemCount = lodgingItemCount;
    }

    @XmlElement(name = "CheckInDate")
    public String getCheckInDate() {
        return checkInDate;
    }

    public void setCheckInDate(String checkInDate) {
        this.checkInDate = checkInDate;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes items changes this request
     * directly.
     */
    @XmlElement(name = "LodgingItem")
    public List<PayloadRequestLodgingItem> getLodgingItem() {
        return lodgingItem;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show up
     * here.
     */
    public void setLodgingItem(List<PayloadRequestLodgingItem> lodgingItem) {
        this.lodgingItem = lodgingItem;
    }

    /**
     * Compares every non-static, non-transient field of both objects by reflection and relies on
     * each nested object's own equals. Because raw fields are compared, a request holding
     * partialAuthorization "T" differs from one holding "true", even though both marshal as true.
     * Likewise, a request whose getServiceFee was already called, turning null into "", differs
     * from an untouched copy.
     */
    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    /**
     * Hashes the same fields by reflection, so it agrees with equals. Calling a rewriting getter
     * such as getWalletKey on a request stored as a hash key can change its hash and hide it from
     * a HashMap lookup.
     */
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @XmlElement(name = "TerminalType")
    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    @XmlElement(name = "DecryptionLibrary")
    public String getDecryptionLibrary() {
        return decryptionLibrary;
    }

    public void setDecryptionLibrary(String decryptionLibrary) {
        this.decryptionLibrary = decryptionLibrary;
    }

    /**
     * Bound as TransactionMode, so the XML name and the Java name differ; a document that sends
     * TransactionCode does not fill this field.
     */
    @XmlElement(name="TransactionMode")
    public String getTransactionCode() {
        return transactionCode;
    }

    public void setTransactionCode(String transactionCode) {
        this.transactionCode = transactionCode;
    }

    /**
     * No XmlElement, so under NONE this property is neither marshalled nor unmarshalled; its value
     * is set and read only from Java.
     */
    public String getVoiceAuthCode() {
        return voiceAuthCode;
    }

    public void setVoiceAuthCode(String voiceAuthCode) {
        this.voiceAuthCode = voiceAuthCode;
    }

    /**
     * Same normalization as getPartialAuthorization: null stays null, true or false in any case is
     * lowered, T or F maps to true or false, and anything else is sent as false; the stored text
     * is left untouched.
     */
    @XmlElement(name = "ForceOnDuplicate")
    public String getForceOnDuplicate() {
        if (null == this.forceOnDuplicate) {
            return null;
        } else if ("false".equals(this.forceOnDuplicate.toLowerCase()) || "true".equals(this.forceOnDuplicate.toLowerCase())) {
            return this.forceOnDuplicate.toLowerCase();
        } else if ("T".equals(this.forceOnDuplicate.toUpperCase())) {
            return "true";
        } else if ("F".equals(this.forceOnDuplicate.toUpperCase())) {
            return "false";
        }
        // Default
        return "false";
    }

    /**
     * Stores the raw text; normalization happens only when the getter is read.
     */
    public void setForceOnDuplicate(String forceOnDuplicate) {
        this.forceOnDuplicate = forceOnDuplicate;
    }

    /**
     * Not annotated, so under NONE manual entry is left out of the XML in both directions.
     */
    public String getManualEntry() {
        return manualEntry;
    }

    public void setManualEntry(String manualEntry) {
        this.manualEntry = manualEntry;
    }
}
