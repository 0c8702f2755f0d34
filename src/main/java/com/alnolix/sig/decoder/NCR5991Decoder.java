package com.alnolix.sig.decoder;

import java.awt.Point;
import java.util.Vector;

public class NCR5991Decoder implements SignatureDataDecoder
{

	public NCR5991Decoder() {
	}

	public Point[] decodeBinarySignatureData(byte[] data, int sigByteFormat) {

		/* NCR# 5991 decompression utility */

		/* Declare local variables */
		int b1 = 0, b2 = 0, b3 = 0, ix = 1, x = 0, y = 0, dx = 0, dy = 0, numptsInStroke = 0;
		int i = 0, offset = 0;
		Vector sigData = new Vector();

		int size = data.length;

		// The low nibble of header byte 3 is the resolution mode k; the shift d = 3 - k widens
		// deltas, and for d > 0 offset sets the bit just below the shift. Example: k = 1 gives d =
		// 2, offset = 2.
		int k = (0x0000000F & data[3]);
		int d = 3 - k;
		if(d > 0) {
			int scale = 1;
			offset = scale << (d - 1);
		}	

		/* Read the data, the strokes follow the 4 byte header */
		i = 4;
		while(i < size) {

			/* Number of pts in the stroke */
			b1 = data[i++] & 0xFF;
			b2 = data[i++] & 0xFF;
			// Only the low four bits of the first count byte are used, so a stroke holds at most
			// 4095 points.
			numptsInStroke = ((b1 & 0x000F) << 8 ) | b2; 

			/* y-coord, low byte first */
			b1 = data[i++] & 0xFF;
			b2 = data[i++] & 0xFF;
			y = (b2 * 256) + b1;

			/* x-coord, low byte first */
			b1 = data[i++] & 0xFF;
			// i stays on the last x byte; case 0 of the delta loop and the i++ after the loop step
			// past it.
			b2 = data[i] & 0xFF;
			x = (b2 * 256) + b1;

			/* Every stroke starts with a point-lift */
			sigData.addElement(new Point(-1, -1));
			sigData.addElement(new Point(x, y));

			// Deltas are five bits per axis and four of them fill five bytes; each case starts
			// from the byte a previous case left partly read, so the pt % 4 order must match the
			// stream.
			for(int pt = 0; pt < (numptsInStroke - 1);) {
				dx = 0;
				dy = 0;
				/* Relative coordinates are packed over byte boundaries in groups of four points */
				switch(pt%4) {
				case 0:
					i++;
					dy = (data[i] & ~0x7) >> 3;
					dx = (byte) (data[i] << 5);
					i++;
					dx = dx | ((byte) ((data[i] & ~0x3F) >> 3) & 0x1F);
					break;
				case 1:
					dy = (byte) ((data[i] & ~0x1) << 2) >> 3;
					dx = (byte) (data[i] << 7);
					i++;
					dx = dx | ((byte) ((data[i] & ~0xF) >> 1) & 0x7F);
					break;
				case 2:
					dy = (byte) (data[i] << 4);
					i++;
					dy = (dy | ((data[i] >> 4) & 0x8)) >> 3;
					dx = (byte) ((data[i] & 0x7E) << 1);
					break;
				case 3:	
					dy = (byte) (data[i] << 6);
					i++;
					dy = (dy | (((data[i] & ~0x1F) >> 2) & 0x3F)) >> 3;
					dx = (byte) (data[i] << 3);
					break;
				default:
					break;
				}
				// The extracted dx carries three spare low bits; the arithmetic shift keeps the
				// sign, then scaling by d and or-ing offset centre the delta inside its scaled
				// step.
				dx = dx >> 3;
				dx = dx << d;
				dx = dx | offset;
				dy = dy << d;
				dy = dy | offset;

				x  = x + dx;
				y  = y + dy;

				sigData.addElement(new Point(x, y));
				pt++;
			}
			i++;
		}

		int vecSiz = sigData.size();
		// One extra slot for a closing pen lift, so the array ends with a lift even when the
		// stream is empty.
		Point[] sigPointsData = new Point[vecSiz+1];

		for(i = 0; i < vecSiz; i++)
			sigPointsData[i] = (Point) sigData.elementAt(i);

		/* Even if there was only one point in the signature, add a point-lift */
		sigPointsData[vecSiz] = new Point(-1, -1);

		Point[] sig = sigPointsData;

		/* Flip the signature vertically */
		SignatureTools.invertSignature(sigPointsData);
		
		return sig;
	}

}
