/*
 * Holds a form definition that is read from a line-based text file, written back in the same
 * format and encoded as byte packets for download. vReadData matches each line by its leading
 * keyword and fills three vectors: text controls, boxes (buttons and survey boxes) and script
 * areas (scripts, plus at most one signature and one line display). It also sets the keypad,
 * keyboard, bitmap and form-number settings. vSaveFile renumbers duplicate script IDs and sorts
 * the boxes before writing them out. makeDownloadData serialises the same vectors and records the
 * survey question count that baConvertToStored copies into its header, so that byte is only
 * current after makeDownloadData has run.
 */
package com.alnolix.form;

import com.alnolix.util.IngenicoUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

public final class ICForm {


	//form
	private static final int MAX_SIG_AREAS = 8;
	/**
	 * Caps vBoxes at eight entries in vReadData and sizes the fixed arrays in vSortButtonVector
	 * and makeDownloadData, which rely on that cap; MAX_SIG_AREAS does the same for vScripts.
	 */
	private static final int MAX_BOX_AREAS = 8;

	/**
	 * Buttons (CMControlBoxControl) and survey boxes (CMSurveyControl) share this vector; sorting
	 * and download code cast every non-button entry to CMSurveyControl.
	 */
	public Vector vBoxes;
	public Vector vText;
	/**
	 * Script areas, and at most one signature and one line display when filled by vReadData, told
	 * apart only by getTag.
	 */
	public Vector vScripts;

	public boolean bHasKeypad;
	public boolean bHasKeyboard;

	private boolean bHasSig;
	private boolean bHasLD;
	private boolean bHasFormNumber;

	public String sBitMapName;
	public String sStoredFileName;
	/**
	 * -1 means no form number was read; iGetFormNumber maps it to 1 and vSaveFile then omits the
	 * FormNumber line.
	 */
	public int iCurrFormNumber;

	public String sCurrFile;
	public String sCurrDir;

	//controls
	public static final int CTRL_TEXT = 0;
	/**
	 * Tag values returned by getTag, used to tell controls apart inside the shared vectors.
	 */
	public static final int CTRL_SURVEY = 1;
	public static final int CTRL_SCRIPT = 2;
	public static final int CTRL_SIGNATURE = 3;
	public static final int CTRL_BUTTON = 4;
	public static final int CTRL_KEYBOARD = 5;
	public static final int CTRL_KEYPAD = 6;
	public static final int CTRL_BITMAP = 7;
	public static final int CTRL_LINEDISPLAY = 8;

	//form type
	public static final int FORM_CHARGE = 1;
	public static final int FORM_SURVEY = 2;
	public static final int FORM_FORM = 3;
	public static final int FORM_STORED = 4;

	//for complete button
	private boolean bCompleteButton = true;

	//for tracking the number
	// of survey questions processed
	private int _numOfSurveyQs = 0;

	/** Logger for this class. */
	private static Logger logger = Logger.getLogger(ICForm.class);

	/**
	 * Default Constructor.
	 */
	public ICForm() {
		vBoxes = new Vector(MAX_BOX_AREAS);
		vText = new Vector();
		vScripts = new Vector(MAX_SIG_AREAS);
		iCurrFormNumber = -1;
		bHasKeypad = false;
		bHasKeyboard = false;
		bHasSig = false;
		bHasLD = false;
		bHasFormNumber = false;
		sCurrFile = "";
		sCurrDir = "";
		sBitMapName = null;
		sStoredFileName = null;
	}

	/**
	 * Reflects only the last Button line read: true if that line carried [id:1], and also true
	 * when the form has no buttons at all.
	 */
	public boolean getCompleteButton() {
		return bCompleteButton;
	}

