package com.alnolix.form.icg;

import java.io.Serializable;

/**
 * Plain data holder for one PIN entry element; setters store values without range checks, so
 * limits such as minkey not exceeding maxkey are not enforced here.
 */
public class PinEntryElement implements Serializable, IcgConst {
    /* X position of the prompt (m.prompt_x) */
    private int promptX;

    /* Y position of the prompt (m.prompt_y) */
    private int promptY;

    /* Background color for prompt string (may be overwritten by a .mac) (m.prompt_bgcolor) */
    private int promptbg;

    /* Foreground color for prompt string (may be overwritten by a .mac) (m.prompt_fgcolor) */
    private int promptfg;

    /* Prompt string (m.prompt_str) */
    private String prompt;

    /* Name of macro used (m.promptmac) */
    private String promptmac;

    /* Character used to echo key presses (range: all ASCII) (m.echochar) */
    private char echo;

    /* identifier to check prompt contained in a .mac(eg.: "\xF6\o") */
    private int id;

    /* PIN length (m.len) */
    private int len;

    /* X position of the input prompt (m.edit_x) */
    private int editX;

    /* Y position of the input prompt (m.edit_y) */
    private int editY;

    /* Background color for edit-string (may be overwritten by a .mac) (m.edit_bgcolor) */
    private int editbg;

    /* Foreground color for edit-string (may be overwritten by a .mac) (m.edit_fgcolor) */
    private int editfg;

    /* Minimum number of keys (m.minkey) */
    private int minkey;

    /* 0: PIN is automatically entered when <maxkey> is reached - no enter key needed.
       >0 :PIN is automatically entered when <maxkey> is reached.
       or
       Enter key pressed when pin length fullfills the given range.
       Default is 0.(m.maxkey)
     */
    private int maxkey;

    /* 0 : Cursor is disabled (default)
       1 : Cursor is displayed undelined as push button
       2 : grid font cursor. (m.cursor_type)
     */
    private int cursortype;

    /* Always reference to the Font defined above 0: Helvetica 16 Size (default) (m.font)
                                               1: Control font (ECR Control area)
                                               2: Courier (User defined font)
                                               3. Courier
     */
    private int font;

    /* Timeout for the first key press
       0: ignore timeout (default)
       seconds (m.to_1stkey)
     */
    private int to_1stkey;

    /* 0: non active, else inter-key timeout in seconds(m.to_interkey)*/
    private int to_interkey;

    /* Only for (pre) definition of the Magnetic Card format used.
       At run-time this parameter defines also the maximum lenth of PIN entries that will be terminated
       by an "ENT-Key" Default is 0: len variable is used.(m.formattype)
     */
    private int formattype;

    /* Direction 1: right to left 0: left to right (default)(m.direction_right2left)*/
    private boolean direction;

    /* 1 = beep (default) (m.beep)*/
    private boolean beep;

    /* 1: enter is not allowed unless formattype length is reached
       0: enter is allowed
     */
    private boolean noenterless;

    /* pre-defined action keys handled by the element (m.actionkeytype) */
    private boolean keytype;

    /* Checked /updated by the element.(1Bit field)
       Bit: 0->CL
       1->SK1
       2->SK2
       3->SK3
     */
    private int keyindex;

    /** Creates the PinEntry element.
     */
    public PinEntryElement() {
        // init has an empty body, so every field keeps its Java default: 0, false, the '\0' char,
        // or null for prompt and promptmac.
        init();
    }

    private void init() {
    }

    public void setEchochar(char echo) {
        this.echo = echo;
    }

    /**
     * Returns the echo char widened to int, so callers get its numeric code point; for example '*'
     * comes back as 42, and a char cast is needed to recover the character.
     */
    public int getEchochar() {
        return echo;
    }

    public void setCursorType(int cursortype) {
        this.cursortype = cursortype;
    }

    public int getCursorType() {
        return cursortype;
    }

    public void setFont(int font) {
        this.font = font;
    }

    public int getFont() {
        return font;
    }

    public void setMinkey(int minkey) {
        this.minkey = minkey;
    }

    public int getMinkey() {
        return minkey;
    }

    /**
     * A value of 0 means the PIN completes when maxkey is reached with no enter key. Above 0,
     * enter is accepted once the length is within range.
     */
    public void setMaxkey(int maxkey) {
        this.maxkey = maxkey;
    }

    public int getMaxkey() {
        return maxkey;
    }

    /**
     * Value in seconds; 0 means no timeout for the first key press.
     */
    public void setToFirstkey(int to_1stkey) {
        this.to_1stkey = to_1stkey;
    }

    public int getToFirstkey() {
        return to_1stkey;
    }

    /**
     * Value in seconds; 0 means no inter-key timeout is active.
     */
    public void setToInterkey(int to_interkey) {
        this.to_interkey = to_interkey;
    }

    public int getToInterkey() {
        return to_interkey;
    }

