package com.alnolix.sig.decoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Each stream below is encoded by hand in its decoder's format. The decoders that flip the
 * signature mirror y within the box of the points: y becomes minY + maxY - y.
 */
class SignatureDecoderTest
{
	/**
	 * The point every decoder emits for a pen lift.
	 */
	private static final Point LIFT = new Point(-1, -1);

	private static Point p(int x, int y)
	{
		return new Point(x, y);
	}

	@Test
	void fourByteRaw()
	{
		// x low, x high, y low, y high; 0xFFFF is a pen lift
		byte[] plain = {0x2C, 0x01, 0x34, 0x12, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
		// 0x2C then 0x01 gives x = 0x012C = 300.
		assertArrayEquals(new Point[] {p(300, 0x1234), LIFT},
				new FourByteRawDecoder().decodeBinarySignatureData(plain, 0));

		// format 1: the top two bits of the x high byte are a flag
		byte[] flagged = {0x2C, (byte) 0xC1, 0x34, 0x12};
		// 0xC1 with its top two bits cleared is 0x01, so x is still 300 and the flag is not in the
		// point.
		assertArrayEquals(new Point[] {p(300, 0x1234)},
				new FourByteRawDecoder().decodeBinarySignatureData(flagged, 1));
	}

	@Test
	void threeByteAscii()
	{
		// "d]E$": absolute (1000, 300), 11 bits an axis: lead '`'+4 holds x bits 10-9 (01) and y
		// bits 10-9 (00); ']' and 'E' are ' ' plus bits 8-3 (61, 37); '$' is ' ' plus x bits 2-0
		// (000) then y bits 2-0 (100).
		// "_ ?": relative (-5, +7), nine bits an axis: '_' and ' ' are ' ' plus bits 8-3 (63, 0);
		// '?' is ' ' plus dx bits 2-0 (011) then dy bits 2-0 (111).
		// 'p' lifts the pen and restarts at 0,0; "! 2" is relative (+10, +2).
		byte[] data = "d]E$_ ?p! 2".getBytes(StandardCharsets.US_ASCII);
		// before the flip: (1000,300) (995,307) (10,2); box y 2..307
		assertArrayEquals(new Point[] {LIFT, p(1000, 9), p(995, 2), LIFT, p(10, 307)},
				new ThreeByteASCIIDecoder().decodeBinarySignatureData(data, 0));
	}

	@Test
	void twoByteBinary()
	{
		// marker, 10-bit point count 3, x multiplier 2 + 0/256, y multiplier 1 + 128/256, then
		// per point x (9 bits: a byte, then the top bit of the next) and y (low 7 bits); a point
		// that scales to 0,0 is a lift
		byte[] data = {'1', '0', 0, 3, 2, 0, 1, (byte) 128, 10, 20, 0, 0, 50, 4};
		// before the flip: (40,30) (200,6); box y 6..30
		assertArrayEquals(new Point[] {LIFT, p(40, 6), LIFT, p(200, 30)},
				new TwoByteBINARYDecoder().decodeBinarySignatureData(data, 0));
	}

	@Test
	void ncr5991()
	{
		// In mode 2 a delta d becomes 2d+1, so -2 gives -3 and 15 gives 31. The flip gives
		// 10+59-50 = 19. A lift follows every stroke, the last one included.
		byte[] data = {
				// header; low nibble of byte 3 is mode 2: deltas are doubled and get +1
				1, 17, 0, 2,
				// stroke of 5 points: count, y (low, high), x (low, high) = (100, 50)
				0, 5, 50, 0, 100, 0,
				// four deltas of 5+5 bits (dy, dx): (-2,3) (5,-1) (0,4) (-7,15)
				// 11110 00011 00101 11111 00000 00100 11001 01111
				(byte) 0xF0, (byte) 0xCB, (byte) 0xF0, 0x13, 0x2F,
				// stroke of one point (20, 10)
				0, 1, 10, 0, 20, 0};
		// scaled deltas (-3,7) (11,-1) (1,9) (-13,31); before the flip: (100,50) (107,47)
		// (106,58) (115,59) (146,46) (20,10); box y 10..59
		assertArrayEquals(new Point[] {LIFT, p(100, 19), p(107, 22), p(106, 11), p(115, 10), p(146, 23),
				LIFT, p(20, 59), LIFT},
				new NCR5991Decoder().decodeBinarySignatureData(data, 0));
	}

	@Test
	void aSignatureLargerThanTheAreaIsScaledThenCentred()
	{
		// 400x100 into 200x100 halves both axes to 200x50, which leaves 25 above and below
		Point[] sig = {LIFT, p(0, 0), p(400, 100)};
		// Scaling and centering change sig in place. The factor is the smaller of 200/400 and
		// 100/100.
		SignatureTools.centerSignatureInDisplayArea(sig, new Rectangle(200, 100));
		assertArrayEquals(new Point[] {LIFT, p(0, 25), p(200, 75)}, sig);
	}
}
