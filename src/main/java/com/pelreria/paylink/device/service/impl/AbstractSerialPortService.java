/*
 * Reads card data from a serial port through the gnu.io classes and hands each received chunk to a
 * subclass's populateData, which fills the BasicCardData given at construction. Callers first call
 * openDevice to resolve a port name to an identifier, then connect to open the port. Opening the
 * port registers this object as the port's event listener, obtains the streams and, through
 * initIOStream, calls the subclass's sendCommandToPort. serialEvent then reads on each
 * data-available notification, and close unregisters the listener and closes the port and its
 * streams. openDevice and connect report failure by returning false; the other methods only log
 * their exceptions.
 */
package com.pelreria.paylink.device.service.impl;

import com.pelreria.paylink.device.domain.BasicCardData;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSerialPortService implements SerialPortEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractSerialPortService.class);

    // Time interval for which the application would wait for port to be opened by the owner
    private static final int TIMEOUT = 2000;

    /**
     * Set by openDevice; connect dereferences it, so connect must follow a successful openDevice.
     */
    protected CommPortIdentifier commIdentified = null;
    protected SerialPort serialPort = null;
    protected BasicCardData cardData = null;
    protected InputStream input = null;
    protected OutputStream output = null;

    private String rawData = null;
    /**
     * Reused buffer: each read takes at most 64 bytes, so a longer message can arrive over several
     * serialEvent calls, each passed to populateData on its own.
     */
    private byte[] streamData = new byte[64];

    public AbstractSerialPortService(BasicCardData data) {
        cardData = data;
    }

    public boolean openDevice(String commPort) {
        boolean connected = true;
        try {
            commIdentified = CommPortIdentifier.getPortIdentifier(commPort);
        } catch (NoSuchPortException e) {
            LOG.debug("Problem in opening given port : "+commPort+" in this system.", e);
            connected = false;
        }
        return connected;
    }

    public boolean connect(String deviceName) {
        boolean connected = true;
        try {
            // deviceName is the owner name recorded for the port, not the port name resolved in
            // openDevice.
            serialPort = (SerialPort) commIdentified.open(deviceName, TIMEOUT);
            initListener();
            initIOStream();
        } catch (PortInUseException e) {
            LOG.debug("Given port : " + commIdentified.getName() + " is "
                    + "already used by other process in the system.", e);
            connected = false;
        }
        return connected;
    }

    /*
     * Once the port has been claimed, the port is monitored for data to read, the task is passed
     * to SerialPortEventListener
     */
    public void initListener() {
        try {
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);
        } catch (TooManyListenersException e) {
            LOG.debug("Problem in adding Listener" + serialPort.getName(), e);
        }
    }

    public void initIOStream() {
        try {
            input = serialPort.getInputStream();
            output = serialPort.getOutputStream();
            // Runs only after both streams are assigned, so the subclass can write to output; it
            // is skipped if getting a stream throws.
            sendCommandToPort();
        } catch (IOException e) {
            LOG.info("Problem in getting I/O Stream of the given PORT : "
                    + serialPort.getName(), e);
        }

    }

        /*
         * Reads the incoming data when the port reports that data is available
         */

    public void serialEvent(SerialPortEvent evt) {
        if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
            try {
                int count = input.read(streamData);
                // Math.max turns a -1 end-of-stream result into an empty string instead of an
                // exception; the bytes are decoded with the platform default charset, and trim
                // then strips surrounding whitespace such as CR and LF.
                rawData = new String(streamData, 0, Math.max(count, 0));
                populateData(cardData, rawData.trim());
            } catch (IOException e) {
                LOG.debug("Problem while reading data from the I/O stream.", e);
            }
        }
    }

    protected abstract void populateData(BasicCardData data, String rawText);

    /**
     * Requires a successful connect, since serialPort, input and output are all dereferenced; if
     * input.close throws, output is not closed.
     */
    public void close() {
        serialPort.removeEventListener();
        serialPort.close();
        try {
            input.close();
            output.close();
        } catch (IOException e) {
            LOG.debug("Problem in closing the I/O streams", e);
        }
    }

    protected abstract void sendCommandToPort();

}
