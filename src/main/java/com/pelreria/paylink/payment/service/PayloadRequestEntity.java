/*
 * Holds the values of one payment request as a mutable bean: callers fill it through setters and
 * read it back through getters, with no validation and no rules linking one field to another.
 * Nearly every value is stored as a String, so amounts, dates, flags and codes keep whatever text
 * the caller supplied. The two merchant codes are Integer, and the secure format is an
 * MSRSecureFormat. The only getter that changes state is getCashBackAmt, which rewrites a null or
 * "0" cash-back value to the empty string when it is read. Several accessor names depart from
 * camel case, which changes the property names that JavaBeans introspection derives from them.
 */
package com.pelreria.paylink.payment.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No constructor is declared, so the implicit one leaves every field null. Each getter except
 * getCashBackAmt returns null for a value that was never set, so callers must treat null and empty
 * text as different cases.
 */
public class PayloadRequestEntity {

	private String username;
	private String password;
	/**
	 * The two merchant codes are the only Integer fields. As wrappers they stay null until set, so
	 * a caller that unboxes them to int before setting them gets a NullPointerException.
	 */
	private Integer merchantCode;
	private Integer merchantAccountCode;
	/**
	 * Transaction and tender types are free text: nothing here restricts them to a set of codes,
	 * so any value, including an empty string, is stored as given.
	 */
	private String tenderType;
	private String transType;
	private String invNum;
	private String partial;
	private String serviceFee;
	private String walletToken;
	private String walletKey;
	private String persist;
	private String customerAccountCode;

	/**
	 * purchaseToken, poNum and clerkId are optional text with no default; each reads back as null
	 * until its setter is called.
	 */
	private String purchaseToken;
	private String poNum;

	private String clerkId;

	/**
	 * Reference, token and card fields are held exactly as set, with no trimming, masking or
	 * format check, so values such as the expiry date and card number keep the caller's layout.
	 */
	private String transactionId;
	private String token;
	private String pnRefNum;
	private String cardNum;
	private String expDate;
	private String cvNum;
	private String magData;
	private String nameOnCard;
	/**
	 * The main amount is text rather than a number, so '10', '10.00' and '' are all kept
	 * unchanged, and any parsing or rounding happens outside this class.
	 */
	private String amount;
	private String zipCode;
	private String street;

	/**
	 * secureFormat is the only field whose type is neither String nor Integer. Its getter returns
	 * the same object the setter received, so later changes to that object show through this
	 * entity.
	 */
	private MSRSecureFormat secureFormat;
	private String securityInfo;
	private String track1;
	private String track2;
	private String track3;

	/**
	 * pin and pinKey are set and read independently; nothing here requires one when the other is
	 * present.
	 */
	private String pin;
	private String pinKey;

	private String registerNum;
	private String sureChargeAmt;
	/**
	 * cashBackAmt is the only field whose getter rewrites it, so a value set here may read back
	 * differently, as traced at getCashBackAmt.
	 */
	private String cashBackAmt;

	/**
	 * Check fields are independent strings. The images and the account and transit numbers are
	 * stored whole, so no length or encoding limit applies at this level.
	 */
	private String checkNum;
	private String transitNum;
	private String accountNum;
	private String checkImageFront;
	private String checkImageBack;
	private String MICR;
	private String nameOnCheck;
	private String driverLicence;
	private String socialSecurity;
	private String dateOfBirth;
	/**
	 * Personal and contact fields are stored as entered; no check links stateCode, city or zipCode
	 * to each other.
	 */
	private String phoneNumber;
	private String checkType;
	private String checkAccountType;
	private String email;
	private String city;
	private String stateCode;
	private String transIndustryType;
	private String transCatCode;
	private String accType;

	private String holderType;
	private String trackData;
	private String trackIdentifier;
	private String trackIndicator;

	/**
	 * Tax, tip, shipping and fee amounts and the tax rate are text, like amount. No relation
	 * between them and amount is computed or enforced here.
	 */
	private String taxAmount;
	private String tipAmount;
	private String shippingAmt;
	private String convenienceFee;
	private String entryMode;
	private String taxRate;
	/**
	 * newPassword and confirmPassword are stored separately and never compared in this class, so a
	 * mismatch is caught only if a caller checks for it.
	 */
	private String newPassword;

	private String confirmPassword;
	private String p2pe;
	private String msrKSN;

	/**
	 * The emv fields are opaque strings. emvTags is a single String, so any list of tags must
	 * already be packed into one value by the caller.
	 */
	private String emvTags;
	private String emvEntryMedium;
	private String emvEntryMode;
	private String emvEntryPinMode;
	private String emvTerminalCapabilities;
	private String cvm;

