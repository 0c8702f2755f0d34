package com.alnolix.sig.decoder;

import java.awt.Point;

/**
 * Decoder for the data stream with points of 2 bytes each.
 *
 */
public class TwoByteBINARYDecoder implements SignatureDataDecoder
{
	public Point[] decodeBinarySignatureData(byte[] data, int sigByteFormat)
	{
		/* Declare local variables */
		int sigPtCount = 0,  x1 = 0, y1 = 0;
		int b1 = 0, b2 = 0, bIndex = 0;

		bIndex = 2;
		b1 = (data[bIndex++] & 0x3);
		b2 = (data[bIndex++] & 0xFF);
		// The point count is ten bits from bytes 2 and 3; bytes 4 to 7 hold the x and y
		// multipliers as whole part plus a 1/256 fraction, e.g. 2 and 128 give 2.5.
		sigPtCount = (b1 * 256) + b2;

		/* multipliers used to convert from the point values of the data stream
		 * to absolute point values, integer part followed by 1/256 fraction */
		float xVal = (float) ((data[bIndex++] & 0xFF));
		float xMult = xVal;
		xMult += (float) ((data[bIndex++] & 0xFF) / 256.0);

		float yVal = (float) ((data[bIndex++] & 0xFF));
		float yMult = yVal;
	    yMult += (float) ((data[bIndex++] & 0xFF) / 256.0);

		// Slot 0 holds a leading lift, so sigPtCount points fill indexes 1 to sigPtCount.
		Point[] unconvertedSig = new Point[sigPtCount + 1];
		int sigIndex = 0;
		unconvertedSig[sigIndex++] = new Point(-1, -1);

		while(sigIndex <= sigPtCount){
			x1 = (data[bIndex++] & 0xFF) << 1;

			//add the top bit of the next byte
			x1 += (int) ((data[bIndex] & 0x80) >> 7);

			//scale to absolute coordinates
			x1 *= xMult;
			y1 = (data[bIndex++] & 0x7F);
			y1 *= yMult;
			// A point scaled to 0,0 is a pen lift.
			if ((x1 != 0) || (y1 != 0))
				unconvertedSig[sigIndex++] = new Point(x1, y1);
			else
				unconvertedSig[sigIndex++] = new Point(-1, -1);
		}

		SignatureTools.invertSignature(unconvertedSig);

		return unconvertedSig;
	}
}
