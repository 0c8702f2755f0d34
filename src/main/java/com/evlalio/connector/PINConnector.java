/*
 * Drives PIN entry on a native payment library loaded when the class is first used. getPIN stores
 * the key type and account in fields and starts ThreadProc, which calls the native PIN entry once.
 * After a pause, ThreadProc reports the result to the listener: on success it reads the PIN bytes
 * and calls PINEntried, on time-out, cancel or abort it calls PINStopped, and for other
 * non-negative results it calls PINError. cancelPIN clears the shared flag, asks the native side
 * to cancel and interrupts the worker.
 */
package com.evlalio.connector;

import com.evlalio.service.PINEventListener;

import jpos.util.tracing.Tracer;

public class PINConnector {

    static {
        // The trace line is written before loading, so a trace shows the attempt even when the
        // load fails.
        Tracer.getInstance().println("Load JNI connector library...");
        System.loadLibrary("com_evlalio_connector_PINConnector");
    }

    /**
     * These values are compared with the byte returned by PIN_GetPINj.
     */
    public static final byte PIN_SUCCESS = 1;
    public static final byte PIN_TIME_OUT = 103;
    public static final byte PIN_ACTION_CANCELED = 105;
    public static final byte PIN_ACTION_ABORTED = 106;

    public boolean open(String DeviceClass, String DeviceName, String SDK) {

        isPINEntry = false;
        listener = null;

        return Pay_Openj(DeviceClass, DeviceName, SDK);
    }

    public String getVersion() {

        return Pay_GetVersionj();
    }

    public void close() {

        isPINEntry = false;

        Pay_Closej();
    }

    public boolean getPIN(int keyType, String account) {

        // ThreadProc only clears this flag for an unrecognized result, so getPIN returns false
        // only if the native call ends with such a code within the 100 ms wait.
        isPINEntry = true;
        this.keyType = keyType;
        // account must be non-null, because ThreadProc calls account.length() and a null would
        // throw in the worker thread.
        this.account = account;

        thread_intr_read = new ThreadProc();
        thread_intr_read.start();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        return isPINEntry;
    }

    public boolean cancelPIN() {

        isPINEntry = false;

        boolean res = false;

        res = PIN_CancelPINj();

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The interrupt only cuts short one of ThreadProc's sleeps; the thread still goes on to
        // notify the listener.
        thread_intr_read.interrupt();

        return res;
    }

    public String PIN_TerminalID(boolean m_bType, String sTerminal, int length) {

        return PIN_TerminalIDj(m_bType, sTerminal, length);
    }

    public void registerPINEventListener(PINEventListener l) {

        listener = l;
    }

    public void removePINEventListener() {

        listener = null;
    }

    private native boolean Pay_Openj(String DeviceClass, String DeviceName, String SDK);

    private native String Pay_GetVersionj();

    private native void Pay_Closej();

    private native byte PIN_GetPINj(int keyType, String account, int accountLength);

    private native byte ReadPINNumberj(byte[] buf);

    private native boolean PIN_CancelPINj();

    private native String PIN_TerminalIDj(boolean m_bType, String sTerminal, int length);

    class ThreadProc extends Thread {

        public void run() {

            byte[] buf = new byte[256];
            byte res = -1;

            res = PIN_GetPINj(keyType, account, account.length());
            // anything other than success, time-out, cancel or abort ends the PIN entry
            if (res != PIN_SUCCESS && res != PIN_TIME_OUT && res != PIN_ACTION_CANCELED
                    && res != PIN_ACTION_ABORTED) {
                isPINEntry = false;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The result byte is signed, so negative results such as -1 reach no listener callback
            // at all.
            if (listener != null && res >= 0) {

                if (res == PIN_SUCCESS) {

                    // ReadPINNumberj fills buf and returns the count, and exactly that many bytes
                    // are copied: a result of 4 gives a 4-byte array. Being a byte, the count
                    // cannot exceed 127.
                    byte len = ReadPINNumberj(buf);
                    byte[] data = new byte[len];
                    for (int i = 0; i < len; i++) {
                        data[i] = buf[i];
                    }
                    listener.PINEntried(data);

                } else if (res == PIN_TIME_OUT || res == PIN_ACTION_CANCELED
						|| res == PIN_ACTION_ABORTED) {
					
					listener.PINStopped();

				} else {

                    listener.PINError();
                }
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isPINEntry;
    private PINEventListener listener;
    private ThreadProc thread_intr_read;
    /**
     * account and keyType carry getPIN's arguments to the worker thread, so a second getPIN call
     * before the worker reads them overwrites the first call's values.
     */
    private String account;
    private int keyType;
}
