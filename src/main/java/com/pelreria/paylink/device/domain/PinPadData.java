package com.pelreria.paylink.device.domain;

/**
 * A PIN entry: the encrypted PIN block, the additional security information (the KSN) and the status.
 */
public class PinPadData {
	/**
	 * Unlike the card reads, this class neither extends BasicCardData nor is Serializable.
	 */
	private String encryptPin;
	private String additionalSecurityInfo;
	/**
	 * A free-form status string, null until set.
	 */
	private String status;

	public String getEncryptPin() {
		return encryptPin;
	}

	public void setEncryptPin(String encryptPin) {
		this.encryptPin = encryptPin;
	}

	public String getAdditionalSecurityInfo() {
		return additionalSecurityInfo;
	}

	public void setAdditionalSecurityInfo(String additionalSecurityInfo) {
		this.additionalSecurityInfo = additionalSecurityInfo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