    /**
     * Besides the card format, this also caps the length of PINs ended by the enter key; 0 means
     * len is used instead.
     */
    public void setFormattype(int formattype) {
        this.formattype=formattype;
    }

    public int getFormattype() {
        return formattype;
    }

    public void setDirection(boolean direction) {
        this.direction = direction;
    }

    public boolean getDirection() {
        return direction;
    }

    public void setBeep(boolean beep) {
        this.beep = beep;
    }

    public boolean getBeep() {
        return beep;
    }

    /**
     * When true, enter is refused until the formattype length is reached.
     */
    public void setNoenterless(boolean noenterless) {
        this.noenterless=noenterless;
    }

    public boolean getNoenterless() {
        return noenterless;
    }

    public void setKeytype(boolean keytype) {
        this.keytype=keytype;
    }

    public boolean getKeytype() {
        return keytype;
    }

    /**
     * Treated as a bit field: bit 0 CL, bit 1 SK1, bit 2 SK2, bit 3 SK3. For example, 0b0101 (5)
     * has CL and SK2 set.
     */
    public void setKeyindex(int keyindex) {
        this.keyindex=keyindex;
    }

    public int getKeyindex() {
        return keyindex;
    }

    public void setPromptX(int promptX){
        this.promptX=promptX;
    }

    public int getPromptX() {
        return promptX;
    }

    public void setPromptY(int promptY){
        this.promptY=promptY;
    }

    public int getPromptY() {
        return promptY;
    }

    public void setEditX(int editX){
        this.editX=editX;
    }

    public int getEditX() {
        return editX;
    }

    public void setEditY(int editY){
        this.editY=editY;
    }

    public int getEditY() {
        return editY;
    }

    public void setPromptfgColor(int promptfg){
        this.promptfg=promptfg;
    }

    public int getPromptfgColor() {
        return promptfg;
    }

    public void setPromptbgColor(int promptbg){
        this.promptbg=promptbg;
    }

    public int getPromptbgColor() {
        return promptbg;
    }

    public void setEditfgColor(int editfg){
        this.editfg=editfg;
    }

    public int getEditfgColor() {
        return editfg;
    }

    public void setEditbgColor(int editbg){
        this.editbg=editbg;
    }

    public int getEditbgColor() {
        return editbg;
    }

    /**
     * The PIN length is held in len and printed as "len" by toString.
     */
    public void setLength(int len) {
        this.len = len;
    }

    public int getLength() {
        return len;
    }

    public void setPrompt(String prompt) {
        this.prompt=prompt;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPromptMac(String promptmac) {
        this.promptmac=promptmac;
    }

    public String getPromptMac() {
        return promptmac;
    }

    @Override
    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append("PinEntry->");
        buf.append("[promptx:" + this.promptX);
        buf.append(']');
        buf.append("[prompty:" + this.promptY);
        buf.append(']');
        buf.append("[editx:" + this.editX);
        buf.append(']');
        buf.append("[edity:" + this.editY);
        buf.append(']');
        buf.append("[promptfgcolor:" + this.promptfg);
        buf.append(']');
        buf.append("[promptbgcolor:" + this.promptbg);
        buf.append(']');
        buf.append("[editfgcolor:" + this.editfg);
        buf.append(']');
        buf.append("[editbgcolor:" + this.editbg);
        buf.append(']');
        buf.append("[minkey:" + this.minkey);
        buf.append(']');
        buf.append("[maxkey:" + this.maxkey);
        buf.append(']');
        buf.append("[cursortype:" + this.cursortype);
        buf.append(']');
        buf.append("[font:" + this.font);
        buf.append(']');
        // The boolean fields in this method print true as "0" and false as "1". Keep that mapping
        // in mind when comparing this output with the other elements' dumps.
        buf.append("[direction:");
        buf.append(this.direction ? "0" : "1");
        buf.append(']');
        buf.append("[firstkeytimeout:" + this.to_1stkey);
        buf.append(']');
        buf.append("[interkeytimeout:" + this.to_interkey);
        buf.append(']');
        buf.append("[promptmac:" + this.promptmac);
        buf.append(']');
        buf.append("[beep:");
        buf.append(this.beep ? "0" : "1");
        buf.append(']');
        buf.append("[formattype:" + this.formattype);
        buf.append(']');
        buf.append("[keytype:");
        buf.append(this.keytype ? "0" : "1");
        buf.append(']');
        buf.append("[keyindex:" + this.keyindex);
        buf.append(']');
        buf.append("[noenterless:");
        buf.append(this.noenterless ? "0" : "1");
        buf.append(']');
        buf.append("[echochar:" + this.echo);
        buf.append(']');
        // id has no setter in this class, so it always prints 0.
        buf.append("[id:" + this.id);
        buf.append(']');
        buf.append("[len:" + this.len);
        buf.append(']');
        buf.append("[prompt:" + this.prompt);
        buf.append(']');

        buf.append(newline);
        return buf.toString();
    }
}
