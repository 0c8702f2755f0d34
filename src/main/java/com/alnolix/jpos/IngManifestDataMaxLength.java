/*
 * Holds four public int counters, one for each manifest field (file name, time, date and size).
 * The constructor and Reset set each to zero, and toString prints them tab-separated.
 */
package com.alnolix.jpos;

public class IngManifestDataMaxLength {
	
	// member Fields
	public int m_nMaxFileNameData;
	public int m_nMaxTimeData;
	public int m_nMaxDateData;
	public int m_nMaxSizeData;
	
	public IngManifestDataMaxLength() {
		Reset();
	}
	
	public void Reset() {
		m_nMaxFileNameData = 0;
		m_nMaxTimeData = 0;
		m_nMaxDateData = 0;
		m_nMaxSizeData = 0;
	}

	public String toString() {
		return String.format("MaxFileName=%d\tMaxTime=%d\tMaxDate=%d\tMaxSize=%d", m_nMaxFileNameData, m_nMaxTimeData, m_nMaxDateData, m_nMaxSizeData ); 
	}
}
