/*
 * Drives a JavaFX form that unpacks a chosen zip into a per-user working directory and then runs
 * one update action against a terminal through ProcessingCore. Choice-box listeners copy the
 * user's picks into fields (action, OS folder, terminal model, stage, connection type, port). The
 * terminal-model and stage lists are rebuilt from the folder names found under the working
 * directory, so they change after extraction and after each action change. Slow work (extraction,
 * pushing) runs on background tasks, and every widget change made from those threads is posted
 * back to the FX thread through Platform.runLater.
 */
package com.braviren.terminalupdatetool;

import com.pelreria.paylink.device.service.base.TerminalCommConfig;
import com.pelreria.paylink.device.service.base.TerminalCommConfig.CommType;
import com.pelreria.paylink.device.service.base.TerminalCommConfig.TerminalType;
import com.pelreria.paylink.device.service.jpos.JposDeviceService;
import com.braviren.terminalupdatetool.ProcessingCore.OSType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import gnu.io.CommPortIdentifier;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also acts as the StatusListener handed to ProcessingCore, so progress text from the processing
 * code goes to this form's status area.
 */
public class FXMLController implements Initializable, StatusListener {

    private static final Logger LOG = LoggerFactory.getLogger(FXMLController.class);
    private File loadFile = null;
    private CommType selectedConType;
    private StageType stageType;
    private TerminalType selectedTerminalModel;
    private String selectedComPort = null;
    private ToolAction actionSelected;
    /**
     * Names the top-level folder under workingDir that the stage and model lists are read from. It
     * starts as UIA to match the default Push UIA action, and the action listener changes it.
     */
    private ProcessingCore.OSType OSfile = OSType.UIA;
    /**
     * True for the two migrate actions, which need no stage. disableComponent uses it to restore
     * the stage box after a run.
     */
    private boolean disableStageModel;
    /**
     * Starts true because the default connection type is USB HID, which needs no port. It is kept
     * in step by initializeComPort so disableComponent can restore the port widgets correctly.
     */
    private boolean disableComPort = true;
    /**
     * Computed by enableQuickChip and reused by disableComponent when controls are enabled again.
     */
    private boolean disableQuickChip;
    /**
     * Placeholder shown in the path field until a file is chosen. extractSelectedFile and
     * prepareFile treat this exact text as "no new file" and do nothing.
     */
    private final String previousFile = ".";
    /**
     * Root where zips are unpacked, for example <home>/.TerminalUpdate. Each extraction deletes it
     * and builds it again, and its subfolders feed the model and stage lists.
     */
    public static final String workingDir = System.getProperty("user.home") + File.separator + ".TerminalUpdate";
    /**
     * Maps the connection labels shown in conType to CommType values. It is filled by
     * initializeComType and read by the conType listener.
     */
    private Map<String, CommType> conTypesValues;

    /**
     * Stage lists are built from folder names and matched against name() (for example "Stage1"),
     * not against the spaced value() text.
     */
    public enum StageType {
        Stage1("Stage 1"),
        Stage2("Stage 2"),
        Stage3("Stage 3"),
        Form("Form"),
        All("All");

        private String value;