	// Industry type amounts
	private String healthCareAmt;
	private String transitAmt;
	private String prescriptionAmt;
	private String visionAmt;
	private String dentalAmt;
	private String clinicAmt;
	/**
	 * isQualifiedIIAS is a String, not a Boolean, so values such as 'true', 'Y' or '' are all
	 * accepted and the caller decides how to read them.
	 */
	private String isQualifiedIIAS;

	// Lodging items
	private String roomNumber;
	private String folioNumber;
	private String roomRateAmount;
	private String roomTaxAmount;
	private String lodgingChargeType;
	private String checkOutDate;
	/**
	 * Dates and durations in the lodging group are text, so checkOutDate is never compared with
	 * checkInDate and stayDuration is not computed from them.
	 */
	private String stayDuration;
	private String departureAdjAmount;
	private String specialProgramType;
	/**
	 * lodgingItemCount and lodgingItem are separate strings; nothing keeps the count in step with
	 * the item text.
	 */
	private String lodgingItemCount;
	private String checkInDate;
	private String lodgingItem;

	/**
	 * The rec fields have their own setters and are not filled automatically from cardNum, expDate
	 * or any other field.
	 */
	private String recEmvTag;
	private String recAccountNumber;
	private String pinApproved;
	private String recExpiDate;
	private String recCardType;

	/**
	 * The all-lowercase field name carries into its accessors, getoriginatingtechnologysource and
	 * setoriginatingtechnologysource.
	 */
	private String originatingtechnologysource;

	private String voidReasonCode;
	private String serviceCode;

	/**
	 * softwareVendor, terminalType and decryptionLibrary are plain strings that this class neither
	 * validates nor defaults.
	 */
	private String softwareVendor;
	private String terminalType;
	private String decryptionLibrary;
	private String forceOnDuplicate;
	private String manualEntry;
	/**
	 * IntegrationMethod starts with a capital letter, unlike most fields. Its accessors still use
	 * camel case, so JavaBeans introspection names the property integrationMethod.
	 */
	private String IntegrationMethod;

    public String getSoftwareVendor() {
		return softwareVendor;
	}

	public void setSoftwareVendor(String SoftwareVendor) {
		this.softwareVendor = SoftwareVendor;
	}

	public String getIntegrationMethod() {
		return IntegrationMethod;
	}

	public void setIntegrationMethod(String IntegrationMethod) {
		this.IntegrationMethod = IntegrationMethod;
	}

	/**
	 * Under JavaBeans naming this pair exposes the property servicecode, with a lower-case c, even
	 * though the field is serviceCode. Renaming either accessor changes that property name.
	 */
	public String getServicecode() {
		return serviceCode;
	}

	public void setServicecode(String servicecode) {
		this.serviceCode = servicecode;
	}

	private static final Logger LOG = LoggerFactory.getLogger(PayloadRequestEntity.class);

	public String getRecExpiDate() {
		return recExpiDate;
	}

	public String getVoidReasonCode() {
		return voidReasonCode;
	}

	public void setVoidReasonCode(String voidReasonCode) {
		this.voidReasonCode = voidReasonCode;
	}

	public void setRecExpiDate(String recExpiDate) {
		this.recExpiDate = recExpiDate;
	}

	/**
	 * These accessors keep the field's all-lowercase spelling after get and set, so the derived
	 * property name is originatingtechnologysource.
	 */
	public String getoriginatingtechnologysource() {
		return originatingtechnologysource;
	}

	public void setoriginatingtechnologysource(String originatingtechnologysource) {
		this.originatingtechnologysource = originatingtechnologysource;
	}

	/**
	 * getpoNum and setpoNum skip the usual capital after get and set. Introspection still derives
	 * the property poNum, because decapitalising a name that already starts in lower case leaves
	 * it unchanged.
	 */
	public String getpoNum() {
		return poNum;
	}

	public void setpoNum(String poNum) {
		this.poNum = poNum;
	}

	public String getMsrKSN() {
		return msrKSN;
	}

	public void setMsrKSN(String msrKSN) {
		this.msrKSN = msrKSN;
	}

	public String getP2pe() {
		return p2pe;
	}

