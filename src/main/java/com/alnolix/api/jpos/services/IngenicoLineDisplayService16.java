/*
 * Adds level 1.6 capability queries, blink rate and cursor type properties, and custom glyph calls
 * to the line display service.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.LineDisplayService16;

public interface IngenicoLineDisplayService16 extends IngenicoLineDisplayService15,	LineDisplayService16 {

	boolean getCapBlinkRate() throws JposException;

	int getCapCursorType() throws JposException;

	boolean getCapCustomGlyph() throws JposException;

	int getCapReadBack() throws JposException;

	int getCapReverse() throws JposException;

	int getBlinkRate() throws JposException;

	void setBlinkRate(int blinkRate) throws JposException;

	int getCursorType() throws JposException;

	void setCursorType(int cursorType) throws JposException;

	String getCustomGlyphList() throws JposException;

	int getGlyphHeight() throws JposException;

	int getGlyphWidth() throws JposException;

	/**
	 * The glyph pattern is a raw byte array paired with an int code; getGlyphHeight and
	 * getGlyphWidth expose the glyph dimensions as ints.
	 */
	void defineGlyph(int glyphCode, byte[] glyphPattern) throws JposException;

	/**
	 * Returns its result through the int array passed in rather than a return value, so callers
	 * must pass an array with room for it.
	 */
	void readCharacterAtCursor(int[] glyphCode) throws JposException;

}
