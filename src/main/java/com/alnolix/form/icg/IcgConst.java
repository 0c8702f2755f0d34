/*
 * Shared constants for writing and reading ICG form text: header field indices, bracket
 * characters, the line prefixes and bracketed attribute tags that element classes emit, the
 * platform line separator, and the names of the serializable element classes. Classes gain them by
 * implementing the interface, as BitmapElement and ButtonElement do, and ICGForm matches several
 * of the same literal prefixes when it scans a file.
 */
package com.alnolix.form.icg;

/**
 * Constants used in ICG form generator.
 */

public interface IcgConst {

    /**
     * Header field identifiers, consecutive from 1 to 9, one per header item such as version,
     * target device and reference path.
     */
    public static final int HDR_VER = 1;
    public static final int HDR_TARDEV = 2;
    public static final int HDR_TARAPP = 3;
    public static final int HDR_PATHDLMTR = 4;
    public static final int HDR_FORMNUM = 5;
    public static final int HDR_FORMBG = 6;
    public static final int HDR_FORMFG = 7;
    public static final int HDR_FORMATTR = 8;
    public static final int HDR_REFPATH = 9;

    /**
     * Each attribute tag opens with BBR and is closed by appending EBR after the value, so a tag
     * and its value read as [x:12].
     */
    public static final char BBR = '[';
    public static final char EBR = ']';

    public static final String VERSION    = "Ingenico Form Generator - Version ";
    public static final String TARGET_DEV    = "Target Device=";
    public static final String TARGET_APP   = "Target App=";

    public static final String FORM_NUM  = "FormNumber->[formnumber:";
    public static final String FORM_FG    = "FormFGColor->[formfgcolor:";
    public static final String FORM_BG   = "FormBGColor->[formbgcolor:";
    public static final String FORM_ATTR = "FormAttr->[transparent:";
    public static final String REF_PATH = "Reference Path Convention->";
    /**
     * An element with path logo.bmp and x 5 writes Bitmap->[file:logo.bmp][x:5] and so on; ICGForm
     * recovers the name by taking the text between the last colon before .bmp] and that suffix.
     */
    public static final String BMP_PATH = "Bitmap->[file:";
    public static final String PATH_DLMTR = "FormPath->[delimiter:";
    public static final String SIGNATURE = "Signature->";

    public static final String TRANSPARENT = "[transparent:" ;
    public static final String SHOW = "[show:" ;
    public static final String FGCOLOR = "[fgcolor:" ;
    public static final String BGCOLOR = "[bgcolor:" ;
    public static final String BDCOLOR = "[bordercolor:" ;

    public static final String TEXTEL  = "Text->" ;
    public static final String ID = "[id:" ;
    public static final String FONT = "[font:" ;
    public static final String ITALICS = "[italics:" ;
    public static final String UNDERLINE = "[underline:" ;
    public static final String REVERSE = "[reverse:";
    public static final String HYPERLINK = "[hyperlink:" ;
    public static final String JUSTIFY = "[justify:" ;
    public static final String LENGTH = "[len:" ;
    public static final String TEXT   = "[text:" ;

    /**
     * ICGForm reads the value after TYPE to classify buttons: 0 control, 1 radio, 2 check box;
     * ButtonElement writes STATE only for types 1 and 2 and GROUPID only for type 1.
     */
    public static final String BUTTON = "Button->";
    public static final String TYPE = "[type:";
    public static final String TEXTID = "[textid:";
    public static final String TEXTHGT = "[height:";
    public static final String TEXTPAD= "[pad:";
    public static final String TEXTPIXELS= "[pixels:";
    public static final String UPIMAGE = "[up:";
    public static final String DOWNIMAGE = "[down:";

    /**
     * ICGForm treats any line starting with SCROLLING or SIGNATURE as showing that the form has
     * that area.
     */
    public static final String SCROLLING = "ScrollingReceipt->";
    public static final String STATE = "[state:";
    public static final String GROUPID = "[groupid:";

    public static final String PINENTRY = "PinEntry->";
    public static final String PRMPTX = "[promptx:";
    public static final String PRMPTY = "[prompty:";
    public static final String EDITX = "[editx:";
    public static final String EDITY = "[edity:";
    public static final String PRMPTFG = "[promptfgcolor:";
    public static final String PRMPTBG = "[promptbgcolor:";
    public static final String EDITFG = "[editfgcolor:";
    public static final String EDITBG = "[editbgcolor:";
    public static final String MINKEY = "[minkey:";
    public static final String MAXKEY = "[maxkey:";
    public static final String CURSORTYPE = "[cursortype:";
    public static final String DIRECTION = "[direction:";
    public static final String TOFSTKEY = "[firstkeytimeout:";
    public static final String TOINTERKEY = "[interkeytimeout:";
    public static final String PRMPTMAC = "[promptmac:";
    public static final String BEEP = "[beep:";

    public static final String FORMATTYPE = "[formattype:";
    public static final String KEYTYPE = "[keytype:";
    public static final String KEYINDEX = "[keyindex:";
    public static final String NOENTERLESS = "[noenterless:";
    public static final String ECHOCHAR = "[echochar:";
    public static final String PROMPT = "[prompt:";

    /**
     * Position and size tags used by bitmap and button elements; cx and cy hold width and height.
     */
    public static final String X = "[x:";
    public static final String Y = "[y:";
    public static final String CX = "[cx:";
    public static final String CY = "[cy:";

    /**
     * Read once from the line.separator system property when the interface is initialized, so
     * written forms use the line ending of the JVM that wrote them.
     */
    public static final String newline = System.getProperty("line.separator");

    // Serializable classes names
    public static final String CLASSNAME_HEADER = "com.alnolix.form.icg.IcgHeader";
    /**
     * These names share the package prefix that IcgContainer accepts when reading a serialized
     * form, so an element class moved out of that package would be refused on load.
     */
    public static final String CLASSNAME_BITMAP = "com.alnolix.form.icg.BitmapElement";
    public static final String CLASSNAME_SCROLLING = "com.alnolix.form.icg.ScrollingElement" ;
    public static final String CLASSNAME_TEXT = "com.alnolix.form.icg.TextElement" ;
    public static final String CLASSNAME_BUTTON = "com.alnolix.form.icg.ButtonElement" ;
    public static final String CLASSNAME_SIGNATURE = "com.alnolix.form.icg.SignatureElement" ;
    public static final String CLASSNAME_PINENTRY = "com.alnolix.form.icg.PinEntryElement" ;
}
