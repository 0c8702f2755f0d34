/*
 * Holds a set of independent String status values for an EMV card transaction. Each value is read
 * and written through its own getter and setter. Nothing is computed or checked: each setter
 * stores its argument as is, including null or an empty string. Each getter returns whatever was
 * last stored, or null if its setter was never called. No field depends on another, so callers can
 * fill them in any order and read back exactly what they stored.
 */
package com.pelreria.paylink.device.domain;

import java.io.Serializable;

/**
 * @Class EmvStatus Emv status data
 */
public class EMVStatus implements Serializable {
	/**
	 * Java serialization compares this value when reading an instance back. Keeping it at 1L lets
	 * data written before a field was added or removed still be read: a field the stream lacks
	 * comes back as null and a field the class lacks is ignored.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field below is a String with no initial value, so it stays null until its setter runs.
	 * None carries a default or a parsed type, and a caller has to interpret the text itself.
	 */
	private String transactionCode;

	private String cardInserted;

	private String emvProcess;

	private String emvComplete;

	private String languageSelected;

	private String applicationSelected;

	/**
	 * The getter and setter repeat this spelling, so bean-style property lookup sees the property
	 * as applicatoinConfirmed. Renaming the accessors changes that name for any code that binds by
	 * property.
	 */
	private String applicatoinConfirmed;

	private String rewardsRequest;

	private String paymentType;

	private String userConfAmt;

	private String lastPinEntry;

	private String offlinePin;

	private String accountType;

	private String authReqSent;

	private String authRespRec;

	private String confirmRespSent;

	private String transCancelled;

	private String readError;

	private String cardAppBlocked;

	private String incompletion;

	/**
	 * Like every field here, this holds text rather than a boolean. A caller testing it must
	 * compare strings and also handle null when nothing was recorded.
	 */
	private String premetureCardRemoval;

	private String cardNotSupported;

	private String macVerifStatus;

	private String postConfirmationStatus;

	private String signatureRequest;

	private String transPrepResponse;

	private String onlinePin;

	/**
	 * Getters return the stored reference directly. Because String is immutable, a caller cannot
	 * change the status through a returned value.
	 */
	public String getTransactionCode() {
		return transactionCode;
	}

	public void setTransactionCode(String transactionCode) {
		this.transactionCode = transactionCode;
	}

	public String getCardInserted() {
		return cardInserted;
	}

	public void setCardInserted(String cardInserted) {
		this.cardInserted = cardInserted;
	}

	public String getEmvProcess() {
		return emvProcess;
	}

	public void setEmvProcess(String emvProcess) {
		this.emvProcess = emvProcess;
	}

	public String getEmvComplete() {
		return emvComplete;
	}

	public void setEmvComplete(String emvComplete) {
		this.emvComplete = emvComplete;
	}

	public String getLanguageSelected() {
		return languageSelected;
	}

	public void setLanguageSelected(String languageSelected) {
		this.languageSelected = languageSelected;
	}

	public String getApplicationSelected() {
		return applicationSelected;
	}

	public void setApplicationSelected(String applicationSelected) {
		this.applicationSelected = applicationSelected;
	}

	public String getApplicatoinConfirmed() {
		return applicatoinConfirmed;
	}

	public void setApplicatoinConfirmed(String applicatoinConfirmed) {
		this.applicatoinConfirmed = applicatoinConfirmed;
	}

	public String getRewardsRequest() {
		return rewardsRequest;
	}

	public void setRewardsRequest(String rewardsRequest) {
		this.rewardsRequest = rewardsRequest;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public String getUserConfAmt() {
		return userConfAmt;
	}

	public void setUserConfAmt(String userConfAmt) {
		this.userConfAmt = userConfAmt;
	}

	public String getLastPinEntry() {
		return lastPinEntry;
	}

	public void setLastPinEntry(String lastPinEntry) {
		this.lastPinEntry = lastPinEntry;
	}

	public String getOfflinePin() {
		return offlinePin;
	}

	public void setOfflinePin(String offlinePin) {
		this.offlinePin = offlinePin;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAuthReqSent() {
		return authReqSent;
	}

	public void setAuthReqSent(String authReqSent) {
		this.authReqSent = authReqSent;
	}

	public String getAuthRespRec() {
		return authRespRec;
	}

	public void setAuthRespRec(String authRespRec) {
		this.authRespRec = authRespRec;
	}

	public String getConfirmRespSent() {
		return confirmRespSent;
	}

	public void setConfirmRespSent(String confirmRespSent) {
		this.confirmRespSent = confirmRespSent;
	}

	public String getTransCancelled() {
		return transCancelled;
	}

	public void setTransCancelled(String transCancelled) {
		this.transCancelled = transCancelled;
	}

	public String getReadError() {
		return readError;
	}

	public void setReadError(String readError) {
		this.readError = readError;
	}

	public String getCardAppBlocked() {
		return cardAppBlocked;
	}

	public void setCardAppBlocked(String cardAppBlocked) {
		this.cardAppBlocked = cardAppBlocked;
	}

	public String getIncompletion() {
		return incompletion;
	}

	public void setIncompletion(String incompletion) {
		this.incompletion = incompletion;
	}

	public String getPremetureCardRemoval() {
		return premetureCardRemoval;
	}

	public void setPremetureCardRemoval(String premetureCardRemoval) {
		this.premetureCardRemoval = premetureCardRemoval;
	}

	public String getCardNotSupported() {
		return cardNotSupported;
	}

	public void setCardNotSupported(String cardNotSupported) {
		this.cardNotSupported = cardNotSupported;
	}

	public String getMacVerifStatus() {
		return macVerifStatus;
	}

	public void setMacVerifStatus(String macVerifStatus) {
		this.macVerifStatus = macVerifStatus;
	}

	public String getPostConfirmationStatus() {
		return postConfirmationStatus;
	}

	public void setPostConfirmationStatus(String postConfirmationStatus) {
		this.postConfirmationStatus = postConfirmationStatus;
	}

	public String getSignatureRequest() {
		return signatureRequest;
	}

	public void setSignatureRequest(String signatureRequest) {
		this.signatureRequest = signatureRequest;
	}

	public String getTransPrepResponse() {
		return transPrepResponse;
	}

	public void setTransPrepResponse(String transPrepResponse) {
		this.transPrepResponse = transPrepResponse;
	}

	public String getOnlinePin() {
		return onlinePin;
	}

	/**
	 * Each setter replaces the previous value outright. Clearing a value means passing null, and
	 * the class has no method that clears all of them at once.
	 */
	public void setOnlinePin(String onlinePin) {
		this.onlinePin = onlinePin;
	}
}
