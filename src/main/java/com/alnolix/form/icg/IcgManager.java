package com.alnolix.form.icg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Vector;

/*
 * This class provide APIs that execute command to process ICG files
 * All APIs efficiently interact with all the classes of ICG.
 * This provides a high level interaction, as the detailed discussion of implementations
 * are hidden from the user.
 * 
 */
public class IcgManager implements IcgConst {

	/**
	 * Matches the extension without regard to case, so "a.icg" and "A.ICG" both pass.
	 */
	private class ICGFileAcceptor implements FilenameFilter {
		

		/*
		 * Accept only .icg files
		 */
		public final boolean accept(File dir, String name) {

			boolean retval = false;
			if (name.toUpperCase().endsWith(".ICG")) 
				retval = true;
			
			return retval;
		}
	}

	/**
	 * One parser is shared by all parse calls; parseICG clears it in its finally block so one
	 * file's values do not carry into the next.
	 */
	IcgParser parser = new IcgParser();

	/**
	 * Write to an ICG file. 
	 * @param fileName String filename with full  path
	 */
	public void writeICG(String fileName) {

		IcgWriter.writeICGFile(fileName);
	}

	/**
	 * Write to an ICG file. 
	 * @param file file object
	 */
	public void writeICG(File file) {

		IcgWriter.writeICGFile(file);

	}

	/**
	 * Serialize an ICG file. 
	 * @param fileName String filename with full absolute path
	 */
	public boolean serializeICG(String fileName) {

		return IcgContainer.serializeICG(fileName);

	}

	/**
	 * Retrieve a serialized object of ICG file. 
	 * @param fileName String filename with full absolute 
	 * path
	 * @return Vector Vector containing a single object a Serialized object of ICG file
	 * null if object does not exist
	 */
	static public Vector getSerializedICG(String fileName) {

		return IcgContainer.getSerializedICG(fileName);

	}

	/**
	 * Update an Vector with the parsed object of ICG file. 
	 * @param icgVector an Vector with a single ICG file object
	 */
	public void updateICG(Vector icgVector) {

		IcgContainer.updateVector(icgVector);
	}

	/**
	 * Retrieve a parsed object of ICG file. 
	 * @return Vector Vector containing a single object a Parsed object of ICG file
	 * null if object does not exist
	 * Calling parseICG(..); immediately before to ensure the
	 * Vector has some object
	 */
	public Vector getParsedICG() {

		return IcgContainer.getICGVector();

	}

	/**
	 * Serialize all ICG file in a directory. 
	 * @param dirName directory location of ICG files
	 * @return boolean always false
	 */
	public boolean serializeAllICG(String dirName) {

		File dir = null;
		boolean result = false;

		try {
			dir = new File(dirName);
			// Creates the directory if it is missing, so a new path lists no files and nothing is
			// serialized.
			dir.mkdirs();
			String[] files = dir.list(new ICGFileAcceptor());

			// If dirName names a file rather than a directory, list returns null; the exception
			// this causes here is swallowed by the catch below.
			for (int i = 0; i < files.length; i++) {

				System.out.println("File " + files[i]);
				File curFile = new File(dirName + File.separatorChar + files[i]);
				
				// Removes the four characters of ".icg", so "form1.icg" is written as "form1.ser"
				// in the same directory.
				String fileName = files[i].substring(0, files[i].length()-4);
				System.out.println(fileName);
				// Parse the ICG file
				this.parseICG(curFile);

				System.out.println(dirName + File.separatorChar + fileName + ".ser");
				// Serialize the ICG data
				IcgContainer.serializeICG(dirName + File.separatorChar + fileName + ".ser");
			} // for

		} catch (Exception e1) {}

		// Nothing sets result, so the method always returns false, whether or not any file was
		// serialized.
		return result;

	}

	/**
	 * Parse an ICG file. 
	 * @param fileName String filename with full path
	 * @return boolean always false
	 */
	public boolean parseICG(String fileName) {

		boolean retval = false;

		File file = new File(fileName);
		// A missing file returns false without touching the parser.
		if (!file.exists())
			return false;

		retval = parseICG(file);

		return retval;

	} // Method

	/**
	 * Parse an ICG file. 
	 * @param file a file object containing full path
	 * @return boolean always false
	 */
	public boolean parseICG(File file) {

		// Never set to true, so this method always returns false; callers cannot use the result to
		// tell success from failure.
		boolean retval = false;
		FileReader fr = null;

		try {
			fr = new FileReader(file);
		} catch (FileNotFoundException e) {
			retval = false;
			e.printStackTrace();
			// Returns before the finally block is set up, so the parser is not cleared on this
			// path.
			return retval;
		}
		/* Create object of LineNumberReader */
		LineNumberReader lr = new LineNumberReader(fr);

		/* Variable used to read each line of text file */
		String str = null;
		try {

			// Lines are routed by prefix and matched in this order; a line with no known prefix is
			// ignored.
			while ((str = lr.readLine()) != null) {

				if (str.startsWith("Ingenico Form Generator - Version ")) {

					parser.parseHeader(1, str);

				} // if
				else if (str.startsWith("Target Device=")) {

					parser.parseHeader(2, str);

				} // else if
				else if (str.startsWith("Target App=")) {

					parser.parseHeader(3, str);

				} // else if
				else if (str.startsWith("FormPath->[delimiter:")) {

					parser.parseHeader(4, str);

				} // else if
				else if (str.startsWith("FormNumber->[formnumber:")) {

					parser.parseHeader(5, str);

				} // else if
				else if (str.startsWith("FormBGColor->[formbgcolor:")) {

					parser.parseHeader(6, str);

				} // else if
				else if (str.startsWith("FormAttr->[transparent:")) {

					// The numbers passed to parseHeader do not follow the order of the tests: the
					// transparent line uses 8 and the foreground line uses 7.
					parser.parseHeader(8, str);

				} // else if
				else if (str.startsWith("FormFGColor->[formfgcolor:")) {

					parser.parseHeader(7, str);

				} // else if
				else if (str.startsWith("Reference Path Convention->")) {

					// For fetching the path of form
					parser.parseHeader(9, str);
					// The header object is only stored here, so a file without this line adds no
					// header even if the other header lines were read.
					parser.addHeader();

				} // else if

				else if (str.startsWith("Bitmap->[file:")) {

					// Only the text after the prefix is passed on; each element is added to the
					// container as soon as its line is parsed.
					parser.parseBitmap(str.substring("Bitmap->[file:".length()));
					parser.addBitmap();
				} // else if
				else if (str.startsWith("Signature->")) {

					parser.parseSignature(str.substring("Signature->".length()));
					parser.addSignature();

				} // else if
				else if (str.startsWith("Text->")) {

					parser.parseText(str.substring("Text->".length()));
					parser.addText();

				} // else if
				else if (str.startsWith("Button->")) {

					parser.parseButton(str.substring("Button->".length()));
					parser.addButton();

				} // else if
				else if (str.startsWith("ScrollingReceipt->")) {

					parser.parseScrolling(str.substring("ScrollingReceipt->".length()));
					parser.addScrolling();
				} // else if
				else if (str.startsWith("PinEntry->")) {

					parser.parsePinEntry(str.substring("PinEntry->".length()));
					parser.addPinEntry();
				}
			} // while loop

		} catch (IOException e) {

			retval = false;
			e.printStackTrace();

		} finally {

			// Clear all values as the same objects are used for parsing
			parser.update();

			try {
				// If fr.close throws, lr.close is skipped.
				fr.close();
				lr.close();
			} catch (IOException e) {

				e.printStackTrace();

			}
		} // finally

		return retval;

	} // Method
}
