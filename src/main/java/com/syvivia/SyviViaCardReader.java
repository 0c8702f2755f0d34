/*
 * Drives a card reader through a native library: doLoad stores the callback, SetupJNI builds the
 * library path, and LoadJNILib loads it and starts a polling worker thread through ConnectDevice.
 * Each loop the worker asks the native side whether new card data exists; if so it clears the
 * shared CardData, lets the native GetCardData fill it, and hands the joined track text or an
 * error to the callback. It also follows reader status in static fields. All native methods work
 * only after the library is loaded, and DisconnectDevice ends polling.
 */
package com.syvivia;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Logger;

public class SyviViaCardReader {

    /**
     * Read once at class load; only the exact, case-sensitive value "true" turns debug messages
     * on.
     */
    static public boolean DEBUG = "true".equals(System.getProperty("syvivia.msr.debug"));

    static final int DELAY = 1000;

    static final String strDLLVer = "1,0,0,1";


    private boolean initCalled = false;
    private Thread worker = null;

    /**
     * Stays null until LoadJNILib has loaded the library, so the getters that read it need a
     * successful doLoad first.
     */
    private MTMSRData CardData;

    /**
     * Static, so shared by all instances; -1 forces the next status read to count as a change, and
     * 1 is treated as connected.
     */
    private static long ulCRStatus;
    private static long ulCRStatTmp;
    private static Logger log;
    private static String message = "initializing";

    private static final String jniFileName = "MTMSRJ.DLL";

    /**
     * Set by SetupJNI; off Windows it is just the file name, which java.io.File resolves against
     * the current directory.
     */
    private static String jniFullPath = "";	// Actual path for jniFileName DLL
    private static String strToLog;

    private boolean bAppletStarted = false;
    private static final String strDelimiter = "|";
    /**
     * Never reset: during the first five worker loops the status is refreshed and ulCRStatus set
     * back to -1, so each of those loops sees a change unless GetCRStatus returns -1. A later
     * connection does not repeat these forced refreshes.
     */
    private static long nCnt = 0;
    /**
     * When true and the status is 1, the worker calls NotifyDeviceReady once and clears the flag.
     */
    private static boolean bNotify = false;

    private SyviViaCardReaderEvent ie;

    /**
     * Set by DisconnectDevice on the caller's thread and checked by the worker at each loop.
     */
    private boolean workerThreadStop = false;

    /**
     * Holder that InitCRData resets and the native GetCardData fills on each swipe.
     */
    class MTMSRData {
        public boolean bIsOpen; // device is open ?

        public String strCardData;
        public String strDUKPTSessionID;
        public String strDUKPTKSN;
        public String strFirstName;
        public String strLastName;
        public String strPAN;
        public String strYear;
        public String strMonth;
        public String strMPData;
        public String strTrack1Data;
        public String strTrack2Data;
        public String strTrack3Data;
        public String strTrack1MaskedData;
        public String strTrack2MaskedData;
        public String strTrack3MaskedData;
        public String strSerialNumber;
        public String strEncodeTypeStr;

        public long ulReaderID;
        public long ulMPrintLen;
        public long ulMPStatus;
        public long ulSequenceNumber;
        public long ulTrack1Len;
        public long ulTrack2Len;
        public long ulTrack3Len;
        public long ulTrack1Status;
        public long ulTrack2Status;
        public long ulTrack3Status;
        public long ulTrack1MaskedLen;
        public long ulTrack2MaskedLen;
        public long ulTrack3MaskedLen;
        public long ulEncodeType;
        /**
         * A value of 1 makes UpdateCRData report error -1 instead of data; InitCRData does not
         * reset this or the track status fields.
         */
        public long ulCardSwipeStatus;
    }

    /**
     * Returns strCardData as the native fill left it, or "" if the native call did not set it
     * after InitCRData.
     */
    public String GetCardData() {

        return CardData.strCardData;
    }

