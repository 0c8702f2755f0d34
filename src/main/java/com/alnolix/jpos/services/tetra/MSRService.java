/*
 * A Tetra MSR service that adds nothing; its constructor only forwards to the Telium superclass.
 */
package com.alnolix.jpos.services.tetra;

import jpos.JposException;
import jpos.config.JposEntry;

public class MSRService extends com.alnolix.jpos.services.telium.MSRService
{
	public MSRService(String str, JposEntry entry)
			throws JposException
	{
		super(str, entry);
	}
}