        private StageType(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * The value() text is both the label in actionModel and the key the action listener matches
     * on, so labels and constants must stay one-to-one.
     */
    public enum ToolAction {
        Push_UIA("Push UIA"),
        Push_BlueFin("Push BlueFin"),
        Push_RBA("Push RBA"),
        Migrate_RBA_to_UIA("Migrate RBA to UIA"),
        Migrate_UIA_to_RBA("Migrate UIA to RBA");

        private String value;

        private ToolAction(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    @FXML
    private ProgressBar progressBar;
    @FXML
    private ChoiceBox<String> terminalModel;
    @FXML
    private ChoiceBox<String> StageModel;
    @FXML
    private TextArea statusText;
    @FXML
    private ChoiceBox<String> conType;
    @FXML
    private TextField filePath;
    @FXML
    private Button btnChoose;
    @FXML
    private ChoiceBox comPort;
    @FXML
    private ChoiceBox<String> actionModel;
    @FXML
    private Button btnPushFile;
    @FXML
    private Button btnRestart;
    @FXML
    private Button btnRefresh;
    @FXML
    private CheckBox quickChip;

    /**
     * Listeners are added only after initializeComponents, so the default values set there do not
     * fire them. For that reason each initializer also assigns its field directly.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initializeComponents();

        terminalModel.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // Matching is by substring in enum order, so a folder named "iSC480" or any
                    // name containing "iSC480" selects iSC480. A name that contains no constant
                    // leaves the model null, which the push validation rejects.
                    Optional<TerminalType> selectedTerminalModelTmp = Stream.of(TerminalType.values()).filter((x) -> StringUtils.contains(newValue, x.name())).findFirst();
                    this.selectedTerminalModel = selectedTerminalModelTmp.isPresent() ? selectedTerminalModelTmp.get() : null;
                }
        );

        StageModel.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // Exact name match: "Stage1", "Form" or the added "All" give a StageType, and
                    // any other folder name gives null. The quick-chip box is then recomputed for
                    // the new stage and always unticked.
                    Optional<StageType> stageTypeTemp = Stream.of(StageType.values()).filter((x) -> x.name().equals(newValue)).findFirst();
                    this.stageType = stageTypeTemp.isPresent() ? stageTypeTemp.get() : null;
                    enableQuickChip();
                    quickChip.setDisable(disableQuickChip);
                    quickChip.setSelected(false);
                }
        );

        // A raw-typed box, because its items are either enumerated port names or the "No Available
        // Ports" placeholder.
        comPort.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                System.out.println("New value is: " + newValue);
                selectedComPort = newValue;
            }
        });

        conType.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Switching type re-enumerates ports for RS232 or clears the port for HID, so a
                // stale port never survives a type change.
                selectedConType = conTypesValues.get(newValue);
                initializeComPort();
            }
        });

        statusText.textProperty().addListener(new ChangeListener<Object>() {
            @Override
            public void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
                // Keeps the newest status line in view each time updateStatus appends text.
                statusText.setScrollTop(Double.MAX_VALUE);
            }
        });

        actionModel.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // OSfile and disableStageModel are set before the two list rebuilds below,
                    // because initializeTerminalModel reads folders under OSfile and
                    // initializeStageType empties the stage list when disableStageModel is true.
                    Optional<ToolAction> actionSelectedTmp = Stream.of(ToolAction.values()).filter((x) -> x.value.equals(newValue)).findFirst();
                    this.actionSelected = actionSelectedTmp.isPresent() ? actionSelectedTmp.get() : null;

                    // An unknown label leaves the previous OSfile and stage flag in place, but
                    // actionSelected becomes null, so a later push stops with "Action no
                    // supported."
                    if (null != actionSelected) {
                        switch (actionSelected) {
                            case Migrate_UIA_to_RBA:
                                this.OSfile = OSType.RBA;
                                this.disableStageModel = true;
                                break;
                            case Migrate_RBA_to_UIA:
                                this.OSfile = OSType.UIA;
                                this.disableStageModel = true;
                                break;
                            case Push_UIA:
                                this.OSfile = OSType.UIA;
                                this.disableStageModel = false;
                                break;
                            case Push_RBA:
                                this.OSfile = OSType.RBA;
                                this.disableStageModel = false;
                                break;

                            case Push_BlueFin:
                                this.OSfile = OSType.BlueFin;
                                this.disableStageModel = false;
                                break;

                            default:
                                break;
                        }
                    }

                    initializeTerminalModel();
                    initializeStageType();

                    // Disabling is applied after the rebuild so the stage box matches the emptied
                    // or refilled list.
                    StageModel.setDisable(disableStageModel);
                }
        );
    }

    /**
     * The order matters for the quick-chip box. initializeAction runs after initializeStageType,
     * so the first enableQuickChip call in initializeQuickChip sees both the default stage and the
     * default action.
     */
    private void initializeComponents() {
        initializeTerminalModel();
        initializeComType();
        initializeStageType();
        initializeAction();
        initializeFilePath();
        initializeQuickChip();
    }

    /**
     * Reads the subfolder names of <workingDir>/<OSfile>/Stage1, so models are discovered only
     * from the Stage1 tree. The first listed name is the default. Any failure (missing folder, I/O
     * error, no subfolders) shows a single placeholder entry with a null value, and the push
     * validation then reports the model as required.
     */
    private void initializeTerminalModel() {
        List<String> terminalModelTemp;
        String defaultValue;

        try {

            try (Stream<Path> stream = Files.list(Paths.get(workingDir + File.separator + this.OSfile + File.separator + StageType.Stage1))) {
                terminalModelTemp = stream.filter(x -> x.toFile().isDirectory()).map(x -> x.toFile().getName()).collect(Collectors.toList());
            }

            if (terminalModelTemp.isEmpty()) {
                throw new Exception("terminal model list is empty");
            }

            defaultValue = terminalModelTemp.get(0);

            // fill default selected terminal model
            String param = defaultValue;
            // Copies the lambda's matching so the default gets a selectedTerminalModel even though
            // the listener does not fire for this setValue when called from initialize.
            Optional<TerminalType> selectedTerminalModelTmp = Stream.of(TerminalType.values()).filter((x) -> StringUtils.contains(param, x.name())).findFirst();
            this.selectedTerminalModel = selectedTerminalModelTmp.isPresent() ? selectedTerminalModelTmp.get() : null;

        } catch (Exception ex) {
            terminalModelTemp = Arrays.asList("No Terminal Models Available");
            defaultValue = null;
            this.selectedTerminalModel = null;
        }

        terminalModel.setItems(FXCollections.observableList(terminalModelTemp));
        terminalModel.setValue(defaultValue);
    }

    /**
     * The first label, USB HID, is the default, so the port box and refresh button start disabled.
     */
    private void initializeComType() {
        List<String> conTypesTemp = new ArrayList<>();
        conTypesTemp.add("USB HID");
        conTypesTemp.add("RS232 (COM Port)");

        conTypesValues = new HashMap<>();
        conTypesValues.put("USB HID", CommType.HID);
        conTypesValues.put("RS232 (COM Port)", CommType.CDC);

        conType.setItems(FXCollections.observableList(conTypesTemp));

        String defaultValue = conType.getItems().get(0);
        conType.setValue(defaultValue);
        // Set directly because during initialize the conType listener is not yet attached.
        this.selectedConType = conTypesValues.get(defaultValue);

        btnRefresh.setDisable(disableComPort);
        comPort.setDisable(disableComPort);
    }

    /**
     * For RS232 it fills the box with the serial ports found and clears the selection so the user
     * must choose again. For HID it clears the port and disables the port widgets. The placeholder
     * entry contains no "COM", so choosing it still fails the push check.
     */
    private void initializeComPort() {
        if (selectedConType == CommType.CDC) {
            String[] ports = enumerateSerialPorts();
            // placeholder entry if nothing found
            if (ports == null || ports.length == 0) {
                ports = new String[1];
                ports[0] = "No Available Ports";
            }
            comPort.setItems(FXCollections.observableArrayList(ports));
            this.selectedComPort = null;
            disableComPort = false;
        } else {
            this.selectedComPort = null;
            comPort.setValue(null);
            disableComPort = true;
        }

        comPort.setDisable(disableComPort);
        btnRefresh.setDisable(disableComPort);
    }

    /**
     * Builds the stage list from the folder names directly under <workingDir>/<OSfile> and adds
     * "All" at the end. The first folder must be named exactly after a StageType constant, because
     * valueOf throws otherwise and the whole list falls back to the placeholder with stageType
     * null.
     */
    private void initializeStageType() {
        List<String> stageTypesTemp;
        String defaultValue;

        // Migrate actions need no stage, so the list is emptied and stageType cleared instead of
        // being read from disk.
        if (this.disableStageModel) {
            this.StageModel.getItems().clear();
            this.StageModel.setValue(null);
            this.stageType = null;
            return;
        }

        try {
            try (Stream<Path> stream = Files.list(Paths.get(workingDir + File.separator + this.OSfile))) {
                stageTypesTemp = stream.filter(x -> x.toFile().isDirectory()).map(x -> x.toFile().getName()).collect(Collectors.toList());
            }

            if (stageTypesTemp.isEmpty()) {
                throw new Exception("stage list is empty");
            }

            stageTypesTemp.add("All");

            defaultValue = stageTypesTemp.get(0);

            // fill default selected stage
            this.stageType = StageType.valueOf(defaultValue);

        } catch (Exception e) {
            stageTypesTemp = Arrays.asList("No Stages Available");
            defaultValue = null;
            this.stageType = null;
        }

        StageModel.setItems(FXCollections.observableList(stageTypesTemp));
        StageModel.setValue(defaultValue);
    }

    private void initializeAction() {
        // Labels appear in declaration order, and Push UIA is selected to match the initial OSfile
        // of UIA.
        List<String> actionsTemp = Stream.of(ToolAction.values()).map(ToolAction::value).collect(Collectors.toList());
        actionModel.setItems(FXCollections.observableList(actionsTemp));
        actionModel.setValue(ToolAction.Push_UIA.value());
        this.actionSelected = ToolAction.Push_UIA;
    }

    private void initializeFilePath() {
        filePath.setText(previousFile);
    }

    /**
     * Indeterminate (third-state) ticking is turned off so the box is only ever on or off.
     */
    private void initializeQuickChip() {
        enableQuickChip();
        quickChip.setAllowIndeterminate(false);
        quickChip.setSelected(false);
        quickChip.setDisable(disableQuickChip);
    }

    @FXML
    protected void pushFileClicked(ActionEvent evt) {

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                // A workDone of -1 puts the bound progress bar into its indeterminate busy state
                // until a path resets it.
                updateProgress(-1, 0);
                disableComponent(true);

                // filePath validation
                if (filePath.getText() == null || filePath.getText().equals("")) {
                    updateProgress(0, 0);
                    disableComponent(false);
                    updateStatus("No File Selected!. You must select a .zip file.", false);
                    showMessage("Message!", "No File Selected!", "You must select a .zip file.", Alert.AlertType.INFORMATION);
                    return null;
                }

                // action validation
                if (StringUtils.isBlank(actionModel.getValue())) {
                    updateProgress(0, 0);
                    disableComponent(false);
                    updateStatus("The Action is required.", false);
                    showMessage("Message!", null, "The Action is required.", Alert.AlertType.INFORMATION);
                    return null;
                }

                // terminal model validation
                if (StringUtils.isBlank(terminalModel.getValue())) {
                    updateProgress(0, 0);
                    disableComponent(false);
                    updateStatus("The Terminal Model is required.", false);
                    showMessage("Message!", null, "The Terminal model is required.", Alert.AlertType.INFORMATION);
                    return null;
                }

                // stage validation
                boolean validateStage;
                // The migrate actions skip both stage checks because their stage list is
                // deliberately empty.
                if (actionSelected != null) {
                    switch (actionSelected) {
                        case Migrate_UIA_to_RBA:
                        case Migrate_RBA_to_UIA:
                            validateStage = false;
                            break;
                        default:
                            validateStage = true;
                    }
                } else {
                    validateStage = true;
                }

                if (validateStage && StringUtils.isBlank(StageModel.getValue())) {
                    updateProgress(0, 0);
                    disableComponent(false);
                    updateStatus("The Stage is required.", false);
                    showMessage("Message!", null, "The Stage is required.", Alert.AlertType.INFORMATION);
                    return null;
                }

                if (actionSelected == null) {
                    updateProgress(0, 0);
                    disableComponent(false);
                    updateStatus("Action no supported.", false);
                    showMessage("Message!", null, "Action no supported.", Alert.AlertType.INFORMATION);
                    return null;
                }

                if (selectedTerminalModel == null) {
                    updateProgress(0, 0);
                    disableComponent(false);
                    updateStatus("Terminal model no supported.", false);
                    showMessage("Message!", null, "Terminal model no supported.", Alert.AlertType.INFORMATION);
                    return null;
                }

                if (validateStage && stageType == null) {
                    updateProgress(0, 0);
                    disableComponent(false);
                    updateStatus("Stage no supported.", false);
                    showMessage("Message!", null, "Stage no supported.", Alert.AlertType.INFORMATION);
                    return null;
                }

                // COM port validation
                boolean comError = false;

                // A null port is replaced by "" so the contains test below cannot throw, and it
                // counts as an error. Under RS232, "COM3" passes while "" or "No Available Ports"
                // fails. HID clears the error whatever the port holds.
                if (selectedComPort == null) {
                    selectedComPort = "";
                    comError = true;
                }
                if (!selectedComPort.contains("COM")) {
                    comError = true;
                }
                if (selectedConType == CommType.HID) {
                    comError = false;
                }

                if (comError) {
                    updateProgress(0, 0);
                    disableComponent(false);
                    updateStatus("No COM Port Selected!. You must select a valid COM port or choose HID mode.", false);
                    showMessage("Message!", "No COM Port Selected!", "You must select a valid COM port or choose HID mode.", Alert.AlertType.ERROR);
                    return null;
                }

                // The JPOS registry is rewritten only for Push UIA and the two migrate actions.
                if (actionSelected != ToolAction.Push_RBA && actionSelected != ToolAction.Push_BlueFin) {
                    // Update jpos
                    try {
                        updateJposRegistry();
                    } catch (Exception e) {
                        updateProgress(0, 0);
                        disableComponent(false);
                        updateStatus("The JPOS file can not be updated.", false);
                        showMessage("Message!", "The JPOS file can not be updated.", e.getMessage(), Alert.AlertType.INFORMATION);
                        return null;
                    }
                }

                // Runs before the structure check so loadFile follows any path typed by hand. The
                // structure check itself only inspects the working folder, which was filled when
                // the file was chosen.
                prepareFile();

                // Validate extracted folders
                try {
                    ValidateStructureSelectedFile();
                } catch (Exception e) {
                    updateProgress(0, 0);
                    disableComponent(false);
                    updateStatus(e.getMessage(), false);
                    showMessage("Message!", null, e.getMessage(), Alert.AlertType.INFORMATION);
                    return null;
                }

                try {
                    pushFiles();
                    updateProgress(0, 0);
                    disableComponent(false);

                    updateStatus("Load Complete! :)", false);
                    showMessage("Success!", "Load Complete!", "Please always check the logs. To confirm everything is fine.\nThanks :)", Alert.AlertType.INFORMATION);
                } catch (Exception e) {
                    updateProgress(0, 0);
                    disableComponent(false);
                    updateStatus(e.getMessage(), false);
                    showMessage("Message!", null, e.getMessage(), Alert.AlertType.INFORMATION);
                }

                return null;
            }
        };

        // Each run binds the shared progress bar to its own task, replacing any earlier binding.
        progressBar.progressProperty().bind(task.progressProperty());
        CompletableFuture.runAsync(task);
    }

    @FXML
    protected void restartApp(ActionEvent evt) {
        try {
            String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            ArrayList<String> command = new ArrayList<>();
            command.add(javaBin);
            command.add("-jar");

            // current jar path
            String jarPath = new File(MainApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            command.add(jarPath);

            ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();

            System.exit(0);
        } catch (Exception e) {
        }
    }

    @FXML
    protected void refresh(ActionEvent evt) {
        // Re-enumerates serial ports for the current connection type, for example after a device
        // is plugged in.
        initializeComPort();
    }

    /**
     * Builds the connection settings from the current selections and hands them, the stage, the
     * model folder name, the quick-chip flag and this listener to ProcessingCore. It then calls
     * the method for the selected action. Exceptions from ProcessingCore propagate to
     * pushFileClicked, which reports them.
     */
    private void pushFiles() throws Exception {
        // Sets emv, type, comType, and portName
        TerminalCommConfig terminalCommConfig = new TerminalCommConfig();

        terminalCommConfig.setTerminalType(selectedTerminalModel);
        terminalCommConfig.setName(selectedTerminalModel.toString());
        terminalCommConfig.setCommType(selectedConType);
        terminalCommConfig.setEmvEnabled(true);
        terminalCommConfig.setPort(selectedComPort);

        ProcessingCore process = new ProcessingCore(terminalCommConfig, workingDir, stageType, terminalModel.getValue(), quickChip.isSelected(), this);

        updateStatus("The " + actionSelected + " action is started.", false);

        switch (this.actionSelected) {

            case Migrate_UIA_to_RBA:
                process.Migrate_UIA_to_RBA();
                break;
            case Migrate_RBA_to_UIA:
                process.Migrate_RBA_to_UIA();
                break;
            case Push_UIA:
                process.Push_UIA();
                break;
            case Push_RBA:
                process.Push_RBA();
                break;
            case Push_BlueFin:
                process.Push_BlueFin();
                break;
            default:
                throw new Exception("The " + actionSelected + " action is not supported");

        }

        updateStatus("The " + actionSelected + " action is finished.", false);
    }

    /**
     * Replaces every entry in the JPOS registry with one LineDisplay entry built for the selected
     * model and connection. The logical name is the model name, an underscore, then the LD device
     * type's string form. save() persists the registry, and any exception aborts the push in
     * pushFileClicked.
     */
    private void updateJposRegistry() throws Exception {
        System.out.println("Update registry");
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        // Entries are removed while the enumeration is walked, so the registry ends up holding
        // only the entry added below.
        Enumeration<JposEntry> entries = registry.getEntries();
        while (entries.hasMoreElements()) {
            JposEntry entry = entries.nextElement();
            registry.removeJposEntry(entry);
        }
        JposEntry entry = new SimpleEntry();
        entry.addProperty("productDescription", "LineDisplay");
        entry.addProperty("productName", "Ingenico JavaPOS for Telium " + selectedTerminalModel);
        entry.addProperty("logicalName", selectedTerminalModel + "_" + JposDeviceService.JposDeviceType.LD.toString());
        entry.addProperty("serviceInstanceFactoryClass", "com.alnolix.jpos.services.IngenicoServiceInstanceFactory");
        entry.addProperty("serviceClass", "com.alnolix.jpos.services.telium.LineDisplayService");
        entry.addProperty("vendorName", "Ingenico");
        entry.addProperty("vendorURL", "http://www.ingenico-us.com");
        entry.addProperty("deviceCategory", "LineDisplay");
        entry.addProperty("jposVersion", "1.13.100");
        entry.addProperty("productURL", "http://www.ingenico-us.com");
        entry.addProperty("vendorid", java.lang.Integer.valueOf("2816"));
        entry.addProperty("dataBits", "8");
        entry.addProperty("port", java.lang.Integer.valueOf("12000"));
        entry.addProperty("backlight", java.lang.Byte.valueOf("0"));
        entry.addProperty("parity", "none");
        entry.addProperty("flowControl", "Xon/Xoff");
        entry.addProperty("stopBits", "1");
        entry.addProperty("baudRate", "115200");
        entry.addProperty("retrieveFileDirectory", "C:\\logs");
        entry.addProperty("dioproperites", "./res/dio.properties");
        entry.addProperty("configlog", "./res/configlog.xml");
        entry.addProperty("retrieveFileDirectory", "C:\\logs");
        entry.addProperty("clearScreen", java.lang.Boolean.TRUE);
        entry.addProperty("attribute", java.lang.Byte.valueOf("0"));
        entry.addProperty("font", java.lang.Byte.valueOf("2"));
        entry.addProperty("timeOut", java.lang.Integer.valueOf("30000"));
        entry.addProperty("FireProgressEvent", "true");

        // HID always uses the fixed port name HID0. RS232 uses the port chosen in the form, which
        // the push validation has already checked for "COM".
        if (selectedConType == CommType.HID) {
            entry.addProperty("portName", "HID0");
            entry.addProperty("deviceBus", "HID");
        } else {//RS232
            System.out.println("Set COM to RS232");
            entry.addProperty("portName", selectedComPort);
            entry.addProperty("deviceBus", "RS232");
        }
        // Only the five listed models get a productId and a line display file. Any other
        // TerminalType gets neither and still gets the shared properties above.
        switch (selectedTerminalModel) {
            case iSC250:
                entry.addProperty("productId", java.lang.Integer.valueOf("116"));
                entry.addProperty("linedisplay", "LDSC250.K3Z");
                break;

            case iSC350:
                entry.addProperty("productId", java.lang.Integer.valueOf("115"));
                entry.addProperty("ConfigPath", "./res/iSC350/");
                entry.addProperty("linedisplay", "LDSC350.K3Z");
                break;

            case iSC480:
                entry.addProperty("productId", java.lang.Integer.valueOf("115"));
                entry.addProperty("ConfigPath", "./res/iSC480/");
                entry.addProperty("linedisplay", "LDSC480.K3Z");
                break;
            case iPP320:
                entry.addProperty("productId", java.lang.Integer.valueOf("113"));
                entry.addProperty("ConfigPath", "./res/iPP320/");
                entry.addProperty("linedisplay", "LDPP320.K3Z");
                break;
            case iPP350:
                entry.addProperty("productId", java.lang.Integer.valueOf("114"));
                entry.addProperty("ConfigPath", "./res/iPP350/");
                entry.addProperty("linedisplay", "LDPP350.K3Z");
                break;
        }

        registry.addJposEntry(entry);
        registry.save();
        updateStatus("Updated jpos entry successfully on the jpos file.", false);
    }

    /**
     * Returns early while the path field still shows the placeholder. Otherwise it checks that the
     * file exists and has a zip extension (any case), wipes and recreates the working directory,
     * then unpacks the zip into it. Everything from a previous extraction is lost, including
     * folders from another OS type.
     */
    private void extractSelectedFile() throws Exception {

        if (filePath.getText().equals(previousFile)) {
            return;
        }

        if (!loadFile.exists()) {
            throw new Exception("The selected file does not exist");
        }

        if (!FilenameUtils.getExtension(loadFile.getName()).equalsIgnoreCase("zip")) {
            throw new Exception("The selected file has to be a zip file");
        }

        // find working directory
        Path path = Paths.get(workingDir);

        // delete all files in working directory
        if (path.toFile().exists()) {
            try (Stream<Path> stream = Files.walk(path)) {
                // Reverse order visits children before their parents, so each directory is already
                // empty when it is deleted. File.delete reports failure only by returning false,
                // which is why the existence check follows.
                stream.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }

            if (Files.exists(path)) {
                LOG.info("Unable to delete [" + path.toString() + "] directory");
                throw new Exception("Unable to delete working directory");
            }
        }

        // create working directory
        Files.createDirectories(path);

        updateStatus("Start extracting the selected zip file. It will take few seconds...", false);
        // extract selected file
        extractZip();
        updateStatus("Zip file extracted successfully.", false);
    }

    /**
     * Checks only that the working directory and its <OSfile> subfolder exist. For example, a zip
     * holding only an RBA folder fails here under Push UIA, because OSfile is UIA.
     */
    private void ValidateStructureSelectedFile() throws Exception {
        updateStatus("Start to validate the working directory.", false);
        // validate the structure of the working directory
        File testPath = new File(workingDir);
        if (!testPath.exists()) {
            LOG.info("The [" + workingDir + "] folder does not exist");
            throw new Exception("The Working Directory folder does not exist");
        }

        testPath = new File(workingDir + File.separator + OSfile);
        if (!testPath.exists()) {
            LOG.info("The '" + OSfile + "' folder does not exist at [" + workingDir + "]");
            throw new Exception("The '" + OSfile + "' folder does not exist at Working Directory");
        }

        updateStatus("The working directory is good.", false);
    }

    /**
     * Writes each zip entry under workingDir, creating missing parent folders first, because an
     * entry may come before the entry for its own directory.
     */
    private void extractZip() throws Exception {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(loadFile))) {
            // get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {

                String fileName = ze.getName();

                File newFile = new File(workingDir + File.separator + fileName);
                // reject entries that would be written outside the working directory
                if (!newFile.getCanonicalPath().startsWith(new File(workingDir).getCanonicalPath() + File.separator)) {
                    throw new Exception("Invalid entry in zip file: " + fileName);
                }
                new File(newFile.getParent()).mkdirs();

                byte[] buffer = new byte[1024];
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // read returns -1 at the end of the current entry, which ends the copy for
                        // that file only.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }

                ze = zis.getNextEntry();
            }

            zis.closeEntry();
        }
    }