	public void setP2pe(String p2pe) {
		this.p2pe = p2pe;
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

	public String getInvNum() {
		return invNum;
	}

	public void setInvNum(String invNum) {
		this.invNum = invNum;
	}

	/**
	 * getpartial and setpartial are likewise lower case after the prefix and yield the property
	 * partial.
	 */
	public String getpartial() {
		return partial;
	}

	public void setpartial(String partial) {
		this.partial = partial;
	}

	public String getServiceFee() {
		return serviceFee;
	}

	public void setServiceFee(String serviceFee) {
		this.serviceFee = serviceFee;
	}

	public String getWalletToken() {
		return walletToken;
	}

	public void setWalletToken(String walletToken) {
		this.walletToken = walletToken;
	}

	public String getWalletKey() {
		return walletKey;
	}

	public void setWalletKey(String walletKey) {
		this.walletKey = walletKey;
	}

	public String getPersist() {
		return persist;
	}

	public void setPersist(String persist) {
		this.persist = persist;
	}
	
	public String getCustomerAccountCode() {
		return customerAccountCode;
	}
	
	public void setCustomerAccountCode(String customerAccountCode) {
		this.customerAccountCode = customerAccountCode;
	}	

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public String getClerkId() {
		return clerkId;
	}

	public void setClerkId(String clerkId) {
		this.clerkId = clerkId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPnRefNum() {
		return pnRefNum;
	}

	public void setPnRefNum(String pnRefNum) {
		this.pnRefNum = pnRefNum;
	}

	public String getCardNum() {
		return cardNum;
	}

	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}

	public String getExpDate() {
		return expDate;
	}

	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}

	public String getCvNum() {
		return cvNum;
	}

	public void setCvNum(String cvNum) {
		this.cvNum = cvNum;
	}

	public String getMagData() {
		return magData;
	}
	
	public String getPinApproved() {
		return pinApproved;
	}

	public void setPinApproved(String pinApproved) {
		this.pinApproved = pinApproved;
	}

	public void setMagData(String magData) {
		this.magData = magData;
	}

	public String getNameOnCard() {
		return nameOnCard;
	}

