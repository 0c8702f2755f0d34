package com.pelreria.paylink.service.util;

/**
 * Constants shared by the services.
 */
public class Constants {

	/**
	 * Index of the payment gateway row written by licence activation; only one such row is kept.
	 */
	public static final int LICENCE_SERVER_ROW_INDEX = 0;

	/**
	 * Event named with each audit log entry.
	 */
	public enum EVENT {
		ACTIVATE, DELETE, LINE_DISPLAY, LIST, SAVE, SEARCH, TRANSACTION, UPDATE, VALIDATE
	}
}
