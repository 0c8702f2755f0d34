/*
 * Drives PIN entry, signature capture, health checks, directIO jobs, file transfer, firmware
 * update and power reporting through real JavaPOS controls against a UiaTerminal running
 * in-process on a free TCP port. Each test opens a control with open(), which routes every data,
 * error, directIO and status event into the per-test queue. The test plays the terminal user with
 * terminal.act, then reads events with next, directIO or statusUpdate. Checks on what crossed the
 * wire read the terminal's printed log in shown, often only the part after a size mark taken
 * before the call. The registry entries the terminal's port is written into must be set before a
 * control is opened.
 */
package com.alnolix.jpos.services.telium;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jpos.services.JposTestRegistry;
import com.alnolix.sig.decoder.SignatureTools;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import jpos.BaseJposControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.MSR;
import jpos.PINPad;
import jpos.PINPadConst;
import jpos.SignatureCapture;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sim.UiaTerminal;

/**
 * The telium PINPad, SignatureCapture, health checks, key exchange, file download and power reporting as an
 * application reaches them: JavaPOS control, jpos.xml entry, service, message handler over TCP, and the terminal
 * stand-in run in-process, which does the terminal's side of the key exchange, so all of it runs encrypted.
 */
class TeliumTerminalJobsTest {

	/**
	 * Collects everything the simulated terminal prints, across all tests; tests that need only
	 * their own output take shown.size() first and search the substring after it.
	 */
	private static final ByteArrayOutputStream shown = new ByteArrayOutputStream();
	private static UiaTerminal terminal;
	private static int port;
	/**
	 * An instance field, so each test method gets a fresh queue under JUnit's default per-method
	 * lifecycle; events left over from one test cannot leak into the next.
	 */
	private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startTerminal() throws Exception {
		terminal = new UiaTerminal("iPP350", new PrintStream(shown, true));
		// Port 0 lets the socket pick a free port; the port actually bound is returned and shared
		// by every test.
		port = terminal.startTcp(0);
		// Writes that port into the registry for the four logical names the tests open, so each
		// control's service connects to this terminal.
		for (String name : new String[] {"TeliumPINPad", "TeliumSignatureCapture", "TeliumMSR", "TeliumLineDisplay"}) {
			JposTestRegistry.set(name, "port", port);
		}
	}

	@AfterAll
	static void stopTerminal() {
		terminal.stop();
	}

	@Test
	void dukptPinEntryGivesTheFormat0BlockAndTheKsn() throws Exception {
		PINPad pad = open(new PINPad(), "TeliumPINPad");
		try {
			// The prompt list comes from the terminal itself, so the control must be open and
			// enabled before it is read.
			assertEquals("1,2,3,4", pad.getAvailablePromptsList()); // from the terminal's securprompt.xml
			pad.setAccountNumber("4111111111111111");
			pad.setAmount(1250);
			pad.setPrompt(3);
			pad.beginEFTTransaction("DUKPT", 0);
			pad.enablePINEntry();
			terminal.act("pin 1234");
			assertEquals(PINPadConst.PPAD_SUCCESS, assertInstanceOf(DataEvent.class, next()).getStatus());
			assertEquals("041225EEEEEEEEEE", pad.getEncryptedPIN()); // 041234FF.. XOR 0000111111111111
			// The additional security information is a 20-character key serial number: the fixed
			// 15 characters, then five hex digits that may change from entry to entry.
			assertTrue(pad.getAdditionalSecurityInformation().matches("FFFF9876543210E[0-9A-F]{5}"));
			assertEquals(1250, pad.getAmount());
			pad.endEFTTransaction(PINPadConst.PPAD_EFT_NORMAL);
		} finally {
			pad.close();
		}
		// The terminal's log must show the account number set above together with the form and the
		// prompt text, which proves both reached it.
		assertTrue(shown.toString().contains("for account 4111111111111111 on form PINPP350.K3Z: Wrong PIN, enter it again"));
	}

