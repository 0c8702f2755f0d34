// Stand-in for the exception of the external Bluetooth driver (see bluetooth.java).
package com.pax.poslink;

public class BluetoothException extends Exception {

    public BluetoothException(String message) {
        super(message);
    }
}
