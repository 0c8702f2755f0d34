package com.alnolix.comm;

import com.alnolix.jpos.services.BaseJposDeviceService;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import java.util.Vector;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import jpos.JposConst;
import jpos.JposException;

/**
 *
 * Summary: Utility client(port interface) for the Rs-232 interface.
 *          Ensures proper Synchronization for port access. Handles
 *          sending and receiving of messages.
 *
 */
public class Rs232Connect_Legacy implements SerialPortEventListener, JposConst {

/**
 * version info
 */
  private String sVersionInfo = "Serial Connection v1.21";
/**
 * name of the serial port
 */
  private String portName;
/**
 * used for attaching clients of the Rs232
 */
  private Vector connectedObjects;
/**
 * mutex object for controlling the use of this
 * rs232 connection.
 */
  private BaseJposDeviceService portOwner;
/**
 * synchronization object for controlling access
 * to the port
 */
  private static Thread tSynch;
/**
 * holds the thread to hold(sleep) calling client
 */
  private Thread tSleep;
/**
 * output stream connected to the serial port.
 */
  private OutputStream os;
/**
 * input stream connected to the serial port.
 */
  private InputStream is;
/**
 * bytes that were retrieved from the receive stream
 */
  private byte[] rcvMsg;
/**
 * holds da serial port
 */
  private CommPortIdentifier portId;
/**
 * holds da serial port
 */
  private SerialPort spPort;
/**
 * holds the current serial connections parms
 */
  private CommParameters currParms = new CommParameters();
/**
 * control flag for receive event
 */
  private boolean bReceiving;

  /**
   * control flag for porty is open
   */
  private boolean isPhysicallyOpen;

  /**
   * Creates a new instance of Rs232Connect
   *
   * @param portName
   * System name of comm.
   */
  public Rs232Connect_Legacy(String portName) {
    this.portName          = portName;
    // Static, so each new instance swaps the lock that every instance shares.
    this.tSynch            = new Thread("TAG_INGENICO_synchron");
    this.tSynch.start();
    this.connectedObjects  = new Vector();
    this.portOwner         = null;
    isPhysicallyOpen       = false;
  }

   public String getPortName() {
    return (portName);
  }

/**
 * attach a client for use of this RS232 connection
 *
 * @param o
 * Client to be added.
 */
  public void attach(Object o) {
    int i = 0;

    while (i < connectedObjects.size() && o != connectedObjects.elementAt(i)) i++;
    // Adds only when the same object is not already attached.
    if (i >= connectedObjects.size()) connectedObjects.add(o);
  }

/**
 * detach a device for use of this RS232 connection
 *
 * @param o
 * Client to be detached.
 */
  public void detach(Object o) {
    int i = 0;

    while (i < connectedObjects.size()) {
      if (o == connectedObjects.elementAt(i)) {
        connectedObjects.removeElementAt(i);
        break;
      }
      i++;
    }
  }

  /**
   * event thrown when bytes are available on input stream
   * @param event javax.comm.SerialPortEvent
   */
  public void serialEvent(SerialPortEvent event) {
    int by = 0;
    int i = 0;
    try {

      switch (event.getEventType()) {
        case SerialPortEvent.DATA_AVAILABLE:
          bReceiving = true;
          i = 0;
          // A fresh buffer per event; more than 231 bytes overflows and goes to the catch.
          rcvMsg = new byte[231];
          while (by != -1) {
            by = is.read();
            if (by != -1){
              rcvMsg[i++] = (byte) by;
             }
             else break;
          }
          // Cleared so vWaitOnMsg may return once the burst is fully read.
          bReceiving = false;
          break;
      }
    } catch (Exception ex) {
      bReceiving = false;
      // Flags a failed read in the second byte, which baReceiveMessage checks.
      rcvMsg[1] = (byte)-1;
    }
  }

