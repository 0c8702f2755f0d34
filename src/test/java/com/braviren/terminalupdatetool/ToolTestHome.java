package com.braviren.terminalupdatetool;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The update tool keeps its working directory under user.home, fixed when FXMLController is loaded. The tests load
 * it with user.home in target, so they never touch the user's own.
 */
final class ToolTestHome {

	static final Path WORKING_DIR;

	static {
		String home = System.getProperty("user.home");
		// user.home is changed only while FXMLController's static workingDir is read, then put
		// back. If FXMLController loads before this class, the directory stays under the real
		// home.
		System.setProperty("user.home", Paths.get("target", "tool-home").toAbsolutePath().toString());
		WORKING_DIR = Paths.get(FXMLController.workingDir);
		System.setProperty("user.home", home);
	}

	private ToolTestHome() {
	}
}