    public native long GetCRStatus();

    public native void GetCardData(MTMSRData cdata);

    public native long DataChangedEventNotify();

    public native String USBSwipe_Command(String strCmd, long ulType);

    public native void StartMSR();

    public native void StopMSR();

    public native String GetDLLVersion();


    /**
     *	To Initiate the SyviVia Event Listener
     *
     *	@param caller
     *		Event callback control
     *
     */
    public void doLoad(
            SyviViaCardReaderEvent caller) {

        // The callback must be stored before loading, since the worker started during loading
        // calls it.
        this.ie = caller;
        // Setup all needed parameters let JNI code can run
        this.SetupJNI();

        // Relies on jniFullPath from SetupJNI; if the file is missing nothing is loaded, no worker
        // starts and CardData stays null.
        this.LoadJNILib();
    }

    public void LoadJNILib() {
        if (DEBUG) {
            SwipeReaderDebug.debugMsg("LoadJNILib: START!");
        }

        File ReaderLibFile = new File(jniFullPath);

        if (ReaderLibFile.exists() == true) {
            // Load SyviVia specified JNI library
            AccessController.doPrivileged(
                    (java.security.PrivilegedAction) new java.security.PrivilegedAction() {
                        public Object run() {

                            if (DEBUG) {
                                SwipeReaderDebug.debugMsg("LoadJNILib: Prepare to Load DLL!");
                            }

                            System.load(jniFullPath);

                            if (DEBUG) {
                                SwipeReaderDebug.debugMsg("LoadJNILib: DLL LOADED!");
                            }

                            // Create data structure for retrieving obtained card data
                            CardData = null;
                            CardData = new MTMSRData();

                            // Makes the worker's first GetCRStatus result count as a change.
                            ulCRStatus = -1;

                            if (ConnectDevice() == true) {
                                if (DEBUG) {
                                    SwipeReaderDebug.debugMsg("LoadJNILib: Done DLL Load and Start!");
                                }
                            } else {
                                if (DEBUG) {
                                    SwipeReaderDebug.debugMsg(jniFullPath + "does not exist.");
                                }
                            }

                            return null;
                        }
                    }
            );
        }

        if (DEBUG) {
            SwipeReaderDebug.debugMsg("LoadJNILib: END!");
        }
    }

    public boolean DisconnectDevice() {

        // Sets a flag and interrupts the worker; it is not joined. worker is cleared, so a later
        // ConnectDevice starts a new thread.
        if (worker != null) {
            this.workerThreadStop = true;
            worker.interrupt();
            worker = null;
        }
        return true;
    }

    public boolean ConnectDevice() {
        File ReaderLibFile = new File(jniFullPath);

        if (DEBUG) {
            SwipeReaderDebug.debugMsg("ConnectDevice: START!");
        }

        // The worker is started only when the library file exists, and never alongside an already
        // assigned worker.
        if (ReaderLibFile.exists() == true) {
            // A new worker thread is created only when none is currently assigned.
            if (worker == null) {
                if (DEBUG) {
                    SwipeReaderDebug.debugMsg("start(): creating thread");
                }

                worker = new Thread() {
                    public void run() {

                        // Clears a stop flag left by an earlier DisconnectDevice so the new thread
                        // is not stopped at once.
                        workerThreadStop = false;

                        if (DEBUG) {
                            SwipeReaderDebug.debugMsg("Worker Thread: START!");
                        }

                        try {
                            // Thread.interrupted also clears the interrupt flag; an interrupt
                            // during sleep instead throws InterruptedException, caught below.
                            while (!Thread.interrupted() && workerThreadStop == false) {

                                // A nonzero result means new swipe data; the order clear, fill,
                                // report keeps fields the native call leaves unset from carrying
                                // the previous swipe's values.
                                if ((int) DataChangedEventNotify() != 0) {
                                    InitCRData();
                                    GetCardData(CardData);
                                    UpdateCRData();
                                }

                                Thread.sleep(200);

                                // Update Reader status
                                if (nCnt < 5) {
                                    UpdateCRStatus();
                                    nCnt++;
                                    ulCRStatus = -1;
                                }

                                // Polled every loop, roughly each 200 ms plus native call time;
                                // callbacks run on this worker thread.
                                ulCRStatTmp = GetCRStatus();

                                if (ulCRStatus != ulCRStatTmp) {
                                    ulCRStatus = ulCRStatTmp;

                                    UpdateCRStatus();

                                }

                                if (bNotify && ulCRStatus == 1) {
                                    NotifyDeviceReady();
                                    bNotify = false;
                                }
                            }

                        } catch (InterruptedException ex) {
                            if (DEBUG) {
                                SwipeReaderDebug.debugMsg("Worker Thread Got InterruptedException!");
                            }
                        }
                        if (DEBUG) {
                            SwipeReaderDebug.debugMsg("Worker Thread: END!");
                        }
                    }
                };
                worker.start();
            }
        }

        if (DEBUG) {
            SwipeReaderDebug.debugMsg("ConnectDevice: END!");
        }

        return true;
    }


