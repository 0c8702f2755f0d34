/*
 * Sends a byte message over a gnu.io serial port and waits for the device's reply, which arrives
 * on the port's event thread. sendMsg reopens the port when the parameters change, writes the
 * bytes, then blocks in vWaitOnMsg on eventMonitor. It stays blocked until serialEvent has stored
 * the reply in rcvMsg or an error in serialException and called notify. baReceiveMessage then
 * hands the reply over and clears it. openConnection and setConnectionParameters set the port up,
 * and closeConnection(true) releases the streams and the port.
 */
package com.alnolix.comm;

import com.alnolix.jpos.CommManager;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

/**
 *
 * Summary: Utility client(port interface) for the Rs-232 interface.
 *          Ensures proper Synchronization for port access. Handles
 *          sending and receiving of messages.
 *
 */
public class Rs232Connect_Ibm4690 implements DeviceStreamIfc, SerialPortEventListener {


  private Object portOwner;
  private OutputStream os;
  private InputStream is;
  private CommPortIdentifier portId;
  private SerialPort spPort;
  private CommParameters currentParms;
  private boolean isPhysicallyOpen;
  /**
   * Error caught on the event thread while reading; handleSerialErrors rethrows it on the sending
   * thread.
   */
  private Exception serialException;
  /**
   * Lock and wait/notify monitor shared by serialEvent and vWaitOnMsg, so storing the reply and
   * waking the waiter cannot interleave with the waiter's check-then-wait.
   */
  private Object eventMonitor;
  private byte[] rcvMsg;
  /**
   * Reply wait in milliseconds used by vWaitOnMsg; replaced from the connection parameters when
   * the port opens.
   */
  private int timeOut;
  private MessageHandlerClient m_oClient;
  /**
   * Creates a new instance of Rs232Connect
   *
   */
  public Rs232Connect_Ibm4690() {
    portOwner = null;
    isPhysicallyOpen = false;
    eventMonitor = new Object();
    timeOut = 20000;
    currentParms = null;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Rs232Connect_Gap:\t");
    sb.append(hashCode());
    return sb.toString();
  }

  public void serialEvent(SerialPortEvent event) {
    // Acts only when the event reports its new value as true and the type is DATA_AVAILABLE; other
    // events are ignored.
    if (event.getNewValue()) {
      switch (event.getEventType()) {
        case SerialPortEvent.DATA_AVAILABLE:
          synchronized (eventMonitor) {
            // Holds at most 231 bytes; a longer reply overflows it, and the resulting exception is
            // reported through the catch below as a read error.
            byte[] buf = new byte[231];
            int lengthread=0;
            int byTest=0;
            try {
              // Reads until read returns -1, each read bounded by the 30 ms receive timeout set in
              // openConnection, so one data event becomes one message.
              while (byTest != -1) {
                byTest = is.read();
                if (byTest != -1) {
                  buf[lengthread++] = (byte) byTest;
                } else {
                  break;
                }
              }
              // Trims the reply to the bytes actually read, so 5 bytes read give an rcvMsg of
              // length 5.
              rcvMsg = new byte[lengthread];
              System.arraycopy(buf,0,rcvMsg,0,lengthread);
            }  catch (Exception e) {
              serialException = e;
              // Marks the failure in the second byte for baReceiveMessage, using a fresh
              // two-byte message so the marker can always be set.
              rcvMsg = new byte[] {0, -1};
            } finally {
              // Wakes vWaitOnMsg whether reading succeeded or failed, so the sender does not sit
              // out the full timeout.
              eventMonitor.notify();
            }
          }
          break;
      }
    }
  }

  /**
   *
   * sets the timeout in milliseconds
   *
   */


  public void setTimeOut(int timeout) {
    timeOut = timeout;
  }

  public int getTimeOut() {
    return timeOut;
  }

