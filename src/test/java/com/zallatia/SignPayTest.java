/*
 * Exercises SignPay's sub-objects (Pay, uSign, MSR, PIN) against the simulated pad. A test that
 * needs the pad first writes the user's actions to the actions file and then opens the pad, and
 * the AfterEach method closes it again. Capture and card reading are driven by listeners: capture
 * is ended from inside the signature listener, and the swipe reader runs on its own thread until
 * the head is disabled.
 */
package com.zallatia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pad SDK's jobs through SignPay, on the simulated pad of stubs/native/SignPay_Jni.c; the pad reads
 * the user's actions from the file that ZALLATIA_PAD_ACTIONS names (set by the surefire configuration).
 */
class SignPayTest {

	/**
	 * JUnit makes a new test instance for each method, so every test gets a fresh SignPay.
	 */
	private final SignPay sp = new SignPay();

	/**
	 * The actions have to be in the file before OpenHid, since the pad reads them from there.
	 */
	private void open(String actions) throws Exception {
		Files.writeString(Path.of(System.getenv("ZALLATIA_PAD_ACTIONS")), actions);
		assertEquals((byte) ErrorCode.SUCCESS, sp.Pay.OpenHid(0x0ACD, 0x2310));
	}

	/**
	 * This also runs after padNotOpenedAnswersPortClosed, where Close returns false because
	 * nothing was opened.
	 */
	@AfterEach
	void close() {
		sp.Pay.Close();
	}

	@Test
	void opensAndGivesVersionClearAndTone() throws Exception {
		open("");
		assertNotNull(sp.Pay.GetVersion());
		assertEquals((byte) ErrorCode.SUCCESS, sp.uSign.ClearSignature());
		assertEquals((byte) ErrorCode.SUCCESS, sp.Pay.GenerateTone(2000, 300));
	}

	@Test
	void drawsText() throws Exception {
		open("");
		assertEquals((byte) ErrorCode.SUCCESS, sp.uSign.SetFont((byte) 0x10, (byte) 0x0c, (byte) 0x10, (byte) 0, (byte) 0, (byte) 3));
		assertEquals((byte) ErrorCode.SUCCESS, sp.uSign.DrawString(60, 95, "Please Swipe Card"));
	}

	@Test
	void capturesSignaturePointsUntilDoneIsTapped() throws Exception {
		// The tap at (240, 210) falls inside the region created below, x 215–265 and y 190–230.
		open("sign 10 20 30 40\ntap 240 210\n");
		sp.uSign.CreateRegion((byte) 8, (byte) 1, (byte) 15, 215, 190, 265, 230, "Done");
		List<int[]> got = new ArrayList<>();
		// A stroke arrives with all its coordinates, while the tap arrives as two values with the
		// region id at index 1. The two-element array ends the capture so that StartCapture
		// returns.
		sp.uSign.RegisterListener(points -> {
			got.add(points);
			if (points.length == 2)
				sp.uSign.ExitCapture();
		});
		// Capture blocks until ExitCapture is called, so the preemptive timeout fails the test
		// instead of hanging it.
		assertEquals((byte) ErrorCode.SUCCESS, assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> sp.uSign.StartCapture((byte) 4, (byte) 122, Color.BLACK, Color.WHITE)));
		assertEquals(2, got.size());
		assertArrayEquals(new int[] { 10, 20, 30, 40 }, got.get(0));
		assertEquals(8, got.get(1)[1]);
	}

	@Test
	void swipeReachesTheMsrListener() throws Exception {
		open("swipe %B4111111111111111^DOE/JOHN^2512101?\n");
		CompletableFuture<byte[]> card = new CompletableFuture<>();
		sp.MSR.RegisterListener(card::complete);
		// EnableSecureHead blocks, so it runs off the test thread until DisableSecureHead releases
		// it.
		Thread reader = new Thread(sp.MSR::EnableSecureHead);
		reader.start();
		assertEquals("%B4111111111111111^DOE/JOHN^2512101?", new String(card.get(10, TimeUnit.SECONDS)));
		assertEquals((byte) ErrorCode.SUCCESS, sp.MSR.DisableSecureHead());
		reader.join(10000);
		assertFalse(reader.isAlive());
	}

	@Test
	void pinBlockComesBackInPinData() throws Exception {
		open("keys 1234\n");
		PINData pin = new PINData();
		PIN_PARAM param = new PIN_PARAM();
		param.k_Account = "0123456789123456";
		assertEquals((byte) ErrorCode.SUCCESS, sp.PIN.GetPINBlock(pin, param));
		// ISO 9564 format 0: field 041234FFFFFFFFFF XOR 0000345678912345 (the twelve account
		// digits left of the check digit) gives 041200A9876EDCBA.
		assertEquals("041200A9876EDCBA", pin.getString());
	}

	@Test
	void typedNumberComesBackInPinData() throws Exception {
		open("keys 4111111111111111\n");
		PINData pin = new PINData();
		PIN_PARAM param = new PIN_PARAM();
		// With these bounds the 16-digit entry fits.
		param.k_MinLen = 12;
		param.k_MaxLen = 20;
		Encryption keys = new Encryption();
		assertEquals((byte) ErrorCode.SUCCESS, sp.PIN.GetNumericOrAmount((byte) 1, pin, param, keys.PrivateKey));
		assertEquals("4111111111111111", pin.getString());
	}

	@Test
	void eachKeyTypeLoadsItsOwnRecordOfTheKeyFile(@TempDir Path dir) throws Exception {
		// Four 706-byte records, one for each key type; the bits value read back shows which
		// record was loaded.
		byte[] records = new byte[4 * 706];
		for (int type = 0; type < 4; type++) {
			records[type * 706] = (byte) (100 + type); // the record's bits, low byte first
		}
		String file = Files.write(dir.resolve("keys.bin"), records).toString();
		Encryption.R_RSA_PRIVATE_KEY key = new Encryption().PrivateKey;
		key.loadFromFile(file, Encryption.R_RSA_PRIVATE_KEY.KEY_TYPE_MSR);
		// 102 means MSR loads the third record (offset 2 × 706), and 103 below means PIN loads the
		// fourth.
		assertEquals(102, key.bits);
		key.loadFromFile(file, Encryption.R_RSA_PRIVATE_KEY.KEY_TYPE_PIN);
		assertEquals(103, key.bits);
	}

	@Test
	void parametersEndWithTheLastMessageText() {
		byte[] pin = new PIN_PARAM().toByteArray();
		assertEquals('e', pin[pin.length - 1]); // "Press Enter key when done"
		byte[] card = new Card_PARAM().toByteArray();
		assertEquals('t', card[card.length - 1]); // "Press Enter for Next"
	}

	@Test
	void serialNumberIsPaddedOrCutToEightCharacters() throws Exception {
		open("");
		// The serial number is padded with spaces to eight characters, and a longer one is cut to
		// eight.
		assertEquals((byte) ErrorCode.SUCCESS, sp.Pay.SetSerialNumber("1234"));
		assertEquals("1234    ", sp.Pay.GetSerialNumber());
		sp.Pay.SetSerialNumber("123456789");
		assertEquals("12345678", sp.Pay.GetSerialNumber());
	}

	@Test
	void padNotOpenedAnswersPortClosed() {
		// Until OpenHid succeeds, the calls answer PORT_CLOSED, or null where a value is expected.
		assertEquals((byte) ErrorCode.PORT_CLOSED, sp.uSign.ClearSignature());
		assertNull(sp.Pay.GetVersion());
		assertFalse(sp.Pay.Close());
	}
}
