/*
 * Checks that MSRParse splits track 1 and track 2 data into account number, name parts, expiry,
 * service code and discretionary data. Track 1 is tried with and without sentinels and in two name
 * layouts. It also checks that main prints the fields of its built-in sample tracks.
 */
package com.evlalio.cardparse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MSRParseTest
{
	@Test
	void parsesAccountNameExpiryAndServiceCode()
	{
		// One parser is reused, and each group of assertions checks the fields set by the parse
		// just before it.
		MSRParse mp = new MSRParse();

		// SURNAME SFX/FIRST M.TITLE, with both sentinels
		assertTrue(mp.parseTrack1("%B5412345678901234^DOE JR/JANE A.DR^2512101987?".getBytes()));
		assertEquals("5412345678901234", mp.accountNumber);
		assertEquals("DOE", mp.surname);
		assertEquals("JR", mp.suffix);
		assertEquals("JANE", mp.firstName);
		assertEquals("A", mp.middleInitial);
		assertEquals("DR", mp.title);
		// After the second ^, 2512101987 splits into expiry 2512, service code 101 and
		// discretionary data 987.
		assertEquals("2512", mp.expirationDate);
		assertEquals("101", mp.serviceCode);
		assertEquals("987", mp.track1DiscretionaryData);

		// FIRST M SURNAME SFX, without sentinels
		assertTrue(mp.parseTrack1("B6011000990139424^ANN B LEE SR^2701702".getBytes()));
		assertEquals("ANN", mp.firstName);
		assertEquals("B", mp.middleInitial);
		assertEquals("LEE", mp.surname);
		assertEquals("SR", mp.suffix);

		assertTrue(mp.parseTrack2(";4111111111111111=2803201555?".getBytes()));
		assertEquals("4111111111111111", mp.accountNumber);
		assertEquals("2803", mp.expirationDate);
		assertEquals("201", mp.serviceCode);
		assertEquals("555", mp.track2DiscretionaryData);
	}

	@Test
	void mainPrintsTheFieldsOfItsSampleTracks()
	{
		// System.out is swapped to capture main's output, and it is restored in finally even if
		// main throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			MSRParse.main(new String[0]);
		}
		finally
		{
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed.contains("account number: 4266841088889999"), printed);
		assertTrue(printed.contains("serviceCode: 101"), printed);
	}
}