	/**
	 * Replaces the current form with the file's contents, matching each line after the header by
	 * its prefix, so unknown lines are ignored. Boxes or script areas beyond eight, and any second
	 * Signature or LineDisplay, are dropped.
	 */
	public void vReadData(File file) throws FormException {
		BufferedReader br = null;
		boolean flag = false;
		// flag1 and flag2 admit only the first Signature and the first LineDisplay line.
		boolean flag1 = false;
		boolean flag2 = false;
		vBoxes = new Vector(MAX_BOX_AREAS);
		vText = new Vector();
		vScripts = new Vector(MAX_SIG_AREAS);
		iCurrFormNumber = -1;
		bHasKeypad = false;
		bHasKeyboard = false;
		bCompleteButton = true;
		sBitMapName = null; // Reset the bitmap filename

		try {
			br = new BufferedReader(new FileReader(file));
			br.readLine(); // Skip the header line
			String s;
			while ((s = br.readLine()) != null) {
				if (s.startsWith("FormNumber")) {
					// Get the form number
					bHasFormNumber = true;
					s = CMBaseControl.getField(s, "formnumber");
					if (s != null) {
						iCurrFormNumber = Integer.parseInt(s);
					}
				} else if (s.startsWith("Keypad")) {
					// Keypad and Keyboard exclude each other and clear any bitmap, so whichever of
					// these lines comes last wins; a later Bitmap line sets the names again.
					bHasKeypad = true;
					bHasKeyboard = false;
					sBitMapName = null;
					sStoredFileName = null;
				} else if (s.startsWith("Keyboard")) {
					bHasKeyboard = true;
					bHasKeypad = false;
					sBitMapName = null;
					sStoredFileName = null;
				} else if (s.startsWith("Bitmap")) {
					// 14 is the length of the prefix Bitmap->[file: and the dropped last character
					// is the closing bracket, so Bitmap->[file:logo] yields logo.
					sBitMapName = s.substring(14, s.length() - 1);
					sStoredFileName = sBitMapName;
				}
				else if (s.startsWith("Text")) {
					// Drops the seven characters Text->[ and hands the rest to the control to
					// parse.
					vText.addElement(new CMTextControl(CTRL_TEXT, s.substring(7)));
				} else if (s.startsWith("Survey")) {
					logger.debug(s);
					if (vBoxes.size() < MAX_BOX_AREAS) {
						logger.debug("Create new MSurveyControl.");
						vBoxes.addElement(new CMSurveyControl(CTRL_SURVEY, s.substring(9)));
					} else {
						flag = true;
					}
				} else if (s.startsWith("Script")) {
					if (vScripts.size() < MAX_SIG_AREAS) {
						vScripts.addElement(new CMBaseControl(CTRL_SCRIPT, s.substring(9)));
					} else {
						flag = true;
					}
				} else if (s.startsWith("Signature")) {
					if (!flag1 && vScripts.size() < MAX_SIG_AREAS) {
						vScripts.addElement(new CMBaseControl(CTRL_SIGNATURE, s.substring(9)));
						flag1 = true;
					} else {
						flag = true;
					}
				} else if (s.startsWith("LineDisplay")) {
					if (!flag2 && vScripts.size() < MAX_SIG_AREAS) {
						vScripts.addElement(new CMBaseControl(CTRL_LINEDISPLAY, s.substring(11)));
						flag2 = true;
					} else {
						flag = true;
					}
				} else if (s.startsWith("Button")) {
					if (vBoxes.size() < MAX_BOX_AREAS) {
						vBoxes.addElement(new CMControlBoxControl(CTRL_BUTTON, s.substring(9, s.length())));
					} else {
						flag = true;
					}
					// Checked even when the button itself was dropped for overflow, so the last
					// Button line alone decides bCompleteButton.
					if (s.indexOf("[id:1]") == -1) {
						bCompleteButton = false;
					} else {
						bCompleteButton = true;
					}
				}
			}
		} catch (FileNotFoundException e) {
			throw new FormException(0, "File not found or unreadable", e);
		} catch (Exception e) {
			// Catches any other exception, including NumberFormatException from a bad form number,
			// and wraps it in FormException.
			throw new FormException(0, "Could not read form data", e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				// Thrown from finally, this replaces any FormException already propagating from
				// the try block.
				throw new FormException(0, "Could not close steam", e);
			}
		}
	}

	// Sort the buttons and survey Qs in the box vector, buttons first

