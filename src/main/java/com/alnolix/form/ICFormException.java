/*
 * Checked exception that carries an integer error code, a description and an optional wrapped
 * exception, each exposed through a getter; the two-argument constructor leaves the wrapped
 * exception null.
 */
package com.alnolix.form;

public class ICFormException extends Exception {

	private String desc;
	private int err;
	private Exception exp;
	private static final int ICF_ERROR = 0;

	public ICFormException(int error, String description, Exception execption) {
		this.desc = description;
		this.err = error;
		this.exp = execption;
	}

	public ICFormException(int error, String description) {
		this(error, description, null);
	}

	public String getDescription() {
		return desc;
	}

	public int getErrorCode() {
		return err;
	}

	public Exception getProprogatedException() {
		return exp;
	}
}
