/*
 * Runs ProcessingCore's UIA and RBA pushes of one stage folder against simulated terminals, then
 * checks what the terminal logged and which status lines reached the window. Each test lays out a
 * folder under the temporary directory, builds a TerminalCommConfig and calls Push_UIA or
 * Push_RBA. The window's overridden updateStatus collects the status lines in a shared list. The
 * UIA terminal writes to its own stream, while the RBA terminal's lines are taken from System.err,
 * which is swapped before each test and restored after it. ToolTestHome must be initialized before
 * FXMLController is first loaded, so the working directory it fixes lies under target.
 */
package com.braviren.terminalupdatetool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jpos.services.JposTestRegistry;
import com.braviren.terminalupdatetool.FXMLController.StageType;
import com.pelreria.paylink.device.service.base.TerminalCommConfig;
import com.pelreria.paylink.device.service.base.TerminalCommConfig.CommType;
import com.pelreria.paylink.device.service.base.TerminalCommConfig.TerminalType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import sim.UiaTerminal;

/**
 * A push of one stage through ProcessingCore as the update tool's window starts it (FXMLController.pushFiles): the
 * files of the stage's folder go to the terminal through the device layer, the terminal restarts, and the push waits
 * until it answers again. The window's status lines are collected from the controller's updateStatus.
 */
@Timeout(120)
class ProcessingCoreTest {

	static {
		// Reading the field forces ToolTestHome's static initializer to run here, before the
		// window field below loads FXMLController; the value itself is not used.
		ToolTestHome.WORKING_DIR.toString();
	}

	@TempDir
	Path files;
	/**
	 * Filled by the window's updateStatus; a copy-on-write list, so lines added from another
	 * thread are visible when the assertions read it.
	 */
	private final List<String> status = new CopyOnWriteArrayList<>();
	/**
	 * Only updateStatus is overridden: each status line is kept in arrival order and the finished
	 * flag is ignored.
	 */
	private final FXMLController window = new FXMLController() {
		@Override
		public synchronized void updateStatus(String line, boolean finished) {
			status.add(line);
		}
	};
	/**
	 * Collects what is written to System.err during a test, which the RBA tests read as the
	 * terminal's log.
	 */
	private final ByteArrayOutputStream rbaTerminal = new ByteArrayOutputStream();
	private PrintStream stderr;

	@BeforeEach
	void watchRbaTerminal() {
		stderr = System.err;
		System.setErr(new PrintStream(rbaTerminal, true));
	}

	@AfterEach
	void restore() {
		System.setErr(stderr);
		// Cleared so that the model set by one RBA test does not carry into the next.
		System.clearProperty("rba.terminal.model");
	}

	/**
	 * The port is null for the UIA test's HID connection and COM19 for the RBA tests' CDC
	 * connection.
	 */
	private static TerminalCommConfig config(TerminalType model, CommType commType, String port) {
		TerminalCommConfig config = new TerminalCommConfig();
		config.setTerminalType(model);
		config.setName(model.toString());
		config.setCommType(commType);
		config.setEmvEnabled(true);
		config.setPort(port);
		return config;
	}

	private void stage(String os, String stage, String file) throws Exception {
		Path folder = Files.createDirectories(files.resolve(os).resolve(stage));
		Files.write(folder.resolve(file), ("contents of " + file).getBytes());
	}

	@Test
	void uiaPushSendsTheStageRestartsAndWaitsForTheTerminal() throws Exception {
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		UiaTerminal terminal = new UiaTerminal("iPP350", new PrintStream(shown, true));
		JposTestRegistry.set("iPP350_LD", "port", terminal.startTcp(0)); // the UIA driver's LineDisplay of jpos.xml
		try {
			stage("UIA", "Stage3", "EMVCONTACT.XML");
			new ProcessingCore(config(TerminalType.iPP350, CommType.HID, null), files.toString(), StageType.Stage3,
					"iPP350", false, window).Push_UIA();
		} finally {
			// Stopped in finally, so the terminal is shut down even when the push throws.
			terminal.stop();
		}
		String log = shown.toString();
		assertTrue(log.contains("saved EMVCONTACT.XML: 26 bytes"), log);
		// The restart must come after the file was saved.
		assertTrue(log.indexOf("restarting the terminal's application") > log.indexOf("saved EMVCONTACT.XML"), log);
		// lastIndexOf finds a connection made after the restart, which shows the push waited for
		// the terminal to answer again.
		assertTrue(log.lastIndexOf("host connected") > log.indexOf("restarting"), "connected again after the restart");
		assertTrue(status.contains("Finished sending the EMVCONTACT.XML file."), status.toString());
		// The restart line must come directly after the stage's finish line.
		assertEquals("The device is restarted.", status.get(status.indexOf("Stage3 is finished.") + 1));
		assertFalse(status.contains("The device exceeded the waiting time"), status.toString());
	}

	@Test
	void rbaPushSendsTheStageRestartsAndWaitsForTheTerminal() throws Exception {
		// Sets the model the RBA terminal presents; here it matches the configured iSC250, so the
		// push goes ahead.
		System.setProperty("rba.terminal.model", "iSC250");
		stage("RBA", "Stage3", "EMVCONTACT.XML");
		new ProcessingCore(config(TerminalType.iSC250, CommType.CDC, "COM19"), files.toString(), StageType.Stage3,
				"iSC250", false, window).Push_RBA();
		String terminal = rbaTerminal.toString();
		assertTrue(terminal.contains("terminal: stored file EMVCONTACT.XML (26 bytes"), terminal);
		// The reboot must follow the stored file.
		assertTrue(terminal.indexOf("terminal: reboots") > terminal.indexOf("stored file"), terminal);
		assertTrue(status.contains("Finished sending the EMVCONTACT.XML file."), status.toString());
		assertEquals("The device is restarted.", status.get(status.indexOf("Stage3 is finished.") + 1));
		assertFalse(status.contains("The device exceeded the waiting time"), status.toString());
	}

	@Test
	void rbaPushToAnotherModelIsRefusedBeforeAnythingIsSent() throws Exception {
		// The terminal presents iPP350, while both the config and the model argument say iSC250.
		System.setProperty("rba.terminal.model", "iPP350");
		stage("RBA", "Stage3", "EMVCONTACT.XML");
		ProcessingCore core = new ProcessingCore(config(TerminalType.iSC250, CommType.CDC, "COM19"), files.toString(),
				StageType.Stage3, "iSC250", false, window);
		// The push fails with "connect failed.", and, as checked next, no file reaches the
		// terminal.
		assertEquals("connect failed.", assertThrows(Exception.class, core::Push_RBA).getMessage());
		assertFalse(rbaTerminal.toString().contains("stored file"), rbaTerminal.toString());
	}
}
