package com.pelreria.paylink.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * The stored root logging level and the levels it may be set to.
 */
public class LoggingLevelDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here checks that this value is one of loggingLevelList.
	 */
	private String loggingLevel;
	private List<String> loggingLevelList;

	public String getLoggingLevel() {
		return loggingLevel;
	}

	public void setLoggingLevel(String loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public List<String> getLoggingLevelList() {
		return loggingLevelList;
	}

	public void setLoggingLevelList(List<String> loggingLevelList) {
		this.loggingLevelList = loggingLevelList;
	}
}