	@Test
	void masterSessionPinEntryGivesTheBlockAlone() throws Exception {
		PINPad pad = startPinEntry("M/S");
		try {
			terminal.act("pin 98765");
			assertInstanceOf(DataEvent.class, next());
			// Format 0 block for the five-digit PIN: 0598765FFFFFFFFF XOR 0000111111111111 gives
			// 0598674EEEEEEEEE.
			assertEquals("0598674EEEEEEEEE", pad.getEncryptedPIN());
			// With the M/S system no key serial number comes back, unlike DUKPT, so the field is
			// empty rather than null.
			assertEquals("", pad.getAdditionalSecurityInformation());
		} finally {
			pad.close();
		}
	}

	@Test
	void pinEntryCancelledOrTimedOutAtTheTerminal() throws Exception {
		PINPad pad = startPinEntry("DUKPT");
		try {
			terminal.act("cancel");
			assertEquals(PINPadConst.PPAD_CANCEL, assertInstanceOf(DataEvent.class, next()).getStatus());
			assertEquals("", pad.getEncryptedPIN());
			pad.endEFTTransaction(PINPadConst.PPAD_EFT_ABNORMAL);
			// A delivered data event turns DataEventEnabled off in JavaPOS, so it must be set
			// again before the second entry can report.
			pad.setDataEventEnabled(true);
			pad.setAccountNumber("4111111111111111"); // the service forgets it once an entry ends
			pad.beginEFTTransaction("DUKPT", 0);
			pad.enablePINEntry();
			terminal.act("timeout");
			// A timeout at the terminal arrives as an ErrorEvent rather than a DataEvent, and it
			// leaves PIN entry disabled.
			assertEquals(JposConst.JPOS_E_TIMEOUT, assertInstanceOf(ErrorEvent.class, next()).getErrorCode());
			assertFalse(pad.getPINEntryEnabled());
		} finally {
			pad.close();
		}
	}

	@Test
	void signatureComesBackThroughTheRawDecoder() throws Exception {
		SignatureCapture sig = open(new SignatureCapture(), "TeliumSignatureCapture");
		try {
			sig.beginCapture("sigform");
			// A slash starts a new stroke; each stroke's points come back preceded by a (-1, -1)
			// marker.
			terminal.act("sign 10,20 30,40 / 300,200");
			terminal.act("button 58");
			// The data event's status is the number of the button that ended the capture.
			assertEquals(58, assertInstanceOf(DataEvent.class, next()).getStatus());
			assertArrayEquals(new Point[] {new Point(-1, -1), new Point(10, 20), new Point(30, 40), new Point(-1, -1),
				new Point(300, 200)}, sig.getPointArray());
			assertEquals("ffffffff0ac014001ec02800ffffffff2cc1c800", java.util.HexFormat.of().formatHex(sig.getRawData()));
		} finally {
			sig.close();
		}
	}

	@Test
	void signatureComesBackThroughTheAsciiDecoderTheEntryNames() throws Exception {
		// The service and the terminal are both switched to the ASCII format before the control is
		// opened. The finally block switches both back after close, so later tests see the raw
		// format again.
		JposTestRegistry.set("TeliumSignatureCapture", "sigFormat", (byte) 1);
		terminal.act("sigformat ascii");
		SignatureCapture sig = open(new SignatureCapture(), "TeliumSignatureCapture");
		try {
			sig.beginCapture("SIGFORM.K3Z");
			terminal.act("sign 100,200 110,190 1000,900");
			terminal.act("button 58");
			assertInstanceOf(DataEvent.class, next());
			Point[] signed = {new Point(-1, -1), new Point(100, 200), new Point(110, 190), new Point(1000, 900)};
			// The expected points are the typed coordinates passed through invertSignature,
			// because the ASCII path returns them in that inverted form.
			SignatureTools.invertSignature(signed);
			assertArrayEquals(signed, sig.getPointArray());
		} finally {
			sig.close();
			terminal.act("sigformat raw");
			JposTestRegistry.set("TeliumSignatureCapture", "sigFormat", (byte) 0);
		}
	}

	@Test
	void captureWithNoPointsGivesEmptyData() throws Exception {
		SignatureCapture sig = open(new SignatureCapture(), "TeliumSignatureCapture");
		try {
			sig.beginCapture("sigform");
			terminal.act("button 58");
			assertInstanceOf(DataEvent.class, next());
			// With no strokes, both the point array and the raw data are empty arrays rather than
			// null.
			assertEquals(0, sig.getPointArray().length);
			assertEquals(0, sig.getRawData().length);
		} finally {
			sig.close();
		}
	}

