/*
 * Holds the values gathered for one card read as String fields plus one nested EMVStatus, on top
 * of the values that BasicCardData keeps. Every accessor here is a plain store or load with no
 * parsing or checking, so callers fill the object in any order. reset is the one method with
 * logic: it nulls each field of this class and drops the EMVStatus reference. It then clears the
 * base-class values through BasicCardData's setters, so one instance can be reused for the next
 * read. getAccountNumber and setAccountNumber override the base versions and work on this class's
 * own field, which reset clears separately from the base value.
 */
package com.pelreria.paylink.device.domain;

public class EmvCardData extends BasicCardData {
    /**
     * If this object is serialized with Java serialization, this fixed version keeps its stream
     * identity stable when fields are added or removed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field except emvStatus is a String held exactly as set. Amounts, counters, dates and
     * codes are not parsed, padded or checked, and both null and empty are accepted.
     */
    private String appID;
    private String appLabel;
    private String track2;
    private String appProfile;
    private String fileName;
    private String responseCode;
    private String cardVm;
    private String authenData;
    private String terminalResult;
    /**
     * The date is kept as plain text rather than a date type, so comparing or formatting it is
     * left to the caller.
     */
    private String transDate;
    private String transStatus;
    private String transType;
    private String currencyCode;
    /**
     * pan, accountNumber, track1Data, track2 and track3Data are filled separately. No setter
     * derives one from another or keeps them consistent, so whoever fills one must also fill the
     * others it needs.
     */
    private String pan;
    private String transAmount;
    private String appIDTerminal;
    private String appUsageControl;
    private String appVersionNumber;
    private String issuerAppData;
    private String issuerAppDefault;
    private String issuerAppDenial;
    private String issuerAppOnline;
    private String appCryptogram;
    private String appCryptData;
    private String issuerCountryCode;
    private String appPreferredName;
    private String pinCount;
    /**
     * The getter and setter repeat the spelling of termainlCountryCode, termianlCapabilities and
     * termainlType. The bean property names follow that spelling, and callers must use these exact
     * accessor names.
     */
    private String termainlCountryCode;
    private String deviceSerialNumber;
    private String termianlCapabilities;
    private String termainlType;
    /**
     * The counters and the unpredictable number are stored as text. Incrementing or comparing them
     * numerically requires the caller to parse them, since nothing here does.
     */
    private String appTransacCounter;
    private String unpredictableNumber;
    private String transSequenceCounter;
    private String transCategoryCode;
    private String issuerScrip1;
    private String actionCodeDefault;
    private String actionCodeDenial;
    private String actionCodeOnline;
    /**
     * This accountType is separate from the accountType in EMVStatus, and setting one never sets
     * the other.
     */
    private String accountType;
    private String pinEntryFlag;
    private String signatureRequiredFlag;
    private String confirmationResponseCode;
    private String errorResponseCode;
    private String authoriRequestMAC;
    private String posEntryMode;
    private String cardholderName;
    private String expiDate;
    private String serviceCode;
    /**
     * errorMessage, errorResponseCode, responseCode and confirmationResponseCode are independent.
     * Nothing fills one from another.
     */
    private String errorMessage;
    private String emvData;
    private String track3Data;
    private String msrKSN;
    private String msrSecureFormat;
    private String track1Data;
    private String dukpt;
    private String pinCode;
    /**
     * Backs the overridden account-number accessors at the end of the class. Any call to them on
     * an EmvCardData, even through a BasicCardData reference, reads and writes this field.
     */
    private String accountNumber;
    /**
     * This is the only field that is not a String. It is stored by reference, so changes made to
     * that EMVStatus elsewhere after it was set are seen here.
     */
    private EMVStatus emvStatus;
    /**
     * entryMode and posEntryMode are independent fields, as are cvm and cardVm, and nothing copies
     * one of a pair into the other.
     */
    private String entryMode;
    /**
     * Unlike the other fields, ExpTag starts with a capital letter. It is independent of expiDate
     * and of the expiration date that reset clears in the base class.
     */
    private String ExpTag;
    private String cvm;

