package com.solralio.javapos.devices;

import com.solralio.router.RouterMessage;

/**
 * A service that takes the device's messages (handleEvent, on the device's reader thread) and
 * fires its queued JavaPOS data events (FireDataEvent, on the service's event thread).
 */
public interface DeviceEventHandler {

    /**
     * This runs on the device's reader thread, so blocking here holds up every later frame from
     * the device.
     */
    void handleEvent(RouterMessage message);

    void FireDataEvent(RouterMessage message);
}
