/*
 * Checks two behaviours of EthernetConnectThread. A thread paused with setPleaseWait parks in
 * WAITING until it is released, and then, with shutdown already requested, ends in SHUTDOWN. An
 * IOException with no message maps to PING_RESPONSE_ERROR.
 */
package com.alnolix.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * The connection's ping thread: its pause, and a failed ping whose exception has no message.
 */
class EthernetConnectThreadTest {

	@Test
	void aPausedThreadWaitsUntilItIsLetGo() throws Exception {
		EthernetConnectThread thread = new EthernetConnectThread(null, "ping");
		thread.setPleaseWait(true);
		thread.start();
		// Polls up to 100 times at 20 ms, about 2 s in all, so the state is asserted only once the
		// pause has had time to take hold.
		for (int i = 0; i < 100 && thread.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(20);
		}
		assertEquals(Thread.State.WAITING, thread.getState());
		// Shutdown is requested before the pause is lifted, so the request is already set when the
		// thread wakes; join then waits at most 5 s for it to end.
		thread.setShutdownRequested(true);
		thread.setPleaseWait(false);
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals(EthernetConnectState.SHUTDOWN, thread.getCurrentState());
	}

	@Test
	void aSocketErrorWithoutAMessageIsAPingError() {
		assertEquals(EthernetConnectState.PING_RESPONSE_ERROR,
				new EthernetConnectThread(null, "ping").checkSocketError(new IOException()));
	}
}
