package com.alnolix.jpos;

/**
 * Adds a CRC32 field to the manifest record, so the property count becomes 5.
 */
public class IngManifestDataCRC32 extends IngManifestData {
	private String m_CRC32Data;
	
	// public constants
	public final static int MAX_NUMBER_OF_MANISFEST_PROPERTIES = 5;
	public final static int FIELD_PADD_VAL = 6;
	
	/**
	 * Reset here is the overriding version, which also clears the CRC32 field.
	 */
	public IngManifestDataCRC32() {
		Reset();
	}
	
	/**
	 * This constructor takes an existing object of this type as a source
	 * for creation of the new object.  Performs a data copy.
	 * @param ingCopyFrom
	 */
	public IngManifestDataCRC32( IngManifestDataCRC32 ingCopyFrom) {
		FileNameData ( ingCopyFrom.FileNameData() );
		TimeData( ingCopyFrom.TimeData() );
		DateData( ingCopyFrom.DateData() );
		SizeData( ingCopyFrom.SizeData() );
		CRC32Data( ingCopyFrom.CRC32Data() );
	}
		
	public void CRC32Data(String crc32Data) {
		m_CRC32Data = crc32Data;
	}

	public String CRC32Data() {
		return m_CRC32Data;
	}
	
	public void Reset() {
		super.Reset();
		CRC32Data( new String() );
	}
		
	public String toString() {
		return String.format("%s\tCRC32=%s", super.toString(), CRC32Data() ); 
	}
}
