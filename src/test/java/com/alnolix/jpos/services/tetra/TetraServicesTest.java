package com.alnolix.jpos.services.tetra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jpos.services.JposTestRegistry;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.LineDisplay;
import jpos.MSR;
import jpos.PINPad;
import jpos.SignatureCapture;
import jpos.events.DataEvent;
import jpos.events.JposEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sim.UiaTerminal;

/** The tetra services (telium subclasses) through their jpos.xml entries against stand-ins reporting 5000 and 7000. */
class TetraServicesTest {

	private static final ByteArrayOutputStream shown = new ByteArrayOutputStream();
	/**
	 * Lane7000's output goes to a discarded stream, because no test reads it.
	 */
	private static UiaTerminal lane5000, lane7000;
	private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startTerminals() throws Exception {
		lane5000 = new UiaTerminal("Lane5000", new PrintStream(shown, true));
		lane7000 = new UiaTerminal("Lane7000", new PrintStream(new ByteArrayOutputStream(), true));
		int port = lane5000.startTcp(0);
		for (String name : new String[] {"TetraLineDisplay", "TetraPINPad", "TetraMSR", "TetraSignatureCapture"}) {
			JposTestRegistry.set(name, "port", port);
		}
		JposTestRegistry.set("TetraLineDisplay7000", "port", lane7000.startTcp(0));
	}

	@AfterAll
	static void stopTerminals() {
		lane5000.stop();
		lane7000.stop();
	}

	@Test
	void lineDisplayGeometryFollowsTheModel() throws Exception {
		// Each row holds a logical name, the expected rows and the expected columns: 13x47 for the
		// 5000 and 20x77 for the 7000.
		for (String[] model : new String[][] {{"TetraLineDisplay", "13", "47"}, {"TetraLineDisplay7000", "20", "77"}}) {
			LineDisplay display = new LineDisplay();
			display.open(model[0]);
			try {
				display.claim(3000);
				display.setDeviceEnabled(true);
				assertEquals(Integer.parseInt(model[1]), display.getDeviceRows());
				assertEquals(Integer.parseInt(model[2]), display.getDeviceColumns());
			} finally {
				display.close();
			}
		}
	}

	@Test
	void pinPadSendsItsBeginEftLinesAndGetsThePin() throws Exception {
		PINPad pad = new PINPad();
		pad.addDataListener(events::add);
		pad.open("TetraPINPad");
		try {
			pad.claim(3000);
			pad.setDeviceEnabled(true);
			// Data events are enabled before the transaction and PIN entry, so the PIN's event is
			// delivered.
			pad.setDataEventEnabled(true);
			pad.setAccountNumber("5413330000000019");
			// Transaction host 2 appears in the log as KEYINDEX=2, and the account number appears
			// as both CARDNUMBER and s_PINCARDNUMBER.
			pad.beginEFTTransaction("M/S", 2);
			pad.enablePINEntry();
			lane5000.act("pin 4321");
			assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS));
			assertEquals("044312CFFFFFFFFE", pad.getEncryptedPIN());
		} finally {
			pad.close();
		}
		// The five set lines must appear consecutively and in this order, with the indentation the
		// terminal prints.
		assertTrue(shown.toString().contains("   set KEYINDEX=2\n   set CARDNUMBER=5413330000000019\n"
				+ "   set s_PINCARDNUMBER=5413330000000019\n   set PROMPTINDEX=1\n   set PINENCRYPTION=0\n"), shown.toString());
	}

	@Test
	void msrAndSignatureCaptureWorkAsOnTelium() throws Exception {
		MSR msr = new MSR();
		msr.addDataListener(events::add);
		msr.open("TetraMSR");
		try {
			msr.claim(3000);
			msr.setDeviceEnabled(true);
			msr.setDataEventEnabled(true);
			// The tracks are shorter than in the telium tests; only the account number is checked.
			lane5000.act("swipe B4111111111111111^DOE/JOHN^2512101 4111111111111111=2512101");
			assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS));
			assertEquals("4111111111111111", msr.getAccountNumber());
		} finally {
			msr.close();
		}
		SignatureCapture sig = new SignatureCapture();
		sig.addDataListener(events::add);
		sig.open("TetraSignatureCapture");
		try {
			sig.claim(3000);
			sig.setDeviceEnabled(true);
			sig.setDataEventEnabled(true);
			sig.beginCapture("sigform");
			// Points are x,y pairs separated by spaces. Pressing button 58 afterwards ends the
			// capture and raises the DataEvent.
			lane5000.act("sign 400,250 470,260");
			lane5000.act("button 58");
			assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS));
			// Here the array begins with the (-1,-1) lift and then lists the two points, whereas
			// the i6k Form's array ends with the lift.
			assertArrayEquals(new Point[] {new Point(-1, -1), new Point(400, 250), new Point(470, 260)},
					sig.getPointArray());
		} finally {
			sig.close();
		}
	}
}
