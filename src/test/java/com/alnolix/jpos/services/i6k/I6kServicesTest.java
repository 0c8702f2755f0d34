package com.alnolix.jpos.services.i6k;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.api.jpos.Form;
import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoMSRService17;
import com.alnolix.jpos.services.JposTestRegistry;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.BaseJposControl;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.MSR;
import jpos.MSRConst;
import jpos.PINPad;
import jpos.PINPadConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sim.UiaTerminal;

/**
 * The i6k services as an application reaches them: JavaPOS control (the Form category through
 * com.alnolix.api.jpos.Form), config loader (jpos.xml), factory, service, MessageHandler_I6k over TCP, and the
 * terminal stand-in run in-process as an i6780. The forms are the sample data the build copies to target/classes/i6k.
 */
class I6kServicesTest {

	private static final Path SAMPLES = Paths.get("target", "classes", "i6k");
	/**
	 * Collects everything the terminal prints, through an autoflushing PrintStream. It is never
	 * reset, so output from earlier tests stays in it, and assertions search it with contains
	 * rather than comparing it whole.
	 */
	private static final ByteArrayOutputStream shown = new ByteArrayOutputStream();
	private static UiaTerminal terminal;
	/**
	 * Listeners on each control feed events into this queue, which carries them from the event
	 * thread to the test thread. Under JUnit's default per-method lifecycle, each test gets a
	 * fresh queue.
	 */
	private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startTerminal() throws Exception {
		terminal = new UiaTerminal("i6780", new PrintStream(shown, true));
		// The returned port is the one the terminal actually bound, and it is the value the
		// services must be given.
		int port = terminal.startTcp(0);
		// Every i6k logical name that the tests open points at this one terminal. This must be
		// done before any control's open reads its entry.
		for (String name : List.of("I6kMSR", "I6kPINPad", "I6kLineDisplay", "I6kForm")) {
			JposTestRegistry.set(name, "port", port);
		}
	}

	@AfterAll
	static void stopTerminal() {
		terminal.stop();
	}

