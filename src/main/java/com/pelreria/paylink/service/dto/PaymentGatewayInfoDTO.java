/*
 * Serializable bean for one payment gateway: its id, name, licence key, a primary URL and a
 * fail-over URL, product id and version, and creation and modification audit data. It has only
 * getters and setters, and every field is a nullable object.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * The stored payment gateway row.
 */
public class PaymentGatewayInfoDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer paymentGatewayId;
	private String name;
	private String licenseKey;
	/**
	 * Two endpoint URLs kept as strings; this class does not decide which one a caller uses, or
	 * when.
	 */
	private String primaryUrl;
	private String failOverUrl;
	/**
	 * productId is an Integer while productVersionId is a String, so version ids are not assumed
	 * to be numeric.
	 */
	private Integer productId;
	private String productVersionId;
	/**
	 * Display name of the version, kept alongside its id.
	 */
	private String productVersionName;
	/**
	 * Who created the row and when, then who last changed it and when. The times are
	 * LocalDateTime, with no zone.
	 */
	private String createdBy;
	private LocalDateTime createdTime;
	private String lastModifiedBy;
	private LocalDateTime lastModifiedTime;

	public Integer getPaymentGatewayId() {
		return paymentGatewayId;
	}

	public void setPaymentGatewayId(Integer paymentGatewayId) {
		this.paymentGatewayId = paymentGatewayId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getPrimaryUrl() {
		return primaryUrl;
	}

	public void setPrimaryUrl(String primaryUrl) {
		this.primaryUrl = primaryUrl;
	}

	public String getFailOverUrl() {
		return failOverUrl;
	}

	public void setFailOverUrl(String failOverUrl) {
		this.failOverUrl = failOverUrl;
	}

	public Integer getProductId() {
		return productId;
	}

	public void setProductId(Integer productId) {
		this.productId = productId;
	}

	public String getProductVersionId() {
		return productVersionId;
	}

	public void setProductVersionId(String productVersionId) {
		this.productVersionId = productVersionId;
	}

	public String getProductVersionName() {
		return productVersionName;
	}

	public void setProductVersionName(String productVersionName) {
		this.productVersionName = productVersionName;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public LocalDateTime getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(LocalDateTime createdTime) {
		this.createdTime = createdTime;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public LocalDateTime getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(LocalDateTime lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
