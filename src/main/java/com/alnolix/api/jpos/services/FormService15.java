/*
 * Adds the level 1.5 form service calls on top of FormService14. These cover device geometry,
 * format and prompt strings each with a MAC variant, screen and flash maintenance, data entry
 * forms, multi-line text output and reboot. Several names here overload earlier calls with extra
 * parameters instead of replacing them, so an implementor must provide both forms.
 */
package com.alnolix.api.jpos.services;

import jpos.JposException;

public interface FormService15 extends FormService14 {
    int getColumns() throws JposException;
    int getDeviceColumns() throws JposException;
    int getDeviceRows() throws JposException;
    int getFont() throws JposException;
    void setFormatSpecifier(String formatSpecifier) throws JposException;
    String getFormatSpecifier() throws JposException;
    void setFormatSpecifierMAC(String formatSpecifierMAC) throws JposException;
    String getFormatSpecifierMAC() throws JposException;
    String getKeyboardPrompt() throws JposException;
    String getKeypadPrompt() throws JposException;
    int getMaximumRows() throws JposException;
    int getMaximumCols() throws JposException;
    void setPrompt(String prompt) throws JposException;
    String getPrompt() throws JposException;
    void setPromptMAC(String promptMAC) throws JposException;
    String getPromptMAC() throws JposException;
    void clearScreen() throws JposException;
    void compressFlashMemory() throws JposException;
    /**
     * deleteStoredForms exists both with no argument and with an int operation, and the two are
     * separate methods to implement.
     */
    void deleteStoredForms() throws JposException;
    void abort() throws JposException;
    void deleteStoredForms(int operation) throws JposException;
    void displayDataEntryForm(int formNo) throws JposException;
    /**
     * Same as the one-argument form plus a modifier int.
     */
    void displayDataEntryForm(int formNo, int modifier) throws JposException;
    void displayText(String data, int settings) throws JposException;
    /**
     * Overloads FormService14's displayTextAt(int, int, String) with a settings argument.
     */
    void displayTextAt(int row, int col, String data, int settings) throws JposException;
    void displayMultipleText(String[] data, int settings) throws JposException;
    int online() throws JposException;
    void reboot() throws JposException;
    void splitLCDScreen(int rowToSplitAt, int linesToDisplay) throws JposException;
    /**
     * Overloads storeForm(String) from FormService14 with a storage location and an overlay flag.
     */
    void storeForm(String formName, int storageLocation, boolean overlay) throws JposException;
}
