/*
 * Carries four text values (a license key, a version ID, a version name and an OS update date) as
 * a plain serializable bean with no XML binding, and it compares and hashes by reflection over
 * those fields.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ProductInfoDTO implements Serializable{
  private static final long serialVersionUID = 1L;
  private String licenseKey;
  private String productVersionID;
  private String osUpdateDate;
  private String productVersionName;

  public String getProductVersionName() {
    return productVersionName;
  }

  public void setProductVersionName(String productVersionName) {
    this.productVersionName = productVersionName;
  }

  public String getLicenseKey() {
    return licenseKey;
  }

  public void setLicenseKey(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  public String getProductVersionID() {
    return productVersionID;
  }

  public void setProductVersionID(String productVersionID) {
    this.productVersionID = productVersionID;
  }

  public String getOsUpdateDate() {
    return osUpdateDate;
  }

  public void setOsUpdateDate(String osUpdateDate) {
    this.osUpdateDate = osUpdateDate;
  }

  /**
   * Two instances are equal only when all four fields match, with null matching null. hashCode
   * reflects the same four fields, which keeps it consistent with equals.
   */
  @Override
  public boolean equals(Object obj) {
    return EqualsBuilder.reflectionEquals(this, obj);
  }

  @Override
  public int hashCode() {
    return HashCodeBuilder.reflectionHashCode(this);
  }
}
