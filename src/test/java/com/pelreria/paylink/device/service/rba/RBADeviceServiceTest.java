/*
 * Runs the device layer's RBA driver against the SDK's simulated terminal. DeviceServiceFactory
 * hands out an RBADeviceService for the bfiSC250 profile in each test, and destroy releases it
 * afterwards. The terminal user is scripted by appending action lines to a file before each driver
 * call, which the simulated terminal reads once connected. The tests check the data each call
 * returns, the RBAException message chosen for each failure, and the connection status kept by
 * RBA_API.
 */
package com.pelreria.paylink.device.service.rba;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.rba_sdk.PARAMETER_ID;
import com.alnolix.rba_sdk.RBA_API;
import com.pelreria.paylink.device.domain.EmvCardData;
import com.pelreria.paylink.device.domain.MSRData;
import com.pelreria.paylink.device.domain.PinPadData;
import com.pelreria.paylink.device.service.base.DeviceService;
import com.pelreria.paylink.device.service.base.DeviceServiceFactory;
import com.pelreria.paylink.device.service.base.TerminalCommConfig;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The RBA driver as the device layer's callers get it: DeviceServiceFactory with a "bf" profile, RBADeviceService,
 * and the SDK stand-in with its simulated terminal. The terminal user's actions go to the file RBA_TERMINAL_ACTIONS
 * names (pom.xml) once the driver is connected.
 */
@Timeout(30)
class RBADeviceServiceTest {

	/**
	 * One action line: the swipe keyword, then track 1 and track 2 text; the expiry 2512 is year
	 * then month.
	 */
	private static final String SWIPE = "swipe %B4111111111111111^DOE/JOHN Q^2512101000000000000?;4111111111111111=25121010000000000?";
	private static final String AID = "A0000000031010";
	/**
	 * The insert keyword followed by hex tag items, the first of them carrying AID. The Map passed
	 * to readCardData says whether the driver accepts that AID: true succeeds and false ends in
	 * RBA_EMV_AID_FAILED.
	 */
	private static final String CHIP = "insert 4F07" + AID + " 500B5649534120435245444954 57114761730000000010D25122011143804489"
			+ " 5F2008444F452F4A4F484E 5F2403251231";
	private TerminalCommConfig config;
	private DeviceService device;

	@BeforeEach
	void connect() throws Exception {
		// A fresh CDC config for every test, so the EMV switch and comm type one test changes do
		// not carry over.
		config = new TerminalCommConfig();
		config.setCommType(TerminalCommConfig.CommType.CDC);
		config.setPort("/dev/ttyACM0");
		device = DeviceServiceFactory.getDeviceService("bfiSC250", config);
		assertInstanceOf(RBADeviceService.class, device);
		assertTrue(device.canConnet());
	}

	@AfterEach
	void destroy() throws Exception {
		device.destroy();
	}

	private static void user(String... actions) throws IOException {
		// APPEND without CREATE needs the file to exist already. All actions are written in one
		// go, each on its own line with a trailing newline.
		Files.write(Paths.get(System.getenv("RBA_TERMINAL_ACTIONS")), (String.join("\n", actions) + "\n").getBytes(),
				StandardOpenOption.APPEND);
	}

	@Test
	void getDeviceInfo() throws Exception {
		Map<String, String> info = device.getDeviceInfo();
		assertEquals("1234567890", info.get("TERM_SERIAL#"));
		assertTrue(info.containsKey("OS_VERSION") && info.containsKey("DEVICE"));
	}

	@Test
	void readCardDataSwipe() throws Exception {
		user(SWIPE);
		MSRData card = (MSRData) device.readCardData("20.00", "5.00", "credit", "SALE", null, 30000);
		// Only the first six and last four digits of the swiped number survive. The track's 2512
		// comes back as 1225, month before year.
		assertEquals("4111110000001111", card.getAccountNumber());
		assertEquals("1225", card.getExpirationDate());
		assertEquals("JOHN Q DOE VISA", card.getFirstName() + " " + card.getMiddleInitial() + " " + card.getSurName()
				+ " " + card.getCardType());
	}

	@Test
	void readCardDataChipThenEmvAuthorization() throws Exception {
		config.setEmvEnabled(true);
		user(CHIP);
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// The simulated terminal logs to stderr; it is captured here and restored in finally even
		// if the read fails.
		System.setErr(new PrintStream(shown, true));
		EmvCardData card;
		try {
			card = (EmvCardData) device.readCardData("20.00", "5.00", "credit", "SALE", Map.of(AID, true), 30000);
		} finally {
			System.setErr(stderr);
		}
		assertEquals("4761730000000010", card.getAccountNumber());
		assertEquals("1225", card.getExpirationDate());
		// the amounts go in cents, the cash back taken out of the amount
		assertTrue(shown.toString().contains("terminal: amount 1500, cash back 500"), shown.toString());
		assertNull(device.emvAuthorization("8A023030"));
		assertEquals("00", RBA_API.GetParam(PARAMETER_ID.P33_05_RES_STATUS));
	}

	@Test
	void promptPin() throws Exception {
		user("pin 1234");
		PinPadData pin = device.promptPin("4111111111111111");
		assertEquals("041225EEEEEEEEEE", pin.getEncryptPin());
		// Twenty characters: the DUKPT key serial number that comes with the PIN block.
		assertEquals(20, pin.getAdditionalSecurityInfo().length());
	}

