package com.pelreria.paylink.device.domain;

/**
 * A form to show on a form terminal: its name, and the header, column and display texts of BasicCardData.
 */
public class FormData extends BasicCardData {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set.
	 */
	private String formName;

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}
}
