package com.pelreria.paylink.device.jpos.uic;

import com.codeminders.hidapi.HIDDevice;

public class ReadMSRServer extends Thread {

    private boolean started;
    /**
     * Read timeout of one day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    private static int MAXTIME = 1000 * 60 * 60 * 24;
    private static int MAXBUF = 1024;
    private HIDDevice device;
    private DataNotifier notifier;

    public ReadMSRServer() {
        started = false;
    }

    public void startServer() {
        if (started) {
            return;
        }
        try {
            // The flag is set before start() so run() sees started as true on its first loop
            // check.
            started = true;
            start();
        } catch (IllegalThreadStateException ex) {
            throw ex;
        }
    }

    public void closeServer() {
        // Clearing the flag only stops the loop once the current readTimeout returns, which may
        // take up to MAXTIME.
        started = false;
        try {
            Thread.sleep(100);
            while (isAlive()) {
                join(10);
            }
        } catch (InterruptedException | NullPointerException ex) {
        }
    }

    public boolean isRunning() {
        // Non-short-circuit &, so isAlive() is evaluated even when started is false.
        return started & this.isAlive();
    }

    @Override
    public void run() {
        int retlen = 0;
        byte[] buf = new byte[MAXBUF];
        // The loop continues while a read returns zero or more bytes; a negative return ends the
        // thread.
        while ((retlen = device.readTimeout(buf, MAXTIME)) >= 0 && started) {
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Rechecked after the sleep so a close during the pause sends no callback.
            if (!started) break;
            if (notifier != null) {
                // The same buffer is reused on every pass, so a notifier must copy what it keeps.
                notifier.dataArrived(retlen, buf);
            }
        }
    }

    /**
     * @return the notifier
     */
    public DataNotifier getNotifier() {
        return notifier;
    }

    /**
     * @param notifier the notifier to set
     */
    public void setNotifier(DataNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * @return the started
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * @param started the started to set
     */
    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * @return the device
     */
    public HIDDevice getDevice() {
        return device;
    }

    /**
     * @param device the device to set
     */
    public void setDevice(HIDDevice device) {
        this.device = device;
    }

}
