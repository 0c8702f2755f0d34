package com.solralio.javapos;

/**
 * Holds the library version string, printed by main and returned by getVersionString().
 */
public final class Version {
    private static final String VF_JAVAPOS_VERSION_STRING = "2.45b";

    /**
     * Does nothing more than print version to console
     * @param args does nothing
     */
    public static void main(String[] args) {
        System.out.println("SolraLio JavaPOS version " + VF_JAVAPOS_VERSION_STRING);
    }

    /** Use this method to retrieve the version of VFJavaPOS at runtime. */
    public static String getVersionString() {
        return VF_JAVAPOS_VERSION_STRING;
    }
}
