/*
 * Holds a byte array in a public field for callers to fill.
 */
package com.zallatia;

public class ByteArrayOut
{
	public byte[] barr;
	public ByteArrayOut()
	{
		
	}
}
