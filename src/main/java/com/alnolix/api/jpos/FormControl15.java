/*
 * Extends FormControl14 with screen-geometry and font queries, format-specifier and prompt
 * properties that each come in a plain and a MAC form, and device operations such as clearing the
 * screen, deleting stored forms, rebooting and splitting the LCD. Several members overload or sit
 * beside inherited ones: displayTextAt gains an attribute argument, storeForm gains a form number
 * and a MAC flag, and getColumns sits beside the inherited getCols.
 */
package com.alnolix.api.jpos;

import jpos.JposException;

public interface FormControl15  extends FormControl14 {

	public int getColumns() throws JposException;

	public int getDeviceColumns() throws JposException;
	
	public int getDeviceRows() throws JposException;
	
	public int getFont() throws JposException;
	
    public void setFormatSpecifier(String strFormatSpecifier) throws JposException;
    
    public String getFormatSpecifier() throws JposException;
	
    /**
     * The MAC format specifier is declared as its own setter and getter pair, apart from the plain
     * pair above, and the prompt properties below follow the same pattern.
     */
    public void setFormatSpecifierMAC(String strFormatSpecifier) throws JposException;
    
    public String getFormatSpecifierMAC() throws JposException;

	public String getKeyboardPrompt() throws JposException;

	public String getKeypadPrompt() throws JposException;

	public int getMaximumRows() throws JposException;
	
	public int getMaximumCols() throws JposException;
 
    public void setPrompt(String strPrompt) throws JposException;
    
    public String getPrompt() throws JposException;
    
	public void setPromptMAC(String strPromptMAC) throws JposException;
    
    public String getPromptMAC() throws JposException;
    
	public void clearScreen() throws JposException;
	
	public void compressFlashMemory() throws JposException;
	
    public void deleteStoredForms() throws JposException;
	
	public void abort() throws JposException;
	
	/**
	 * Overload taking an int form number, beside the no-argument deleteStoredForms, in line with
	 * the int form numbers used by displayDataEntryForm and storeForm.
	 */
	public void deleteStoredForms( int nFormNum ) throws JposException;
	
	public void displayDataEntryForm( int nFormNum ) throws JposException;
	
	public void displayDataEntryForm( int nFormNum, int nEClassId ) throws JposException;
	
	public void displayText( String strDisplayText, int nEClassId ) throws JposException;
    
	public void displayTextAt( int nRow, int nColumn, String strText, int nAttribute ) throws JposException;
		
	public void displayMultipleText( String[] aDisplayText, int nEClassId ) throws JposException;
	
	public int online() throws JposException;
	
	public void reboot() throws JposException;
	
	public void splitLCDScreen( int nMaxRows, int nKeyBoardMaxRows ) throws JposException;
	
	public void storeForm( String strFilePath, int nFormNum, boolean nUseMac ) throws JposException;
}
