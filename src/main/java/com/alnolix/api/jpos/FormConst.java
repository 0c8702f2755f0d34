package com.alnolix.api.jpos;

/**
 * Shared constants for the form services; a class implementing or referencing this interface sees
 * them unqualified, so renaming one breaks every such user.
 */
public interface FormConst
{

    // GetLanguage()
    public static final int FORM_LANG_ENUS = 1;
    /**
     * Language codes start at 1, so 0 is not a valid language value.
     */
    public static final int FORM_LANG_ENCA = 2;
    public static final int FORM_LANG_FRCA = 3;
    public static final int FORM_LANG_ESUS = 4;

    	
    // Pass to functions if No display timer is required
    public static final int DISP_DT_NORMAL = 0x00;

    // ----------------Options for Ingfrm Services--------------------------------
    
    // No User Cancel Allowed
    public static final int DISP_MT_NONE = 0x00;
    
    // ------------------Constants to be sent to Init-----------------------------
          
    // No Bitmaps, No Cancel Button, Old Survey or Phone Book
    public static final int FORM_CBMP_NONE = 0x00;
    
    // All Bitmaps Loaded, Same Cancel Bitmap Always 
    public static final int FORM_CBMP_ONE = 0x01;
    
    // All Bitmaps loaded except Cancel Bitmap. Different Cancel Bitmap Each Line 
    public static final int FORM_CBMP_MULTIPLE = 0x02;

    // Bitmap screen position
    public static final int FORM_BMP_TOP_SCRN = 0x00;
    /**
     * Top and bottom share value 0x00 and 0x01 with other groups here, so a value alone does not
     * say which option group it belongs to.
     */
    public static final int FORM_BMP_BOT_SCRN = 0x01;

    // --------------------Constants to be sent to Form Update----------------------
         
    // Button Panel to be Updated
    public static final int FORM_UPDATE_BUTTON = 0x01;
    
    // Text Panel to be Updated 
    public static final int FORM_UPDATE_TEXT = 0x02;
     
    // Length of File to Update
    public static final int FORM_UPDATE_FILELEN = 0x63;

    // -----------------Constants to be sent to Sec_Key_Entry-----------------------

    // Number of allowable buffered entries
    public static final int FORM_SEC_BUFF_ENTRY = 0x00;
    
    // Security Time-Out Mode
    public static final int FORM_SEC_NONBUFF_ENTRY = 0x0a;
    
    //Prompt to not Use Keystroke then Press Enter	
    public static final int FORM_SEC_FN_KEY_ENTRY = 0x0b;
       
    // -------------------Constants to be sent to DisplayFormEx-----------------------

    // For JCP Always sent FORM_ONLINE Parameter
    public static final int FORM_ONLINE = 0x00;
    /**
     * Both online values are non-negative, while offline is -1, so a sign test separates offline
     * from either online mode.
     */
    public static final int FORM_ONLINE_PC = 0x01;	 
    
    /**
     * Negative, unlike every other value in this interface, so it cannot collide with an online
     * code.
     */
    public static final int FORM_OFFLINE = -1;

    // -----------------Returns from GetFormData-------------------------------------
    
    public static final int FORM_SUCCESS = 0x01;
    /**
     * Success and cancel use the same values, 0x01 and 0x02, as the keypad results below, so
     * either pair can be compared against the same numbers.
     */
    public static final int FORM_CANCEL = 0x02;
  
    // ---------------Returns processing the KeypadData command-------------------

    // Data available 
	public static final int FORM_KEYPAD_SUCCESS = 0x01;
	
    // User press the escape key or the time-out has expired
    public static final int FORM_KEYPAD_CANCEL = 0x02;

    // ---------------------Display Data Entry Form (old Display Text) -------------
      
    public static final int FORM_FONT_TYPE_FIXED6_8 = 0x08;
    
    /**
     * Font type values are not in numeric order; 0x04 and 0x07 are unused here.
     */
    public static final int FORM_FONT_TYPE_FIXED8_16 = 0x02;
    
    public static final int FORM_FONT_TYPE_BOLD8_16 = 0x03;
    
    public static final int FORM_FONT_TYPE_VAR6 = 0x00;
    public static final int FORM_FONT_TYPE_VAR8 = 0x01;
    public static final int FORM_FONT_TYPE_ROMAN16 = 0x05;
    public static final int FORM_FONT_TYPE_SANS20 = 0x06;
    public static final int FORM_FONT_TYPE_SANS29 = 0x09;
    
    /**
     * Style values 0x02 and 0x04 match the underline and reverse bits of the FORM_ATTR values
     * below.
     */
    public static final int FORM_FONT_STYLE_NORMAL = 0x00;
    public static final int FORM_FONT_STYLE_UNDERLINE = 0x02;
    public static final int FORM_FONT_STYLE_REVERSE = 0x04;

    // ---------------------------DisplayTextAt------------------------------------ 

    public static final int FORM_FONT_DEFAULT = 0x00;
    /**
     * Bold is 0x06, not a single bit, and equals FORM_ATTR_REVERSE_VIDEO_UNDERLINE, so the two
     * groups must not be mixed up.
     */
    public static final int FORM_FONT_WIDE_TALL = 0x01;
    public static final int FORM_FONT_TALL = 0x02;
    public static final int FORM_FONT_BOLD = 0x06;