	@Test
	void swipeArrivesAsDataEventWithTheParsedFields() throws Exception {
		MSR msr = new MSR();
		// The poll below waits up to 10 seconds and returns null on timeout, which then fails
		// assertInstanceOf.
		msr.addDataListener(events::add);
		open(msr, "I6kMSR");
		try {
			// Data events are enabled before the terminal acts, so the swipe's event is delivered
			// rather than held.
			msr.setDataEventEnabled(true);
			// Track 1 comes first and track 2 second, separated by a space. From track 1, the
			// account number is the digits before the first '^' (4111111111111111), the surname is
			// the part before '/' (DOE), and the expiration date is the first four digits after
			// the second '^' (2512).
			terminal.act("swipe B4111111111111111^DOE/JOHN^2512101000000 4111111111111111=2512101000000");
			assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS));
			assertEquals("B4111111111111111^DOE/JOHN^2512101000000", new String(msr.getTrack1Data()));
			assertEquals("4111111111111111=2512101000000", new String(msr.getTrack2Data()));
			assertEquals("4111111111111111", msr.getAccountNumber());
			assertEquals("2512", msr.getExpirationDate());
			assertEquals("DOE", msr.getSurname());
		} finally {
			msr.close();
		}
	}

	@Test
	void badReadArrivesAsErrorEvent() throws Exception {
		MSR msr = new MSR();
		msr.addErrorListener(events::add);
		open(msr, "I6kMSR");
		try {
			msr.setDataEventEnabled(true);
			terminal.act("badread");
			ErrorEvent error = assertInstanceOf(ErrorEvent.class, events.poll(10, TimeUnit.SECONDS));
			// For the i6k MSR, a bad read is reported through the extended error code
			// JPOS_EMSR_START.
			assertEquals(MSRConst.JPOS_EMSR_START, error.getErrorCodeExtended());
		} finally {
			msr.close();
		}
	}

	@Test
	void tracksToReadCanBeNarrowed() throws Exception {
		MSR msr = open(new MSR(), "I6kMSR");
		try {
			msr.setTracksToRead(MSRConst.MSR_TR_1);
			// Only checks that the narrowed value is read back; no swipe follows.
			assertEquals(MSRConst.MSR_TR_1, msr.getTracksToRead());
		} finally {
			msr.close();
		}
	}

	@Test
	void msrDirectIOReturnsTheTerminalsAnswer() throws Exception {
		MSR msr = open(new MSR(), "I6kMSR");
		try {
			// Calls the service's own directIO through a cast, with command 8 and null data. The
			// answer carries the terminal's reply bytes as its source.
			DirectIOData data = ((IngenicoMSRService17) service(msr)).directIO((byte) 0x08, null);
			assertEquals(8, data.getCommand());
			assertTrue(new String((byte[]) data.getSource()).contains("APP VERS=3.10\n"));
		} finally {
			msr.close();
		}
	}

	@Test
	void pinEntryGivesEncryptedPinAndKsnAfterStoringThePinForm() throws Exception {
		PINPad pad = openPinPad();
		try {
			pad.enablePINEntry();
			// Data events are enabled after enablePINEntry but before the terminal acts.
			pad.setDataEventEnabled(true);
			terminal.act("pin 1234");
			DataEvent event = assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS));
			assertEquals(PINPadConst.PPAD_SUCCESS, event.getStatus());
			assertEquals("041225EEEEEEEEEE", pad.getEncryptedPIN());
			// The pattern fixes the first fifteen characters and accepts any five hex digits after
			// them.
			assertTrue(pad.getAdditionalSecurityInformation().matches("FFFF9876543210E[0-9A-F]{5}"));
			String log = shown.toString();
			// These two stores are made by beginEFTTransaction in openPinPad. The byte counts are
			// the sizes of the sample files.
			assertTrue(log.contains("stored pin.icg (172 bytes)\n") && log.contains("stored logo.bmp (94 bytes)\n"), log);
		} finally {
			pad.close();
		}
	}

	@Test
	void cancelledPinEntryGivesNoPin() throws Exception {
		PINPad pad = openPinPad();
		try {
			pad.enablePINEntry();
			pad.setDataEventEnabled(true);
			terminal.act("cancel");
			DataEvent event = assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS));
			assertEquals(PINPadConst.PPAD_CANCEL, event.getStatus());
			// A cancel still yields a DataEvent, but with PPAD_CANCEL as its status and an empty
			// encrypted PIN.
			assertEquals("", pad.getEncryptedPIN());
		} finally {
			pad.close();
		}
	}

	@Test
	void retrieveFileGivesTheFileStoredOnTheTerminal() throws Exception {
		PINPad pad = openPinPad();
		try {
			// pin.icg reaches the terminal during openPinPad's transaction, so "pinentry" can be
			// read back within this same test.
			assertEquals(Files.readString(SAMPLES.resolve("pin.icg")),
					((PINPadService) service(pad)).retrieveFile("pinentry"));
		} finally {
			pad.close();
		}
	}

	@Test
	void lineDisplayShowsTextAndAWindowInTheFormsScrollingArea(@TempDir Path forms) throws Exception {
		for (String form : List.of("window0.icg", "window1.icg")) {
			Files.copy(SAMPLES.resolve(form), forms.resolve(form));
		}
		// Points the display's ConfigPath at a temporary folder that holds only the two window
		// forms.
		JposTestRegistry.set("I6kLineDisplay", "ConfigPath", forms + "/");
		LineDisplay display = open(new LineDisplay(), "I6kLineDisplay");
		try {
			display.displayText("HELLO", 0);
			// The arguments are viewport row 2, column 0, viewport size 10x40 and window size
			// 10x40. In the log, this shows up as window1.icg being stored together with its
			// scrolling area.
			display.createWindow(2, 0, 10, 40, 10, 40);
			display.displayText("LINE 1", 0);
			display.destroyWindow();
		} finally {
			display.close();
		}
		// All log checks run after close, against output gathered while the display was in use.
		String log = shown.toString();
		assertTrue(log.contains("shown: window0.icg"), log);
		assertTrue(log.contains("display: HELLO\n"), log);
		assertTrue(log.contains("stored window1.icg (254 bytes), scrolling area [x:0][y:16][cx:320][cy:160]\n"), log);
		assertTrue(log.contains("display: LINE 1\n"), log);
	}

	@Test
	void formBringsBackButtonSignatureAndKeyedData() throws Exception {
		Form form = new Form();
		form.addDataListener(events::add);
		open(form, "I6kForm");
		try {
			form.startForm("signform", false);
			assertTrue(form.formExists("signform", false));
			assertTrue(form.checkVersion("signform"));
			form.setDataEventEnabled(true);
			// The strokes are sent before the button. The DataEvent that the poll takes carries
			// the button number 2 as its status.
			terminal.act("sign 10 20 30 40");
			terminal.act("button 2");
			assertEquals(2, assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS)).getStatus());
			assertEquals(0x11, form.getFormData());
			form.endForm();
			// getPointArray is read after endForm. The two signed points are followed by a (-1,-1)
			// pen lift.
			assertArrayEquals(new Point[] {new Point(10, 20), new Point(30, 40), new Point(-1, -1)},
					form.getPointArray());
			form.enableKeypad();
			// JavaPOS clears DataEventEnabled after each delivered DataEvent, so it must be set
			// again before the keyed entry can raise one.
			form.setDataEventEnabled(true);
			terminal.act("keys 1234");
			assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS));
			assertEquals("1234", form.getKeyedData());
		} finally {
			form.close();
		}
	}

	@Test
	void checkVersionTakesAFormFileName() throws Exception {
		Form form = open(new Form(), "I6kForm");
		try {
			form.startForm("signform", false);
			// checkVersion also accepts the form's file name (sign.icg, the value that signform
			// maps to), not only the form key.
			assertTrue(form.checkVersion("sign.icg"));
		} finally {
			form.close();
		}
	}

	@Test
	void formFileThatDoesNotExistIsRefused() throws Exception {
		// Points signform at a file that doesn't exist. startForm then fails with a message that
		// names the key.
		JposTestRegistry.set("I6kForm", "signform", "nosuch.icg");
		Form form = open(new Form(), "I6kForm");
		try {
			JposException e = assertThrows(JposException.class, () -> form.startForm("signform", false));
			assertTrue(e.getMessage().contains("[signform] contains invalid value"), e.getMessage());
		} finally {
			form.close();
			// Restores the mapping even when an assertion fails, because the other Form tests
			// share the registry and need sign.icg.
			JposTestRegistry.set("I6kForm", "signform", "sign.icg");
		}
	}

	/** A PINPad in a DUKPT transaction (which stores the entry's PIN entry form on the terminal). */
	private PINPad openPinPad() throws Exception {
		// Only the data listener is added here. Callers enable PIN entry and data events
		// themselves, after this returns.
		PINPad pad = new PINPad();
		pad.addDataListener(events::add);
		open(pad, "I6kPINPad");
		pad.setAccountNumber("4111111111111111");
		pad.beginEFTTransaction("DUKPT", 0);
		return pad;
	}

	/**
	 * Generic, so callers keep the concrete control type. It returns the same control it was
	 * given, so the call can be used inline.
	 */
	private static <C extends BaseJposControl> C open(C control, String logicalName) throws Exception {
		control.open(logicalName);
		// Waits up to 3000 ms for exclusive access.
		control.claim(3000);
		control.setDeviceEnabled(true);
		return control;
	}

	/** The service behind the control, for the service's own calls (an application casts it to them). */
	private static Object service(BaseJposControl control) throws Exception {
		// Reads the field by reflection on BaseJposControl. This depends on the JavaPOS library
		// keeping that field name; setAccessible lets the read succeed whatever the field's
		// access.
		Field service = BaseJposControl.class.getDeclaredField("service");
		service.setAccessible(true);
		return service.get(control);
	}
}
