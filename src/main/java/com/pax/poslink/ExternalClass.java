package com.pax.poslink;

import java.util.Arrays;

/**
 * Finds the external driver classes the application is deployed with. The system property poslink.drivers names
 * the deployed drivers (class names in this package, comma-separated; by default bluetooth and serialPort_VR100).
 */
public class ExternalClass {

    public enum CLASSTYPE {
        BT("bluetooth"), UART_CASIO_VR100("serialPort_VR100"), UART_CASIO_VR7000("serialPort_VR7000");

        private final String className;

        CLASSTYPE(String className) {
            this.className = className;
        }
    }

    /** The driver's class, or null when the driver is not deployed. */
    public static Object getExtClass(CLASSTYPE type) {
        // Names are matched exactly and case-sensitively. Spaces around commas are dropped by the
        // split, so "bluetooth, serialPort_VR7000" works.
        String drivers = System.getProperty("poslink.drivers", "bluetooth,serialPort_VR100");
        if (!Arrays.asList(drivers.split("\\s*,\\s*")).contains(type.className)) {
            return null;
        }
        try {
            // Returns the Class object itself, not an instance. A listed driver that is absent
            // from the classpath still gives null.
            return Class.forName(ExternalClass.class.getPackageName() + "." + type.className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
