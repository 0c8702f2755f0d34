/*
 * Writes small form text files into a JUnit temporary directory and checks how ICForm reads them:
 * the form number, the signature and button flags, the boxes and the text, and the download
 * packets built from them. The other tests check that a bad value or a path that does not exist
 * gives FormException, and that saving to a path whose directory does not exist fails. Each test
 * makes its own ICForm and gets a fresh directory, so no test sees another's file.
 */
package com.alnolix.form;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jpos.UIAMessageMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ICForm reading a form text file, then building the download packets the et1k FormService sends.
 */
class ICFormTest {

	@TempDir
	Path dir;

	/**
	 * Files.write with no options creates or truncates sigform.frm, so each call replaces the file
	 * and returns the same path.
	 */
	private File form(String... lines) throws Exception {
		return Files.write(dir.resolve("sigform.frm"), List.of(lines)).toFile();
	}

	@Test
	void readsTheFormFileAndBuildsItsDownloadPackets() throws Exception {
		ICForm form = new ICForm();
		form.vReadData(form("Form Generator header",
				"FormNumber->[formnumber:7]",
				"Signature->[x:2][y:3][cx:20][cy:6]",
				"Button->[x:1][y:12][cx:4][cy:2][id:2]",
				"Button->[x:10][y:12][cx:4][cy:2][id:1]",
				"Text->[x:1][y:1][font:0][italics:0][underline:0][reverse:0][text:Sign here]"));

		assertEquals(7, form.iGetFormNumber());
		assertTrue(form.bFormHasSignature());
		assertTrue(form.bFormHasButtons());
		assertTrue(form.getCompleteButton());
		assertFalse(form.bFormHasBitmap());
		// vBoxes keeps the buttons in file order: element 0 is the id 2 button at x 1, and element
		// 1 is the one at x 10.
		assertEquals(2, ((CMControlBoxControl) form.vBoxes.elementAt(0)).getId());
		assertEquals(10, ((CMControlBoxControl) form.vBoxes.elementAt(1)).getX());
		assertEquals("Sign here", ((CMTextControl) form.vText.elementAt(0)).getText());

		// The first packet carries the signature, the buttons and the text. The second packet is
		// checked only by its first four bytes and its LRC.
		byte[][] packets = form.makeDownloadData();
		byte[] first = packets[0];
		byte[] expected = {0x05, 36, 0x11, 0, 0,
				3, 3, 2, 6, 20,                 // type, signature y x cy cx
				2, 0, 0, 4, 2, 12, 1, 0x31, 1, 12, 10, 0x31, // buttons: count, then id y x size
				9, 1, 1, 0, 'S', 'i', 'g', 'n', ' ', 'h', 'e', 'r', 'e'};
		// The final byte is left out of the comparison, and hasValidLRC then checks the whole
		// packet, that byte included.
		assertArrayEquals(expected, Arrays.copyOf(first, first.length - 1));
		assertTrue(UIAMessageMapper.hasValidLRC(first));
		assertTrue(UIAMessageMapper.hasValidLRC(packets[1]));
		assertArrayEquals(new byte[] {0x05, 0x05, 0x11, 0x01}, Arrays.copyOf(packets[1], 4));
	}

	@Test
	void aMalformedLineGivesFormException() throws Exception {
		// x:one is not a number, so the reader must report it as FormException and not let a parse
		// error through. A file that does not exist must give the same type.
		File file = form("Form Generator header", "Button->[x:one][y:12][cx:4][cy:2][id:1]");
		assertThrows(FormException.class, () -> new ICForm().vReadData(file));
		assertThrows(FormException.class, () -> new ICForm().vReadData(dir.resolve("missing.frm").toFile()));
	}

	@Test
	void aSaveThatCannotWriteTheFileFails() throws Exception {
		ICForm form = new ICForm();
		form.vReadData(form("Form Generator header", "FormNumber->[formnumber:7]"));
		// The directory named missing is never created, so the file cannot be opened for writing;
		// the test asks only for some RuntimeException.
		String path = dir.resolve("missing").resolve("sigform.frm").toString();
		assertThrows(RuntimeException.class, () -> form.vSaveFile(path));
	}
}
