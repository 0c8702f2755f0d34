/*
 * Declares what a form display and input service must answer at level 1.4. It covers property
 * getters and setters, the capability flags, and the form, text and keypad operations, and each
 * call may throw JposException. It extends the JavaPOS BaseService, so an implementor also owes
 * the base service calls. FormService15 builds on it by inheritance rather than copying its
 * methods.
 */
package com.alnolix.api.jpos.services;

import java.awt.Point;

import jpos.JposException;
import jpos.services.BaseService;

/**
 * None of these methods has a default body, so adding one here forces a change in every class that
 * implements this interface or any level that extends it.
 */
public interface FormService14 extends BaseService {
    boolean getAutoDisable() throws JposException;
    void setAutoDisable(boolean autoDisable) throws JposException;
    byte[] getButtonData() throws JposException;
    boolean getCapDisplay() throws JposException;
    boolean getCapRealTimeData() throws JposException;
    boolean getCapUserTerminated() throws JposException;
    int getCapPowerReporting() throws JposException;
    int getCols() throws JposException;
    int getDataCount() throws JposException;
    boolean getDataEventEnabled() throws JposException;
    void setDataEventEnabled(boolean dataEventEnabled) throws JposException;
    /**
     * Font and format are set together in one call, and this level has no getter for either.
     */
    void setFont(int font, int format) throws JposException;
    /**
     * Takes two prompts in one call, unlike the single-prompt setter that FormService17 adds.
     */
    void setKeypadPrompts(String keypadPrompt1, String keypadPrompt2) throws JposException;
    void setKeyboardPrompt(String keyboardPrompt) throws JposException;
    String getKeyedData() throws JposException;
    int getMaximumX() throws JposException;
    int getMaximumY() throws JposException;
    Point[] getPointArray() throws JposException;
    /**
     * This overload selects points by a button number; the no-argument form above has no selector,
     * and an implementor must provide both.
     */
    Point[] getPointArray(int button) throws JposException;
    int getPowerNotify() throws JposException;
    void setPowerNotify(int powerNotify) throws JposException;
    int getPowerState() throws JposException;
    byte[] getRawData() throws JposException;
    byte[] getRawScriptData() throws JposException;
    byte[] getRawSigData() throws JposException;
    int getRows() throws JposException;
    boolean getRealTimeDataEnabled() throws JposException;
    void setRealTimeDataEnabled(boolean realTimeDataEnabled) throws JposException;
    byte[] getSurveyData() throws JposException;
    void clearFormInput() throws JposException;
    void displayKeyboard() throws JposException;
    void displayKeypad() throws JposException;
    void displayTextAt(int row, int col, String text) throws JposException;
    void endForm() throws JposException;
    /**
     * The overlay flag is passed with the image file, so the caller decides at start whether the
     * new form is drawn over what is shown.
     */
    void startForm(String imageFile, boolean overlay) throws JposException;
    void storeForm(String formName) throws JposException;
}
