/*
 * Gives applications the JavaPOS form control: each public call checks that the control is open
 * and then passes straight to the FormService it was opened with. The base control's open supplies
 * that service through setDeviceService, and its events come back through the FormCallbacks
 * returned by createEventCallbacks. Data and error listeners live in this control's own lists, and
 * the callbacks deliver to a copy of them.
 */
package com.solralio.javapos.services;

import com.solralio.javapos.services.mx8xx.FormService;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Vector;

import jpos.BaseControl;
import jpos.BaseJposControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * JavaPOS control for the forms of an MX8xx: it shows the device's forms and hands the user's
 * answers (buttons, signatures) to its data listeners. Opened by logical name like any control;
 * its service is a {@link FormService}.
 */
public class VFForm extends BaseJposControl {

    /**
     * Null until setDeviceService stores a service, and null again whenever null is passed in.
     */
    protected FormService formService = null;
    /**
     * Both lists take duplicates: a listener added twice is called twice per event, and each
     * remove drops only its first occurrence.
     */
    protected final Vector<DataListener> dataListeners = new Vector<DataListener>();
    protected final Vector<ErrorListener> errorListeners = new Vector<ErrorListener>();

    public VFForm() {
        deviceControlDescription = "SolraLio JavaPOS Form Control";
        deviceControlVersion = deviceVersion113;
    }

    protected EventCallbacks createEventCallbacks() {
        return new FormCallbacks();
    }

    /**
     * Anything other than a FormService throws JPOS_E_NOSERVICE and leaves the old value in place;
     * null passes the check and clears the field.
     */
    protected void setDeviceService(BaseService service, int nServiceVersion) throws JposException {
        if (service != null && !(service instanceof FormService)) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The service is not a form service.");
        }
        formService = (FormService) service;
    }

    /**
     * Every forwarding method goes through here, so a call before open, or after close, throws
     * JPOS_E_CLOSED instead of reaching the service.
     */
    private FormService service() throws JposException {
        if (!bOpen) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
        }
        return formService;
    }

    public void setDataEventEnabled(boolean bDataEventEnabled) throws JposException {
        service().setDataEventEnabled(bDataEventEnabled);
    }

    public void initForm(String strForm) throws JposException {
        service().initForm(strForm);
    }

    public void showForm(String strForm) throws JposException {
        service().showForm(strForm);
    }

    public void clearScreen() throws JposException {
        service().clearScreen();
    }

    public void setPropertyValue(int nControlID, int nProperty, int nType, String strValue) throws JposException {
        service().setPropertyValue(nControlID, nProperty, nType, strValue);
    }

    public void addListBoxItem(int nControlID, int nIndex, String strItem, boolean bSelected) throws JposException {
        service().addListBoxItem(nControlID, nIndex, strItem, bSelected);
    }

    /**
     * The service sends only left[0] and top[0], so each array needs at least one element; the
     * others are ignored.
     */
    public void displayText(int[] left, int[] top, int nWidth, int nHeight, int nFlags, String strFonts,
            int nFontSize, String strText) throws JposException {
        service().displayText(left, top, nWidth, nHeight, nFlags, strFonts, nFontSize, strText);
    }

    public void setSigCapParams(int nParam1, int nParam2, int nParam3, boolean bParam4, boolean bParam5,
            int nParam6, boolean bParam7, String strParam8) throws JposException {
        service().setSigCapParams(nParam1, nParam2, nParam3, bParam4, bParam5, nParam6, bParam7, strParam8);
    }

    public void setSigCapBoxArea(int nLeft, int nTop, int nRight, int nBottom, boolean bShowBox) throws JposException {
        service().setSigCapBoxArea(nLeft, nTop, nRight, nBottom, bShowBox);
    }

    public void beginSignatureCapture() throws JposException {
        service().beginSignatureCapture();
    }

    /**
     * The service reads the whole file at strUrl and sends it in hex under the text after the last
     * '/'; for example, ".../forms/pay.frm" goes as "pay.frm". A read failure throws
     * JPOS_E_NOEXIST.
     */
    public void zDownLoad(String strUrl, boolean bRestart) throws JposException {
        service().zDownLoad(strUrl, bRestart);
    }

    public String getEventControlID() throws JposException {
        return service().getEventControlID();
    }

    /**
     * Null after a button event. After a signature it holds one point per "x,y" pair the device
     * sent.
     */
    public Point[] getPointArray() throws JposException {
        return service().getPointArray();
    }

    public byte[] getRawData() throws JposException {
        return service().getRawData();
    }

    public void addDataListener(DataListener l) {
        dataListeners.add(l);
    }

    public void removeDataListener(DataListener l) {
        dataListeners.remove(l);
    }

    public void addErrorListener(ErrorListener l) {
        errorListeners.add(l);
    }

    public void removeErrorListener(ErrorListener l) {
        errorListeners.remove(l);
    }

    /** Hands the service's events to the listeners. */
    protected class FormCallbacks implements EventCallbacks {

        /**
         * Events name the outer control as their source, so listeners see the VFForm and not the
         * callbacks object.
         */
        public BaseControl getEventSource() {
            return VFForm.this;
        }

        public void fireDataEvent(DataEvent e) {
            // Firing walks a copy, so a listener may add or remove listeners while being called
            // without breaking the loop; such changes take effect from the next event.
            for (DataListener l : new ArrayList<DataListener>(dataListeners)) {
                l.dataOccurred(e);
            }
        }

        public void fireErrorEvent(ErrorEvent e) {
            for (ErrorListener l : new ArrayList<ErrorListener>(errorListeners)) {
                l.errorOccurred(e);
            }
        }

        // The form control has no direct IO, output or status listeners.
        public void fireDirectIOEvent(DirectIOEvent e) {
        }

        public void fireOutputCompleteEvent(OutputCompleteEvent e) {
        }

        public void fireStatusUpdateEvent(StatusUpdateEvent e) {
        }
    }
}
