/*
 * Holds the placement and styling of a scrolling receipt area: its top-left position, width and
 * height, foreground, background and border colors, font number, and transparency and visibility
 * flags. Every field is set by a plain setter and read by a matching getter, with no range checks,
 * so any int, including a negative size, is stored as given. The constructor runs init, which puts
 * each field at zero or false, and toString turns the current state into a one-line bracketed
 * dump.
 */
package com.alnolix.form.icg;

import java.io.Serializable;

public class ScrollingElement implements Serializable, IcgConst {
    /* X of receipt (default is 0) */
    private int x;
    /* Y of receipt (default is 0) */
    private int y;
    /* Horizontal size of receipt (default is 0) */
    private int cx;
    /* Vertical size of receipt (default is 0) */
    private int cy;
    /* Transparent background */
    private boolean transparency;
    /* Whether the receipt is shown */
    private boolean show;
    /* Color */
    private int fgcolor, bgcolor, bdcolor;
    /* Font */
    private int font;

    /** Creates the element and initializes all of its fields.
     */
    public ScrollingElement() {
        init();
    }

    /**
     * Each value written here matches the Java default for an int or boolean field, so a new
     * element starts hidden, opaque and of zero size at the origin.
     */
    private void init() {
        this.x = 0;
        this.y = 0;
        this.cx = 0;
        this.cy = 0;
        this.transparency = false;
        this.show = false;
        this.fgcolor = 0;
        this.bgcolor = 0;
        this.bdcolor = 0;
        this.font = 0;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getX() {
        return x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getY() {
        return y;
    }

    public void setCX(int cx) {
        this.cx = cx;
    }

    public int getCX() {
        return cx;
    }

    public void setCY(int cy) {
        this.cy = cy;
    }

    public int getCY() {
        return cy;
    }

    public void setFGColor(int fgcolor) {
        this.fgcolor = fgcolor;
    }

    public int getFGColor() {
        return fgcolor;
    }

    public void setBGColor(int bgcolor) {
        this.bgcolor = bgcolor;
    }

    public int getBGColor() {
        return bgcolor;
    }

    public void setBDColor(int bdcolor) {
        this.bdcolor = bdcolor;
    }

    public int getBDColor() {
        return bdcolor;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }

    public boolean getTransparency() {
        return transparency;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean getShow() {
        return show;
    }

    public void setFont(int font) {
        this.font = font;
    }

    public int getFont() {
        return font;
    }

    @Override
    public String toString(){
        // Tags follow a fixed order that differs from the declaration order, booleans print as 1
        // or 0, and the line ends with the newline constant from IcgConst; a new element yields
        // ScrollingReceipt->[x:0][y:0][cx:0][cy:0][transparent:0][fgcolor:0][bgcolor:0][bordercolor:0][show:0][font:0].
        StringBuffer buf = new StringBuffer();
        buf.append("ScrollingReceipt->");
        buf.append("[x:" + this.x);
        buf.append(']');
        buf.append("[y:" + this.y);
        buf.append(']');
        buf.append("[cx:" + this.cx);
        buf.append(']');
        buf.append("[cy:" + this.cy);
        buf.append(']');
        buf.append("[transparent:");
        buf.append(this.transparency ? "1" : "0" );
        buf.append(']');
        buf.append("[fgcolor:" + this.fgcolor);
        buf.append(']');
        buf.append("[bgcolor:" + this.bgcolor);
        buf.append(']');
        buf.append("[bordercolor:" + this.bdcolor);
        buf.append(']');
        buf.append("[show:");
        buf.append(this.show ? "1" : "0" );
        buf.append(']');
        buf.append("[font:" + this.font);
        buf.append(']');

        buf.append(newline);
        return buf.toString();
    }
}
