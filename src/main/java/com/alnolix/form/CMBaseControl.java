/*
 * Holds the position, size, id and outline flag shared by form controls, set directly or parsed
 * from a bracketed key:value string through getField. Coordinates count 8-pixel cells, which
 * lowerRight turns into pixels; subclasses reuse the parsing constructor and getField for their
 * own keys.
 */
package com.alnolix.form;

import java.awt.Point;

public class CMBaseControl 
{						
	private int tag;
	private int x, y, dx, dy, id;
	private int outline;
	
	public CMBaseControl(int tag, int x, int y, int dx, int dy, int id)
	{
		this.tag = tag;
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.id = id;
	}
	
	/**
	 * Each missing key defaults to 0; a present value that is not an integer makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public CMBaseControl(int tag, String fieldString)
	{
		String field;
		this.tag = tag;
		
		if ((field = getField( fieldString, "x")) != null)
			x = Integer.parseInt( field); else x = 0;
		
		if ((field = getField( fieldString, "y")) != null)
			y = Integer.parseInt( field); else y = 0;
		
		if ((field = getField( fieldString, "cx")) != null)
			dx = Integer.parseInt( field); else dx = 0;
		
		if ((field = getField( fieldString, "cy")) != null)
			dy = Integer.parseInt( field); else dy = 0;
		
		if ((field = getField( fieldString, "id")) != null)
			id = Integer.parseInt( field); else id = 0;
		
		if ((field = getField( fieldString, "show")) != null)
			outline = Integer.parseInt( field); else outline = 0;
	}
	
	/**
	 * Returns the text after the first "field:" up to the next "]", or null if either is absent;
	 * for "[x:3]" and "x" the value starts at 1+1+1=3 and the result is "3".
	 */
	public static String getField( String sTotal, String field)
	{
		int nIndex = sTotal.indexOf( field+":");
		if (nIndex==-1)
			return( null);
		int nEnd = sTotal.indexOf("]", nIndex);
		if (nEnd==-1)
			return( null);
		return( sTotal.substring( nIndex+field.length()+1, nEnd));
	}

	public int getTag() { return( tag); }
	public int getX() { return( x); }
	public int getY() { return( y); }
	public int getDeltaX() { return( dx); }
	public int getDeltaY() { return( dy); }
	public void setX( int n) { x = n; }
	public void setY( int n) { y = n; }
	public void setDeltaX( int n) { dx = n; }
	public void setDeltaY( int n) { dy = n; }
	public void setId( int n) { id = n; }
	public int getId() { return( id); }
	public void setOutline( int n) { outline = n; }
	public int getOutline() { return( outline); }
	
	/**
	 * With x=2 and dx=3 the right edge is 16+24=40 pixels.
	 */
	public Point lowerRight()
	{
		return( new Point( x*8+dx*8, y*8+dy*8) );
	}
}
