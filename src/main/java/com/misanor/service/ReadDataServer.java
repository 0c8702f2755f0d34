/*
 * Runs one background read: startServer calls the connector and starts the thread, and run polls
 * connector.read until it returns a nonzero length or the server is stopped. The bytes then go to
 * the notifier, unless the server was stopped or a lone 0x15 byte came back. The volatile
 * isStarted flag is shared between the caller and the reader thread. closeServer clears the flag
 * and keeps interrupting the connector until the thread has ended.
 */
package com.misanor.service;

import com.misanor.connector.JNIConnector;

public class ReadDataServer extends Thread {

    private Notifier notifier;

    private JNIConnector connector;

    private volatile boolean isStarted = false;

    public void setConnector(JNIConnector cnn) {
        connector = cnn;
    }

    public void setNotifier(Notifier ntf) {
        notifier = ntf;
    }

    /**
     * A Thread can be started only once, so calling this again after closeServer reaches start()
     * and throws IllegalThreadStateException, which is passed on to the caller.
     */
    public void startServer() throws IllegalThreadStateException {
        if (isStarted) {
            return;
        }
        try {
            connector.interrupt(1);
            isStarted = true;
            start();
        } catch (IllegalThreadStateException ex) {
            throw ex;
        }
    }

    public void closeServer() {
        isStarted = false;
        try {
            sleep(100);
            while (isAlive()) {
                connector.interrupt(1);
                connector.interrupt(0);
                join(10);
            }

        } catch (InterruptedException ex) {
        } catch (NullPointerException e) {
        }
    }

    public boolean isRunning() {
        return isStarted & isAlive();
    }

    public void run() {
        int len = 0;
        byte[] data = new byte[MAXBUF];

        // A read of 0 means nothing arrived yet, so the loop sleeps 50 ms and retries. After the
        // first nonzero read, run ends, so each instance delivers at most one buffer.
        while ((len = connector.read(data, MAXTIME)) == 0 && isStarted) {
            try {
                sleep(50);
            } catch (Exception ex) {
            }
            if (!isStarted) {
                break;
            }
        }

        if ((-100 == len) || !isStarted) {
            // it has been stopped
            return;
        }

        if ((len == 1) && (data[0] == 0x0015)) {
            // a single NAK byte carries no card data
            return;
        }

        if (notifier != null) {
            notifier.dataArrived(len, data);
        }
    }

    private static int MAXTIME = 24 * 60 * 60 * 1000;
    private static int MAXBUF = 1024;

}
