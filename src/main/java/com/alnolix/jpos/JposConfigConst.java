/*
 * Holds string keys for jpos.config entries: three name PIN pad slots and one concerns signature
 * capture, and each must match its config entry exactly.
 */
package com.alnolix.jpos;

//--------------------------------------------------------------------------
//Constants for jpos.config
//--------------------------------------------------------------------------

public interface JposConfigConst 
{
	public static final String JPOSCFG_PINPAD_DUKPTPINSLOT = "dukptPin";
	public static final String JPOSCFG_PINPAD_MSPINSLOT = "msPin";
	public static final String JPOSCFG_PINPAD_MSMACSLOT = "msMac";
	public static final String JPOSCFG_SIGCAP_UPOSSPEC = "uposSpec";	
}
