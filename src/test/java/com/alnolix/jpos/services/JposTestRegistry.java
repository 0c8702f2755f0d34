package com.alnolix.jpos.services;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import jpos.loader.JposServiceLoader;

/**
 * The JavaPOS registry for tests. The config loader reads its registry once per JVM, when the first control is
 * opened, from the file that the system property jpos.config.populatorFile names; all test classes of a run share
 * it. So the tests load it from their own copy of jpos.xml, and each test points the entries it opens at its own
 * stand-in in the loaded registry: the factory is handed that JposEntry, so a property changed there reaches the
 * service.
 */
public final class JposTestRegistry {

	static {
		// REPLACE_EXISTING, because a copy from the previous run stays under target.
		Path copy = Paths.get("target", "test-jpos.xml");
		try {
			Files.copy(Paths.get("target", "classes", "jpos.xml"), copy, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// This has to run before any control is opened in the JVM; later changes to the property
		// are never read.
		System.setProperty("jpos.config.populatorFile", copy.toString());
	}

	private JposTestRegistry() {
	}

	/** Sets a property of an entry in the loaded registry, e.g. ("TeliumMSR", "port", 41234). */
	public static void set(String logicalName, String property, Object value) {
		// The change lasts for the rest of the JVM and is seen by every later test, so a test that
		// changes a property restores it.
		JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName).modifyPropertyValue(property,
				value);
	}
}
