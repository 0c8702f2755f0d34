/*
 * Declares the version 1.2 back-end contract of a signature capture service, the base of this
 * package's signature capture chain: capability flags, a getter and setter for each writable
 * property, and the capture methods, all throwing JposException. Captured strokes are exposed in
 * two forms: as java.awt.Point coordinates alongside the MaximumX and MaximumY extents, and as raw
 * device bytes.
 */
package com.alnolix.api.jpos.services;

import java.awt.Point;

import jpos.JposException;
import jpos.services.BaseService;
import jpos.services.SignatureCaptureService12;

/**
 * Interface for back end class of the SignatureCapture control. Java doc for methods in BaseService1x
 * interface not repeated here.
 */
public interface IngenicoSignatureCaptureService12 extends BaseService, SignatureCaptureService12 {

	/* --- Property getters --- */

	public boolean getCapDisplay() throws JposException;

	public boolean getCapRealTimeData() throws JposException;

	public boolean getCapUserTerminated() throws JposException;

	public boolean getAutoDisable() throws JposException;

	public void setAutoDisable(boolean p0) throws JposException;

	public int getDataCount() throws JposException;

	public boolean getDataEventEnabled() throws JposException;

	public void setDataEventEnabled(boolean p0) throws JposException;

	public int getMaximumX() throws JposException;

	public int getMaximumY() throws JposException;

	public Point[] getPointArray() throws JposException;

	public byte[] getRawData() throws JposException;

	public boolean getRealTimeDataEnabled() throws JposException;

	public void setRealTimeDataEnabled(boolean p0) throws JposException;

	/* --- Method executors --- */
	public void beginCapture(String p0) throws JposException;

	public void clearInput() throws JposException;

	/**
	 * Ends the capture that beginCapture started.
	 */
	public void endCapture() throws JposException;
}
