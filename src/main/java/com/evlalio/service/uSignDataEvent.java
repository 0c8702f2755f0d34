/*
 * DataEvent for a signature capture: the status goes to the base event, and the point array and
 * raw bytes are kept as given.
 */
package com.evlalio.service;

import java.awt.Point;

import jpos.events.DataEvent;

public class uSignDataEvent extends DataEvent{
	
	private Point[] capturePoinArray;
	
	private byte[] captureRawData; 
	
	public uSignDataEvent(uSignService source, int status, Point[] capturePoinArray, byte[] captureRawData) {
		super(source, status);
		
		this.capturePoinArray = capturePoinArray;
		this.captureRawData = captureRawData;
		
	}
		
	public Point[]  getCapturePoinArray(){
		return capturePoinArray;
	}
	
	public byte[] getCaptureRawData(){
		return captureRawData;
	}
}