    /**
     * Safe to call from the background tasks: off the FX thread it re-posts itself with runLater.
     * Disabling turns every input off and clears the status area. Enabling restores the stage,
     * port, refresh and quick-chip controls from their saved flags rather than turning them all
     * on.
     */
    private void disableComponent(boolean action) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> disableComponent(action));
            return;
        }

        actionModel.setDisable(action);
        filePath.setDisable(action);
        btnChoose.setDisable(action);
        terminalModel.setDisable(action);
        conType.setDisable(action);
        btnPushFile.setDisable(action);

        if (action) {
            StageModel.setDisable(action);
            btnRefresh.setDisable(action);
            comPort.setDisable(action);
            quickChip.setDisable(action);
            // Posted before the task's later status updates, and runLater runs in posting order,
            // so the clear cannot erase messages from the same run.
            statusText.clear();
        } else {
            StageModel.setDisable(disableStageModel);
            btnRefresh.setDisable(disableComPort);
            comPort.setDisable(disableComPort);
            quickChip.setDisable(disableQuickChip);
        }
    }

    @FXML
    protected void chooseFileClicked(ActionEvent evt) throws InterruptedException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Terminal Load File");
        File f = fileChooser.showOpenDialog(null);

        if (f != null) {
            this.loadFile = f;
            filePath.setText(loadFile.getAbsolutePath());
            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() {
                    updateProgress(-1, 0);
                    disableComponent(true);
                    try {
                        extractSelectedFile();
                        updateProgress(0, 0);
                        disableComponent(false);
                    } catch (Exception e) {
                        updateProgress(0, 0);
                        disableComponent(false);
                        updateStatus(e.getMessage(), false);
                        showMessage("Message!", null, e.getMessage(), Alert.AlertType.INFORMATION);
                    }
                    return null;
                }
            };

            progressBar.progressProperty().bind(task.progressProperty());
            // thenAccept runs on a pool thread, so the list rebuilds are posted back to the FX
            // thread.
            CompletableFuture.runAsync(task).thenAccept(x -> {
                Platform.runLater(() -> {
                    initializeTerminalModel();
                    initializeStageType();
                });
            });
        }
    }

    /**
     * Returns the names of the serial ports found, or an empty array when there are none. Before
     * listing, it uses reflection to reset CommPortIdentifier's private port list and reload the
     * driver from javax.comm.properties under the JRE's lib folder. A failure there is only
     * logged, and listing still proceeds with whatever the library reports.
     */
    public static String[] enumerateSerialPorts() {

        Vector portNamesVector = new Vector();

        try {
            Field masterIdList_Field = CommPortIdentifier.class.getDeclaredField("masterIdList");
            masterIdList_Field.setAccessible(true);
            // Nulling the static list through reflection is meant to make the following loadDriver
            // call re-scan the ports instead of reusing the list cached from an earlier call.
            masterIdList_Field.set(null, null);

            LOG.info("Driver path: " + System.getProperty("java.home") + File.separator + "lib"
                    + File.separator + "javax.comm.properties");
            String temp_string = System.getProperty("java.home") + File.separator + "lib"
                    + File.separator + "javax.comm.properties";
            Method loadDriver_Method = CommPortIdentifier.class.getDeclaredMethod("loadDriver", String.class);
            loadDriver_Method.setAccessible(true);
            loadDriver_Method.invoke(null, temp_string);
            LOG.info("Driver loaded");

        } catch (Exception e) {
            System.out.println(e);
            LOG.info("Issue when it load the driver: " + e.getMessage());
        }

        Enumeration portList = CommPortIdentifier.getPortIdentifiers();

        while (portList.hasMoreElements()) {

            CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
            LOG.info("Found port name: " + portId.getName());

            if (portId.getPortType() == 1) {// serial ports only
                portNamesVector.add(portId.getName());
            }
        }
        String[] temp = new String[portNamesVector.size()];
        LOG.info("it selected [" + portNamesVector.size() + "] port(s)");
        return ((String[]) portNamesVector.toArray(temp));

    }

    /**
     * Posts the alert to the FX thread. showAndWait blocks only that posted runnable, so a
     * background caller continues at once without waiting for the user.
     */
    public void showMessage(String title, String headerText, String contentText, Alert.AlertType alertType) {
        Platform.runLater(() -> {
            Alert alert = new Alert(alertType);
            alert.setTitle(title);
            alert.setHeaderText(headerText);
            alert.setContentText(contentText);
            alert.showAndWait();
        });
    }

    @Override
    public synchronized void updateStatus(final String status, boolean complete) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                statusText.appendText(status);
                statusText.appendText("\n");
                LOG.info(status);
            }
        });
    }

    /**
     * Brings loadFile in line with the path field before a push. The placeholder leaves it
     * unchanged, a missing loadFile is created from the text, and it is rebuilt only when the text
     * differs from its current path.
     */
    private void prepareFile() {
        if (filePath.getText().equals(previousFile)) {
            return;
        }

        if (loadFile == null) {
            loadFile = new File(filePath.getText());
            return;
        }

        if (!filePath.getText().equals(loadFile.getPath())) {
            loadFile = new File(filePath.getText());
        }
    }

    /**
     * Sets disableQuickChip but does not touch the checkbox; callers apply the flag. The migrate
     * actions enable it, and no action disables it. For push actions, Form enables it, while All
     * enables it only when a "Form" folder is among the listed stages. Example: stages Stage1,
     * Form and All with All picked gives enabled; Stage1 and All only gives disabled.
     */
    private void enableQuickChip() {
        boolean controlEntry;
        if (actionSelected != null) {
            switch (actionSelected) {
                case Migrate_UIA_to_RBA:
                case Migrate_RBA_to_UIA:
                    disableQuickChip = false;
                    controlEntry = false;
                    break;
                default:
                    controlEntry = true;
            }
        } else {
            disableQuickChip = true;
            controlEntry = false;
        }

        if (controlEntry) {
            if (stageType != null) {
                switch (stageType) {
                    case All:
                        Optional<String> data = StageModel.getItems().stream().filter(x -> x.equals(StageType.Form.toString())).findFirst();
                        disableQuickChip = data.isPresent() ? false : true;
                        break;
                    case Form:
                        disableQuickChip = false;
                        break;
                    default:
                        disableQuickChip = true;
                }
            } else {
                disableQuickChip = true;
            }
        }
    }
}
