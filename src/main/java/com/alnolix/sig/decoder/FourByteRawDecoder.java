/*
 * Turns a stream of four-byte records into points, each record giving x then y as a low byte and a
 * high byte, with all-ones values marking a pen lift as -1. The sigByteFormat argument picks how x
 * is read, and the points come back in stream order without the vertical flip that the other
 * decoders apply.
 */
package com.alnolix.sig.decoder;

import java.awt.Point;
import java.util.Vector;

/**
 * Decoder for the data stream with points of 4 bytes each.
 *
 */
public class FourByteRawDecoder implements SignatureDataDecoder
{
	/** Return points in sequence: x-low, x-high, y-low, y-high */

	public Point[] decodeBinarySignatureData(byte[] data, int sigByteFormat) 
	{
    	if (data == null)
		    return null;

		Vector sigPdfData = new Vector();
		int i = 0;
		boolean themanifest = false;
		
		while (i < data.length)
		{
			int x = -1;
			int y = -1;

			int first = -1;
			int second = -1;
			int third = -1;
			int fourth = -1;

			if (sigByteFormat == 1){
				first = data[i++];
				second = data[i++];
				if(first < 0){
					first = 256 + first;
				}
				if(second < 0){
					second = 256 + second;
				}
				// Format 1 takes 192 off the high x byte, so the bytes 0x10, 0xC1 give 16 + (1 <<
				// 8) = 272.
				fourth = second - 192;
				if (first == 255 && second == 255) {
					x = -1;
				} else {
					x = (first&0xFF) ^((fourth & 0xFF) << 8);
				}
			}else if(sigByteFormat == 0){
				      first = data[i++];	
					  second = data[i++];
					  if(first < 0){
						  first = 256 + first;
					  }
					  if(second < 0){
						  second = 256 + second;
					  }
					  x = (first&0xFF) ^((second & 0xFF) << 8);
					  if (x == 0xffff && !themanifest) {
						 x = -1;
					  }
			}
			
			// For a sigByteFormat other than 0 or 1, x stays -1 and only these two y bytes are
			// read for each record.
			third = data[i++];
			fourth = data[i];
			if(third < 0){
			   third = 256 + third;
			}
			if(fourth < 0){
			   fourth = 256 + fourth;
			}
			y = (third&0xFF) ^((fourth & 0xFF) << 8);
			if (y == 0xffff && !themanifest) {
				y = -1;
			}

			sigPdfData.addElement(new Point(x, y));
			i++;
		}

		int vectorSize = sigPdfData.size();
		Point[] unconvertedSig = new Point[vectorSize];

		for (i = 0; i < vectorSize; i++)
			unconvertedSig[i] = (Point) sigPdfData.elementAt(i);
		
		return unconvertedSig;
	}
}
