/*
 * Runs a background thread that checks an EthernetConnect link by writing UIAConst.UIA_MSG_X71 and
 * waiting for any reply, and keeps the result as an EthernetConnectState. Each pass of run() saves
 * the previous state, stops on a shutdown request or a SHUTDOWN state, and blocks while the pause
 * flag is set. It then calls doPing and reports a change of state through signalOnline or
 * signalOffline on the shared connection. doPing sets the connection's timeout to m_pingTimeout
 * for the probe and restores it afterwards. checkSocketError rebuilds the socket when a failure
 * message names a reset or closed socket.
 */
package com.alnolix.comm;

import com.alnolix.jpos.UIAConst;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import jpos.JposConst;

import org.apache.log4j.Logger;

public class EthernetConnectThread extends java.lang.Thread
{
  private EthernetConnect m_EthernetConnect = null;
  /**
   * While true, run() parks in wait(); only setPleaseWait calls notifyAll, so clearing this flag
   * any other way does not wake the thread.
   */
  private boolean m_pleaseWait = false;
  /**
   * Read by run() at the start of each pass and by doPing, which returns SHUTDOWN instead of
   * pinging when it is set.
   */
  private boolean m_shutdownRequested = false;
	/**
	 * Starts at PING_RESPONSE_SUCCESS, so the first pass pings and signals offline only if that
	 * ping fails.
	 */
	private EthernetConnectState m_CurrentState = EthernetConnectState.PING_RESPONSE_SUCCESS;
	private EthernetConnectState m_PreviousState = EthernetConnectState.PING_RESPONSE_SUCCESS;
	private EthernetConnectState m_PingState = EthernetConnectState.PING_RESPONSE_SUCCESS;
  /**
   * Timeout handed to the connection's setTimeOut for the length of one ping; the connection's own
   * value is saved and put back afterwards.
   */
  private int m_pingTimeout = 5000;

  private static Logger s_Logger = org.apache.log4j.Logger.getLogger(EthernetConnectThread.class);
  

  EthernetConnectThread(EthernetConnect oEthernetConnect, String strName)
  {
    super(strName);

    m_EthernetConnect = oEthernetConnect;
  }
  
  public boolean isPleaseWait()
  {
    return m_pleaseWait;
  }

  /**
   * Synchronized because notifyAll must hold the same monitor that run() waits on inside its
   * synchronized (this) block.
   */
  public synchronized void setPleaseWait(boolean pleaseWait)
  {
    m_pleaseWait = pleaseWait;
    notifyAll();
  }

  public boolean isShutdownRequested()
  {
    return m_shutdownRequested;
  }

  public void setShutdownRequested(boolean shutdownRequested)
  {
    m_shutdownRequested = shutdownRequested;
  }

  /**
   * Always sets the state to PING_RESPONSE_ERROR and returns it. A "connection reset" message
   * closes and recreates the socket, and a "socket closed" message only recreates it. Reconnect
   * failures are just logged, so the state stays in error and the next pass of run() pings again.
   */
  public EthernetConnectState checkSocketError(Exception e)
  {
    setCurrentState(EthernetConnectState.PING_RESPONSE_ERROR);
    // String.valueOf turns a null message into "null", so a message-less exception reaches neither
    // branch instead of throwing; both sides are upper-cased to compare without case.
    if (String.valueOf(e.getMessage()).toUpperCase().indexOf("Connection reset".toUpperCase()) > -1)
    {
      m_EthernetConnect.closeSocket(s_Logger);
      try
      {
        m_EthernetConnect.createSocket(m_EthernetConnect.getIP(), m_EthernetConnect.getPort());
      }
      catch (UnknownHostException exc)
      {
        s_Logger.debug(exc.getMessage());
      }
      catch (IOException exio)
      {
        s_Logger.debug(exio.getMessage());
      }
    }
    else if (String.valueOf(e.getMessage()).toUpperCase().indexOf("Socket closed".toUpperCase()) > -1)
    {
      try
      {
        m_EthernetConnect.createSocket(m_EthernetConnect.getIP(), m_EthernetConnect.getPort());
      }
      catch (UnknownHostException exc)
      {
        s_Logger.debug(exc.getMessage());
      }
      catch (IOException exio)
      {
        s_Logger.debug(exio.getMessage());
      }
    }
	return getCurrentState();
  }

