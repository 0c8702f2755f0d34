/*
 * Drives firmware, data package, EMV and form downloads to a payment terminal through a
 * DeviceService picked by OSType. Each public entry point creates a service, checks the
 * connection, sends the files found under filesDir/<OSType>/<stage folder>, and replaces the
 * service whenever the device reboots, waiting until it accepts connections again. The service
 * field is the shared state. Every push helper, check and restart acts on whichever instance it
 * holds at that moment, so a service must be created before those calls. The finally block of each
 * entry point destroys the last service, even when a step throws.
 */
package com.braviren.terminalupdatetool;

import com.pelreria.paylink.device.service.base.DeviceService;
import com.pelreria.paylink.device.service.base.DeviceServiceFactory;
import com.pelreria.paylink.device.service.base.TerminalCommConfig;
import com.pelreria.paylink.device.service.uia.UIADeviceService;
import com.braviren.terminalupdatetool.FXMLController.StageType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessingCore {

	private final static Logger LOG = LoggerFactory.getLogger(ProcessingCore.class);

	public enum FileExtension {
		OGZ, TGZ, XML
	}

	/**
	 * The constant's name is used both as the top-level folder under filesDir and to choose the
	 * factory key in deviceServiceFactory.
	 */
	public enum OSType {
		RBA, UIA, BlueFin
	}

	/**
	 * Null until the first factory call. It is replaced after every reboot, and the wait loop
	 * reads this field, not a captured copy.
	 */
	private DeviceService service;
	private TerminalCommConfig terminalCommConfig;
	private String filesDir;
	private StageType stage;
	private FXMLController controllerAccess;
	private boolean quickChip;
	/**
	 * Name of the last folder level under Form/<model>, chosen by the quickChip flag in pushForm.
	 */
	private final String pathNameQuickChip = "QuickChip";
	private final String pathNameNoQuickChip = "NoQuickChip";
	/**
	 * Subfolder name under the Stage1 and Form folders. Data package and EMV paths do not use it.
	 */
	private String terminalModelPath;

	public ProcessingCore(TerminalCommConfig terminalCommConfig, String filesDir, StageType stage,
			String terminalModelPath, boolean quickChip, FXMLController controllerAccess) {
		this.terminalCommConfig = terminalCommConfig;
		this.filesDir = filesDir;
		this.stage = stage;
		this.controllerAccess = controllerAccess;
		this.quickChip = quickChip;
		this.terminalModelPath = terminalModelPath;
	}

	/**
	 * Runs only the step named by the stage field, for the UIA folder and service.
	 */
	public void Push_UIA() throws Exception {
		push(OSType.UIA);
	}

	public void Push_RBA() throws Exception {
		push(OSType.RBA);
	}

	public void Push_BlueFin() throws Exception {
		push(OSType.BlueFin);
	}

	// Connects with the RBA service, pushes the UIA firmware, then the UIA data package, EMV data and forms
	public void Migrate_RBA_to_UIA() throws Exception {
		try {
			service = deviceServiceFactory(OSType.RBA);
			// The identity check is done against the RBA service, because the device still runs
			// RBA at this point.
			checkConnection(OSType.RBA);

			controllerAccess.updateStatus(StageType.Stage1 + " is started.", false);
			pushOS(OSType.UIA);
			controllerAccess.updateStatus(StageType.Stage1 + " is finished.", false);

			// No DeviceRestart is issued after the firmware push. The old service is dropped and a
			// UIA one is built, then the code waits for the device to come back.
			deviceServiceDestroy();

			service = deviceServiceFactory(OSType.UIA);
			BlockProcessUntilDeviceRestart();
			checkConnection(OSType.UIA);
			controllerAccess.updateStatus(StageType.Stage2 + " is started.", false);
			pushDataPackage(OSType.UIA);
			controllerAccess.updateStatus(StageType.Stage2 + " is finished.", false);

			controllerAccess.updateStatus(StageType.Stage3 + " is started.", false);
			pushEmvContact(OSType.UIA);
			controllerAccess.updateStatus(StageType.Stage3 + " is finished.", false);

			controllerAccess.updateStatus("Push " + StageType.Form + " is started.", false);
			pushForm(OSType.UIA);
			controllerAccess.updateStatus("Push " + StageType.Form + " is finished.", false);

			// A single restart follows stage 2, stage 3 and the forms together. The new service is
			// then waited on, so the method returns once the device answers or the wait times out.
			DeviceRestart();

			deviceServiceDestroy();

			service = deviceServiceFactory(OSType.UIA);
			BlockProcessUntilDeviceRestart();
		} finally {
			deviceServiceDestroy();
		}
	}

	// Connects with the UIA service, pushes the RBA firmware, then the RBA data package, EMV data and forms
	public void Migrate_UIA_to_RBA() throws Exception {
		try {
			service = deviceServiceFactory(OSType.UIA);
			checkConnection(OSType.UIA);

			controllerAccess.updateStatus(StageType.Stage1 + " is started.", false);
			// The RBA firmware folder is pushed while the UIA service is still connected. Only
			// after that is the RBA service created for the remaining stages.
			pushOS(OSType.RBA);
			controllerAccess.updateStatus(StageType.Stage1 + " is finished.", false);
			deviceServiceDestroy();

			service = deviceServiceFactory(OSType.RBA);
			BlockProcessUntilDeviceRestart();
			checkConnection(OSType.RBA);

			controllerAccess.updateStatus(StageType.Stage2 + " is started.", false);
			pushDataPackage(OSType.RBA);
			controllerAccess.updateStatus(StageType.Stage2 + " is finished.", false);

			controllerAccess.updateStatus(StageType.Stage3 + " is started.", false);
			pushEmvContact(OSType.RBA);
			controllerAccess.updateStatus(StageType.Stage3 + " is finished.", false);

			controllerAccess.updateStatus("Push " + StageType.Form + " is started.", false);
			pushForm(OSType.RBA);
			controllerAccess.updateStatus("Push " + StageType.Form + " is finished.", false);

			DeviceRestart();
			deviceServiceDestroy();

			service = deviceServiceFactory(OSType.RBA);
			BlockProcessUntilDeviceRestart();

		} finally {
			deviceServiceDestroy();
		}
	}

	/**
	 * Every branch except Stage1 ends with an explicit restart. Every branch then recreates the
	 * service and blocks until the device is reachable or the wait times out.
	 */
	private void push(OSType OSFile) throws Exception {
		try {
			service = deviceServiceFactory(OSFile);
			checkConnection(OSFile);

			// A null stage makes this switch throw NullPointerException before any status is
			// posted.
			switch (stage) {
			case Stage1:
				controllerAccess.updateStatus(stage + " is started.", false);
				pushOS(OSFile);
				controllerAccess.updateStatus(stage + " is finished.", false);
				deviceServiceDestroy();
				service = deviceServiceFactory(OSFile);
				BlockProcessUntilDeviceRestart();
				break;
			case Stage2:
				controllerAccess.updateStatus(stage + " is started.", false);
				pushDataPackage(OSFile);
				controllerAccess.updateStatus(stage + " is finished.", false);
				DeviceRestart();
				deviceServiceDestroy();
				service = deviceServiceFactory(OSFile);
				BlockProcessUntilDeviceRestart();
				break;
			case Stage3:
				controllerAccess.updateStatus(stage + " is started.", false);
				pushEmvContact(OSFile);
				controllerAccess.updateStatus(stage + " is finished.", false);
				DeviceRestart();
				deviceServiceDestroy();
				service = deviceServiceFactory(OSFile);
				BlockProcessUntilDeviceRestart();
				break;
			case Form:
				controllerAccess.updateStatus("Push " + stage + " is started.", false);
				pushForm(OSFile);
				controllerAccess.updateStatus("Push " + stage + " is finished.", false);
				DeviceRestart();
				deviceServiceDestroy();
				service = deviceServiceFactory(OSFile);
				BlockProcessUntilDeviceRestart();
				break;
			case All:
				controllerAccess.updateStatus(StageType.Stage1 + " is started.", false);
				pushOS(OSFile);
				controllerAccess.updateStatus(StageType.Stage1 + " is finished.", false);

				deviceServiceDestroy();

				service = deviceServiceFactory(OSFile);
				BlockProcessUntilDeviceRestart();

				controllerAccess.updateStatus(StageType.Stage2 + " is started.", false);
				pushDataPackage(OSFile);
				controllerAccess.updateStatus(StageType.Stage2 + " is finished.", false);

				controllerAccess.updateStatus(StageType.Stage3 + " is started.", false);
				pushEmvContact(OSFile);
				controllerAccess.updateStatus(StageType.Stage3 + " is finished.", false);

				controllerAccess.updateStatus("Push " + StageType.Form + " is started.", false);
				pushForm(OSFile);
				controllerAccess.updateStatus("Push " + StageType.Form + " is finished.", false);

				DeviceRestart();

				deviceServiceDestroy();

				service = deviceServiceFactory(OSFile);
				BlockProcessUntilDeviceRestart();
				break;
			// Reached for any StageType constant not listed above.
			default:
				throw new Exception("The stage [" + stage + "] is not supported.");
			}
		}

		finally {
			deviceServiceDestroy();
		}
	}

	/**
	 * Checks two levels, filesDir/<OS>/<Stage1> and then <model> inside it. A missing level only
	 * posts a status and returns without throwing, so the caller goes on to its reboot wait as if
	 * the firmware had been sent.
	 */
	private void pushOS(OSType OSFile) throws Exception {
		String path = filesDir + File.separator + OSFile + File.separator + StageType.Stage1;
		String message = "The firmware is NOT sent, because";
		if (!(Paths.get(path).toFile().exists())) {
			LOG.info(message + " [" + StageType.Stage1 + "] folder not exist in [" + filesDir + File.separator + OSFile
					+ "].");
			controllerAccess.updateStatus(message + " [" + StageType.Stage1 + "] not exist (" + OSFile + ").", false);
			return;
		}

		path = filesDir + File.separator + OSFile + File.separator + StageType.Stage1 + File.separator
				+ terminalModelPath;
		if (!(Paths.get(path).toFile().exists())) {
			LOG.info(message + " [" + terminalModelPath + "] folder not exist in [" + filesDir + File.separator + OSFile
					+ File.separator + StageType.Stage1 + "].");
			controllerAccess.updateStatus(message + " [" + terminalModelPath + "] not exist in the "
					+ "[" + StageType.Stage1 + "] (" + OSFile + ").", false);
			return;
		}

		sendFileToTerminal(path);
	}

	/**
	 * OSFile must be non-null. RBA and BlueFin send the whole Stage2 folder, while UIA adds a slot
	 * subfolder.
	 */
	private void pushDataPackage(OSType OSFile) throws Exception {
		String path = "";
		String message = "The data package is NOT sent, because";
		if (OSFile != null) {
			switch (OSFile) {
			case RBA:
			case BlueFin:
				path = filesDir + File.separator + OSFile + File.separator + StageType.Stage2;
				if (!(Paths.get(path).toFile().exists())) {
					LOG.info(message + " [" + StageType.Stage2 + "] folder not exist in [" + filesDir + File.separator
							+ OSFile + "].");
					controllerAccess.updateStatus(message + " [" + StageType.Stage2 + "] not exist (" + OSFile + ").",
							false);
					return;
				}
				break;
			case UIA:
				// The cast assumes the current service is a UIADeviceService. The slot is read
				// from the device before any folder check, so this needs a live connection even
				// when the Stage2 folder is missing.
				String slot = ((UIADeviceService) service).getSlot(terminalCommConfig.getCommType().toString());

				path = filesDir + File.separator + OSFile + File.separator + StageType.Stage2;
				if (!(Paths.get(path).toFile().exists())) {
					LOG.info(message + " [" + StageType.Stage2 + "] folder not exist in [" + filesDir + File.separator
							+ OSFile + "].");
					controllerAccess.updateStatus(message + " [" + StageType.Stage2 + "] not exist (" + OSFile + ").",
							false);
					return;
				}

				// For example, a slot value S gives filesDir/UIA/<Stage2>/S, and only the files
				// directly inside it are sent.
				path = filesDir + File.separator + OSFile + File.separator + StageType.Stage2 + File.separator + slot;
				if (!(Paths.get(path).toFile().exists())) {
					LOG.info(message + " [" + slot + "] folder not exist in [" + filesDir + File.separator + OSFile
							+ File.separator + StageType.Stage2 + "].");
					controllerAccess.updateStatus(message + " [" + slot + "] not exist in the " + "["
							+ StageType.Stage2 + "] (" + OSFile + ").", false);
					return;
				}
				break;
			default:
				throw new Exception(
						"Firmware type [" + OSFile + "] not supported on push data package functionality.");
			}
			sendFileToTerminal(path);
		} else {
			throw new Exception("Firmware type is required.");
		}
	}

	/**
	 * Sends every regular file in the Stage3 folder. There is no model or slot subfolder at this
	 * step.
	 */
	private void pushEmvContact(OSType OSFile) throws Exception {
		String path = filesDir + File.separator + OSFile + File.separator + StageType.Stage3;
		String message = "The Emv data(s) is NOT sent, because";
		if (!(Paths.get(path).toFile().exists())) {
			LOG.info(message + " [" + StageType.Stage3 + "] folder not exist in [" + filesDir + File.separator + OSFile
					+ "].");
			controllerAccess.updateStatus(message + " [" + StageType.Stage3 + "] not exist (" + OSFile + ").", false);
			return;
		}
		sendFileToTerminal(path);
	}

	/**
	 * Walks three levels: Form, then <model>, then QuickChip or NoQuickChip. Each missing level
	 * gets its own status message and a silent return.
	 */
	private void pushForm(OSType OSFile) throws Exception {
		String quickChipPath = quickChip ? pathNameQuickChip : pathNameNoQuickChip;
		String path = filesDir + File.separator + OSFile + File.separator + StageType.Form;
		String message = "The form(s) is NOT sent, because";
		if (!(Paths.get(path).toFile().exists())) {
			LOG.info(message + " [" + StageType.Form + "] folder not exist in [" + filesDir + File.separator + OSFile
					+ "].");
			controllerAccess.updateStatus(message + " [" + StageType.Form + "] not exist (" + OSFile + ").", false);
			return;
		}

		path = filesDir + File.separator + OSFile + File.separator + StageType.Form + File.separator
				+ terminalModelPath;
		if (!(Paths.get(path).toFile().exists())) {
			LOG.info(message + " [" + terminalModelPath + "] folder not exist in [" + filesDir + File.separator + OSFile
					+ File.separator + StageType.Form + "].");
			controllerAccess.updateStatus(message + " [" + terminalModelPath + "] not exist in the "
					+ "[" + StageType.Form + "] (" + OSFile + ").", false);
			return;
		}

		path = filesDir + File.separator + OSFile + File.separator + StageType.Form + File.separator
				+ terminalModelPath + File.separator + quickChipPath;
		if (!(Paths.get(path).toFile().exists())) {
			LOG.info(message + " [" + quickChipPath + "] folder not exist in [" + filesDir + File.separator + OSFile
					+ File.separator + StageType.Form + File.separator + terminalModelPath + "].");
			controllerAccess.updateStatus(message + " [" + quickChipPath + "] not exist in the " + "["
					+ terminalModelPath + "] for " + "[" + StageType.Form + "] (" + OSFile + ").", false);
			return;
		}

		sendFileToTerminal(path);
	}

	// Factory
	private DeviceService deviceServiceFactory(OSType OSFile) throws Exception {
		switch (OSFile) {
		case RBA:
		case BlueFin:
			return DeviceServiceFactory.getDeviceService("BF" + terminalCommConfig.getTerminalType().toString(),
					terminalCommConfig);
		case UIA:
			return DeviceServiceFactory.getDeviceService(terminalCommConfig.getTerminalType().toString(),
					terminalCommConfig);
		default:
			throw new Exception("The Operating System file '" + OSFile + "' is not supported");
		}

	}

	/**
	 * Any exception from restartTerminal is swallowed, so "restarted" is posted whether or not the
	 * command succeeded.
	 */
	private void DeviceRestart() throws Exception {
		try {
			service.restartTerminal();
		} catch (Exception e) {
		}
		controllerAccess.updateStatus("The device is restarted.", false);
	}

	/**
	 * Sleeps a fixed 30 seconds, then polls canConnet once per second for up to 3 minutes, so the
	 * worst case is about 3.5 minutes. Exceptions from the wait are caught here, so callers
	 * continue normally.
	 */
	private void BlockProcessUntilDeviceRestart() {
		try {

			controllerAccess.updateStatus("Wait until the device has been restarted...", false);
			Thread.sleep(30000);

			CompletableFuture.supplyAsync(() -> {
				boolean controlEntry = true;
				while (controlEntry) {
					try {
						Thread.sleep(1000);
						// The loop ends when the device can connect. Each pass reads the service
						// field afresh.
						controlEntry = !service.canConnet();
					} catch (Exception e) {
						// An exception from canConnet also ends the loop, the same way a
						// successful connection does.
						controlEntry = false;
					}
				}
				return controlEntry;
			}).get(3, TimeUnit.MINUTES);

		} catch (Exception ex) {
			// Catches a timeout, an interruption or a failure inside the task. Each of these is
			// reported only as a timeout.
			LOG.debug("The device exceeded the waiting time - " + ex.getMessage());
			controllerAccess.updateStatus("The device exceeded the waiting time", false);
		}
	}

	/**
	 * The field is not set to null. A later call on the same instance calls destroy again, and any
	 * error from that is logged at debug level.
	 */
	private void deviceServiceDestroy() {
		if (service != null) {
			try {
				service.destroy();
			} catch (Exception ex) {
				LOG.debug("service.destroy error", ex);
			}
		}
	}

	/**
	 * Lists only the direct children of the folder and keeps regular files, so subfolders are
	 * neither sent nor searched. Files.list gives no guaranteed order, so the send order is
	 * unspecified. The stream is closed by try-with-resources.
	 */
	private List<File> findAllFile(String path) throws Exception {
		List<File> filesToSend;
		Path workPath = Paths.get(path);
		try (Stream<Path> stream = Files.list(workPath)) {
			filesToSend = stream.filter(x -> x.toFile().isFile()).map(x -> x.toFile()).collect(Collectors.toList());
		}
		return filesToSend;
	}

	/**
	 * A failed download only posts a status message. The method throws only when the folder holds
	 * no regular files at all, because noDownloadFile turns false after any attempt, whatever its
	 * result.
	 */
	private void sendFileToTerminal(String path) throws Exception {
		List<File> filesToSend = findAllFile(path);
		boolean noDownloadFile = true;
		for (File item : filesToSend) {
			String fileName = item.getName();
			controllerAccess.updateStatus("Download the " + fileName + " file is in process. It will take a while...",
					false);
			boolean result = service.downloadFile(item);
			if (result) {
				controllerAccess.updateStatus("Finished sending the " + fileName + " file.", false);
			} else {
				controllerAccess.updateStatus("The file sending FAILED [" + fileName + "].", false);
			}
			noDownloadFile = false;
		}
		if (noDownloadFile) {
			throw new Exception("No file was sent to the device.");
		}
	}

	/**
	 * A false result or an exception from canConnet both become "connect failed". RBA and BlueFin
	 * must also report a DEVICE entry exactly equal to the configured name. UIA skips this
	 * identity check.
	 */
	private void checkConnection(OSType OSFile) throws Exception {
		boolean canConnect = false;
		try {
			canConnect = service.canConnet();
		} catch (Exception e) {
			throw new Exception("connect failed");
		}
		if (!canConnect) {
			throw new Exception("connect failed");
		}

		switch (OSFile) {
		case RBA:
		case BlueFin:
			Map<String, String> deviceInfo = service.getDeviceInfo();
			if (!(deviceInfo.containsKey("DEVICE"))) {
				throw new Exception("connect failed.");
			}
			String deviceType = deviceInfo.get("DEVICE");
			String deviceTypeSelected = terminalCommConfig.getName();
			if (!(deviceType.equals(deviceTypeSelected))) {
				throw new Exception("connect failed.");
			}

			break;
		default:
			break;
		}

	}

	/**
	 * The new config is used from the next deviceServiceFactory call onward. A service that is
	 * already open keeps the config it was built with.
	 */
	public void setTerminalCommConfig(TerminalCommConfig terminalCommConfig) {
		this.terminalCommConfig = terminalCommConfig;
	}

	public void setFilesDir(String filesDir) {
		this.filesDir = filesDir;
	}

	/**
	 * Affects only the push path. The migrate methods always run every stage.
	 */
	public void setStage(StageType stage) {
		this.stage = stage;
	}

	public void setStatusListener(FXMLController controllerAccess) {
		this.controllerAccess = controllerAccess;
	}

}
