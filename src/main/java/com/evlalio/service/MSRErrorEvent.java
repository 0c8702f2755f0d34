/*
 * Extends the JavaPOS ErrorEvent for the stripe reader and adds a public field that can hold an
 * associated MSRDataEvent.
 */
package com.evlalio.service;

import jpos.events.ErrorEvent;

public class MSRErrorEvent extends ErrorEvent {
	public MSRDataEvent dataEvt = null;

	public MSRErrorEvent(Object source,int respCode,int errCode,int errLocus,int errResp) {
		super(source,respCode,errCode,errLocus,errResp);
	}

	public ErrorEvent  getErrorEvent() {
		return this;
	}
}