  /**
   * waits up to timeOut milliseconds for the serial event to deliver
   * a response or an error.
   *
   * @throws Exception
   */
  protected void vWaitOnMsg() throws CommException,Exception {

    synchronized (eventMonitor) {
      // Checks under the lock first so a reply that came before the wait is not missed; wait
      // returns on notify or after timeOut ms, and an interrupt is treated like a timeout.
      if ((rcvMsg == null) && (serialException == null)){
        try {
          eventMonitor.wait(timeOut);
        }catch (InterruptedException e) {}
        handleSerialErrors();
      }else{
        handleSerialErrors();
      }
    }
  }

  private void handleSerialErrors() throws CommException,Exception {
    // No reply after the wait means the timeout passed; a stored exception is rethrown only when
    // rcvMsg is set, which the event's catch ensures with its two-byte marker.
    if (rcvMsg == null) {
      throw new CommException("Timeout On Read Data");
    } else if (serialException != null) {
      throw serialException;
    }
  }

  public byte[] baReceiveMessage() throws CommException {
    // A reply shorter than two bytes cannot carry the error marker and is returned as is.
    if (rcvMsg.length > 1 && rcvMsg[1] == -1) {
      // A genuine reply whose second byte is 0xFF also lands here; clearing rcvMsg first keeps the
      // marker from being returned by a later call.
      rcvMsg = null;
      throw new CommException("Error Reading Port");
    }
    byte[] tmpMsg = rcvMsg;
    // Clears rcvMsg so vWaitOnMsg has to wait for a fresh reply on the next exchange.
    rcvMsg = null;
    return tmpMsg;
  }

  /**
   * close the serial port
   * @param bClose boolean
   *
   */
  public synchronized void closeConnection(boolean bClose) throws CommException{
    portOwner = null;
    // With bClose false only the owner is cleared and the port stays open; isPhysicallyOpen is
    // cleared before the streams close, so a failing close still forces a reopen on the next send.
    if ( (bClose) && (spPort !=null)) {
      try {
        isPhysicallyOpen = false;
        os.close();
        is.close();
      } catch (IOException ex) {
        throw new CommException("Serial Connection streams failed to close");
      }
      spPort.close();

    }
  }

  /**
   * indicates if the port is open
   * @return boolean
   */
  public boolean isOpen() {
    return isPhysicallyOpen;
  }

  /**
   * send a message to the Rs232 device.
   * Synchronization of comm port is handled here.
   * @param parms Object connection parameters
   * @param arb byte[] actual message
   * @param len int message length
   * @throws CommException
   */
  public  synchronized byte[] sendMsg(Object parms, byte[]arb, int len) throws CommException {
    // The port is reopened when the parameters change or it is not open; otherwise the open
    // port is reused.
    if ((currentParms == null) || !CommManager.matchParms(parms,currentParms)) {
      closeConnection(true);
      // Remembers the new parameters so the next call with matching parms reuses the open port.
      currentParms = (CommParameters)CommManager.getRS232Parms(parms);
    }

    try {
      if (!isOpen())  {
      System.out.println("DEBUG SCET1K Try to open port");
      openConnection(currentParms.getPortName());
      }
    } catch (CommException cx) {
      System.out.println("DEBUG SCET1K Caught exception while opening port\t"+cx);
      throw cx;
    }

    StringBuffer sb = new StringBuffer();
    byte[] bRet = null;
    try {
      // Clears the last reply and error before writing, so vWaitOnMsg waits for this message's
      // reply rather than returning a stale one.
      rcvMsg = null;
      serialException = null;
      // With len 0 nothing is written, but the method still waits for and returns a reply.
      if (len > 0) {
        sb.append("\nTime stamp: " + System.currentTimeMillis());
        os.write(arb, 0, len);
        sb.append("\nBytes written: ");
        sb.append(IngenicoUtility.getMsgBytes(arb,len));
      }
    } catch (Exception ex) {
      sb.append("\nCould not send message: ");
      sb.append("\nTime stamp: " + System.currentTimeMillis());
      sb.append(IngenicoUtility.getMsgBytes(arb,len));
      throw new CommException(sb.toString(), ex);
    }
    if (len == 1) {
      // Just wrote one byte, don't expect a response, don't ask for one.
      return bRet;
    }
    try {
      sb.append("\nWaiting on mesage.");
      sb.append("\nTime stamp: " + System.currentTimeMillis());
      // Blocks up to timeOut ms; any failure from the wait or from baReceiveMessage is wrapped
      // together with the collected time stamps and bytes.
      vWaitOnMsg();
      portOwner = null;
      bRet = baReceiveMessage();
    } catch (Exception ex) {
      sb.append("\nCould not get response from device.");
      sb.append("\nTime stamp: " + System.currentTimeMillis());
      sb.append("\nBytes read: ");
      sb.append((bRet == null?"None":IngenicoUtility.getMsgBytes(bRet,bRet.length)));
      sb.append("\ntimeOut set to: " + getTimeOut());
      sb.append(portOwner == null ? "\nportOwner is null": "\nportOwner is " + portOwner.toString());
      throw new CommException(sb.toString(), ex);
    }
    return bRet;
  }

