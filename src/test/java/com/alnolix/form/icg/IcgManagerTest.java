/*
 * Parses the form.icg resource next to this class with IcgManager. The result from getParsedICG
 * must hold the header first, then one typed element per entry in file order: bitmap, text,
 * button, signature, scrolling area and PIN entry. A second test parses another ICG file, written
 * into a temporary directory, with the same manager. The new result must have a fresh header at
 * index 0, while the header object taken before keeps its values.
 */
package com.alnolix.form.icg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcgManagerTest
{
	@Test
	void parsesHeaderAndEachElementKind() throws Exception
	{
		IcgManager manager = new IcgManager();
		// The resource resolves relative to this class's package. new File(URI) needs a file: URI,
		// so the resource must sit on the file system and not in a jar.
		manager.parseICG(new File(getClass().getResource("form.icg").toURI()));
		Vector v = manager.getParsedICG();
		// Seven entries means the header plus six elements, so adding an element to the resource
		// changes this count and shifts the casts below.
		assertEquals(7, v.size());

		IcgHeader header = (IcgHeader) v.get(0);
		assertEquals("T1", header.getTargetDevice());
		assertEquals(12, header.getFormNumber());
		assertTrue(header.getFormAttr()); // the header writes a transparent form as 0
		assertEquals("forms", header.getPath());

		BitmapElement bitmap = (BitmapElement) v.get(1);
		assertEquals("logo.bmp", bitmap.getImagePath());
		assertEquals(10, bitmap.getX());
		assertEquals(40, bitmap.getCY());

		TextElement text = (TextElement) v.get(2);
		assertEquals(5, text.getX());
		assertTrue(text.getItalics());
		assertEquals("Total", text.getText());

		ButtonElement button = (ButtonElement) v.get(3);
		assertEquals(9, button.getId());
		assertEquals("ok.bmp", button.getUpImage());

		SignatureElement signature = (SignatureElement) v.get(4);
		assertEquals(320, signature.getCX());
		assertTrue(signature.getShow());

		assertEquals(60, ((ScrollingElement) v.get(5)).getCY());

		PinEntryElement pin = (PinEntryElement) v.get(6);
		assertEquals(4, pin.getLength());
		assertTrue(pin.getBeep()); // the pin entry writes a set flag as 0
	}

	@Test
	void parsingASecondFormLeavesTheFirstFormsHeader(@TempDir Path dir) throws Exception
	{
		IcgManager manager = new IcgManager();
		manager.parseICG(new File(getClass().getResource("form.icg").toURI()));
		IcgHeader first = (IcgHeader) manager.getParsedICG().get(0);

		// The second file holds only a target device, a form number and a reference path line,
		// which is enough for a header.
		File second = Files.write(dir.resolve("second.icg"), List.of("Target Device=T2",
				"FormNumber->[formnumber:13]", "Reference Path Convention->other")).toFile();
		manager.parseICG(second);

		// These read the object fetched before the second parse, so they fail if the parser
		// overwrites that header instead of building a new one.
		assertEquals("T1", first.getTargetDevice());
		assertEquals(12, first.getFormNumber());
		assertEquals(13, ((IcgHeader) manager.getParsedICG().get(0)).getFormNumber());
	}
}
