/*
 * Holds raw input bytes; getString maps each byte to one char, or returns "null".
 */
package com.zallatia;

public class PINData
{
	public byte[] inputData;
	
	public PINData()
	{
		
	}
			
	public String getString()
	{
		String ret = new String();
		if(inputData ==null)
		{
			return "null";
		}
		for (int i = 0; i<inputData.length; i++)
		{
			ret += (char)(inputData[i]);
		}
		
		return ret;
	}
}