    public String getExpTag() {
        return ExpTag;
    }

    /**
     * The parameter expTag differs in case from the field ExpTag, so the assignment reaches the
     * field without this.
     */
    public void setExpTag(String expTag) {
        ExpTag = expTag;
    }


    /**
     * Returns the object to the state of a new instance so it can take another card read. Each
     * String field of this class and the emvStatus reference become null, and then the base-class
     * values are cleared. The fields are listed by hand, so a field added to this class keeps its
     * value after reset unless a line for it is added here.
     */
    public void reset() {
        appID = null;
        appLabel = null;
        accountType = null;
        actionCodeDefault = null;
        actionCodeDenial = null;
        actionCodeOnline = null;
        appCryptData = null;
        appCryptogram = null;
        appID = null;
        appIDTerminal = null;
        appLabel = null;
        appPreferredName = null;
        appProfile = null;
        appTransacCounter = null;
        appUsageControl = null;
        appVersionNumber = null;
        authenData = null;
        authoriRequestMAC = null;
        cardVm = null;
        cardholderName = null;
        confirmationResponseCode = null;
        currencyCode = null;
        deviceSerialNumber = null;
        emvData = null;
        // Drops only the reference. The EMVStatus object itself keeps its values for any other
        // code that still holds it.
        emvStatus = null;
        errorMessage = null;
        errorResponseCode = null;
        expiDate = null;
        fileName = null;
        issuerAppData = null;
        issuerAppDefault = null;
        issuerAppDenial = null;
        issuerAppOnline = null;
        issuerCountryCode = null;
        issuerScrip1 = null;
        msrKSN = null;
        msrSecureFormat = null;
        pan = null;
        pinCount = null;
        pinEntryFlag = null;
        posEntryMode = null;
        responseCode = null;
        serviceCode = null;
        signatureRequiredFlag = null;
        termainlCountryCode = null;
        termainlType = null;
        termianlCapabilities = null;
        terminalResult = null;
        track1Data = null;
        track2 = null;
        track3Data = null;
        terminalResult = null;
        transAmount = null;
        transCategoryCode = null;
        transDate = null;
        transSequenceCounter = null;
        transStatus = null;
        transType = null;
        unpredictableNumber = null;
        // pinCode, dukpt and accountNumber are nulled like the rest, so this object no longer
        // refers to them. References a caller took earlier are not affected.
        pinCode = null;
        dukpt = null;
        accountNumber = null;
        entryMode = null;
        ExpTag = null;
        cvm = null;
        // The base-class values are cleared last, through setters, because they belong to
        // BasicCardData. Apart from setAccountNumber, none of these setters is overridden here, so
        // super. reaches the same method a plain call would.
        super.setLabel(null);
        // super. calls BasicCardData's own setter, so this clears the account number stored there;
        // this class's own was cleared above.
        super.setAccountNumber(null);
        super.setCardType(null);
        super.setColumnText(null);
        super.setCvv(null);
        super.setDisplayText(null);
        super.setExpirationDate(null);
        super.setHeaderText(null);
        super.setStatus(null);
    }

    /**
     * The accessors below are plain returns and assignments with no side effects. A setter never
     * touches other fields, the base class or emvStatus.
     */
    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * The lowercase e after get and set departs from the pattern of the other accessors, so
     * callers must use these exact names. Bean-style introspection still derives the property name
     * entryMode from them.
     */
    public String getentryMode() {
        return entryMode;
    }

    public void setentryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getAppProfile() {
        return appProfile;
    }

