package com.braviren.terminalupdatetool;

/**
 * Provides callbacks to the UI so that it can be updated with real time update status information.
 */
public interface StatusListener {
    /**
     * finished is true only once the whole update process has completed.
     */
    public void updateStatus(String status, boolean finished);
}
