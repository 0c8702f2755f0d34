package com.solralio.javapos.admin;

/**
 * Values of the library's own JposEntry properties.
 */
public final class PropertiesAdmin {

    /** The "serviceType" of an MSR service entry. */
    public static final String MSRSERVICE = "MSR";

    /**
     * This class holds constants only and is never instantiated.
     */
    private PropertiesAdmin() {
    }
}
