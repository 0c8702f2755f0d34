/*
 * Extends FormControl16 with capability flags, form path, language and terminal queries, keypad
 * and function-key control, image storage and looping, text and cursor operations, and file
 * existence and version checks. Several members overload inherited ones, adding further storeForm
 * and storeImage forms.
 */
package com.alnolix.api.jpos;

import jpos.JposException;

public interface FormControl17 extends FormControl16 {

	public int getCapBitmap() throws JposException;
	
	public boolean getCapMAC() throws JposException;
	
    public boolean getCapPhysicalKeypad() throws JposException;
	
	public boolean getCapSurvey() throws JposException;
	
	public boolean getCapDataEntryForm() throws JposException;
	
	public boolean getCapSplitScreen() throws JposException;

	public boolean getCodeMac() throws JposException;
	
    public boolean getCodeSign() throws JposException;
	
	public void setKeypadPrompt( String strKeypadPrompt ) throws JposException;

    public String getTerminalInfo() throws JposException;

	public void setFormPath( String strFormPath ) throws JposException;

	public String getFormPath() throws JposException;

	/**
	 * FormConst lists FORM_LANG_ENUS through FORM_LANG_ESUS, values 1 to 4, under a GetLanguage()
	 * heading.
	 */
	public int getLanguage() throws JposException;
	
	public void setLanguage( int nLanguageRequired ) throws JposException;
	
	/**
	 * FormConst lists FORM_SUCCESS (1) and FORM_CANCEL (2) as the returns from GetFormData, so
	 * callers compare the int against those values.
	 */
	public int getFormData() throws JposException;

	public void enableKeypad() throws JposException;

	public void enableFunctionKeys() throws JposException;
		
	public void disableFunctionKeys() throws JposException;
	
	public void deleteImage( String strImageName) throws JposException;

	public void storeForm(String strFormFileName, boolean bValidate) throws JposException;

	public void storeImage( String strImageName ) throws JposException;

	/**
	 * Unlike the one-argument void storeImage above, this overload takes an image number and
	 * returns a boolean result.
	 */
	public boolean storeImage( String strImageFileName, int nImageNumber ) throws JposException;

	public void loopImages( byte[] abInterval ) throws JposException;
	
	public void clearText() throws JposException;
	
	public void deleteText( int row, int col ) throws JposException;
	
	public void updateCursor( int row, int col ) throws JposException;
	
	public boolean formExists(String filename, boolean useMAC) throws JposException;
	
	public String retrieveFile( String filename ) throws JposException;
	
	public void updateAppVars( String strFilePath ) throws JposException;
	
	public boolean checkVersion( String strFilePath ) throws JposException;
	  
}
