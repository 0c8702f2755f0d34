/*
 * Decodes a printable-character stroke stream into points. A 'p' starts a new stroke with a -1,-1
 * lift and resets the position to 0,0. A lead character from '`' to 'o' starts a four-character
 * absolute point, and any other character starts a three-character signed step added to the last
 * position. The points are flipped vertically within their bounding box before they are returned.
 */
package com.alnolix.sig.decoder;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decoder for the data stream with points of 3 bytes each.
 *
 */
public class ThreeByteASCIIDecoder implements SignatureDataDecoder
{
	public Point[] decodeBinarySignatureData(byte[] data, int sigByteFormat)
	{
		/* Declare local variables */
		int  x = 0, y = 0, dx = 0, dy = 0;
		int  i = 0;


		if(data == null)
			return null;
		List sigPdfData = Collections.synchronizedList(new ArrayList());
		sigPdfData.add(new Point(-1, -1));

		while(i < data.length)
		{
			if(data[i] == 'p')
			{
				sigPdfData.add(new Point(-1, -1));
				x = 0;
				y = 0;
			}

			else if((data[i] >= '`') && (data[i] <= 'o'))
			{
				/* Absolute coordinates */
				x = (data[i] - '`') & 0xC;
				// Each axis gets 11 bits: two from the lead character, six from its own middle
				// character and three from the fourth character.
				x = (x << 7) | ((data[i+1] - ' ') << 3) | ((data[i+3] - ' ') & 0x38) >>3;
				y = (data[i] - '`') & 0x3;
				y = (y << 9) | ((data[i+2] - ' ') << 3) | (data[i+3] - ' ') & 0x7;
				i +=3;
				sigPdfData.add(new Point(x, y));
			}

			else
			{
				/* Signed relative coordinates */
				dx = (data[i] - ' ') << 3;
				dx = (dx |((data[i+2] - ' ') & 0x38) >> 3);
				// Shifting the 9-bit delta up into a short and back down sign-extends it, so a raw
				// 0x1FF becomes -1.
				dx = (short) (dx << 7) >> 7;
				i++;

				dy = (data[i] - ' ') << 3;
				dy = (dy |((data[i+1] - ' ') & 0x7));
				dy = (short) (dy << 7) >> 7;
				i++;

				/* Add to previously computed coordinates */
				x +=dx;
				y +=dy;
				sigPdfData.add(new Point(x, y));
			}
			i++;
		}

		Point[] unconvertedSig = new Point[sigPdfData.size()];
        for(i = 0; i < sigPdfData.size(); i++)
        	unconvertedSig[i]= (Point) sigPdfData.get(i);

		SignatureTools.invertSignature(unconvertedSig);
		
		return unconvertedSig;
	}
}