	public void vSortButtonVector() {
		// Rebuilds vBoxes with buttons first by descending id, then the remaining entries by
		// descending group*100+id. Both passes take items out of the same vector, so after the
		// first pass only non-buttons remain. aItem has eight slots, matching the cap vReadData
		// applies.
		int A = 0;
		CMBaseControl aItem[] = new CMBaseControl[MAX_BOX_AREAS];
		Vector tempV = vBoxes;
		Vector sortedV = new Vector(MAX_BOX_AREAS);
		for (int i = tempV.size(); i > 0;) {
			i--;
			CMBaseControl pItem = (CMBaseControl) tempV.elementAt(i);
			if (pItem.getTag() != CTRL_BUTTON) {
				continue;
			}
			aItem[A++] = (CMControlBoxControl) pItem;
			tempV.removeElementAt(i);
		}
		for (int j = 0; j < A - 1; j++) {
			for (int l = j + 1; l < A; l++) {
				// Exchange sort that swaps when the later id is larger, giving descending order:
				// ids 1, 4, 2 become 4, 2, 1.
				if (((CMControlBoxControl) aItem[j]).getId() < ((CMControlBoxControl) aItem[l]).getId()) {
					CMBaseControl temp2 = aItem[l];
					aItem[l] = aItem[j];
					aItem[j] = temp2;
				}
			}
		}
		for (int k = 0; k < A; k++) {
			sortedV.addElement(aItem[k]);
		}
		A = 0;
		for (int i = tempV.size(); i > 0;) {
			i--;
			// Every entry left after the button pass is cast to CMSurveyControl below, so vBoxes
			// must hold only buttons and survey boxes.
			CMBaseControl pItem = (CMBaseControl) tempV.elementAt(i);
			aItem[A++] = pItem;
			tempV.removeElementAt(i);
		}
		for (int j = 0; j < A - 1; j++) {
			for (int l = j + 1; l < A; l++) {
				// Group weighs a hundred times the id, so group 2 id 3 (203) goes before group 1
				// id 5 (105).
				int p1 = (((CMSurveyControl) aItem[j]).getGroup() * 100) + ((CMSurveyControl) aItem[j]).getId();
				int p2 = (((CMSurveyControl) aItem[l]).getGroup() * 100) + ((CMSurveyControl) aItem[l]).getId();
				if (p1 < p2) {
					CMBaseControl temp = aItem[l];
					aItem[l] = aItem[j];
					aItem[j] = temp;
				}
			}
		}
		for (int j = 0; j < A; j++) {
			sortedV.addElement(aItem[j]);
		}
		vBoxes = sortedV;
	}

	// Renumber the script boxes
	private void vRenumberScriptBoxes() {
		// aryIDs marks which of ids 1 to 127 are taken, so every id must lie in that range.
		// Walking vScripts backwards, the first script seen with a given id keeps it, and later
		// duplicates are removed, given the lowest free ids in turn and appended. Non-script
		// controls with id 0 get 15, which keeps 15 away from scripts.
		int aryIDs[] = new int[127];
		CMBaseControl pItems[] = new CMBaseControl[MAX_SIG_AREAS];
		int iNeedId = 0;
		for (int i = 0; i < 127; i++) {
			aryIDs[i] = 0;
		}
		// Update the script IDs
		for (int a = vScripts.size(); a > 0;) {
			CMBaseControl pCtrl = (CMBaseControl) vScripts.elementAt(--a);
			if (pCtrl.getTag() != CTRL_SCRIPT || aryIDs[pCtrl.getId() - 1] <= 0) {
				if (pCtrl.getId() == 0) {
					// If the ID has not been setup for script, do so now
					pCtrl.setId(15);
				}
			} else {
				// Remove it from this vector - we will re-add it to the end with a new id.
				pItems[iNeedId++] = pCtrl;
				// For two scripts both with id 3 and nothing else, the one at index 0 is removed
				// here and comes back at the end with id 1.
				vScripts.removeElementAt(a);
			}
			aryIDs[pCtrl.getId() - 1] = 1;
		}
		int FreeId = 0;
		while (iNeedId > 0) {
			iNeedId--;
			// FreeId is not reset between items, so each reassigned script takes the next free id
			// above the previous one.
			for (; FreeId < 127; FreeId++) {
				if (aryIDs[FreeId] == 0) {
					pItems[iNeedId].setId(FreeId + 1);
					vScripts.addElement(pItems[iNeedId]);
					aryIDs[FreeId]++;
					break;
				}
			}

		}

	}

	/**
	 * Save this form as a formgen form file
	 * @param formFileName filename to save this to
	 */
	public void vSaveFile(String formFileName) {
		// Renumbering and sorting reorder the live vectors before writing. Each section walks its
		// vector backwards, so a file that is saved and read back comes out reversed before the
		// next sort. An IOException is logged and rethrown unchecked, and may leave the file truncated.
		vRenumberScriptBoxes();
		vSortButtonVector();
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(formFileName));

			// Write out header line
			bw.write("Sample Co. Form Generator - Version 2.1 (Java)");
			// vReadData skips exactly one line before parsing, so the header must stay a single
			// line.
			bw.newLine();

