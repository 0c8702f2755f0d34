package com.syvivia.jpos;

import java.util.LinkedList;

import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

//-----------------------------------------------------------------------------
/**
	A queue object used by SwipeReaderService to queue up data and error
	events. It is also responsible on controlling event firing.
	
	Service implementations fire events to this object using the methods 
	<code>processDataEvent</code> and <code>processErrorEvent</code>.
	
	In addition, this class also stores the status of Device Enabled,
	Data Event Enabled, Auto Disable, Freeze Events so that the service 
	implementations don't need to maintain them individually.
*/
public class DataEventQueue
{
//- Data members
	/// SwipeReaderService that owns this object.
	private BaseService service;
	
	/// Object that implements interface to fire events.
	private EventCallbacks eventCallbacks;
	
	/// Queue that contains data events.
	private LinkedList dataEvents;
	
	/// Queue that contains error events.
	private LinkedList errorEvents;
	
	/// Device enabled state flag
	private boolean deviceEnabled;
	
	/// Auto disable property
	private boolean autoDisable;
	
	/// Date event enabled property
	private boolean dataEventEnabled;
	
	/// Freeze events property
	private boolean freezeEvents;
	
	/// @c true if this object is open for business
	private boolean open;
	
	/// Thread that actually delivers event
	private EventDeliveryThread eventDeliveryThread;

//- Public methods
	// Constructors
	public DataEventQueue(BaseService service, 
                          EventCallbacks eventCallbacks)
	{
		this.service = service;
		this.eventCallbacks = eventCallbacks;
		dataEvents = new LinkedList();
		errorEvents = new LinkedList();
		open = true;
		deviceEnabled = false;
		autoDisable = false;
		dataEventEnabled = false;
		freezeEvents = false;
		eventDeliveryThread = new EventDeliveryThread();
		// The delivery thread runs for the life of this object and is a daemon, so it never keeps
		// the JVM alive by itself.
		eventDeliveryThread.start();
	}
	
	/**	Permenantly close this object. Once closed, processXXXEvent and
		getNextEvent must not be called.
	*/
	public synchronized void close()
	{
		// Order matters: clearing open ends the delivery loop, nulling the callbacks stops further
		// firing, and the interrupt below wakes a thread blocked in wait().
		open = false;
		eventCallbacks = null;
		clearInput();
		if (eventDeliveryThread != null)
			eventDeliveryThread.interrupt();
	}
	
	/**	Queue the DataEvent. The event is ignored if the data event queue is
		cleared (there is no way to check for this situation at the moment).
	*/
	public synchronized void processDataEvent(DataEvent dataEvent)
	{
		if (dataEvents != null)
			dataEvents.addLast(dataEvent);
		// Wakes the delivery thread, which may be waiting for an event to arrive.
		notifyAll();
	}
	
	/**	Queue the ErrorEvent. The event is ignored if the error event queue is
		cleared (there is no way to check for this situation at the moment).
	*/
	public synchronized void processErrorEvent(ErrorEvent errorEvent)
	{
		if (errorEvents != null)
			errorEvents.addLast(errorEvent);
		notifyAll();
	}
	
	/**	Remove all pending events from the queue.
	*/
	public synchronized void clearInput()
	{
		if (errorEvents != null)
			errorEvents.clear();
		if (dataEvents != null)
			dataEvents.clear();
		notifyAll();
	}
	
	/**	@return the number of pending data events
	*/
	public int getDataCount()
	{
		// Not synchronized, so the count may be momentarily stale while the delivery thread
		// removes events.
		if (dataEvents != null)
			return dataEvents.size();
		return 0;
	}
	
	/**	@return the number of pending error events
	*/
	public int getErrorCount()
	{
		if (errorEvents != null)
			return errorEvents.size();
		return 0;
	}
	
	/**	@return SwipeReaderService object that owns this object
	*/
	public BaseService getService()
	{
		return service;
	}
	
