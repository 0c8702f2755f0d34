/*
 * Polls the device in a loop, pausing two seconds between passes, and tells registered clients
 * when the device's power state changes. Each pass pings the port through the message handler:
 * success gives state 2001 and a JposException gives 2004. Listeners are added and removed under
 * this object's monitor, and run() copies the list under the same lock. stop() sets the stop flag,
 * interrupts the thread that run() recorded, and then waits briefly for it to exit. run() records
 * the thread itself, so stop() can only interrupt once run() has started.
 */
package com.alnolix.jpos.services.telium;

import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.services.MessageHandlerClient;

import java.util.ArrayList;
import java.util.List;

import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

public class PowerReport
	implements Runnable 
{
	public MessageHandler	m_msgHandler = null;
	public JposEntry		m_jposentry = null;
	/**
	 * Set by stop() or by an interrupted sleep; the loop checks it before each pass.
	 */
	private boolean         bstop = false;
	private Object          oExit = new Object();

	private static Logger		s_Logger		= Logger.getLogger(PowerReport.class);

	/**
	 * Guarded by this object's monitor; run() copies it under that lock before walking it.
	 */
	private List<MessageHandlerClient>	clientList	= new ArrayList<MessageHandlerClient>();
	
	/**
	 * Set by run() to the thread executing it; stop() interrupts that thread, waits on it and then
	 * resets this to null.
	 */
	private Thread m_thread = null;
	
	public PowerReport(JposEntry jposentry, MessageHandler msgHandler)
	{
		m_jposentry = jposentry;
		m_msgHandler = msgHandler;
	}
	
	public synchronized void addEventListener(MessageHandlerClient client)
	{
		// Duplicate registrations are ignored, so a client is notified at most once per pass.
		if(!clientList.contains(client))
		{
			clientList.add(client);
			s_Logger.debug("add event listener for power report thread: " + client);			
		}

	}
	
	public synchronized void removeEventListener(MessageHandlerClient client)
	{
		if (clientList.contains(client))
		{
			clientList.remove(client);
			s_Logger.debug("remove event listener for power report thread: " + client);			
		}
	}
	
	public synchronized int getEventListenerNumber()
	{
		return clientList.size();
	}
	
	public void run()
	{
		int	status;
		
		s_Logger.debug("Power reporting thread starts");
		// Recorded here so stop() can interrupt this thread; if stop() ran earlier, bstop is
		// already true and the loop exits at its first check.
		m_thread = Thread.currentThread();

		while (!Thread.currentThread().isInterrupted() && !bstop)
		{
			s_Logger.debug("power report thread alive ...");
			
			try
			{
				// Only a JposException from the ping counts as off or offline; any normal return
				// counts as online.
				m_msgHandler.pingPort();
				status = 2001;	//online
			}
			catch(JposException e)
			{
				status = 2004;	//off or offline
				s_Logger.debug("power off");
			}

			// Walk a copy taken under the lock, so a listener added or removed concurrently
			// does not disturb this pass.
			List<MessageHandlerClient>	clients;
			synchronized (this)
			{
				clients = new ArrayList<MessageHandlerClient>(clientList);
			}
			for(int i=0; i<clients.size(); i++)
			{
				MessageHandlerClient	client = clients.get(i);
				
				// The new state is compared with the state the client's service reports now, so an
				// unchanged device raises no event.
				if(status != client.getJposService().PowerState())
				{
					s_Logger.debug("device status changed to " + status + " for " + client);
					
					client.deviceStatusChanged(status);
				}
			}

			//当一个线程阻塞于wait()或join()或sleep()时
			//如果该线程的interrupt方法被其他线程调用
			//该线程会立刻退出阻塞，并抛出一个InterruptedException异常
			try
			{
				Thread.sleep(2000);
			}
			catch(InterruptedException e)
			{
				// An interrupt during the pause ends the loop at once instead of running another
				// ping pass.
				bstop = true;
				break;				
			}
		}
	
		s_Logger.debug("Power report thread exists");
	}
	
	public void stop()
	{
	    bstop = true;
	    try
	    {
	        if (null != m_thread && m_thread.isAlive())
	        {
	            m_thread.interrupt();
	        }
	        s_Logger.info("Power report thread has been interrupted to stop");
	        
	        // Five checks at 50 ms each give the thread about 250 ms to exit; after that m_thread
	        // is cleared whether or not the thread has stopped.
	        int nCounter = 0;
	        //wait the thread exit for maximum 250ms check.
	        while (null != m_thread && m_thread.isAlive() && nCounter++ < 5)
	        {
	            s_Logger.info("waiting for Power report thread exist ...");
	            Thread.sleep(50);
	            // sleep clears the interrupt flag when it throws, so the thread is interrupted
	            // again if the flag is no longer set.
	            if (!m_thread.isInterrupted())
	            {
	                s_Logger.info("Interrupt Power Report thread again");
	                m_thread.interrupt();
	            }
	        }
	        m_thread = null;
	        s_Logger.debug("Power report has been stopped");
        }
        catch (Exception e)
        {
            s_Logger.warn("stop Power report exception: " + e);
            
        }
        catch (Throwable e)
        {
            s_Logger.warn("stop Power report throwable: " + e);
            
        }
	    
	}
}