  /**
   * Synchronized on the thread object, the same monitor used by setPleaseWait and the pause wait.
   * A failed write returns at once. Otherwise any successful read counts as PING_RESPONSE_SUCCESS,
   * whatever the reply holds. At end of stream read returns -1, new byte[-1] throws, and the
   * generic catch turns that into PING_RESPONSE_ERROR.
   */
  public synchronized EthernetConnectState doPing()
  {
    if (!isShutdownRequested())
    {
      // Saves the caller's timeout so every exit path below can restore it.
      int timeout = m_EthernetConnect.getTimeOut();
      m_EthernetConnect.setTimeOut(m_pingTimeout);

  		EthernetConnectState status = EthernetConnectState.PING_RESPONSE_SUCCESS;
      try
      {
        m_EthernetConnect.getOutputStream().write(UIAConst.UIA_MSG_X71, 0, UIAConst.UIA_MSG_X71.length);
      }
      catch (SocketException exSoc)
      {
        s_Logger.fatal("Could not write message to port. " + exSoc.getMessage(), exSoc);
        status = checkSocketError (exSoc);
      }
      catch (IOException eio)
      {
        s_Logger.fatal("Could not write message to port. " + eio.getMessage(), eio);
        status = checkSocketError (eio);
      }
      catch (Exception e)
      {
        s_Logger.fatal("Could not write message to port. " + e.getMessage(), e);
        status = checkSocketError (e);
      }
      finally
      {
        // Returning from finally only when the write failed skips the read; a successful write
        // falls through to the read.
        if (status != EthernetConnectState.PING_RESPONSE_SUCCESS)
        {
          // Reset timeout to the original value and return the error state
          m_EthernetConnect.setTimeOut(timeout);
					setCurrentState(status);
          return status;
        }
      }

  		byte[] message = null;
  		int len = 0;
  		byte[] buffer = new byte[2048];

      try
      {
        // Blocks for up to the ping timeout for a reply of at most 2048 bytes; the bytes are
        // copied but never checked.
        len = m_EthernetConnect.getInputStream().read(buffer);
    		message = new byte[len];
        System.arraycopy(buffer, 0, message, 0, len);
    		String logMsg = new String(message);
      }
      catch (SocketException exSoc)
      {
        s_Logger.fatal("Could not receive message from device. " + exSoc.getMessage(), exSoc);
        message = null;
        status = checkSocketError (exSoc);
      }
      catch (IOException eio)
      {
        s_Logger.fatal("Could not receive message from device. " + eio.getMessage(), eio);
        message = null;
        status = checkSocketError (eio);
      }
      catch (Exception e)
      {
        s_Logger.fatal("Could not receive message from device. " + e.getMessage(), e);
        message = null;
        status = checkSocketError (e);
      }
      finally
      {
        // Runs after success or failure, so the original timeout always comes back and the state
        // always records this ping's outcome.
        m_EthernetConnect.setTimeOut(timeout);
				setCurrentState(status);
      }
    }
    else
    {
      EthernetConnectState status = EthernetConnectState.SHUTDOWN;
      s_Logger.debug("ShutdownRequested");
			setCurrentState(status);
		}
	return getCurrentState();
  }

  /**
   * Sleeps 500 ms between passes and signals only on changes: error to success calls signalOnline,
   * and success or RESUME to error calls signalOffline.
   */
  public void run()
  {
    boolean done = false;

    while(!done)
    {
      setPreviousState(getCurrentState());
      Thread currentThread = Thread.currentThread();

      // Checked before the pause wait, so a shutdown requested while not paused ends the loop
      // without another ping.
      if(m_shutdownRequested)
      {
        setCurrentState(EthernetConnectState.SHUTDOWN);
        done = true;
        break;
      }

      while(isPleaseWait())
      {
          try
          {
              synchronized (this)
              {
                  // The flag is read again under the lock so a setPleaseWait(false) between the
                  // outer check and wait() is not missed.
                  if (isPleaseWait()) wait();
              }
          }
          catch(Exception e)
          {
              e.printStackTrace();
          }

          try
          {
              sleep(10L);
          }
          catch(InterruptedException e)
          {
              e.printStackTrace();
          }
      }

      EthernetConnectState status;
			// A PAUSE state matches no case, so such a pass does nothing but sleep.
			switch (getCurrentState()) 
			{
				case SHUTDOWN:
					s_Logger.debug("case SHUTDOWN");
					done = true;
					break;
				
				case PING_RESPONSE_ERROR:
					status = doPing();
					if (getCurrentState() == EthernetConnectState.PING_RESPONSE_SUCCESS)
					{
						s_Logger.debug("Connection Goes Online");
            m_EthernetConnect.signalOnline(JposConst.JPOS_SUE_POWER_ONLINE);
					}
					break;
				
				case PING_RESPONSE_SUCCESS:
				// RESUME is handled like a healthy link: a failed ping after resuming signals
				// offline.
				case RESUME:
					status = doPing();
					if (getCurrentState() == EthernetConnectState.PING_RESPONSE_ERROR)
					{
						s_Logger.debug("Connection Goes Offline");
            m_EthernetConnect.signalOffline(JposConst.JPOS_SUE_POWER_OFFLINE);
					}
					break;
			}

      // The 500 ms sleep happens only when run() executes on this thread; if another thread calls
      // run() directly, the loop does not sleep.
      if(currentThread == this)
      {
        try
        {
          sleep(500L);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
      }
    }

      done = true;
    }

  /**
   * Appends the current state's name to msg; a state not among the five checked logs nothing.
   */
  public void logState(String msg)
  {
		if (getCurrentState() == EthernetConnectState.SHUTDOWN)
		{
			s_Logger.debug(new String(msg + ". EthernetConnectState.SHUTDOWN"));
		} 
		else if (getCurrentState() == EthernetConnectState.PAUSE)
		{
			s_Logger.debug(new String(msg + ". EthernetConnectState.PAUSE"));
		} 
		else if (getCurrentState() == EthernetConnectState.RESUME)
		{
			s_Logger.debug(new String(msg + ". EthernetConnectState.RESUME"));
		} 
		else if (getCurrentState() == EthernetConnectState.PING_RESPONSE_SUCCESS)
		{
			s_Logger.debug(new String(msg + ". EthernetConnectState.PING_RESPONSE_SUCCESS"));
		} 
		else if (getCurrentState() == EthernetConnectState.PING_RESPONSE_ERROR)
		{
			s_Logger.debug(new String(msg + ". EthernetConnectState.PING_RESPONSE_ERROR"));
		}
	}

 public void setCurrentState(EthernetConnectState state)
 {
  m_CurrentState = state;
 }

 public EthernetConnectState getCurrentState()
 {
  return m_CurrentState;
 }

	public void setPreviousState(EthernetConnectState state)
	{
		m_PreviousState = state;
	}
	
	public EthernetConnectState getPreviousState() {
		return m_PreviousState;
	}

	public void setPingState(EthernetConnectState state)
	{
		m_PingState = state;
	}
	
	public EthernetConnectState getPingState() {
		return m_PingState;
	}

}