	/**	@return The state of Device Enabled flag
	*/
	public synchronized boolean getDeviceEnabled()
	{
		return deviceEnabled;
	}
	
	/**	Set the Device Enabled flag
	*/
	public synchronized void setDeviceEnabled(boolean deviceEnabled)
	{
		this.deviceEnabled = deviceEnabled;
		// Every flag setter notifies, because a change can make an already queued event
		// deliverable.
		notifyAll();
	}
	
	/**	@return The state of Auto Disable flag
	*/
	public synchronized boolean getAutoDisable()
	{
		return autoDisable;
	}
	
	/**	Set the Auto Disable flag
	*/
	public synchronized void setAutoDisable(boolean autoDisable)
	{
		this.autoDisable = autoDisable;
		notifyAll();
	}
	
	/**	@return The state of Date Event Enabled flag
	*/
	public synchronized boolean getDataEventEnabled()
	{
		return dataEventEnabled;
	}
	
	/**	Set the Date Event Enabled flag
	*/
	public synchronized void setDataEventEnabled(boolean dataEventEnabled)
	{
		this.dataEventEnabled = dataEventEnabled;
		notifyAll();
	}
	
	/**	@return The state of Freeze Events flag
	*/
	public synchronized boolean getFreezeEvents()
	{
		return freezeEvents;
	}
	
	/**	Set the Freeze Events Enabled flag
	*/
	public synchronized void setFreezeEvents(boolean freezeEvents)
	{
		this.freezeEvents = freezeEvents;
		notifyAll();
	}
	
	/**	@return The next pending event or, if no events are to be fired, returns
		<code>null</code> immeidately.
	*/
	public synchronized JposEvent getNextEvent()
	{
		// While any gate is closed, events stay queued rather than being dropped; they are
		// delivered once all gates open.
		if (!deviceEnabled || !dataEventEnabled || freezeEvents)
			return null;
		
		// Pending error events are always delivered before pending data events.
		if (errorEvents.size() > 0)
			return (JposEvent)errorEvents.removeFirst();
		if (dataEvents.size() > 0)
			return (JposEvent)dataEvents.removeFirst();
		return null;
	}
//- End of public methods

    private class EventDeliveryThread extends Thread
    {
        EventDeliveryThread()
        {
            super("DataEventQueue.EventDeliveryThread");
            setDaemon(true);
        }

        public void run()
        {
            try
            {
                processEvents();
            }
            catch (JposException je)
            {
            }
        }

        void processEvents()
            throws JposException
        {
            while (open)
            {
                JposEvent event = null;
                boolean autoDisable = false;
                // Only fetching and waiting happen under the lock; listeners are fired outside it
                // so they can call back into this queue without deadlock.
                synchronized (DataEventQueue.this)
                {
                    event = getNextEvent();
                    if (event == null)
                    {
                        try
                        {
                            // wait() releases the monitor; an interrupt from close() ends the
                            // thread.
                            DataEventQueue.this.wait();
                        }
                        catch (InterruptedException ie)
                        {
                            // Kill the thread
                            break;
                        }
                        // Loop back to re-check open and the gates after any notify.
                        continue;
                    }
                }

                // Auto Disable is read after the event is taken, so a change made before firing
                // still applies to this event.
                autoDisable = DataEventQueue.this.autoDisable;
                if (event instanceof ErrorEvent)
                {
                    if (eventCallbacks != null)
                        eventCallbacks.fireErrorEvent((ErrorEvent)event);
                }
                else if (event instanceof DataEvent)
                {
                    setDataEventEnabled(false);
                    if (eventCallbacks != null)
                        eventCallbacks.fireDataEvent((DataEvent)event);
                }
                else
                    autoDisable = false;

                // call setDeviceEnabled to accommodate sub-classes
                if (autoDisable)
                    service.setDeviceEnabled(false);
            }
        }
    }
}
