package com.alnolix.jpos.services.telium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jpos.services.JposTestRegistry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sim.UiaTerminal;

/**
 * The telium LineDisplay and MSR services as an application reaches them: JavaPOS control, config loader (jpos.xml),
 * factory, service, message handler, TCP or a pty, and the terminal stand-in run in-process.
 */
class TeliumServicesTest {

	/**
	 * Track 1, a space, then track 2. The same swipe is used by every MSR test in this class.
	 */
	private static final String SWIPE = "swipe B4111111111111111^DOE/JOHN^2512101000000 4111111111111111=2512101000000";
	/**
	 * Accumulates across tests and is never cleared, so checks look for substrings.
	 */
	private static final ByteArrayOutputStream shown = new ByteArrayOutputStream();
	private static UiaTerminal terminal;
	private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startTerminal() throws Exception {
		terminal = new UiaTerminal("iPP350", new PrintStream(shown, true));
		int port = terminal.startTcp(0);
		JposTestRegistry.set("TeliumLineDisplay", "port", port);
		JposTestRegistry.set("TeliumMSR", "port", port);
	}

	@AfterAll
	static void stopTerminal() {
		terminal.stop();
	}

	@Test
	void lineDisplayTextReachesTheTerminal() throws Exception {
		LineDisplay display = new LineDisplay();
		display.open("TeliumLineDisplay");
		try {
			display.claim(3000);
			display.setDeviceEnabled(true);
			display.displayText("HELLO", LineDisplayConst.DISP_DT_NORMAL);
			display.displayTextAt(2, 3, "WORLD", LineDisplayConst.DISP_DT_NORMAL);
			display.clearText();
		} finally {
			display.close();
		}
		String log = shown.toString();
		assertTrue(log.contains("display: HELLO\n"), log);
		// Row and column appear in the log exactly as they were passed to displayTextAt.
		assertTrue(log.contains("display at row 2, column 3: WORLD\n"), log);
		// The clear is logged as the received message tag followed by an indented note.
		assertTrue(log.contains("<- 30\n   display cleared"), log);
	}

	@Test
	void swipeArrivesAsDataEventWithTheParsedFields() throws Exception {
		swipe("TeliumMSR", terminal);
	}

	@Test
	void swipeInTheClearHasNoEncryptedTrackData() throws Exception {
		MSR msr = openMsr("TeliumMSR");
		try {
			terminal.act(SWIPE);
			assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS));
			// In a clear-text swipe, both encrypted track lengths stay 0.
			assertEquals(0, msr.getTrack1EncryptedDataLength());
			assertEquals(0, msr.getTrack2EncryptedDataLength());
		} finally {
			msr.close();
		}
	}

	@Test
	void badReadEndsInAnErrorEvent() throws Exception {
		MSR msr = openMsr("TeliumMSR");
		try {
			terminal.act("badread");
			ErrorEvent error = assertInstanceOf(ErrorEvent.class, events.poll(10, TimeUnit.SECONDS));
			// The telium MSR reports a bad read as a generic failure at the input locus, whereas
			// the i6k service uses an extended code.
			assertEquals(JposConst.JPOS_E_FAILURE, error.getErrorCode());
			assertEquals(JposConst.JPOS_EL_INPUT, error.getErrorLocus());
		} finally {
			msr.close();
		}
	}

	@Test
	void swipeOverAPty(@TempDir Path dir) throws Exception {
		// A separate terminal whose output is discarded. startPty returns the path of the link it
		// created.
		UiaTerminal serial = new UiaTerminal("iPP350", new PrintStream(new ByteArrayOutputStream(), true));
		String link = serial.startPty(dir.resolve("ttyUIA").toString());
		// RXTX only sees serial ports listed in this property, so the link must be named before
		// the service opens it. The property stays set after the test.
		System.setProperty("gnu.io.rxtx.SerialPorts", link);
		JposTestRegistry.set("TeliumMSRSerial", "portName", link);
		try {
			swipe("TeliumMSRSerial", serial);
		} finally {
			// Stops the pty terminal whether or not the swipe passed; the shared TCP terminal
			// keeps running.
			serial.stop();
		}
	}

	private void swipe(String logicalName, UiaTerminal on) throws Exception {
		MSR msr = openMsr(logicalName);
		try {
			on.act(SWIPE);
			assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS));
			assertEquals("B4111111111111111^DOE/JOHN^2512101000000", new String(msr.getTrack1Data()));
			assertEquals("4111111111111111=2512101000000", new String(msr.getTrack2Data()));
			assertEquals("4111111111111111", msr.getAccountNumber());
			assertEquals("2512", msr.getExpirationDate());
			assertEquals("DOE", msr.getSurname());
			// The first name is the part of track 1 between '/' and the second '^'.
			assertEquals("JOHN", msr.getFirstName());
		} finally {
			msr.close();
		}
	}

	private MSR openMsr(String logicalName) throws Exception {
		MSR msr = new MSR();
		// The data and error listeners share one queue, so either kind of event ends the poll, and
		// each test asserts which kind arrived.
		msr.addDataListener(events::add);
		msr.addErrorListener(events::add);
		msr.open(logicalName);
		msr.claim(3000);
		msr.setDeviceEnabled(true);
		msr.setDataEventEnabled(true);
		return msr;
	}
}
