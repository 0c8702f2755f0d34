/*
 * Drives the JavaPOS controls for the Et1k logical names end to end against an in-process
 * UiaTerminal on a TCP port the system picks. startTerminal runs once before all tests and writes
 * that port into every Et1k entry of the shared registry. Each test then opens a control, claims
 * and enables it, and scripts the terminal with act(...). It checks the results through control
 * properties, the events in its queue and the terminal's log in shown. Every test closes its
 * control in finally.
 */
package com.alnolix.jpos.services.et1k;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.api.jpos.Form;
import com.alnolix.api.jpos.services.IngenicoPINPadService17;
import com.alnolix.jpos.services.JposTestRegistry;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.MSR;
import jpos.MSRConst;
import jpos.PINPad;
import jpos.SignatureCapture;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sim.UiaTerminal;

/**
 * The et1k services as an application reaches them: JavaPOS control (the project's Form control for forms), config
 * loader (jpos.xml), factory, service, MessageHandler_Et1k over TCP, and the terminal stand-in run in-process as the
 * et1k model, which answers the 5992 messages.
 */
class Et1kServicesTest {

	/**
	 * Everything the terminal prints collects here for the whole class, so most checks search the
	 * full log, and one test slices off the earlier text with shown.size().
	 */
	private static final ByteArrayOutputStream shown = new ByteArrayOutputStream();
	private static UiaTerminal terminal;
	/**
	 * JUnit makes a new instance per test, so each test's listeners add to their own queue and see
	 * no events left over from another test.
	 */
	private final BlockingQueue<DataEvent> events = new LinkedBlockingQueue<>();

	/** The PINPad control with its service's own API, as an application casts it. */
	static class ServicePINPad extends PINPad {
		/**
		 * service is the protected field the subclass can read, and the cast fails if the entry's
		 * service does not implement IngenicoPINPadService17.
		 */
		IngenicoPINPadService17 extended() {
			return (IngenicoPINPadService17) service;
		}
	}

	@BeforeAll
	static void startTerminal() throws Exception {
		terminal = new UiaTerminal("et1k", new PrintStream(shown, true));
		// Port 0 lets the system choose a free port; the bound port that comes back goes into the
		// registry below.
		int port = terminal.startTcp(0);
		// Each logical name is Et1k plus the category. set changes the loaded JposEntry, so the
		// service gets this port when a control opens it.
		for (String name : new String[] {"LineDisplay", "MSR", "PINPad", "SignatureCapture", "Form"}) {
			JposTestRegistry.set("Et1k" + name, "port", port);
		}
	}

	@AfterAll
	static void stopTerminal() {
		terminal.stop();
	}