			// Write form number now if set
			// Writes "FormNumber->[formnumber:xx]"
			if (iCurrFormNumber != -1) {
				bw.write("FormNumber->" + "[formnumber:" + iCurrFormNumber + "]");
				bw.newLine();
			}
			// With a keyboard or keypad the file ends here: bitmap, scripts, text and boxes are
			// not written, so reading the file back yields a form with only that setting.
			if (bHasKeyboard) {
				bw.write("Keyboard->[keyboard:true]");
				bw.newLine();
				bw.close();
				return;
			} else if (bHasKeypad) {
				bw.write("Keypad->[keypad:true]");
				bw.newLine();
				bw.close();
				return;
			}

			// If keyboard or keypad not set we assume we will be using bitmaps
			if (sBitMapName != null && sBitMapName.length() > 0) {
				// Write bitmap
				// Writes "Bitmap->[file:filename]"
				bw.write("Bitmap->[file:" + sBitMapName + "]");
				bw.newLine();
			}

			// Write signature
			// Writes "Signature->[x:st-x][y:st-y][cx:width][cy:height]"
			int b = vScripts.size();
			while (b > 0) {
				// Walking from the end, only the signature at the highest index is written, and
				// the loop stops there.
				CMBaseControl pScript = (CMBaseControl) vScripts.elementAt(--b);
				if (pScript.getTag() == CTRL_SIGNATURE) {
					bw.write("Signature->" + "[x:" + pScript.getX() + "]" + "[y:" + pScript.getY() + "]" + "[cx:" + pScript.getDeltaX() + "]" + "[cy:" + pScript.getDeltaY() + "]");
					bw.newLine();
					break;
				}
			}

			// Write line display
			// Writes "LineDisplay->[x:st-x][y:st-y][cx:width][cy:height]"
			b = vScripts.size();
			while (b > 0) {
				CMBaseControl pLineDisplay = (CMBaseControl) vScripts.elementAt(--b);
				if (pLineDisplay.getTag() == CTRL_LINEDISPLAY) {
					bw.write("LineDisplay->" + "[x:" + pLineDisplay.getX() + "]" + "[y:" + pLineDisplay.getY() + "]" + "[cx:" + pLineDisplay.getDeltaX() + "]" + "[cy:" + pLineDisplay.getDeltaY() + "]");
					bw.newLine();
					break;
				}
			}

			// Script
			// Writes "Script->[x:val][y:val][cx:val][cy:val][id:val]"
			b = vScripts.size();
			while (b > 0) {
				CMBaseControl pCtrl = (CMBaseControl) vScripts.elementAt(--b);
				if (pCtrl.getTag() != CTRL_SCRIPT) {
					continue;
				}
				bw.write("Script->" + "[x:" + pCtrl.getX() + "]" + "[y:" + pCtrl.getY() + "]" + "[cx:" + pCtrl.getDeltaX() + "]" + "[cy:" + pCtrl.getDeltaY() + "]" + "[id:" + pCtrl.getId() + "]");
				bw.newLine();
			}

			// Text
			// Writes "Text->[x:val][y:val][font:val][italics:0|1][underline:0|1][reverse:0|1][text:val]"
			b = vText.size();
			while (b > 0) {
				CMTextControl pCtrlText = (CMTextControl) vText.elementAt(--b);
				bw.write("Text->" + "[x:" + pCtrlText.getX() + "]" + "[y:" + pCtrlText.getY() + "]" + "[font:" + pCtrlText.getFont() + "]" + "[italics:" + (pCtrlText.isItalics() ? "1" : "0") + "]" + "[underline:" + (pCtrlText.isUnderline() ? "1" : "0") + "]" + "[reverse:" + (pCtrlText.isReverse() ? "1" : "0") + "]" + "[text:" + pCtrlText.getText() + "]");
				bw.newLine();
			}

			// Surveys
			//Writes "Survey->[x:val][y:val][cx:val][cy:val][group:val][id:val][filled:0|1]"
			b = vBoxes.size();
			while (b > 0) {
				CMBaseControl pCtrl = (CMBaseControl) vBoxes.elementAt(--b);
				if (pCtrl.getTag() == CTRL_SURVEY) {
					bw.write("Survey");
					bw.write("->" + "[x:" + pCtrl.getX() + "]" + "[y:" + pCtrl.getY() + "]" + "[cx:" + pCtrl.getDeltaX() + "]" + "[cy:" + pCtrl.getDeltaY() + "]" + "[group:" + ((CMSurveyControl) pCtrl).getGroup() + "]" + "[id:" + ((CMSurveyControl) pCtrl).getId() + "]" + "[filled:" + (((CMSurveyControl) pCtrl).isFilled() ? "1" : "0") + "]");
					bw.newLine();
				}
			}

