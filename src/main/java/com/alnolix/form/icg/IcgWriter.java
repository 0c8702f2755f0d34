/*
 * Writes the form objects held by IcgContainer to a file, one after another, using each object's
 * toString text. It returns true on success and false if there is no list or any step fails.
 */
package com.alnolix.form.icg;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class IcgWriter
{
	/**
	 * Wraps the path in a File and uses the same write logic.
	 */
	public static boolean writeICGFile(String filePath)
	{
		return writeICGFile(new File(filePath));
	}
	
	public static boolean writeICGFile(File file)
	{
		Vector vector =IcgContainer.getICGVector();
		
		BufferedWriter out = null;
		boolean ret = false;
		
		// With no list, no file is opened or created.
		if(vector == null)
		{	
			return ret;
		}
		ret = true;
		try 
		{
			// FileWriter replaces any existing content and uses the platform default charset.
			out = new BufferedWriter( new FileWriter(file));
			
			Iterator itr = vector.iterator();
			while(itr.hasNext())
			{
				// Texts are written back to back with no separator, so any line breaks must come
				// from toString itself.
				out.write(itr.next().toString());				
			}
		}
		catch(Exception e) 
		{
			// Catching Exception also covers a null element, whose toString call throws a
			// NullPointerException; the result becomes false.
			System.out.println("Exception "+e.getMessage());
			ret = false;
		}
		finally
		{			
			try
			{
				if(out!=null)
				{	
					// Closing flushes the buffer. A failure here is printed and makes the result
					// false.
					out.close();
				}
			}
			catch(IOException e) 
			{
				e.printStackTrace();
				ret = false;
			}
		}
		
		return ret;	
	}
}
