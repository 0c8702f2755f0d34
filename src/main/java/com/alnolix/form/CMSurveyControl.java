/*
 * A form control that adds a group number and a filled flag to the base fields, built from
 * explicit values or from the same key:value string the base class parses.
 */
package com.alnolix.form;

import org.apache.log4j.Logger;

public class CMSurveyControl extends CMBaseControl
{
	private int group;
	private boolean filled;
	/**
	 * These are group values; CB_8 is the default the parsing constructor uses.
	 */
	public static final int CB_8 = 1;
	public static final int CB_16 = 2;
	public static final int CB_24 = 3;
	public static final int CB_32 = 4;
	private static Logger logger = Logger.getLogger(CMSurveyControl.class);
	
	public CMSurveyControl( int tag, int id, int group, boolean checked, int x, int y, int dx, int dy)
	{
		super( tag, x, y, dx, dy, id);
		this.group = group;
		this.filled = checked;
	}
	
	public CMSurveyControl( int tag, String fieldString)
	{
		super( tag, fieldString);
		
		String field = getField( fieldString, "group");
		logger.debug((field == null? "group attribute for Survey box not present.": field));
		// Without a group key the group stays CB_8; a non-integer value makes parseInt throw.
		group = CB_8;
		if (field != null)
			group = Integer.parseInt( getField( fieldString, "group"));
		
		field = getField( fieldString, "filled");
		logger.debug((field == null? "filled attribute for Survey box not present.": field));
		// Only the exact value "1" marks the box filled; any other or missing value leaves it
		// false.
		filled = false;
		if (field != null)
		{
			if (field.equals("1"))
			{
				logger.debug( "Survey box is filled");
				filled = true;		
			}
		}		
	}

	public int getGroup() { return( group); }
	
	public boolean isFilled() { return( filled); }
	
	public void setGroup(int n) { group = n; }

	public void setFilled( boolean b) { filled = b; }
}