    /**
     * Attributes are bit flags: italics 0x01, underline 0x02, reverse 0x04; each combined value is
     * their OR, e.g. 0x02 | 0x04 = 0x06.
     */
    public static final int FORM_ATTR_DEFAULT = 0x00;
    public static final int FORM_ATTR_ITALICS = 0x01;
    public static final int FORM_ATTR_UNDERLINE = 0x02;
    public static final int FORM_ATTR_UNDERLINE_ITALICS = 0x03;
    public static final int FORM_ATTR_REVERSE_VIDEO = 0x04;
    public static final int FORM_ATTR_REVERSE_VIDEO_ITALICS = 0x05;
    public static final int FORM_ATTR_REVERSE_VIDEO_UNDERLINE = 0x06;
    public static final int FORM_ATTR_REVERSE_VIDEO_UNDERLINE_ITALICS = 0x07;

    //
    //  Device constants for pointer font parameter 
    // 
    public static final int FONT_DEFAULT = 0x00;
    /**
     * The low nibble holds the size or weight (0, 1, 2, 6) and the high nibble the style (italics
     * 0x10, underline 0x20, reverse 0x40), so each combination is their OR.
     */
    public static final int FONT_DEFAULT_DOUBLE_HIGH_DOUBLE_WIDE = 0x01;
    public static final int FONT_DEFAULT_DOUBLE_HIGH_SINGLE_WIDE = 0x02;
    public static final int FONT_DEFAULT_BOLD = 0x06;
        
    public static final int FONT_ITALICS = 0x10;
    public static final int FONT_ITALICS_DOUBLE_HIGH_DOUBLE_WIDE = 0x11;
    public static final int FONT_ITALICS_DOUBLE_HIGH_SINGLE_WIDE = 0x12;
    public static final int FONT_ITALICS_BOLD = 0x16;
    
    public static final int FONT_UNDERLINE = 0x20;
    public static final int FONT_UNDERLINE_DOUBLE_HIGH_DOUBLE_WIDE = 0x21;
    public static final int FONT_UNDERLINE_DOUBLE_HIGH_SINGLE_WIDE = 0x22;
    /**
     * The double underscore in this name is kept as it stands; callers refer to it by this
     * spelling.
     */
    public static final int FONT_UNDERLINE__BOLD = 0x26;

    public static final int FONT_UNDERLINE_ITALICS = 0x30;
    public static final int FONT_UNDERLINE_ITALICS_DOUBLE_HIGH_DOUBLE_WIDE = 0x31;
    public static final int FONT_UNDERLINE_ITALICS_DOUBLE_HIGH_SINGLE_WIDE = 0x32;
    /**
     * 0x30 | 0x06 = 0x36: underline and italics with the bold low nibble.
     */
    public static final int FONT_UNDERLINE_ITALICS_BOLD = 0x36;

    public static final int FONT_REVERSE_VIDEO = 0x40;
    public static final int FONT_REVERSE_VIDEO_DOUBLE_HIGH_DOUBLE_WIDE = 0x41;
    public static final int FONT_REVERSE_VIDEO_DOUBLE_HIGH_SINGLE_WIDE = 0x42;
    public static final int FONT_REVERSE_VIDEO_BOLD = 0x46;

    public static final int FONT_REVERSE_VIDEO_ITALICS = 0x50;
    public static final int FONT_REVERSE_VIDEO_ITALICS_DOUBLE_HIGH_DOUBLE_WIDE = 0x51;
    public static final int FONT_REVERSE_VIDEO_ITALICS_DOUBLE_HIGH_SINGLE_WIDE = 0x52;
    public static final int FONT_REVERSE_VIDEO_ITALICS_BOLD = 0x56;

    public static final int FONT_REVERSE_VIDEO_UNDERLINE = 0x60;
    public static final int FONT_REVERSE_VIDEO_UNDERLINE_DOUBLE_HIGH_DOUBLE_WIDE = 0x61;
    public static final int FONT_REVERSE_VIDEO_UNDERLINE_DOUBLE_HIGH_SINGLE_WIDE = 0x62;
    public static final int FONT_REVERSE_VIDEO_UNDERLINE_BOLD = 0x66;
    
    public static final int FONT_REVERSE_VIDEO_UNDERLINE_ITALICS = 0x70;
    public static final int FONT_REVERSE_VIDEO_UNDERLINE_ITALICS_DOUBLE_HIGH_DOUBLE_WIDE = 0x71;
    public static final int FONT_REVERSE_VIDEO_UNDERLINE_ITALICS_DOUBLE_HIGH_SINGLE_WIDE = 0x72;
    /**
     * All three style bits plus bold: 0x70 | 0x06 = 0x76.
     */
    public static final int FONT_REVERSE_VIDEO_UNDERLINE_ITALICS_BOLD = 0x76;

       
    //---------------------------- Jpos Errors--------------------------------------
    public static final int JPOS_EFORM_SIGFULL = 0xf9;
}
