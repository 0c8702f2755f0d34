/*
 * A Tetra signature capture service with no behavior of its own; it only forwards constructor
 * arguments to the Telium superclass.
 */
package com.alnolix.jpos.services.tetra;

import jpos.JposException;
import jpos.config.JposEntry;

/**
 * Signature Capture service for Tetra terminals.
 */
public class SignatureCaptureService extends com.alnolix.jpos.services.telium.SignatureCaptureService
{
	public SignatureCaptureService(String s, JposEntry entry)
			throws JposException
	{
		super(s, entry);
	}
}
