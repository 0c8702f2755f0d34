// Stand-in for the external serial-port driver that ProcessUart uses (the base of serialPort_VR100 and
// serialPort_VR7000). It drives the port through gnu.io (nrjavaserial) at 8 data bits, 1 stop bit, no parity; a
// socat pty serves as the line to the terminal. A port not named /dev/ttyS* is made known with
// -Dgnu.io.rxtx.SerialPorts=PATH.
package com.pax.poslink;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class serialPort {

    private SerialPort port;
    private InputStream in;
    private OutputStream out;

    /** 0 once the port is open, -1 when it can't be had. */
    public int open(String portName, String baudRate) {
        try {
            port = (SerialPort) CommPortIdentifier.getPortIdentifier(portName).open("poslink", 2000);
            port.setSerialPortParams(Integer.parseInt(baudRate), SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
            in = port.getInputStream();
            out = port.getOutputStream();
            return 0;
        } catch (Exception e) {
            System.err.println("serialPort: cannot open " + portName + ": " + e);
            close();
            return -1;
        }
    }

    public void close() {
        if (port != null) {
            port.close();
            port = null;
        }
    }

    /** Drops what has arrived and not been read. */
    public void reset() {
        try {
            in.skip(in.available());
        } catch (IOException ignored) {
            // nothing to drop on a broken port
        }
    }

    /** The number of bytes written, -1 on a port error. */
    public int writeData(String data) {
        try {
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            out.write(bytes);
            out.flush();
            return bytes.length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Up to len bytes into buf: their number, 0 when none has arrived within 10 ms, -1 on a port error. */
    public int readData(byte[] buf, int len) {
        try {
            if (in.available() == 0) {
                Thread.sleep(10);
            }
            int n = Math.min(len, in.available());
            return n == 0 ? 0 : in.read(buf, 0, n);
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
