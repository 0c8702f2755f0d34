/*
 * Maps the licence key and customer contact details of a licence activation to and from XML
 * through JAXB field access. Each field is one string element. There is no validation or
 * formatting here, so values are carried exactly as given.
 */
package com.pelreria.paylink.service.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Licence key and customer details of a licence activation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "merchantLicense")
public class MerchantLicense implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Carried as an opaque string; nothing here checks its form.
	 */
	private String licenseKey;
	private String ownerName;
	private String email;
	private String phone;
	private String companyName;
	/**
	 * Up to three free-form address lines; the second and third may stay null.
	 */
	private String address;
	private String address2;
	private String address3;
	private String city;
	/**
	 * Free text, not checked against any list of states.
	 */
	private String state;
	/**
	 * A string rather than a number, so leading zeros and letters are kept.
	 */
	private String postalCode;

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getAddress3() {
		return address3;
	}

	public void setAddress3(String address3) {
		this.address3 = address3;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
}
