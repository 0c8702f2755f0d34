/*
 * Drives a PIN pad terminal as a JavaPOS PINPad service. An application opens, claims and enables
 * the device, then starts a transaction with beginEFTTransaction, which sends key, card and prompt
 * variables to the terminal. It then calls enablePINEntry, which shows a form and sets poll bit 8.
 * The two threads that claim starts on run() share this state: the IO thread polls the terminal
 * through bWaitOnPIN and enqueues DataEvents or ErrorEvents, and the queue thread fires them to
 * the application's callbacks. Prompt ids and texts come from securprompt.xml, fetched through
 * directIO and parsed into m_hmPromptsMap, with configuration entries and built-in English text as
 * fallback.
 */
package com.alnolix.jpos.services.telium;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoPINPadService113;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.Version;
import com.alnolix.jpos.services.BasePINPadService;
import com.alnolix.jpos.services.KeyExchangeManager;
import com.alnolix.util.IngenicoUtility;
import com.alnolix.util.PromptsDOMParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.alnolix.jpos.services.i6k.KeyExchangeConnect_i6k;

/**
 * Runs as two threads over one run method: claim starts both on this instance, and run tells them
 * apart by comparing Thread.currentThread() with __m_QueueThread and __m_IOThread. The IO thread
 * talks to the terminal according to the poll-state bits and enqueues events, while the queue
 * thread delivers them to the application's callbacks.
 */