  /**
   * used to hold the calling client until a message has come
   * in from the serial port. polls instead of using wait and event notification.
   */
  public void vWaitOnMsg() throws jpos.JposException {
    // 201 steps of 20 ms, about 4 seconds; the timeOut setting plays no part here.
    int waitTimeHth = 201; // sleep in 20 ms steps, about 4 secs in total
    int count = 1;

    Thread tWait = new Thread("TAG_INGENICO_wait");

    // Also waits while bReceiving is set, so a message still being read is not taken in part.
    while ((waitTimeHth > 0) && ((this.rcvMsg == null) || (bReceiving)) ) {
      waitTimeHth--;
      try { Thread.sleep(20L); } catch (InterruptedException iex) {}
    }
    // Throws only when every step was used; a message arriving on the last step still counts as a
    // timeout.
    IngenicoUtility.throwIfCondition((waitTimeHth == 0), null, JPOS_E_FAILURE, "Timeout On Read Data");
  }

/**
 * this is used to retrieve the bytes the were received by the
 * serial port event
 *
 * @return
 * returns msg that were received on the serial port.
 */
  public byte[] baReceiveMessage()  throws jpos.JposException {
    IngenicoUtility.throwIfCondition(this.rcvMsg == null, null, JPOS_E_FAILURE, "No data to read");
    // Needs at least two bytes in the message.
    if (this.rcvMsg[1] == (byte)-1) {
      this.rcvMsg = null;
      IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error Reading Port");
    }
    byte[] tmpMsg = this.rcvMsg;
    this.rcvMsg = null;
    return(tmpMsg);
  }

  /**
   * Closes the connection when forced or when at most one
   * client is attached.
   *
   * @param flowControl
   * forces the port closed even if other clients are attached
   * @throws JposException
   */
  public void closeConnection(boolean flowControl) throws JposException {

    portOwner = null;                                                 // clear mutex flag

    // Closes only if forced or at most one client is attached, so a shared port stays open for the
    // others.
    if ((flowControl || (connectedObjects.size() < 2))&& (spPort != null)) {
      try {
        isPhysicallyOpen = false;
        os.close();
        is.close();
      }
      catch (IOException ex) {
        IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Serial Connection streams failed to close", ex);
      }
      spPort.close();
    }
  }

  /**
   * indicates if the port is open
   * @return boolean
   */
  public boolean isOpen(){
    return isPhysicallyOpen;
  }

  /**
   * compares parameters set by a client to parameters of the current
   * serial connection.
   */
  private boolean connectionParmsMatch(CommParameters newParms) {
    // The port name is not compared, only the line settings.
    return ((currParms != null) && (newParms.getBaudRate() == currParms.getBaudRate()) &&
            (newParms.getParity() == currParms.getParity()) &&
            (newParms.getStopbits() == currParms.getStopbits()) &&
            (newParms.getDatabits() == currParms.getDatabits()));
  }

  /**
   * send a message to the Rs232 device.
   * Synchronization of comm port is handled here.
   *
   * @param arb byte[] actual message
   * @param len int message length, used if message is not easily translated.
   * @param br BaseJposDeviceService giving the client access
   * @throws JposException
   * will be thrown to client
   */
  public void vSendMsg(byte[] arb, int len, BaseJposDeviceService br ) throws JposException {
    // Tries at most 10 times, each after a 100 ms pause; if ownership is never won it throws
    // and sends nothing.
    for (int i = 0; i < 10; i++) {
      synchronized (tSynch) {                     // make thread safe, lock out others
        // Claims the port only when nobody owns it; an owner that never surrenders blocks all
        // other clients.
        if ((br != portOwner) && (portOwner == null)) {
          portOwner = br;
          try {
            if (!isOpen()) openConnection();
          } catch (Exception ex) {
            // A failed open keeps ownership, so the next round skips the claim and goes on to
            // write.
            Sleep(100);
            continue;
          }
        }
        Sleep(100);
        if (br == portOwner) {
          try {
            os.write(arb, 0, len);
            // Cleared after writing, so a reply that lands between write and clear is lost.
            rcvMsg = null;
            return;
          } catch (Exception ex) {
            // The message must be at least three bytes long for this error text.
            IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Can't get output stream. FX: " + arb[2], ex);
          }
        }
      }
    }
    IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Port busy, message not sent");
  }

