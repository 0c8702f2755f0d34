/*
 * Callback that receives captured signature points as a flat int array.
 */
package com.zallatia;

public interface SignListener {
	
	void SignHappened(int[] points);
}
