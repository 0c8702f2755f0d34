/*
 * Holds one text item for a form: position, a predefined-text id, font number, style flags for
 * italics, underline, reverse, hyperlink and justify, foreground and background colors, a byte
 * length and the text itself. Values pass in and out through setters and getters with no checks or
 * conversions between them. init, reached from the constructor and from setDefault, restores the
 * starting values, and toString lists the state on one bracketed line.
 */
package com.alnolix.form.icg;

import java.io.Serializable;

public class TextElement implements Serializable, IcgConst {
    /* X position (m.x) */
    private int x;

    /** Y position (m.y) */
    private int y;

    /** Identifier of predefined text.
     *  No text will be printed if exists (m.id)
     */
    private int id;

    /** (m.shape)  */
    private int font;

    /** 0 = Off, 1=On (m.ital)   */
    private boolean italics;

    /** 0 = Off, 1=On (m.uline)  */
    private boolean underline;

    /** 0 = Off, 1=On (m.reverse)*/
    private boolean reverse;

    /** 0 = Off, 1=On */
    private boolean hyperlink;

    /** 0 = Off, 1=On (m.justify)*/
    private boolean justify;

    /** (m.fgcolor)  */
    private int fgcolor;

    /** (m.bgcolor)  */
    private int bgcolor;

    /** Size (number of bytes) of text (m.len) */
    private int len;

    /** Text (m.text) */
    private String text;

    /** Creates the Text element and initializes its fields.
     */
    public TextElement() {
        init();
    }

    /**
     * Public, so callers may reset directly; it sets position, id, font, the five flags and len to
     * zero or false and text to the empty string, and it does not touch fgcolor or bgcolor.
     */
    public void init() {
        this.x = 0;
        this.y = 0;
        this.id = 0;
        this.font = 0;
        this.italics = false;
        this.underline = false;
        this.reverse = false;
        this.hyperlink = false;
        this.justify = false;
        this.len = 0;
        this.text = "";
    }

    /**
     * Set the data to default values.
     */
    public void setDefault() {
        init();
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

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setFont(int font) {
        this.font = font;
    }

    public int getFont(){
        return font;
    }

    public void setItalics(boolean italics){
        this.italics = italics;
    }

    public boolean getItalics(){
        return italics;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean getUnderline() {
        return underline;
    }

    public void setReverse(boolean reverse){
        this.reverse = reverse;
    }

    public boolean getReverse(){
        return reverse;
    }

    public void setHyperlink(boolean hyperlink){
        this.hyperlink = hyperlink;
    }

    public boolean getHyperlink(){
        return hyperlink;
    }

    public void setJustify(boolean justify){
        this.justify = justify;
    }

    public boolean getJustify(){
        return justify;
    }

    public void setFGColor(int fgcolor) {
        this.fgcolor=fgcolor;
    }

    public int getFGColor() {
        return fgcolor;
    }

    public void setBGColor(int bgcolor) {
        this.bgcolor=bgcolor;
    }

    public int getBGColor() {
        return bgcolor;
    }

    /**
     * len is stored independently of text: setText does not update it, so after setText("AB")
     * getLength still returns the earlier value, such as 0, until setLength is called.
     */
    public void setLength(int len) {
        this.len = len;
    }

    public int getLength() {
        return len;
    }

    /**
     * Stores the reference as given; a null here replaces the empty-string start value, and
     * toString would then print text:null, since StringBuffer.append writes a null String as those
     * four letters.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getText(){
        return text;
    }

    @Override
    public String toString(){
        // Booleans print as 1 or 0; a fresh element with colors unset prints
        // Text->[x:0][y:0][id:0][font:0][italics:0][underline:0][reverse:0][hyperlink:0][justify:0][fgcolor:0][bgcolor:0][len:0][text:]
        // followed by the IcgConst newline.
        StringBuffer buf = new StringBuffer();
        buf.append("Text->");
        buf.append("[x:" + this.x);
        buf.append(']');
        buf.append("[y:" + this.y);
        buf.append(']');
        buf.append("[id:" + this.id);
        buf.append(']');
        buf.append("[font:" + this.font);
        buf.append(']');
        buf.append("[italics:");
        buf.append(this.italics ? "1" : "0" );
        buf.append(']');
        buf.append("[underline:");
        buf.append(this.underline ? "1" : "0" );
        buf.append(']');
        buf.append("[reverse:");
        buf.append(this.reverse ? "1" : "0" );
        buf.append(']');
        buf.append("[hyperlink:");
        buf.append(this.hyperlink ? "1" : "0" );
        buf.append(']');
        buf.append("[justify:");
        buf.append(this.justify ? "1" : "0" );
        buf.append(']');
        buf.append("[fgcolor:" + this.fgcolor);
        buf.append(']');
        buf.append("[bgcolor:" + this.bgcolor);
        buf.append(']');
        buf.append("[len:" + this.len);
        buf.append(']');
        buf.append("[text:");
        buf.append(this.text);
        buf.append(']');
        buf.append(newline);
        return buf.toString();
    }
}
