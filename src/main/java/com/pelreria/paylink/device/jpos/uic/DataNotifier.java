/*
 * Callback that ReadMSRServer calls with each read's returned length and its buffer.
 */
package com.pelreria.paylink.device.jpos.uic;

public interface DataNotifier {
    public void dataArrived(int retlen, byte[] buf);
    
}
