/*
 * Implements a JavaPOS line display device service on top of a shared base device service, and
 * uses that base's open, claim and enable flags, its message handler and its configuration entry.
 * The lifecycle runs open, which fills the capability and property fields with fixed values, then
 * claim, setDeviceEnabled, release and close; close unwinds enable and claim and then calls
 * reinitialize to zero every field. Nearly every getter and setter first requires the device to be
 * open. Most features report a fixed capability: their setters accept only the current value or
 * one allowed value, and throw code 106 otherwise.
 */
package com.alnolix.jpos.services;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public abstract class BaseLineDisplayService
  extends BaseJposDeviceService
  implements LineDisplayConst, JposConst
{
  /**
   * Capability and property fields from here down are given fixed values by open and reset by
   * reinitialize, so their getters report open-time values, not values read from hardware.
   */
  protected int __m_nCapBlink;
  protected boolean __m_bCapBrightness;
  protected int __m_nCapCharacterSet;
  protected boolean __m_bCapDescriptors;
  protected boolean __m_bCapHMarquee;
  protected boolean __m_bCapICharWait;
  protected boolean __m_bCapVMarquee;
  /**
   * The initializers on this field and on the window count are the same values reinitialize
   * restores, so a fresh instance and a closed one start alike.
   */
  protected int __m_nDeviceDescriptors = 0;
  protected int __m_nDeviceBrightness;
  protected int __m_nCharacterSet;
  protected String __m_sCharacterSetList;
  protected int __m_nDeviceWindows = 4;
  protected int __m_nRows;
  protected int __m_nColumns;
  protected boolean __m_bCursorUpdate;
  protected int __m_nMarqueeType;
  protected int __m_nMarqueeFormat;
  protected int __m_nMarqueeUnitWait;
  protected int __m_nMarqueeRepeatWait;
  protected int __m_nInterCharacterWait;
  /**
   * Starts at -1 rather than 0, and reinitialize restores -1.
   */
  protected int __m_nLastBlink = -1;
  protected int __m_nLastStartCol;
  protected int __m_nUnits;
  protected int __m_nVpRow;
  protected int __m_nVpCol;
  protected int __m_nVp1Row;
  protected int __m_nVp1Col;
  protected int __m_nWin1Rows;
  protected int __m_nWin1Columns;
  protected boolean __m_bWin1Avail;
  protected boolean __m_bRefreshed;
  protected boolean __m_bWin1Destroyed;
  protected int __m_nWindowInUse;
  /**
   * Both vectors are created by open and are cleared and set to null by reinitialize, so each open
   * session gets fresh ones.
   */
  protected Vector __m_Vector0;
  protected Vector __m_Vector1;
  protected boolean __m_bCapCustomGlyph;
  protected int __m_nGlyphHeight;
  protected int __m_nGlyphWidth;
  protected String __m_sCustomGlyphList;
  protected boolean __m_bCapBlinkRate;
  protected int __m_nCapCursorType;
  protected int __m_nCursorType;
  protected int __m_nCapReadBack;
  protected int __m_nCapReverse;
  protected boolean __m_bCapBitmap;
  protected boolean __m_bCapMapCharacterSet;
  protected boolean __m_bCapScreenMode;
  protected boolean __m_bMapCharacterSet;
  protected int __m_nScreenMode;
  protected int __m_nBlinkRate;
  /**
   * Decides whether disabling the device clears the terminal screen. It defaults to true and is
   * set false only by a clearScreen configuration property whose Boolean value is false.
   */
  protected boolean __m_bClearScreen;
  /**
   * Starts at 1. Reinitialize briefly writes 0 and then sets it back to 1.
   */
  protected int _m_nSOState = 1;
  
  private static Logger s_Logger = Logger.getLogger(BaseLineDisplayService.class);
  
  /**
   * Runs at the end of close and returns the service to its just-constructed condition. It calls
   * the base reset first, then zeroes or nulls every line display field, and finally repeats the
   * constructor's state, power reporting and clearScreen setup.
   */
  protected void reinitialize()
    throws JposException
  {
    super.reinitialize();
    s_Logger.info("zero out linedisplay properties");
    __m_nDirectIOCount = 0;
    __m_nCapBlink = 0;
    __m_bCapBrightness = false;
    __m_nCapCharacterSet = 0;
    __m_bCapDescriptors = false;
    __m_bCapHMarquee = false;
    __m_bCapICharWait = false;
    __m_bCapVMarquee = false;
    __m_nDeviceDescriptors = 0;
    __m_nDeviceBrightness = 0;
    __m_nCharacterSet = 0;
    __m_sCharacterSetList = null;
    __m_nDeviceWindows = 4;
    __m_nCurrentWindow = 0;
    __m_nRows = 0;
    __m_nColumns = 0;
    __m_nDeviceColumns = 0;
    __m_nDeviceRows = 0;
    __m_nMaximumX = 0;
    __m_nMaximumY = 0;
    __m_nCursorRow = 0;
    __m_nCursorColumns = 0;
    __m_bCursorUpdate = false;
    __m_nMarqueeType = 0;
    __m_nMarqueeFormat = 0;
    __m_nMarqueeUnitWait = 0;
    __m_nMarqueeRepeatWait = 0;
    __m_nInterCharacterWait = 0;
    __m_nLastBlink = -1;
    __m_nLastStartCol = 0;
    __m_nUnits = 0;
    __m_nVpRow = 0;
    __m_nVpCol = 0;
    __m_nVp1Row = 0;
    __m_nVp1Col = 0;
    __m_nWin1Rows = 0;
    __m_nWin1Columns = 0;
    __m_sScreenModeList = null;
    __m_bWin1Avail = false;
    __m_bRefreshed = false;
    __m_bWin1Destroyed = false;
    __m_nWindowInUse = 0;
    // The vectors are cleared before the references are dropped, so any other holder of the same
    // Vector also sees it empty.
    __m_Vector0.clear();
    __m_Vector0 = null;
    __m_Vector1.clear();
    __m_Vector1 = null;
    __m_bCapCustomGlyph = false;
    __m_nGlyphHeight = 0;
    __m_nGlyphWidth = 0;
    __m_sCustomGlyphList = null;
    __m_bCapBlinkRate = false;
    __m_nCapCursorType = 0;
    __m_nCursorType = 0;
    __m_nCapReadBack = 0;
    __m_nCapReverse = 0;
    __m_bCapBitmap = false;
    __m_bCapMapCharacterSet = false;
    __m_bCapScreenMode = false;
    __m_bMapCharacterSet = false;
    __m_nScreenMode = 0;
    __m_nBlinkRate = 0;
    __m_bClearScreen = false;
    _m_nSOState = 0;
    
    _m_nSOState = 1;
    // The tail from here repeats the constructor body, so a closed service behaves like a newly
    // built one when it is opened again.
    setState(1);
    __m_nCapPowerReporting = 0;
    __m_bClearScreen = true;
    // The property value is cast to Boolean, so a clearScreen entry must hold a Boolean. For
    // example, clearScreen=false disables the clear, while a missing property leaves
    // __m_bClearScreen true.
    if ((__m_JposEntry.hasPropertyWithName("clearScreen")) && 
      (!((Boolean)__m_JposEntry.getPropertyValue("clearScreen")).booleanValue())) {
      __m_bClearScreen = false;
    }
  }
  
  /**
   * The base constructor stores the entry and the name. This constructor then sets state 1, turns
   * power reporting off and reads the clearScreen option from the given entry.
   */
  public BaseLineDisplayService(String name, JposEntry entry)
    throws JposException
  {
    super(name, entry);
    setState(1);
    __m_nCapPowerReporting = 0;
    __m_bClearScreen = true;
    if ((entry.hasPropertyWithName("clearScreen")) && 
      (!((Boolean)entry.getPropertyValue("clearScreen")).booleanValue())) {
      __m_bClearScreen = false;
    }
  }
  
  /**
   * Gives a short description made of the hash code, the service description and the service
   * version, each on its own line.
   */
  public String toString()
  {
    StringBuffer toString = new StringBuffer();
    
    toString.append("\nHash code: ");
    toString.append(hashCode());
    toString.append("\nDevice Service Description: ");
    toString.append(__m_sDeviceServiceDescription);
    toString.append("\nDevice Service Version: ");
    toString.append(__m_nDeviceServiceVersion);
    
    return toString.toString();
  }
  
  /**
   * After the base open succeeds, it sets the fixed capability profile. Marquees and
   * inter-character wait are reported as supported, while blink, brightness, descriptors, glyphs,
   * bitmaps and screen modes are reported as absent. The only character set is 998, and the list
   * is "850".
   */
  public synchronized void open(String jposName, EventCallbacks cb)
    throws JposException
  {
    super.open(jposName, cb);
    
    __m_nCapBlink = 0;
    __m_bCapBrightness = false;
    __m_nCapCharacterSet = 998;
    __m_bCapDescriptors = false;
    __m_bCapHMarquee = true;
    __m_bCapICharWait = true;
    __m_bCapVMarquee = true;
    __m_nDeviceBrightness = 0;
    __m_nCharacterSet = 998;
    __m_sCharacterSetList = "850";
    __m_nCursorColumns = 0;
    __m_nCursorRow = 0;
    __m_bCursorUpdate = true;
    __m_nInterCharacterWait = 0;
    __m_nMarqueeFormat = 0;
    __m_nMarqueeRepeatWait = 0;
    __m_nMarqueeType = 0;
    __m_nMarqueeUnitWait = 0;
    __m_nCurrentWindow = 0;
    
    __m_nDeviceWindows = 4;
    
    __m_bWin1Avail = false;
    __m_nVpCol = 0;
    __m_nVpRow = 0;
    // Allocated on every open because reinitialize, which runs during close, sets both references
    // to null.
    __m_Vector0 = new Vector();
    __m_Vector1 = new Vector();
    __m_bRefreshed = true;
    __m_bWin1Destroyed = false;
    __m_nWindowInUse = 0;
    
    __m_bCapCustomGlyph = false;
    __m_nGlyphHeight = 0;
    __m_nGlyphWidth = 0;
    __m_sCustomGlyphList = "";
    
    __m_bCapBlinkRate = false;
    __m_nCapCursorType = 0;
    __m_nCapReadBack = 0;
    __m_nCapReverse = 0;
    __m_nCursorType = 0;
    __m_bCapBitmap = false;
    __m_bCapMapCharacterSet = false;
    __m_bCapScreenMode = false;
    __m_bMapCharacterSet = false;
    __m_nScreenMode = 0;
    __m_nBlinkRate = 0;
  }
  
  /**
   * Unwinds in a fixed order: it ends any key exchange, disables, releases, and only then checks
   * that the device is open. After that it deactivates the terminal, closes the message handler,
   * marks the service closed and resets all fields.
   */
  public synchronized void close()
    throws JposException
  {
    KeyExchangeManager.endKeyExchange(__m_JposEntry, this, __m_MessageHandler);
    // Disabling happens before release because release would otherwise do it. Doing it here first
    // lets the screen-clear path in setDeviceEnabled run while the device is still claimed.
    if (getDeviceEnabled()) {
      setDeviceEnabled(false);
    }
    if (getClaimed()) {
      release();
    }
    if (!getOpen()) {
      throw new JposException(102, "Device is not opened");
    }
    setTerminalActivated(false);
    __m_MessageHandler.close();
    setOpenedStatus(false);
    reinitialize();
  }
  
  /**
   * The timeout is not used. A first claim on an open device succeeds at once, and a second claim
   * throws 102 without waiting.
   */
  public synchronized void claim(int timeout)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (!getClaimed())
    {
      setClaimedStatus(true);
      return;
    }
    throw new JposException(102, "Device already claimed");
  }
  
  /**
   * Requires the device to be open and claimed. It disables the device if it is enabled, sets
   * state 2 and then clears the claimed flag, so a later claim can succeed again.
   */
  public synchronized void release()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (!getClaimed()) {
      throw new JposException(103, "Device is still claimed");
    }
    if (getDeviceEnabled()) {
      setDeviceEnabled(false);
    }
    setState(2);
    setClaimedStatus(false);
  }
  
  /**
   * Requires open and claimed. Enabling and disabling both set state 2. The enabled flag
   * is recorded last, after any screen clear.
   */
  public synchronized void setDeviceEnabled(boolean value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (!getClaimed()) {
      throw new JposException(103, "Device is not claimed");
    }
    if (value) {
      setState(2);
    } else {
      setState(2);
      // The screen is cleared only when clearScreen is set and the terminal is not activated. With
      // clearScreen=false in the configuration, disabling leaves the display content as it is.
      if ((__m_bClearScreen) && (!isTerminalActivated())) {
        __m_MessageHandler.clearTerminalScreen();
      }
    }
    setDeviceEnabledStatus(value);
  }
  
  public int getCapBlink()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nCapBlink;
  }
  
  public boolean getCapBrightness()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapBrightness;
  }
  
  public int getCapCharacterSet()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nCapCharacterSet;
  }
  
  public boolean getCapDescriptors()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapDescriptors;
  }
  
  public boolean getCapHMarquee()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapHMarquee;
  }
  
  public boolean getCapICharWait()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapICharWait;
  }
  
  public boolean getCapVMarquee()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapVMarquee;
  }
  
  public int getCharacterSet()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nCharacterSet;
  }
  
  /**
   * Only character set 998, the value open assigns, is accepted. For example, setCharacterSet(998)
   * succeeds, while setCharacterSet(997) throws 106 and leaves the field unchanged.
   */
  public void setCharacterSet(int value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (value == 998) {
      __m_nCharacterSet = value;
    } else {
      throw new JposException(106, "Not supported");
    }
  }
  
  public String getCharacterSetList()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_sCharacterSetList;
  }
  
  public int getColumns()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nColumns;
  }
  
  /**
   * Returns the constant 0 whatever __m_nMaximumX holds. getMaximumY does the same for the Y axis.
   */
  public int getMaximumX()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return 0;
  }
  
  public int getMaximumY()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return 0;
  }
  
  public int getCurrentWindow()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nCurrentWindow;
  }
  
  public int getCursorColumn()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nCursorColumns;
  }
  
  /**
   * The field is written before the exception is thrown, so a later getCursorColumn returns the
   * requested value even though the call reported 106. setCursorRow follows the same order.
   */
  public void setCursorColumn(int value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    __m_nCursorColumns = value;
    throw new JposException(106, "Not Supported");
  }
  
  public int getCursorRow()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nCursorRow;
  }
  
  public void setCursorRow(int value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    __m_nCursorRow = value;
    throw new JposException(106, "Not supported");
  }
  
  public boolean getCursorUpdate()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCursorUpdate;
  }
  
  /**
   * Only true is accepted. Passing false throws 106, so cursor update stays at the true value set
   * by open.
   */
  public void setCursorUpdate(boolean value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (!value) {
      throw new JposException(106, "Not supported");
    }
    __m_bCursorUpdate = value;
  }
  
  public int getDeviceBrightness()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nDeviceBrightness;
  }
  
  /**
   * This setter accepts only the current value: after open the brightness is 0, so
   * setDeviceBrightness(0) succeeds and any other value throws 106. The wait setters below follow
   * the same pattern.
   */
  public void setDeviceBrightness(int value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (__m_nDeviceBrightness != value) {
      throw new JposException(106, "Brightness may not be modified");
    }
    __m_nDeviceBrightness = value;
  }
  
  public int getDeviceColumns()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nDeviceColumns;
  }
  
  public int getDeviceDescriptors()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nDeviceDescriptors;
  }
  
  public int getDeviceRows()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nDeviceRows;
  }
  
  public int getDeviceWindows()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nDeviceWindows;
  }
  
  public int getInterCharacterWait()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nInterCharacterWait;
  }
  
  public void setInterCharacterWait(int value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (__m_nInterCharacterWait != value) {
      throw new JposException(106, "Not supported");
    }
    __m_nInterCharacterWait = value;
  }
  
  /**
   * Unlike most getters, this one has no open check, so it returns the stored format even before
   * open or after close. getMarqueeType behaves the same way.
   */
  public int getMarqueeFormat()
    throws JposException
  {
    return __m_nMarqueeFormat;
  }
  
  /**
   * Any value is stored without validation once the device is open. No claim or enable is
   * required, and setMarqueeType behaves the same way.
   */
  public void setMarqueeFormat(int value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    __m_nMarqueeFormat = value;
  }
  
  public int getMarqueeRepeatWait()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nMarqueeRepeatWait;
  }
  
  /**
   * After open the repeat wait is 0. Passing 0 is accepted as a no-op, and for example 100 throws
   * 106.
   */
  public void setMarqueeRepeatWait(int value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (__m_nMarqueeRepeatWait != value) {
      throw new JposException(106, "Not supported");
    }
    __m_nMarqueeRepeatWait = value;
  }
  
  public int getMarqueeType()
    throws JposException
  {
    return __m_nMarqueeType;
  }
  
  public void setMarqueeType(int value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    __m_nMarqueeType = value;
  }
  
  public int getMarqueeUnitWait()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nMarqueeUnitWait;
  }
  
  public void setMarqueeUnitWait(int value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (__m_nMarqueeUnitWait != value) {
      throw new JposException(106, "Not supported");
    }
    __m_nMarqueeUnitWait = value;
  }
  
  public int getRows()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nRows;
  }
  
  /**
   * Only the enabled state is checked; open and claim are not checked here. An enabled device
   * always gets 106, because descriptors are reported as absent.
   */
  public void clearDescriptors()
    throws JposException
  {
    if (!getDeviceEnabled()) {
      throw new JposException(105, "Device is not enabled");
    }
    throw new JposException(106, "Device does not support descriptors");
  }
  
  /**
   * Validates the open, claim and enable states, and then accepts only direction 1 with units 1.
   * For example, scrollText(1, 1) returns normally without further action, while scrollText(1, 2)
   * or any other direction throws 106.
   */
  public void scrollText(int direction, int units)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (!getClaimed()) {
      throw new JposException(103, "Device is not claimed");
    }
    if (!getDeviceEnabled()) {
      throw new JposException(105, "Device is not enabled");
    }
    if (direction != 1) {
      throw new JposException(106, "Text scroll in upward direction only");
    }
    if (units != 1) {
      throw new JposException(106, "Text scroll in upward direction only one line at a time");
    }
  }
  
  /**
   * Throws 106 in every state, even before open, because no device-state checks come first.
   */
  public void setDescriptor(int descriptor, int attribute)
    throws JposException
  {
    throw new JposException(106, "Descriptors not supported");
  }
  
  public boolean getCapBlinkRate()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapBlinkRate;
  }
  
  public int getCapCursorType()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nCapCursorType;
  }
  
  public boolean getCapCustomGlyph()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapCustomGlyph;
  }
  
  public int getCapReadBack()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nCapReadBack;
  }
  
  public int getCapReverse()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nCapReverse;
  }
  
  public int getBlinkRate()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nBlinkRate;
  }
  
  /**
   * The value is never stored. getBlinkRate keeps returning the 0 assigned by open.
   */
  public void setBlinkRate(int value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    throw new JposException(106, "Not supported");
  }
  
  public int getCursorType()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nCursorType;
  }
  
  public void setCursorType(int value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    throw new JposException(106, "Not supported");
  }
  
  public String getCustomGlyphList()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_sCustomGlyphList;
  }
  
  public int getGlyphHeight()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nGlyphHeight;
  }
  
  public int getGlyphWidth()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nGlyphWidth;
  }
  
  /**
   * An enabled device gets 106 and a disabled one gets 105. The glyph data is never read.
   * readCharacterAtCursor, displayBitmap and setBitmap use the same two-step check.
   */
  public void defineGlyph(int glyphCode, byte[] glyphData)
    throws JposException
  {
    if (!getDeviceEnabled()) {
      throw new JposException(105, "Device is not enabled");
    }
    throw new JposException(106, "Not supported");
  }
  
  public void readCharacterAtCursor(int[] glyphData)
    throws JposException
  {
    if (!getDeviceEnabled()) {
      throw new JposException(105, "Device is not enabled");
    }
    throw new JposException(106, "Not supported");
  }
  
  public boolean getCapBitmap()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapBitmap;
  }
  
  public boolean getCapMapCharacterSet()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapMapCharacterSet;
  }
  
  public boolean getCapScreenMode()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapScreenMode;
  }
  
  public boolean getMapCharacterSet()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bMapCharacterSet;
  }
  
  /**
   * Only false is accepted, matching the false capability set by open. setMapCharacterSet(true)
   * throws 106 and leaves the field false.
   */
  public void setMapCharacterSet(boolean value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (value) {
      throw new JposException(106, "CapMapCharacterSet is false");
    }
    __m_bMapCharacterSet = value;
  }
  
  public int getScreenMode()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nScreenMode;
  }
  
  /**
   * Always throws 106 once open, so getScreenMode keeps returning the 0 assigned by open.
   */
  public void setScreenMode(int value)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    throw new JposException(106, "Cannot be set - CapScreenMode is false");
  }
  
  /**
   * Returns whatever the base field holds; reinitialize sets it to null, and open in this class
   * never assigns it.
   */
  public String getScreenModeList()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_sScreenModeList;
  }
  
  public void displayBitmap(String bitmapFileName, int width, int alignmentX, int alignmentY)
    throws JposException
  {
    if (!getDeviceEnabled()) {
      throw new JposException(105, "Device is not enabled");
    }
    throw new JposException(106, "Not supported");
  }
  
  public void setBitmap(int bitmapNumber, String bitmapFileName, int width, int alignmentX, int alignmentY)
    throws JposException
  {
    if (!getDeviceEnabled()) {
      throw new JposException(105, "Device is not enabled");
    }
    throw new JposException(106, "Not supported");
  }
  
  /**
   * Requires the device to be open, claimed and enabled. Levels 1 and 2 record a success text
   * through vSetHealthText without touching the device, level 3 records a not-implemented text,
   * and any other level throws 106 without setting text.
   */
  public void checkHealth(int level)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (!getClaimed()) {
      throw new JposException(103, "Device is still claimed");
    }
    if (!getDeviceEnabled()) {
      throw new JposException(105, "Device is not enabled");
    }
    switch (level)
    {
    case 1: 
      vSetHealthText("Internal Health Check succeeded");
      break;
    case 2: 
      vSetHealthText("External Health Check succeeded");
      break;
    case 3: 
      vSetHealthText("Interactive Health Check not implemented");
      break;
    default: 
      throw new JposException(106, "Invalid check value");
    }
  }
  
  /**
   * Rejects every command with 106 in any state. The data array and object are left untouched.
   */
  public void directIO(int command, int[] data, Object object)
    throws JposException
  {
    throw new JposException(106, "DirectIO not supported by this device");
  }
  
  /**
   * Only the claimed flag is checked. A claimed device returns without doing anything, and an
   * unclaimed one gets code 111.
   */
  public void clearInput()
    throws JposException
  {
    if (!getClaimed()) {
      throw new JposException(111, "Device is still claimed");
    }
  }
}