  /**
   *
   *  @throws CommException
   */
  private synchronized void openConnection(String portStr) throws CommException {
    try {
      portId = CommPortIdentifier.getPortIdentifier(portStr);
    } catch (NoSuchPortException ex) {
      throw new CommException(ex.getMessage(), ex);
    }
    try {
      // Claims the port under the owner name "Universal_" plus the port name, waiting up to 10000
      // ms if another owner holds it.
      spPort = (SerialPort) portId.open("Universal_" + portStr, 10000);
    } catch (PortInUseException ex) {
      throw new CommException(ex.getMessage(),ex);
    }
    // Each step after the port is open closes it before throwing, so a failed open does not leave
    // the port held and isPhysicallyOpen stays false.
    try {
      setConnectionParameters();
    } catch (CommException je) {
      spPort.close();
      throw new CommException(je.getMessage(), je);
    }
    try {
      os = spPort.getOutputStream();
      is = spPort.getInputStream();
    }
    catch (IOException ioe) {
      spPort.close();
      throw new CommException("Error opening i/o streams", ioe);
    }
    try {
      // Registers this object for port events, which is how replies reach serialEvent.
      spPort.addEventListener(this);
    }
    catch (TooManyListenersException tmle) {
      spPort.close();
      throw new CommException("Too many listners for port", tmle);
    }
    try {
      spPort.notifyOnDataAvailable(true);
      // Bounds each read to 30 ms so the read loop in serialEvent can end.
      spPort.enableReceiveTimeout(30);
    } catch (UnsupportedCommOperationException ucoe) {
      spPort.close();
      throw new CommException("Can not set port timeout", ucoe);
    }
    isPhysicallyOpen = true;
  }

  public void setConnectionParameters() throws CommException {
    try {
      // Takes the reply timeout from the parameters; any failure here keeps the previous timeout.
      setTimeOut(currentParms.getTimeOut());
    } catch (Exception npe) {}
    try {
      // Any failure applying baud rate, data bits, stop bits or parity becomes a CommException,
      // which openConnection answers by closing the port.
      spPort.setSerialPortParams(currentParms.getBaudRate(),currentParms.getDatabits(), currentParms.getStopbits(), currentParms.getParity());
    } catch (Exception uc) {
      throw new CommException("Invalid Serial Parameter",uc);
    }
  }

  public void setSurrender(boolean bFlag) {
    // Clears the owner regardless of bFlag.
    portOwner = null;
  }

  public byte[] waitOnMsg(int len) throws java.lang.Exception{
    return null;
  }

  public void setAck(boolean bFlag) {
   ;
  }

  public boolean getAck() {
    return false;
  };

  public void addDeviceStatusListener(DeviceStatusListener dsl) {
    ;
  }

  public gnu.io.SerialPort getSerialPort(){
    return spPort;
  }

  public void setClient(MessageHandlerClient handler) {
    m_oClient = handler;
  }

  public MessageHandlerClient getClient() {
    return m_oClient;
  }

  public void reSetComm(int nErrCode) throws com.alnolix.comm.CommException {

  }

}
