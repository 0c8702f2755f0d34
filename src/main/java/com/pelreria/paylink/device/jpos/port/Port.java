package com.pelreria.paylink.device.jpos.port;

/**
 * A device port named by its access type and number, e.g. "COM1", "USB0" or "HID1" (see PortFactory).
 */
public interface Port {

    String getName();

    /**
     * A checked exception, so callers must catch or declare it; it carries only a message.
     */
    class PortException extends Exception {
        private static final long serialVersionUID = 1L;

        public PortException(String message) {
            super(message);
        }
    }
}