			// Buttons
			//Writes "Button->[x:val][y:val][cx:val][cy:val][id:val]"
			b = vBoxes.size();
			while (b > 0) {
				CMBaseControl pCtrl = (CMBaseControl) vBoxes.elementAt(--b);
				if (pCtrl.getTag() == CTRL_BUTTON) {
					bw.write("Button");
					bw.write("->" + "[x:" + pCtrl.getX() + "]" + "[y:" + pCtrl.getY() + "]" + "[cx:" + pCtrl.getDeltaX() + "]" + "[cy:" + pCtrl.getDeltaY() + "]" + "[id:" + ((CMControlBoxControl) pCtrl).getId() + "]");
					bw.newLine();
				}
			}

			bw.close();
		} catch (IOException _ex) {
			logger.error("Could not save form file " + formFileName, _ex);
			throw new RuntimeException("Could not save form file " + formFileName, _ex);
		}
	}

	// Gets the number of script boxes in the form

	public int getScriptBoxCount() {
		// Counts only CTRL_SCRIPT entries; signatures and line displays in the same vector are
		// excluded.
		int iCount = 0;
		for (int a = vScripts.size(); a > 0;) {
			if (((CMBaseControl) vScripts.elementAt(--a)).getTag() == CTRL_SCRIPT) {
				iCount++;
			}
		}

		return iCount;
	}

	// Does the form have a script box
	public boolean bFormHasScript() {
		return getScriptBoxCount() > 0;
	}

	// Is there a signature box
	public boolean bFormHasSignature() {
		for (int a = vScripts.size(); a > 0;) {
			if (((CMBaseControl) vScripts.elementAt(--a)).getTag() == CTRL_SIGNATURE) {
				return true;
			}
		}

		return false;
	}

	// Is there a line display
	public boolean bFormHasLineDisplay() {
		for (int a = vScripts.size(); a > 0;) {
			if (((CMBaseControl) vScripts.elementAt(--a)).getTag() == CTRL_LINEDISPLAY) {
				return true;
			}
		}

		return false;
	}

	// Does the form have buttons
	public boolean bFormHasButtons() {
		for (int a = vBoxes.size(); a > 0;) {
			if (((CMBaseControl) vBoxes.elementAt(--a)).getTag() == CTRL_BUTTON) {
				return true;
			}
		}

		return false;
	}

	// Does the form have a survey
	public boolean bFormHasSurvey() {
		for (int a = vBoxes.size(); a > 0;) {
			if (((CMBaseControl) vBoxes.elementAt(--a)).getTag() == CTRL_SURVEY) {
				return true;
			}
		}

		return false;
	}

	// Does the form have text
	public boolean bFormHasText() {
		return vText.size() > 0;
	}

	// IDENTIFY THE FORM TYPE
	public boolean bFormHasBitmap() {
		// An empty name counts as no bitmap, matching the check in vSaveFile.
		return sBitMapName != null && sBitMapName.length() > 0;
	}

	public boolean bFormHasKeyboard() {
		return bHasKeyboard;
	}

	public boolean bFormHasKeypad() {
		return bHasKeypad;
	}

	public boolean bFormHasNumber() {
		return bHasFormNumber;
	}

	public String sGetImageFileName() {
		// Appends the extension to the stored name itself, so repeated calls return logo.pcx
		// rather than logo.pcx.pcx; a name that already contains .pcx anywhere is left alone.
		if (sStoredFileName != null && sStoredFileName.indexOf(".pcx") < 0) {
			sStoredFileName = sStoredFileName + ".pcx";
		}
		return sStoredFileName;
	}

	public int iGetFormNumber() {
		if (iCurrFormNumber == -1) {
			return 1;
		} else {
			return iCurrFormNumber;
		}
	}

	// return stored format
	public byte[] baConvertToStored(byte abFormData[]) {
		// Byte 1 of the input is its total length, read unsigned, and the output is four bytes
		// longer. Bytes 0 to 4 are copied, byte 1 grows by four, byte 5 becomes 4, and bytes 6 to
		// 9 hold the form number, the survey question count and two zeros. Input bytes 6 up to the
		// one before the last move four places. Example: a 20-byte input gives 24 bytes, with
		// input bytes 6 to 18 at 10 to 22 and a new CRC at 23.
		int _formLength = abFormData[1] & 0xff;;

		byte newFormData[] = new byte[_formLength + 4];

		for (int i = 0; i < 5; i++) {
			newFormData[i] = abFormData[i];
		}

		newFormData[1] = (byte) (newFormData[1] + 4);
		newFormData[5] = 4;

		int j = 0;
		if (vBoxes.size() > 0) {
			j = 1;
		}

		// The cast keeps only the low eight bits, so an unset form number of -1 is stored as 0xFF.
		newFormData[6] = (byte) iCurrFormNumber;
		newFormData[7] = (byte) _numOfSurveyQs;
		newFormData[8] = 0;
		newFormData[9] = 0;

		for (int i = 6; i < _formLength - 1; i++) {
			newFormData[i + 4] = abFormData[i];
		}

		// now calculate CRC
		newFormData[_formLength + 3] = IngenicoUtility.calcCRC(newFormData, _formLength + 3);

		return newFormData;
	}

	/**
	 * Creates downloadable form packet{s} from currently opened formgen form file.
	 * @return byte[][] each element of byte[][] array is a download packet.
	 */
	public byte[][] makeDownloadData() {
		// data1 collects up to five payload chunks and packets the framed packets; entries of
		// packets that are never assigned stay as 224-byte zero arrays in the returned array.
		byte[][] data1 = {
			new byte[230],
			new byte[230],
			new byte[230],
			new byte[230],
			new byte[230]
		};
		byte[][] packets = new byte[6][224];

		int indexMain = 0;
		// One payload buffer holds, in order: the type byte, signature, line display, scripts,
		// buttons, surveys and texts. A new chunk starts only between texts, so everything before
		// the texts must fit in the first chunk.
		byte[] byteArray = new byte[1024];

		indexMain = 0;

		int i = 0;

		CMSurveyControl vQ[] = new CMSurveyControl[MAX_BOX_AREAS];
		CMBaseControl pCtrl;

		for (int l = 0; l < 5; l++) {
			packets[l][0] = 0;
		}

		// Leading type byte
		byteArray[indexMain++] = 3;

		// Write out the signature
		pCtrl = null;
		// Finds the signature at the highest index; pCtrl is reset after each miss, so it ends
		// null when there is none, and four zero bytes are written instead.
		for (int a = vScripts.size(); a > 0;) {
			pCtrl = (CMBaseControl) vScripts.elementAt(--a);
			if (pCtrl.getTag() == CTRL_SIGNATURE) {
				pCtrl = (CMBaseControl) vScripts.elementAt(a);
				break;
			}
			pCtrl = null;
		}
		if (pCtrl != null) {
			byteArray[indexMain++] = (byte) pCtrl.getY();
			byteArray[indexMain++] = (byte) pCtrl.getX();
			byteArray[indexMain++] = (byte) pCtrl.getDeltaY();
			byteArray[indexMain++] = (byte) pCtrl.getDeltaX();
		} else {
			byteArray[indexMain++] = 0;
			byteArray[indexMain++] = 0;
			byteArray[indexMain++] = 0;
			byteArray[indexMain++] = 0;
		}

		// Write out the line display
		pCtrl = null;
		for (int a = vScripts.size(); a > 0;) {
			pCtrl = (CMBaseControl) vScripts.elementAt(--a);
			if (pCtrl.getTag() == CTRL_LINEDISPLAY) {
				pCtrl = (CMBaseControl) vScripts.elementAt(a);
				break;
			}
			pCtrl = null;
		}
		// Unlike the signature, a missing line display writes nothing, so the bytes that follow
		// move up by eight.
		if (pCtrl != null) {
			byteArray[indexMain++] = 1;    // One (1) Line Display ID
			byteArray[indexMain++] = 0;    // 0 rows
			byteArray[indexMain++] = 0;    // 0 columns
			byteArray[indexMain++] = 7;    // 7 Total No
			byteArray[indexMain++] = (byte) pCtrl.getX();
			byteArray[indexMain++] = (byte) pCtrl.getY();
			byteArray[indexMain++] = (byte) pCtrl.getDeltaX();
			byteArray[indexMain++] = (byte) pCtrl.getDeltaY();
		}

		// Scripts
		for (int a = vScripts.size(); a > 0;) {
			pCtrl = (CMBaseControl) vScripts.elementAt(--a);
			if (pCtrl.getTag() == CTRL_SCRIPT) {
				pCtrl = (CMBaseControl) vScripts.elementAt(a);
				byteArray[indexMain++] = (byte) pCtrl.getId();
				byteArray[indexMain++] = (byte) pCtrl.getY();
				byteArray[indexMain++] = (byte) pCtrl.getX();
				byteArray[indexMain++] = 5;
				byteArray[indexMain++] = (byte) pCtrl.getDeltaY();
				byteArray[indexMain++] = (byte) pCtrl.getDeltaX();
			}
		}

		// Buttons
		int buttonCount = 0;
		// Buttons are counted first because the count leads their block. This method does not
		// sort, so they go out in the current vBoxes order.
		for (int l = vBoxes.size(); l > 0;) {
			pCtrl = (CMBaseControl) vBoxes.elementAt(--l);
			if (pCtrl.getTag() == CTRL_BUTTON) {
				buttonCount++;
			}
		}

		if (buttonCount > 0) {
			byteArray[indexMain++] = (byte) buttonCount;
			byteArray[indexMain++] = 0;
			byteArray[indexMain++] = 0;
			byteArray[indexMain++] = 4;
			for (int l = 0; l < vBoxes.size(); l++) {
				if (((CMBaseControl) vBoxes.elementAt(l)).getTag() == CTRL_BUTTON) {
					pCtrl = (CMControlBoxControl) vBoxes.elementAt(l);
					byteArray[indexMain++] = (byte) ((CMControlBoxControl) pCtrl).getId();
					byteArray[indexMain++] = (byte) pCtrl.getY();
					byteArray[indexMain++] = (byte) pCtrl.getX();
					// Width and height minus one, packed into the high and low nibble
					int buttonSize = (pCtrl.getDeltaX() - 1 << 4) + (pCtrl.getDeltaY() - 1);
					byteArray[indexMain++] = (byte) buttonSize;
				}
			}

		}

		// Survey Qs
		byte surveyCount = 0;
		byte surveyIndex = 0;
		_numOfSurveyQs = 0;
		for (int l = 0; l < vBoxes.size(); l++) {
			logger.debug("Form has Survey box");
			if (((CMBaseControl) vBoxes.elementAt(l)).getTag() == CTRL_SURVEY) {
				vQ[surveyCount++] = (CMSurveyControl) vBoxes.elementAt(l);
			}
		}

		if (surveyCount > 0) {
			int groupSize;
			// One question per run of boxes sharing the same group
			for (byte start = 0; start < surveyCount; start = (byte) (start + (byte) groupSize)) {
				int group = vQ[surveyIndex].getGroup();
				_numOfSurveyQs++;
				groupSize = 0;
				byte filledIndex = 0;

				// The count check comes first, so vQ is never read past the last box. filledIndex
				// ends as the 1-based position of the last filled box in the run, or 0 if none is
				// filled. Groups 2, 2, 1 with the second box filled give a run of two with
				// filledIndex 2, then a run of one with 0.
				for (; (byte) groupSize < surveyCount - (byte) start && group == vQ[surveyIndex].getGroup(); groupSize++) {
					if (vQ[start + groupSize].isFilled()) {
						logger.debug("Survey box is filled");
						filledIndex = (byte) (groupSize + 1);
					}
					surveyIndex++;
				}

				// Each question is written as group, box count, filled position and a fixed 3,
				// then y, x and packed size for each box.
				byteArray[indexMain++] = (byte) group;
				byteArray[indexMain++] = (byte) groupSize;
				byteArray[indexMain++] = filledIndex;
				byteArray[indexMain++] = 3;
				for (int q = start; q < groupSize + start; q++) {
					byteArray[indexMain++] = (byte) vQ[q].getY();
					byteArray[indexMain++] = (byte) vQ[q].getX();
					int boxSize = (vQ[q].getDeltaX() - 1 << 4) + (vQ[q].getDeltaY() - 1);
					byteArray[indexMain++] = (byte) boxSize;
				}

			}
		}

		// Texts
		for (int l = vText.size(); l > 0;) {
			CMTextControl pText = (CMTextControl) vText.elementAt(--l);
			// The test counts the text's characters but not its four header bytes. Example: with
			// 200 bytes buffered, a 20-character text gives 220 > 216, so those 200 bytes close a
			// chunk and the text starts the next one at offset 0.
			if (indexMain + ((CMTextControl) pText).getText().length() > 216) {
				data1[i] = new byte[indexMain];

				for (int xx = 0; xx < indexMain; xx++) {
					data1[i][xx] = byteArray[xx];
				}
				i++;
				indexMain = 0;
			}
			byteArray[indexMain++] = (byte) ((CMTextControl) pText).getText().length();
			byteArray[indexMain++] = (byte) pText.getY();
			byteArray[indexMain++] = (byte) pText.getX();
			// Attribute bits (italics 1, underline 2, reverse 4) go in the high nibble and the
			// font in the low one, with font 3 sent as 6. Italic reverse text in font 3 gives (5
			// << 4) + 6 = 0x56.
			int textAttr = 0;
			if (pText.isReverse()) {
				textAttr += 4;
			}
			if (pText.isItalics()) {
				textAttr++;
			}
			if (pText.isUnderline()) {
				textAttr += 2;
			}
			int fontByte = pText.getFont();
			if (fontByte == 3) {
				fontByte = 6;
			}
			fontByte = (byte) (textAttr << 4) + fontByte;
			byteArray[indexMain++] = (byte) fontByte;
			byte abTextBytes[] = IngenicoUtility.getCp850Bytes(pText.getText());
			for (int xx = 0; xx < abTextBytes.length; xx++) {
				byteArray[indexMain++] = abTextBytes[xx];
			}

			pText = null;
		}

		// Write what we have left over
		data1[i] = new byte[indexMain];
		for (int xx = 0; xx < indexMain; xx++) {
			data1[i][xx] = byteArray[xx];
		}

		// The first packet carries an extra zero byte after the form number
		int formNumber = 0;
		// formNumber here counts packets from 0; it is not iCurrFormNumber.
		indexMain = 0;
		// Form format 05(sync)+LEN+11(function)+formNumber+00+formData+CRC
		byteArray = new byte[data1[formNumber].length + 6];
		packets[formNumber] = byteArray;
		byteArray[indexMain++] = 5;
		// The length byte counts the whole packet, including sync and CRC: a 30-byte chunk gives a
		// 36-byte packet with 36 here.
		byteArray[indexMain++] = (byte) byteArray.length;
		byteArray[indexMain++] = 17;
		byteArray[indexMain++] = (byte) formNumber;
		byteArray[indexMain++] = 0;
		System.arraycopy(data1[formNumber], 0, byteArray, indexMain, data1[formNumber].length);
		// The CRC is computed over every byte before it and fills the last slot.
		byteArray[byteArray.length - 1] = IngenicoUtility.calcCRC(byteArray, byteArray.length - 1);

		// Form the rest of them
		formNumber++;
		indexMain = 0;
		// i equals the number of chunks closed during the text pass, so this loop frames each
		// remaining chunk, each packet one byte shorter than the first because it has no extra
		// zero.
		while (i > 0) {
			// Form format 05(sync)+LEN+11(function)+formNumber+formData+CRC
			byteArray = new byte[data1[formNumber].length + 5];
			packets[formNumber] = byteArray;
			byteArray[indexMain++] = 5;
			byteArray[indexMain++] = (byte) byteArray.length;
			byteArray[indexMain++] = 17;
			byteArray[indexMain++] = (byte) formNumber;
			System.arraycopy(data1[formNumber], 0, byteArray, indexMain, data1[formNumber].length);
			byteArray[byteArray.length - 1] = IngenicoUtility.calcCRC(byteArray, byteArray.length - 1);
			formNumber++;
			i--;
			indexMain = 0;
		}

		// If we have a bitmap then send it down
		if (bFormHasBitmap()) {
			// When a bitmap name is set, a fixed 9-byte packet follows the form chunks and takes
			// the next packet number.
			byteArray = new byte[9];
			packets[formNumber] = byteArray;
			byteArray[indexMain++] = 5;
			byteArray[indexMain++] = (byte) byteArray.length;    // Packet length
			byteArray[indexMain++] = 17;
			byteArray[indexMain++] = (byte) formNumber;
			byteArray[indexMain++] = 1;    // Indicate bitmap back for subsequent bitmap down loads
			byteArray[indexMain++] = 0;    // No keypad or keyboard used
			byteArray[indexMain++] = 0;    // No keypad or keyboard used
			byteArray[indexMain++] = (byte) 255;    // Reserved
			byteArray[indexMain] = IngenicoUtility.calcCRC(byteArray, indexMain);

			formNumber++;
			indexMain = 0;
		}
		// Write out the closing download packet
		byteArray = new byte[5];
		// A 5-byte packet with no payload always ends the sequence.
		packets[formNumber] = byteArray;
		byteArray[indexMain++] = 5;
		byteArray[indexMain++] = (byte) byteArray.length;
		byteArray[indexMain++] = 17;
		byteArray[indexMain++] = (byte) formNumber;
		byteArray[indexMain] = IngenicoUtility.calcCRC(byteArray, indexMain);

		return packets;
	}
}
