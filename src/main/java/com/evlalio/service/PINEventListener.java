/*
 * Callbacks for PIN input: PINEntried receives a byte array, PINChar receives one byte, and
 * PINStopped and PINError take no arguments.
 */
package com.evlalio.service;

public interface PINEventListener
{
    public void PINEntried(byte[] data);
    public void PINStopped();
    public void PINError();
    public void PINChar(byte ch);
}