    /**
     * Only Windows names get a directory prefix. On a 64-bit Windows host
     * the library is taken from sysWOW64, the directory that holds 32-bit libraries.
     */
    private void SetupJNI() {
        // Determine Windows system volume path and set value to jniFullPath

        String strWindowsDrv = System.getenv("WinDir");
        String strTempDllPath = "";
        String strOS = System.getProperty("os.name");

        // Any OS name containing "Windows" already passes, so isVista, isNT and isWindows7 matter
        // only for names without that word.
        if (isVista() || isNT() || isWindows7() || strOS.indexOf("Windows") != -1) {
            boolean Is64Bit = false;

            if (strOS.indexOf("Windows") != -1) {
                // On Windows, ProgramFiles(x86) marks a 64-bit OS regardless of the JVM's os.arch;
                // the else branch covers names matched only by the helper checks.
                Is64Bit = (System.getenv("ProgramFiles(x86)") != null);
            } else {
                Is64Bit = (System.getProperty("os.arch").indexOf("64") != -1);
            }

            if (Is64Bit) {
                strTempDllPath = strWindowsDrv + "\\sysWOW64\\";
            } else {
                strTempDllPath = strWindowsDrv + "\\system32\\";
            }
        }

        if (DEBUG) {
            SwipeReaderDebug.debugMsg("OS=" + System.getProperty("os.name"));
        }

        // For example, a 64-bit Windows host gives <WinDir>\sysWOW64\MTMSRJ.DLL, while a
        // non-Windows host gives the bare MTMSRJ.DLL.
        jniFullPath = strTempDllPath + this.jniFileName;

        if (DEBUG) {
            SwipeReaderDebug.debugMsg("DLLPATH=" + jniFullPath);
        }
    }


    private boolean isVista() {
        String osname = System.getProperty("os.name");
        return (osname.indexOf("Vista") >= 0);
    }

    private boolean isWindows7() {
        String osname = System.getProperty("os.name");
        return (osname.indexOf("Windows 7") >= 0);
    }

    private void NotifyDeviceReady() {
        String[] strStatus = new String[3];
        strStatus[0] = "READY";
    }

    private boolean isNT() {
        String osname = System.getProperty("os.name");

        // Matches these substrings anywhere in the OS name, so "Windows XP" and "Windows 2000"
        // count as NT-family hosts.
        return (osname.indexOf("NT") >= 0 || osname.indexOf("2000") >= 0
                || osname.indexOf("2003") >= 0 || osname.indexOf("XP") >= 0);
    }