	/**
	 * Waits up to 10 s, and assertInstanceOf fails on the null a timeout returns, so a missing
	 * event fails as an assertion and not as a NullPointerException.
	 */
	private DataEvent nextEvent() throws InterruptedException {
		return assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void lineDisplayTextAtCarriesTheEntrysFont() throws Exception {
		LineDisplay display = new LineDisplay();
		display.open("Et1kLineDisplay");
		try {
			display.claim(3000);
			display.setDeviceEnabled(true);
			display.displayText("HELLO", LineDisplayConst.DISP_DT_NORMAL);
			display.displayTextAt(2, 3, "WORLD", LineDisplayConst.DISP_DT_NORMAL);
			display.clearText();
			// Window 1 must be accepted and read back, and window 2 must throw JposException.
			display.setCurrentWindow(1);
			assertEquals(1, display.getCurrentWindow());
			assertThrows(JposException.class, () -> display.setCurrentWindow(2));
		} finally {
			display.close();
		}
		String log = shown.toString();
		assertTrue(log.contains("display: HELLO\n"), log);
		// font 2 and attribute 1 of the entry: attribute in the high nibble
		assertTrue(log.contains("display at row 2, column 3, font 12: WORLD\n"), log);
		assertTrue(log.contains("<- 31\n   screen cleared"), log);
	}

	@Test
	void swipeAndTapArriveAsDataEventsWithTheParsedFields() throws Exception {
		MSR msr = new MSR();
		msr.addDataListener(events::add);
		msr.open("Et1kMSR");
		try {
			msr.claim(3000);
			msr.setDeviceEnabled(true);
			msr.setDataEventEnabled(true);
			// The action text holds track 1 and track 2, separated by a space, as a swipe would
			// deliver them.
			terminal.act("swipe B4111111111111111^DOE/JOHN^2512101000000 4111111111111111=2512101000000");
			assertTrue(nextEvent().getStatus() > 1); // packed track lengths
			assertEquals("B4111111111111111^DOE/JOHN^2512101000000", new String(msr.getTrack1Data()));
			assertEquals("4111111111111111=2512101000000", new String(msr.getTrack2Data()));
			assertEquals("4111111111111111", msr.getAccountNumber());
			// 2512 follows the second caret of track 1, and DOE comes before its slash.
			assertEquals("2512", msr.getExpirationDate());
			assertEquals("DOE", msr.getSurname());
			// JavaPOS clears DataEventEnabled when it delivers a data event, so it is set again,
			// or the tap would be queued and never reach the listener.
			msr.setDataEventEnabled(true);
			terminal.act("tap B5500000000000004^ROE/JANE^2712101000000 5500000000000004=2712101000000");
			assertEquals(1, nextEvent().getStatus()); // contactless: the entry's rfid mode
			assertEquals("5500000000000004", msr.getAccountNumber());
		} finally {
			msr.close();
		}
	}

	@Test
	void badReadArrivesAsErrorEvent() throws Exception {
		BlockingQueue<ErrorEvent> errors = new LinkedBlockingQueue<>();
		MSR msr = new MSR();
		msr.addErrorListener(errors::add);
		msr.open("Et1kMSR");
		try {
			msr.claim(3000);
			msr.setDeviceEnabled(true);
			msr.setDataEventEnabled(true);
			terminal.act("badread");
			// The bad read must come as an ErrorEvent with JPOS_E_FAILURE within 10 s; a null poll
			// fails assertInstanceOf.
			assertEquals(JposConst.JPOS_E_FAILURE, assertInstanceOf(ErrorEvent.class, errors.poll(10, TimeUnit.SECONDS)).getErrorCode());
		} finally {
			msr.close();
		}
	}

	@Test
	void tracksToReadCanBeNarrowedAndTakeTrackThree() throws Exception {
		MSR msr = new MSR();
		msr.open("Et1kMSR");
		try {
			// The control is only opened, not claimed or enabled, so TracksToRead is set and read
			// back with the device idle.
			msr.setTracksToRead(MSRConst.MSR_TR_1);
			assertEquals(MSRConst.MSR_TR_1, msr.getTracksToRead());
			msr.setTracksToRead(MSRConst.MSR_TR_1_2_3);
			assertEquals(MSRConst.MSR_TR_1_2_3, msr.getTracksToRead());
		} finally {
			msr.close();
		}
	}

	private ServicePINPad openPinPad() throws Exception {
		ServicePINPad pinPad = new ServicePINPad();
		pinPad.addDataListener(events::add);
		pinPad.open("Et1kPINPad");
		pinPad.claim(3000);
		pinPad.setDeviceEnabled(true);
		pinPad.setAccountNumber("4111111111111111");
		// JavaPOS amounts are in units of 1/10000, so 123400 is 12.34, which the terminal log
		// later shows as 1234 cents.
		pinPad.setAmount(123400);
		return pinPad;
	}

	@Test
	void pinEntryGivesThePinBlockAndKsnThenTheAmountIsConfirmed() throws Exception {
		ServicePINPad pinPad = openPinPad();
		try {
			pinPad.beginEFTTransaction("DUKPT", 0);
			pinPad.enablePINEntry();
			terminal.act("pin 1234");
			assertEquals(1, nextEvent().getStatus());
			assertEquals("041225EEEEEEEEEE", pinPad.getEncryptedPIN()); // ISO format 0, PAN 4111111111111111
			// Only the fixed prefix is matched exactly; the last five hex digits may differ.
			assertTrue(pinPad.getAdditionalSecurityInformation().matches("FFFF9876543210E[0-9A-F]{5}"));
			// verifyAmount waits for the terminal's answer, so it runs on another thread while
			// this one waits for the prompt in the log and then acts ok.
			CompletableFuture<Boolean> verified = CompletableFuture.supplyAsync(() -> {
				try {
					return pinPad.extended().verifyAmount(1);
				} catch (JposException e) {
					throw new IllegalStateException(e);
				}
			});
			// Polls the log up to 100 times at 50 ms, about 5 s, so ok is not acted before the
			// service has asked for the amount.
			for (int i = 0; i < 100 && !shown.toString().contains("verify amount: 1234 cents"); i++) {
				Thread.sleep(50);
			}
			terminal.act("ok");
			assertTrue(verified.get(10, TimeUnit.SECONDS));
			pinPad.endEFTTransaction(0);
		} finally {
			pinPad.close();
		}
	}

	@Test
	void verifyAmountBeforePinEntryFailsInsteadOfWaitingForever() throws Exception {
		ServicePINPad pinPad = openPinPad();
		try {
			pinPad.setAmount(56700);
			pinPad.beginEFTTransaction("DUKPT", 0);
			// assertTimeoutPreemptively aborts after 10 s, so a blocking call fails the test
			// instead of hanging it. With no PIN entered, the call must throw JposException.
			assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> assertThrows(JposException.class, () -> pinPad.extended().verifyAmount(1)));
			pinPad.endEFTTransaction(0);
		} finally {
			pinPad.close();
		}
	}

