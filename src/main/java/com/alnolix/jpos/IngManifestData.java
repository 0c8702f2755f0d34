/*
 * Holds one manifest entry as four strings (file name, time, date and size), each read and written
 * through a getter and setter pair of the same name. New objects start with every field empty.
 */
package com.alnolix.jpos;

public class IngManifestData {
	private String m_FileNameData;
	private String m_TimeData;
	private String m_DateData;
	private String m_SizeData;
	
	// public constants
	public final static int MAX_NUMBER_OF_MANISFEST_PROPERTIES = 4;
	public final static int FIELD_PADD_VAL = 6;
	
	public IngManifestData() {
		// Starts every field as an empty string rather than null.
		Reset();
	}
	
	/**
	 * Copies the four values through the accessors, so the new object shares the same string
	 * references as the source.
	 */
	public IngManifestData( IngManifestData ingCopyFrom) {
		FileNameData (ingCopyFrom.FileNameData() );
		TimeData( ingCopyFrom.TimeData() );
		DateData( ingCopyFrom.DateData() );
		SizeData( ingCopyFrom.SizeData() );
	}

	public String FileNameData() {
		return m_FileNameData;
	}

	public String TimeData() {
		return m_TimeData;
	}

	public String DateData() {
		return m_DateData;
	}

	public String SizeData() {
		return m_SizeData;
	}
	public void FileNameData(String fileNameData) {
		m_FileNameData = fileNameData;
	}

	public void TimeData(String timeData) {
		m_TimeData = timeData;
	}

	public void DateData(String dateData) {
		m_DateData = dateData;
	}

	public void SizeData(String sizeData) {
		m_SizeData = sizeData;
	}
	
	public void Reset() {
		FileNameData(new String() );
		TimeData( new String() );
		DateData( new String() );
		SizeData( new String() );		
	}

	/**
	 * Joins the fields as tab-separated name=value pairs, e.g. FileName=a.bin, then a tab, then
	 * Time=1200, and so on.
	 */
	public String toString() {
		return String.format("FileName=%s\tTime=%s\tDate=%s\tSize=%s", FileNameData(), TimeData(), DateData(), SizeData() ); 
	}
}
