/*
 * Adds a fifth counter for the CRC32 field to the four inherited ones. Reset zeroes all five, and
 * toString appends the fifth.
 */
package com.alnolix.jpos;

public class IngManifestDataCRC32MaxLength extends IngManifestDataMaxLength {
	
			// member Fields
	public int m_nMaxCRC32Data;
		
	public IngManifestDataCRC32MaxLength() {
		Reset();
	}

	public void Reset() {
		super.Reset();
		m_nMaxCRC32Data = 0;	
	}

	public String toString() {
		return String.format("%s\tMaxCRC32=%d", super.toString(), m_nMaxCRC32Data ); 
	}	
}