	@Test
	void cancelledPinEntryEndsWithStatusTwoAndNoPin() throws Exception {
		ServicePINPad pinPad = openPinPad();
		try {
			// Uses the M/S transaction type with key 3. After cancel, status must be 2 and
			// EncryptedPIN empty.
			pinPad.beginEFTTransaction("M/S", 3);
			pinPad.enablePINEntry();
			terminal.act("cancel");
			assertEquals(2, nextEvent().getStatus());
			assertEquals("", pinPad.getEncryptedPIN());
			pinPad.endEFTTransaction(0);
		} finally {
			pinPad.close();
		}
	}

	@Test
	void macOfTheUpdatedKeyIsComputedAndVerified() throws Exception {
		ServicePINPad pinPad = openPinPad();
		try {
			pinPad.beginEFTTransaction("DUKPT", 0);
			// The key is set inside an EFT transaction, but computeMAC and verifyMAC run after
			// endEFTTransaction, so the key must outlast the transaction.
			pinPad.updateKey(1, "0123456789ABCDEFFEDCBA9876543210");
			pinPad.endEFTTransaction(0);
			String mac = pinPad.extended().computeMAC(1, 0, "HELLO WORLD");
			assertEquals("A0E8C56B", mac); // 3DES CBC-MAC of the zero-padded message
			assertTrue(pinPad.extended().verifyMAC(1, mac, "HELLO WORLD"));
			// A wrong MAC must give false, not an exception.
			assertFalse(pinPad.extended().verifyMAC(1, "00000000", "HELLO WORLD"));
		} finally {
			pinPad.close();
		}
	}

	/**
	 * (-1,-1) marks a pen lift before, between and after the strokes: three points, then two, as
	 * the two sign actions send them.
	 */
	private static final Point[] SIGNED = {new Point(-1, -1), new Point(100, 200), new Point(110, 190),
		new Point(120, 195), new Point(-1, -1), new Point(200, 180), new Point(205, 185), new Point(-1, -1)};

	@Test
	void aButtonEndsTheCaptureAndThePointsComeBackThroughTheDecoder() throws Exception {
		SignatureCapture sigCap = openSignatureCapture();
		try {
			sigCap.beginCapture("SampleForm");
			terminal.act("sign 100,200 110,190 120,195");
			terminal.act("sign 200,180 205,185");
			terminal.act("button 1");
			// The status equals the number of the button pressed, as it does in the form test with
			// button 2.
			assertEquals(1, nextEvent().getStatus());
			assertArrayEquals(SIGNED, sigCap.getPointArray());
		} finally {
			sigCap.close();
		}
	}

