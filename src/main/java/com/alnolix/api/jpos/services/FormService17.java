/*
 * Level 1.7 adds several groups of calls to the form service. These are capability flags, language
 * and form-path properties, image storage and deletion, text editing and cursor moves, function
 * key control, and file and version checks. The interface reaches FormService14 through
 * FormService16 and FormService15, so an implementor owes every method of all four levels.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;

/**
 * Methods a FormService 1.7 offers. The Service Developer 
 * must implement these methods when implementing a FormService 1.7.
 * @see com.alnolix.api.jpos.services.FormService14
 * @see com.alnolix.api.jpos.services.FormService15
 * @see com.alnolix.api.jpos.services.FormService16
 */
public interface FormService17 extends FormService16
{
	/**
	 * The bitmap capability is reported as an int here, while the other capability getters in this
	 * interface return boolean.
	 */
	int getCapBitmap () throws JposException;
	
	boolean getCapMAC () throws JposException;
	
	boolean getCapPhysicalKeypad () throws JposException;
	
	boolean getCapSurvey () throws JposException;
	
	boolean getCapDataEntryForm () throws JposException;
	
	boolean getCapSplitScreen () throws JposException;
	
	boolean getCodeMac () throws JposException;
	
	boolean getCodeSign () throws JposException;
	
	/**
	 * A single-string setter, distinct from setKeypadPrompts(String, String) in FormService14.
	 */
	void setKeypadPrompt (String keypadPrompt) throws JposException;
	
	String getTerminalInfo () throws JposException;
	
	void setFormPath (String formPath) throws JposException;
	
	String getFormPath () throws JposException;
	
	int getLanguage () throws JposException;
	
	void setLanguage (int language) throws JposException;
	
	int getFormData () throws JposException;

	void enableKeypad () throws JposException;
	
	void enableFunctionKeys () throws JposException;
	
	void disableFunctionKeys () throws JposException;
	
	void deleteImage (String imageName) throws JposException;
	
	/**
	 * A third storeForm overload, taking a boolean replace flag, next to storeForm(String) and
	 * storeForm(String, int, boolean) from earlier levels.
	 */
	void storeForm (String imageName, boolean replace) throws JposException;
	
	void storeImage (String imageName) throws JposException;
	
	/**
	 * Unlike storeImage(String), this overload returns a boolean, so only this form gives the
	 * caller a result.
	 */
	boolean storeImage (String imageName, int replace) throws JposException ;
	
	void loopImages (byte[] SINGLE) throws JposException; 
	
	void clearText () throws JposException;
	
	/**
	 * The character count comes before the offset, and both are ints, so swapped arguments still
	 * compile.
	 */
	void deleteText (int numberOfchar, int offset) throws JposException;
	
	void updateCursor (int row, int column) throws JposException;
	
	boolean formExists (String formName, boolean message) throws JposException;
	
	String retrieveFile (String folder) throws JposException;

	void updateAppVars (String libelle) throws JposException;
	
	boolean checkVersion (String version) throws JposException  ;

}
