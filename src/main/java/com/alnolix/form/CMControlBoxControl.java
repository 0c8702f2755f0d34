/*
 * Adds nothing to CMBaseControl; the constructor passes tag and fieldString straight on.
 */
package com.alnolix.form;

public class CMControlBoxControl extends CMBaseControl
{
	public CMControlBoxControl( int tag, String fieldString)
	{
		super( tag, fieldString);
	}
}
