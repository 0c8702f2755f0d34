package com.solralio.javapos.devices;

import com.solralio.router.RouterMessage;

/**
 * A service that takes the device's messages (handleEvent, on the device's reader thread) and
 * fires its queued JavaPOS events (the Fire methods, on the service's event thread).
 */
public interface DeviceEventHandler {

    void handleEvent(RouterMessage message);

    void FireDataEvent(RouterMessage message);

    void FireErrorEvent(RouterMessage message);

    void FireDirectIOEvent(RouterMessage message);

    void FireOutputCompleteEvent(RouterMessage message);

    void FireStatusUpdateEvent(RouterMessage message);
}
