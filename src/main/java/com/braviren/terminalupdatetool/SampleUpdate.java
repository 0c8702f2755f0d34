package com.braviren.terminalupdatetool;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposException;
import jpos.LineDisplay;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;

/**
 * JPOS sample code that performs a staged Line-Display firmware, parameter and
 * configuration download.
 */
public class SampleUpdate implements DirectIOListener{

    //Handle stage functions
    private String slotNum = null;

    /**
     * Blocks the calling thread until the DirectIO 162 callback sets slotNum, polling every 500 ms
     * for at most about 5 seconds. On timeout slotNum stays null and the result starts with
     * "null", which DPType.valueOf will reject.
     */
    private String GetSlot(String selectedConType){
        //Determine what slot the KB is in

        //Test if keys are injected
        executeDirectIO(162, 0, "KEYSTATUS");

        int count = 0;
        // slotNum is never reset here, so a value left from an earlier call ends the wait at once.
        while (slotNum == null) {
            if(count < 10)
            {
                count++;
            }
            else
            {
                break;
            }
            
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Logger.getLogger(SampleUpdate.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Any connection type not containing "HID" is treated as CDC, including the default empty
        // string.
        if(selectedConType.contains("HID"))
        {
            selectedConType = "HID";
        }
        else
        {
            selectedConType = "CDC";
        }
        // The result must match a DPType constant exactly, for example "Slot4" + "HID" gives
        // "Slot4HID".
        return (slotNum + selectedConType);
    }

    /**
     * Each constant is a slot prefix, as built in the 162 callback, joined to a connection suffix
     * from GetSlot.
     */
    private enum DPType {
        Slot4CDC, Slot5CDC, NoSlotCDC, Slot4HID, Slot5HID, NoSlotHID, Slot0HID, Slot0CDC, Slot1CDC, Slot1HID;
    }

    /**
     * The status lines go to the console.
     */
    public static void main(String[] args) {

        // Working directory resolves under the user's home, for example ~/.TerminalUpdate/UIA on
        // Unix; the stage 2 and 3 files are read from below it.
        SampleUpdate sampleUpdate = new SampleUpdate(System.getProperty("user.home") + File.separator + ".TerminalUpdate" + File.separator + "UIA");
        sampleUpdate.statusListener = (status, finished) -> System.out.println(status);

        // The listener is registered only after the device opens, so events raised during open are
        // not seen.
        if (!sampleUpdate.grabDevice()) {
            return;
        }

        // Setup the Line Display DirectIO listener
        sampleUpdate.setupDirectIOListener();

        sampleUpdate.getJposVersion();

        // Start the device update
        sampleUpdate.handleStages(_startingStage, null);
    }

    /**
     * STAGE4 has no case in handleStages and falls to the default branch, which releases the
     * device and reports completion.
     */
    public enum StageState {
        STAGE1, STAGE2, STAGE3, STAGE4;
    }
    //The Starting Stage Of APT Updates
    public static StageState _startingStage = StageState.STAGE1;    //Set To STAGE1 TO BEGIN FRESH UPDATE
    public StatusListener statusListener;
    public String selectedConType = "";

    public enum EventHandler {
        EVENT13, EVENT106, EVENT145, EVENT149, EVENT162;
    }

    // Line Display Object & Setup
    public static LineDisplay lineDisplay = new LineDisplay();
    public static Boolean _enhancedLog = true;     //LOG UPDATE EVENTS TO THE CONSOLE
    // Information retrieved from APT Health Stats
    public String _devicesFirmwareVersion = "0";        //CURRENT DEVICE FIRMWARE VERSION
    /**
     * -1 means no percentage has been reported yet, so the first progress value, even 0, is always
     * printed.
     */
    public Integer _percentageDone = -1;                //PERCENTAGE COMPLETED FOR THE CURRENT UPDATE
    public Integer _keyDataInt = -1;
    private String workingDir;
    
    public static String _requiredFirmwareVersion = "13.1.4.3018";

    // Stage One Specific Variables
    public String _ogzFileName = "UGEN031314.OGZ";      //BASE FIRMWARE TO DOWNLOAD

    // Stage Two Specific Variables
    public static String _customConfigFileName = "P5_1222_01.TGZ";
    public String _device = "iSC250";                   //DEVICE NAME TO OPEN
    /**
     * -1 means the presence check is still pending; the stage 2 and 3 wait loops spin while it is
     * negative.
     */
    public Integer _filePresent = -1;                    //USED TO DETERMINE IF A CERTAIN FILE IS PRESENT (0=DOES NOT EXIST,1=DOES EXIST)

    // Stage Three Specific Variables
    public String _customConfigFile = "VERS_4_007.XML";

    // Stage FOUR Specific Variables
    public Integer _rkiAttemptCounter = 0;
    public String _rkiFileName = "AT403970211.RKI";          //RKI FILE TO DOWNLOAD
    public static Boolean _searchForKSI = true;
    public String[] _keysInjected = null;
    /**
     * A key counts as injected when its KSN text contains any of these as a substring.
     */
    public static String[] _ksnToLookFor = {"FFFF123456", "FFFF987654"};      //Key Serial Numbers to look for to verify if your key was injected

    //--------------------------------------------CONNECTION FUNCTIONS----------------------------------------------------
    public SampleUpdate(String workingDir) {
        this.workingDir = workingDir;
    }

    // Open the line display device
    public boolean deviceOpen() {
        if (_enhancedLog) {
            System.out.println("Open");
        }
        try {
            lineDisplay.open(_device);
            return true;
        } catch (Exception e) {
            if (e instanceof JposException) {
                // JPOS error 106 is treated as a successful open, so a second open of an already
                // open device does not fail grabDevice.
                if (((JposException) e).getErrorCode() == 106) {
                    return true;
                }
            }
            if (_enhancedLog) {
                System.out.println("Line Display :: Open :: CATCH");
            }
            e.printStackTrace();
            return false;
        }
    }

    // Claim the line display device
    public boolean deviceClaim() {
        if (_enhancedLog) {
            System.out.println("Claim");
        }
        try {
            // The claim waits up to 5000 ms for exclusive access before failing.
            lineDisplay.claim(5000);
            return true;
        } catch (Exception e) {
            if (_enhancedLog) {
                System.out.println("Line Display :: Claim :: CATCH");
            }
            e.printStackTrace();
            return false;
        }
    }

    // Enable the line display device
    public boolean deviceEnable() {
        if (_enhancedLog) {
            System.out.println("Open");
        }
        try {
            lineDisplay.setDeviceEnabled(true);
            return true;
        } catch (Exception e) {
            if (_enhancedLog) {
                System.out.println("Line Display :: Enable :: CATCH");
            }
            e.printStackTrace();
            return false;
        }
    }

    // Disable the line display device
    public boolean deviceDisable() {
        try {
            lineDisplay.setDeviceEnabled(false);
            return true;
        } catch (Exception e) {
            System.out.println("Line Display :: Disable :: CATCH");
            e.printStackTrace();
            return false;
        }
    }

    // Release the line display device
    public boolean deviceRelease() {
        try {
            lineDisplay.release();
            return true;
        } catch (Exception e) {
            System.out.println("Line Display :: Release :: CATCH");
            e.printStackTrace();
            return false;
        }
    }

    // Close the line display device
    public boolean deviceClose() {
        if (_enhancedLog) {
            System.out.println("Close");
        }
        try {
            lineDisplay.close();
            return true;
        } catch (Exception e) {
            if (_enhancedLog) {
                System.out.println("Line Display :: Close :: CATCH");
            }
            e.printStackTrace();
            return false;
        }
    }

    // Grab Device
    public boolean grabDevice() {
        if (!deviceOpen()) {
            System.out.println("FAILED TO OPEN DEVICE (grabDevice)");
            statusListener.updateStatus("FAILED TO OPEN DEVICE (grabDevice)", false);
            return false;
        }
        if (!deviceClaim()) {
            System.out.println("FAILED TO CLAIM DEVICE (grabDevice)");
            statusListener.updateStatus("FAILED TO CLAIM DEVICE (grabDevice)", false);
            return false;
        }
        if (!deviceEnable()) {
            System.out.println("FAILED TO ENABLE DEVICE (grabDevice)");
            statusListener.updateStatus("FAILED TO ENABLE DEVICE (grabDevice)", false);
            return false;
        }
        return true;
    }
    //--------------------------------------------UPDATE FUNCTIONS--------------------------------------------------------

    //LOOK UP THE CURRENT DEVICE FIRMWARE VERSION
    public Boolean firmwareVersionCheck() {
        //LOOK UP APP_VERS FOR THE CURRENT FIRMWARE VERSION
        executeDirectIO(13, 0, "");   //LOOK AT HEALTHSTATS AFTER RUNNING THIS
        Integer timeout = 0;
        // Relies on the 13 event setting the version from the listener thread; it is polled
        // roughly once a second for about 10 to 11 seconds.
        while (_devicesFirmwareVersion.equals("0")) {
            //WAIT FOR APP_VERS TO BE RETURNED IN HEALTHSTATS LOOK UP
            sleepThread(1000);
            if (timeout >= 10) {        //10 SECOND MAX WHICH SHOULD BE MORE THAN ENOUGH TIME
                System.out.println("Timeout For UIA Version :: ERROR");
                statusListener.updateStatus("Timeout For UIA Version :: ERROR", false);
                return false;
            }
            timeout++;
        }
        return true;
    }
    //-----------------------------------------EVENT HANDLER FUNCTIONS----------------------------------------------------

    // DELAY SYSTEM RESTART FROM UPDATE
    public void deviceRestartDelay(StageState state, Integer time) {
        new Thread(() -> {
        if (_enhancedLog) {
            System.out.println("Starting Reboot Countdown");
        }
        for (int x = 0; x < time; x++) {
            sleepThread(10000);
            System.out.println("Device Update Will Continue In " + (((time * 10) - (x * 10))) + " Seconds");
            statusListener.updateStatus("Device Update Will Continue In " + (((time * 10) - (x * 10))) + " Seconds", false);
        }

        // Runs on its own thread, so the DirectIO event thread stays free to deliver events
        // while the delay and the next stage run.
        handleStages(state, null);
        }).start();
    }

    // Line Display DirectIO Event handler
    public void handleEvents(EventHandler event, String data) {
        if (_enhancedLog) {
            System.out.println("Event " + event);
        }

        // Process the data based on which event was set
        switch (event) {
            //--------------------------------------------EVENT 13------------------------------------------
            // DirectIO Event 13 returns Health Statistics
            case EVENT13:
                int index;
                // Health stats are newline separated key=value lines; the last line containing
                // APP_VERS wins.
                String[] healthStats = data.split("\n");

                index = -1;

                for (int x = 0; x < healthStats.length; x++) {
                    // Look for the version
                    if (healthStats[x].contains("APP_VERS")) {
                        index = x;
                    }
                }

                // Process the index if it looks good
                if (index != -1) {
                    String[] uiaVersionFinal = healthStats[index].split("=");

                    // Takes the text after the first '='; a line with no '=' throws
                    // ArrayIndexOutOfBoundsException.
                    _devicesFirmwareVersion = uiaVersionFinal[1];
                }
                break;
            //--------------------------------------------EVENT 106------------------------------------------
            //! EVENT 106 :: Reset the device. Disabled from SO to unload driver
            case EVENT106:
                // Teardown order is disable, release, close, the reverse of grabDevice.
                deviceDisable();
                deviceRelease();
                deviceClose();
                break;
            //--------------------------------------------EVENT 145------------------------------------------
            //! EVENT 145 ::	A file was saved to the device
            case EVENT145:
                // The order of checks matters: UPDATEFRM.TGZ must be tested before the general
                // ".TGZ" match, and "OGZ" before it too.
                if (data.contains("UPDATEFRM.TGZ")) {
                    handleStages(StageState.STAGE1, null);
                } else if (data.contains("OGZ")) {
                    System.out.println("Stage 1 of 3 :: Firmware Update Complete! Please Wait...");
                    statusListener.updateStatus("Stage 1 of 3 :: Firmware Update Complete! Please Wait...", false);
                    // Command 106 restarts the device; the delay below gives it time to reboot
                    // before the next stage reopens it.
                    executeDirectIO(106, 0, "");
                    System.out.println("Device is Restarting, Please Wait...");
                    statusListener.updateStatus("Device is Restarting, Please Wait...", false);
                    // Start stage 2 after an allotted time to give the unit reboot time
                    deviceRestartDelay(StageState.STAGE2, 12);
                } else if (data.contains(".TGZ")) {
                    System.out.println("Stage 2 of 3 :: Parameter Update Complete! Please Wait...");
                    statusListener.updateStatus("Stage 2 of 3 :: Parameter Update Complete! Please Wait...", false);
                    executeDirectIO(106, 0, "");
                    System.out.println("Device is Restarting, Please Wait...");
                    statusListener.updateStatus("Device is Restarting, Please Wait...", false);
                    // Start stage 3 after an allotted time to give the unit reboot time
                    deviceRestartDelay(StageState.STAGE3, 12);

                } else if (data.contains("EMVCONTACT")) {
                    System.out.println("Stage 3 of 3 :: Key Update Complete! Please Wait...");
                    statusListener.updateStatus("Stage 3 of 3 :: Key Update Complete! Please Wait...", false);
                    executeDirectIO(106, 0, "");
                    System.out.println("Device is Restarting, Please Wait...");
                    statusListener.updateStatus("Device is Restarting, Please Wait...", false);
                    // STAGE4 reaches the default branch of handleStages, which finishes the
                    // process.
                    deviceRestartDelay(StageState.STAGE4, 12);
                }

                break;
            //--------------------------------------------EVENT 149------------------------------------------
            //! EVENT 149 ::	Result of a file presence check
            case EVENT149:
                {
                    if (_enhancedLog) {
                        System.out.println("handleEvents :: EVENT149 Unhandled");
                    }
                }
                break;
            //--------------------------------------------EVENT 162-----------------------------------------
            //! EVENT 162 ::	Returned from GetVariable()
            case EVENT162:
                {
                    //Does nothing
                    if (_enhancedLog) {
                        System.out.println("handleEvents :: EVENT162 Unhandled");
                    }
                }
                break;
            default:
                {
                    if (_enhancedLog) {
                        System.out.println("handleEvents :: Missing Enumeration!");
                    }
                }
                break;
        }
    }
    //------------------------------------------UPDATE HANDLER FUNCTIONS-----------------------------------------------------

    // Handle stage 1 of update which is downloading the firmware
    public void handleStage1(StageState stage) {
        System.out.println("Working dir is: " + workingDir);
        System.out.println("Handle stage 1");
        if (!isDeviceEnabled()) {
            if (!grabDevice()) {
                return;
            }
        }

        // Display a prompt saying stage one is downloading
        executeDirectIO(161, 0, "DYNATEXT1=Stage 1 Download In Progress...");
        statusListener.updateStatus("Stage 1 Download In Progress...", false);
        // Display the download progress bar
        executeDirectIO(146, 0, "GENTEXT1.K3Z");

        // Set the firmware version to 0 before looking it up again
        _devicesFirmwareVersion = "0";

        // Perform a direct io to get the health stats to retrieve information about the APT
        if (firmwareVersionCheck()) {
            System.out.println(stage + " :: Firmware Version = " + _devicesFirmwareVersion);
            statusListener.updateStatus(stage + " :: Firmware Version = " + _devicesFirmwareVersion, false);
        } else {
            return;
        }
        // Perform a direct io to start the download of the ogz file
        executeDirectIO(145, 0, _ogzFileName);

    }

    /**
     * Skips to stage 3 when the config file is already present; otherwise downloads the TGZ that
     * matches the key slot and connection type.
     */
    public void handleStage2(StageState stage) {
        System.out.println("Handle stage 2");

        // Make sure that the device is enabled before performing anything
        if (!isDeviceEnabled()) {
            if (!grabDevice()) {
                return;
            }
        }

        // Set the dynamic text to a prompt saying the download is in progress
        executeDirectIO(161, 0, "DYNATEXT1=Stage 2 Download In Progress...");
        statusListener.updateStatus("Stage 2 Download In Progress...", false);
        // Display the download progress bar
        executeDirectIO(146, 0, "GENTEXT1.K3Z");

        // Set file present to -1 before checking again
        _filePresent = -1;

        // Perform a direct io to check for the presence of the custom config file (VERS_4_007.XML)
        executeDirectIO(149, 0, _customConfigFile);
        Integer timeout3 = 0;
        // On timeout the stage returns without a status update, so the process stalls silently.
        while (_filePresent < 0) {
            //WAIT FOR THE XML TO BE CHECKED
            sleepThread(1000);
            if (timeout3 >= 10) {        //10 SECOND MAX WHICH SHOULD BE MORE THAN ENOUGH TIME
                System.out.println(stage + " :: ERROR :: Timeout For Custom Config Look Up");
                return;
            }
            timeout3++;
        }

        // Determine whether the file is present, and download the TGZ
        if (_filePresent == 0) {

            // If the file is not present download the .tgz file
            String value = GetSlot(selectedConType);
            // A value that is no constant name, such as one with an unexpected slot digit or the
            // "null" of a key status that never came, has no file: the stage ends as on a timeout.
            DPType dPType;
            try {
                dPType = DPType.valueOf(value);
            } catch (IllegalArgumentException e) {
                System.out.println(stage + " :: ERROR :: No Stage 2 File For " + value);
                return;
            }
            switch (dPType) {
                case Slot0CDC:
                case NoSlotCDC:
                    executeDirectIO(145, 1, workingDir + File.separator + "Stage2" + File.separator + "NoSlotCDC" + File.separator + "NOENCDC.TGZ");
                    break;
                case Slot4HID:
                    executeDirectIO(145, 1, workingDir + File.separator + "Stage2" + File.separator + "Slot4HID" + File.separator + "SLOT4HID.TGZ");
                    break;
                case Slot5HID:
                    executeDirectIO(145, 1, workingDir + File.separator + "Stage2" + File.separator + "Slot5HID" + File.separator + "SLOT5HID.TGZ");
                    break;
                case Slot0HID:
                case NoSlotHID:
                    executeDirectIO(145, 1, workingDir + File.separator + "Stage2" + File.separator + "NoSlotHID" + File.separator + "NOENHID.TGZ");
                    break;
                case Slot1HID:
                    executeDirectIO(145, 1, workingDir + File.separator + "Stage2" + File.separator + "Slot1HID" + File.separator + "SLOT1HID.TGZ");
                    break;
                case Slot1CDC:
                    executeDirectIO(145, 1, workingDir + File.separator + "Stage2" + File.separator + "Slot1CDC" + File.separator + "SLOT1CDC.TGZ");
                    break;
                case Slot4CDC:
                    executeDirectIO(145, 1, workingDir + File.separator + "Stage2" + File.separator + "Slot4CDC" + File.separator + "SLOT4CDC.TGZ");
                    break;
                case Slot5CDC:
                    executeDirectIO(145, 1, workingDir + File.separator + "Stage2" + File.separator + "Slot5CDC" + File.separator + "SLOT5CDC.TGZ");
                    break;
            }
        } else if (_filePresent == 1) {
            // If the file was already present skip to stage three automatically
            handleStages(StageState.STAGE3, null);
        }
    }

    /**
     * Downloads EMVCONTACT.XML when the config file is absent; its save event then moves on to
     * STAGE4.
     */
    public void handleStage3(StageState stage) {
        // Make sure that the device is enabled before performing anything
        if (!isDeviceEnabled()) {
            if (!grabDevice()) {
                return;
            }
        }

        statusListener.updateStatus("Stage 3 Download In Progress...", false);

        // Set file present to -1 before checking again
        _filePresent = -1;

        // Perform a direct io to check for the presence of the custom config file (VERS_4_007.XML)
        executeDirectIO(149, 0, _customConfigFile);
        Integer timeout3 = 0;
        while (_filePresent < 0) {
            //WAIT FOR THE XML TO BE CHECKED
            sleepThread(1000);
            if (timeout3 >= 10) {        //10 SECOND MAX WHICH SHOULD BE MORE THAN ENOUGH TIME
                System.out.println(stage + " :: ERROR :: Timeout For Custom Config Look Up");
                return;
            }
            timeout3++;
        }

        // Determine whether the file is present, and download the XML
        if (_filePresent == 0) {
            // If the file is not present, download the .xml file 
            executeDirectIO(145, 1, workingDir + File.separator + "Stage3" + File.separator + "EMVCONTACT.XML");
        } else if (_filePresent == 1) {
        }
    }

  
    
    
    /**
     * Finishes the update when any injected key matches an expected KSN, otherwise requests the
     * RKI download.
     */
    public void downloadOnKSI() {

        Boolean keyFound = false;

        //Check the injected keys for any of the expected KSNs
        if (_keysInjected != null) {
            for (String key : _keysInjected) {
                System.out.println("KSN Data = " + key);
                //Look for matching KSI data
                for (String ksn : _ksnToLookFor) {
                    if (key.contains(ksn)) {
                        keyFound = true;
                    }

                }
            }
        }
        //If KSI matches continue to home screen
        if (keyFound) {
            executeDirectIO(161, 0, "PROMPTLINE1=Update Complete!");
            executeDirectIO(161, 0, "PROMPTLINE2= ");
            // Display the base screen
            executeDirectIO(146, 0, "GENTEXT.K3Z");
            deviceClose();
            System.out.println("Update Complete!");
        } else {
            //Download RKI file
            executeDirectIO(145, 1, "Files/" + _rkiFileName);
        }
    }

    public void downlaodOnKeyNum() {
        //If number of keys in the device match the required number then cancel RKI download. If not, download RKI file
        if (_keyDataInt < 4)
        {
            //Download RKI file
            executeDirectIO(145, 1, "Files/" + _rkiFileName);
        } else {
            executeDirectIO(161, 0, "PROMPTLINE1=Update Complete!");
            executeDirectIO(161, 0, "PROMPTLINE2= ");
            // Display the base screen
            executeDirectIO(146, 0, "GENTEXT.K3Z");
            deviceClose();
            System.out.println("Update Complete!");
        }
    }

    public void callHelpDeskMsg() {
        executeDirectIO(161, 0, "DYNATEXT1=Failed to Update Keys!<br>Contact Customer Support!");
        // Display the base screen
        executeDirectIO(146, 0, "GENTEXT1.K3Z");
        System.out.println("MAX Attempts to Download RKI File Reached!");
        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        System.out.println("!!!!!!                                                                  !!!!!");
        System.out.println("!!!!!!                          CALL HELP DESK                          !!!!!");
        System.out.println("!!!!!!                                                                  !!!!!");
        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }

    /**
     * data is not used by any branch.
     */
    public void handleStages(StageState stage, String data) {
        System.out.println(stage);
        statusListener.updateStatus(stage.toString(), false);

        switch (stage) {
            case STAGE1: //DOWNLOAD OGZ (FIRMWARE)
                {
                    handleStage1(stage);
                }
                break;
            case STAGE2: //DOWNLOAD TGZ (PARAMS)
                {
                    handleStage2(stage);
                }
                break;
            case STAGE3: //DOWNLOAD XML
                {
                    handleStage3(stage);
                }
                break;
            default:
                {
                    deviceDisable();
                    deviceRelease();
                    deviceClose();
                    statusListener.updateStatus("PROCESS COMPLETE!!! :)", true);
                }
                break;

        }
    }

    public Boolean isDeviceEnabled() {
        try {
            if (lineDisplay.getDeviceEnabled()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public void sleepThread(Integer time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    //----------------------------------------------JPOS FUNCTIONS------------------------------------------------------

    /**
     * setupDirectIOListener registers this object as the DirectIOListener
     *
     */
    public boolean setupDirectIOListener() {
        try {
            // Removing first keeps the listener from being registered twice when this is called
            // again.
            lineDisplay.removeDirectIOListener(this);
            lineDisplay.addDirectIOListener(this);
            return true;
        } catch (Exception e) {
            System.out.println("Line Display :: Setup DirectIO Listener :: ERROR");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * executeDirectIO executes a DirectIO statement
     *
     */
    public boolean executeDirectIO(int command, int pData, String pString) {
        if (_enhancedLog) {
            System.out.println("****************************** Line Display DirectIO Called ******************************");
            System.out.println("Line Display :: DirectIO :: Command = " + command);
            System.out.println("Line Display :: DirectIO :: pData   = " + pData);
            System.out.println("Line Display :: DirectIO :: pString = " + pString);
        }
        // The JPOS directIO call takes data as a one-element int array.
        int pData_param[] = new int[1];
        pData_param[0] = pData;
        int[] pdata_2 = {0};

        try {
            // Call DirectIO
            lineDisplay.directIO(command, pData_param, pString);
            return true;
        } catch (Exception e) {
            System.out.println("Line Display :: DirectIO :: CATCH");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * getJposVersion retrieves driver version
     *
     */
    public String getJposVersion() {
        System.out.println("Getting JPOS Version...");
        try {
            Integer version = lineDisplay.getDeviceServiceVersion();
            System.out.println("JPOS Driver Version = " + version.toString());
            return version.toString();
        } catch (Exception e) {
            System.out.println("Getting JPOS Version :: CATCH");
            e.printStackTrace();
            return null;
        }
    }

    // Get the download percentage from the DirectIO event data
    public void updateDownloadPercentage(String completed) {
        Integer done;
        Integer total;
        Integer percentage;
        String[] decipheredString = completed.split("\n");
        done = Integer.valueOf(decipheredString[1]);
        total = Integer.valueOf(decipheredString[0]);
        // Integer division truncates before rounding, so 1 of 3 gives 33; a zero total throws
        // ArithmeticException. The text is split as total on the first line and done on the
        // second.
        percentage = Math.round(((done) * 100) / (total));

        // Only changed percentages are reported, to avoid repeating the same status.
        if (!percentage.equals(_percentageDone)) {

            System.out.println("Percentage Complete " + percentage + " %");
            statusListener.updateStatus("Percentage Complete " + percentage + " %", false);
            _percentageDone = percentage;
        }
    }

    /**
     * directIOOccurred is called as the DirectIO event handler
     *
     */
    @Override
    public void directIOOccurred(DirectIOEvent directIOEvent) {

        Integer retEventNumber;
        Integer retData;
        Object retObject;
        // Get the data from the event
        retEventNumber = directIOEvent.getEventNumber();
        retData = directIOEvent.getData();
        retObject = directIOEvent.getObject();

        if (_enhancedLog) {
            System.out.println("****************************** Line Display DirectIO Event ******************************");
            System.out.println("Line Display :: DirectIO Event :: Event Number  = " + retEventNumber);
            System.out.println("Line Display :: DirectIO Event :: Data          = " + retData);
            System.out.println("Line Display :: DirectIO Event :: Object        = " + retObject);
        }

        // Process the event we received
        switch (retEventNumber) {
            //--------------------------------------------CODE 13 (Get Health Stats Event)--------------------
            case 13:
                //Convert Object To String And Pass It To The EVENT13 Handler
                String recObject;
                try {
                    recObject = new String((byte[]) retObject);
                } catch (Exception e) {
                    System.out.println("Line Display :: DirectIO Event :: Get Health Stats :: Error Converting Object");
                    e.printStackTrace();
                    return;
                }
                handleEvents(EventHandler.EVENT13, recObject);
                break;
            //--------------------------------------------CODE 106 (Activate Firmware Update)----------
            case 106:
                switch (retData) {
                    // Only 100004 counts as activation; any other value is reported as an error
                    // and leaves the device open.
                    case 100004: {
                        //Firmware Activation
                        handleEvents(EventHandler.EVENT106, null);
                        break;
                    }
                    default: {
                        System.out.println("Line Display :: DirectIO Event :: Activate :: ERROR");
                        statusListener.updateStatus("Line Display :: DirectIO Event :: Activate :: ERROR", false);
                        break;
                    }
                }

                break;
            //--------------------------------------------CODE 145 (Saving File To device)-------------
            case 145:
                switch (retData) {
                    case 100002: //Percentage Progress
                        // Progress text has the total on the first line and the done count on the
                        // second.
                        updateDownloadPercentage(retObject.toString());
                        break;
                    case 100003: //Save File Complete
                        handleEvents(EventHandler.EVENT145, retObject.toString());
                        break;
                    case 0: //FILE SAVED
                        System.out.println("Line Display :: DirectIO Event :: Save File :: Complete");
                        statusListener.updateStatus("Line Display :: DirectIO Event :: Save File :: Complete", false);
                        // Result 0 and 100003 are both passed to the same save-complete handler.
                        handleEvents(EventHandler.EVENT145, retObject.toString());
                        break;
                    default: {
                        System.out.println("Line Display :: DirectIO Event :: Save File :: ERROR");
                        statusListener.updateStatus("Line Display :: DirectIO Event :: Save File :: ERROR", false);
                        break;
                    }

                }
                break;
            //------------------------------------------CODE 149 (Check If File Is Present)--------------------
            case 149:
                // 0 from the device means present, which is stored as 1; every other value is
                // stored as 0.
                if (retData == 0) {
                    //FILE IS PRESENT
                    _filePresent = 1;
                } else {
                    //FILE NOT PRESENT
                    _filePresent = 0;
                }
                break;
            //------------------------------------------CODE 146 / 161 (Display Screen / Update Display Prompts)--------
            case 146:
            case 161:
                break;
            //------------------------------------------CODE 162 (GetVariable)-----------------------------------
            case 162:
                //Convert Object To String And Check The Key Status
                String recObjectFrom162;
                try {
                    recObjectFrom162 = new String((byte[]) retObject);
                } catch (Exception e) {
                    System.out.println("Line Display :: DirectIO Event :: Get Health Stats :: Error Converting Object");
                    e.printStackTrace();
                    //Set To Null ( No Keys KSI )
                    _keyDataInt = 0;
                    _keysInjected = null;
                    return;
                }
                System.out.println("Line Display :: DirectIO Event :: Get Variable :: Variable Data = " + recObjectFrom162);

                //CHECK STATUS
                if (recObjectFrom162.contains("KEYSTATUS")) {
                    if (recObjectFrom162.contains("KSN")) {
                        // Splitting on "KSN" gives one more piece than the number of KSN markers,
                        // so the key count is length - 1.
                        String[] ksnSplit = recObjectFrom162.split("KSN");
                        _keysInjected = ksnSplit;
                        _keyDataInt = ksnSplit.length - 1;
                        // The slot digit is the second character of the text after the last KSN
                        // marker; a shorter fragment throws StringIndexOutOfBoundsException.
                        slotNum = "Slot" + ksnSplit[ksnSplit.length - 1].substring(1,2);
                        
                    } else {
                        System.out.println("ERROR There are No Keys Injected!");
                        // "NoSlot" makes GetSlot produce NoSlotHID or NoSlotCDC.
                        slotNum = "NoSlot";
                    }
                }

                break;
            //-----------------------------------------DEFAULT-------------------------------------------------
            default: {
                System.out.println("|-------------------- MISSING DIRECTIO CALLBACK " + retEventNumber + " --------------------|");
                break;
            }
        }
    }
    //----------------------------------------END OF FILE-------------------------------------------------------------
}
