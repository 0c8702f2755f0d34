package com.alnolix.form.icg;

import java.io.Serializable;

/**
 * This class represents the header part of Form Generator exported file.
 *
 */
public class IcgHeader implements Serializable, IcgConst {

	/**
	 * Not set by the constructor or setDefault, so it keeps false through a reset until
	 * setFormAttr is called.
	 */
	private String version;

	private String targetDevice;

	private String targetApp;

	private int formNum;

	private int fgcolor;

	private int bgcolor;

	private boolean transparent;

	private String path;

	/**
	 * The character 'd' marks "no delimiter set"; toString then leaves out the FormPath line.
	 */
	private char pathdlmtr;

	/**
	 * Constructor
	 */
	public IcgHeader() {
		super();
		init();
	}

	private void init() {

		this.version = "";
		this.targetDevice = "";
		this.targetApp = "";
		// Minus one marks "no form number"; toString then leaves out the FormNumber line, so real
		// form numbers must not be negative.
		this.formNum = -1;
		this.fgcolor = 0;
		this.bgcolor = 0;
		this.path = "";
		// This must stay the same character that toString tests against, or the FormPath line is
		// always written.
		this.pathdlmtr = 'd';
	}

	/**
	 * Init all members of this class.
	 */
	public void setDefault() {
		// Resets every field except transparent to the values the constructor gives.
		init();
	}

	/**
	 * Set Version .
	 * 
	 * @param version Version of ICG version for which form is
	 *            generated
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Return Version.
	 * 
	 * @return Version of ICG version for which form is
	 *         generated
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Set Target Device for which form is generated.
	 * 
	 * @param targetDevice Target Device for which form is
	 *            generated
	 */
	public void setTargetDevice(String targetDevice) {
		this.targetDevice = targetDevice;
	}

	/**
	 * Return Target Device.
	 * 
	 * @return Target Device for which form is
	 *         generated
	 */
	public String getTargetDevice() {
		return this.targetDevice;
	}

	/**
	 * Set Target App for which form is generated.
	 * 
	 * @param targetApp Target App for which form is generated
	 */
	public void setTargetApp(String targetApp) {
		this.targetApp = targetApp;
	}

	/**
	 * Return Target App
	 * 
	 * @return Target App for which form is generated
	 */
	public String getTargetApp() {
		return this.targetApp;
	}

	/**
	 * Set Path Delimeter, used in Form.
	 * 
	 * @param pathdlmtr Path Delemiter used in Form
	 */
	public void setPathDelimeter(char pathdlmtr) {
		this.pathdlmtr = pathdlmtr;
	}

	/**
	 * Return Path Delemiter
	 * 
	 * @return Path delemiter used in Form
	 */
	public char getPathDelimeter() {
		return this.pathdlmtr;
	}

	/**
	 * Set Form Number
	 * 
	 * @param formNum Form number as mentioned in Header of
	 *            ICG output
	 */
	public void setFormNumber(int formNum) {
		this.formNum = formNum;
	}

	/**
	 * Return Form Number
	 * 
	 * @return Form number as mentioned in Header of
	 *         ICG output
	 */
	public int getFormNumber() {
		return this.formNum;
	}

	/**
	 * Set Foreground Color
	 * 
	 * @param fgcolor Foreground color of Form as mentioned in
	 *            Header of ICG output
	 */
	public void setFGColor(int fgcolor) {
		this.fgcolor = fgcolor;
	}

	/**
	 * Return Foreground Color
	 * 
	 * @return Foreground color of Form as mentioned in
	 *         Header of ICG output
	 */
	public int getFGColor() {
		return this.fgcolor;
	}

	/**
	 * Set Background Color
	 * 
	 * @param bgcolor Background color of Form as mentioned in
	 *            Header of ICG output
	 */
	public void setBGColor(int bgcolor) {
		this.bgcolor = bgcolor;
	}

	/**
	 * Return Background Color
	 * 
	 * @return Background color of Form as mentioned in
	 *         Header of ICG output
	 */
	public int getBGColor() {
		return this.bgcolor;
	}

	/**
	 * Set Form Attribute whether form is transparent
	 * or not
	 * 
	 * @param transparent : Form attribute whether form
	 *            is transparent or Not
	 */
	public void setFormAttr(boolean transparent) {
		this.transparent = transparent;
	}

	/**
	 * Return Form Attribute whether form is transparent
	 * or not
	 * 
	 * @return Form attribute whether form is
	 *         transparent or Not
	 */
	public boolean getFormAttr() {
		return this.transparent;
	}

	/**
	 * Set Path of Form
	 * 
	 * @param path Path of Form
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Returns Path of Form.
	 * 
	 * @return Path of Form
	 */
	public String getPath() {
		return this.path;
	}

	/**
	 * Returns the String representation of IcgHeader
	 */
	public String toString() {

		// Each line written here starts with a prefix that IcgManager.parseICG matches, so
		// prefixes must change in both places together.
		StringBuffer sb = new StringBuffer();

		sb.append("Ingenico Form Generator - Version ");
		sb.append(this.version);
		sb.append(newline);

		sb.append("Target Device=");
		sb.append(this.targetDevice);
		sb.append(newline);

		sb.append("Target App=");
		sb.append(this.targetApp);
		sb.append(newline);

		// Only written when a delimiter other than the 'd' marker has been set.
		if (this.pathdlmtr != 'd') {
			sb.append("FormPath->[delimiter:");
			sb.append(this.pathdlmtr);
			sb.append(']');
			sb.append(newline);
		}

		// Only written when a form number other than the minus one marker has been set.
		if (this.formNum != -1) {
			sb.append("FormNumber->[formnumber:" + this.formNum);
			sb.append(']');
			sb.append(newline);
		}
		sb.append("FormFGColor->[formfgcolor:" + this.fgcolor);
		sb.append(']');
		sb.append(newline);

		sb.append("FormBGColor->[formbgcolor:" + this.bgcolor);
		sb.append(']');
		sb.append(newline);

		sb.append("FormAttr->[transparent:");
		// true is written as "0" and false as "1"; the reader of FormAttr lines must use the same
		// mapping.
		sb.append(this.transparent ? "0" : "1");
		sb.append(']');
		sb.append(newline);

		// Must stay the last header line, because the parser adds the finished header when it
		// reads this prefix.
		sb.append("Reference Path Convention->");
		sb.append(this.path);
		sb.append(']');
		sb.append(newline);

		return sb.toString();
	}

}
