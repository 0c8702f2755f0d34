/*
 * Serializable bean carrying two version strings, the download URL as a string, and a flag. It
 * computes nothing itself, so the flag holds whatever the code that fills the bean sets.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * Installed and current product versions, and whether an update can be downloaded.
 */
public class ProductUpdateDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String currentProductVersion;
	private String currentProductVersionDownloadUrl;
	private String productVersion;
	/**
	 * Nullable Boolean, so besides true and false it can be unset.
	 */
	private Boolean isUpdate;

	public String getCurrentProductVersion() {
		return currentProductVersion;
	}

	public void setCurrentProductVersion(String currentProductVersion) {
		this.currentProductVersion = currentProductVersion;
	}

	public String getCurrentProductVersionDownloadUrl() {
		return currentProductVersionDownloadUrl;
	}

	public void setCurrentProductVersionDownloadUrl(String currentProductVersionDownloadUrl) {
		this.currentProductVersionDownloadUrl = currentProductVersionDownloadUrl;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public Boolean getIsUpdate() {
		return isUpdate;
	}

	public void setIsUpdate(Boolean isUpdate) {
		this.isUpdate = isUpdate;
	}
}
