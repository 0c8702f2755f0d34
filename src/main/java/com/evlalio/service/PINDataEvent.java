/*
 * JavaPOS DataEvent raised by a PINService. It carries the status the caller passes in, along with
 * the ksn and pin strings, which are read back only through the two getters.
 */
package com.evlalio.service;

import jpos.events.DataEvent;

public class PINDataEvent extends DataEvent
{
    private String pin, ksn;

    public PINDataEvent(PINService source, int status, String ksn, String pin)
    {
        super (source, status);
        this.ksn = ksn;
        this.pin = pin;
    }

    public String getksn()
    {
    	return this.ksn;
    }
    public String getpin()
    {
    	return this.pin;
    }
    
}
