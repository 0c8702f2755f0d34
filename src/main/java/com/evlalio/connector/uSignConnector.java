/*
 * Controls signature capture through a native library loaded when the class is first used.
 * startCapture sets the shared isBeginCapture flag and starts a thread for the native capture
 * start, which clears the flag if that fails. If the flag is still set after 100 ms, it starts a
 * second thread that repeatedly reads capture points and passes copies to the listener.
 * exitCapture clears the flag to end that loop and calls the native exit.
 */
package com.evlalio.connector;

import com.evlalio.service.uSignEventListener;

import jpos.util.tracing.Tracer;

public class uSignConnector {

    static {
        Tracer.getInstance().println("Load JNI connector library...");
        System.loadLibrary("com_evlalio_connector_uSignConnector");
    }

    public boolean open(String DeviceClass, String DeviceName, String SDK) {

        // The listener is reset on open, so registration must follow open.
        isBeginCapture = false;
        listener = null;

        return uSign_Openj(DeviceClass, DeviceName, SDK);
    }

    public String getVersion() {

        return uSign_GetVersionj();
    }

    public void close() {

        isBeginCapture = false;

        uSign_Closej();
    }

    public boolean startCapture() {

        isBeginCapture = true;
        threadStartCapture = new ThreadStartCapture();
        threadStartCapture.start();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // The reader thread is started only if ThreadStartCapture has not reported failure within
        // the 100 ms wait.
        if (isBeginCapture) {
            threadGetCaptureData = new ThreadGetCaptureData();
            threadGetCaptureData.start();
        }

        return isBeginCapture;
    }

    public boolean exitCapture() {

        isBeginCapture = false;
        boolean res = true;

        res = exitCapturej();

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only the start thread is interrupted; the data thread ends because the flag is now
        // false.
        threadStartCapture.interrupt();

        return res;
    }

    public void clearSignature() {

        clearSignaturej();
    }

    public void registeruSignEventListener(uSignEventListener l) {

        listener = l;
    }

    public void removeuSignEventListener() {

        listener = null;
    }

    private native boolean uSign_Openj(String DeviceClass, String DeviceName, String SDK);

    private native String uSign_GetVersionj();

    private native void uSign_Closej();

    private native byte startCapturej();

    private native byte getCaptureDataj(int[] buffer);

    private native boolean exitCapturej();

    private native boolean clearSignaturej();

    class ThreadStartCapture extends Thread {

        public void run() {

            byte res = -1;
            res = startCapturej();

            // Here success is 0, whereas MSRConnector's enable needs 1; any nonzero result stops
            // capture.
            if (res != 0) {

                isBeginCapture = false;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    class ThreadGetCaptureData extends Thread {

        public void run() {

            int[] buf = new int[256];
            int len = 0;

            // The loop has no sleep, so its pace depends entirely on how long getCaptureDataj
            // blocks.
            while (isBeginCapture) {

                len = 0;
                len = getCaptureDataj(buf);
                // Only positive lengths are delivered, each as a fresh array of exactly len
                // values: a result of 3 gives a 3-element copy of buf.
                if (len > 0 && listener != null) {

                    int[] data = new int[len];
                    for (int i = 0; i < len; i++) {

                        data[i] = buf[i];
                    }
                    listener.captureDataEntry(data, len);

                }
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is shared by the caller's thread and both capture threads, and it is the data
     * loop's only exit condition.
     */
    private boolean isBeginCapture;
    private uSignEventListener listener;
    private ThreadStartCapture threadStartCapture;
    private ThreadGetCaptureData threadGetCaptureData;
}