	@Test
	void realTimePointsComeStrokeByStroke() throws Exception {
		SignatureCapture sigCap = openSignatureCapture();
		try {
			sigCap.setRealTimeDataEnabled(true);
			sigCap.beginCapture("SampleForm");
			terminal.act("sign 100,200 110,190 120,195");
			nextEvent();
			// In real-time mode the first stroke raises its own event. Its points are elements 1
			// to 4 of SIGNED: the stroke and the lift after it, without the leading lift.
			assertArrayEquals(Arrays.copyOfRange(SIGNED, 1, 5), sigCap.getPointArray());
			sigCap.endCapture();
		} finally {
			sigCap.close();
		}
	}

	/**
	 * Opens, claims, enables and turns on data events, so each test only begins the capture and
	 * then closes the control.
	 */
	private SignatureCapture openSignatureCapture() throws Exception {
		SignatureCapture sigCap = new SignatureCapture();
		sigCap.addDataListener(events::add);
		sigCap.open("Et1kSignatureCapture");
		sigCap.claim(3000);
		sigCap.setDeviceEnabled(true);
		sigCap.setDataEventEnabled(true);
		return sigCap;
	}

	private Form openForm() throws Exception {
		Form form = new Form();
		form.addDataListener(events::add);
		form.open("Et1kForm");
		form.claim(3000);
		form.setDeviceEnabled(true);
		form.setDataEventEnabled(true);
		return form;
	}

	@Test
	void formResultsComeBackOnceAButtonEndsIt() throws Exception {
		Form form = openForm();
		try {
			form.startForm("SampleForm", false);
			// The check comes straight after startForm, so the form text must be logged before the
			// call returns.
			assertTrue(shown.toString().contains("form text at row 1, column 1: Total 12.34 - please sign"));
			terminal.act("sign 100,200 110,190 120,195");
			terminal.act("survey 1 2");
			terminal.act("button 2");
			assertEquals(2, nextEvent().getStatus());
			form.endForm();
			assertArrayEquals(new byte[] {2, 1, 1, 0}, form.getButtonData());
			assertArrayEquals(new byte[] {1, 2}, form.getSurveyData());
			// Only one stroke was signed, so the points run from the leading lift to the lift
			// after that stroke.
			assertArrayEquals(Arrays.copyOfRange(SIGNED, 0, 5), form.getPointArray());
		} finally {
			form.close();
		}
	}

	@Test
	void aStoredFormIsShownByNumberAndTheKeypadTakesKeys() throws Exception {
		Form form = openForm();
		try {
			form.storeForm("SampleForm");
			form.startForm("SampleForm", true);
			// The log must show the form stored in flash, then the next message sent to the
			// terminal.
			assertTrue(shown.toString().contains("form 1 stored in flash\n<- 21 [2] 00 01 |..|\n"));
			form.setPrompt("ZIP code");
			form.displayKeypad();
			terminal.act("keys 90210");
			assertEquals(1, nextEvent().getStatus());
			assertEquals("90210", form.getKeyedData());
			assertTrue(shown.toString().contains("keypad: ZIP code"));
		} finally {
			form.close();
		}
	}

	@Test
	void aMalformedFormFileIsRefusedBeforeAnyPacketIsSent(@TempDir Path dir) throws Exception {
		// x:two is not a number, so the form file cannot be parsed.
		Files.writeString(dir.resolve("sample-form.txt"), "header\nButton->[x:two][y:25][cx:8][cy:3][id:1]\n");
		// The control must open while ConfigPath points at this directory. The value is restored
		// right after open, so later tests read the usual form files.
		JposTestRegistry.set("Et1kForm", "ConfigPath", dir + "/");
		Form form;
		try {
			form = openForm();
		} finally {
			JposTestRegistry.set("Et1kForm", "ConfigPath", "target/classes/et1k/");
		}
		try {
			// Only log text written after this point is searched, so earlier tests' messages don't
			// count.
			int before = shown.size();
			JposException e = assertThrows(JposException.class, () -> form.startForm("SampleForm", false));
			assertEquals(111, e.getErrorCode());
			// The newer log text must not contain that message, so the file is refused before
			// anything is sent.
			assertFalse(shown.toString().substring(before).contains("<- 11"));
		} finally {
			form.close();
		}
	}
}
