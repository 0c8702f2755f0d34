/*
 * JavaPOS error event that can also carry a related MSR data event in a public field, and returns
 * itself as a plain ErrorEvent.
 */
package com.misanor.service;

import jpos.events.ErrorEvent;

public class MSRErrorEvent extends ErrorEvent {

    public MSRDataEvent dataEvt = null;

    public MSRErrorEvent(Object source, int errorCode, int errorCodeExtended, int errorLocus, int errorResponse) {
        super(source, errorCode, errorCodeExtended, errorLocus, errorResponse);
    }

    public ErrorEvent getErrorEvent() {
        return this;
    }

}
