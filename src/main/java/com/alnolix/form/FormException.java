/*
 * An exception carrying an integer error code, a description and an optional underlying exception,
 * which the two-argument constructor leaves null.
 */
package com.alnolix.form;

public class FormException extends Exception 
{						
	private String desc; 
	private int err;
	private Exception exp;
	private final static int ICF_ERROR = 0; 
	 
	public FormException(int nError, String description, Exception exception) 
	{ 
		desc = description; 
		err = nError;
		exp = exception;
	} 

	public FormException(int nError, String description)
	{
		this( nError, description, null);
	}

	public String getDescription()
	{ 
		return desc; 
	} 

	public int getErrorCode()
	{
		return( err);
	}
	
	public Exception getProprogatedException()
	{ 
		return( exp); 
	} 
}
