/*
 * Callback that receives a byte buffer together with the count of valid bytes in it.
 */
package com.misanor.service;

public interface Notifier {
    public void dataArrived(int len, byte[] data);
}