    /**
     * Sends the command with type 1; SendCmdStr and SendStrCmd send type 0 and return the same
     * way. A null native result becomes the text "null" through StringBuffer.append.
     */
    public String SendCmdStrWithLength(String strCmd) {

        String[] strRtnData = new String[1];
        strRtnData[0] = "NO DATA";
        strRtnData[0] = USBSwipe_Command(strCmd, 1);

        // Compose return data
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < strRtnData.length; i++) {
            sb.append(strRtnData[i]);
        }

        return sb.toString();
    }

    public String SendCmdStr(String strCmd) {

        String[] strRtnData = new String[1];
        strRtnData[0] = "NO DATA";
        strRtnData[0] = USBSwipe_Command(strCmd, 0);

        // Compose return data
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < strRtnData.length; i++) {
            sb.append(strRtnData[i]);
        }

        return sb.toString();
    }

    /**
     * Gives the last decode status as a decimal string, which needs CardData to exist.
     */
    public String GetTrack1DecodeStatus() {
        return Long.toString(CardData.ulTrack1Status);
    }

    public String GetTrack2DecodeStatus() {

        return Long.toString(CardData.ulTrack2Status);
    }

    public String GetTrack3DecodeStatus() {

        return Long.toString(CardData.ulTrack3Status);
    }

    public String SendStrCmd(String strCmd) {

        String[] strRtnData = new String[1];
        strRtnData[0] = "NO DATA";
        strRtnData[0] = USBSwipe_Command(strCmd, 0);

        // Compose return data
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < strRtnData.length; i++) {
            sb.append(strRtnData[i]);
        }

        return sb.toString();
    }

    private void UpdateCRStatus() {

        String[] strStatus = new String[3];

        strStatus[0] = "Reader Disconnected.";

        if (ulCRStatus == 1) {
            strStatus[0] = "Reader Connected.";
        }
    }

    /**
     * Runs before each native fill so a swipe that leaves some fields unset reports them as empty
     * or zero.
     */
    private void InitCRData() {
        if (CardData == null) return;

        CardData.strCardData = "";
        CardData.strDUKPTSessionID = "";
        CardData.strDUKPTKSN = "";
        CardData.strFirstName = "";
        CardData.strLastName = "";
        CardData.strPAN = "";
        CardData.strYear = "";
        CardData.strMonth = "";
        CardData.strMPData = "";
        CardData.strTrack1Data = "";
        CardData.strTrack2Data = "";
        CardData.strTrack3Data = "";
        CardData.strTrack1MaskedData = "";
        CardData.strTrack2MaskedData = "";
        CardData.strTrack3MaskedData = "";
        CardData.strSerialNumber = "";
        CardData.strEncodeTypeStr = "";

        CardData.ulReaderID = 0;
        CardData.ulMPrintLen = 0;
        CardData.ulMPStatus = 0;
        CardData.ulSequenceNumber = 0;
        CardData.ulTrack1Len = 0;
        CardData.ulTrack2Len = 0;
        CardData.ulTrack3Len = 0;
        CardData.ulTrack1MaskedLen = 0;
        CardData.ulTrack2MaskedLen = 0;
        CardData.ulTrack3MaskedLen = 0;
        CardData.ulEncodeType = 0;
    }


    /**
     * Null tracks are skipped, and semicolons in track 3 become plus signs: track 2 ";123?" and
     * track 3 ";456?" give ";123?+456?". The result goes to the callback.
     */
    private void UpdateCRData() {

        if (CardData == null) return;

        String strData = "";
        String strScriptName = "";

        // A failed swipe reports -1 and skips the data callback entirely.
        if (CardData.ulCardSwipeStatus == 1) {
            ie.onDataError(-1);
            return;
        }

        if (CardData.strTrack1Data != null) {
            strData = strData + CardData.strTrack1Data;
        }

        if (CardData.strTrack2Data != null) {
            strData = strData + CardData.strTrack2Data;
        }

        if (CardData.strTrack3Data != null) {
            strData = strData + CardData.strTrack3Data.replace(';', '+');
        }

        ie.onDataReceived(strData);
    }

}
