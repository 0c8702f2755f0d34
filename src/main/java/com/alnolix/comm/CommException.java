/*
 * Checked exception for communication failures that keeps the causing Throwable, readable through
 * getOrigException, beside its own message.
 */
package com.alnolix.comm;

public class CommException extends Exception {
	private Throwable m_Throwable;

	public CommException(String msg, Throwable th) {
		super(msg);
		this.m_Throwable = th;
	}

	public CommException(Throwable th) {
		this(th.getMessage(), th);
	}

	public CommException(String msg) {
		this(msg, null);
	}

	public Throwable getOrigException() {
		return m_Throwable;
	}
}
