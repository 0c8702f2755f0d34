/*
 * Declares the contract between the device service and its link to a terminal. It covers opening,
 * configuring and closing the connection, sending messages with a retry count, and pinging to keep
 * the link alive. It also covers querying the terminal's model, versions and enabled security
 * features, and storing the last error. Only signatures are given, so behavior, state and call
 * order belong to the implementing class.
 */
package com.alnolix.jpos;

import java.util.SortedMap;

import jpos.JposException;

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//    Interface representing the message handler which manages messages to implement the JPOS Device
//    Service Class.
//
////////////////////////////////////////////////////////////////////////////////////////////////////////////
public interface MessageHandler {
	void open() throws JposException;
    void openDevice() throws JposException;
    int online() throws JposException;
    boolean download() throws JposException;
    void configureDevice() throws JposException;
    /**
     * resetTimeOut takes no argument, so the value it restores comes from state held by the
     * implementing class.
     */
    void setTimeOut(int timeOut);
    void resetTimeOut();
    int getTimeOut();
    void setSaveTimeOut(int saveTimeOut);
    int getSaveTimeOut();
    void close() throws JposException;
    /**
     * sendRcvMsg and sendLongMsg take a command byte apart from the payload, while sendMyMsg takes
     * only the message bytes; each takes a retry count and returns a byte array.
     */
    byte[] sendRcvMsg(byte command, byte[] message, int retries) throws JposException;
    byte[] sendMyMsg(byte[] message, int retries) throws JposException;
    byte[] sendLongMsg(byte command, byte[] message, int retries) throws JposException;

    void pingPort() throws JposException;
    void echo() throws JposException;
	void pausePing();
    void resumePing();
    

    String getDeviceInfo() throws JposException;
    SortedMap<String, String> getDeviceInfoMap();
    int getTerminalModel() throws JposException;
    int getMaxPacketLength();
    int getAppVer();
    int getBuildNumber();
    boolean getMockUpModel();
    boolean getTerminalActivated();
	
    void setTerminalActivated(boolean flag);

    boolean capKeyExchange();

    boolean getTerminalResetBus();
    void setTerminalResetBus(boolean flag);
    boolean keyExchangEnabled();
    boolean onGuardEnabled() throws JposException;

    boolean codeMacEnabled() throws JposException;
    boolean codeSignEnabled() throws JposException;
    
    void resetCommunication(int attempt) throws JposException;
    void setDefaultFont(byte font) throws JposException;
    void compressFlashMemory() throws JposException;
    String getLastError() throws JposException;
    byte[] directIOCall(byte directIO, byte[] data) throws JposException;
    void clearTerminalScreen() throws JposException;

    /**
     * The last error is held in four forms, raw bytes, full string, code and description, each
     * with its own getter and setter; nothing here keeps them in step.
     */
    byte[] getBytesGetLastError();
    void setBytesGetLastError(byte[] bytes);
    String getStringGetLastError();
    void setStringGetLastError(String string);
    String getStringGetLastErrorCode();
    void setStringGetLastErrorCode(String string);
    String getStringGetLastErrorDescription();
    void setStringGetLastErrorDescription(String string);
}
