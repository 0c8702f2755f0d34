/*
 * Callback contract that receives a status value and an int array of data.
 */
package com.evlalio.service;

public interface MSREventListener {
	public void dataArrived(int status,int [] data);
}