    public void setAppProfile(String appProfile) {
        this.appProfile = appProfile;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getCardVm() {
        return cardVm;
    }

    public void setCardVm(String cardVm) {
        this.cardVm = cardVm;
    }

    public String getAuthenData() {
        return authenData;
    }

    public void setAuthenData(String authenData) {
        this.authenData = authenData;
    }

    public String getTerminalResult() {
        return terminalResult;
    }

    public void setTerminalResult(String terminalResult) {
        this.terminalResult = terminalResult;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransStatus() {
        return transStatus;
    }

    public void setTransStatus(String transStatus) {
        this.transStatus = transStatus;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    /**
     * The amount comes back exactly as stored. Numeric or currency handling is up to the caller,
     * because no code here converts the text.
     */
    public String getTransAmount() {
        return transAmount;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public String getAppIDTerminal() {
        return appIDTerminal;
    }

    public void setAppIDTerminal(String appIDTerminal) {
        this.appIDTerminal = appIDTerminal;
    }

    public String getAppUsageControl() {
        return appUsageControl;
    }

    public void setAppUsageControl(String appUsageControl) {
        this.appUsageControl = appUsageControl;
    }

    public String getAppVersionNumber() {
        return appVersionNumber;
    }

    public void setAppVersionNumber(String appVersionNumber) {
        this.appVersionNumber = appVersionNumber;
    }

    public String getIssuerAppData() {
        return issuerAppData;
    }

    public void setIssuerAppData(String issuerAppData) {
        this.issuerAppData = issuerAppData;
    }

    public String getIssuerAppDefault() {
        return issuerAppDefault;
    }

    public void setIssuerAppDefault(String issuerAppDefault) {
        this.issuerAppDefault = issuerAppDefault;
    }

    public String getIssuerAppDenial() {
        return issuerAppDenial;
    }

    public void setIssuerAppDenial(String issuerAppDenial) {
        this.issuerAppDenial = issuerAppDenial;
    }

    public String getIssuerAppOnline() {
        return issuerAppOnline;
    }

    public void setIssuerAppOnline(String issuerAppOnline) {
        this.issuerAppOnline = issuerAppOnline;
    }

    public String getAppCryptogram() {
        return appCryptogram;
    }

    public void setAppCryptogram(String appCryptogram) {
        this.appCryptogram = appCryptogram;
    }

    public String getAppCryptData() {
        return appCryptData;
    }

    public void setAppCryptData(String appCryptData) {
        this.appCryptData = appCryptData;
    }

    public String getIssuerCountryCode() {
        return issuerCountryCode;
    }

    public void setIssuerCountryCode(String issuerCountryCode) {
        this.issuerCountryCode = issuerCountryCode;
    }

    public String getAppPreferredName() {
        return appPreferredName;
    }

    public void setAppPreferredName(String appPreferredName) {
        this.appPreferredName = appPreferredName;
    }

    public String getPinCount() {
        return pinCount;
    }

    public void setPinCount(String pinCount) {
        this.pinCount = pinCount;
    }

    public String getTermainlCountryCode() {
        return termainlCountryCode;
    }

    public void setTermainlCountryCode(String termainlCountryCode) {
        this.termainlCountryCode = termainlCountryCode;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getTermianlCapabilities() {
        return termianlCapabilities;
    }

    public void setTermianlCapabilities(String termianlCapabilities) {
        this.termianlCapabilities = termianlCapabilities;
    }

    public String getTermainlType() {
        return termainlType;
    }

    public void setTermainlType(String termainlType) {
        this.termainlType = termainlType;
    }

    public String getAppTransacCounter() {
        return appTransacCounter;
    }

    public void setAppTransacCounter(String appTransacCounter) {
        this.appTransacCounter = appTransacCounter;
    }

    public String getUnpredictableNumber() {
        return unpredictableNumber;
    }

    public void setUnpredictableNumber(String unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }

    public String getTransSequenceCounter() {
        return transSequenceCounter;
    }

    public void setTransSequenceCounter(String transSequenceCounter) {
        this.transSequenceCounter = transSequenceCounter;
    }

    public String getTransCategoryCode() {
        return transCategoryCode;
    }

    public void setTransCategoryCode(String transCategoryCode) {
        this.transCategoryCode = transCategoryCode;
    }

    public String getIssuerScrip1() {
        return issuerScrip1;
    }

    public void setIssuerScrip1(String issuerScrip1) {
        this.issuerScrip1 = issuerScrip1;
    }

    public String getActionCodeDefault() {
        return actionCodeDefault;
    }

    public void setActionCodeDefault(String actionCodeDefault) {
        this.actionCodeDefault = actionCodeDefault;
    }

    public String getActionCodeDenial() {
        return actionCodeDenial;
    }

    public void setActionCodeDenial(String actionCodeDenial) {
        this.actionCodeDenial = actionCodeDenial;
    }

    public String getActionCodeOnline() {
        return actionCodeOnline;
    }

    public void setActionCodeOnline(String actionCodeOnline) {
        this.actionCodeOnline = actionCodeOnline;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getPinEntryFlag() {
        return pinEntryFlag;
    }

    public void setPinEntryFlag(String pinEntryFlag) {
        this.pinEntryFlag = pinEntryFlag;
    }

    public String getSignatureRequiredFlag() {
        return signatureRequiredFlag;
    }

    public void setSignatureRequiredFlag(String signatureRequiredFlag) {
        this.signatureRequiredFlag = signatureRequiredFlag;
    }

    public String getCvm() {
        return cvm;
    }

    public void setCvm(String cvm) {
        this.cvm = cvm;
    }

    public String getConfirmationResponseCode() {
        return confirmationResponseCode;
    }

    public void setConfirmationResponseCode(String confirmationResponseCode) {
        this.confirmationResponseCode = confirmationResponseCode;
    }

    public String getErrorResponseCode() {
        return errorResponseCode;
    }

    public void setErrorResponseCode(String errorResponseCode) {
        this.errorResponseCode = errorResponseCode;
    }

    public String getAuthoriRequestMAC() {
        return authoriRequestMAC;
    }

    public void setAuthoriRequestMAC(String authoriRequestMAC) {
        this.authoriRequestMAC = authoriRequestMAC;
    }

    public String getPosEntryMode() {
        return posEntryMode;
    }

    public void setPosEntryMode(String posEntryMode) {
        this.posEntryMode = posEntryMode;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getExpiDate() {
        return expiDate;
    }

    public void setExpiDate(String expiDate) {
        this.expiDate = expiDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getEmvData() {
        return emvData;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    /**
     * Returns the live EMVStatus, or null if none was set or after reset. Changes made through it
     * are visible to every holder of this object.
     */
    public EMVStatus getEmvStatus() {
        return emvStatus;
    }

    public void setEmvStatus(EMVStatus emvStatus) {
        this.emvStatus = emvStatus;
    }

    public String getTrack3Data() {
        return track3Data;
    }

    public void setTrack3Data(String track3Data) {
        this.track3Data = track3Data;
    }

    public String getMsrKSN() {
        return msrKSN;
    }

    public void setMsrKSN(String msrKSN) {
        this.msrKSN = msrKSN;
    }

    public String getMsrSecureFormat() {
        return msrSecureFormat;
    }

    public void setMsrSecureFormat(String msrSecureFormat) {
        this.msrSecureFormat = msrSecureFormat;
    }

    public String getTrack1Data() {
        return track1Data;
    }

    public void setTrack1Data(String track1Data) {
        this.track1Data = track1Data;
    }

    public String getDukpt() {
        return dukpt;
    }

    public void setDukpt(String dukpt) {
        this.dukpt = dukpt;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    /**
     * Overrides the BasicCardData getter so that reads return this class's accountNumber field.
     * Whatever the base class keeps is not consulted here and is cleared separately in reset.
     */
    @Override
    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * Stores only into this class's field. A caller holding this object through a BasicCardData
     * reference also lands here, by dynamic dispatch.
     */
    @Override
    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }
}
