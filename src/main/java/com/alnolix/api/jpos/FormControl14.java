/*
 * Declares the JavaPOS control contract for a form-capable device: property getters and setters,
 * form and text display operations, and registration of data, direct-IO, error and status-update
 * listeners. Every property accessor and operation is declared to throw JposException, while the
 * eight listener add and remove methods throw no checked exception. FormControl15, FormControl16
 * and FormControl17 extend this interface in a chain, each level adding members on top of the one
 * before.
 */
package com.alnolix.api.jpos;

import java.awt.Point;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataListener;
import jpos.events.DirectIOListener;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateListener;

/**
 * Also inherits the base lifecycle members of BaseControl, such as open, claim, release and close,
 * so an implementer must supply those as well as everything declared here.
 */
public interface FormControl14 extends BaseControl {
   
	public boolean getAutoDisable() throws JposException;
	
	public void setAutoDisable( boolean bAutoDisable ) throws JposException;
	
	public byte[] getButtonData() throws JposException;
	
	public boolean getCapDisplay() throws JposException;
	
	public boolean getCapRealTimeData() throws JposException;
	
	public boolean getCapUserTerminated() throws JposException;
	
	public int getCapPowerReporting() throws JposException;
	
	public int getCols() throws JposException;
	
	public int getDataCount() throws JposException;
	
	public boolean getDataEventEnabled() throws JposException;

	public void setDataEventEnabled( boolean bDataEventEnabled ) throws JposException;
	
	/**
	 * Font and attribute are passed as two separate ints; FormConst lists FORM_FONT_* and
	 * FORM_ATTR_* values under a DisplayTextAt heading, and FormControl15 later adds an int
	 * getFont with no attribute counterpart.
	 */
	public void setFont( int nFont, int nAttribute ) throws JposException;

	/**
	 * Sets the keypad and keyboard prompts in one call, whereas FormControl15 declares a separate
	 * getter for each and FormControl17 adds a single-prompt setKeypadPrompt.
	 */
	public void setKeypadPrompts( String strKeypadPrompt, String strKeyboardPrompt ) throws JposException;

	public void setKeyboardPrompt( String strKeyboardPrompt ) throws JposException;
		
	public String getKeyedData() throws JposException;
		
	public int getMaximumX() throws JposException;

	public int getMaximumY() throws JposException;

    public Point[] getPointArray() throws JposException;

    public Point[] getPointArray( int nItem ) throws JposException;

    public int getPowerNotify() throws JposException;

	public void setPowerNotify( int nPowerNotify ) throws JposException;

	public int getPowerState() throws JposException;
	
	public byte[] getRawData() throws JposException;
	
	public byte[] getRawScriptData() throws JposException;
	
	public byte[] getRawSigData() throws JposException;
	
	public int getRows() throws JposException;
	
	public boolean getRealTimeDataEnabled() throws JposException;

	public void setRealTimeDataEnabled( boolean bRealTimeDataEnabled ) throws JposException;
	
	public byte[] getSurveyData() throws JposException;

	public void clearFormInput() throws JposException;
	
	public void displayKeyboard() throws JposException;
	
	public void displayKeypad() throws JposException;
	
	public void displayTextAt( int nRow, int nColumn, String strDisplayText ) throws JposException;
	
	public void endForm() throws JposException;
	
	public void startForm( String strFormName, boolean nData ) throws JposException;
		
	public void storeForm( String strFormName ) throws JposException;
	
    public void addDataListener( DataListener listener );
    
    public void removeDataListener( DataListener listener );
    	
	public void addDirectIOListener( DirectIOListener listener );

	public void removeDirectIOListener( DirectIOListener listener );

	public void addErrorListener( ErrorListener listener );

	public void removeErrorListener( ErrorListener listener );
	
	public void addStatusUpdateListener( StatusUpdateListener listener );

	public void removeStatusUpdateListener( StatusUpdateListener listener );
	       
}