	@Test
	void captureSignature() throws Exception {
		user("sign 10 20 100 80 150 30", "ok");
		Object[] signature = device.captureSignature(10000);
		// Each y comes back as 200 minus the typed value (20 to 180, 80 to 120, 30 to 170), and
		// the (-1, -1) marker follows the stroke.
		assertArrayEquals(new Point[] {new Point(10, 180), new Point(100, 120), new Point(150, 170), new Point(-1, -1)},
				(Point[]) signature[1]);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode((String) signature[0])));
		// 140x60 matches the span of the points: x from 10 to 150 and y from 120 to 180.
		assertEquals("140x60", image.getWidth() + "x" + image.getHeight());
	}

	@Test
	void promptCashBack() throws Exception {
		user("key 2");
		assertEquals("10", device.promptCashBack());
	}

	@Test
	void promptCashBackOther() throws Exception {
		user("keys 25");
		assertEquals("25", device.promptCashBackOther());
	}

	@Test
	void promptForZip() throws Exception {
		user("keys 12345");
		assertEquals("12345", device.promptForZip());
	}

	@Test
	void cancelledCashBackAndZipEntriesThrow() throws Exception {
		// Each call reads its own cancel, so one is queued before each prompt.
		user("cancel");
		assertThrows(RBAException.class, device::promptCashBack);
		user("cancel");
		assertThrows(RBAException.class, device::promptForZip);
		user("cancel");
		assertThrows(RBAException.class, device::promptCashBackOther);
	}

	@Test
	void readCardDataChipWithAnOnlinePin() throws Exception {
		config.setEmvEnabled(true);
		// An extra leading item carries the online PIN: 12 in hex is 18 bytes, an 8-byte PIN block
		// followed by the 10-byte key serial number the test expects.
		user(CHIP.replace("insert ", "insert 9912041225EEEEEEEEEEFFFF9876543210E00001 "));
		EmvCardData card = (EmvCardData) device.readCardData("20.00", null, "credit", "SALE", Map.of(AID, true), 30000);
		assertEquals("041225EEEEEEEEEE", card.getPinCode());
		assertEquals("FFFF9876543210E00001", card.getDukpt());
	}

	@Test
	void promptsAndScreensTheDriverDoesNotDo() {
		assertThrows(UnsupportedOperationException.class, () -> device.getTip("Tip?", null));
		assertThrows(UnsupportedOperationException.class, () -> device.getTender("Tender?", null));
		assertThrows(UnsupportedOperationException.class, () -> device.getRxYesNo("Rx?", null));
		assertThrows(UnsupportedOperationException.class, () -> device.displayText("HELLO"));
		assertThrows(UnsupportedOperationException.class, () -> device.setScreen(null, "", "", "", 0));
	}

	@Test
	void downloadFile(@TempDir Path dir) throws Exception {
		File file = Files.write(dir.resolve("form.K3Z"), "form".getBytes()).toFile();
		assertTrue(device.downloadFile(file));
		RBAException e = assertThrows(RBAException.class, () -> device.downloadFile(new File(dir.toFile(), "none.K3Z")));
		assertEquals(RBAException.RBA_FILE, e.getMessage());
	}

	@Test
	void softResetSetOfflineRestartTerminal() throws Exception {
		device.softReset();
		device.setOffline();
		device.restartTerminal();
		// After restartTerminal the link is down, yet canConnet succeeds again, so the driver can
		// reconnect.
		assertEquals(RBA_API.ConnectionStatus.DISCONNECTED, RBA_API.GetConnectionStatus());
		assertTrue(device.canConnet());
	}

	@Test
	void destroyClosesTheLink() throws Exception {
		device.destroy();
		assertEquals(RBA_API.ConnectionStatus.DISCONNECTED, RBA_API.GetConnectionStatus());
	}

	@Test
	void rbaTestMain() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			RBATest.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// RBATest.main runs on its own and prints its results to stdout, which is captured and
		// restored around the call.
		assertTrue(out.toString().contains("VISA\n9251\n0325\n09\n"), out.toString());
	}

	@Test
	void notConnected() throws Exception {
		device.destroy();
		// The HID comm type finds no terminal here, so connecting fails.
		config.setCommType(TerminalCommConfig.CommType.HID);
		device = DeviceServiceFactory.getDeviceService("bfiSC250", config);
		assertFalse(device.canConnet());
		assertEquals(RBAException.RBA_CONNECT_FAILED, assertThrows(RBAException.class, device::getDeviceInfo).getMessage());
		// softReset must not throw when the driver has no connection.
		device.softReset();
	}

	@Test
	void terminalAnswersAnError() throws Exception {
		// A malformed swipe gets an error answer from the terminal, which maps to
		// RBA_87_1_BAD_READ.
		user("swipe %B41111^X?");
		assertEquals(RBAException.RBA_87_1_BAD_READ, assertThrows(RBAException.class,
				() -> device.readCardData("1.00", null, "credit", "SALE", null, 30000)).getMessage());
		user("cancel");
		assertEquals(RBAException.RBA_PIN, assertThrows(RBAException.class, () -> device.promptPin("4111111111111111")).getMessage());
		config.setEmvEnabled(true);
		user(CHIP);
		assertEquals(RBAException.RBA_EMV_AID_FAILED, assertThrows(RBAException.class,
				() -> device.readCardData("1.00", null, "credit", "SALE", Map.of(AID, false), 30000)).getMessage());
	}

	@Test
	void signatureTimesOutWithNothingOfTheLastOne() throws Exception {
		user("sign 10 20 100 80", "ok");
		device.captureSignature(10000);
		// A 300 ms capture with nothing signed returns two nulls, with nothing kept from the
		// previous signature.
		assertArrayEquals(new Object[2], device.captureSignature(300));
	}
}