	public void setNameOnCard(String nameOnCard) {
		this.nameOnCard = nameOnCard;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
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

	public MSRSecureFormat getSecureFormat() {
		return secureFormat;
	}

	public void setSecureFormat(MSRSecureFormat secureFormat) {
		this.secureFormat = secureFormat;
	}

	public String getSecurityInfo() {
		return securityInfo;
	}

	public void setSecurityInfo(String securityInfo) {
		this.securityInfo = securityInfo;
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

	public String getTrack3() {
		return track3;
	}

	public void setTrack3(String track3) {
		this.track3 = track3;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getRegisterNum() {
		return registerNum;
	}

	public void setRegisterNum(String registerNum) {
		this.registerNum = registerNum;
	}

	public String getSureChargeAmt() {
		return sureChargeAmt;
	}

	public void setSureChargeAmt(String sureChargeAmt) {
		this.sureChargeAmt = sureChargeAmt;
	}

	/**
	 * Normalises on read by overwriting the field, so the change persists: a null value becomes ''
	 * and a value equal to '0' becomes ''. For example, after setCashBackAmt(null) or
	 * setCashBackAmt("0") this returns '', and every later read also sees ''. A value of '5' is
	 * returned as '5', and '0.00' or '00' are returned unchanged, because only the exact text '0'
	 * matches.
	 */
	public String getCashBackAmt() {
		if (null == this.cashBackAmt) {
			this.cashBackAmt = "";
		}
		if ("0".equals(this.cashBackAmt.toLowerCase())) {
			this.cashBackAmt = "";
		}
		return cashBackAmt;
	}

	/**
	 * The setter stores the raw value, including null or '0'; normalisation happens only when
	 * getCashBackAmt is called.
	 */
	public void setCashBackAmt(String cashBackAmt) {
		this.cashBackAmt = cashBackAmt;
	}

	public String getCheckNum() {
		return checkNum;
	}

	public void setCheckNum(String checkNum) {
		this.checkNum = checkNum;
	}

	public String getAccountNum() {
		return accountNum;
	}

	public void setAccountNum(String accountNum) {
		this.accountNum = accountNum;
	}

	public String getCheckImageFront() {
		return checkImageFront;
	}

	public void setCheckImageFront(String checkImageFront) {
		this.checkImageFront = checkImageFront;
	}

	public String getCheckImageBack() {
		return checkImageBack;
	}

	public void setCheckImageBack(String checkImageBack) {
		this.checkImageBack = checkImageBack;
	}

	/**
	 * Because the name has two leading capitals, JavaBeans decapitalisation keeps the property
	 * name as MICR rather than mICR.
	 */
	public String getMICR() {
		return MICR;
	}

	/**
	 * The parameter mICR differs from the field MICR, so the plain assignment writes the field
	 * without needing this.
	 */
	public void setMICR(String mICR) {
		MICR = mICR;
	}

	public String getNameOnCheck() {
		return nameOnCheck;
	}

	public void setNameOnCheck(String nameOnCheck) {
		this.nameOnCheck = nameOnCheck;
	}

	public String getDriverLicence() {
		return driverLicence;
	}

	public void setDriverLicence(String driverLicence) {
		this.driverLicence = driverLicence;
	}

	public String getSocialSecurity() {
		return socialSecurity;
	}

	public void setSocialSecurity(String socialSecurity) {
		this.socialSecurity = socialSecurity;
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

	public String getTransIndustryType() {
		return transIndustryType;
	}

	public void setTransIndustryType(String transIndustryType) {
		this.transIndustryType = transIndustryType;
	}

	public String getTransCatCode() {
		return transCatCode;
	}

	public void setTransCatCode(String transCatCode) {
		this.transCatCode = transCatCode;
	}

	public String getAccType() {
		return accType;
	}

	public void setAccType(String accType) {
		this.accType = accType;
	}

	public String getHolderType() {
		return holderType;
	}

	public void setHolderType(String holderType) {
		this.holderType = holderType;
	}

	public String getTrackData() {
		return trackData;
	}

	public void setTrackData(String trackData) {
		this.trackData = trackData;
	}

	public String getTrackIdentifier() {
		return trackIdentifier;
	}

	public void setTrackIdentifier(String trackIdentifier) {
		this.trackIdentifier = trackIdentifier;
	}

	public String getTrackIndicator() {
		return trackIndicator;
	}

	public void setTrackIndicator(String trackIndicator) {
		this.trackIndicator = trackIndicator;
	}

	public String getPinKey() {
		return pinKey;
	}

	public void setPinKey(String pinKey) {
		this.pinKey = pinKey;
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

	public String getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(String taxRate) {
		this.taxRate = taxRate;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

	public String getTransitNum() {
		return transitNum;
	}

	public void setTransitNum(String transitNum) {
		this.transitNum = transitNum;
	}

	public String getCheckAccountType() {
		return checkAccountType;
	}

	public void setCheckAccountType(String checkAccountType) {
		this.checkAccountType = checkAccountType;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(String entryMode) {
		this.entryMode = entryMode;
	}

	public String getEmvEntryMedium() {
		return emvEntryMedium;
	}

	public void setEmvEntryMedium(String emvEntryMedium) {
		this.emvEntryMedium = emvEntryMedium;
	}

	public String getEmvEntryMode() {
		return emvEntryMode;
	}

	public void setEmvEntryMode(String emvEntryMode) {
		this.emvEntryMode = emvEntryMode;
	}

	public String getEmvEntryPinMode() {
		return emvEntryPinMode;
	}

	public void setEmvEntryPinMode(String emvEntryPinMode) {
		this.emvEntryPinMode = emvEntryPinMode;
	}

	public String getEmvTerminalCapabilities() {
		return emvTerminalCapabilities;
	}

	public void setEmvTerminalCapabilities(String emvTerminalCapabilities) {
		this.emvTerminalCapabilities = emvTerminalCapabilities;
	}

	public String getCvm() {
		return cvm;
	}

	public void setCvm(String cvm) {
		this.cvm = cvm;
	}

	public String getEmvTags() {
		return emvTags;
	}

	public void setEmvTags(String emvTags) {
		this.emvTags = emvTags;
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

	public void setTransitAmt(String transitAmt) {
		this.transitAmt = transitAmt;
	}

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

	public String getLodgingItem() {
		return lodgingItem;
	}

	public void setLodgingItem(String lodgingItem) {
		this.lodgingItem = lodgingItem;
	}

	public String getRecEmvTag() {
		return recEmvTag;
	}

	public void setRecEmvTag(String recEmvTag) {
		this.recEmvTag = recEmvTag;
	}

	public String getRecAccountNumber() {
		return recAccountNumber;
	}

	public void setRecAccountNumber(String recAccountNumber) {
		this.recAccountNumber = recAccountNumber;
	}

	public String getRecCardType() {
		return recCardType;
	}

	public void setRecCardType(String recCardType) {
		this.recCardType = recCardType;
	}

	/**
	 * Returns the Integer wrapper, so an unset code comes back as null, and unboxing it to int at
	 * the call site would throw a NullPointerException.
	 */
	public Integer getMerchantCode() {
		return merchantCode;
	}

	public void setMerchantCode(Integer merchantCode) {
		this.merchantCode = merchantCode;
	}

	public Integer getMerchantAccountCode() {
		return merchantAccountCode;
	}

	public void setMerchantAccountCode(Integer merchantAccountCode) {
		this.merchantAccountCode = merchantAccountCode;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public String getDecryptionLibrary() {
		return decryptionLibrary;
	}

	public void setDecryptionLibrary(String decryptionLibrary) {
		this.decryptionLibrary = decryptionLibrary;
	}

	/**
	 * forceOnDuplicate and manualEntry are stored as text, not booleans, so any string or null is
	 * accepted and the reader of this entity decides how to interpret it.
	 */
	public String getForceOnDuplicate() {
		return forceOnDuplicate;
	}

	public void setForceOnDuplicate(String forceOnDuplicate) {
		this.forceOnDuplicate = forceOnDuplicate;
	}

	public String getManualEntry() {
		return manualEntry;
	}

	public void setManualEntry(String manualEntry) {
		this.manualEntry = manualEntry;
	}
}
