/*
 * Runs the device layer's UIA driver over the JavaPOS controls against an in-process UiaTerminal
 * whose printed log is collected in shown. Each test gets a driver from DeviceServiceFactory and
 * destroys it afterwards. The terminal user is a daemon thread started by user(): it waits for
 * text to appear in the log, then acts. Positions in the log keep the tests apart: testStart marks
 * where a test begins, and mark moves past each line waitFor has found, so later waits and user
 * threads only search newer output.
 */
package com.pelreria.paylink.device.service.uia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jpos.services.JposTestRegistry;
import com.pelreria.paylink.device.domain.EmvCardData;
import com.pelreria.paylink.device.domain.MSRData;
import com.pelreria.paylink.device.domain.PinPadData;
import com.pelreria.paylink.device.service.base.DeviceService;
import com.pelreria.paylink.device.service.base.DeviceServiceFactory;
import com.pelreria.paylink.device.service.base.TerminalCommConfig;
import com.pelreria.paylink.device.utils.DeviceServiceConstants;
import com.pelreria.paylink.service.dto.HardwareOutDTO;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import sim.UiaTerminal;

/**
 * The UIA driver as the device layer's callers get it: DeviceServiceFactory, UIADeviceService, the JavaPOS controls
 * iPP350_MSR/_LD/_PP/_SC of jpos.xml with the telium services, and the terminal stand-in in-process. The terminal
 * user's actions are typed into the stand-in once it shows what they answer.
 */
@Timeout(60)
class UIADeviceServiceTest {

	/**
	 * The logical names whose registry port pointControlsAt rewrites, so all four controls follow
	 * one terminal.
	 */
	private static final String[] CONTROLS = {"iPP350_MSR", "iPP350_LD", "iPP350_PP", "iPP350_SC"};
	private static final ByteArrayOutputStream shown = new ByteArrayOutputStream();
	private static UiaTerminal terminal;
	private static int port;
	private DeviceService device;
	/**
	 * testStart stays at the log size when the test began. mark moves forward with each waitFor,
	 * and user threads start their search from it.
	 */
	private int testStart, mark;

	@BeforeAll
	static void startTerminal() throws Exception {
		terminal = new UiaTerminal("iPP350", new PrintStream(shown, true));
		port = terminal.startTcp(0);
		pointControlsAt(port);
	}

	@AfterAll
	static void stopTerminal() {
		terminal.stop();
	}

	@BeforeEach
	void getDriver(TestInfo test) throws Exception {
		// Both positions start at the current log size, so nothing an earlier test printed can
		// satisfy this test's waits.
		testStart = mark = shown.size();
		TerminalCommConfig config = new TerminalCommConfig();
		config.setName("iPP350");
		// The test's display name becomes the config key, so each test's config carries a distinct
		// key.
		config.setKey(test.getDisplayName());
		config.setEmvEnabled(true);
		// EMV is enabled for every test here, unlike the RBA tests, which enable it only where
		// needed.
		device = DeviceServiceFactory.getDeviceService("iPP350", config);
	}

	@AfterEach
	void destroy() throws Exception {
		device.destroy();
	}

	@Test
	void canConnet() {
		assertInstanceOf(UIADeviceService.class, device);
		assertTrue(device.canConnet());
	}

	@Test
	void getDeviceInfo() throws Exception {
		Map<String, String> info = device.getDeviceInfo();
		assertEquals("UIA", info.get("APP"));
		assertEquals("1350", info.get("DEVICE"));
	}

	@Test
	void swipeGivesTheParsedCard() throws Exception {
		// Each pair is the text to wait for and the action to take; the swipe is only typed once
		// the card reader is on.
		user("card reader on", "swipe B4111111111111111^DOE/JOHN^2512101000000 4111111111111111=2512101000000");
		MSRData card = (MSRData) device.readCardData("12.50", "0", "CREDIT", "SALE", null, 20000);
		assertEquals("4111111111111111", card.getAccountNumber());
		assertEquals("1225", card.getExpirationDate());
		assertEquals("JOHN", card.getFirstName());
		assertEquals("DOE", card.getSurName());
		assertEquals("VISA", card.getCardType());
		assertEquals("MAGNETICSWIPE", card.getentryMode());
		assertEquals("SUCCESS", card.getStatus());
		// 12.50 goes out as 1250 cents, zero-padded to nine digits.
		assertTrue(log().contains("|30.000001250|"), "amount sent"); // transaction type 00, amount in cents
	}

