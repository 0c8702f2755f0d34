package com.syvivia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TooManyListenersException;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

/**
 * Interface to the SyviVia Mag Stripe Reader(MSR).
 * <P>
 * Note: The mag stripe reader attaches to the system using a serial port. The SerialPort class
 * is used for this purpose, and is configured using the property <code>SerialPort.name</code>.
 * Port names starting with COM0 or USB are handled through SyviViaCardReader instead of the
 * SerialPort class.
 * 
 */
public class PortPoweredSwipeReader implements
                                    SwipeReader,
                                    SerialPortEventListener,
                                    ConfigConstants,
									SyviViaCardReaderEvent {
    // Debugging output enabled by setting the system property syvivia.msr.debug = true.
    public static boolean DEBUG  = "true".equals(System.getProperty("syvivia.msr.debug"));

    // Data after the last '?' is truncated unless the system property
    // syvivia.msr.notruncate = true.
    public static boolean IGNORE_TRAILING_DATA = ! "true".equals(System.getProperty("syvivia.msr.notruncate"));
    
    /*
     * Set normalIO to true if the Java Comm serialport class should be used
     */
    public boolean useNormalIO = true;
    
    /**
     * Constructor.
     * @param configProperties a Properties object; the properties used by this SwipeReader are:
     *   SerialPort.name, SerialPort.timeout, SerialPort.baudRate, SerialPort.dataBits,
     *   SerialPort.stopBits, SerialPort.parity, SerialPort.flowControl, SerialPort.DTR and SerialPort.RTS.
     */
    public PortPoweredSwipeReader(Properties configProperties) {
        // The port name is read eagerly, so a missing SerialPort.name fails construction with
        // IllegalArgumentException rather than failing later in claim().
        this.configProperties = configProperties;
        this.serialPortName = getSerialPortName();
        // A missing or non-numeric SerialPort.timeout also fails here; the stored value is not
        // used by claim(), which takes its own timeout argument.
        this.serialPortTimeout = getOpenTimeout();
    }
    
    /**
     * Get the SwipeReaderUser for this SwipeReader.
     * @return the SwipeReaderUser for this SwipeReader.
     */
    public SwipeReaderUser getSwipeReaderUser() {
        return swipeReaderUser;
    }
    
    /**
     * Set the SwipeReaderUser for this SwipeReader.
     * @param swipeReaderUser the SwipeReaderUser for this SwipeReader.
     */
    public void setSwipeReaderUser(SwipeReaderUser swipeReaderUser) {
        this.swipeReaderUser = swipeReaderUser;
    }
    
    /**
     * Initialize the PortPoweredSwipeReader.
     * @throws IOException if no serial port with the configured name exists.
     */
    public void initialize() throws IOException {
        if (DEBUG)
            SwipeReaderDebug.debugMsg("+ %%%% SwipeReader.initialize()");

        // Cleared first so a repeated initialize() cannot keep a port found by an earlier call.
        portId = null;

		if ( DEBUG )
			SwipeReaderDebug.debugMsg(": %%%% SwipeReader.initialize() Start Enumerate" );

        // The loop stops at the first serial port whose name matches exactly (case-sensitive);
        // later ports with the same name are never examined.
        for (Enumeration portList = CommPortIdentifier.getPortIdentifiers();
                portId == null && portList.hasMoreElements(); ) {
                    
            portId = (CommPortIdentifier) portList.nextElement();
            if ( DEBUG && portId != null)
            	SwipeReaderDebug.debugMsg("%%%% SwipeReader Portname:");
            if ( DEBUG && portId != null)
            	SwipeReaderDebug.debugMsg(portId.getName());

            // Non-serial ports are rejected even when the name matches, so portId stays null and
            // the search continues.
            if ((portId.getPortType() != CommPortIdentifier.PORT_SERIAL) ||
                    !portId.getName().equals(serialPortName)) {
                portId = null;
            }
        }
 
		if ( DEBUG )
			SwipeReaderDebug.debugMsg(": %%%% SwipeReader.initialize() End Enumerate" );
       
        if (portId == null) {
            String message = Config.getString("SerialPort.error.noPortWithName", serialPortName);
            throw new IOException(message);
        }
        
        // Each successful initialize() registers another shutdown hook; release() must therefore
        // tolerate being called more than once, which it does by nulling each resource it frees.
        Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    if (DEBUG)
                        SwipeReaderDebug.debugMsg("@@@@ Performing SwipeReader shutdown processing...");
                    release();
                }
        });

        if (DEBUG)
            SwipeReaderDebug.debugMsg("- %%%% SwipeReader.initialize()");
    }
    
    /**
     * Get the name of the serial port from the configuration for this SwipeReader.
     * @return The name of the system serial port to which the MagStripeReader is attached.
     * @throws IllegalArgumentException if the SerialPort.name property value is missing from
     * the configuration.
     */
    public String getSerialPortName() throws IllegalArgumentException {
        // Only a missing property is rejected; an empty string is returned as a port name and will
        // simply fail to match in initialize().
        String portName = configProperties.getProperty("SerialPort.name");
        if (portName != null)
            return portName;
        String message = Config.getString("SerialPort.error.badConfigValue", "SerialPort.name", portName);
        throw new IllegalArgumentException(message);
    }
    
    /**
     * Get the port-open timeout from the configuration for this SwipeReader.
     * @return The port open timeout.
     * @throws IllegalArgumentException if the SerialPort.timeout property is missing from
     * the configuration or is not a number.
     */
    public int getOpenTimeout() throws IllegalArgumentException {
        String timeoutSpec = configProperties.getProperty("SerialPort.timeout");
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a missing property lands in
            // the same catch as a malformed one.
            return Integer.parseInt(timeoutSpec);
        }
        catch(NumberFormatException e) {
            String message = Config.getString("SerialPort.error.badConfigValue", "SerialPort.timeout", timeoutSpec);
            throw new IllegalArgumentException(message);
        }
    }
    
    /**
     * Get the serial port baud rate.
     * @return the serial port baud rate from the properties, not defaulted.
     * @throws IllegalArgumentException if the SerialPort.baudRate property value is missing from
     * the configuration or is not a number.
     */
    public int getBaudRate() throws IllegalArgumentException {
        String baudRate = configProperties.getProperty("SerialPort.baudRate");
        try {
            // No range check: zero or negative rates pass here and are left to setSerialPortParams
            // to reject.
            return Integer.parseInt(baudRate);
        }
        catch(NumberFormatException e) {
            String message = Config.getString("SerialPort.error.badConfigValue", "SerialPort.baudRate", baudRate);
            throw new IllegalArgumentException(message);
        }
    }
    
    /**
     * Get the serial port data bits.
     * @return the serial port data bits from the properties, not defaulted.
     * @throws IllegalArgumentException if the SerialPort.dataBits property value is missing from
     * the configuration or is not valid.
     */
    public int getDataBits() throws IllegalArgumentException {
        String dataBits = configProperties.getProperty("SerialPort.dataBits");
        // Matching is exact and case-sensitive: "8" is accepted but " 8" or "eight" is rejected.
        if ("5".equals(dataBits))
            return SerialPort.DATABITS_5;
        if ("6".equals(dataBits))
            return SerialPort.DATABITS_6;
        if ("7".equals(dataBits))
            return SerialPort.DATABITS_7;
        if ("8".equals(dataBits))
            return SerialPort.DATABITS_8;
        String message = Config.getString("SerialPort.error.badConfigValue", "SerialPort.dataBits", dataBits);
        throw new IllegalArgumentException(message);
    }
    
    /**
     * Get the serial port stop bits.
     * @return the serial port stop bits from the properties, not defaulted.
     * @throws IllegalArgumentException if the SerialPort.stopBits property value is missing from
     * the configuration or is not valid.
     */
    public int getStopBits() throws IllegalArgumentException {
        String stopBits = configProperties.getProperty("SerialPort.stopBits");
        // Stop bits accept only the strings "1", "1.5" and "2".
        if ("1".equals(stopBits))
            return SerialPort.STOPBITS_1;
        else if ("1.5".equals(stopBits))
            return SerialPort.STOPBITS_1_5;
        else if ("2".equals(stopBits))
            return SerialPort.STOPBITS_2;
        String message = Config.getString("SerialPort.error.badConfigValue", "SerialPort.stopBits", stopBits);
        throw new IllegalArgumentException(message);
    }
    
    /**
     * Get the serial port parity.
     * @return the serial port parity from the properties, not defaulted.
     * @throws IllegalArgumentException if the SerialPort.parity property value is missing from
     * the configuration or is not valid.
     */
    public int getParity() throws IllegalArgumentException {
        String parity = configProperties.getProperty("SerialPort.parity");
        // Parity names are case-sensitive: "None" is accepted, "none" is not.
        if ("None".equals(parity))
            return SerialPort.PARITY_NONE;
        else if ("Even".equals(parity))
            return SerialPort.PARITY_EVEN;
        else if ("Odd".equals(parity))
            return SerialPort.PARITY_ODD;
        else if ("Mark".equals(parity))
            return SerialPort.PARITY_MARK;
        else if ("Space".equals(parity))
            return SerialPort.PARITY_SPACE;
        String message = Config.getString("SerialPort.error.badConfigValue", "SerialPort.parity", parity);
        throw new IllegalArgumentException(message);
    }
    
    /**
     * Get the serial port flow control.
     * @return the serial port flow control from the properties, not defaulted.
     * @throws IllegalArgumentException if the SerialPort.flowControl property value is missing from
     * the configuration or is not valid.
     */
    public int getFlowControl() throws IllegalArgumentException {
        String flowControl = configProperties.getProperty("SerialPort.flowControl");
        // Only one flow-control mode can be configured; combined modes such as RTS/CTS in and out
        // together cannot be expressed.
        if ("None".equals(flowControl))
            return SerialPort.FLOWCONTROL_NONE;
        if ("RTSCTS_IN".equals(flowControl))
            return SerialPort.FLOWCONTROL_RTSCTS_IN;
        if ("RTSCTS_OUT".equals(flowControl))
            return SerialPort.FLOWCONTROL_RTSCTS_OUT;
        if ("XONXOFF_IN".equals(flowControl))
            return SerialPort.FLOWCONTROL_XONXOFF_IN;
        if ("XONXOFF_OUT".equals(flowControl))
            return SerialPort.FLOWCONTROL_XONXOFF_OUT;
        String message = Config.getString("SerialPort.error.badConfigValue", "SerialPort.flowControl", flowControl);
        throw new IllegalArgumentException(message);
        
    }
    
    /**
     * Open the SwipeReader.
     * This does not claim the SerialPort; it disables the reader and resets the data buffer.
     */
    public void open() {
        if (DEBUG)
            SwipeReaderDebug.debugMsg("%%%% SwipeReader.open()");
        // Assigns the field directly instead of calling setEnabled(false), so the port
        // notification and the watcher are not touched.
        enabled = false;
        dataBuffer = null;
        fillIndex = 0;
    }
    
    /**
     * We are done with the SwipeReader.
     * Disables the reader and resets the data buffer.
     */
    public void close() {
    	if (DEBUG)
    		SwipeReaderDebug.debugMsg("%%%% SwipeReader.close()");
        // Unlike open(), this goes through setEnabled so data-available notification and any
        // watcher are switched off too.
        setEnabled(false);
        dataBuffer = null;
        fillIndex = 0;
    }
    
    /**
     * (re)claim the SwipeReader for use.
     * This claims the SerialPort, so that processing can begin.
     * @throws IOException
     */
    public void claim(int timeout) throws IOException {
    	try {
    		// Both exception paths rethrow unchanged; the wrapper only adds a stack trace when
    		// debugging.
    		claim_0(timeout);
    	}
    	catch (RuntimeException exc) {
    		if (DEBUG)
    			exc.printStackTrace();
    		throw exc;
    	}
    	catch (IOException exc) {
    		if (DEBUG)
    			exc.printStackTrace();
    		throw exc;
    	}
    }

    public void claim_0(int timeout) throws IOException {
		if ( DEBUG )
			SwipeReaderDebug.debugMsg("%%%% SwipeReader.claim()");

		syviviaReader = null;

		// Once set to false, useNormalIO stays false for this instance even if a later claim uses
		// a different port, since it is never reset to true.
		if ( this.serialPortName.toUpperCase().startsWith("COM0") || this.serialPortName.toUpperCase().startsWith("USB"))
			useNormalIO = false;
		// normalIO records the mode of the current claim for setEnabled's "not open" check, while
		// useNormalIO is the public switch.
		this.normalIO = useNormalIO;
		if ( DEBUG )
			SwipeReaderDebug.debugMsg("NormalIO=" + useNormalIO);
		
		try {
			if (useNormalIO) {
				// portId is only set by initialize(); claiming in normal-IO mode before a
				// successful initialize() throws NullPointerException here.
				this.serialPort = (SerialPort) portId.open("PortPoweredSwipeReader", timeout);
			}
			else {
				this.serialPort = null;
		        syviviaReader = new SyviViaCardReader();
		        // In SyviViaCardReader mode data arrives through onDataReceived callbacks rather
		        // than an input stream, so serialPort and inputStream stay null.
		        syviviaReader.doLoad(this);		        
			}
		}
		catch (PortInUseException e) {
			String message = Config.getString("SerialPort.error.cannotOpen", serialPortName, e.getMessage());
			throw new IOException(message);
		}

		try {
			// The parameters are read and validated even in SyviViaCardReader mode, so a bad config
			// value fails the claim in both modes.
			int baudRate = getBaudRate();
			int stopBits = getStopBits();
			int dataBits = getDataBits();
			int parity = getParity();
			if (this.serialPort != null)
			{
				this.serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
				// getFlowControl is called only when a serial port exists; its
				// IllegalArgumentException is mapped by the catch below like the others.
				this.serialPort.setFlowControlMode(getFlowControl());
				this.serialPort.setDTR("On".equals(configProperties.getProperty(SERIAL_PORT_DTR)));
				this.serialPort.setRTS("On".equals(configProperties.getProperty(SERIAL_PORT_RTS)));
			}
		}
		catch (UnsupportedCommOperationException e) {
			String message = Config.getString("SerialPort.error.setParameters", e.getMessage());
			if (this.serialPort != null)
				this.serialPort.close();
			this.serialPort = null;
			throw new IOException(message);
		}
		catch (IllegalArgumentException e) {
			// Configuration errors are reported as IOException, so callers of claim see one
			// exception type for setup failures.
			String message = Config.getString("SerialPort.error.setParameters", e.getMessage());
			if (this.serialPort != null)
				this.serialPort.close();
			this.serialPort = null;
			throw new IOException(message);
		}

		try {
			if (useNormalIO)
				this.inputStream = this.serialPort.getInputStream();
			else
				this.inputStream = null;
			// Bytes already waiting on the port are discarded so leftover data is not taken as the
			// start of a swipe.
			if (this.inputStream != null)
				flushInputStream(this.inputStream);
		}
		catch (IOException e) {
			String message = Config.getString("SerialPort.error.getInputStream", e.getMessage());
			throw new IOException(message);
		}
		
		if (useNormalIO)
		{
			try {
				// In normal-IO mode serialPort is non-null here, so the event-listener branch is
				// the one taken and no watcher thread is started.
				if (this.serialPort != null)
					this.serialPort.addEventListener(this);
				else {
					serialPortWatcher = new SerialPortWatcher(this.serialPort, this.inputStream, this);
					serialPortWatcher.start();
				}
				if (this.serialPortWatcher != null)
					this.serialPortWatcher.setEventsEnabled(this.enabled);
				
				// Notification is turned on regardless of enabled; serialEvent drops data while
				// the reader is disabled.
				if (this.serialPort != null)
					this.serialPort.notifyOnDataAvailable(true);
			}
			catch (TooManyListenersException e) {
				String message = Config.getString("SerialPort.error.addListener", e.getMessage());
				throw new IOException(message);
			}
		}
	}
    
    /**
     * Release the SwipeReader.
     * Release usage of the device(s) and make them available to other applications.
     */
    public void release() {
        if (DEBUG)
            SwipeReaderDebug.debugMsg("%%%% SwipeReader.release()");
        
		// Disconnecting the card reader does not clear syviviaReader; claim_0 resets it to null on
		// the next claim.
		if (syviviaReader != null)
            syviviaReader.DisconnectDevice();

        // cancel() only sets a flag; the watcher thread may finish its current poll or sleep of up
        // to 500 ms before exiting.
        if (this.serialPortWatcher != null) {
           this. serialPortWatcher.cancel();
           this.serialPortWatcher = null;
        }
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
                this.inputStream = null;
            }
            catch (IOException e) {}
        }

        if (this.serialPort != null) {
            // The listener is removed before the port is closed so no further serialEvent calls
            // arrive on a closed stream.
            this.serialPort.notifyOnDataAvailable(false);
            this.serialPort.removeEventListener();
            this.serialPort.close();
            this.serialPort = null;
        }
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public void setEnabled(boolean enabled) {
        if (DEBUG)
            SwipeReaderDebug.debugMsg("%%%% SwipeReader.setEnabled(): " + enabled);

        // Enabling is refused only in normal-IO mode when neither port nor stream exists;
        // disabling is always allowed.
        if (enabled && normalIO && this.serialPort == null && this.inputStream == null)
            throw new IllegalStateException("not open");
                
        this.enabled = enabled;
        
        // Any pending partial swipe is discarded on every enable or disable, so a toggle mid-swipe
        // loses that data.
        if (this.inputStream != null) {
            flushInputStream(this.inputStream);
            dataBuffer = null;
            fillIndex = 0;
        }

        if (this.serialPort != null)
            this.serialPort.notifyOnDataAvailable(enabled);

        if (this.serialPortWatcher != null)
            this.serialPortWatcher.setEventsEnabled(enabled);
    }
    
    /**
     * Process data being sent from the swipe reader.
     * The data is read from the given InputStream and collected in the data buffer.
     * Forwards all identified swipe data to the SwipeReaderUser of this
     * SwipeReader. If a read failure, overflow or malformed swipe is encountered,
     * the dataReadError method of the SwipeReaderUser is called.
     */
    public void processData(InputStream inputStream) {

        // Works on local copies and writes fillIndex back explicitly, so partial data from one
        // call carries into the next.
        byte[] dataBuffer = getDataBuffer();
        int fillIndex = this.fillIndex;
        // startIndex marks where this call's bytes begin; 0 means the buffer was empty before this
        // call.
        int startIndex = fillIndex;

        try {
            boolean overflow = false;
            for (int numBytes = 0; 
                    (numBytes = inputStream.available()) > 0; ) {
                if (DEBUG)
                    SwipeReaderDebug.debugMsg("%%%% bytes available = " + numBytes);

                // Example: with 200 bytes held and 80 more available, 80 > 256 - 200, so the
                // buffer restarts at 0 and the read is reported as an overflow.
                if (numBytes > BUFFER_SIZE - fillIndex) {
                    overflow = true;
                    fillIndex = 0;
                }
                // read may return fewer bytes than requested; the loop asks available() again
                // until it reports 0.
                fillIndex += inputStream.read(dataBuffer, fillIndex, BUFFER_SIZE - fillIndex);
            }
            this.fillIndex = fillIndex;

            if (DEBUG) {
                SwipeReaderDebug.debugMsg("%%%% data read =\n" + new String(dataBuffer, 0, fillIndex));
            }

            // if overflow, decide what to do.
            if (overflow) {
                if (this.swipeReaderUser != null)
                    this.swipeReaderUser.dataReadError(SwipeReaderData.DATA_NOT_TERMINATED);
                
                // Reset the buffer.
                this.dataBuffer = null;
                // Overflow ends processing here; no partial data is kept.
                this.fillIndex = 0;
                return;
            }
            
            if (DEBUG) {
                SwipeReaderDebug.debugMsg("%%%% serialEvent rawData:");
                for (int i = 0; i < fillIndex; i++) {
                    byte b = dataBuffer[i];
                    SwipeReaderDebug.debugMsg(Integer.toString(b >> 4 & 0xf, 16) +
                            Integer.toString(b & 0xf, 16) +
                            " ");
                    if (i % 16 == 15)
                        SwipeReaderDebug.debugMsg();
                }
                SwipeReaderDebug.debugMsg();
                SwipeReaderDebug.debugMsg("Data String = \n" + new String(
                        dataBuffer, 0, fillIndex));
            }

            // If first character is a '%', and we already have data, fire an incomplete
            // swipe event and discard the incomplete prior stuff.
            if (startIndex > 0 && dataBuffer[startIndex] == '%') {
                if (this.swipeReaderUser != null)
                    this.swipeReaderUser.dataReadError(SwipeReaderData.DATA_INCOMPLETE);
                int iFrom = 0, iTo = 0;
                for (iFrom = startIndex; iFrom < fillIndex; iFrom++) {
                    dataBuffer[iTo++] = dataBuffer[iFrom];
                }
                // fillIndex is the length of the newline delimited string,
                // not the index (starting from zero) of the last char.
                fillIndex -= startIndex;
                this.fillIndex = fillIndex;
            }

			// Some readers send a trailing question mark, some do not.  Some
			// may send a carriage return after the question mark, some do not.
			// There may also be some trailing junk sent by card readers. Truncate
			// anything after the last question mark received.
            if (dataBuffer[fillIndex - 1] == '\r') {
				if (DEBUG) {
					SwipeReaderDebug.debugMsg("Checking data '" + new String(dataBuffer, 0, fillIndex-1) + "'");
					SwipeReaderDebug.debugMsg("length = " + fillIndex);
					SwipeReaderDebug.debugMsg("last char = " + (char) dataBuffer[fillIndex-2]);
				}
				if (IGNORE_TRAILING_DATA) {
					int iChar;
					// Scans back from the byte before the final '\r' for the last '?'; if none is
					// found the data is left unchanged.
					for (iChar = fillIndex-2; iChar >= 0; iChar--) {
						if (dataBuffer[iChar] == '?') {
							// Example: "...?XY\r" has length iChar+4, so it is cut to "...?\r"
							// with fillIndex iChar+2; an already clean "...?\r" is left alone.
							if (dataBuffer[iChar+1] != '\r' || fillIndex != iChar+2) {
								if (DEBUG)
									SwipeReaderDebug.debugMsg("Truncating data after last '?' at position " + iChar);
								dataBuffer[iChar+1] = '\r';
								fillIndex = iChar+2;
								this.fillIndex = fillIndex;
							}
							break;
						}
					}
				}
            }

            // If buffer is carriage-return terminated and the second-to-last
            // element is a question mark, fire a data event.
            if (dataBuffer[fillIndex - 1] == '\r') {
                // A lone "\r" gives index -1 here and is reported through the out-of-bounds
                // handler as unterminated.
                if (dataBuffer[fillIndex - 2] == '?') {
                    if (DEBUG)
                        SwipeReaderDebug.debugMsg("Format ok - processing swipe data");
                    processSwipeData();
                }
                else {
                    // Without a user the bad data is kept in the buffer and combined with the next
                    // read.
                    if (this.swipeReaderUser != null) {
                        if (DEBUG)
                            SwipeReaderDebug.debugMsg("Firing illegal-format event");
                        this.swipeReaderUser.dataReadError(SwipeReaderData.DATA_ILLEGAL_FORMAT);
                    
                        // Reset the buffer.
                        this.dataBuffer = null;
                        this.fillIndex = 0;
                    }
                }
            }
        }
        catch (IOException e) {
            if (DEBUG)
                SwipeReaderDebug.debugMsg(Config.getString(
                        "SerialPort.error.dataReadError", e.getMessage()));
            if (this.swipeReaderUser != null)
                this.swipeReaderUser.dataReadError(SwipeReaderData.DATA_READ_FAILURE);

            // Reset the buffer.
            this.dataBuffer = null;
            this.fillIndex = 0;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Must have had more bytes than anticipated.
			if ( this.swipeReaderUser != null )
				this.swipeReaderUser.dataReadError(SwipeReaderData.DATA_NOT_TERMINATED);

            // Reset the buffer.
            this.dataBuffer = null;
            this.fillIndex = 0;
         }
    }

	public void onDataReceived(String Data) {
		if ( !this.enabled )
			return;

		if (DEBUG)
			SwipeReaderDebug.debugMsg("onDataReceived:" + Data);

		byte[] dataBytes;
		// A '\r' is appended so callback data ends the way the serial stream does and passes the
		// terminator checks in processData.
		dataBytes = (Data + "\r").getBytes();
		ByteArrayInputStream stream;
		stream = new ByteArrayInputStream(dataBytes);
		// Exceptions from processing callback data are swallowed so they never reach the
		// card-reader library.
		try { this.processData(stream); }
		catch (Exception e) {}
	}

	/**
	 * Errors from the card reader are logged only; the SwipeReaderUser is not told.
	 */
	public void onDataError(int Error ) {
		if ( !this.enabled )
			return;

		if (DEBUG)
			SwipeReaderDebug.debugMsg("onDataError");
		
	}

    
    public void flushInputStream(InputStream inputStream) {
        try {
            // available() is only an estimate, so bytes arriving during the skip may remain.
            if (inputStream != null && inputStream.available() > 0)
                inputStream.skip(inputStream.available());
        }
        catch (IOException e) {
        }
    }

    /**
     * Implements SerialPortEventListener interface for getting serial port events.
     */
    public void serialEvent(SerialPortEvent event) {
    
        if (DEBUG)
            SwipeReaderDebug.debugMsg("%%%% SwipeReader.serialEvent(): dataAvailable = " +
                    (event == null || event.getEventType() == SerialPortEvent.DATA_AVAILABLE));

        // Currently, this is the only serial event of interest.
        if (event == null || event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
            if (!enabled)
                return;
            processData(this.inputStream);
        }
    }
    
    private byte[] getDataBuffer() {
        if (dataBuffer == null) {
            // Double-checked creation under the instance lock, since processData and
            // processSwipeData may run on different threads.
            synchronized (this) {
                if (dataBuffer == null) {
                    dataBuffer = new byte[BUFFER_SIZE];
                    fillIndex = 0;
                }
            }
        }
        return dataBuffer;
    }
    
    /**
     * Hands the used buffer back, zeroed, only if no new buffer was created meanwhile; otherwise
     * it is dropped.
     */
    private void releaseDataBuffer(byte[] buffer) {
        if (dataBuffer == null) {
            synchronized (this) {
                if (dataBuffer == null) {
                    Arrays.fill(buffer, (byte) 0);
                    dataBuffer = buffer;
                    fillIndex = 0;
                }
            }
        }
    }
    
    /**
     * Validate and process swipe data that has been assembled from successive reads.
     * Called when the card reader sends a '?' followed by a carriage return.
     */
    private void processSwipeData() {
        byte[] swipeBuffer = null;
        int dataLength = 0;
        
        if (DEBUG)
            SwipeReaderDebug.debugMsg(" + processSwipeData");
            
        try {
            synchronized (this) {
                // The buffer is taken over and the fields reset under the lock so further incoming
                // bytes start a new buffer.
                swipeBuffer = this.dataBuffer;
                dataLength = this.fillIndex;
                dataBuffer = null;
                fillIndex = 0;
            }
            
            // Check the data format.
            boolean format_ok = isDataValid(swipeBuffer, dataLength);

            if (format_ok) {
                if (this.swipeReaderUser != null) {
                    // The trailing '\r' is excluded from the length given to the user; the array
                    // itself still holds it.
                    if (dataLength > 1 && swipeBuffer[dataLength-1] == '\r')
                        dataLength--;
                    // The user receives the shared buffer array itself; releaseDataBuffer below
                    // zeroes it and may reuse it, so users must copy the data before dataAvailable
                    // returns.
                    SwipeReaderData swipeData = new SwipeReaderData(swipeBuffer, dataLength);
                    this.swipeReaderUser.dataAvailable(swipeData);
                }
            }
            else {
                if (this.swipeReaderUser != null) {
                    this.swipeReaderUser.dataReadError(SwipeReaderData.DATA_ILLEGAL_FORMAT);
                }
            }

            releaseDataBuffer(swipeBuffer);
        }
        catch (Exception e) {
            // Unlike the other paths this calls the user without a null check.
            this.swipeReaderUser.dataReadError(SwipeReaderData.DATA_ILLEGAL_FORMAT);
        }
        
        if (DEBUG)
            SwipeReaderDebug.debugMsg(" - processSwipeData");
    }
    
    /**
     * Determines if the swipe data sent from the mag stripe reader is in valid format.
     * Each character is mapped to a column of MagStripeFormat.STATE_TRANSITIONS,
     * which gives the next state; state 8 is the error state.
     * @param swipeBuffer the buffer containing the newline-terminated swipe data.
     * @param length the length of the newline-terminated swipe data in the buffer.
     * @returns true iff the format is valid; else returns false.
     */
    private boolean isDataValid(byte[] swipeBuffer, int length) {
        // Columns: 1 '%', 2 '?', 3 ';', 4 '!' '#' '+', 5 '\r', 6 any other byte; column 0 is never
        // used here.
        int state = 0;
        int[][] transitions = MagStripeFormat.STATE_TRANSITIONS;
        
        for (int i = 0; i < length; i++) {
            switch (swipeBuffer[i]) {
            case '\r':
                state = transitions[state][5];
                break;
            case '!':
            case '#':
            case '+':
                state = transitions[state][4];
                break;
            case '%':
                state = transitions[state][1];
                break;
            case ';':
                state = transitions[state][3];
                break;
            case '?':
                state = transitions[state][2];
                break;
            default:
                state = transitions[state][6];
            }

            // Fail on an invalid state.
            if (state == 8) {
                if (DEBUG)
                    SwipeReaderDebug.debugMsg(
                            "Format error at position " + i + " data=" + swipeBuffer[i]);
                return false;
            }
        }
        
        // Only the error state makes the data invalid; the state reached at the end is not
        // checked.
        return true;
    }
    
    /**
     * Every swipe, including its terminator, must fit within 256 bytes or it is reported as not
     * terminated.
     */
    private static final int BUFFER_SIZE = 256;
    
    private String serialPortName;
    private int serialPortTimeout;
    private CommPortIdentifier portId = null;
    private SerialPort serialPort = null;
    private boolean normalIO = false;
    private InputStream inputStream = null;
    private boolean enabled = false;
    private Properties configProperties;
    private int fillIndex = 0;
    private byte[] dataBuffer = null;
    private SwipeReaderUser swipeReaderUser;
    private SerialPortWatcher serialPortWatcher;
    private SyviViaCardReader syviviaReader;
}
