package com.alnolix.jpos.services.telium;

import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.services.MessageHandlerClient;

import java.util.ArrayList;
import java.util.List;

import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * Comm bus related thread.
 */
public class CommDaemon extends Thread {

	/**
	 * Set by nothing in this class; the run loop stops only on interruption.
	 */
	private boolean bstop = false;
	private static Logger s_Logger = Logger
			.getLogger(CommDaemon.class);
	// clients registered with this comm daemon
	private List<MessageHandlerClient> clientList = new ArrayList<MessageHandlerClient>();
	public MessageHandler m_msgHandler;
	public JposEntry m_jposentry;
	private Object oExit = new Object();
	/**
	 * Captured by run(), so it stays null until the thread has actually started;
	 * stopCommBusReset() before that point does nothing.
	 */
	private Thread m_thread = null;

	public CommDaemon(JposEntry entry, MessageHandler msgHandler) {
		m_jposentry = entry;
		m_msgHandler = msgHandler;
	}

	/**
	 * add a client to the listener list of this comm daemon.
	 * 
	 * @param client
	 */
	synchronized public void addEventListener(MessageHandlerClient client) {
		// Both the method and the list are locked, so callers that hold either lock see a
		// consistent listener list.
		synchronized (clientList) {
			if (!clientList.contains(client)) {
				clientList.add(client);
				s_Logger.info("add event listener for Comm Daemon thread: "
						+ client); //$NON-NLS-1$
				s_Logger.info("comm daemon listener number: "
						+ clientList.size());
			}
			// Waiters on clientList are woken even when the client was already present.
			clientList.notifyAll();
		}

	}

	/**
	 * remove an object from client list.
	 * 
	 * @param client
	 */
	synchronized public void removeEventListener(MessageHandlerClient client) {
		synchronized (clientList) {
			if (clientList.contains(client)) {
				clientList.remove(client);
				s_Logger.info("remove event listener for Comm Daemon thread: "
						+ client); //$NON-NLS-1$
				s_Logger.info("comm daemon listener number: "
						+ clientList.size());
			}
			clientList.notifyAll();
		}
	}
	
	synchronized public int getEventListenerNumber(){
		synchronized (clientList) {
			s_Logger.info("comm listener number: "
					+ clientList.size());
			return clientList.size();
		}
	}

	/**
	 * send the command enabling the comm bus reset, unless the terminal is activated.
	 */
	synchronized public void enableCommBusReset() {
		byte[] data = new byte[1];
		data[0] = 0x01;
		try {
			// An activated terminal is left untouched, so no 0xC0 command goes out while a
			// transaction may be in progress.
			if (m_msgHandler.getTerminalActivated()) {
				return;
			}
			// enable comm reset during 1.5 seconds.
			m_msgHandler.sendRcvMsg((byte) 0xC0, data, 1);
		} catch (Exception ex) {
			s_Logger.warn(
					"Exception at enableCommBusReset: " + ex.getMessage(), ex); //$NON-NLS-1$
		}
	}

	/**
	 * send the command disabling the comm bus reset, unless the terminal is activated.
	 */
	synchronized public void disableCommBusReset() {
		byte[] data = new byte[1];
		data[0] = 0x00;
		try {
			if (m_msgHandler.getTerminalActivated()) {
				return;
			}
			// disable comm reset
			m_msgHandler.sendRcvMsg((byte) 0xC0, data, 1);
		} catch (Exception ex) {
			s_Logger.warn(
					"Exception at disableCommBusReset: " + ex.getMessage(), ex); //$NON-NLS-1$
		}
	}

	@Override
	public void run() {
		s_Logger.debug("Comm Daemon thread starts");
		Thread.currentThread().setName("TAG_INGENICO_CommDaemon");
		m_thread = Thread.currentThread();
		// Only the interrupt flag ends the loop; an interrupt that lands during sleep clears the
		// flag and is handled by the catch below.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// send comm bus reset command to keep communication buses alive
				enableCommBusReset();

				// The sleep matches the 1.5 second window that each enable command opens, so the
				// reset stays enabled without a gap.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				s_Logger.info("Comm Deamon is interrupted");
				break;
			}
		}
		try {
			// Runs on every exit path of the loop, so the bus reset is turned off once the thread
			// ends.
			disableCommBusReset();
		} catch (Exception ex) {
			s_Logger.error("disableCommBusReset exception: " + ex); //$NON-NLS-1$
		}
		s_Logger.info("Comm Daemon thread exists");
	}

	public void stopCommBusReset() {
		s_Logger.debug("try to stop Com Daemon thread");
		try {

			if (m_thread != null && m_thread.isAlive()) {
				m_thread.interrupt();
			}
			s_Logger.info("comm daemon thread has been interrupted to stop");
			// Polls every 50 ms until the thread dies and interrupts again if the flag has been
			// cleared, for example when sendRcvMsg swallowed it.
			while (m_thread != null && m_thread.isAlive()) {
				s_Logger.info("waiting for comm daemon thread exist ...");
				Thread.sleep(50);
				if (!m_thread.isInterrupted()) {
					s_Logger.info("Interrupt comm daemon thread again");
					m_thread.interrupt();
				}
			}
			// Cleared only after the thread has died; the comm daemon cannot be restarted through
			// this same thread object.
			m_thread = null;
			s_Logger.info("Comm Daemon has been stopped");
		} catch (Exception exd) {
			s_Logger.warn("stop comm bus reset exception: " + exd); //$NON-NLS-1$
		} catch (Throwable tex) {
			s_Logger.warn("stop comm bus reset throwable: " + tex); //$NON-NLS-1$
		}
	}
}
