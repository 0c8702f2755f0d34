/*
 * Parses a text control's font code, text and style flags from a key:value string and maps them to
 * an AWT monospaced font and pixel extents. Two input formats are told apart by whether the string
 * contains "style": one packs the flags into a bitmask, the other gives separate italics,
 * underline and reverse keys. lowerRight uses the cell size from getCharWidth and getCharHeight,
 * so it depends on both the text length and the font.
 */
package com.alnolix.form;

import java.awt.Font;
import java.awt.Point;

public class CMTextControl extends CMBaseControl 
{						
	private String text;
	private int font;
	private boolean bItalics, bUnderline, bReverse;
	/**
	 * Bit values of the style bitmask; CMFONT_8X8 and the constants after it are font codes held
	 * in font, not bits.
	 */
	public static final int CMFONT_PLAIN		= ( 0x00);
	public static final int CMFONT_REVERSE		= ( 0x04);
	public static final int CMFONT_ITALIC		= ( 0x01);
	public static final int CMFONT_UNDERLINE	= ( 0x02);
	public static final int CMFONT_8X8			= ( 0x00);
	public static final int CMFONT_16X16		= ( 0x01);
	public static final int CMFONT_8X16			= ( 0x02);
	public static final int CMFONT_8X8_BOLD		= ( 0x03);
	
	public CMTextControl( int tag, int x, int y, String text, int f, boolean bItalics, boolean bUnderline, boolean bReverse, int id)
	{
		super(tag, x, y, 0, 0, id);
		this.text = text;
		this.font = f;
		this.bItalics = bItalics;
		this.bReverse = bReverse;
		this.bUnderline = bUnderline;
	}
	
	public CMTextControl( int tag, String fieldString)
	{
		super( tag, fieldString);
		
		String field;
		if (( field = getField( fieldString, "font")) != null)
			font = Integer.parseInt( field); else font = CMFONT_8X8;
		if (( field = getField( fieldString, "text")) != null)
			text = field; else text = "";
		
		// A plain substring search, so "style" appearing anywhere in the string selects this
		// format.
		if (fieldString.indexOf( "style") >= 0)
		{
			if (getY() > 0)
				setY( getY() - 1);	// style format: move up one row
			if (font == 6)
				font = CMFONT_8X8_BOLD;	// font 6 is treated as bold 8x8
			if ((field = getField( fieldString, "style")) != null)
			{
				int nStyle = Integer.parseInt(getField( fieldString, "style"));
				// For example style 5 sets reverse (4) and italic (1) but not underline (2).
				bReverse = ((nStyle & CMFONT_REVERSE) > 0);
				bUnderline = ((nStyle & CMFONT_UNDERLINE) > 0);
				bItalics = ((nStyle & CMFONT_ITALIC) > 0);
			}
		}	// conventional handling
		else
		{
			field = getField( fieldString, "italics");
			// A flag is set when its value contains the character 1 anywhere, so "1" and "10" both
			// count.
			bItalics = (field != null && field.indexOf( '1') != -1);
			field = getField( fieldString, "underline");
			bUnderline = (field != null && field.indexOf( '1') != -1);
			field = getField( fieldString, "reverse");
			bReverse = (field != null && field.indexOf( '1') != -1);
		}
	}

	public String getText() { return( text); }
	public int getFont() { return( font); }
	public void setText( String s) {text = s; }
	public void setFont( int f) { font = f; }
	
	public boolean isUnderline() { return( bUnderline); }
	
	public boolean isReverse() { return( bReverse); }
	
	public boolean isItalics() { return( bItalics); }
	
	public void setUnderline( boolean b) { bUnderline = b; }
	
	public void setReverse( boolean b) { bReverse = b; }
	
	public void setItalics( boolean b) { bItalics = b; }
	
	public Font getJavaFont()
	{
		// Code 16x16 gives size 12, 8x16 gives 10, and every other code gives 8.
		int size = 8, style = Font.PLAIN;
		if (font == CMFONT_16X16)
			size = 12; 
		else if (font == CMFONT_8X16)
			size = 10;
		if (font == CMFONT_8X8_BOLD)
			style = Font.BOLD;
		
		// Italic is added to the plain or bold style, so bold 8x8 with italics yields BOLD plus
		// ITALIC at size 8.
		if (bItalics)
			style += Font.ITALIC;
		return (new java.awt.Font( "Monospaced", style, size));
	}
	
	public int getCharHeight()
	{
		return( (font == CMFONT_16X16 || font == CMFONT_8X16)? 16: 8);
	}

	public int getCharWidth()
	{
		return( font == CMFONT_16X16? 16: 8);
	}
	
	public Point lowerRight()
	{
		// For x=2, text "abc" and CMFONT_16X16 this gives 16+3*16=64 and, with y=1, 8+16=24.
		int x =  getX()*8+text.length()*getCharWidth();
		int y = getY()*8+getCharHeight();
		return( new Point( x, y));
	}
}
