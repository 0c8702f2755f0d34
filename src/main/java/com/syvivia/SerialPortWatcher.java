/*
 * Runs as a polling thread that watches an input stream and, whenever bytes are available, hands a
 * data-available event to its listener's serialEvent method. While events are disabled, it reads
 * and discards the waiting bytes instead of delivering them. When nothing is waiting, it sleeps
 * 500 ms before polling again. The loop ends once cancel is called, the sleep is interrupted, or
 * available() throws.
 */
package com.syvivia;

import java.io.IOException;
import java.io.InputStream;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

/**
 * Tracks status of a serial port and delivers events to responsible listeners.
 * Listens for events on behalf of listeners and delivers them to the listener
 * whenever the input stream used by listeners has bytes available for reading.
 *
 */
public class SerialPortWatcher extends Thread {
    
	public static boolean DEBUG = "true".equals(System.getProperty("syvivia.msr.debug"));
    private SerialPort serialPort;
    private InputStream inputStream;
    private SerialPortEventListener listener;
    /**
     * Set only by cancel, and checked once per loop pass, so the watcher stops after the current
     * pass finishes.
     */
    private boolean cancelled;
    private boolean eventsEnabled;
    
    // Constructor.
    public SerialPortWatcher(SerialPort port, InputStream input, SerialPortEventListener listener) {
           this.serialPort = port;
           this.inputStream = input;
           this.listener = listener;
           
           if (DEBUG)
               SwipeReaderDebug.debugMsg("@@@@@ watcher initialized: inputStream is a " +
                                    input.getClass().getName());
    }
    
    public boolean isCancelled() {
            return this.cancelled;
    }
    
    public void cancel() {
            this.cancelled = true;
    }
    
    public void run() {
            for (int inputAvailable; !cancelled; ) {
                   inputAvailable = inputAvailable();
                   if (inputAvailable > 0) {
                           if (DEBUG)
                                   SwipeReaderDebug.debugMsg(
                                    "### SerialPortWatcher:  bytes-available = " + inputAvailable);
                           if (eventsEnabled) {
								// When no port was given, the listener receives a null event,
								// which PortPoweredSwipeReader.serialEvent treats as data
								// available.
								SerialPortEvent event = serialPort == null ? null :
													new SerialPortEvent(serialPort, SerialPortEvent.DATA_AVAILABLE, false, true);
                                   listener.serialEvent(event);
                           }
                           else {
                                   if (DEBUG)
                                            SwipeReaderDebug.debugMsg(
                                                    "### SerialPortWatcher: events not enabled.");
                                   // Discards bytes that arrive while events are disabled, so they
                                   // are not delivered later once events are turned on.
                                   drainInput();
                           }
                   }
                   else {
                           try {
								Thread.sleep(500);
                           }
                           catch (InterruptedException e) {
                                   // Stops the loop by setting cancelled instead of propagating
                                   // the interruption.
                                   cancel();
                           }
                   }
            }
            if (DEBUG)
                   SwipeReaderDebug.debugMsg("### SerialPortWatcher cancelled");            
    }

    public boolean getEventsEnabled() {
            return this.eventsEnabled;
    }
    
    public void setEventsEnabled(boolean eventsEnabled) {
            this.eventsEnabled = eventsEnabled;
    }
    
    int inputAvailable() {
            try {
                   return this.inputStream.available();
            }
            catch (IOException e) {
                   // A failing stream cancels the watcher and reports zero bytes, so run exits on
                   // its next check.
                   cancel();
                   return 0;
            }
    }
    
    void drainInput() {
            try {
                   // Reads only as many bytes as were available at the start; bytes that arrive
                   // during the drain are left for the next poll.
                   for (int inputAvailable = this.inputStream.available(),
                            i = 0;
                            i < inputAvailable; i++) {
                           this.inputStream.read();
                   }
            }
            catch (IOException e) { }
    }
}
