/*
 * Root object of the site configuration XML. JAXB unmarshals the siteConfiguration element into it
 * and fills one section object per child element: admin settings, hardware config, hardware
 * settings, merchant accounts, tender types and user accounts, plus a repeated UserPermission
 * list. Fields are bound directly, so the getters are plain access and return null for any section
 * missing from the document. Equality and hash code compare all instance fields by reflection.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "siteConfiguration", namespace = "http://www.paylink.example/payGuardian_site_config")
@XmlRootElement(name = "siteConfiguration")
public class PayLinkSettings implements Serializable {

	/**
	 * Identifier field
	 */
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "adminSettings")
	private AdminSettings adminSettings;

	/**
	 * The hardwareConfig element is stored in a field named hardwareTab, so here the Java name and
	 * the XML name differ.
	 */
	@XmlElement(name = "hardwareConfig")
	private HardwareTab hardwareTab;

	@XmlElement(name = "hardwareSettings")
	private HardwareSettings hardwareSettings;

	@XmlElement(name = "merchantAccounts")
	private MerchantAccounts merchantAccounts;

	@XmlElement(name = "tenderTypes")
	private TenderTypes tenderTypes;

	@XmlElement(name = "userAccounts")
	private UserAccounts userAccounts;

	/**
	 * Unlike the wrapper sections, permissions are a bare repeated element list, and its getter
	 * returns null rather than an empty list when the XML has none.
	 */
	@XmlElement(name = "UserPermission")
	private List<UserPermission> userPermissions;

	public HardwareTab getHardwareTab() {
		return hardwareTab;
	}

	public void setHardwareTab(HardwareTab hardwareTab) {
		this.hardwareTab = hardwareTab;
	}

	public AdminSettings getAdminSettings() {
		return adminSettings;
	}

	public void setAdminSettings(AdminSettings value) {
		this.adminSettings = value;
	}

	public HardwareSettings getHardwareSettings() {
		return hardwareSettings;
	}

	public void setHardwareSettings(HardwareSettings hardwareSettings) {
		this.hardwareSettings = hardwareSettings;
	}

	public MerchantAccounts getMerchantAccounts() {
		return merchantAccounts;
	}

	public void setMerchantAccounts(MerchantAccounts merchantAccounts) {
		this.merchantAccounts = merchantAccounts;
	}

	public TenderTypes getTenderTypes() {
		return tenderTypes;
	}

	public void setTenderTypes(TenderTypes tenderTypes) {
		this.tenderTypes = tenderTypes;
	}

	public UserAccounts getUserAccounts() {
		return userAccounts;
	}

	public void setUserAccounts(UserAccounts userAccounts) {
		this.userAccounts = userAccounts;
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	public List<UserPermission> getUserPermissions() {
		return userPermissions;
	}

	public void setUserPermissions(List<UserPermission> userPermissions) {
		this.userPermissions = userPermissions;
	}

}
