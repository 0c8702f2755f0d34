/*
 * Holds one set of settings as plain mutable properties, each read and written through a matching
 * getter and setter pair with no checks, conversion or defaults. Every field uses a wrapper type
 * (Boolean, Integer or String), so a property that was never set reads back as null rather than
 * false or zero. Code that reads these values must handle null before unboxing them. The block
 * comments group the fields, but the class itself ties no field to another.
 */
package com.pelreria.paylink.service.form;

/**
 * Form bean for RMS settings
 * 
 *
 */
public class RMSSettingForm {

	/* RMS Credit Cards */
	private Boolean credit;
	/**
	 * Like the field above, these flags start as null, so unboxing one directly (for example in an
	 * if test) throws NullPointerException until its setter has run.
	 */
	private Boolean debit;
	private Boolean ebt;
	private Boolean gift;
	private Boolean check;
	private Boolean importTenders;

	/* Credit Card Processing */
	private Boolean useCreditCard;
	private Boolean americanExpress;
	private Boolean discover;
	private Boolean visa;
	private Boolean mastercard;

	/* Credit Card Prompts */
	private Boolean combinedVisaOrMC;
	/**
	 * These values are Integer, not int, so an absent value stays null. No range is enforced here,
	 * and zero or negative numbers are stored exactly as given.
	 */
	private Integer sessionData;
	private Integer cardBalanceData;

	/* Credit Card Options */
	private Boolean disableApprovedprompt;
	private Boolean autoPopulateAVS;
	private Boolean restartServiceButton;
	private Boolean signatureOnlyProcessing;

	/* VTPS Settings */
	private String actName;
	/**
	 * The String properties in this group accept any value, including null and the empty string,
	 * and this class does not tell those two apart.
	 */
	private Boolean authorizeQuotes;
	private String initTrans;
	private String tenderEnd;
	private String printReceipt;

	/**
	 * Each getter returns the stored reference itself, and each setter replaces it outright with
	 * no merging. Calling a setter with null clears a previously stored value.
	 */
	public Boolean getCredit() {
		return credit;
	}

	public void setCredit(Boolean credit) {
		this.credit = credit;
	}

	public Boolean getDebit() {
		return debit;
	}

	public void setDebit(Boolean debit) {
		this.debit = debit;
	}

	public Boolean getEbt() {
		return ebt;
	}

	public void setEbt(Boolean ebt) {
		this.ebt = ebt;
	}

	public Boolean getGift() {
		return gift;
	}

	public void setGift(Boolean gift) {
		this.gift = gift;
	}

	public Boolean getCheck() {
		return check;
	}

	public void setCheck(Boolean check) {
		this.check = check;
	}

	public Boolean getImportTenders() {
		return importTenders;
	}

	public void setImportTenders(Boolean importTenders) {
		this.importTenders = importTenders;
	}

	public Boolean getUseCreditCard() {
		return useCreditCard;
	}

	public void setUseCreditCard(Boolean useCreditCard) {
		this.useCreditCard = useCreditCard;
	}

	public Boolean getAmericanExpress() {
		return americanExpress;
	}

	public void setAmericanExpress(Boolean americanExpress) {
		this.americanExpress = americanExpress;
	}

	public Boolean getDiscover() {
		return discover;
	}

	public void setDiscover(Boolean discover) {
		this.discover = discover;
	}

	public Boolean getVisa() {
		return visa;
	}

	public void setVisa(Boolean visa) {
		this.visa = visa;
	}

	public Boolean getMastercard() {
		return mastercard;
	}

	public void setMastercard(Boolean mastercard) {
		this.mastercard = mastercard;
	}

	public Boolean getCombinedVisaOrMC() {
		return combinedVisaOrMC;
	}

	public void setCombinedVisaOrMC(Boolean combinedVisaOrMC) {
		this.combinedVisaOrMC = combinedVisaOrMC;
	}

	public Integer getSessionData() {
		return sessionData;
	}

	public void setSessionData(Integer sessionData) {
		this.sessionData = sessionData;
	}

	public Integer getCardBalanceData() {
		return cardBalanceData;
	}

	public void setCardBalanceData(Integer cardBalanceData) {
		this.cardBalanceData = cardBalanceData;
	}

	/**
	 * The accessor keeps the mixed casing of its field, so bean tools that derive property names
	 * from getters and setters see "disableApprovedprompt". Renaming the accessor would change the
	 * property name that bound forms must use.
	 */
	public Boolean getDisableApprovedprompt() {
		return disableApprovedprompt;
	}

	public void setDisableApprovedprompt(Boolean disableApprovedprompt) {
		this.disableApprovedprompt = disableApprovedprompt;
	}

	public Boolean getAutoPopulateAVS() {
		return autoPopulateAVS;
	}

	public void setAutoPopulateAVS(Boolean autoPopulateAVS) {
		this.autoPopulateAVS = autoPopulateAVS;
	}

	public Boolean getRestartServiceButton() {
		return restartServiceButton;
	}

	public void setRestartServiceButton(Boolean restartServiceButton) {
		this.restartServiceButton = restartServiceButton;
	}

	public Boolean getSignatureOnlyProcessing() {
		return signatureOnlyProcessing;
	}

	public void setSignatureOnlyProcessing(Boolean signatureOnlyProcessing) {
		this.signatureOnlyProcessing = signatureOnlyProcessing;
	}

	public String getActName() {
		return actName;
	}

	public void setActName(String actName) {
		this.actName = actName;
	}

	public Boolean getAuthorizeQuotes() {
		return authorizeQuotes;
	}

	public void setAuthorizeQuotes(Boolean authorizeQuotes) {
		this.authorizeQuotes = authorizeQuotes;
	}

	public String getInitTrans() {
		return initTrans;
	}

	public void setInitTrans(String initTrans) {
		this.initTrans = initTrans;
	}

	public String getTenderEnd() {
		return tenderEnd;
	}

	public void setTenderEnd(String tenderEnd) {
		this.tenderEnd = tenderEnd;
	}

	public String getPrintReceipt() {
		return printReceipt;
	}

	public void setPrintReceipt(String printReceipt) {
		this.printReceipt = printReceipt;
	}

}
