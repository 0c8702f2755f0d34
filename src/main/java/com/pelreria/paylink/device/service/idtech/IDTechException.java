/*
 * Exception for the IDTech reader. Its message is one of the static texts below, and it adds no
 * behaviour beyond DeviceException.
 */
package com.pelreria.paylink.device.service.idtech;

import com.pelreria.paylink.device.service.base.DeviceException;

public class IDTechException extends DeviceException {
	public static String MSR_FAILED = "Card Read Failed";
	public static String NOT_SUPPORTED = "Operation not supported by this terminal.";
	public static String CONNECT_FAILED = "Failed to connect to IDTech MSR.";
	public static String DISCONNECT_FAILED = "Failed to disconnect from TDTech MSR.";

	public IDTechException(String s) {
		super(s);
	}


}
