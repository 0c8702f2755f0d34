/*
 * Lists the level 1.2 line display calls. They cover capability queries, character set, cursor,
 * brightness, marquee and window properties, and text, window, scroll and descriptor operations.
 * The interface extends both the JavaPOS BaseService and LineDisplayService12. Every higher
 * Ingenico line display level in this package inherits it through IngenicoLineDisplayService13 and
 * on up the chain, so a change here reaches all of them.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.BaseService;
import jpos.services.LineDisplayService12;

public interface IngenicoLineDisplayService12 extends BaseService, LineDisplayService12 {

	/**
	 * Blink and character set capabilities come back as int, while the other capability getters
	 * here return boolean.
	 */
	int getCapBlink() throws JposException;

	boolean getCapBrightness() throws JposException;

	int getCapCharacterSet() throws JposException;

	boolean getCapDescriptors() throws JposException;

	boolean getCapHMarquee() throws JposException;

	boolean getCapICharWait() throws JposException;

	boolean getCapVMarquee() throws JposException;

	int getCharacterSet() throws JposException;

	void setCharacterSet(int characterSet) throws JposException;

	/**
	 * The supported sets come back as one String rather than an array, so callers must split it
	 * themselves.
	 */
	String getCharacterSetList() throws JposException;

	int getColumns() throws JposException;

	int getCurrentWindow() throws JposException;

	void setCurrentWindow(int currentWindow) throws JposException;

	int getCursorColumn() throws JposException;

	void setCursorColumn(int cursorColumn) throws JposException;

	int getCursorRow() throws JposException;

	void setCursorRow(int cursorRow) throws JposException;

	boolean getCursorUpdate() throws JposException;

	void setCursorUpdate(boolean cursorUpdate) throws JposException;

	int getDeviceBrightness() throws JposException;

	void setDeviceBrightness(int deviceBrightness) throws JposException;

	int getDeviceColumns() throws JposException;

	int getDeviceDescriptors() throws JposException;

	int getDeviceRows() throws JposException;

	int getDeviceWindows() throws JposException;

	int getInterCharacterWait() throws JposException;

	void setInterCharacterWait(int interCharacterWait) throws JposException;

	int getMarqueeFormat() throws JposException;

	void setMarqueeFormat(int marqueeFormat) throws JposException;

	int getMarqueeRepeatWait() throws JposException;

	void setMarqueeRepeatWait(int marqueeRepeatWait) throws JposException;

	int getMarqueeType() throws JposException;

	void setMarqueeType(int marqueeType) throws JposException;

	int getMarqueeUnitWait() throws JposException;

	void setMarqueeUnitWait(int marqueeUnitWait) throws JposException;

	int getRows() throws JposException;

	void clearDescriptors() throws JposException;

	void clearText() throws JposException;

	/**
	 * The first four ints give the viewport position and size, and the last two give the window's
	 * own height and width. All six are ints, so swapping any of them still compiles.
	 */
	void createWindow(int viewportRow, int viewportColumn,
			int viewportHeight, int viewportWidth, int windowHeight,
			int windowWidth) throws JposException;

	void destroyWindow() throws JposException;

	/**
	 * Takes no position, unlike displayTextAt below, which names a row and column before the text.
	 */
	void displayText(String data, int attribute) throws JposException;

	void displayTextAt(int row, int column, String data, int attribute)
			throws JposException;

	/**
	 * Takes an explicit window number instead of using the current window property.
	 */
	void refreshWindow(int window) throws JposException;

	/**
	 * Both the direction and the number of units are ints, so argument order must be kept.
	 */
	void scrollText(int direction, int numberOfUnits) throws JposException;

	/**
	 * Takes a descriptor index and an attribute; getDeviceDescriptors reports a count as int.
	 */
	void setDescriptor(int descriptor, int attribute) throws JposException;

}
