// Stand-in for the external Bluetooth driver that ProcessBt uses (ExternalClass.CLASSTYPE.BT). In place of a radio
// link to the terminal with the given MAC address it opens a TCP connection to the address in the system property
// bluetooth.tcp (host:port), where the terminal stand-in sim.PosLinkTerminal listens.
package com.pax.poslink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class bluetooth {

    private final String macAddr;
    private int connectTimeout;
    private int transTimeout;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    public bluetooth(Object context, Class<?> contextType, String macAddr) {
        this.macAddr = macAddr;
    }

    public void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    public void setTransTimeout(int ms) {
        transTimeout = ms;
    }

    public void connect() throws BluetoothException {
        String address = System.getProperty("bluetooth.tcp");
        if (address == null) {
            throw new BluetoothException("no link to " + macAddr + ": bluetooth.tcp (host:port) is not set");
        }
        int colon = address.lastIndexOf(':');
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), connectTimeout);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException | RuntimeException e) {
            throw new BluetoothException("connect to " + macAddr + " at " + address + " failed: " + e);
        }
    }

    public void disconnect() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // the link is gone either way
        }
    }

    /** Drops what has arrived and not been read. */
    public void reset() {
        try {
            in.skip(in.available());
        } catch (IOException ignored) {
            // nothing to drop on a broken link
        }
    }

    public void send(byte[] data) throws BluetoothException {
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new BluetoothException("send failed: " + e);
        }
    }

    /** Up to len bytes; none when nothing arrives within the transfer timeout. */
    public byte[] recv(int len) throws BluetoothException {
        try {
            socket.setSoTimeout(transTimeout);
            byte[] buf = new byte[len];
            int n = in.read(buf);
            if (n < 0) {
                throw new BluetoothException("link closed");
            }
            return Arrays.copyOf(buf, n);
        } catch (SocketTimeoutException e) {
            return new byte[0];
        } catch (IOException e) {
            throw new BluetoothException("recv failed: " + e);
        }
    }
}
