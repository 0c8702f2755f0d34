/*
 * Callbacks reporting signature capture data with its element count, or a capture failure.
 */
package com.evlalio.service;

public interface uSignEventListener {
	
	public void captureDataEntry(int[] xyArray, int elementsNum);
	public void captureError();

}
