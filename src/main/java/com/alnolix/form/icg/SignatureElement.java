/*
 * Describes a digital signature box by its top-left position, width and height, foreground,
 * background and border colors, and whether it is transparent and shown. Setters store their
 * argument unchecked and getters return it, so callers own any range rules for coordinates and
 * colors. The constructor calls init to start every field at zero or false, and toString reports
 * the current values as one bracketed line.
 */
package com.alnolix.form.icg;

import java.io.Serializable;

public class SignatureElement implements Serializable, IcgConst {
    /* X of digital signature box (default is 0) */
    private int x;
    /* Y of digital signature box (default is 0) */
    private int y;
    /* Horizontal size of digital signature box (default is 0) */
    private int cx;
    /* Vertical size of digital signature box (default is 0) */
    private int cy;
    /* Transparent background */
    private boolean transparency;
    /* Whether the signature box is shown */
    private boolean show;
    /* Color */
    private int fgcolor, bgcolor, bdcolor;

    /** Creates the element and initializes all of its fields.
     */
    public SignatureElement() {
        init();
    }

    /**
     * All values here equal the Java defaults for int and boolean fields, so the box starts out
     * hidden, opaque and of zero size at the origin.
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

    public void setTransparency(boolean transparency){
        this.transparency = transparency;
    }

    public boolean getTransparency(){
        return transparency;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean getShow() {
        return show;
    }

    @Override
    public String toString() {
        // Unlike the scrolling receipt dump, show comes right after transparent and before the
        // colors, and there is no font tag; a new box prints
        // Signature->[x:0][y:0][cx:0][cy:0][transparent:0][show:0][fgcolor:0][bgcolor:0][bordercolor:0]
        // followed by the IcgConst newline.
        StringBuffer buf = new StringBuffer();
        buf.append("Signature->");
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
        buf.append("[show:");
        buf.append(this.show ? "1" : "0" );
        buf.append(']');
        buf.append("[fgcolor:" + this.fgcolor);
        buf.append(']');
        buf.append("[bgcolor:" + this.bgcolor);
        buf.append(']');
        buf.append("[bordercolor:" + this.bdcolor);
        buf.append(']');
        buf.append(newline);
        return buf.toString();
    }
}