public class PINPadService
  extends BasePINPadService
  implements IngenicoPINPadService113, Interface5992Const, Runnable
{
  /**
   * Written by open (0) and by bWaitOnPIN (10) when a PIN poll fails with JavaPOS error code 108.
   */
  private int m_nErrorLocus;
  private static Logger s_Logger = Logger.getLogger(PINPadService.class);
  /**
   * Parsed contents of securprompt.xml, looked up by lowercase language keys such as lang1, lang2
   * and lang3. It is filled through parseXmlData whenever directIO commands 1 or 3 return bytes,
   * and read by setPrompt and by the two update...List methods. Nothing in this class clears it.
   */
  private LinkedHashMap<String, PromptsDOMParser.LangWrapper> m_hmPromptsMap;
  private PromptsDOMParser m_PromptsDOMParser;

  /**
   * Only sets up in-memory state (service version, empty prompts map and parser); no terminal
   * traffic happens until open.
   */
  public PINPadService(String logicalName, JposEntry entry)
    throws JposException
  {
    super(logicalName, entry);
    this.__m_nDeviceServiceVersion = Version.getServiceVersionMajorMinorRelease();
    this.m_hmPromptsMap = new LinkedHashMap();

    this.m_PromptsDOMParser = new PromptsDOMParser();
  }

  /**
   * Used for the debug logs written by open and close; the hash code lets separate instances be
   * told apart in the log.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append("\nHash code: ");
    buffer.append(hashCode());

    buffer.append("\nDevice Service Description: ");
    buffer.append(this.__m_sDeviceServiceDescription);

    buffer.append("\nDevice Service Version: ");
    buffer.append(this.__m_nDeviceServiceVersion);

    return buffer.toString();
  }

  /**
   * Handed to parseXmlData by directIO together with getPromptsDOMParser, so the parsed prompts
   * land in the same map that setPrompt reads.
   */
  public LinkedHashMap<String, PromptsDOMParser.LangWrapper> getPromptsMap()
  {
    return this.m_hmPromptsMap;
  }

  public PromptsDOMParser getPromptsDOMParser()
  {
    return this.m_PromptsDOMParser;
  }

  /**
   * Requires an open device and no PIN entry in progress. The PINMAXKEY variable is sent to the
   * terminal first, so if updateAppVars throws, the cached length keeps its old value; the length
   * itself is not range-checked here. beginEFTTransaction later resends PINMAXKEY from the
   * PinPadMaxDigitKey entry when that entry exists, overwriting this value.
   */
  public void setMaximumPINLength(int length)
    throws JposException
  {
    if (!getOpen())
      throw new JposException(101, "Device is not opened");
    if (this.__m_bPINEntryEnabled) {
      throw new JposException(106, "Can not set property - enablePINEntry called");
    }
    updateAppVars("PINMAXKEY=" + length);
    this.__m_nMaximumPINLength = length;
  }

  /**
   * Mirror of setMaximumPINLength for PINMINKEY, with the same ordering and the same override by
   * the PinPadMinDigitKey entry at beginEFTTransaction.
   */
  public void setMinimumPINLength(int length)
    throws JposException
  {
    if (!getOpen())
      throw new JposException(101, "Device is not opened");
    if (this.__m_bPINEntryEnabled) {
      throw new JposException(106, "Can not set property - enablePINEntry called");
    }
    updateAppVars("PINMINKEY=" + length);

    this.__m_nMinimumPINLength = length;
  }

  /**
   * Prefers the terminal's read-only ro_PINPROMPTLIST variable and caches whatever it returns. If
   * reading it throws, the list is built from securprompt.xml instead, but only when no list is
   * cached and the prompts map is still empty. Otherwise the cached value is returned, and open
   * resets that value to null.
   */
  public String getAvailablePromptsList()
    throws JposException
  {
    if (!getOpen())
    {
      throw new JposException(101, "Device is not opened");
    }
    try
    {
      this.__m_sAvailablePromptsList = getAppVarReturnValueString("ro_PINPROMPTLIST");
      return this.__m_sAvailablePromptsList;
    }
    catch (JposException e)
    {
      s_Logger.debug("pinprompt list variable is not supported, try to parse securprompt.xml");

      if ((this.__m_sAvailablePromptsList == null) || (this.__m_sAvailablePromptsList.length() <= 0))
      {
        if (this.m_hmPromptsMap.isEmpty())
        {
          // Order matters: updateAvailablePromptsList downloads and parses the file into
          // m_hmPromptsMap, which updateAvailableLanguagesList then reads.
          updateAvailablePromptsList();
          updateAvailableLanguagesList();
        }
      }
    }
    return this.__m_sAvailablePromptsList;
  }

  /**
   * Rebuilds the language list from the keys of m_hmPromptsMap in map order: lang2 becomes es,US,
   * lang3 becomes fr,CA and any other key becomes en,US, joined with semicolons. Keys lang1 and
   * lang3 give "en,US;fr,CA". An empty map gives an empty string, which replaces the default list
   * that open sets.
   */
  private synchronized void updateAvailableLanguagesList()
    throws JposException
  {
    Iterator<String> keys = this.m_hmPromptsMap.keySet().iterator();
    this.__m_sAvailableLanguageList = "";

    while (keys.hasNext()) {
      String langKey = String.valueOf(keys.next());
      if (langKey.equalsIgnoreCase("Lang2")) {
        this.__m_sAvailableLanguageList += "es,US";
      }
      else if (langKey.equalsIgnoreCase("Lang3")) {
        this.__m_sAvailableLanguageList += "fr,CA";
      }
      else {
        this.__m_sAvailableLanguageList += "en,US";
      }
      this.__m_sAvailableLanguageList += ";";
    }
    // drop the trailing separator
    if (this.__m_sAvailableLanguageList.length() > 0) {
      this.__m_sAvailableLanguageList = this.__m_sAvailableLanguageList.substring(0, this.__m_sAvailableLanguageList.length() - 1);
    }
  }

  /**
   * Asks the terminal for securprompt.xml and turns the pin prompts of the current language into a
   * comma-separated id list. The request frame is byte 5, the total length, a command byte, the
   * file name, and a CRC over everything before it. With the 15-byte name the frame is 19 bytes,
   * and the CRC at index 18 is computed over indexes 0 to 17.
   */
  private synchronized void updateAvailablePromptsList()
    throws JposException
  {
    s_Logger.debug("update Available Prompts List");
    byte[] fileNameBytes = "securprompt.xml".getBytes();
    int index = 0;
    byte[] request = new byte[fileNameBytes.length + 4];
    request[(index++)] = 5;
    request[(index++)] = (byte)request.length;
    request[(index++)] = -108;
    System.arraycopy(fileNameBytes, 0, request, index, fileNameBytes.length);
    index += fileNameBytes.length;
    request[(request.length - 1)] = IngenicoUtility.calcCRC(request, request.length - 1);
    // Goes through the directIO(int, int, Object) overload, which parses the returned bytes into
    // m_hmPromptsMap; the lookup that follows depends on that side effect.
    directIO(1, 0, request);

    // Same language-to-key rule as setPrompt: es,US maps to Lang2, fr,CA to Lang3, and everything
    // else, en,CA included, to Lang1. The key is lowercased for the map lookup.
    String promptLanguage = getPromptLanguage();
    String langKey="Lang1";
    if (promptLanguage.equalsIgnoreCase("es,US"))
      langKey = "Lang2";
    else if (promptLanguage.equalsIgnoreCase("fr,CA"))
      langKey = "Lang3";
    else {
      langKey = "Lang1";
    }
    // With no map entry for the language, the cached list is left as it was. Otherwise the id
    // attribute of each module under the pin item is appended with a comma and the last comma is
    // cut, so ids 1, 2 and 7 give "1,2,7".
    PromptsDOMParser.LangWrapper wrapper = (PromptsDOMParser.LangWrapper)this.m_hmPromptsMap.get(langKey.toLowerCase());
    if (wrapper != null) {
      this.__m_sAvailablePromptsList = "";
      for (Map.Entry entry : ((PromptsDOMParser.LangItemWrapper)wrapper.getLangItemWrapperMap().get("pin")).getLangItemModuleWrapperMap().entrySet())
      {
        this.__m_sAvailablePromptsList += ((PromptsDOMParser.LangItemModuleWrapper)entry.getValue()).getAttributeValue("id");
        this.__m_sAvailablePromptsList += ",";
      }
      this.__m_sAvailablePromptsList = this.__m_sAvailablePromptsList.substring(0, this.__m_sAvailablePromptsList.length() - 1);
    }
  }

  /**
   * Obtains the shared message handler before super.open, then fills capabilities and defaults
   * from the JposEntry. setOpenedStatus is called only after readPinEncryptionSystem returns.
   */
  public synchronized void open(String logicalName, EventCallbacks callbacks)
    throws JposException
  {
    s_Logger.info("Start to open device: " + logicalName);

    this.__m_MessageHandler = IngDeviceManager.getInstance().getMessageHandler(this, this.__m_JposEntry);
    try {
      // If the base open fails, the handler taken from IngDeviceManager is closed again and the
      // field is cleared, so a failed open does not keep the handler.
      super.open(logicalName, callbacks);
    } catch (JposException e) {
      IngDeviceManager.getInstance().closeMessageHandler(this, this.__m_JposEntry);
      this.__m_MessageHandler = null;
      throw e;
    }

    this.m_nErrorLocus = 0;

    // Fixed capability and list defaults; the language list is later replaced by
    // updateAvailableLanguagesList if prompts are read from securprompt.xml.
    this.__m_nCapLanguage = 3;
    this.__m_sAvailableLanguageList = "en,US;fr,CA;en,CA;es,US";
    this.__m_nCapPowerReporting = 0;
    if (this.__m_JposEntry.hasPropertyWithName("EnablePowerReporting"))
    {
      // The entry value must be an Integer; any other type makes the cast throw and open fails at
      // this point.
      this.__m_nCapPowerReporting = ((Integer)this.__m_JposEntry.getPropertyValue("EnablePowerReporting")).intValue();
      s_Logger.info("Configuration file has property EnablePowerReporting value set to " + this.__m_nCapPowerReporting);

      // A configured value of 1 is rewritten to 10 both in the entry and in the capability field,
      // so later readers of EnablePowerReporting see 10; other values are used as given.
      if (this.__m_nCapPowerReporting == 1)
      {
        this.__m_JposEntry.addProperty("EnablePowerReporting", new Integer(10));
        s_Logger.debug("Overwrite the power status report capability to use level 10");
        this.__m_nCapPowerReporting = 10;
      }
    }
    if (s_Logger.isDebugEnabled())
      s_Logger.debug(this.__m_sDeviceServiceDescription);
    readPinEncryptionSystem();
    setOpenedStatus(true);

    // Per-session defaults: prompt 1, English prompts, and no cached prompt list, so
    // getAvailablePromptsList queries the terminal again after each open.
    this.__m_nPrompt = 1;
    this.__m_sPromptLanguage = "en,US";
    this.__m_sAvailablePromptsList = null;

    if (this.__m_JposEntry.hasPropertyWithName("currentPromptLanguage")) {
      this.__m_sPromptLanguage = ((String)this.__m_JposEntry.getPropertyValue("currentPromptLanguage"));
    }

    // The comm daemon is started only when the handler reports a terminal reset bus.
    if (this.__m_MessageHandler.getTerminalResetBus()) {
      IngDeviceManager.getInstance().DeviceStartCommDaemon(this, this.__m_JposEntry);
    }
    if (s_Logger.isDebugEnabled())
      s_Logger.debug(toString());
  }

  /**
   * Requires an open device that is not yet claimed. The two worker threads are started only when
   * the alive flag is not set, so claiming does not start a second pair while the first pair is
   * alive. The prompt language is chosen from the currentPromptLanguage entry before
   * doClaimFormAction runs.
   */
  public synchronized void claim(int timeout)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(102, "Device is not opened");
    }
    if (!getClaimed()) {
      if (!is__m_bThreadAlive())
      {
        this.__m_QueueThread = new Thread(this, "TAG_INGENICO_PINPadQueue");
        this.__m_QueueThread.start();
        s_Logger.debug("start queue thread: " + this.__m_QueueThread);
        this.__m_IOThread = new Thread(this, "TAG_INGENICO_PINPadEvents");
        this.__m_IOThread.start();
        s_Logger.debug("start io thread: " + this.__m_IOThread);
        set__m_bIsThreadAlive(true);
      }

      setClaimedStatus(true);
      String language = "en,US";
      if (this.__m_JposEntry.hasPropertyWithName("currentPromptLanguage")) {
        language = (String)this.__m_JposEntry.getPropertyValue("currentPromptLanguage");
      }
      // Only the primary language id matters: es selects es,US, fr selects fr,CA, and anything
      // else, a missing entry included, selects en,US.
      if (IngenicoUtility.getPrimaryLangID(language).equalsIgnoreCase("es"))
      {
        setPromptLanguage("es,US");
      }
      else if (IngenicoUtility.getPrimaryLangID(language).equalsIgnoreCase("fr"))
      {
        setPromptLanguage("fr,CA");
      }
      else {
        setPromptLanguage("en,US");
      }
      doClaimFormAction(true);

      s_Logger.debug("PINPad claimed");
    }
    else {
      throw new JposException(102, "Device already claimed");
    }
  }

  /**
   * Disables the device and runs the release form action when the terminal is not activated. The
   * finally block then always stops polling, stops the worker threads, drops queued events and
   * clears the claim, even if disabling or the form action throws.
   */
  public synchronized void release()
    throws JposException
  {
    if (!getOpen())
      throw new JposException(101, "Device is not opened");
    if (!getClaimed()) {
      throw new JposException(103, "Device is not claimed");
    }
    try
    {
      if (getDeviceEnabled()) {
        setDeviceEnabled(false);
      }
      if (!isTerminalActivated())
        doClaimFormAction(false);
    }
    finally
    {
      setSOPollState(1);
      stopThreads();
      UpdatePowerStatus(false);
      vEmptyEventQueue();
      setState(2);
      setClaimedStatus(false);
      this.__m_nLevel = 0;
      s_Logger.debug("PINPad released");
    }
  }

  /**
   * Builds the PIN length variables from the PinPadMinDigitKey and PinPadMaxDigitKey entries (both
   * Integers) and, as a side effect, copies them into the length fields. Min 4 and max 12 give
   * "PINMINKEY=4\nPINMAXKEY=12". With neither entry the result is empty and the fields keep their
   * values.
   */
  protected synchronized String retrieveKeyMinMaxProperties()
  {
    String properties = "";
    String withValue;
    if (this.__m_JposEntry.hasPropertyWithName("PinPadMinDigitKey"))
    {
      properties = properties + "PINMINKEY=";
      withValue = properties + ((Integer)this.__m_JposEntry.getPropertyValue("PinPadMinDigitKey")).intValue();

      properties = withValue + '\n';
      this.__m_nMinimumPINLength = (((Integer)this.__m_JposEntry.getPropertyValue("PinPadMinDigitKey")).intValue());
    }
    if (this.__m_JposEntry.hasPropertyWithName("PinPadMaxDigitKey"))
    {
      properties = properties + "PINMAXKEY=";
      properties = properties + ((Integer)this.__m_JposEntry.getPropertyValue("PinPadMaxDigitKey")).intValue();

      this.__m_nMaximumPINLength = (((Integer)this.__m_JposEntry.getPropertyValue("PinPadMaxDigitKey")).intValue());
    }

    return properties;
  }

  /**
   * Requires open and claimed. On every call, enabling an already enabled device included, any PIN
   * entry in progress is aborted, or else a begun transaction is dropped, before the enabled state
   * changes. Disabling resets the health level; enabling pushes the tone variables to the terminal
   * when there are any. The state always ends at 2, and the power status is updated with the
   * requested value.
   */
  public void setDeviceEnabled(boolean enabled)
    throws JposException
  {
    String toneProperties = "";
    if (!getOpen()) {
      s_Logger.fatal("Device is not opened");
      throw new JposException(101, "Device is not opened");
    }
    if (!getClaimed()) {
      s_Logger.fatal("Device is not claimed");
      throw new JposException(103, "Device is not claimed");
    }
    if (this.__m_bPINEntryEnabled)
    {
      // abortPinEntry itself throws if the device is not enabled or no transaction was begun.
      abortPinEntry();
    }
    else if (this.__m_bBeginEFTTransaction)
    {
      this.__m_bBeginEFTTransaction = false;
      this.__m_sEncryptionType = "";
      this.__m_nCurrentKey = -1;

      this.__m_sAccountNumber = "";
    }

    if ((getDeviceEnabled()) && (enabled)) {
      s_Logger.info("PINPad already enabled");
    }
    else
    {
      // Changing the enabled status also clears the PIN entry flag.
      this.__m_bPINEntryEnabled = false; 
      setDeviceEnabledStatus(enabled);
    }
    if (!enabled) {
      this.__m_nLevel = 0;
    }
    else {
      toneProperties = toneProperties + retrieveToneProperties();
      if (toneProperties.length() > 0)
        updateAppVars(toneProperties);
    }
    if (!isTerminalActivated())
      doDeviceEnableFormAction(enabled);
    setState(2);
    UpdatePowerStatus(enabled);
  }

  /**
   * Appends the newline-separated app variables for beginEFTTransaction. Encryption 2 sends only
   * the prompt index and encryption code and skips the PIN length limits. Application versions 1
   * to 140 on sub-model 1 get the short form, without timeouts or the s_PINCARDNUMBER copy. All
   * others get the optional timeouts (Byte entries pinTimeout1 and pinTimeout2) and the card
   * number twice.
   */
  public void config_beginEFT(StringBuffer buffer, int encryption)
  {
    if (encryption == 2)
    {
      buffer.append("PROMPTINDEX=" + this.__m_nPrompt).append('\n');
      buffer.append("PINENCRYPTION=" + encryption).append('\n');
      return;
    }

    if ((__m_nAppVersion <= 140) && (__m_nAppVersion > 0) && (__m_nTerminal_subModel == 1))
    {
      buffer.append("KEYINDEX=").append(this.__m_nCurrentKey).append('\n');

      buffer.append("CARDNUMBER=").append(this.__m_sAccountNumber).append('\n');
      buffer.append("PROMPTINDEX=" + this.__m_nPrompt).append('\n');
      buffer.append("PINENCRYPTION=" + encryption).append('\n');
    }
    else
    {
      if (this.__m_JposEntry.hasPropertyWithName("pinTimeout1"))
        buffer.append("PINFIRSTTIMEOUT=").append(((Byte)this.__m_JposEntry.getPropertyValue("pinTimeout1")).byteValue()).append('\n');

      if (this.__m_JposEntry.hasPropertyWithName("pinTimeout2")) {
        buffer.append("PININTERKEYTIMEOUT=").append(((Byte)this.__m_JposEntry.getPropertyValue("pinTimeout2")).byteValue()).append('\n');
      }

      buffer.append("KEYINDEX=").append(this.__m_nCurrentKey).append('\n');

      buffer.append("CARDNUMBER=").append(this.__m_sAccountNumber).append('\n');
      buffer.append("s_PINCARDNUMBER=").append(this.__m_sAccountNumber).append('\n');
      buffer.append("PROMPTINDEX=" + this.__m_nPrompt).append('\n');
      buffer.append("PINENCRYPTION=" + encryption).append('\n');
    }

    // Example for encryption 0, key 3, prompt 1, account 123456, no timeouts, min 4 and max 12:
    // KEYINDEX=3, CARDNUMBER=123456, s_PINCARDNUMBER=123456, PROMPTINDEX=1, PINENCRYPTION=0, then
    // PINMINKEY=4 and PINMAXKEY=12, each line ending in a newline.
    String keyProperties = retrieveKeyMinMaxProperties();
    if ((keyProperties != null) && (keyProperties.length() > 0))
      buffer.append(keyProperties).append('\n');
  }

  /**
   * Opens an EFT transaction: it validates state and inputs, checks the key on the terminal, then
   * sends the transaction variables in one updateAppVars call. A null pinSystem falls back to the
   * configured system with a warning. __m_bBeginEFTTransaction is set only after the variables are
   * sent, so any earlier exception leaves no transaction open.
   */
  public void beginEFTTransaction(String pinSystem, int keyIndex)
    throws JposException
  {
    String system = pinSystem == null ? getPinEncryptionSystem() : pinSystem;

    if (!getOpen())
      throw new JposException(101, "Device is not opened");
    if (!getClaimed())
      throw new JposException(103, "Device is not claimed");
    if (!getDeviceEnabled())
      throw new JposException(105, "Device is not enabled");
    if (this.__m_bBeginEFTTransaction)
    {
      s_Logger.error("Can not carry out this function while begin eft is enabled");
      throw new JposException(106, "Device is busy");
    }
    if (this.__m_bPINEntryEnabled)
    {
      s_Logger.error("Can not carry out this function while PIN entry is enabled");
      throw new JposException(106, "Device is busy");
    }
    if (pinSystem == null) {
      s_Logger.warn(String.format("Configure Encryption is %s and supplied Encryption is null", new Object[] { getPinEncryptionSystem() }));
    }
    // clearInput empties the event queue. With OnGuard enabled it also replaces the account number
    // with sixteen zeros, which then passes the 1 to 24 character check below.
    clearInput();

    // RSA and MAC need no account number; every other system requires one of 1 to 24 characters.
    // System names are compared case-insensitively.
    if ((!system.equalsIgnoreCase("RSA")) && (!system.equalsIgnoreCase("MAC")) && ((this.__m_sAccountNumber == null) || (this.__m_sAccountNumber.length() < 1) || (this.__m_sAccountNumber.length() > 24)))
    {
      s_Logger.error("Account Number is invalid");
      throw new JposException(106, "Account Number invalid");
    }
    int encryption;
    // M/S and DUKPT accept key indexes 0 to 9 and map to encryption codes 0 and 1; RSA takes any
    // index and maps to 2. MAC only records the key and marks the transaction begun, with no
    // terminal traffic and no key check. Any other name is rejected.
    if (system.equalsIgnoreCase("M/S"))
    {
      if ((keyIndex < 0) || (keyIndex > 9)) {
        throw new JposException(106, "Invalid Transaction Host: " + keyIndex);
      }
      this.__m_nCurrentKey = keyIndex;
      encryption = 0;
    }
    else if (system.equalsIgnoreCase("DUKPT"))
    {
      if ((keyIndex < 0) || (keyIndex > 9)) {
        throw new JposException(106, "Invalid Transaction Host_: " + keyIndex);
      }
      this.__m_nCurrentKey = keyIndex;
      encryption = 1;
    }
    else if (system.equalsIgnoreCase("RSA"))
    {
      this.__m_nCurrentKey = keyIndex;
      encryption = 2;
    } else {
      if (system.equalsIgnoreCase("MAC"))
      {
        this.__m_nCurrentKey = keyIndex;
        this.__m_sEncryptionType = "MAC";
        this.__m_bBeginEFTTransaction = true;
        return;
      }
      throw new JposException(106, "Invalid PIN Pad Management system");
    }

    try
    {
      // The key check runs for M/S, DUKPT and RSA alike. Whether it returns false or throws, the
      // current key is reset to -1 before the exception propagates.
      if (!checkEncryptionKeyStatus(this.__m_nCurrentKey, encryption))
      {
        s_Logger.debug("key check fails");
        throw new JposException(114, 201, "Encryption key missing");
      }
    }
    catch (JposException e) {
      s_Logger.debug("error happens during key check: " + e.getMessage());
      this.__m_nCurrentKey = -1;
      throw e;
    }

    StringBuffer buffer = new StringBuffer();
    config_beginEFT(buffer, encryption);

    // CURRENTLANGUAGE is appended last, without a newline: 2 for a Spanish prompt language, 3 for
    // French, 1 otherwise.
    if (IngenicoUtility.getPrimaryLangID(getPromptLanguage()).equalsIgnoreCase("es"))
    {
      buffer.append("CURRENTLANGUAGE=").append(2);
    }
    else if (IngenicoUtility.getPrimaryLangID(getPromptLanguage()).equalsIgnoreCase("fr"))
    {
      buffer.append("CURRENTLANGUAGE=").append(3);
    }
    else {
      buffer.append("CURRENTLANGUAGE=").append(1);
    }
    updateAppVars(new String(buffer));

    this.__m_bBeginEFTTransaction = true;

    // The stored type string is what enablePINEntry, computeMAC and bWaitOnPIN map back to an
    // encryption code.
    if (encryption == 0)
      this.__m_sEncryptionType = "M/S";
    else if (encryption == 2)
      this.__m_sEncryptionType = "RSA";
    else
      this.__m_sEncryptionType = "DUKPT";
    this.__m_nCurrentKey = keyIndex;
  }

  /**
   * Sends the key index and encryption code as a two-byte payload and reads the status byte at
   * index 3 of the reply. Byte 1 of the reply is its total length, and the CRC over all bytes
   * before the last must equal the last byte: for a 5-byte reply, bytes 0 to 3 are checked against
   * byte 4. Status 0 gives true; -9 and any other status give false.
   */
  private boolean checkEncryptionKeyStatus(int keyIndex, int encryption) throws JposException
  {
    boolean keyOk = false;
    byte[] request = new byte[2];
    request[0] = ((byte)keyIndex);
    request[1] = ((byte)encryption);
    try
    {
      byte[] response = this.__m_MessageHandler.sendRcvMsg((byte)-93, request, (byte)request.length);

      int length = response[1] & 0xFF;
      if (IngenicoUtility.calcCRC(response, length - 1) != response[(length - 1)])
      {
        s_Logger.error("keystatus response get bad crc");
        throw new JposException(111, "Invalid CRC");
      }

      switch (response[3])
      {
      case 0:
        s_Logger.debug("check key status successful");
        keyOk = true;
        break;
      case -9:
        s_Logger.debug("check key status fails");
        keyOk = false;
      }
    }
    catch (JposException e) {
      throw e;
    }
    return keyOk;
  }

  /**
   * Starts PIN entry inside a begun transaction. The transaction type is mapped back to its
   * encryption code, so a MAC transaction is rejected here as unknown, and only M/S re-checks its
   * key. The form comes from retrievedDisplayHTML(null), overridden by the pinform entry or, if
   * that is absent, by the PinEntry entry. Busy state, poll bit 8 and the flag are set only after
   * the form is shown, so the IO thread starts polling through bWaitOnPIN only once the form is on
   * screen.
   */
  public void enablePINEntry()
    throws JposException
  {
    if (!getOpen())
      throw new JposException(101, "Device is not opened");
    if (!getClaimed())
      throw new JposException(103, "Device is not claimed");
    if (!getDeviceEnabled()) {
      s_Logger.error("Device not enabled");
      throw new JposException(105, "Device is not enabled");
    }
    if (!this.__m_bBeginEFTTransaction)
    {
      s_Logger.error("Can not carry out this function while begin eft is not enabled");
      throw new JposException(105, "Unsupported functionality.");
    }
    if (this.__m_bPINEntryEnabled) {
      s_Logger.error("PIN entry is enabled.");
      throw new JposException(111, "PIN Entry Enabled");
    }
    try {
      int encryption;
      if (this.__m_sEncryptionType.equalsIgnoreCase("M/S")) {
        encryption = 0;
      }
      else if (this.__m_sEncryptionType.equalsIgnoreCase("DUKPT")) {
        encryption = 1;
      }
      else if (this.__m_sEncryptionType.equalsIgnoreCase("RSA")) {
        encryption = 2;
      }
      else
      {
        throw new JposException(106, 2, "unknow encryption: " + this.__m_sEncryptionType);
      }

      if ((encryption == 0) && 
        (!checkEncryptionKeyStatus(this.__m_nCurrentKey, encryption)))
      {
        s_Logger.debug("M/S key check fails");
        throw new JposException(114, 201, "Encryption key missing for " + this.__m_sEncryptionType + " at slot " + this.__m_nCurrentKey);
      }
    }
    catch (JposException e)
    {
      s_Logger.debug("error happens during M/S key check: " + e.getMessage());
      throw e;
    }

    Object form = null;
    String formName = retrievedDisplayHTML(null);
    if (this.__m_JposEntry.hasPropertyWithName("pinform"))
    {
      formName = (String)this.__m_JposEntry.getPropertyValue("pinform");
    }
    else if (this.__m_JposEntry.hasPropertyWithName("PinEntry"))
    {
      formName = (String)this.__m_JposEntry.getPropertyValue("PinEntry");
    }

    try
    {
      displayFileTelium(formName);
    }
    catch (JposException e) {
      s_Logger.fatal("Could not display form", e);
      throw e;
    }
    catch (Exception e) {
      s_Logger.fatal("Could not display form", e);
      // Failures other than JposException are wrapped with code 111, so callers only ever see
      // JposException.
      throw new JposException(111, "Could not start form", e);
    }

    setState(3);
    addSOPollState(8);
    this.__m_bPINEntryEnabled = true;
  }

  /**
   * Sets the busy state and poll bit 8 like the other overload, but checks only the enabled state
   * and the flag. No form is shown, and no open transaction or key is required.
   */
  public void enablePINEntry(int timeout)
    throws JposException
  {
    if (!getDeviceEnabled()) {
      s_Logger.error("Device not enabled");
      throw new JposException(105, "Device not enabled");
    }

    if (this.__m_bPINEntryEnabled) {
      s_Logger.error("PIN entry is enabled.");
      throw new JposException(111, "PIN Entry Enabled");
    }
    try
    {
      setState(3);
      addSOPollState(8);
      this.__m_bPINEntryEnabled = true; } catch (Exception e) {
      throw new JposException(111, "Could not enable PIN entry", e);
    }
  }

  /**
   * Used by setDeviceEnabled and close. It only resets local state: clearing poll bit 8 stops the
   * IO thread from calling bWaitOnPIN, and the transaction ends along with PIN entry. Nothing is
   * sent to the terminal.
   */
  private void abortPinEntry() throws JposException
  {
    if (!getDeviceEnabled())
      throw new JposException(105, "Device is not enabled");
    if (!this.__m_bBeginEFTTransaction) {
      throw new JposException(106, "EFTTransaction never started");
    }
    this.__m_nCurrentKey = -1;
    setState(2);
    removeSOPollState(8);
    this.__m_bPINEntryEnabled = false;
    this.__m_bBeginEFTTransaction = false;
  }

  /**
   * Loop shared by both worker threads, one step every 750 ms until the thread is interrupted. The
   * queue thread delivers at most one queued event per step, and only while the device is open,
   * data events are enabled and events are not frozen. The IO thread tests the poll-state bits in
   * the order 8 (PIN), 4, 16, so only the first set bit is served in a step.
   */
  public void run()
  {
    Thread thread = Thread.currentThread();
    while (!Thread.interrupted()) {
      if (thread == this.__m_QueueThread)
        try {
          if ((getOpen()) && 
            (getDataEventEnabled()) && (!getFreezeEvents()))
          {
            Object event = dequeueEvent();

            if (event != null) {
              s_Logger.info("PINPad Fire an event: " + (event == null ? "null" : Integer.valueOf(event.hashCode())));

              if ((event instanceof DataEvent)) {
                // DataEventEnabled is cleared before the event is fired, so the next queued event
                // waits until the application enables data events again.
                setDataEventEnabled(false);
                s_Logger.debug("Firing PINPad DataEvent: " + event.toString() + " with status: " + ((DataEvent)event).getStatus());

                this.__m_EventCallbacks.fireDataEvent((DataEvent)event);

                doDataEventFormAction();
              } else if ((event instanceof byte[])) {
                setDataEventEnabled(false);
                this.__m_nDirectIOCount += 1;
                s_Logger.debug("Firing PINPad DirectIOEvent: " + IngenicoUtility.getMsgBytes_((byte[])event));

                this.__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(this.__m_EventCallbacks.getEventSource(), this.__m_nDirectIOCount, ((byte[])event).length, event));
              }
              else
              {
                // Anything else in the queue is cast to ErrorEvent; another type would make the
                // cast throw, and the Throwable handler below would log it.
                this.__m_EventCallbacks.fireErrorEvent((ErrorEvent)event);
                s_Logger.debug("Fire an Error event");
                doErrorEventFormAction();
              }
            }
          }
        }
        catch (JposException e)
        {
          s_Logger.warn("Caught JposException in Queue Thread ", e);
        } catch (Throwable e) {
          s_Logger.fatal(e);
        }
      else if (thread == this.__m_IOThread) {
        try
        {
          if ((getSOPollState() & 0x8) == 8)
            bWaitOnPIN();
          else if ((getSOPollState() & 0x4) == 4)
          {
            waitOnButtonData(true);
          }
          else if ((getSOPollState() & 0x10) == 16)
            waitOnButtonData(false);
        }
        catch (JposException e) {
          // A failed IO step is reported as an ErrorEvent with locus 3 if data was already
          // counted, else 2, and response 12. The bit-16 check comes before the poll state is
          // reset, so a pending verifyAmount is released from its wait loop. Resetting to 1 stops
          // further polling.
          enqueueEvent(new ErrorEvent(this.__m_EventCallbacks.getEventSource(), e.getErrorCode(), e.getErrorCodeExtended(), this.__m_nDataCount > 0 ? 3 : 2, 12), 3);

          setState(2);
          if ((getSOPollState() & 0x10) == 16)
            this.__m_bAmountVerification = true;
          setSOPollState(1);
        }
        catch (Throwable e) {
          if ((getSOPollState() & 0x10) == 16)
            this.__m_bAmountVerification = true;
          setSOPollState(1);
          s_Logger.fatal(e);
        }
      }

      // An interrupt that arrives during the sleep ends the loop at once; one that arrives while
      // working is seen by Thread.interrupted() at the next loop test.
      try
      {
        Thread.sleep(750L);
      }
      catch (InterruptedException e) {
        s_Logger.info(thread + " has been interrupted");
        break;
      }

    }

    s_Logger.info(thread + " exits");
  }

  /**
   * Reads ClearScreenAfterPinEntry as a String. Boolean.valueOf accepts only "true", in any case,
   * and then command 49 is sent with no payload. A missing entry or any other value does nothing.
   */
  private void clearScreenIfNeeded()
    throws JposException
  {
    if (this.__m_JposEntry.hasPropertyWithName("ClearScreenAfterPinEntry"))
    {
      String value = (String)this.__m_JposEntry.getPropertyValue("ClearScreenAfterPinEntry");

      s_Logger.info("Configuration file has property ClearScreenAfterPinEntry value set to " + value);

      if (Boolean.valueOf(value).booleanValue())
        this.__m_MessageHandler.sendRcvMsg((byte)49, null, 0);
    }
  }

  /**
   * Polls the terminal for the result of PIN entry on the current form, decrypts it, stores the
   * encrypted PIN fields and enqueues the matching event. It returns false only for response -16,
   * which leaves the poll bit set so the IO thread polls again on its next step. Every other
   * handled outcome resets the state, clears the PIN entry flag and returns true. Any
   * JposException is rethrown with its own code so run() can queue an ErrorEvent.
   */
  private boolean bWaitOnPIN()
    throws JposException
  {
    int attempts = 0;
    Object command = null;
    Object reply = null;
    int done = 0;
    UIAMessageMapper mapper = null;

    // The poll vector collects every packet of this poll so that their data can be joined after
    // the loop.
    getPollDataVector().clear();
    try {
      while (done == 0) {
        // Each poll sends a one-character prefix plus the name of the form on display, encrypted
        // by KeyExchangeManager, as command 22.
        String poll = "\034" + this.__m_currentDisplayForm;
        byte[] request = KeyExchangeManager.encrypt(this.__m_JposEntry, this, this.__m_MessageHandler, poll.getBytes());

        byte[] response = this.__m_MessageHandler.sendRcvMsg((byte)22, request, request.length);
        IngenicoUtility.validateLength(response, 5, 111, "Could not get PIN", s_Logger);
        mapper = UIAMessageMapper.parseUIAPacket(response);

        // The packet is stored before its LRC is validated; a bad LRC throws out of the whole
        // poll.
        getPollDataVector().add(mapper);
        mapper.validateLRC(111, s_Logger);
        mapper.getData();

        // A response code of Byte.MIN_VALUE (-128) keeps the loop polling at once, with no delay.
        // That packet's data stays in the vector and is joined with the rest after the loop.
        if (mapper.getResponseCode() == Byte.MIN_VALUE)
        {
          continue;
        }if (mapper.getResponseCode() == -16)
        {
          done = 1;
        }
        else if (mapper.getResponseCode() == -14)
        {
          done = 1;
        }
        else if (mapper.getResponseCode() == -62)
        {
          done = 1;
        }
        else if (mapper.getResponseCode() == -63)
        {
          done = 1;
        }
        else if (mapper.getResponseCode() == -61)
        {
          done = 1;
        }
        else if (mapper.getResponseCode() == -2)
        {
          s_Logger.debug("polling event source does not match the form displayed: " + this.__m_currentDisplayForm);
          done = 1;
        } else {
          // Codes -16, -14, -61, -62, -63, -2 and 0 end the loop; any other code clears the
          // account number and fails the poll.
          if (mapper.getResponseCode() != 0)
          {
            s_Logger.fatal("Error status from device.  JposException thrown");
            this.__m_sAccountNumber = "";
            throw new JposException(111, "Failure Reading Data on PIN");
          }

          done = 1;
        }
      }

      // The account number is cleared once the loop ends, whatever the outcome below.
      this.__m_sAccountNumber = "";

      byte[] encrypted = null;
      int index;
      // Data from all collected packets is joined in arrival order and decrypted as one block.
      for (index = 0; index < getPollDataVector().size(); index++) {
        mapper = (UIAMessageMapper)getPollDataVector().elementAt(index);

        encrypted = IngenicoUtility.append(encrypted, mapper.getData());
      }

      byte[] result = null;
      // If no packet carried data, the result is the single byte at index 4 of the last packet's
      // raw input. Otherwise the decrypted bytes replace the last packet's data, and their first
      // byte becomes its result code.
      if (encrypted == null) {
        result = new byte[1];
        result[0] = mapper.getInput()[4];
      } else {
        result = KeyExchangeManager.decrypt(this.__m_JposEntry, this, this.__m_MessageHandler, encrypted);

        mapper.setData(result);
        mapper.setResultCode(result[0]);
      }

      // The branches below are tested in order. A -2 or -14 response therefore wins over result
      // codes 59 and 61, and a custom button (response 0 with a 6-byte packet) is tested before
      // the encrypted PIN is parsed.
      if (mapper.getResponseCode() == -16)
      {
        return false;
      }if (mapper.getResponseCode() == -2)
    {
      this.__m_sEncryptedPIN = "";
      this.__m_sAdditionalSecurityInformation = "";
      setState(2);
      setSOPollState(1);
      this.__m_bPINEntryEnabled = false;
      // Response -2 is reported as error 114 with -2 as the extended code; the debug log ties it
      // to a poll whose event source does not match the displayed form.
      enqueueEvent(new ErrorEvent(this.__m_EventCallbacks.getEventSource(), 114, mapper.getResponseCode(), this.__m_nDataCount > 0 ? 3 : 2, 12), 3);

      s_Logger.debug("Invalid pin poll: " + mapper.getResponseCode());
      clearScreenIfNeeded();
      return true;
    }if (mapper.getResponseCode() == -14) {
      this.__m_sEncryptedPIN = "";
      this.__m_sAdditionalSecurityInformation = "";
      setState(2);
      setSOPollState(1);
      this.__m_bPINEntryEnabled = false;
      // Response -14 is reported as error 112, which the code logs as a PIN entry timeout.
      enqueueEvent(new ErrorEvent(this.__m_EventCallbacks.getEventSource(), 112, 0, getDataCount() > 0 ? 3 : 2, 12), 3);

      s_Logger.warn("PIN entry timeout");
      clearScreenIfNeeded();
      return true;
    }if ((mapper.getResultCode() == 59) || (mapper.getResultCode() == 61)) {
      this.__m_sEncryptedPIN = "";
      this.__m_sAdditionalSecurityInformation = "";
      setState(2);
      setSOPollState(1);
      this.__m_bPINEntryEnabled = false;
      // Result codes 59 and 61 produce a DataEvent with status 2 rather than an error; the code
      // logs them as a user cancel.
      enqueueEvent(new DataEvent(this.__m_EventCallbacks.getEventSource(), 2), 1);

      s_Logger.info("PIN entry cancelled by user");
      clearScreenIfNeeded();
      return true;
    }if ((mapper.getResponseCode() == -63) || (mapper.getResponseCode() == -62) || (mapper.getResponseCode() == -61))
    {
      this.__m_sEncryptedPIN = "";
      this.__m_sAdditionalSecurityInformation = "";
      setState(2);
      setSOPollState(1);
      this.__m_bPINEntryEnabled = false;
      // -61, -62 and -63 become error 114 with the code as the extended value; the log calls them
      // a failed two-PIN validation.
      enqueueEvent(new ErrorEvent(this.__m_EventCallbacks.getEventSource(), 114, mapper.getResponseCode(), this.__m_nDataCount > 0 ? 3 : 2, 12), 3);

      s_Logger.debug("Two PINs validation fails with reason: " + mapper.getResponseCode());
      clearScreenIfNeeded();
      return true;
    }if ((mapper.getResponseCode() == 0) && (mapper.getPacketLength() == 6))
    {
      this.__m_sEncryptedPIN = "";
      this.__m_sAdditionalSecurityInformation = "";
      setState(2);
      setSOPollState(1);
      this.__m_bPINEntryEnabled = false;
      // A 6-byte packet with response 0 carries no PIN; its single result byte is passed as the
      // DataEvent status.
      enqueueEvent(new DataEvent(this.__m_EventCallbacks.getEventSource(), result[0]), 1);

      s_Logger.info("Custom button pressed at PIN entry.");
      clearScreenIfNeeded();
      return true;
    }if (mapper.getResponseCode() != 0) {
      s_Logger.fatal("PIN input error status");

      index = 1; throw new JposException(111, "PIN input error");
    }

    // DUKPT results are split by length. Under 36 bytes is an error (code 300, with the length as
    // extended code). From 36 to 72 bytes, bytes 0-15 are the PIN block and bytes 16-35 are the
    // additional security information. From 73 bytes up, the byte at 36 and a second block from
    // bytes 37-52 are added to the PIN, so a 73-byte result gives a 33-character PIN string.
    if (this.__m_sEncryptionType.equalsIgnoreCase("DUKPT"))
    {
      if ((result == null) || (result.length < 73))
      {
        if ((result == null) || (result.length < 36)) {
          int length = result == null ? 0 : result.length;

          this.__m_sEncryptedPIN = "";
          this.__m_sAdditionalSecurityInformation = "";
          setState(2);
          this.__m_nPPadSOState = 1;
          this.__m_bPINEntryEnabled = false;
          enqueueEvent(new ErrorEvent(this.__m_EventCallbacks.getEventSource(), 300, length, getDataCount() > 0 ? 3 : 2, 12), 3);

          s_Logger.fatal("PIN input error status. Data length is " + (result == null ? "0" : String.valueOf(result.length)));
          clearScreenIfNeeded();
          return true;
        }

        s_Logger.debug("Got one pin block");
        this.__m_sEncryptedPIN = new String(result, 0, 16);
        this.__m_sAdditionalSecurityInformation = new String(result, 16, 20);
      }
      else {
        s_Logger.debug("Got two pin blocks");
        this.__m_sEncryptedPIN = new String(result, 0, 16);
        this.__m_sAdditionalSecurityInformation = new String(result, 16, 20);

        String separator = new String(result, 36, 1);
        String secondBlock = new String(result, 37, 16);
        this.__m_sEncryptedPIN += separator + secondBlock;
      }
    }
    else if (this.__m_sEncryptionType.equalsIgnoreCase("M/S"))
    {
      // M/S needs at least 16 bytes, and only the first 16 are kept as the PIN block.
      if ((result == null) || (result.length < 16))
      {
        int length = result == null ? 0 : result.length;

        this.__m_sEncryptedPIN = "";
        this.__m_sAdditionalSecurityInformation = "";
        setState(2);
        this.__m_nPPadSOState = 1;
        this.__m_bPINEntryEnabled = false;
        enqueueEvent(new ErrorEvent(this.__m_EventCallbacks.getEventSource(), 300, length, getDataCount() > 0 ? 3 : 2, 12), 3);

        s_Logger.fatal("PIN input error status. Data length is " + (result == null ? "0" : String.valueOf(result.length)));
        clearScreenIfNeeded();
        return true;
      }

      this.__m_sEncryptedPIN = new String(result, 0, 16);
      this.__m_sAdditionalSecurityInformation = "";
    }
    else if (this.__m_sEncryptionType.equalsIgnoreCase("RSA"))
    {
      // RSA keeps the whole decrypted result, Base64-encoded.
      this.__m_sEncryptedPIN = KeyExchangeConnect_i6k.encodeBase64(result);
      this.__m_sAdditionalSecurityInformation = "";
    }

    // Success path: back to idle, polling stopped and the key slot cleared. RSA results are
    // reported with DataEvent status 5, all others with status 1.
    setState(2);
    setSOPollState(1);
    this.__m_nCurrentKey = -1;

    this.__m_bPINEntryEnabled = false;

    if (this.__m_sEncryptionType.equalsIgnoreCase("RSA"))
      enqueueEvent(new DataEvent(this.__m_EventCallbacks.getEventSource(), 5), 1);
    else {
      enqueueEvent(new DataEvent(this.__m_EventCallbacks.getEventSource(), 1), 1);
    }

    clearScreenIfNeeded();

    return true; } catch (JposException e) {
      // Error code 108 keeps the generic message and sets the error locus to 10 without clearing
      // the screen. Any other code takes its message from getLastError and clears the screen if
      // configured. The original exception is kept as the cause.
      s_Logger.fatal("Exception at poll for PIN: " + e.getMessage(), e);
      String message = "Could not poll for PIN";
      if (e.getErrorCode() == 108) {
        this.m_nErrorLocus = 10;
      }
      else {
        message = getLastError();

        clearScreenIfNeeded();
      }

      throw new JposException(e.getErrorCode(), message, e);
    }
  }

  /**
   * Shows an amount on the terminal for confirmation and blocks until the IO thread reports the
   * answer. The frame is byte 5, the total length, command 28, the mode, the optional
   * PPAD_MSG_AMOUNTOK prompt (at most 20 bytes), a 0xFF separator, the amount digits and a CRC.
   * For __m_lAmount 12345 with no prompt, the frame is 9 bytes and the digits 1, 2 and 3 are sent.
   */
  public boolean verifyAmount(int mode)
    throws JposException
  {
    boolean verified = false;
    if (!getDeviceEnabled()) {
      throw new JposException(105, "Device is not enabled");
    }
    Object reply = null;
    int hasPrompt = 0;
    byte[] promptBytes = new byte[0];
    String amount = Long.toString(this.__m_lAmount);

    if (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK"))
    {
      promptBytes = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK")).getBytes();

      if (promptBytes.length > 20) {
        throw new JposException(111, "Prompt text cannot be greater than twenty");
      }

      hasPrompt = 1;
    }

    this.__m_bAmountVerified = false;
    try
    {
      byte[] request = new byte[amount.length() + promptBytes.length + 4];
      int index = 0;
      request[(index++)] = 5;
      request[(index++)] = (byte)request.length;
      request[(index++)] = 28;
      request[(index++)] = ((byte)mode);
      if (hasPrompt != 0) {
        for (int i = 0; i < promptBytes.length; i++)
          request[(index++)] = promptBytes[i];
      }
      int skipped = 0;

      request[(index++)] = -1;
      byte[] amountBytes = amount.getBytes();
      // the last two digits of the amount are not sent
      for (int i = 0; i < amountBytes.length - 2; i++) {
        request[(index++)] = amountBytes[i];
      }
      request[(request.length - 1)] = IngenicoUtility.calcCRC(request, request.length - 1);

      // sendMyMsg takes the already framed request. The reply's CRC is checked over its packet
      // length, and it must carry status 0 at index 3 before waiting begins.
      byte[] response = this.__m_MessageHandler.sendMyMsg(request, request.length);

      UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket(response);

      int crc = IngenicoUtility.calcCRC(response, mapper.getPacketLength() - 1);

      if (crc != response[(mapper.getPacketLength() - 1)]) {
        throw new JposException(111, "Invalid CRC");
      }

      if (response[3] != 0) {
        throw new JposException(111, "Verify Amount Failed");
      }

      // Poll state 16 makes the IO thread call waitOnButtonData(false). The loop then waits in 20
      // ms steps, with no time limit, for __m_bAmountVerification to become true; run() also sets
      // it when that IO step fails. The answer is read from __m_bAmountVerified, which was reset
      // to false before the request.
      setSOPollState(16);

      while (!this.__m_bAmountVerification) {
        Sleep(20);
      }
      this.__m_bAmountVerification = false;
      verified = this.__m_bAmountVerified; } catch (JposException e) {
      getLastError();
      throw e;
    }
    return verified;
  }

  /**
   * Ends a begun transaction locally. Poll bit 8 is cleared first so the IO thread stops polling
   * for the PIN; then the state, key slot, both flags and the account number are reset. No message
   * is sent to the terminal.
   */
  public void endEFTTransaction(int completionCode)
    throws JposException
  {
    if (!getOpen())
      throw new JposException(101, "Device is not opened");
    if (!getClaimed())
      throw new JposException(103, "Device is not claimed");
    if (!getDeviceEnabled()) {
      s_Logger.error("Device is not enabled");
      throw new JposException(105, "Device is not enabled");
    }
    s_Logger.debug(this.__m_bBeginEFTTransaction ? "end__m_bBeginEFTTransaction == true" : "__m_bBeginEFTTransaction == false");

    if (!this.__m_bBeginEFTTransaction) {
      s_Logger.error("EFT Transaction never started");
      throw new JposException(106, "EFTTransaction never started");
    }

    removeSOPollState(8);
    setState(2);

    this.__m_nCurrentKey = -1;
    this.__m_bPINEntryEnabled = false;
    this.__m_bBeginEFTTransaction = false;
    this.__m_sAccountNumber = "";
  }

  /**
   * Loads a working key into the terminal inside a begun transaction. Indexes 0 to 8 are accepted,
   * and the key must be 16 or 32 hex characters. The index and the key go out in two separate
   * updateAppVars calls, index first.
   */
  public void updateKey(int keyIndex, String key)
    throws JposException
  {
    if (!getOpen())
      throw new JposException(101, "Device is not opened");
    if (!getClaimed())
      throw new JposException(103, "Device is not claimed");
    if (!getDeviceEnabled()) {
      s_Logger.error("Device is not enabled");
      throw new JposException(105, "Device is not enabled");
    }
    if (!this.__m_bBeginEFTTransaction) {
      throw new JposException(106, "Can not update key before beginEFTTransaction is called");
    }
    setState(2);
    if (getState() != 2) {
      throw new JposException(111, "Device in use");
    }
    if ((keyIndex < 0) || (keyIndex > 8)) {
      throw new JposException(106, "Invalid Key Index");
    }
    if ((key.length() != 16) && (key.length() != 32)) {
      throw new JposException(106, "Invalid Working Key Length");
    }
    for (int i = 0; i < key.length(); i++) {
      if (IngenicoUtility.isHex(key.charAt(i)) == -1)
        throw new JposException(106, "Invalid Working Key");
    }
    StringBuffer buffer;
    // The == test matches when the type was set from the "MAC" literal in beginEFTTransaction,
    // since equal string literals are the same interned object. MAC transactions use the MAC
    // variables; all others use the PIN ones.
    if (this.__m_sEncryptionType == "MAC")
    {
      buffer = new StringBuffer();
      buffer.append("MACKEYINDEX=" + keyIndex);
      updateAppVars(new String(buffer));
      buffer = new StringBuffer();
      buffer.append("MACSESSIONKEY=").append(key);
      updateAppVars(new String(buffer));
    }
    else
    {
      buffer = new StringBuffer();
      buffer.append("KEYINDEX=" + keyIndex);
      updateAppVars(new String(buffer));
      buffer = new StringBuffer();
      buffer.append("PINSESSIONKEY=").append(key);
      updateAppVars(new String(buffer));
    }
  }

  /**
   * Resets the input data for a new entry: it clears the PIN and additional security information,
   * drops every queued event and resets the poll state, which stops any PIN polling by the IO
   * thread. With OnGuard enabled the account number becomes a 16-character string of zeros.
   */
  public void clearInput()
    throws JposException
  {
    if (!getOpen())
      throw new JposException(101, "Device is not opened");
    if (!getClaimed()) {
      throw new JposException(103, "Device is not claimed");
    }
    if (this.__m_bOnGuardEnabled)
      this.__m_sAccountNumber = "0000000000000000";
    this.__m_sEncryptedPIN = "";
    this.__m_sAdditionalSecurityInformation = "";
    vEmptyEventQueue();

    setSOPollState(1);
    setState(2);
  }

  /**
   * PIN entry is aborted before the open check, so abortPinEntry's own checks may throw first.
   * Disabling and release run inside try, so the finally block always ends the message handler,
   * stops the threads and marks the service closed.
   */
  public synchronized void close()
    throws JposException
  {
    if (this.__m_bPINEntryEnabled)
      abortPinEntry();
    if (!getOpen()) {
      s_Logger.error("Device is not opened");
      throw new JposException(102, "Device is not opened");
    }
    try
    {
      if (getDeviceEnabled()) {
        setDeviceEnabled(false);
      }
      if (getClaimed())
        release(); 
    } finally { endMessageHandler();
      this.__m_nLevel = 0;
      stopThreads();
      UpdatePowerStatus(false);
      setOpenedStatus(false);
      super.reinitialize();
      s_Logger.debug(this + " Closed");
    }
  }

  /**
   * Sets the key slot and delegates to computeMAC(String, String[]), which needs a begun
   * transaction and maps the stored transaction type to its encryption code. The result comes back
   * through a one-element array.
   */
  public String computeMAC(int keyIndex, int encryption, String data)
    throws JposException
  {
    String[] mac = new String[1];
    this.__m_nCurrentKey = keyIndex;
    computeMAC(data, mac);
    return mac[0];
  }

  /**
   * Joins mac, the character U+00FF and message into one string and passes it to verifyMAC(String)
   * under the given key slot. It returns true whenever that call returns, so a failed check can
   * only show up as an exception.
   */
  public boolean verifyMAC(int keyIndex, String message, String mac)
    throws JposException
  {
    String data = mac + 'ÿ'; data = data + message;
    this.__m_nCurrentKey = keyIndex;
    verifyMAC(data);
    return true;
  }

  /**
   * Requires a begun transaction and no PIN entry. The request is the encryption code, the key
   * slot, then the data bytes: data "ABC" in a MAC transaction with key 2 gives the 5 bytes 0, 2,
   * 'A', 'B', 'C', sent as command 26. A non-zero response code fails with 111, using that code as
   * the extended code and the handler's last error as text. Otherwise the response data becomes
   * mac[0].
   */
  public void computeMAC(String data, String[] mac)
    throws JposException
  {
    if (!this.__m_bBeginEFTTransaction) {
      throw new JposException(105, "A beginEFTTransaction method has not been performed");
    }

    if (this.__m_bPINEntryEnabled) {
      throw new JposException(113, "PINEntryEnabled is true. The PIN Pad cannot perform a MAC calculation during PIN Entry");
    }

    int encryption;
    // A MAC transaction's key is a master/session key (MACKEYINDEX, MACSESSIONKEY), as with M/S.
    if (this.__m_sEncryptionType.equalsIgnoreCase("M/S") || this.__m_sEncryptionType.equalsIgnoreCase("MAC")) {
      encryption = 0;
    }
    else if (this.__m_sEncryptionType.equalsIgnoreCase("DUKPT")) {
      encryption = 1;
    }
    else if (this.__m_sEncryptionType.equalsIgnoreCase("RSA")) {
      encryption = 2;
    }
    else
    {
      throw new JposException(106, 2, "unknow encryption: " + this.__m_sEncryptionType);
    }

    // These input checks come after the type mapping, so an unknown type is reported before empty
    // data.
    if ((data == null) || (data.length() <= 0))
    {
      throw new JposException(111, 2, "input parameter is null or 0 length");
    }
    if ((mac == null) || (mac.length <= 0))
    {
      throw new JposException(111, 1, "output parameter is null or 0 length");
    }
    Object mapper;
    s_Logger.debug("compute mac: " + data);

    byte[] request = new byte[data.length() + 2];
    request[0] = ((byte)encryption);

    request[1] = ((byte)this.__m_nCurrentKey);
    System.arraycopy(data.getBytes(), 0, request, 2, data.length());

    mapper = null;
    try {
      mapper = UIAMessageMapper.parseUIAPacket(this.__m_MessageHandler.sendRcvMsg((byte)26, request, request.length));

      if (((UIAMessageMapper)mapper).getResponseCode() != 0) {
        s_Logger.fatal("Error status from device: " + ((UIAMessageMapper)mapper).getResponseCode());
        String lastError = this.__m_MessageHandler.getLastError();
        throw new JposException(111, ((UIAMessageMapper)mapper).getResponseCode(), "Compute MAC Error: " + lastError);
      }

      mac[0] = new String(((UIAMessageMapper)mapper).getData());
      s_Logger.debug("mac out: " + mac[0]);
    } catch (JposException e) {
      throw e;
    }
  }

  /**
   * Lighter than clearInput: it only requires a claim and leaves the event queue, poll state and
   * device state alone.
   */
  public void clearInputProperties()
    throws JposException
  {
    if (!getClaimed()) {
      throw new JposException(103, "Device is not claimed");
    }
    if (this.__m_bOnGuardEnabled)
      this.__m_sAccountNumber = "0000000000000000";
    this.__m_sEncryptedPIN = "";
    this.__m_sAdditionalSecurityInformation = "";
    s_Logger.debug("PINPad clearInputProperties: EncryptedPIN, additionSecurityInfo");
  }

  /**
   * Does nothing and does not write result, matching getCapCompareFirmwareVersion returning false.
   */
  public void compareFirmwareVersion(String firmwareFileName, int[] result)
    throws JposException
  {
  }

  public boolean getCapCompareFirmwareVersion()
    throws JposException
  {
    return false;
  }

  public boolean getCapUpdateFirmware()
    throws JposException
  {
    return false;
  }

  /**
   * Passes straight to updateFirmwareTelium.
   */
  public void updateFirmware(String firmwareFileName)
    throws JposException
  {
    updateFirmwareTelium(firmwareFileName);
  }

  public boolean getCapStatisticsReporting()
    throws JposException
  {
    return false;
  }

  public boolean getCapUpdateStatistics()
    throws JposException
  {
    return false;
  }

  /**
   * The statistics methods do nothing here, consistent with the statistics capabilities reporting
   * false.
   */
  public void resetStatistics(String statistics)
    throws JposException
  {
  }

  public void retrieveStatistics(String[] statistics)
    throws JposException
  {
  }

  public void updateStatistics(String statistics)
    throws JposException
  {
  }

  /**
   * Array-data variant: delegates to TeliumDirectIOImpl while holding the object's lock.
   */
  public synchronized void directIO(int command, int[] data, Object object)
    throws JposException
  {
    TeliumDirectIOImpl(command, data, object);
  }

  /**
   * Runs the command through directIOTelium. For commands 1 and 3, a byte[] source in the result
   * is parsed as prompt XML into m_hmPromptsMap. XML and IO errors are printed and swallowed, so
   * the result is still returned when parsing fails; only JposException reaches the caller.
   */
  public DirectIOData directIO(int command, int data, Object object)
    throws JposException
  {
    DirectIOData result = null;
    try
    {
      result = directIOTelium(command, data, object);
      switch (command) {
      case 1:
      case 3:
        if (result != null)
        {
          byte[] source = (byte[])result.getSource();

          if (source != null) {
            parseXmlData(getPromptsMap(), getPromptsDOMParser(), source);
          }
        }
        break;
      default:
        break;
      }
    } catch (JposException e) {
      getLastError();
      throw e;
    } catch (SAXException e) {
      getLastError();
      e.printStackTrace();
    } catch (IOException e) {
      getLastError();
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Requires open, claimed and enabled, and stores the level. It uses the configured PIN system,
   * or DUKPT if none, and key slot __m_nCurrentKey (0 when negative) unless a keyIndex Byte entry
   * overrides it. Levels 1 to 3 run a real transaction with a fixed 17-digit test account number
   * and prompt 1, so any exception from beginEFTTransaction propagates instead of producing a
   * failure text.
   */
  public void checkHealth(int level)
    throws JposException
  {
    if (!getOpen())
      throw new JposException(101, "Device is not opened");
    if (!getClaimed())
      throw new JposException(103, "Device is not claimed");
    if (!getDeviceEnabled()) {
      throw new JposException(105, "Device is not enabled");
    }
    this.__m_nLevel = level;
    String pinSystem = getPinEncryptionSystem();
    if ((pinSystem == null) || (pinSystem.length() == 0)) {
      pinSystem = "DUKPT";
    }
    int keyIndex = this.__m_nCurrentKey < 0 ? 0 : this.__m_nCurrentKey;

    try
    {
      if (this.__m_JposEntry.hasPropertyWithName("keyIndex"))
        keyIndex = ((Byte)this.__m_JposEntry.getPropertyValue("keyIndex")).byteValue();
    }
    catch (Exception e) {
      s_Logger.warn("invalid keyindex configuration");
    }

    switch (level) {
    // Level 1: a transaction that is begun and ended counts as success.
    case 1:
      setAccountNumber("01234567890123456");
      setPrompt(1);
      beginEFTTransaction(pinSystem, keyIndex);
      endEFTTransaction(0);
      vSetHealthText("Internal Health Check Succeeded");
      break;
    // Level 2 adds a key check: M/S asks the terminal for key status, RSA sends RSA_KEY with the
    // KEYFILENAME entry or GENERIC_T.PEM, and DUKPT has no extra check and so succeeds. A MAC
    // system begins a transaction but has no code mapping here, so it is ended and reported as
    // failed.
    case 2:
    {
      setAccountNumber("01234567890123456");
      setPrompt(1);
      beginEFTTransaction(pinSystem, keyIndex);

      int encryption;
      if (pinSystem.equalsIgnoreCase("M/S")) {
        encryption = 0;
      }
      else if (pinSystem.equalsIgnoreCase("DUKPT")) {
        encryption = 1;
      }
      else if (pinSystem.equalsIgnoreCase("RSA")) {
        encryption = 2;
      }
      else {
        s_Logger.error("Unknow Pin System: " + pinSystem);
        endEFTTransaction(0);
        vSetHealthText("External Health Check Failed");
        break;
      }

      boolean keyOk = true;
      if (encryption == 0) {
        keyOk = checkEncryptionKeyStatus(keyIndex, encryption);

        if (!keyOk)
          s_Logger.error("check M/S key error");
      }
      else if (encryption == 2)
      {
        String keyFile = "GENERIC_T.PEM";
        if (this.__m_JposEntry.hasPropertyWithName("KEYFILENAME"))
        {
          keyFile = (String)this.__m_JposEntry.getPropertyValue("KEYFILENAME");
        }

        try
        {
          updateAppVarsReturnBytes("RSA_KEY=" + keyFile);
        }
        catch (JposException e)
        {
          s_Logger.error("check rsa key failed. " + e);
          keyOk = false;
        }
      }

      if (!keyOk)
        vSetHealthText("External Health Check Failed");
      else {
        vSetHealthText("External Health Check Succeeded");
      }
      endEFTTransaction(0);
      break;
    }
    // Level 3 enables data events, begins a transaction, checks the RSA key as level 2 does, then
    // starts real PIN entry and shows the health check window. The text reads completed as soon as
    // the window is shown, and the transaction stays open for the PIN result.
    case 3:
    {
      setAccountNumber("01234567890123456");
      setPrompt(1);
      if (!getDataEventEnabled()) {
        setDataEventEnabled(true);
      }
      beginEFTTransaction(pinSystem, keyIndex);
      int encryption;
      if (pinSystem.equalsIgnoreCase("M/S")) {
        encryption = 0;
      }
      else if (pinSystem.equalsIgnoreCase("DUKPT")) {
        encryption = 1;
      }
      else if (pinSystem.equalsIgnoreCase("RSA")) {
        encryption = 2;
      }
      else {
        s_Logger.error("Unknow Pin System: " + pinSystem);
        endEFTTransaction(0);
        vSetHealthText("External Health Check Failed");
        break;
      }

      if (encryption == 2) {
        String keyFile = "GENERIC_T.PEM";
        if (this.__m_JposEntry.hasPropertyWithName("KEYFILENAME"))
        {
          keyFile = (String)this.__m_JposEntry.getPropertyValue("KEYFILENAME");
        }

        try
        {
          updateAppVarsReturnBytes("RSA_KEY=" + keyFile);
        }
        catch (JposException e)
        {
          s_Logger.error("check rsa key failed. " + e);
          vSetHealthText("Interactive Health Check Failed");
          endEFTTransaction(0);
          break;
        }

      }

      enablePINEntry();
      PINPadHealthCheck healthCheck = new PINPadHealthCheck(this.__m_EventCallbacks.getEventSource(), 3);
      healthCheck.setVisible(true);

      vSetHealthText("Interactive Health Check Completed");
      break;
    }
    // -1 calls checkHealthNotify(true); any other level is rejected with 106.
    case -1:
      checkHealthNotify(true);
      break;
    default:
      throw new JposException(106, "Invalid check value");
    }
  }

  /**
   * Sets the prompt index that beginEFTTransaction sends as PROMPTINDEX, and the text in
   * __m_sPINPrompt. Requires an open device with no PIN entry and a prompt above 0. The text is
   * first sought in the securprompt.xml data, as the pin module whose id equals the prompt under
   * the language key. If none is found, indexes 1 to 13 and 31 use a language-specific
   * configuration entry or an English default, and any other index leaves the text empty. The
   * index is stored either way.
   */
  public void setPrompt(int prompt)
    throws JposException
  {
    if (!getOpen())
    {
      throw new JposException(106, "Device is not opened");
    }
    if (this.__m_bPINEntryEnabled) {
      s_Logger.warn("Can not set Prompt property");
      throw new JposException(106, "Can not set property - enablePINEntry called");
    }

    if (prompt <= 0) {
      throw new JposException(106, "Invalid Prompt Selected");
    }
    StringBuffer buffer = new StringBuffer();
    buffer.append("\nPrompt 1: ");

    boolean found = false;
    String promptLanguage = getPromptLanguage();
    String langKey="Lang1";
    if (promptLanguage.equalsIgnoreCase("es,US"))
      langKey = "Lang2";
    else if (promptLanguage.equalsIgnoreCase("fr,CA"))
      langKey = "Lang3";
    else {
      langKey = "Lang1";
    }

    PromptsDOMParser.LangWrapper wrapper = (PromptsDOMParser.LangWrapper)this.m_hmPromptsMap.get(langKey.toLowerCase());

    if (wrapper != null) {
      for (Map.Entry entry : ((PromptsDOMParser.LangItemWrapper)wrapper.getLangItemWrapperMap().get("pin")).getLangItemModuleWrapperMap().entrySet())
      {
        if (((PromptsDOMParser.LangItemModuleWrapper)entry.getValue()).getAttributeValue("id").equals(Integer.toString(prompt)))
        {
          this.__m_sPINPrompt = ((PromptsDOMParser.LangItemModuleWrapper)entry.getValue()).getAttributeValue("message");

          found = true;
          break;
        }

      }

    }

    // Fallback example: prompt 3 with fr,CA uses PPAD_MSG_ENTERVALIDPIN_FRCA if configured, else
    // the English text. en,US looks for the entry with no suffix, and en,CA for the _ENCA one.
    if (!found) {
      switch (prompt)
      {
      case 1:
        if ((getPromptLanguage().equalsIgnoreCase("en,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_ENCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ENCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ENCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("fr,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_FRCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_FRCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("en,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("es,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_ESUS")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ESUS"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ESUS"));
        }
        else
        {
          buffer.append("Enter your PIN number");
          this.__m_sPINPrompt = "Enter your PIN number";
        }
        break;
      case 2:
        if ((getPromptLanguage().equalsIgnoreCase("en,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_ENCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ENCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ENCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("fr,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_FRCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_FRCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("es,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_ESUS")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ESUS"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ESUS"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("en,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT"));
        }
        else
        {
          buffer.append("The system is processing. Wait.");
          this.__m_sPINPrompt = "The system is processing. Wait.";
        }
        break;
      case 3:
        if ((getPromptLanguage().equalsIgnoreCase("en,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_ENCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ENCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ENCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("fr,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_FRCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_FRCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("es,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_ESUS")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ESUS"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ESUS"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("en,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN"));
        }
        else
        {
          buffer.append("Invalid PIN. Enter correct PIN number.");
          this.__m_sPINPrompt = "Invalid PIN. Enter correct PIN number.";
        }
        break;
      case 4:
        if ((getPromptLanguage().equalsIgnoreCase("en,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_ENCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ENCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ENCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("fr,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_FRCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_FRCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("es,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_ESUS")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ESUS"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ESUS"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("en,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED"));
        }
        else
        {
          buffer.append("Invalid PIN.  Maximum tries exceeded.");
          this.__m_sPINPrompt = "Invalid PIN.  Maximum tries exceeded.";
        }

        break;
      case 5:
        if ((getPromptLanguage().equalsIgnoreCase("en,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED_ENCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ENCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ENCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("fr,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED_FRCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_FRCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("es,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED_ESUS")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ESUS"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ESUS"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("en,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED"));
        }
        else
        {
          buffer.append("The request has been approved.");
          this.__m_sPINPrompt = "The request has been approved.";
        }
        break;
      case 6:
        if ((getPromptLanguage().equalsIgnoreCase("en,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED_ENCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ENCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ENCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("fr,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED_FRCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_FRCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("es,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED_ESUS")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ESUS"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ESUS"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("en,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED"));
        }
        else
        {
          buffer.append("Request declined by EFT host.");
          this.__m_sPINPrompt = "Request declined by EFT host.";
        }
        break;
      case 7:
        if ((getPromptLanguage().equalsIgnoreCase("en,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED_ENCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ENCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ENCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("fr,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED_FRCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_FRCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("es,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED_ESUS")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ESUS"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ESUS"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("en,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED"));
        }
        else
        {
          buffer.append("The request is cancelled.");
          this.__m_sPINPrompt = "The request is cancelled.";
        }
        break;
      case 8:
        if ((getPromptLanguage().equalsIgnoreCase("en,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_ENCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ENCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ENCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("fr,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_FRCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("fr,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_FRCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("es,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_ESUS")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ESUS"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ESUS"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("en,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK"));
        }
        else
        {
          buffer.append("Enter yes/no to approve the amount.");
          this.__m_sPINPrompt = "Enter yes/no to approve the amount.";
        }
        break;
      case 9:
        if ((getPromptLanguage().equalsIgnoreCase("en,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY_ENCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ENCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ENCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("fr,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY_FRCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_FRCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("es,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY_ESUS")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ESUS"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ESUS"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("en,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY"));
        }
        else
        {
          buffer.append("PIN Pad is not ready for use.");
          this.__m_sPINPrompt = "PIN Pad is not ready for use.";
        }
        break;
      case 10:
        if ((getPromptLanguage().equalsIgnoreCase("en,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_ENCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ENCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ENCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("fr,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_FRCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_FRCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("es,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_ESUS")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ESUS"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ESUS"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("en,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE"));
        }
        else
        {
          buffer.append("The system is idle.");
          this.__m_sPINPrompt = "The system is idle.";
        }
        break;
      // Prompts 11 to 13 use one entry for all languages.
      case 11:
        if (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_SLIDE_CARD"))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_SLIDE_CARD"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_SLIDE_CARD"));
        }
        else
        {
          buffer.append("Slide card through the MSR card slot.");
          this.__m_sPINPrompt = "Slide card through the MSR card slot.";
        }
        break;
      case 12:
        if (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_INSERTCARD"))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_INSERTCARD"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_INSERTCARD"));
        }
        else
        {
          buffer.append("Insert smart card.");
          this.__m_sPINPrompt = "Insert smart card.";
        }
        break;
      case 13:
        if (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_SELECTCARDTYPE"))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_SELECTCARDTYPE"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_SELECTCARDTYPE"));
        }
        else
        {
          buffer.append("Select card type.");
          this.__m_sPINPrompt = "Select card type.";
        }
        break;
      case 31:
        if ((getPromptLanguage().equalsIgnoreCase("en,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL_ENCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_ENCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_ENCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("fr,CA")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL_FRCA")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_FRCA"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_FRCA"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("es,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL_ESUS")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_ESUS"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_ESUS"));
        }
        else if ((getPromptLanguage().equalsIgnoreCase("en,US")) && (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL")))
        {
          buffer.append(this.__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL"));

          this.__m_sPINPrompt = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL"));
        }
        else
        {
          buffer.append("PayPal PCAN capture.");
          this.__m_sPINPrompt = "PayPal PCAN capture.";
        }

        break;
      // Indexes with no built-in text, such as 14, clear the prompt text but are still accepted.
      default:
        this.__m_sPINPrompt = "";
        break;
      }
    }

    this.__m_nPrompt = prompt;
    if (s_Logger.isDebugEnabled())
      s_Logger.debug("Prompt index: " + this.__m_nPrompt);
  }

  /**
   * Parses only when map, parser and data are all present. ISO-8859-1 maps every byte to one
   * character, so any byte sequence decodes without error before the parser fills map.
   */
  public void parseXmlData(LinkedHashMap<String, PromptsDOMParser.LangWrapper> map, PromptsDOMParser parser, byte[] data)
    throws SAXException, IOException
  {
    if ((map != null) && (parser != null) && (data != null)) {
      InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(data), Charset.forName("ISO-8859-1"));

      parser.parseXml(new InputSource(reader), map);
    }
  }
}
