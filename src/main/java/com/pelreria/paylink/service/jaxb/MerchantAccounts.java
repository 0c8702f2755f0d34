/*
 * Binds a merchantAccounts XML element: repeated account entries plus gateway, license, URL and
 * product details, most of them under upper-case element names. Equality and hash code compare
 * every instance field by reflection, so two objects match only when all values and account lists
 * match. getAccount creates an empty list on first access, so it never returns null even when the
 * XML had no account element.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "merchantAccounts")
public class MerchantAccounts implements Serializable {

	/**
	 * Identifier field
	 */
	private static long serialVersionUID = 1L;

	@XmlElement(name = "account")
	private List<Account> account;

	@XmlElement(name = "paymentGatewayId")
	private Integer paymentGatewayId;

	@XmlElement(name = "name")
	private String name;

	@XmlElement(name = "LICENSE_KEY")
	private String licenseKey;

	@XmlElement(name = "PRIMARY_URL")
	private String primaryUrl;

	@XmlElement(name = "FAIL_OVER_URL")
	private String failOverUrl;

	@XmlElement(name = "PRODUCT_ID")
	private Integer productId;

	@XmlElement(name = "PRODUCT_VERSION_ID")
	private String productVersionId;

	@XmlElement(name = "PRODUCT_VERSION_NAME")
	private String productVersionName;
	
	/**
	 * Reads and writes a class-wide static value; the setter changes it for every instance at
	 * once.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	public static void setSerialVersionUID(long aSerialVersionUID) {
		serialVersionUID = aSerialVersionUID;
	}
	
	/**
	 * Returns the live list, so entries a caller adds are part of this object and of its equality.
	 */
	public List<Account> getAccount() {
		if (account == null) {
			account = new ArrayList<>();
		}
		return account;
	}

	/**
	 * reflectionEquals skips static fields, so serialVersionUID plays no part, and the account
	 * lists are compared with List.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/**
	 * May store null; the next getAccount call then replaces it with an empty list.
	 */
	public void setAccount(List<Account> account) {
		this.account = account;
	}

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
}