	@Test
	void chipCardGivesEmvCardData() throws Exception {
		user("card reader on", "insert");
		EmvCardData card = (EmvCardData) device.readCardData("12.50", "5.00", "CREDIT", "SALE", null, 20000);
		assertEquals("I", card.getEmvStatus().getCardInserted());
		assertTrue(log().contains("EMV transaction started:  [7] 37 35 30 35 30 30 32 |7505002|"), log());
	}

	@Test
	void emvAuthorizationSendsTheHostAnswerToTheCard() throws Exception {
		user("card reader on", "insert");
		device.readCardData("12.50", "0", "CREDIT", "SALE", null, 20000);
		CompletableFuture<EmvCardData> result = new CompletableFuture<>();
		// emvAuthorization blocks while the driver waits for the card to be removed, so it runs on
		// its own thread while the test watches the log.
		Thread authorization = new Thread(() -> {
			try {
				result.complete(device.emvAuthorization("8A023030910A11223344556677880000"));
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		authorization.start();
		try {
			waitFor("authorization answer:  [22] 30 41 31 31"); // tag 91: its length, then its value
			waitFor("showing form EMVREMOVE.K3Z"); // confirmed: the driver asks for the card back
			assertFalse(result.isDone());
		} finally {
			// Interrupting and joining ends the blocked call before destroy runs in @AfterEach.
			authorization.interrupt();
			authorization.join();
		}
	}

	@Test
	void manualEntryGivesTheCard() throws Exception {
		user("showing form CARDNUM.K3Z", "enter 4111111111111111", "showing form EXPDATE.K3Z", "enter 1225",
				"set MANUALENTRY=CVV2", "enter 123");
		MSRData card = (MSRData) device.readManualCardData();
		assertEquals("4111111111111111", card.getAccountNumber());
		assertEquals("1225", card.getExpirationDate());
		// Track 2 holds the expiry year first: the entered 1225 becomes 2512.
		assertEquals("4111111111111111=2512", card.getTrack2Data());
	}

	@Test
	void manualEntryCancelled() throws Exception {
		user("showing form CARDNUM.K3Z", "button 59");
		// Button 59 cancels, and the driver returns null instead of throwing.
		assertNull(device.readManualCardData());
	}

	@Test
	void cardReadTimesOut() {
		// No user thread is started, so nothing answers and the read fails after 1500 ms.
		UIAException e = assertThrows(UIAException.class, () -> device.readCardData(null, null, "CREDIT", "SALE",
				null, 1500));
		assertEquals(UIAException.TIMEOUT, e.getMessage());
	}

	@Test
	void terminalNotAnswering() throws Exception {
		int closed;
		// Binds a free port and closes it at once, so the controls are pointed at a port where
		// nothing listens.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		pointControlsAt(closed);
		try {
			assertFalse(device.canConnet());
			UIAException e = assertThrows(UIAException.class, device::getDeviceInfo);
			assertEquals(UIAException.CONNECT_FAILED, e.getMessage());
		} finally {
			// Restored in finally, so a failed assertion cannot leave the controls on the dead
			// port.
			pointControlsAt(port);
		}
	}

	@Test
	void promptPin() throws Exception {
		user("PIN entry (DUKPT, key 0) for account 4111111111111111", "pin 1234");
		PinPadData pin = device.promptPin("4111111111111111");
		assertEquals("041225EEEEEEEEEE", pin.getEncryptPin()); // ISO format 0 in the clear: the stand-in has no keys
		assertTrue(pin.getAdditionalSecurityInfo().startsWith("FFFF9876543210E"), "KSN");
	}

	@Test
	void pinEntryTimesOut() throws Exception {
		user("PIN entry (DUKPT", "timeout");
		UIAException e = assertThrows(UIAException.class, () -> device.promptPin("4111111111111111"));
		assertEquals(UIAException.PIN_FAILED, e.getMessage());
		// The terminal answers the timeout at the driver's next poll; waiting for that line keeps
		// the exchange inside this test.
		waitFor("timeout: answered at the next poll");
	}

	@Test
	void captureSignature() throws Exception {
		user("showing form SIGCAP.K3Z", "sign 10,20 30,40 / 300,200", "signed on SIGCAP.K3Z", "button 58");
		Object[] signature = device.captureSignature(20000);
		assertTrue(((String) signature[0]).length() > 0, "image");
		assertArrayEquals(new Point[] {new Point(-1, -1), new Point(10, 20), new Point(30, 40), new Point(-1, -1),
			new Point(300, 200)}, (Point[]) signature[1]); // -1,-1: the pen comes down
	}

	@Test
	void signatureCancelled() throws Exception {
		user("showing form SIGCAP.K3Z", "sign 10,20 30,40", "signed on SIGCAP.K3Z", "button 59");
		Object[] signature = device.captureSignature(20000);
		// A cancelled capture may return either no point array or an empty one; both are accepted.
		assertTrue(signature[1] == null || ((Point[]) signature[1]).length == 0, "no points");
		waitFor("showing form pleasewait.K3Z");
	}

	@Test
	void signatureTimesOut() {
		UIAException e = assertThrows(UIAException.class, () -> device.captureSignature(1500));
		assertEquals(UIAException.TIMEOUT, e.getMessage());
	}

	@Test
	void captureRXSignature() throws Exception {
		user("showing form SIGCAP_1.K3Z", "sign 5,5 9,9", "signed on SIGCAP_1.K3Z", "button 58");
		Object[] signature = device.captureRXSignature("Sign for Rx");
		assertArrayEquals(new Point[] {new Point(-1, -1), new Point(5, 5), new Point(9, 9)}, (Point[]) signature[1]);
		waitFor("display at row 2, column 1: Sign for Rx");
	}

	@Test
	void downloadFile(@TempDir Path dir) throws Exception {
		byte[] content = new byte[3000];
		new Random(15).nextBytes(content);
		File file = Files.write(dir.resolve("APP.BIN"), content).toFile();
		assertTrue(device.downloadFile(file));
		// The terminal logs a SHA-256 of what it saved; matching it against the local digest shows
		// the whole 3000 bytes arrived unchanged.
		waitFor("saved APP.BIN: 3000 bytes, SHA-256 "
				+ HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)));
		UIAException e = assertThrows(UIAException.class, () -> device.downloadFile(new File(dir.toFile(), "none")));
		assertEquals(UIAException.FILE_NOT_EXIST, e.getMessage());
	}

	@Test
	void promptCashBack() throws Exception {
		user("showing form CASHBACK.K3Z", "button 10");
		assertEquals("40", device.promptCashBack());
		// In this driver only the fixed cash-back choices are supported; the free-amount prompt
		// throws.
		assertThrows(UnsupportedOperationException.class, device::promptCashBackOther);
	}

	@Test
	void getTender() throws Exception {
		user("showing form TENDER.K3Z", "button 6");
		assertEquals("Credit", device.getTender("Pay with", null));
	}

	@Test
	void promptForZip() throws Exception {
		user("showing form PROMPTZIP.K3Z", "enter 94105");
		assertEquals("94105", device.promptForZip());
	}

	@Test
	void getRxRelation() throws Exception {
		user("showing form RXRELAT_1.K3Z", "button 14", "showing form RXRELAT.K3Z", "button 7");
		// Two forms are answered in turn (button 14, then button 7), and afterwards the driver
		// shows the form passed in.
		assertEquals("Child", device.getRxRelation("THANKYOU.K3Z"));
		waitFor("showing form THANKYOU.K3Z");
	}

	@Test
	void getRxCounsel() throws Exception {
		user("showing form RXCOUNSL.K3Z", "button 2", "showing form RXCOUNSL.K3Z", "button 4",
				"showing form RXCOUNSL.K3Z", "button 61");
		// Each button before 61 adds its choice and a comma, so the result ends in a comma; button
		// 61 ends the prompt.
		assertEquals("HowTo,SideEffects,", device.getRxCounsel("Counsel?", null));
	}

	/** Their own forms' names are empty in the driver: they take the answer on the form shown before them. */
	@Test
	void getTipAndGetRxYesNo() throws Exception {
		user("showing form TENDER.K3Z", "button 6", "display at row 1, column 1: Tip?", "enter 5.00",
				"display at row 2, column 1: Refill?", "button 58");
		device.getTender("Pay with", "pleasewait.K3Z");
		assertEquals("5.00", device.getTip("Tip?", "pleasewait.K3Z"));
		assertEquals("YES", device.getRxYesNo("Refill?", "pleasewait.K3Z"));
	}

	@Test
	void displayTextAndDisPlayAtText() throws Exception {
		device.displayText("HELLO");
		device.disPlayAtText(2, 3, "WORLD");
		waitFor("display: HELLO");
		waitFor("display at row 2, column 3: WORLD");
		// Called last and unchecked: the call has to return normally even though the display
		// refuses row 300.
		device.disPlayAtText(300, 1, "OFF THE SCREEN"); // the display refuses the row: the driver notes it and goes on
	}

	@Test
	void setScreen() throws Exception {
		device.setScreen(DeviceServiceConstants.OnScreenGraphic.RxYesNo, "Pick one", null, "Col1", 2);
		// The column text is set before the prompt appears at row 2, and waitFor requires that
		// order.
		waitFor("set ColTxt=Col1");
		waitFor("display at row 2, column 1: Pick one");
	}

	@Test
	void setCustomScreen() throws Exception {
		assertEquals("0", ((HardwareOutDTO) device.setCustomScreen("THANKYOU.K3Z")).getResultCode());
		waitFor("showing form THANKYOU.K3Z");
	}

	@Test
	void setBackLight() throws Exception {
		device.setBackLight();
		waitFor("set BACKLIGHT=100");
	}

	@Test
	void restartTerminal() throws Exception {
		device.restartTerminal();
		waitFor("restarting the terminal's application");
	}

	@Test
	void destroyLeavesTheTerminalBlank() throws Exception {
		device.getDeviceInfo();
		device.destroy();
		waitFor("showing form BLANK.K3Z");
		waitFor("card reader off");
	}

	private static void pointControlsAt(int port) {
		for (String control : CONTROLS) {
			JposTestRegistry.set(control, "port", port);
		}
	}

	private String log() {
		return shown.toString().substring(testStart);
	}

	private void waitFor(String text) throws Exception {
		mark = find(text, mark);
	}

	/** Waits until the stand-in has shown the text after position from; returns the position past it. */
	private int find(String text, int from) throws Exception {
		// 200 tries at 100 ms give the terminal about 20 s to show the text before the test fails
		// with the log so far.
		for (int i = 0; i < 200; i++) {
			int at = shown.toString().indexOf(text, from);
			if (at >= 0) {
				return at + text.length();
			}
			TimeUnit.MILLISECONDS.sleep(100);
		}
		throw new AssertionError("the stand-in never showed " + text + ":\n" + log());
	}

	/** The terminal user, on a thread of its own: pairs of what to wait for on the stand-in and what to do then. */
	private void user(String... steps) {
		// The search starts at mark as it was at the call, so the thread skips output the test has
		// already consumed; steps must come in pairs.
		int from = mark;
		Thread user = new Thread(() -> {
			try {
				// Each find starts just past the previous match, so the waits must appear in the
				// log in the given order.
				for (int i = 0, at = from; i < steps.length; i += 2) {
					at = find(steps[i], at);
					terminal.act(steps[i + 1]);
				}
			} catch (Exception e) {
				// the driver's call then fails or times out
			}
		}, "terminal user");
		// A daemon thread, so a user left waiting on text that never appears does not keep the JVM
		// running.
		user.setDaemon(true);
		user.start();
	}
}