	@Test
	void internalAndExternalHealthChecksReturnTheirText() throws Exception {
		// The logical name is built from the control's class name, which matches the registry
		// names set up before the tests run.
		for (BaseJposControl control : new BaseJposControl[] {new MSR(), new PINPad(), new SignatureCapture()}) {
			open(control, "Telium" + control.getClass().getSimpleName());
			try {
				control.checkHealth(JposConst.JPOS_CH_INTERNAL);
				assertEquals("Internal Health Check Succeeded", control.getCheckHealthText());
				control.checkHealth(JposConst.JPOS_CH_EXTERNAL);
				assertEquals("External Health Check Succeeded", control.getCheckHealthText());
			} finally {
				control.close();
			}
		}
	}

	@Test
	void emvMessageGoesOutWithItsSubcommandAndHeader() throws Exception {
		MSR msr = open(new MSR(), "TeliumMSR");
		try {
			msr.directIO(103, new int[] {1}, "");
			// Status 0 carries the terminal's answer as a 30-byte array; the log check below looks
			// for the header in the outgoing message.
			assertEquals(30, ((byte[]) directIO(0).getObject()).length); // the terminal's EMV status
		} finally {
			msr.close();
		}
		assertTrue(shown.toString().contains("|01.000|"), shown.toString());
	}

