package com.pelreria.paylink.device.domain;

import java.io.Serializable;

/**
 * What every card, check or form read has in common: the account, CVV and expiry read, the status of
 * the read (a DeviceServiceConstants.STATUS name) and the texts shown for it. Fields not set stay null.
 */
public class BasicCardData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String accountNumber;
	private String cvv;
	private String expirationDate;
	/**
	 * A status name as text, not the constant itself; null until a read sets it.
	 */
	private String status;
	private String label;
	private String cardType;
	private String columnText;
	private String displayText;
	private String headerText;

	/**
	 * The accessors store and return values as given, with no trimming, checking or masking.
	 */
	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getColumnText() {
		return columnText;
	}

	public void setColumnText(String columnText) {
		this.columnText = columnText;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}
}
