/*
 * Holds one payment request as a JAXB-bound bean whose fields map to the child elements of a
 * PaymentRequest XML document. An instance can be filled by unmarshalling XML, by the long
 * all-arguments constructor, or one field at a time through setters. Every amount, flag and
 * identifier is kept as a String; getMcInt, getMacInt, setMcInt and setMacInt are the only integer
 * views, and they cover the two merchant codes. toString and getJsonRequest both read the same
 * fixed subset of fields, the first as name/value pairs passed to HttpConnectionUtil.getQuery and
 * the second as a map. Fields outside that subset, such as shippingAmt, the healthcare amounts,
 * the lodging data and extraData, appear in neither output and travel only through XML binding or
 * their own getters.
 */
package com.pelreria.paylink.service.dto;

import com.pelreria.paylink.payment.service.PayloadRequestLodgingItem;
import com.pelreria.paylink.service.dto.ext.NameValuePair;
import com.pelreria.paylink.service.util.HttpConnectionUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "PaymentRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class TransactionRequestDTO  implements Serializable {
	
	/**
	 * Serializable covers whatever the fields hold, so Java serialization of an instance with a
	 * non-null extraData or lodgingItem works only if those objects' classes are serializable as
	 * well; the static LOG is never written.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The XML element is OrigRefNum, while the field, its getter and the toString/getJsonRequest
	 * key all say pnRefNum, and the constructor takes the value as origRefNum.
	 */
	@XmlElement(name = "OrigRefNum")
    private String pnRefNum;
    @XmlElement(name = "InvNum")
    private String invNum;
    @XmlElement(name = "MerchantCode")
    private String merchantCode;
    @XmlElement(name = "MerchantAccountCode")
    private String merchantAccountCode;
    @XmlElement(name = "Amount")
    private String amount;
    @XmlElement(name = "PONum")
    private String poNum;
    /**
     * Not assigned by the all-arguments constructor; it is filled through setHeadless or XML
     * binding and is absent from toString and getJsonRequest.
     */
    @XmlElement(name = "Headless")
    private String headless;
    @XmlElement(name = "isFileDrop")
    private String isFileDrop;
    @XmlElement(name = "ClerkID")
    private String clerkId;
    @XmlElement(name = "TenderType")
    private String tenderType;
    @XmlElement(name = "TransType")
    private String transType;
    @XmlElement(name = "TransIndustryType")
    private String transIndustryType;
    /**
     * Like headless, the constructor leaves this null and neither string/map output includes it.
     */
    @XmlElement(name = "Originatingtechnologysource")   
    private String originatingtechnologysource;
    /**
     * Both Username and User are listed as element names for this one field, so input may carry
     * the user name under either tag.
     */
    @XmlElements({ @XmlElement(name = "Username"), @XmlElement(name = "User") })
    private String  username;
    @XmlElement(name = "Password")
    private String  password;
    @XmlElement(name = "MerchantKey")
    private String  merchantKey;
    @XmlElement(name = "TipAmt")
    private String tipAmt;
    @XmlElement(name = "TaxAmt")
    private String taxAmt;
    /**
     * Set by the constructor and bound to XML, but left out of toString and getJsonRequest, as is
     * convenienceFee below.
     */
    @XmlElement(name = "ShippingAmt")
    private String shippingAmt;
    @XmlElement(name = "ConvenienceFee")
    private String convenienceFee;
    @XmlElement(name = "Misc1Amt")
    private String misc1Amt;
    @XmlElement(name = "Misc2Amt")
    private String misc2Amt;
    @XmlElement(name = "Misc3Amt")
    private String misc3Amt;
    @XmlElement(name = "CustomFields")
    private String customFields;
    @XmlElement(name = "RegisterID")
    private String registerId;
    @XmlElement(name = "ServerID")
    private String serverId;
    @XmlElement(name = "AccountNum")
    private String accountNum;
    /**
     * The "0.00" initializer holds for the no-argument constructor that JAXB uses, so an XML
     * request without CashBackAmt keeps it. The all-arguments constructor overwrites it with
     * whatever is passed, null included.
     */
    @XmlElement(name = "CashBackAmt")
    private String cashBackAmt ="0.00";
    @XmlElement(name = "SurChargeAmt")
    private String surchargeAmt;
    @XmlElement(name = "Street")
    private String street;
    @XmlElement(name = "City")
    private String city;
    @XmlElement(name = "State")
    private String state;
    @XmlElement(name = "Zip")
    private String zip;
    @XmlElement(name = "Country")
    private String country;
    @XmlElement(name = "Phone")
    private String phone;
    @XmlElement(name = "Email")
    private String email;
    /**
     * Excluded from XML. This raw String leaves the object only as the extData key of toString and
     * getJsonRequest, while the structured extraData field further down is what JAXB writes as the
     * ExtData element.
     */
    @XmlTransient
    private String extData;
    @XmlElement(name = "AuthCode")
    private String authCode;
    @XmlElement(name = "AutoSubmit")
    private String autoSubmit;
    @XmlElement(name = "CustomerName")
    private String customerName;
    /**
     * Neither assigned by the constructor nor included in toString or getJsonRequest.
     */
    @XmlElement(name = "AuthToken")
    private String authToken;
    /**
     * Has no getter or setter in this class; JAXB fills and reads it directly through field
     * access.
     */
    @XmlElement(name = "TransCode")
    private String transCode;
    @XmlElement(name = "Token")
    private String token;
    @XmlElement(name = "ExpirationDate")
    private String expirationDate;
    @XmlElement(name = "ExtendedSummary")
    private String extendedSummary;
    @XmlElement(name = "DLLMode")
    private String dllMode;
    /**
     * Follows the same rule as cashBackAmt: "false" survives only when the no-argument constructor
     * is used and nothing sets Partial.
     */
    @XmlElement(name = "Partial")
    private String partial = "false";
    @XmlElement(name = "ServiceFee")
    private String serviceFee;
    /**
     * Assigned from the last constructor argument and bound to XML, but not part of toString or
     * getJsonRequest.
     */
    @XmlElement(name = "ForceOnDuplicate")
    private String forceOnDuplicate;
    /**
     * This field and the four after it start with a capital letter, so their setters assign them
     * without this. because the lower-case parameter names are different identifiers.
     */
    @XmlElement(name = "WalletToken")
    private String WalletToken;
    @XmlElement(name = "WalletKey")
    private String WalletKey;
    @XmlElement(name = "Persist")
    private String Persist;
    @XmlElement(name = "CustomerAccountCode")
    private String CustomerAccountCode;
    @XmlElement(name = "PurchaseToken")
    private String PurchaseToken;
    @XmlElement(name = "Track1")
    private String track1;
    @XmlElement(name = "Track2")
    private String track2;

    // Healthcare Details
    @XmlElement(name = "HealthCareAmt")
    private String healthCareAmt;
    @XmlElement(name = "TransitAmt")
    private String transitAmt;
    @XmlElement(name = "PrescriptionAmt")
    private String prescriptionAmt;
    @XmlElement(name = "VisionAmt")
    private String visionAmt;
    @XmlElement(name = "DentalAmt")
    private String dentalAmt;
    @XmlElement(name = "ClinicAmt")
    private String clinicAmt;
    @XmlElement(name = "IsQualifiedIIAS")
    private String isQualifiedIIAS;

    // Extended Data
    @XmlElement(name = "ExtData")
    private ExtData extraData;


    /**
     * The lodging fields from here through checkInDate are set by the constructor and bound to
     * XML, but appear in neither toString nor getJsonRequest.
     */
    @XmlElement(name = "RoomNumber")
    private String roomNumber;
    @XmlElement(name = "FolioNumber")
    private String folioNumber;
    @XmlElement(name = "RoomRateAmount")
    private String roomRateAmount;
    @XmlElement(name = "RoomTaxAmount")
    private String roomTaxAmount;
    @XmlElement(name = "LodgingChargeType")
    private String lodgingChargeType;
    @XmlElement(name = "CheckOutDate")
    private String checkOutDate;
    @XmlElement(name = "StayDuration")
    private String stayDuration;

    @XmlElement(name = "DepartureAdjAmount")
    private String departureAdjAmount;
    @XmlElement(name = "SpecialProgramType")
    private String specialProgramType;
    @XmlElement(name = "LodgingItemCount")
    private String lodgingItemCount;
    @XmlElement(name = "CheckInDate")
    private String checkInDate;
    /**
     * A List bound under one element name makes JAXB write one LodgingItem element per entry and
     * gather repeated LodgingItem elements back into the list. A null or empty list writes none.
     * The constructor does not set it; it is reached through getLodgingItemCode and
     * setLodgingItemCode.
     */
    @XmlElement (name = "LodgingItem")
    private List<PayloadRequestLodgingItem> lodgingItem;

    /**
     * Carries no annotation, yet under FIELD access JAXB still binds it as an element named
     * lodgingItemRest. Nothing in this class derives it from lodgingItem or lodgingItemCount.
     */
    private String lodgingItemRest;

    @XmlElement(name = "SoftwareVendor")
    private String softwareVendor;

    @XmlElement(name = "ManualEntry")
    private String manualEntry;

    /**
     * The capitalised field name matches the setter's parameter name, which is why that setter
     * needs this.
     */
    @XmlElement(name = "IntegrationMethod")
    private String IntegrationMethod;

    
    public String getSoftwareVendor() {
		return softwareVendor;
	}

	public void setSoftwareVendor(String softwareVendor) {
		this.softwareVendor = softwareVendor;
	}
	
	public String getIntegrationMethod() {
		return IntegrationMethod;
	}

	/**
	 * The parameter shares the field's name, so this. is required; without it the assignment would
	 * copy the parameter onto itself and leave the field unchanged.
	 */
	public void setIntegrationMethod(String IntegrationMethod) {
		this.IntegrationMethod = IntegrationMethod;
	}

    private static final Logger LOG = LoggerFactory.getLogger(TransactionRequestDTO.class);

    public TransactionRequestDTO() {
    }

    /**
     * Copies each argument into its field by position. Many neighbouring parameters are all
     * String, so swapping two arguments at a call site compiles and silently stores each value
     * under the other name. Some parameter names differ from their fields (origRefNum to pnRefNum,
     * expDate to expirationDate, registerID to registerId), and the order does not follow the
     * field declarations. headless, originatingtechnologysource, authToken, transCode, lodgingItem
     * and lodgingItemRest are left null.
     */
    public TransactionRequestDTO(String username, String password,String merchantKey , String origRefNum, String invNum,
            String amount, String tipAmt, String taxAmt, String shippingAmt, String convenienceFee,
            String misc1Amt, String misc2Amt, String misc3Amt, String customFields, String tenderType,
            String transType, String transIndustryType, String poNum, String registerID, String clerkID,
            String serverID, String accountNum, String cashBackAmt, String surChargeAmt, String street,
            String city, String state, String zip, String country, String phone, String email, String extData,
            String authCode, String autoSubmit, String customerName, String extendedSummary, String token,
            String expDate, String track1, String track2,
            String healthCareAmt, String transitAmt, String prescriptionAmt, String visionAmt, String dentalAmt, String clinicAmt,
            String isQualifiedIIAS, ExtData extraData,
            String roomNumber, String folioNumber, String roomRateAmount, String roomTaxAmount, String lodgingChargeType, String checkOutDate, String stayDuration, String departureAdjAmount, String specialProgramType, String lodgingItemCount, String checkInDate,
            String dllMode, String partial,String merchantCode,String merchantAccountCode ,String isFileDrop ,String serviceFee,String walletToken,String walletKey,String persist,String customerAccountCode,String purchaseToken,String softwareVendor,String integrationMethod,String manualEntry,String forceOnDuplicate) {
        super();
        this.username = username;
        this.password = password;
        this.merchantKey = merchantKey;
        this.pnRefNum = origRefNum;
        this.invNum = invNum;
        this.amount = amount;
        this.tipAmt = tipAmt;
        this.taxAmt = taxAmt;
        this.shippingAmt = shippingAmt;
        this.convenienceFee = convenienceFee;
        this.misc1Amt = misc1Amt;
        this.misc2Amt = misc2Amt;
        this.misc3Amt = misc3Amt;
        this.customFields = customFields;
        this.tenderType = tenderType;
        this.transType = transType;
        this.transIndustryType = transIndustryType;
        this.poNum = poNum;
        this.registerId = registerID;
        this.clerkId = clerkID;
        this.serverId = serverID;
        this.accountNum = accountNum;
        // Field initializers run before this body, so the "0.00" default is replaced here; passing
        // null leaves cashBackAmt null rather than defaulted. partial below is replaced the same
        // way, losing its "false".
        this.cashBackAmt = cashBackAmt;
        this.surchargeAmt = surChargeAmt;
        this.street = street;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.country = country;
        this.phone = phone;
        this.email = email;
        // The String extData and the ExtData extraData are separate arguments and separate fields:
        // the first feeds toString and getJsonRequest, the second feeds XML.
        this.extData = extData;
        this.authCode = authCode;
        this.autoSubmit = autoSubmit;
        this.customerName = customerName;
        this.extendedSummary = extendedSummary;
        this.token = token;
        this.expirationDate = expDate;
        this.track1 = track1;
        this.track2 = track2;

        // Healthcare Details
        this.healthCareAmt = healthCareAmt;
        this.transitAmt = transitAmt;
        this.prescriptionAmt = prescriptionAmt;
        this.visionAmt = visionAmt;
        this.dentalAmt = dentalAmt;
        this.clinicAmt = clinicAmt;

        this.isQualifiedIIAS = isQualifiedIIAS;

        // Extended Data
        this.extraData = extraData;
        this.roomNumber =roomNumber;
        this.folioNumber=folioNumber;
        this.roomRateAmount=roomRateAmount;
        this.roomTaxAmount=roomTaxAmount;
        this.lodgingChargeType=lodgingChargeType;
        this.checkOutDate=checkOutDate;
        this.stayDuration=stayDuration;
        this.departureAdjAmount=departureAdjAmount;
        this.specialProgramType=specialProgramType;
        this.lodgingItemCount=lodgingItemCount;
        this.checkInDate=checkInDate;
        this.dllMode=dllMode;
        this.partial=partial;
        
        this.merchantAccountCode = merchantAccountCode;
        this.merchantCode = merchantCode;
        this.isFileDrop = isFileDrop;

        this.serviceFee = serviceFee;

        this.WalletToken = walletToken;
        this.WalletKey = walletKey;
        this.Persist = persist;
        this.CustomerAccountCode = customerAccountCode;
        this.PurchaseToken = purchaseToken;
        this.softwareVendor = softwareVendor;
        this.IntegrationMethod = integrationMethod;

        this.manualEntry = manualEntry;
        this.forceOnDuplicate = forceOnDuplicate;

    }
    
    
	public String getOriginatingtechnologysource() {
		return originatingtechnologysource;
	}

	public void setOriginatingtechnologysource(String originatingtechnologysource) {
		this.originatingtechnologysource = originatingtechnologysource;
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

    public String getMerchantKey() {
        return merchantKey;
    }

    public void setMerchantKey(String merchantKey) {
        this.merchantKey = merchantKey;
    }

    public String getPnRefNum() {
        return pnRefNum;
    }

    public void setPnRefNum(String origRefNum) {
        this.pnRefNum = origRefNum;
    }

    public String getInvNum() {
        return invNum;
    }

    public void setInvNum(String invNum) {
        this.invNum = invNum;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTipAmt() {
        return tipAmt;
    }

    public void setTipAmt(String tipAmt) {
        this.tipAmt = tipAmt;
    }

    public String getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(String taxAmt) {
        this.taxAmt = taxAmt;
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

    public String getMisc1Amt() {
        return misc1Amt;
    }

    public void setMisc1Amt(String misc1Amt) {
        this.misc1Amt = misc1Amt;
    }

    public String getMisc2Amt() {
        return misc2Amt;
    }

    public void setMisc2Amt(String misc2Amt) {
        this.misc2Amt = misc2Amt;
    }

    public String getMisc3Amt() {
        return misc3Amt;
    }

    public void setMisc3Amt(String misc3Amt) {
        this.misc3Amt = misc3Amt;
    }

    public String getCustomFields() {
        return customFields;
    }

    public void setCustomFields(String customFields) {
        this.customFields = customFields;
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

    public String getTransIndustryType() {
        return transIndustryType;
    }

    public void setTransIndustryType(String transIndustryType) {
        this.transIndustryType = transIndustryType;
    }

    public String getPoNum() {
        return poNum;
    }

    public void setPoNum(String poNum) {
        this.poNum = poNum;
    }

    public String getRegisterId() {
        return registerId;
    }

    public void setRegisterId(String registerID) {
        this.registerId = registerID;
    }

    public String getClerkId() {
        return clerkId;
    }

    public void setClerkId(String clerkID) {
        this.clerkId = clerkID;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverID) {
        this.serverId = serverID;
    }

    public String getAccountNum() {
        return accountNum;
    }

    public void setAccountNum(String accountNum) {
        this.accountNum = accountNum;
    }

    public String getCashBackAmt() {
        return cashBackAmt;
    }

    public void setCashBackAmt(String cashBackAmt) {
        this.cashBackAmt = cashBackAmt;
    }

    public String getSurchargeAmt() {
        return surchargeAmt;
    }

    public void setSurchargeAmt(String surchargeAmt) {
        this.surchargeAmt = surchargeAmt;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the transient String, not the ExtData object; getExtraData returns the value JAXB
     * writes as ExtData.
     */
    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getAutoSubmit() {
        return autoSubmit;
    }

    public void setAutoSubmit(String autoSubmit) {
        this.autoSubmit = autoSubmit;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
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

    public void setExpirationDate(String expDate) {
        this.expirationDate = expDate;
    }

    public String getExtendedSummary() {
        return extendedSummary;
    }

    public void setExtendedSummary(String extendedSummary) {
        this.extendedSummary = extendedSummary;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getHealthCareAmt() {
        return healthCareAmt;
    }

    public void setHealthCareAmt(String healthCareAmt) {
        this.healthCareAmt = healthCareAmt;
    }

    public String getTransitAmt() {
        return transitAmt;
    }

    public void setTransitAmt(String transitAmt) { this.transitAmt = transitAmt; }

    public String getPrescriptionAmt() {
        return prescriptionAmt;
    }

    public void setPrescriptionAmt(String prescriptionAmt) {
        this.prescriptionAmt = prescriptionAmt;
    }

    public String getVisionAmt() {
        return visionAmt;
    }

    public void setVisionAmt(String visionAmt) {
        this.visionAmt = visionAmt;
    }

    public String getDentalAmt() {
        return dentalAmt;
    }

    public void setDentalAmt(String dentalAmt) {
        this.dentalAmt = dentalAmt;
    }

    public String getClinicAmt() {
        return clinicAmt;
    }

    public void setClinicAmt(String clinicAmt) {
        this.clinicAmt = clinicAmt;
    }

    public String getIsQualifiedIIAS() {
        return isQualifiedIIAS;
    }

    public void setIsQualifiedIIAS(String isQualifiedIIAS) {
        this.isQualifiedIIAS = isQualifiedIIAS;
    }


    public ExtData getExtraData() {
        return extraData;
    }

    public void setExtraData(ExtData extraData) {
        this.extraData = extraData;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public String getFolioNumber() {
        return folioNumber;
    }

    public void setFolioNumber(String folioNumber) {
        this.folioNumber = folioNumber;
    }

    public String getRoomRateAmount() {
        return roomRateAmount;
    }

    public void setRoomRateAmount(String roomRateAmount) {
        this.roomRateAmount = roomRateAmount;
    }

    public String getRoomTaxAmount() {
        return roomTaxAmount;
    }

    public void setRoomTaxAmount(String roomTaxAmount) {
        this.roomTaxAmount = roomTaxAmount;
    }

    public String getLodgingChargeType() {
        return lodgingChargeType;
    }

    public void setLodgingChargeType(String lodgingChargeType) {
        this.lodgingChargeType = lodgingChargeType;
    }

    public String getCheckOutDate() {
        return checkOutDate;
    }

    public void setCheckOutDate(String checkOutDate) {
        this.checkOutDate = checkOutDate;
    }

    public String getStayDuration() {
        return stayDuration;
    }

    public void setStayDuration(String stayDuration) {
        this.stayDuration = stayDuration;
    }

    public String getDepartureAdjAmount() {
        return departureAdjAmount;
    }

    public void setDepartureAdjAmount(String departureAdjAmount) {
        this.departureAdjAmount = departureAdjAmount;
    }

    public String getSpecialProgramType() {
        return specialProgramType;
    }

    public void setSpecialProgramType(String specialProgramType) {
        this.specialProgramType = specialProgramType;
    }

    public String getLodgingItemCount() {
        return lodgingItemCount;
    }

    public void setLodgingItemCount(String lodgingItemCount) {
        this.lodgingItemCount = lodgingItemCount;
    }

    public String getCheckInDate() {
        return checkInDate;
    }

    public void setCheckInDate(String checkInDate) {
        this.checkInDate = checkInDate;
    }


    /**
     * Despite the Code suffix, this returns the lodgingItem list reference itself, or null if none
     * was set, so a caller that adds to the returned list changes this request's content.
     */
    public List<PayloadRequestLodgingItem> getLodgingItemCode() {
        return lodgingItem;
    }

    public void setLodgingItemCode(List<PayloadRequestLodgingItem> lodgingItem) {
        this.lodgingItem = lodgingItem;
    }


    public String getLodgingItemRest() {
        return lodgingItemRest;
    }

    public void setLodgingItemRest(String lodgingItemRest) {
        this.lodgingItemRest = lodgingItemRest;
    }

    public String getDllMode() {
        return dllMode;
    }

    public void setDllMode(String dllMode) {
        this.dllMode = dllMode;
    }

    public String getPartial() {
        return partial;
    }

    public void setPartial(String partial) {
        this.partial = partial;
    }

    public String getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(String serviceFee) {
        this.serviceFee = serviceFee;
    }

    public String getWalletToken() {
        return WalletToken;
    }

    public void setWalletToken(String walletToken) {
        WalletToken = walletToken;
    }

    public String getWalletKey() {
        return WalletKey;
    }

    public void setWalletKey(String walletKey) {
        WalletKey = walletKey;
    }

    public String getPersist() {
        return Persist;
    }

    public void setPersist(String persist) {
        Persist = persist;
    }

    public String getCustomerAccountCode() {
        return CustomerAccountCode;
    }

    public void setCustomerAccountCode(String customerAccountCode) {
        CustomerAccountCode = customerAccountCode;
    }

    public String getPurchaseToken() {
        return PurchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        PurchaseToken = purchaseToken;
    }
    /**
     * Builds the pairs in a fixed order and returns the String made by
     * HttpConnectionUtil.getQuery. Keys are Java field names, so the original reference goes out
     * as pnRefNum, not OrigRefNum. If getQuery throws UnsupportedEncodingException, the catch
     * discards it and the method returns the empty string it started with. Because this is
     * toString, string concatenation of the object also produces this text.
     */
    @Override
    public String toString() {
        String jsonRequest = "";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("username", username));
        params.add(new NameValuePair("password", password));
        params.add(new NameValuePair("merchantKey", merchantKey));
        params.add(new NameValuePair("pnRefNum", pnRefNum));
        params.add(new NameValuePair("invNum", invNum));
        // Appending "" turns a null amount into the four-character text "null", whereas fields
        // added without it, such as customFields, stay null. The same split applies to tipAmt,
        // taxAmt, the three misc amounts, tenderType and transType.
        params.add(new NameValuePair("amount", amount + ""));
        params.add(new NameValuePair("tipAmt", tipAmt + ""));
        params.add(new NameValuePair("taxAmt", taxAmt + ""));
        params.add(new NameValuePair("misc1Amt", misc1Amt + ""));
        params.add(new NameValuePair("misc2Amt", misc2Amt + ""));
        params.add(new NameValuePair("misc3Amt", misc3Amt + ""));
        params.add(new NameValuePair("customFields", customFields));
        params.add(new NameValuePair("tenderType", tenderType + ""));
        params.add(new NameValuePair("transType", transType + ""));
        params.add(new NameValuePair("transIndustryType", transIndustryType));
        params.add(new NameValuePair("poNum", poNum));
        params.add(new NameValuePair("registerId", registerId));
        params.add(new NameValuePair("clerkId", clerkId));
        params.add(new NameValuePair("serverId", serverId));
        params.add(new NameValuePair("accountNum", accountNum));
        params.add(new NameValuePair("cashBackAmt", cashBackAmt));
        params.add(new NameValuePair("surchargeAmt", surchargeAmt));
        params.add(new NameValuePair("street", street));
        params.add(new NameValuePair("city", city));
        params.add(new NameValuePair("state", state));
        params.add(new NameValuePair("zip", zip));
        params.add(new NameValuePair("country", country));
        params.add(new NameValuePair("phone", phone));
        params.add(new NameValuePair("email", email));
        params.add(new NameValuePair("extData", extData));
          params.add(new NameValuePair("authCode", authCode));
        params.add(new NameValuePair("autoSubmit", autoSubmit));
        params.add(new NameValuePair("customerName", customerName));
        params.add(new NameValuePair("token", token));
        params.add(new NameValuePair("expirationDate", expirationDate));
        params.add(new NameValuePair("track1", track1));
        params.add(new NameValuePair("track2", track2));

        try {
            // The list order built above is the order handed to getQuery.
            jsonRequest = HttpConnectionUtil.getQuery(params);
        } catch (UnsupportedEncodingException e) {
        }

        return jsonRequest;

    }

    /**
     * Puts the same keys as toString into a new HashMap on each call, so iteration order is not
     * insertion order and differs from toString's fixed order. Each key appears once, and a null
     * field is stored as a null entry rather than left out. Because the map is new and the values
     * are Strings, changing it does not touch this request.
     */
    public Map<String, String> getJsonRequest() {
    
    	Map<String, String> variables = new  HashMap<String, String>();
    	variables.put("username", username);
    	variables.put("password", password);
    	variables.put("merchantKey", merchantKey);
    	variables.put("pnRefNum", pnRefNum);
    	variables.put("invNum", invNum);
    	// Same null handling as toString: a null amount is stored as the string "null", while keys
    	// put without + "" keep a real null.
    	variables.put("amount", amount + "") ;
    	variables.put("tipAmt",  tipAmt + "");
    	variables.put("taxAmt", taxAmt + "");
    	variables.put("misc1Amt", misc1Amt + "");
    	variables.put("misc2Amt", misc2Amt + "");
    	variables.put("misc3Amt", misc3Amt + "");
    	variables.put("customFields", customFields);
    	variables.put("tenderType", tenderType + "");
    	variables.put("transType", transType + "");
    	variables.put("transIndustryType", transIndustryType);
    	variables.put("poNum", poNum);
    	variables.put("registerId", registerId);
    	variables.put("clerkId", clerkId);
    	variables.put("serverId", serverId);
    	variables.put("accountNum", accountNum);
    	variables.put("cashBackAmt", cashBackAmt);
    	variables.put("surchargeAmt", surchargeAmt);
    	variables.put("street", street);
    	variables.put("city", city);
    	variables.put("state", state);
    	variables.put("zip", zip);
    	variables.put("country", country);
    	variables.put("phone", phone);
    	variables.put("email", email);
    	variables.put("extData", extData);
    	variables.put("authCode", authCode);
    	variables.put("autoSubmit", autoSubmit);
    	variables.put("customerName", customerName);
    	variables.put("token", token);
    	variables.put("expirationDate", expirationDate);
    	variables.put("track1", track1);
    	variables.put("track2", track2);

        return variables;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    /**
     * Parses merchantCode as a base-10 int: "0042" gives 42. A null, empty, space-padded,
     * non-numeric or out-of-range value (for example "2147483648") makes parseInt throw
     * NumberFormatException, and the catch turns that into a null return instead of an error.
     */
    public Integer getMcInt() {
        try {
                return Integer.parseInt(merchantCode);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Stores the decimal text of the Integer, so 42 becomes "42". A null argument throws
     * NullPointerException on toString, and the catch then sets merchantCode to null. A round trip
     * through getMcInt and setMcInt drops leading zeros: "0042" comes back as "42".
     */
    public void setMcInt(Integer in) {
        try {
                merchantCode = in.toString();
        } catch (Exception ex) {
            merchantCode = null;
        }
    }

    public String getMerchantAccountCode() {
        return merchantAccountCode;
    }

    public void setMerchantAccountCode(String merchantAccountCode) {
        this.merchantAccountCode = merchantAccountCode;
    }

    /**
     * Same parsing as getMcInt, applied to merchantAccountCode: any value parseInt rejects gives
     * null.
     */
    public Integer getMacInt() {
        try {
                return Integer.parseInt(merchantAccountCode);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Mirrors setMcInt for merchantAccountCode: a null argument clears the field, and any other
     * Integer is stored as its decimal text.
     */
    public void setMacInt(Integer in) {
        try {
                merchantAccountCode = in.toString();
        } catch (Exception ex) {
            merchantAccountCode = null;
        }
    }

    public String getIsFileDrop() {
        return isFileDrop;
    }

    public void setIsFileDrop(String isFileDrop) {
        this.isFileDrop = isFileDrop;
    }

    public String getHeadless() {
        return headless;
    }

    public void setHeadless(String headless) {
        this.headless = headless;
    }

    public String getManualEntry() {
        return manualEntry;
    }

    public void setManualEntry(String manualEntry) {
        this.manualEntry = manualEntry;
    }

    public String getForceOnDuplicate() {
        return forceOnDuplicate;
    }

    public void setForceOnDuplicate(String forceOnDuplicate) {
        this.forceOnDuplicate = forceOnDuplicate;
    }
	
}