  /**
   * starts serial connection using the current parameters (those of a new CommParameters).
   * @throws JposException
   */
  public void openConnection() throws JposException {

    try {
      synchronized (tSynch) {

        portId = CommPortIdentifier.getPortIdentifier(portName);
        spPort = (SerialPort) portId.open("Universal_" + portName, 10000);
        setConnectionParameters();
        os = spPort.getOutputStream();
        is = spPort.getInputStream();
        spPort.addEventListener(this);
        spPort.notifyOnDataAvailable(true);
        spPort.enableReceiveTimeout(30);
        isPhysicallyOpen = true;
      }
    } catch (NoSuchPortException ex) {
        IngenicoUtility.throwIfCondition(true, null, JPOS_E_FAILURE, ex.getMessage(), ex);
    } catch (PortInUseException ex) {
        IngenicoUtility.throwIfCondition(true, null, JPOS_E_FAILURE, ex.getMessage(), ex);
    } catch (JposException jex) {
        // spPort can still be null here if setConnectionParameters fails on a port that never
        // opened.
        spPort.close();
        throw jex;
    } catch (IOException ioe) {
      spPort.close();
      IngenicoUtility.throwIfCondition(true, null, JPOS_E_FAILURE, "Error opening i/o streams", ioe);
    } catch (TooManyListenersException tmle) {
      spPort.close();
      IngenicoUtility.throwIfCondition(true, null, JPOS_E_FAILURE, "Too many listners for port", tmle);
    } catch (UnsupportedCommOperationException ucoe) {
      spPort.close();
      IngenicoUtility.throwIfCondition(true, null, JPOS_E_ILLEGAL, "Can not set port timeout", ucoe);
    } catch (RuntimeException re) {
      if (spPort != null) spPort.close();
      throw re;
    }
  }

  /**
   * helper method to set the serial port parms from the current parameters.
   *
   * @throws JposException
   * will be thrown to client if any param is invalid.
   */
  public void setConnectionParameters() throws JposException {
    try {
      spPort.setSerialPortParams(currParms.getBaudRate(),currParms.getDatabits(), currParms.getStopbits(), currParms.getParity());
    } catch (UnsupportedCommOperationException uc) {
      IngenicoUtility.throwIfCondition(true, JPOS_E_ILLEGAL, "Invalid Serial Parameter", uc);
    }
  }

/**
 * used to free the RS232 from the last owner as far
 * as the synchronous mutex go.
 */
  public void setSurrender(boolean bFlag) {
    portOwner = null;
  }

  /**
   * computes check sum
   * @param arb userdata
   * @param len userdata loength
   */
  public static byte calcCRC(byte[] arb, int len) {
    byte by = 0;

    while (len > 0) by ^= arb[--len];
    return by;
  }

 /**
   * sleep method for waiting on certain events to complete before proceeding.
   * @param time how long
   */
  private void Sleep(int time) {
    tSleep = new Thread("TAG_INGENICO_t");
    // sleep is static, so the new thread is never used and the caller sleeps.
    try { tSleep.sleep(time); } catch (InterruptedException ex) {}
  }

/**
 * prints bytes in hex format, sequentially, no format
 * @param arb bytes to print
 * @param length how many
 */
  private void printBytes(byte[] arb, int length) {
    int j = 0;
    while (j < length) {
      StringBuffer sb = new StringBuffer(Integer.toHexString(arb[j]));
      // Padded to three places and the last two kept, so 0x5 prints as 05; negative bytes print
      // their low two hex digits.
      while (sb.length() < 3) {
        sb.insert(0, '0');
      }
      System.out.print(new String(sb).substring(sb.length() - 2, sb.length()) + " ");
      j++;
    }
    System.out.println("");
  }

  public String toString() {
    return (sVersionInfo);
  }

  public gnu.io.SerialPort getSerialPort(){
    return spPort;
  }

}
