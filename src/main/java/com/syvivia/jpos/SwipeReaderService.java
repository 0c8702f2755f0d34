/*
 * Adapts a serial-port swipe reader to the JavaPOS MSR 1.6 service contract. open builds a
 * SwipeReader from registry, Config or default serial settings and then creates a DataEventQueue;
 * assertOpen tests only for that queue, so open must come first, then claim, then
 * setDeviceEnabled(true), and close drops the reader and the queue. The reader calls back into
 * dataAvailable with raw swipe bytes. extractTrackData splits those bytes into per-track arrays
 * through a state table, parseFieldsFromTrackData fills the account, name, date and service
 * fields, and the result is queued as a DataEvent, an ErrorEvent or both. The property getters
 * then return what the most recent swipe left in the shared fields.
 */
package com.syvivia.jpos;

import com.syvivia.Config;
import com.syvivia.ConfigConstants;
import com.syvivia.MagStripeFormat;
import com.syvivia.SwipeReader;
import com.syvivia.SwipeReaderData;
import com.syvivia.SwipeReaderDebug;
import com.syvivia.SwipeReaderFactory;
import com.syvivia.SwipeReaderUser;

import java.io.IOException;
import java.util.Properties;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.MSRService16;

/**
 * JavaPOS Magnetic Stripe Reader implementation
 * Version 1.6
 */
