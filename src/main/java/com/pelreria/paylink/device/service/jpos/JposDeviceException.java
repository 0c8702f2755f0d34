/*
 * Checked exception raised by JposDeviceService when a JavaPOS device step fails, carrying one of
 * the fixed messages below.
 */
package com.pelreria.paylink.device.service.jpos;

public class JposDeviceException extends Exception {

    /**
     * Each string names the lifecycle step that failed and is passed as the exception message; no
     * cause or error code is kept alongside it.
     */
    public static String OPEN_FAIL = "Failed to open.";
    public static String CLAIM_FAIL = "Failed to claim.";
    public static String ENABLE_FAIL = "Failed to enable.";
    public static String DISABLE_FAIL = "Failed to disable.";
    public static String RELEASE_FAIL = "Failed to release.";
    public static String CLOSE_FAIL = "Failed to close.";
    public static String LISTEN_ADD_FAIL = "Failed to add listeners.";
    public static String LISTEN_REM_FAIL = "Failed to remove listeners.";

    public JposDeviceException(String m) {
        super(m);
    }

}