	@Test
	void macTransactionSendsItsMacRequestWithTheKeySlot() throws Exception {
		PINPad pad = open(new PINPad(), "TeliumPINPad");
		// Marks the log here, so only the frames this test sends are searched.
		int from = shown.size();
		try {
			pad.beginEFTTransaction("MAC", 3);
			// the stand-in knows no MAC command: the terminal's refusal, not an unknown encryption
			JposException e = assertThrows(JposException.class, () -> pad.computeMAC("HELLO", new String[1]));
			assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode(), e.getMessage());
		} finally {
			pad.close();
		}
		String log = shown.toString().substring(from);
		// The outgoing frame has 7 data bytes: key slot 3 as 00 03, then the five letters of
		// HELLO.
		assertTrue(log.contains("<- 1A [7] 00 03 48 45 4C 4C 4F |..HELLO|"), log);
	}

	@Test
	void textAtACoordinateAbove255GoesOutAsHighAndLowByte() throws Exception {
		LineDisplay display = open(new LineDisplay(), "TeliumLineDisplay");
		// Marks the log before the call, so the frame search is limited to this test's output.
		int from = shown.size();
		try {
			display.directIO(52, new int[] {1}, "2\n300\nHI"); // 2 and 300 in the two-byte form
		} catch (JposException e) { // the stand-in shows text in the one-byte form only
		} finally {
			display.close();
		}
		String log = shown.toString().substring(from);
		// 300 is 0x012C, so it goes out as the bytes 01 2C; 2 goes out as 00 02, and the text HI
		// follows as 48 49.
		assertTrue(log.contains("00 FF 00 02 01 2C 00 48 49"), log);
	}

	@Test
	void keyExchangeEncryptsWhatTheServicesSend() throws Exception {
		LineDisplay display = open(new LineDisplay(), "TeliumLineDisplay");
		try {
			display.displayText("SECRET", LineDisplayConst.DISP_DT_NORMAL);
		} finally {
			display.close();
		}
		String log = shown.toString();
		// The terminal logs the key exchange when the control connects, so the display text that
		// follows goes out encrypted.
		assertTrue(log.contains("key exchange test: "), log);
		// The (?s) flag lets .* span lines. The six-byte text travels as a 16-byte command 32, and
		// the terminal's decrypted copy holds exactly the six bytes of SECRET before it is
		// displayed.
		assertTrue(log.matches("(?s).*<- 32 \\[16\\][^\\n]*\\n   decrypted: \\[6\\][^\\n]*\\|SECRET\\|\\n   display: SECRET\\n.*"),
				log);
	}

	@Test
	void savedFileArrivesWholeAndComesBack(@TempDir Path dir) throws Exception {
		byte[] content = new byte[9000];
		// A fixed seed gives the same 9000 bytes on every run, so any failure can be repeated.
		new Random(5).nextBytes(content);
		Path file = Files.write(dir.resolve("APP.BIN"), content);
		Path back = Files.createDirectory(dir.resolve("back"));
		// The directory files are retrieved into is read from the registry, so it has to be set
		// before the control is opened.
		JposTestRegistry.set("TeliumLineDisplay", "retrieveFileDirectory", back.toString());
		LineDisplay display = open(new LineDisplay(), "TeliumLineDisplay");
		try {
			display.directIO(145, new int[] {0}, file.toString());
			// Progress events give the total size, the bytes sent so far and the path: 0 of 9000
			// first, then 4000.
			assertEquals("9000\n0\n" + file, directIO(100002).getObject());
			assertEquals("9000\n4000\n" + file, directIO(100002).getObject());
			// A third progress event is consumed without its text being checked, before the final
			// status-0 event with the success message.
			directIO(100002);
			assertEquals("Successfully saved file " + file, directIO(0).getObject());
			// Retrieving by bare file name writes the file into the retrieve directory, where its
			// bytes are compared with the original.
			display.directIO(148, new int[] {0}, "APP.BIN");
			directIO(0);
		} finally {
			display.close();
		}
		assertArrayEquals(content, Files.readAllBytes(back.resolve("APP.BIN")));
	}

	@Test
	void manifestListsTheSavedFileAndAFileDisplaysIfSaved(@TempDir Path dir) throws Exception {
		byte[] content = "form".getBytes();
		Path file = Files.write(dir.resolve("LOGO.BMP"), content);
		JposTestRegistry.set("TeliumLineDisplay", "retrieveFileDirectory", dir.toString());
		LineDisplay display = open(new LineDisplay(), "TeliumLineDisplay");
		try {
			display.directIO(146, new int[] {0}, file.toString());
			// Asking about a file that has not been saved yet answers with status 100000 instead
			// of 0.
			assertEquals(100000, directIO(100000).getData()); // not on the terminal yet
			display.directIO(145, new int[] {0}, file.toString());
			directIO(0);
			display.directIO(146, new int[] {0}, file.toString());
			directIO(0);
			// Retrieves the manifest, which lands in the retrieve directory as manifestcrc32.txt.
			display.directIO(148, new int[] {0}, "manifestcrc32");
			directIO(0);
		} finally {
			display.close();
		}
		CRC32 crc = new CRC32();
		crc.update(content);
		String manifest = Files.readString(dir.resolve("manifestcrc32.txt"));
		// The manifest line for the file has two fields between its name and its size of 4 Bytes,
		// then the CRC-32 in eight upper-case hex digits; %08X keeps leading zeros.
		assertTrue(manifest.matches("(?s).*LOGO\\.BMP +\\S+ +\\S+ +4 Bytes +" + String.format("%08X", crc.getValue())
				+ ".*"), manifest);
	}

	@Test
	void firmwareUpdateReportsProgressThenActivation(@TempDir Path dir) throws Exception {
		Path firmware = Files.write(dir.resolve("FW.AGN"), new byte[6000]);
		LineDisplay display = open(new LineDisplay(), "TeliumLineDisplay");
		try {
			display.updateFirmware(firmware.toString());
			// The update first reports plain progress, then progress plus 66; both statusUpdate
			// calls skip any other kind of event.
			assertEquals(JposConst.JPOS_SUE_UF_PROGRESS, statusUpdate());
			assertEquals(JposConst.JPOS_SUE_UF_PROGRESS + 66, statusUpdate());
			assertEquals(100003, directIO(100003).getData()); // saved, to be activated
			// The update is only saved until this directIO asks the terminal to activate it, and
			// only then does UF_COMPLETE arrive.
			display.directIO(106, new int[] {0}, "");
			assertEquals(JposConst.JPOS_SUE_UF_COMPLETE, statusUpdate());
		} finally {
			display.close();
		}
		assertTrue(shown.toString().matches("(?s).*   activated: \\[[^\\n]*FW\\.AGN\\].*"));
	}

	@Test
	void powerReportingGoesOfflineWhenTheTerminalStopsAndOnlineWhenItStarts() throws Exception {
		// A terminal of its own, so stopping it leaves the shared terminal running for the other
		// tests.
		UiaTerminal own = new UiaTerminal("iPP350", new PrintStream(new ByteArrayOutputStream(), true));
		int ownPort = own.startTcp(0);
		JposTestRegistry.set("TeliumLineDisplay", "port", ownPort);
		LineDisplay display = new LineDisplay();
		// Only status updates are needed here, so the listener is added directly instead of
		// through open().
		display.addStatusUpdateListener(events::add);
		boolean passed = false;
		try {
			display.open("TeliumLineDisplay");
			display.claim(3000);
			display.setPowerNotify(JposConst.JPOS_PN_ENABLED);
			display.setDeviceEnabled(true);
			assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, statusUpdate());
			own.stop();
			// Stopping the terminal shows up as off/offline only after the ping's reads fail,
			// which is why statusUpdate waits up to 30 s.
			assertEquals(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, statusUpdate());
			own = new UiaTerminal("iPP350", new PrintStream(new ByteArrayOutputStream(), true));
			// A new terminal on the same port brings the control back online without reopening it.
			own.startTcp(ownPort);
			assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, statusUpdate());
			passed = true;
		} finally {
			try {
				display.close();
			} catch (JposException e) { // the stand-in stopped by a failure above: close cleans up, then throws
				// Close's own exception is rethrown only when the test body passed, so an earlier
				// assertion failure is not masked by it.
				if (passed) {
					throw e;
				}
			}
			own.stop();
			JposTestRegistry.set("TeliumLineDisplay", "port", port); // after close: the service keys its link by it
		}
	}

	private PINPad startPinEntry(String system) throws Exception {
		PINPad pad = open(new PINPad(), "TeliumPINPad");
		pad.setAccountNumber("4111111111111111");
		// Key slot 1. The account number has to be set before beginEFTTransaction, like the full
		// sequence in the first PIN test.
		pad.beginEFTTransaction(system, 1);
		pad.enablePINEntry();
		return pad;
	}

	/** Opens, claims and enables the control, with data events on and its events queued. */
	private <T extends BaseJposControl> T open(T control, String logicalName) throws Exception {
		// Finds each add*Listener method of the four kinds by reflection and registers a dynamic
		// proxy for its listener interface. Every call on the proxy queues its first argument as a
		// JposEvent. Listeners are added before open, so no event is missed.
		for (java.lang.reflect.Method add : control.getClass().getMethods()) {
			if (add.getName().matches("add(Data|Error|DirectIO|StatusUpdate)Listener")) {
				add.invoke(control, (Object) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
						add.getParameterTypes(), (proxy, method, args) -> events.add((JposEvent) args[0])));
			}
		}
		control.open(logicalName);
		// JavaPOS needs the claim before the device can be enabled, so the order open, claim,
		// enable is fixed.
		control.claim(3000);
		control.setDeviceEnabled(true);
		// setDataEventEnabled is set by reflection because BaseJposControl does not declare it;
		// controls without it, such as LineDisplay, are simply left as they are.
		for (java.lang.reflect.Method set : control.getClass().getMethods()) {
			if (set.getName().equals("setDataEventEnabled")) {
				set.invoke(control, true);
			}
		}
		return control;
	}

	private JposEvent next() throws InterruptedException {
		// Returns null after 10 s without an event; callers pass that to assertInstanceOf, which
		// then fails the test.
		return events.poll(10, TimeUnit.SECONDS);
	}

	/** The next DirectIOEvent of that status; progress events (100002) before it are passed over. */
	private DirectIOEvent directIO(int status) throws InterruptedException {
		DirectIOEvent e;
		do {
			e = assertInstanceOf(DirectIOEvent.class, next());
		} while (status != 100002 && e.getData() == 100002);
		assertEquals(status, e.getData(), String.valueOf(e.getObject()));
		return e;
	}

	private int statusUpdate() throws InterruptedException {
		JposEvent e;
		do {
			// A null result after 30 s ends the loop, and assertInstanceOf then fails on it.
			e = events.poll(30, TimeUnit.SECONDS); // offline shows once the ping's reads (5 x 3 s) have failed
		} while (e != null && !(e instanceof StatusUpdateEvent));
		return assertInstanceOf(StatusUpdateEvent.class, e).getStatus();
	}
}
