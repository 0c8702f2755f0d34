/*
 * Level 1.7 adds bitmap display, screen modes and character set mapping to the line display
 * service.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.LineDisplayService17;

public interface IngenicoLineDisplayService17 extends IngenicoLineDisplayService16, LineDisplayService17 {

	/**
	 * Here the bitmap capability is boolean, unlike the int getCapBitmap in FormService17.
	 */
	boolean getCapBitmap() throws JposException;

	boolean getCapScreenMode() throws JposException;

	boolean getCapMapCharacterSet() throws JposException;

	boolean getMapCharacterSet() throws JposException;

	void setMapCharacterSet(boolean mapCharacterSet) throws JposException;

	int getMaximumX() throws JposException;

	int getMaximumY() throws JposException;

	int getScreenMode() throws JposException;

	void setScreenMode(int screenMode) throws JposException;

	String getScreenModeList() throws JposException;

	void displayBitmap(String fileName, int width, int alignment,
			int scaleHeight) throws JposException;

	/**
	 * Unlike displayBitmap, this call takes an int id and separate X and Y scale values instead of
	 * a single height scale.
	 */
	void setBitmap(int id, String fileName, int alignment, int scaleX,
			int scaleY) throws JposException;

}
