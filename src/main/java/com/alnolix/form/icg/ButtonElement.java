package com.alnolix.form.icg;

import java.io.Serializable;

/**
 * ButtonElement.java
 * 
 * A button element of an ICG form.
 */

public class ButtonElement implements Serializable, IcgConst {

	private int x;

	private int y;

	private int cx;

	private int cy;

	private int id;

	private int type;

	private int textid;

	private boolean transparency;

	private boolean show;

	private int fgcolor;

	private int bgcolor;

	private String upImg;

	private String downImg;

	private boolean state;

	private int groupid;

	public ButtonElement() {
		init();
	}

	/**
	 * 
	 * Sets the default values
	 */
	private void init() {
		x = 0;
		y = 0;
		cx = 0;
		cy = 0;
		id = 0;
		type = 0;
		textid = 0;
		transparency = false;
		show = false;
		fgcolor = 0;
		bgcolor = 0;
		upImg = "";
		downImg = "";
		state = false;
		groupid = 0;
	}

	/**
	 * calls the private init() method to initialize the variables.
	 */
	public void setDefault() {
		init();
	}

	/**
	 * @param a
	 *            X coordinate
	 */
	public void setX(int a) {
		x = a;
	}

	public int getX() {
		return x;
	}

	/**
	 * @param a
	 *            Y coordinate
	 */
	public void setY(int a) {
		y = a;
	}

	public int getY() {
		return y;
	}

	/**
	 * @param a
	 *            width of the button
	 */
	public void setCX(int a) {
		cx = a;
	}

	public int getCX() {
		return cx;
	}

	/**
	 * @param a
	 *            height of the button
	 */
	public void setCY(int a) {
		cy = a;
	}

	public int getCY() {
		return cy;
	}

	/**
	 * @param a
	 *            Button id
	 */
	public void setId(int a) {
		id = a;
	}

	public int getId() {
		return id;
	}

	/**
	 * @param a
	 *            Button Type like control, radio, check etc.
	 */
	public void setType(int a) {
		type = a;
	}

	public int getType() {
		return type;
	}

	/**
	 * @param a
	 *            Button State
	 */
	public void setState(boolean a) {
		state = a;
	}

	public boolean getState() {
		return state;
	}

	/**
	 * @param a
	 *            Group ID
	 */
	public void setGroupId(int a) {
		groupid = a;
	}

	public int getGroupId() {
		return groupid;
	}

	/**
	 * @param a
	 *            Text Id
	 */
	public void setTextId(int a) {
		textid = a;
	}

	public int getTextId() {
		return textid;
	}

	/**
	 * @param a
	 *            true if transparent, false otherwise
	 */
	public void setTransparency(boolean a) {
		transparency = a;
	}

	public boolean getTransparency() {
		return transparency;
	}

	/**
	 * @param a
	 *            true if show, false otherwise
	 */
	public void setShow(boolean a) {
		show = a;
	}

	public boolean getShow() {
		return show;
	}

	/**
	 * @param a
	 *            Foreground color
	 */
	public void setFGColor(int a) {
		fgcolor = a;
	}

	public int getFGColor() {
		return fgcolor;
	}

	/**
	 * @param a
	 *            Background color
	 */
	public void setBGColor(int a) {
		bgcolor = a;
	}

	public int getBGColor() {
		return bgcolor;
	}

	/**
	 * @param a
	 *            image for the up state
	 */
	public void setUpImage(String a) {
		upImg = a;
	}

	public String getUpImage() {
		return upImg;
	}

	/**
	 * @param a
	 *            image for the down state
	 */
	public void setDownImage(String a) {
		downImg = a;
	}

	public String getDownImage() {
		return downImg;
	}

	/**
	 * The field order here is the ICG line layout, so reordering these appends changes the output
	 * format.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(BUTTON);
		buf.append(X + x);
		buf.append(EBR);
		buf.append(Y + y);
		buf.append(EBR);
		buf.append(CX + cx);
		buf.append(EBR);
		buf.append(CY + cy);
		buf.append(EBR);
		buf.append(ID + id);
		buf.append(EBR);
		buf.append(TYPE + type);
		buf.append(EBR);
		// A state field is written only for types 1 and 2, and a group id only for type 1; other
		// types leave both out.
		if (type == 2 || type == 1) {
			buf.append(STATE);
			buf.append(state ? "1" : "0");
			buf.append(EBR);
		}

		if (type == 1) {
			buf.append(GROUPID + groupid);
			buf.append(EBR);
		}
		buf.append(TEXTID + textid);
		buf.append(EBR);
		buf.append(TRANSPARENT);
		buf.append(transparency ? "1" : "0");
		buf.append(EBR);
		buf.append(SHOW);
		buf.append(show ? "1" : "0");
		buf.append(EBR);
		buf.append(FGCOLOR + fgcolor);
		buf.append(EBR);
		buf.append(BGCOLOR + bgcolor);
		buf.append(EBR);
		buf.append(UPIMAGE);
		buf.append(upImg);
		buf.append(EBR);
		buf.append(DOWNIMAGE);
		buf.append(downImg);
		buf.append(EBR);
		buf.append(newline);
		return buf.toString();
	}

}
