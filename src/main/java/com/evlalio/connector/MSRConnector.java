/*
 * Forwards card-reader calls from Java to a native library loaded when the class is first used,
 * with most public methods passing straight to a private native method. enableMSR and disableMSR
 * share the isEnabledMSR flag with two worker threads. enableMSR starts one thread that runs the
 * native enable and clears the flag on failure. If the flag survives a short wait, it starts a
 * second thread that polls for swipe results and reports them to the listener. open resets the
 * flag and the listener, so a listener must be registered after open.
 */
package com.evlalio.connector;

import com.evlalio.service.MSREventListener;

public class MSRConnector {

    static {
        // System.loadLibrary maps this name to a platform-specific file on java.library.path; if
        // it is absent, class initialization fails with UnsatisfiedLinkError and no method of this
        // class can run.
        System.loadLibrary("com_evlalio_connector_MSRConnector");
    }

    public boolean open(String DeviceClass, String DeviceName, String SDK) {

        // Any listener registered before open is dropped here.
        isEnabledMSR = false;
        listener = null;
        return MSR_Openj(DeviceClass, DeviceName, SDK);
    }

    public String getFirmwareVersion() {

        return MSR_GetVersionj();
    }

    public void close() {

        isEnabledMSR = false;
        MSR_Closej();
    }

    public boolean enableMSR() {

        // The flag is set before the worker starts because ThreadEnableMSR can only clear it,
        // never set it.
        isEnabledMSR = true;
		
        thread_EnableMSR = new ThreadEnableMSR();
        thread_EnableMSR.start();
		
        // This 100 ms wait is the only chance to see a failed native enable; if enableMSRj takes
        // longer, polling starts anyway and stops at its next loop check once the flag is cleared.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
		
        if (isEnabledMSR) {
            thread_GetSwipingData = new ThreadGetSwipingData();
            thread_GetSwipingData.start();
        }
		
        return isEnabledMSR;
    }

    public byte disableMSR() {

        // Clearing the flag first ends the poll loop in ThreadGetSwipingData after its current
        // native read and sleep.
        isEnabledMSR = false;
        byte res = -1;
        res = disableMSRj();

        // The 300 ms pause gives the poller time to leave its loop; the interrupt then only wakes
        // ThreadEnableMSR if it is still in its trailing sleep.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        thread_EnableMSR.interrupt();

        return res;
    }

    public int MSRDecodeData(int lGetSet, int dd) {

        return MSRDecodeDataj(lGetSet, dd);
    }

    public int getDataEncryption() {

        return getDataEncryptionj();
    }

    public int getAdditionalSecurityInfo(byte[] bAddInfo) {

        return getAdditionalSecurityInfoj(bAddInfo);
    }

    public int getCardAuthData(byte[] bAuthData) {

        return getCardAuthDataj(bAuthData);
    }

    public int DataEncryptionAlgorithm(int lGetSet, int encryptAlgorithm) {

        return DataEncryptionAlgorithmj(lGetSet, encryptAlgorithm);
    }

    public byte getSecurityLevel() {

        return getSecurityLevelj();
    }

    public byte getTrackData(int t_Type, byte[] TxData, byte[] TxEnData, int[] TrackLen) {

        return getTrackDataj(t_Type, TxData, TxEnData, TrackLen);
    }

    public String getCardType() {

        int[] length = new int[1];
        // The native call writes the meaningful length into length[0], and the string is cut to
        // it: a 10-character result with length[0] = 4 returns its first 4 characters, while a
        // length beyond the string throws StringIndexOutOfBoundsException.
        String res = getCardTypej(length);

        return res.substring(0, length[0]);
    }

    public int TransmitSentinels(int lGetSet, int value) {

        return TransmitSentinelsj(lGetSet, value);
    }

    public void registerMSREventListener(MSREventListener l) {

        // Only one listener is held, and a new registration replaces the previous one.
        listener = l;
    }

    public void removeMSREventListener() {

        listener = null;
    }

    private native boolean MSR_Openj(String DeviceClass, String DeviceName, String SDK);

    private native String MSR_GetVersionj();

    private native void MSR_Closej();

    private native byte enableMSRj();

    private native int getSwipingDataj(byte[] buf, int[] error_buf);

    private native byte disableMSRj();

    private native int MSRDecodeDataj(int lGetSet, int dd);

    private native int getDataEncryptionj();

    private native int getAdditionalSecurityInfoj(byte[] bAddInfo);

    private native int getCardAuthDataj(byte[] bAuthData);

    private native int DataEncryptionAlgorithmj(int lGetSet, int encryptAlgorithm);

    private native byte getSecurityLevelj();

    private native byte getTrackDataj(int t_Type, byte[] TxData,
            byte[] TxEnData, int[] TrackLen);

    private native String getCardTypej(int[] length);

    private native int TransmitSentinelsj(int lGetSet, int value);

    class ThreadEnableMSR extends Thread {

        public void run() {

            byte res = -1;
            // Only a result of exactly 1 counts as success; any other value clears the flag, so
            // enableMSR returns false and the poller is not started or soon stops.
            res = enableMSRj();
            if (res != 1) {

                isEnabledMSR = false;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    class ThreadGetSwipingData extends Thread {

        public void run() {

            // buf is filled on each read, but the listener receives only the length and the error
            // codes, not these bytes.
            byte[] buf = new byte[512];
            int[] error_buf = new int[4];
            int[] errorData = new int[4];
            int len = -1;

            // poll the reader until the MSR is disabled
            while (isEnabledMSR) {

                try {
                    len = -1;
                    len = getSwipingDataj(buf, error_buf);
                    // A length of 0 is still reported, and only negative lengths are skipped.
                    if (len >= 0 && listener != null) {

                        for (int i = 0; i < 4; i++) {

                            // The same errorData array is reused for every event, so a listener
                            // that keeps a reference sees its values overwritten by the next
                            // swipe.
                            errorData[i] = error_buf[i];
                        }
                        listener.dataArrived(len, errorData);
                    }
                    // The 100 ms sleep plus the time spent in getSwipingDataj sets the polling
                    // rate.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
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
     * Read and written by the caller's thread and by both worker threads; it is the only stop
     * signal for the poll loop.
     */
    private boolean isEnabledMSR;
    private MSREventListener listener;
    private ThreadEnableMSR thread_EnableMSR;
    private ThreadGetSwipingData thread_GetSwipingData;
}
