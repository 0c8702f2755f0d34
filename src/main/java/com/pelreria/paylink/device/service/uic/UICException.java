/*
 * Exception type for the swipe-only UIC service. UICDeviceService passes these message constants
 * to the constructor, which hands them to DeviceException unchanged.
 */
package com.pelreria.paylink.device.service.uic;

import com.pelreria.paylink.device.service.base.DeviceException;

public class UICException extends DeviceException {
    
    public static String MSR_FAILED = "Card Read Failed";
    public static String NOT_SUPPORTED = "Operation not supported by this terminal.";
    public static String CONNECT_FAILED = "Failed to connect to MSR213E.";
    public static String DISCONNECT_FAILED = "Failed to disconnect from MSR213E.";
    
    public UICException(String message) {
        super(message);
    }
}