public class SwipeReaderService implements
   SwipeReaderUser, MSRService16, ConfigConstants
{
   /**
    * System property "syvivia.msr.debug" enables debug output.
    */
   static public boolean DEBUG =
      "true".equals(System.getProperty("syvivia.msr.debug"));
   /**
    * System property "syvivia.msr.parseerror"; parsing errors are ignored
    * unless it is "true".
    */
   static public boolean IGNORE_PARSE_ERROR =
      !"true".equals(System.getProperty("syvivia.msr.parseerror"));
   /**
    * main used for testing
    * @param arg unused
    * @throws Exception if error
    */
   static public void main(String[] arg) throws Exception
   {
      // Test driver: runs open, claim and enable in the order the service requires, then returns
      // without releasing or closing, so the reader stays enabled. DEBUG is a plain static checked
      // at each use, so setting it here turns on output from this point on.
      String name = "service-test";
      DEBUG = true;
      SwipeReaderService r = new SwipeReaderService();
      r.open(name, null);
      r.claim(1000);
      r.setDeviceEnabled(true);
      r.setTransmitSentinels(true);
      r.setParseDecodeData(true);
   }
   
   public SwipeReaderService()
   {
      // JavaPOS encodes a version as major * 1000000 + minor * 1000 + build, so this reports
      // 1.6.0, matching MSRService16.
      deviceServiceVersion = 1006000;

      // A null queue is what assertOpen treats as closed. initializeState(false) then sets the
      // state to JPOS_S_CLOSED and fills every swipe field with an empty value, so the getters
      // never see null.
      swipeReader = null;
      dataEventQueue = null;

      initializeState(false);
   }
   
   /**
    * Builds a registry entry that open(logicalName) can later find. The service class and instance
    * factory names are fixed here, and the descriptive values come from Config. No SerialPort.*
    * properties are added, so open takes those from Config or from its own defaults. The entry is
    * added to the registry before it is returned.
    */
   public static JposEntry createAndRegisterJposEntry()
   {
      JposEntry jposEntry;

      jposEntry = new SimpleEntry();
      jposEntry.addProperty(
         "serviceClass",
         "com.syvivia.jpos.SwipeReaderService");
      jposEntry.addProperty(
         "serviceInstanceFactoryClass",
         "com.syvivia.jpos.CommonServiceInstanceFactory");

      jposEntry.addProperty("deviceCategory",
         Config.getString("SwipeReader.deviceCategory"));
      jposEntry.addProperty("jposVersion",
         Config.getString("SwipeReader.jposVersion"));
      jposEntry.addProperty("logicalName",
         Config.getString("SwipeReader.logicalName"));
      jposEntry.addProperty("productDescription",
         Config.getString("SwipeReader.productDesc"));
      jposEntry.addProperty("productName",
         Config.getString("SwipeReader.productName"));
      jposEntry.addProperty("productURL",
         Config.getString("SwipeReader.productURL"));
      jposEntry.addProperty("vendorName",
         Config.getString("SwipeReader.vendorName"));
      jposEntry.addProperty("vendorURL",
         Config.getString("SwipeReader.vendorURL"));

      JposServiceLoader.getManager().getEntryRegistry().addJposEntry(jposEntry);
      return jposEntry;
   }
   
   public void open(String logicalName, EventCallbacks callbacks)
      throws JposException
   {
      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg(" + #### SwipeReaderService.open()");
      }
      if (DEBUG)
      {
         System.out.print(": #### SwipeReaderService.open():");
      }
      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg(logicalName);
      }

      // The name may have no registry entry; storeProperty accepts a null entry and then reads
      // only Config and the default.
      JposEntry jposEntry =
         JposServiceLoader.getManager().getEntryRegistry().getJposEntry(
         logicalName);

      // Each serial setting is resolved separately. With nothing configured the reader gets COM1,
      // 9600 baud, 8 data bits, 1 stop bit, no parity, no flow control, DTR and RTS off, and a
      // timeout of "2000".
      Properties props = new Properties();
      storeProperty(props, jposEntry, "SerialPort.name", "COM1");
      storeProperty(props, jposEntry, "SerialPort.timeout", "2000");
      storeProperty(props, jposEntry, "SerialPort.baudRate", "9600");
      storeProperty(props, jposEntry, "SerialPort.dataBits", "8");
      storeProperty(props, jposEntry, "SerialPort.stopBits", "1");
      storeProperty(props, jposEntry, "SerialPort.parity", "None");
      storeProperty(props, jposEntry, "SerialPort.flowControl", "None");
      storeProperty(props, jposEntry, "SerialPort.DTR", "Off");
      storeProperty(props, jposEntry, "SerialPort.RTS", "Off");

      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg(
            "#### SwipeReaderService:create physical devices");
      }

      try
      {
         if (DEBUG)
         {
            SwipeReaderDebug.debugMsg(
               "#### SwipeReaderService:create swipe reader factory");
         }
         SwipeReaderFactory f = new SwipeReaderFactory();

         if (DEBUG)
         {
            SwipeReaderDebug.debugMsg(
               "#### SwipeReaderService:set swipe reader factory");
         }
         // The factory receives this service as the SwipeReaderUser, so the reader reports swipes
         // through dataAvailable and read failures through dataReadError.
         swipeReader = f.makeSerialPortSwipeReader(this, props);

         if (DEBUG)
         {
            SwipeReaderDebug.debugMsg(
               "#### SwipeReaderService:open swipe reader factory");
         }
         swipeReader.open();
      }
      catch (IOException ioe)
      {
         // A failure in building or opening the reader throws before the queue is created, so the
         // service still fails assertOpen even though swipeReader may already be assigned.
         throw new JposException(JposConst.JPOS_E_FAILURE, ioe.getMessage());
      }

      // The queue is created only after the reader has opened, and from here on assertOpen passes.
      dataEventQueue = new DataEventQueue(this, callbacks);

      // initializeState(true) moves the state to JPOS_S_IDLE and clears claimed, enabled and all
      // swipe data left from an earlier session.
      initializeState(true);

      assertOpen();

      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg(" - #### SwipeReaderService.open()");
      }
   }
   
   /**
    * Resolution order is registry entry, then Config, then the default. For example, if neither
    * the entry nor Config has "SerialPort.baudRate", the value is "9600". An entry value that is
    * not a String fails the cast with a ClassCastException.
    */
   void storeProperty(
      Properties props,
      JposEntry jposEntry,
      String propName,
      String defaultValue)
   {
      String value = null;
      // A property missing from the registry entry, or any property when no entry exists for the
      // name, is read from Config before falling back to the default.
      if (jposEntry != null)
      {
         value = (String)jposEntry.getPropertyValue(propName);
      }
      if (value == null)
      {
         value = Config.getConfigString(propName, null);
      }
      if (value == null)
         value = defaultValue;
      props.setProperty(propName, value);
   }
   
   public void close() throws JposException
   {
      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg("#### SwipeReaderService.close()");
      }
      // close requires an open service. It closes the reader before the queue.
      assertOpen();
      try
      {
         swipeReader.close();
         dataEventQueue.close();

         // Nulling both references makes later calls fail assertOpen with JPOS_E_CLOSED. A runtime
         // exception from either close call skips these lines, so the references stay set and the
         // service still counts as open.
         swipeReader = null;
         dataEventQueue = null;
         claimed = false;
         initializeState(false);
      }
      catch (RuntimeException er)
      {
         if (DEBUG)
         {
            SwipeReaderDebug.debugMsg("##### RuntimeException: " + er);
            er.printStackTrace();
         }
         // The exception is rethrown unchanged; DEBUG only adds the trace.
         throw er;
      }
   }
   
   /**
    * Nothing is held here beyond what close already drops.
    */
   public void deleteInstance() throws JposException
   {
   }
   
   /**
    * Called with false by the constructor and by close, and with true by open. It leaves
    * tracksToRead, preferTrack2Data, the reader and the queue untouched. Because all readTrack
    * flags become true, every track is read until setTracksToRead narrows them.
    */
   void initializeState(boolean opened)
   {
      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg(
            "#### SwipeReaderService.initializeState(): " + opened);
      }
      // Initialize JavaPos State
      // These properties are Compulsory
      checkHealthText = "";
      claimed = false;
      deviceEnabled = false;
      // Only JPOS_S_IDLE and JPOS_S_CLOSED are ever assigned to deviceState in this class.
      deviceState = (opened ? JposConst.JPOS_S_IDLE : JposConst.JPOS_S_CLOSED);

      // These properties are Optional
      decodeData = true;
      errorReportingType = MSRConst.MSR_ERT_CARD;
      parseDecodeData = true;

      // By default tracks are stored without their start and end sentinels; extractTrackData and
      // parseFieldsFromTrackData both depend on this flag.
      transmitSentinels = false;

      readTrack1 = true;
      readTrack2 = true;
      readTrack3 = true;
      readTrack4 = true;

      resetSwipeData();
   }
   
   /*************************************************************************/
   /* JavaPOS Functions */
   /*************************************************************************/
   
   public void checkHealth(int checkType) throws JposException
   {
      // Only the internal check is supported, and it just loads a text from Config without talking
      // to the device. Because there is no assertOpen call, it also works while the service is
      // closed. Any other check type throws JPOS_E_ILLEGAL.
      if (checkType == JposConst.JPOS_CH_INTERNAL)
      {
         checkHealthText = Config.getString("SwipeReader.checkHealthText");
         return;
      }
      throw new JposException(
         JposConst.JPOS_E_ILLEGAL,
         Config.getString("SwipeReader.health.internalOnly"));
   }
   
   public void directIO(int command, int[] data, Object object)
      throws JposException
   {
      // Always rejected, whatever the command or data.
      throw new JposException(JposConst.JPOS_E_ILLEGAL, Config.getString(
         "SwipeReader.unsupportedOperation", "directIO"));
   }
   
   public void claim(int timeout) throws JposException
   {
      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg(
            "#### SwipeReaderService.claim(): " + timeout);
      }
      assertOpen();
      try
      {
         // claimed becomes true only after the reader's claim returns. An IOException becomes
         // JPOS_E_FAILURE and leaves claimed false.
         swipeReader.claim(timeout);

         claimed = true;
      }
      catch (IOException ioe)
      {
         throw new JposException(JposConst.JPOS_E_FAILURE, ioe.getMessage());
      }
   }
   
   public void release() throws JposException
   {
      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg("#### SwipeReaderService.release()");
      }
      assertOpen();
      // The reader is released whether or not the service was claimed.
      swipeReader.release();
      claimed = false;
      // Queued events are dropped before disabling. The setDeviceEnabled(false) that follows
      // clears the queue once more and tells both the reader and the queue that the device is off.
      clearInput();
      
      // releasing also leaves the enabled state
      setDeviceEnabled(false);
   }
      
   public void clearInput() throws JposException
   {
      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg("#### SwipeReaderService.clearInput()");
      }
      assertOpen();
      // The queue holds all pending events, so clearing it discards swipes that were reported but
      // not yet delivered.
      dataEventQueue.clearInput();
   }
   
   void resetSwipeData()
   {
      // All tracks share one empty array, and the getters return these fields directly. After a
      // reset they therefore give length-0 arrays and empty strings, never null.
      track1Data = ZERO_LENGTH_BYTE_ARRAY;
      track2Data = ZERO_LENGTH_BYTE_ARRAY;
      track3Data = ZERO_LENGTH_BYTE_ARRAY;
      track4Data = ZERO_LENGTH_BYTE_ARRAY;
      track1DiscretionaryData = ZERO_LENGTH_BYTE_ARRAY;
      track2DiscretionaryData = ZERO_LENGTH_BYTE_ARRAY;

      accountNumber = "";
      expirationDate = "";
      firstName = "";
      middleInitial = "";
      serviceCode = "";
      suffix = "";
      surname = "";
      title = "";
   }
   
   /*************************************************************************/
   /* SwipeReaderUser Functions */
   /*************************************************************************/
   public void dataAvailable(SwipeReaderData eventObj)
   {
      // Resetting first means tracks or fields missing from this swipe read as empty rather than
      // keeping values from the previous swipe.
      resetSwipeData();
      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg(
            "SwipeReaderService.dataAvailable: data = \n"
            + new String(
               eventObj.getSwipeData(),
               0,
               eventObj.getDataLength()));
      }
      // A track counts as bad only if it was requested and the reader sent nothing but the 'E'
      // marker; a track that was not requested stays ok.
      boolean track1ok = true; // presume valid all tracks
      boolean track2ok = true;
      boolean track3ok = true;
      // extract track/swipe data from swipe reader buffer
      if (extractTrackData(eventObj.getSwipeData(), eventObj.getDataLength()))
      {
         // A track holding only 'E' is 1 byte long with sentinels off (E at index 0). With
         // sentinels on it is 3 bytes, start sentinel, E and end sentinel, with E at index 1.
         int fixedLength = transmitSentinels ? 3 : 1;
         int dataOffset = transmitSentinels ? 1 : 0;
         // A track that was not requested is emptied but still counts as ok. A requested track
         // that holds only 'E' is emptied and marked bad, because readTrack is true in that
         // branch, so !readTrack is false.
         if (!readTrack1)
         {
            track1Data = ZERO_LENGTH_BYTE_ARRAY;
         }
         else if (track1Data.length == fixedLength &&
            track1Data[dataOffset] == 'E')
         {
            // if track was requested but no data reported
            track1ok = !readTrack1; // then track ignored - mark not valid
            track1Data = ZERO_LENGTH_BYTE_ARRAY;
         }
         if (!readTrack2)
         {
            track2Data = ZERO_LENGTH_BYTE_ARRAY;
         }
         else if (track2Data.length == fixedLength &&
            track2Data[dataOffset] == 'E')
         {
            // if track was requested but no data reported
            track2ok = !readTrack2; // then track ignored - mark not valid
            track2Data = ZERO_LENGTH_BYTE_ARRAY;
         }
         if (!readTrack3)
         {
            track3Data = ZERO_LENGTH_BYTE_ARRAY;
         }
         else if (track3Data.length == fixedLength &&
            track3Data[dataOffset] == 'E')
         {
            // if track was requested but no data reported
            track3ok = !readTrack3; // then track ignored - mark not valid
            track3Data = ZERO_LENGTH_BYTE_ARRAY;
         }
         if (DEBUG)
         {
            SwipeReaderDebug.debugMsg("track1ok = " + track1ok);
            SwipeReaderDebug.debugMsg("track2ok = " + track2ok);
            SwipeReaderDebug.debugMsg("track3ok = " + track3ok);
            SwipeReaderDebug.debugMsg("track1 = [" + new String(track1Data) + "]");
            SwipeReaderDebug.debugMsg("track2 = [" + new String(track2Data) + "]");
            SwipeReaderDebug.debugMsg("track3 = [" + new String(track3Data) + "]");
         }
         // One good track is enough for a DataEvent. If the extraction fails, no track is good, or
         // the parse fails, only the ErrorEvent below is queued.
         if (track1ok || track2ok || track3ok)
         {
            // With parseDecodeData off, parsing is skipped and the name, account and date fields
            // stay empty from the reset.
            if (!parseDecodeData || parseFieldsFromTrackData())
            {
            	if (DEBUG)
            	{	
	               SwipeReaderDebug.debugMsg("accountNumber  = [" + accountNumber + "]");
	               SwipeReaderDebug.debugMsg("expirationDate = [" + expirationDate + "]");
	               SwipeReaderDebug.debugMsg("firstName      = [" + firstName + "]");
	               SwipeReaderDebug.debugMsg("middleInitial  = [" + middleInitial + "]");
	               SwipeReaderDebug.debugMsg("serviceCode    = [" + serviceCode + "]");
	               SwipeReaderDebug.debugMsg("suffix         = [" + suffix + "]");
	               SwipeReaderDebug.debugMsg("surname        = [" + surname + "]");
	               SwipeReaderDebug.debugMsg("title          = [" + title + "]");
	               SwipeReaderDebug.debugMsg("discretionary1 = ["
	                  + new String(track1DiscretionaryData) + "]");
	               SwipeReaderDebug.debugMsg("discretionary2 = ["
	                  + new String(track2DiscretionaryData) + "]");
            	}
   
               if (DEBUG)
               {   	
               	SwipeReaderDebug.debugMsg("### Firing DataEvent ###");
               }
               
               if (DEBUG)
               {   	
               	SwipeReaderDebug.debugMsg("### Begin Firing DataEvent ###");
               }
               // Guards against a swipe reported while no queue exists.
               if (dataEventQueue != null)
               {
                  // Clearing before queueing leaves only this swipe pending.
                  dataEventQueue.clearInput();
                  dataEventQueue.processDataEvent(makeDataEvent());
               }
               if (DEBUG) {
               	SwipeReaderDebug.debugMsg("### End Firing DataEvent ###");
               }
               // The method returns only when all three tracks are ok. For example, with tracks 1
               // and 2 read and track 3 reported as 'E', the DataEvent is queued and execution
               // falls through to queue an ErrorEvent as well.
               if (track1ok && track2ok && track3ok)
               {
                  return;
               }
            }
         }
      }
      // generate error event
      ErrorEvent errorEvent =
         makeErrorEvent(
            JposConst.JPOS_E_FAILURE,
            JposConst.JPOS_EL_INPUT,
            JposConst.JPOS_ER_CLEAR);

      // This point is reached when extraction fails, no track is ok, the parse fails, or some but
      // not all tracks are ok. In every case the event is JPOS_E_FAILURE at the input locus with a
      // clear response.
      if (DEBUG)
      {   	
      	SwipeReaderDebug.debugMsg("### Firing ErrorEvent ###");
      }

      if (DEBUG)
      {         	
      	SwipeReaderDebug.debugMsg("### Begin Firing ErrorEvent ###");	
      }
      if (dataEventQueue != null)
      {
      	if (DEBUG) {
      		SwipeReaderDebug.debugMsg("### Begin Clear Input ###");
      	}               	
         // As in the data path, pending input is cleared before the event is queued.
         dataEventQueue.clearInput();
      	if (DEBUG)
      	{
      		SwipeReaderDebug.debugMsg("### End Clear Input ###");
      	}
         dataEventQueue.processErrorEvent(errorEvent);
      }
      if (DEBUG)
      {
      	SwipeReaderDebug.debugMsg("### End Firing ErrorEvent ###");
      }
   }
   
   public void dataReadError(int errorCode)
   {
      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg(
            "SwipeReaderService.dataReadError: errorCode = " + errorCode);
      }
      // The reader's errorCode is only logged; every call produces the same failure/input/clear
      // event.
      ErrorEvent errorEvent =
         makeErrorEvent(
            JposConst.JPOS_E_FAILURE,
            JposConst.JPOS_EL_INPUT,
            JposConst.JPOS_ER_CLEAR);

		if (DEBUG)
		{
			SwipeReaderDebug.debugMsg("### Firing ErrorEvent ###");	
		}	
		
      if (DEBUG)
      {
       	SwipeReaderDebug.debugMsg("### Begin Firing ErrorEvent ###");	
      }
      
      if (DEBUG)
      {
      	SwipeReaderDebug.debugMsg("### Begin ClearInput ###");        	
      }
      	
      // The queue is used without a null check, so this path expects the service to be open.
      dataEventQueue.clearInput();
      
      if (DEBUG)
      {	
      	SwipeReaderDebug.debugMsg("### End ClearInput ###");
      }
      
      dataEventQueue.processErrorEvent(errorEvent);
      
      if (DEBUG)
      {
      	SwipeReaderDebug.debugMsg("### End Firing ErrorEvent ###");
      }
   }
   /*************************************************************************/
   /* Capability Accessor, must all be opened before usage */
   /*************************************************************************/
   
   public boolean getCapISO() throws JposException
   {
      assertOpen();
      // ISO is the only card format reported. Sentinel transmission is supported because
      // extractTrackData can keep the sentinels. Power reporting is none, consistent with
      // getPowerState and getPowerNotify.
      return true;
   }
   
   public boolean getCapJISOne() throws JposException
   {
      assertOpen();
      return false;
   }
   
   public boolean getCapJISTwo() throws JposException
   {
      assertOpen();
      return false;
   }
   
   public boolean getCapTransmitSentinels() throws JposException
   {
      assertOpen();
      return true;
   }
   
   public int getCapPowerReporting() throws JposException
   {
      assertOpen();
      return JposConst.JPOS_PR_NONE;
   }
   
   /*************************************************************************/
   /* Property Accessor Support Functions */
   /*************************************************************************/
   
   public DataEvent makeDataEvent()
   {
      // track lengths: track 1 in the low byte, track 2 and 3 above it
      int status = 0x00;
      // Each length is masked to its low 8 bits. For example, track 1 of 79 bytes, track 2 of 40
      // bytes and an empty track 3 give 0x0000284F. A 256-byte track, the largest extractTrackData
      // can store, shows as 0.
      status |=
         (((track3Data.length & 0xFF) << 16)
            | ((track2Data.length & 0xFF) << 8)
            | (track1Data.length & 0xFF));
      return new DataEvent(this, status);
   }
   
   public ErrorEvent makeErrorEvent(int code, int locus, int response)
   {
      // The extended error code is always 0.
      return new ErrorEvent(this, code, 0, locus, response);
   }
   
   void assertOpen() throws JposException
   {
      // Open state is tracked by the event queue; open creates it last, and close clears it.
      if (dataEventQueue == null)
      {
         if (DEBUG)
         {
            SwipeReaderDebug.debugMsg(
               "#### SwipeReaderService.assertOpen() failure");
         }
         throw new JposException(
            JposConst.JPOS_E_CLOSED,
            Config.getString("SwipeReader.notOpen"));
      }
   }
   
   void assertClaimed() throws JposException
   {
      // Only setDeviceEnabled(true) calls this check.
      if (!claimed)
      {
         throw new JposException(
            JposConst.JPOS_E_NOTCLAIMED,
            Config.getString("SwipeReader.notClaimed"));
      }
   }
   
   /*************************************************************************/
   /* JavaPOS Property Accessors */
   /*************************************************************************/
   
   // autoDisable
   public boolean getAutoDisable() throws JposException
   {
      assertOpen();
      // autoDisable, dataEventEnabled and freezeEvents live only in the queue; this service keeps
      // no copy of them.
      return dataEventQueue.getAutoDisable();
   }
   
   public void setAutoDisable(boolean value) throws JposException
   {
      assertOpen();
      dataEventQueue.setAutoDisable(value);
   }
   
   // checkHealthText
   public String getCheckHealthText() throws JposException
   {
      assertOpen();
      return checkHealthText;
   }
   
   // claimed
   public boolean getClaimed() throws JposException
   {
      assertOpen();
      // claimed is false again after release, close or any initializeState call.
      return claimed;
   }
   
   // dataEventEnabled
   public boolean getDataEventEnabled() throws JposException
   {
      assertOpen();
      return dataEventQueue.getDataEventEnabled();
   }
   
   public void setDataEventEnabled(boolean value) throws JposException
   {
      assertOpen();
      dataEventQueue.setDataEventEnabled(value);
   }
   
   // deviceEnabled
   public boolean getDeviceEnabled() throws JposException
   {
      assertOpen();
      return deviceEnabled;
   }
   
   public void setDeviceEnabled(boolean value) throws JposException
   {
      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg(
            "#### SwipeReaderService.setDeviceEnabled(): " + value);
      }
      // Only enabling checks open and claimed. Disabling is still stopped on a closed service,
      // because clearInput calls assertOpen.
      if (value)
      {
         // if going enabled, then must be open and claimed
         assertOpen();
         assertClaimed();
      }
      // clearInput runs before any state changes, so a JPOS_E_CLOSED failure leaves deviceEnabled,
      // the reader and the queue unchanged.
      clearInput();
      deviceEnabled = value;
      if (null != swipeReader)
      {
         swipeReader.setEnabled(value);
      }
      // The queue learns the enabled state after the reader does.
      dataEventQueue.setDeviceEnabled(value);
   }
   
   // deviceServiceDescription
   public String getDeviceServiceDescription() throws JposException
   {
      // No open check: the description, the version and getState are readable even while the
      // service is closed.
      return deviceServiceDescription;
   }
   
   // deviceServiceVersion
   public int getDeviceServiceVersion() throws JposException
   {
      return deviceServiceVersion;
   }
   
   // freezeEvents
   public boolean getFreezeEvents() throws JposException
   {
      assertOpen();
      return dataEventQueue.getFreezeEvents();
   }
   
   public void setFreezeEvents(boolean value) throws JposException
   {
      assertOpen();
      dataEventQueue.setFreezeEvents(value);
   }
   
   // physicalDeviceDescription
   public String getPhysicalDeviceDescription() throws JposException
   {
      assertOpen();
      return physicalDeviceDescription;
   }
   
   // physicalDeviceName
   public String getPhysicalDeviceName() throws JposException
   {
      assertOpen();
      return physicalDeviceName;
   }
   
   // state
   public int getState() throws JposException
   {
      // Reports JPOS_S_CLOSED before open and after close, and JPOS_S_IDLE in between.
      return deviceState;
   }
   
   // accountNumber
   public String getAccountNumber() throws JposException
   {
      assertOpen();
      return accountNumber;
   }
   
   // dataCount
   public int getDataCount() throws JposException
   {
      assertOpen();
      // The pending event count comes from the queue.
      return dataEventQueue.getDataCount();
   }
   
   // decodeData
   public boolean getDecodeData() throws JposException
   {
      assertOpen();
      return decodeData;
   }
   
   public void setDecodeData(boolean value) throws JposException
   {
      assertOpen();
      // Only true is accepted; false throws JPOS_E_ILLEGAL. Because of that, raw data is never
      // offered.
      if (value == false)
      {
         // service does not support setting to false
         throw new JposException(
            JposConst.JPOS_E_ILLEGAL,
            Config.getString(
               "SwipeReader.unsupportedOperation",
               Config.getString("SwipeReader.rawDataFormat")));
      }
      decodeData = value;
      if (decodeData == false)
      {
         parseDecodeData = false;
      }
   }
   
   // errorReportingType
   public int getErrorReportingType() throws JposException
   {
      assertOpen();
      return errorReportingType;
   }
   
   public void setErrorReportingType(int value) throws JposException
   {
      assertOpen();
      // The value is stored as given, without a range check.
      errorReportingType = value;
   }
   
   // expirationDate
   public String getExpirationDate() throws JposException
   {
      assertOpen();
      return expirationDate;
   }
   
   // firstName
   public String getFirstName() throws JposException
   {
      assertOpen();
      return firstName;
   }
   
   // middleInitial
   public String getMiddleInitial() throws JposException
   {
      assertOpen();
      return middleInitial;
   }
   
   // parseDecodeData
   public boolean getParseDecodeData() throws JposException
   {
      assertOpen();
      return parseDecodeData;
   }
   
   public void setParseDecodeData(boolean value) throws JposException
   {
      assertOpen();
      // When false, dataAvailable skips parseFieldsFromTrackData, so only the track arrays carry
      // data.
      parseDecodeData = value;
   }
   
   // powerNotify
   public int getPowerNotify() throws JposException
   {
      assertOpen();
      // Always reports disabled, whatever setPowerNotify was given.
      return JposConst.JPOS_PN_DISABLED;
   }
   
   public void setPowerNotify(int value) throws JposException
   {
      assertOpen();
      // Only JPOS_PN_ENABLED is rejected. Other values are accepted but not stored.
      if (value == JposConst.JPOS_PN_ENABLED)
      {
         throw new JposException(
            JposConst.JPOS_E_ILLEGAL,
            Config.getString("SwipeReader.capPowerNotify"));
      }
   }
   
   // powerState
   public int getPowerState() throws JposException
   {
      assertOpen();
      return JposConst.JPOS_PS_UNKNOWN;
   }
   
   // serviceCode
   public String getServiceCode() throws JposException
   {
      assertOpen();
      return serviceCode;
   }
   
   // suffix
   public String getSuffix() throws JposException
   {
      assertOpen();
      return suffix;
   }
   
   // surname
   public String getSurname() throws JposException
   {
      assertOpen();
      return surname;
   }
   
   // title
   public String getTitle() throws JposException
   {
      assertOpen();
      return title;
   }
   
   // transmitSentinels
   public boolean getTransmitSentinels() throws JposException
   {
      assertOpen();
      return transmitSentinels;
   }
   
   public void setTransmitSentinels(boolean value) throws JposException
   {
      assertOpen();
      transmitSentinels = value;
   }
   
   // track1Data
   public byte[] getTrack1Data() throws JposException
   {
      assertOpen();
      // The stored array itself is returned, not a copy. Its contents include sentinels only if
      // transmitSentinels was on during the swipe.
      return track1Data;
   }
   
   // track1DiscretionaryData
   public byte[] getTrack1DiscretionaryData() throws JposException
   {
      assertOpen();
      return track1DiscretionaryData;
   }
   
   // track2Data
   public byte[] getTrack2Data() throws JposException
   {
      assertOpen();
      return track2Data;
   }
   
   // track2DiscretionaryData
   public byte[] getTrack2DiscretionaryData() throws JposException
   {
      assertOpen();
      return track2DiscretionaryData;
   }
   
   // track3Data
   public byte[] getTrack3Data() throws JposException
   {
      assertOpen();
      return track3Data;
   }
   
   // track4Data
   public byte[] getTrack4Data() throws JposException
   {
      // track4Data is never filled by extractTrackData, so this is always empty.
      assertOpen();
      // track 4 is not supported
      return ZERO_LENGTH_BYTE_ARRAY;
   }
   
   // tracksToRead
   public int getTracksToRead() throws JposException
   {
      assertOpen();
      return tracksToRead;
   }
   
   public void setTracksToRead(int value) throws JposException
   {
      assertOpen();
      // The value is stored as given, and each flag is one bit of it. For example, MSR_TR_1 |
      // MSR_TR_2 reads tracks 1 and 2, so dataAvailable empties track 3 and still treats it as ok.
      tracksToRead = value;
      readTrack1 = ((tracksToRead & MSRConst.MSR_TR_1) != 0);
      readTrack2 = ((tracksToRead & MSRConst.MSR_TR_2) != 0);
      readTrack3 = ((tracksToRead & MSRConst.MSR_TR_3) != 0);
      readTrack4 = ((tracksToRead & MSRConst.MSR_TR_4) != 0);
   }
   
   /*************************************************************************/
   /* Optional private support functions */
   /*************************************************************************/
   
   boolean extractTrackData(byte[] data, int len)
   {
      // Any track can hold at most 256 bytes. One more byte, sentinel included, makes the whole
      // swipe fail.
      byte[] buf = new byte[256]; // largest single track
      int bufCount = 0;
      int col;
      int row;
      int state = 0;
      byte byt;
      for (int i = 0; i < len; i++)
      {
         // Each byte is classified into a column. The sentinel-like characters get their own
         // columns, '!', '#' and '+' share column 4, carriage return has column 5, and every other
         // byte is column 6.
         byt = data[i];
         // map the character to its column in the state transition table
         switch (byt)
         {
            case '%':
               col = 1;
               break;
            case '?':
               col = 2;
               break;
            case ';':
               col = 3;
               break;
            case '!':
            case '#':
            case '+':
               col = 4;
               break;
            case '\r':
               col = 5;
               break;
            default: // any other data character
               col = 6;
               break;
         }
         // The row taken from the shared table is the next state. Its value is looked up from the
         // current state and the character's column.
         row = MagStripeFormat.STATE_TRANSITIONS[state][col];
         switch (row)
         {
            case 1: // reading track 1
            case 3: // reading track 2
            case 5: // reading track 3
               // Entering a reading row from another row starts a new track, so the buffer
               // restarts at 0.
               if (state != row)
               {
                  bufCount = 0; // first char in buffer
               }
               // Inside a reading row every byte is kept. The byte that entered the row, the start
               // sentinel, is kept only when sentinels are transmitted, so a track is stored as
               // sentinel, data, sentinel with them on and as data alone with them off.
               if (state == row || transmitSentinels)
               {
                  if (bufCount >= buf.length)
                  {
                     return false; // track longer than any valid track
                  }
                  // the start sentinel is only kept if sentinels transmitted
                  buf[bufCount++] = byt; // save char in buffer
               }
               break;
            case 2: // track 1 complete
            case 4: // track 2 complete
            case 6: // track 3 complete
               // The byte that completes a track is kept only when sentinels are transmitted.
               if (transmitSentinels)
               {
                  if (bufCount >= buf.length)
                  {
                     return false; // track longer than any valid track
                  }
                  // the end sentinel is only kept if sentinels transmitted
                  buf[bufCount++] = byt; // save char in buffer
               }
               // The finished track is copied out at its exact length, so the buffer can be reused
               // for the next track. A track that never reaches its completion row keeps the empty
               // array from the reset.
               byte[] obj = new byte[bufCount];
               System.arraycopy(buf, 0, obj, 0, bufCount);
               switch (row)
               {
                  case 2:
                     track1Data = obj;
                     break;
                  case 4:
                     track2Data = obj;
                     break;
                  case 6:
                     track3Data = obj;
                     break;
               }
               break;
            case 7: // swipe complete
               // Row 7 ends the swipe successfully, even if bytes remain in the data. Row 8 fails
               // it, and dataAvailable then queues only an ErrorEvent.
               return true;
            case 8: // swipe incomplete
               return false;
         }
         // Rows not listed above change only the state, and their bytes are not stored.
         state = row;
      }
      // Running out of data without reaching row 7 or row 8 still counts as success, keeping
      // whatever tracks were completed.
      return true;
   }
   
   boolean parseFieldsFromTrackData()
   {
      boolean trackOkFlag1 = true;
      boolean trackOkFlag2 = true;
      if (track1Data.length > 0)
      {
         // With sentinels on, the first and last bytes are stripped before parsing. A track of
         // exactly 2 bytes leaves an empty string and is not parsed.
         String track1Str =
            (!transmitSentinels
               ? new String(track1Data)
                  : new String(track1Data, 1, track1Data.length - 2));
         if (track1Str.length() > 0)
            trackOkFlag1 = parseTrack1(track1Str);
      }
      // Track 1 is parsed first because parseTrack2 compares its account, date and service code
      // with the values track 1 set. Track 3 is never parsed.
      if (track2Data.length > 0)
      {
         String track2Str =
            (!transmitSentinels
               ? new String(track2Data)
                  : new String(track2Data, 1, track2Data.length - 2));
         if (track2Str.length() > 0)
            trackOkFlag2 = parseTrack2(track2Str);
      }
      // Any parse failure makes dataAvailable skip the DataEvent and queue only an ErrorEvent.
      return (trackOkFlag1 && trackOkFlag2);
   }
   
   /*
    * Format 'A': name ^ account number ^ date + service code + discretionary
    * Format 'B': account number ^ name ^ date + service code + discretionary
    * Other formats are not parsed.
    */
   boolean parseTrack1(String track1Str)
   {
      boolean trackParseOk = false;
      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg("+ parseTrack1");
      }
      // The first character is the format code; parsing starts after it.
      char format = track1Str.charAt(0);
      if (format != 'A' && format != 'B')
      {
         // Formats other than 'A' and 'B' count as a successful parse but set no fields.
         trackParseOk = true;
      }
      else
      {
         String section2Str = null;
         String section3Str = null;
         int field1Start = 1; // skip the format code
         // For example, "B123^DOE/JOHN^12345678" splits into "123", "DOE/JOHN" and "12345678".
         // With no '^', no field is set and the parse fails unless parse errors are ignored.
         int field2Start = track1Str.indexOf('^');
         int field3Start = -1; /* not found */
         if (field2Start != -1)
         {
            /* first field ends with ^ */
            String section1Str = track1Str.substring(field1Start, field2Start);
            section1Str = section1Str.trim();
            if (format == 'A')
            {
               if (!parseNameFields(section1Str))
               {
                  SwipeReaderDebug.debugMsg(
                     "- parseTrack1 Failed Parsing Name Field");
                  // A name-parse failure returns at once, before IGNORE_PARSE_ERROR is consulted.
                  return false;
               }
            }
            else
            {
               accountNumber = section1Str;
            }
            // The second '^' is searched for only after the first one, so field 3 starts after the
            // second separator.
            field3Start = track1Str.indexOf('^', field2Start + 1);
         }
         if (field3Start != -1)
         {
            section2Str = track1Str.substring(field2Start + 1, field3Start);
            section2Str = section2Str.trim();
            if (DEBUG)
            {
               SwipeReaderDebug.debugMsg(
                  "# track1: section2 = '" + section2Str + "'");
            }
            // second field ends with ^
            if (format == 'A')
            {
               accountNumber = section2Str;
            }
            else
            {
               if (!parseNameFields(section2Str))
               {
                  SwipeReaderDebug.debugMsg(
                     "- parseTrack1 Failed Parsing Name Field");
                  return false;
               }
            }
            // The third section is not trimmed, so its first seven characters are taken exactly as
            // they appear after the '^'.
            section3Str = track1Str.substring(field3Start + 1);
            if (DEBUG)
            {
               SwipeReaderDebug.debugMsg(
                  "# track1: section3 = '" + section3Str + "'");
            }
            // third field - expiration date + service code + discretionary optional
            if (section3Str.length() >= 7)
            {
               // otherwise error
               expirationDate = section3Str.substring(0, 4);
               // Continuing the example, "12345678" gives expirationDate "1234", serviceCode "567"
               // and discretionary data "8". A section shorter than 7 characters sets none of
               // these and fails the parse unless errors are ignored.
               serviceCode = section3Str.substring(4, 7);
               track1DiscretionaryData = section3Str.substring(7).getBytes();
               trackParseOk = true;
            }
         }
      }
      // With the default system property, IGNORE_PARSE_ERROR is true, so every track 1 parse that
      // gets this far succeeds.
      if (IGNORE_PARSE_ERROR) 
         trackParseOk = true;
      if (DEBUG)
      {
         if (trackParseOk)
         {
            SwipeReaderDebug.debugMsg("- parseTrack1 Success");
         }
         else
         {
            SwipeReaderDebug.debugMsg("- parseTrack1 Failed");
         }
      }
      return trackParseOk;
   }
   
   /*
    * Track 2: PAN, optionally followed by "=" + expiration date
    * + service code + discretionary data.
    */
   boolean parseTrack2(String track2Str)
   {
      String track2AccountNumber;
      String section2Str;
      int field2Start = -1;
      int trackParseOk = 0;
      // With no '=', the whole track becomes the account number.
      field2Start = track2Str.indexOf('=');
      if (field2Start != -1)
      {
         // first field - pan ends with =
         track2AccountNumber = track2Str.substring(0, field2Start);
         // With no track 1 data, or when track 2 is preferred (the default), track 2 overwrites
         // the account number. Otherwise the two tracks must agree unless errors are ignored, and
         // track 1's value is kept.
         if (track1Data.length == 0 || preferTrack2Data)
         {
            trackParseOk = 1;
            accountNumber = track2AccountNumber;
         }
         else if (accountNumber.equals(track2AccountNumber) 
            || IGNORE_PARSE_ERROR)
         {
            trackParseOk = 1;
         }
         else
         {
            if (DEBUG)
            {
               SwipeReaderDebug.debugMsg(
                  Config.getString("SwipeReader.acctNumMismatch")
                     + " : '"
                     + accountNumber
                     + "' : '"
                     + track2AccountNumber
                     + "'");
            }
            // A mismatch returns false even though some fields may already hold track 2 values.
            // For example, track 1 account "123" against track 2 "456" fails when track 2 is not
            // preferred and errors are not ignored.
            return false;
         }
         // Date, service code and discretionary data follow the '=' at fixed widths of 4, 3 and
         // the rest, the same layout as track 1's third section.
         section2Str = track2Str.substring(field2Start + 1);
         // expiration date + service code + discretionary required
         if (section2Str.length() >= 7)
         {
            // otherwise error
            String trackExpirationDate = section2Str.substring(0, 4);
            String trackServiceCode = section2Str.substring(4, 7);
            // The same preference rule applies to the expiration date: track 2 overwrites it, or
            // it must match track 1's value.
            if (track1Data.length == 0 || preferTrack2Data)
            {
               trackParseOk = 1;
               expirationDate = trackExpirationDate;
               serviceCode = trackServiceCode;
            }
            else if (expirationDate.equals(trackExpirationDate) 
               || IGNORE_PARSE_ERROR)
            {
               trackParseOk = 1;
            }
            else
            {
               if (DEBUG)
               {
                  SwipeReaderDebug.debugMsg(
                     Config.getString("SwipeReader.expireDateMismatch")
                        + " : '"
                        + expirationDate
                        + "' : '"
                        + trackExpirationDate
                        + "'");
               }
               return false;
            }
            // The service code follows the same rule. When track 2 is preferred it is assigned
            // twice with the same value.
            if (track1Data.length == 0 || preferTrack2Data)
            {
               trackParseOk = 1;
               serviceCode = trackServiceCode;
            }
            else if (serviceCode.equals(trackServiceCode) 
               || IGNORE_PARSE_ERROR)
            {
               trackParseOk = 1;
            }
            else
            {
               if (DEBUG)
               {
                  SwipeReaderDebug.debugMsg(
                     Config.getString("SwipeReader.serviceCodeMismatch")
                        + " : '"
                        + serviceCode
                        + "' : '"
                        + trackServiceCode
                        + "'");
               }
               return false;
            }
            // Track 2's discretionary data is always taken, regardless of the preference.
            track2DiscretionaryData = section2Str.substring(7).getBytes();
            trackParseOk = 1;
         }
         else
         {
            /* account number only */
            this.accountNumber = track2AccountNumber;
            // When the section after '=' is shorter than 7 characters, the track 2 account number
            // replaces any track 1 value, even if track 2 is not preferred.
            trackParseOk = 1;
         }
      }
      else
      {
         /* account number only */
         this.accountNumber = track2Str;
         trackParseOk = 1;
      }
      if (IGNORE_PARSE_ERROR)
         trackParseOk = 1;
      
      // Every path that reaches this line has set trackParseOk to 1, so false comes only from the
      // three early mismatch returns.
      return (trackParseOk == 1);
   }
   
   boolean parseNameFields(String nameStr)
   {
      boolean trackParseOk = true;
      if (DEBUG)
      {
         SwipeReaderDebug.debugMsg("# Parse name fields from '" + nameStr + "'");
      }
      // The expected shape is "SURNAME SUFFIX/FIRST MIDDLE.TITLE". For example, "DOE JR/JOHN Q.MR"
      // gives surname DOE, suffix JR, first name JOHN, middle initial Q and title MR. Parts that
      // are missing keep the empty values from the reset.
      int substringStart = nameStr.indexOf('/');
      if (substringStart != -1)
      {
         String section = nameStr.substring(0, substringStart).trim();
         int substringStart2 = section.indexOf(' ');
         if (substringStart2 == -1)
         {
            this.surname = section;
         }
         else
         {
            this.surname = section.substring(0, substringStart2).trim();
            suffix = section.substring(substringStart2 + 1).trim();
         }
         section = nameStr.substring(substringStart + 1).trim();
         substringStart2 = section.indexOf(' ');
         if (substringStart2 == -1)
         {
            firstName = section;
         }
         else
         {
            firstName = section.substring(0, substringStart2).trim();
            section = section.substring(substringStart2 + 1).trim();
            substringStart2 = section.indexOf('.');
            if (substringStart2 == -1)
            {
               middleInitial = section;
            }
            else
            {
               middleInitial = section.substring(0, substringStart2).trim();
               title = section.substring(substringStart2 + 1).trim();
            }
         }
      }
      else
      {
         // Without a '/', the whole string becomes the surname.
         this.surname = nameStr;
      }
      // The result is always true.
      return trackParseOk;
   }
   
   /**
    * This is not a JavaPOS property. It defaults to true, and initializeState does not reset it,
    * so it survives close and reopen.
    */
   public boolean getPreferTrack2Data()
   {
      return preferTrack2Data;
   }

   /**
    * Setting this to false makes track 1 values win, and a disagreeing track 2 fails the parse
    * unless errors are ignored.
    */
   public void setPreferTrack2Data(boolean preferTrack2Data)
   {
      this.preferTrack2Data = preferTrack2Data;
   }

   /**
    * Shared empty value for every track field. It has length 0, so handing it out to callers
    * cannot let them change it.
    */
   private final static byte[]  ZERO_LENGTH_BYTE_ARRAY = new byte[0];

   private boolean preferTrack2Data = true;

   /* state info */
   private String checkHealthText;
   /**
    * Set only by a successful claim; cleared by release, close and initializeState.
    */
   private boolean claimed;
   private boolean deviceEnabled;
   private String deviceServiceDescription =
      Config.getString("SwipeReader.deviceServiceDesc");
   private int deviceServiceVersion;
   private String physicalDeviceDescription =
      Config.getString("SwipeReader.physicalDeviceDesc");
   private String physicalDeviceName =
      Config.getString("SwipeReader.physicalDeviceName");
   /**
    * Holds either JPOS_S_IDLE or JPOS_S_CLOSED.
    */
   private int deviceState;
   
   /* support objects */
   private DataEventQueue dataEventQueue;
   /**
    * Assigned in open and nulled in close. Unlike the queue, it is not what assertOpen checks.
    */
   private SwipeReader swipeReader;
   
   /* property values */
   private String accountNumber;
   private boolean decodeData;
   private int errorReportingType;
   private String expirationDate;
   private String firstName;
   private String middleInitial;
   private String serviceCode;
   private String suffix;
   private String surname;
   private String title;
   private boolean transmitSentinels;
   private boolean parseDecodeData;
   private byte[] track1Data;
   private byte[] track2Data;
   private byte[] track3Data;
   private byte[] track4Data;
   private byte[] track1DiscretionaryData;
   private byte[] track2DiscretionaryData;
   /**
    * Holds the last value given to setTracksToRead. initializeState does not reset it, though it
    * sets all readTrack flags back to true.
    */
   private int tracksToRead;
   private boolean readTrack1;
   private boolean readTrack2;
   private boolean readTrack3;
   private boolean readTrack4;
}
