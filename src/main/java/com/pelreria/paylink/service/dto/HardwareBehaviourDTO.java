package com.pelreria.paylink.service.dto;

/**
 * This class is used to hold the value of Boolean isReprompt,
 * isSignatureRequired and Amount skipBelowAmount
 */
public class HardwareBehaviourDTO {
	private Boolean isReprompt;
	private Boolean isSignatureRequired;
	private String skipBelowAmount;
	
	public Boolean getIsReprompt() {
		return isReprompt;
	}
	
	public void setIsReprompt(Boolean isReprompt) {
		this.isReprompt = isReprompt;
	}
	
	public Boolean getIsSignatureRequired() {
		return isSignatureRequired;
	}
	
	public void setIsSignatureRequired(Boolean isSignatureRequired) {
		this.isSignatureRequired = isSignatureRequired;
	}
	
	public String getSkipBelowAmount() {
		return skipBelowAmount;
	}
	
	public void setSkipBelowAmount(String skipBelowAmount) {
		this.skipBelowAmount = skipBelowAmount;
	}
	
}
