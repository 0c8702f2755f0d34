/*
 * Checks a port before any access type is chosen. A null port, a null name, or a name not starting
 * with USB, HID or COM (case ignored) each throw Port.PortException. The null checks come first,
 * so getName and toUpperCase never run on null.
 */
package com.pelreria.paylink.device.jpos.port;

public class PortFactory {
    public static Port getPort(Port port) throws Port.PortException {
        Port retObj = null;
        if (port == null) {
            throw new Port.PortException("Port is null.");
        }
        if (port.getName() == null) {
            throw new Port.PortException("Port name is null.");
        }
        // For example, "com3" passes because it becomes "COM3", while "LPT1" throws.
        if ((port.getName().toUpperCase().startsWith("USB") || 
                port.getName().toUpperCase().startsWith("HID") ||
                port.getName().toUpperCase().startsWith("COM")) == false) {
            throw new Port.PortException("Port name must be one of: COM, HID, or USB");
        } else {
            // trim the name to the first three letters to get the access type
            String type = port.getName().toUpperCase().substring(0, 3);
            switch (type) {
                case "HID":
                case "USB":
                case "COM":
                default:
                    break;
            }
        }
        
        return retObj;        
    }
}
