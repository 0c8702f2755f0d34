package com.alnolix.form;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This class opens up the ICG (form) file and reads its contents and searches
 * for all the images it uses.
 */
public final class ICGForm {
	private Set imgFileSet;

	private boolean _sigBox;

	private boolean _scrollArea;

	private boolean _ctrlBtn;

	private boolean _checkBox;

	private boolean _radioBtn;

	private File _IcgFile;

	private String _formVersion;

	// Log Handler
	private static Logger s_Logger = Logger.getLogger(ICGForm.class);

	public ICGForm() {
		reset();
	}

	private void reset() {

		imgFileSet = new TreeSet();
		_ctrlBtn = false;
		_checkBox = false;
		_radioBtn = false;
		_sigBox = false;
		_scrollArea = false;
		_IcgFile = null;
		_formVersion = "";
	}

	/**
	 * Returns the images used in the form file.
	 * 
	 * @return the images used in form file
	 */
	public Set getImgFileSet() {

		return imgFileSet;
	}

	/**
	 * Reads the ICG file line by line, noting which controls the form uses,
	 * its version, and the images and other files it refers to.
	 * 
	 * @param f
	 *            the ICG File
	 * @throws Exception
	 *             if the file could not be read
	 */
	public void vReadData(File f) throws Exception {
		BufferedReader buf = null;
		reset();
		_IcgFile = f;

		// Only the debug text depends on existence; a missing file still reaches the reader below
		// and fails there.
		s_Logger.debug((_IcgFile.exists()) ? f.getName()
				: "File does not exist");
		try {

			// Any failure inside this block, including a malformed hex value or bad substring
			// bounds, is rethrown as a plain Exception without its cause.
			buf = new BufferedReader(new FileReader(_IcgFile));
			// skip the header
			buf.readLine();
			// raw read
			String raw = "";
			// The first line is the header and was skipped above, so control markers on it are
			// never seen.
			while ((raw = buf.readLine()) != null) {
				if (raw.startsWith("Button->")) {
					// A Button line with no type tag, or with a type other than 0, 1 or 2, is
					// counted as a control button.
					if (raw.indexOf("[type:0]", 0) != -1) {
						_ctrlBtn = true;
					} else if (raw.indexOf("[type:1]", 0) != -1) {
						_radioBtn = true;
					} else if (raw.indexOf("[type:2]", 0) != -1) {
						_checkBox = true;
					} else {
						_ctrlBtn = true;
					}
				} else if (raw.startsWith("InputMethod")) {
					// Parses the text between the first ':' and the first ']' as hex; a line such
					// as "InputMethod->[x:1A]" yields 26, which counts as a control button because
					// it is above zero.
					if (Integer.parseInt(raw.substring(raw.indexOf(':') + 1,
							raw.indexOf(']')).trim(), 16) > 0) {

						_ctrlBtn = true;
					}
				} else if (raw.startsWith("FormAttributes")) {
					int i = raw.lastIndexOf("version:");
					int j = raw.indexOf(']', i);

					// A line that starts with "version:" gives i == 0 and is ignored; the version
					// runs from after the 8-character "version:" to the next ']'.
					if (i > 0) {
						_formVersion = raw.substring(i + 8, j).trim();
					}
				} else if (raw.startsWith("Signature->")) {
					_sigBox = true;
				} else if (raw.startsWith("ScrollingReceipt->")) {
					_scrollArea = true;
				} else if (raw.startsWith("FormPalette->")) {
					int i = raw.lastIndexOf("filename:");
					int j = raw.lastIndexOf("plt]");
					if (j > 0) {
						// The slice ends at j + 3, so "plt" is kept and the closing ']' is
						// dropped.
						String filename = raw.substring(i + 9, j + 3).trim();
						imgFileSet.add(filename);
					}

				} else if (raw.startsWith("Filename->")) {
					int i = raw.lastIndexOf("file:");
					int j = raw.lastIndexOf(".txt]");
					if (j == -1) {
						j = raw.lastIndexOf(".scr]");
					}
					if (j == -1) {
						j = raw.lastIndexOf(".icg]");
					}

					// The text, script or form file name runs from after "file:" (5 characters) to
					// the end of the 4-character extension.
					if (j > 0) {
						String filename = raw.substring(i + 5, j + 4).trim();
						imgFileSet.add(filename);
					}
				}

				// extract bitmap
				if (raw.lastIndexOf(".bmp]") != -1) {
					int last = raw.length();
					int loc = 0;
					int k = 0;

					do {
						loc = raw.lastIndexOf(".bmp]", last);

						if (loc != -1) {
							// The name begins after the nearest ':' before the extension; setting
							// last to k moves the next search to the left of this name, so every
							// ".bmp]" on the line is found, working from right to left.
							k = raw.lastIndexOf(':', loc);
							imgFileSet.add(raw.substring(k + 1, loc + 4));
							last = k; // reset to search again
						}
					} while (loc != -1);
				}

				// extract gif
				if (raw.lastIndexOf(".gif]") != -1) {
					int last = raw.length();
					int loc = 0;
					int k = 0;

					do {
						loc = raw.lastIndexOf(".gif]", last);

						if (loc != -1) {
							k = raw.lastIndexOf(':', loc);
							imgFileSet.add(raw.substring(k + 1, loc + 4));
							last = k; // reset to search again
						}
					} while (loc != -1);
				}

			} // end of while

		} catch (Exception e) {
			throw new Exception("Could not read .ICG file");
		} finally {
			try {
				if (buf != null) {
					buf.close();
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Signature Box
	 * 
	 * @return true if form has a valid signature box, false otherwise
	 */
	public boolean hasSignatureBox() {
		return _sigBox;
	}

	/**
	 * 
	 * @return true if form uses scroll area, false otherwise
	 */
	public boolean hasScrollArea() {
		return _scrollArea;
	}

	/**
	 * 
	 * @return true if form uses control buttons, false otherwise
	 */
	public boolean hasControlButton() {
		return _ctrlBtn;
	}

	/**
	 * 
	 * @return true if form uses check box, false otherwise
	 */
	public boolean hasCheckBox() {
		return _checkBox;
	}

	/**
	 * 
	 * @return true if form uses radio button, false otherwise
	 */
	public boolean hasRadioButton() {
		return _radioBtn;
	}

	public File getIcgFile() {
		return _IcgFile;
	}

	public String getFormVersion() {
		return _formVersion;
	}
}
