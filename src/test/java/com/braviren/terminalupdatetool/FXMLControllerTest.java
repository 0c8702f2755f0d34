/*
 * Loads the update tool's Scene.fxml on a running JavaFX toolkit and drives its choice boxes and
 * push action. Before loading, it creates empty UIA and RBA folders under the tool's working
 * directory; the controller builds its model and stage choices from these. It also has
 * JposTestRegistry initialise first. onFx runs each UI read and write on the FX thread and waits
 * for the result. The push test restores and saves the registry's entries when it ends.
 */
package com.braviren.terminalupdatetool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnolix.jpos.services.JposTestRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.xml.SimpleXmlRegPopulator;
import jpos.loader.JposServiceLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The update tool's window as MainApp loads it (/fxml/Scene.fxml with FXMLController), on the JavaFX toolkit: it
 * needs a display (under Xvfb in CI). The working directory holds the folders a chosen zip is extracted to.
 */
@Timeout(120)
class FXMLControllerTest {

	private static FXMLLoader window;

	@BeforeAll
	static void openWindow() throws Exception {
		Path dir = ToolTestHome.WORKING_DIR;
		// The layout is action/stage/model. UIA gives the models iSC250 and iPP350_2 (from Stage1)
		// and the stages Stage1, Stage3 and Form; RBA gives the model iPP320 and the stages Stage1
		// and Stage2.
		for (String folder : new String[] {"UIA/Stage1/iSC250", "UIA/Stage1/iPP350_2", "UIA/Stage3", "UIA/Form",
				"RBA/Stage1/iPP320", "RBA/Stage2"}) {
			Files.createDirectories(dir.resolve(folder));
		}
		Class.forName(JposTestRegistry.class.getName()); // the tests' own copy of jpos.xml, before the registry loads
		CountDownLatch started = new CountDownLatch(1);
		// Platform.startup may only be called once per JVM. The latch waits until the toolkit is
		// running.
		Platform.startup(started::countDown);
		started.await();
		window = onFx(() -> {
			FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("/fxml/Scene.fxml"));
			loader.load();
			return loader;
		});
	}

	private static <T> T onFx(Callable<T> call) throws Exception {
		// get rethrows any failure from the FX thread wrapped in an ExecutionException, and gives
		// up with a TimeoutException after 30 seconds.
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	private static ChoiceBox<String> choice(String id) {
		// Looks up controls by their fx:id in the loader's namespace.
		return (ChoiceBox<String>) window.getNamespace().get(id);
	}

	private static Set<String> items(String id) throws Exception {
		// Copies the items on the FX thread into a Set, so the comparison ignores order.
		return onFx(() -> Set.copyOf(choice(id).getItems()));
	}

	@Test
	void theFoldersBecomeTheModelsAndStagesOfTheAction() throws Exception {
		assertEquals(Set.of("iSC250", "iPP350_2"), items("terminalModel"));
		// The controller adds "All" to the stage folders found on disk.
		assertEquals(Set.of("Stage1", "Stage3", "Form", "All"), items("StageModel"));
		onFx(() -> {
			choice("actionModel").setValue("Push RBA");
			return null;
		});
		assertEquals(Set.of("iPP320"), items("terminalModel"));
		assertEquals(Set.of("Stage1", "Stage2", "All"), items("StageModel"));
		// Switches the window back to Push UIA, since both tests share the window and may run in
		// either order.
		onFx(() -> {
			choice("actionModel").setValue("Push UIA");
			return null;
		});
	}

	@Test
	void aUiaPushWritesTheRegistryEntryOfTheModel() throws Exception {
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		// Snapshot of the registry's entries, restored in the finally block.
		List<?> before = Collections.list(registry.getEntries());
		try {
			TextArea status = onFx(() -> {
				choice("terminalModel").setValue("iSC250");
				choice("StageModel").setValue("Stage1");
				choice("conType").setValue("USB HID");
				((FXMLController) window.getController()).pushFileClicked(null);
				return (TextArea) window.getNamespace().get("statusText");
			});
			// The push runs in the background, so the status text is polled every 100 ms. The
			// class's 120-second timeout bounds this wait.
			while (!onFx(status::getText).contains("Updated jpos entry successfully")) {
				Thread.sleep(100);
			}
			SimpleXmlRegPopulator saved = new SimpleXmlRegPopulator();
			// Re-reads the file named by jpos.config.populatorFile, which checks what was written
			// to disk rather than what is in memory.
			saved.load(Paths.get(System.getProperty("jpos.config.populatorFile")).toAbsolutePath().toString());
			List<?> entries = Collections.list(saved.getEntries());
			assertEquals(1, entries.size());
			JposEntry entry = (JposEntry) entries.get(0);
			assertEquals("iSC250_LD", entry.getLogicalName());
			assertEquals("LineDisplay", entry.getPropertyValue("deviceCategory"));
			assertEquals("com.alnolix.jpos.services.telium.LineDisplayService", entry.getPropertyValue("serviceClass"));
			assertEquals("HID", entry.getPropertyValue("deviceBus"));
			assertEquals("HID0", entry.getPropertyValue("portName"));
			// The product id is compared as the Integer 116.
			assertEquals(116, entry.getPropertyValue("productId"));
			assertEquals("LDSC250.K3Z", entry.getPropertyValue("linedisplay"));
			// Waiting for the connect attempt to finish keeps the tool's background work from
			// overlapping the registry restore below.
			while (!onFx(status::getText).contains("connect failed")) { // no terminal on USB HID here
				Thread.sleep(100);
			}
		} finally {
			// Replaces all current entries with the snapshot and saves, so the file is back to its
			// earlier content.
			for (Object entry : Collections.list(registry.getEntries())) {
				registry.removeJposEntry((JposEntry) entry);
			}
			before.forEach(entry -> registry.addJposEntry((JposEntry) entry));
			registry.save();
		}
	}
}
