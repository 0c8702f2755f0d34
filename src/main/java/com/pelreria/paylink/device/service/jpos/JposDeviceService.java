/*
 * Manages the JavaPOS lifecycle of card reader, line display, PIN pad and signature capture
 * controls, holding at most one control per device type in a shared map. deviceOpen creates or
 * reuses the control for a type and stores it, and every other method looks the control up from
 * that map, so a type must be opened before it can be claimed, enabled, given listeners, disabled,
 * released or closed. The expected order follows the JavaPOS state model: open, claim, enable and
 * add listeners, then remove listeners, disable, release and close. A failure in any step is
 * rethrown as JposDeviceException with a step-specific message.
 */
package com.pelreria.paylink.device.service.jpos;

import com.pelreria.paylink.device.service.base.DeviceService;

import java.util.concurrent.ConcurrentHashMap;

import jpos.BaseJposControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.MSR;
import jpos.MSRConst;
import jpos.PINPad;
import jpos.SignatureCapture;
import jpos.events.DataListener;
import jpos.events.DirectIOListener;
import jpos.events.ErrorListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract because it registers itself as DirectIO, data and error listener but leaves the
 * callback methods to concrete subclasses, which then receive events from every device this
 * instance manages.
 */
public abstract class JposDeviceService implements DeviceService, DirectIOListener,
        DataListener, ErrorListener {
    
    /**
     * JavaPOS reads the claim timeout in milliseconds, so a claim waits up to three seconds for
     * another holder to release the device.
     */
    private static final int CLAIM_TIMEOUT = 3000;

    /**
     * The string form of each type is appended to the logical name in deviceOpen, so the JavaPOS
     * configuration needs entries whose names end in these suffixes.
     */
    public enum JposDeviceType {
        MSR("MSR"),
        LD("LD"),
        PP("PP"),
        SC("SC");

        private final String deviceType;

        private JposDeviceType(String t) {
            deviceType = t;
        }

        @Override
        public String toString() {
            return deviceType;
        }
    }

    /**
     * Written only by deviceOpen and never cleared, so a closed control stays here and the next
     * deviceOpen for that type reopens the same object.
     */
    public final ConcurrentHashMap<JposDeviceType, BaseJposControl> services = new ConcurrentHashMap<>();
    
    private static final Logger LOG = LoggerFactory.getLogger(JposDeviceService.class);

    /**
     * Builds the name as logicalName, underscore, type, e.g. "Register" with PP opens
     * "Register_PP". Returns true on success and also when open fails with JPOS_E_ILLEGAL; any
     * other failure becomes OPEN_FAIL.
     */
    public boolean deviceOpen(String logicalName, JposDeviceType type) throws JposDeviceException {
        try {
            BaseJposControl service = services.get(type);
            
            // The switch covers all four enum values, so service is set before open is called.
            if (null == service)
                switch (type) {
                    case MSR:
                        service = new MSR();
                        break;
                    case LD:
                        service = new LineDisplay();
                        break;
                    case PP:
                        service = new PINPad();
                        break;
                    case SC:
                        service = new SignatureCapture();
                        break;
                }

            // The control is stored only after open succeeds; if open throws, a newly created
            // control is dropped and any previously stored one is left in place.
            service.open(logicalName + "_" + type.toString());
            services.put(type, service);
        } catch (Exception e) {
            LOG.debug("JPOS device open", e);
            // JavaPOS raises JPOS_E_ILLEGAL when open is called on a control that is already open,
            // among other cases; every such error is treated here as success, without storing the
            // control.
            if (e instanceof JposException && ((JposException) e).getErrorCode() == JposConst.JPOS_E_ILLEGAL) {
                return true;
            } else {
                throw new JposDeviceException(JposDeviceException.OPEN_FAIL);
            }
        }
        
        return true;
    }

    /**
     * Claims only when not already claimed, so repeated calls do nothing extra; for an unopened
     * type the lookup is null and the resulting exception, like any claim failure, surfaces as
     * CLAIM_FAIL.
     */
    public void deviceClaim(JposDeviceType type) throws JposDeviceException {
        try {
            BaseJposControl service = services.get(type);
            if (!service.getClaimed())
                service.claim(CLAIM_TIMEOUT);
        } catch (Exception ex) {
            throw new JposDeviceException(JposDeviceException.CLAIM_FAIL);
        }
    }

    /**
     * JavaPOS only allows enabling a claimed device; the getDeviceEnabled check turns repeated
     * calls into no-ops.
     */
    public void deviceEnable(JposDeviceType type) throws JposDeviceException {
        try {
            BaseJposControl service = services.get(type);
            if (!service.getDeviceEnabled())
                service.setDeviceEnabled(true);
        } catch (Exception ex) {
            throw new JposDeviceException(JposDeviceException.ENABLE_FAIL);
        }
    }

    /**
     * Only disables a device that is enabled; any failure, including an unopened type, becomes
     * DISABLE_FAIL.
     */
    public void deviceDisable(JposDeviceType type) throws JposDeviceException {
        try {
            BaseJposControl service = services.get(type);
            if (service.getDeviceEnabled())
                service.setDeviceEnabled(false);
        } catch (Exception ex) {
            throw new JposDeviceException(JposDeviceException.DISABLE_FAIL);
        }
    }

    /**
     * Releases only a claimed device, so a second call does nothing; failures become RELEASE_FAIL.
     */
    public void deviceRelease(JposDeviceType type) throws JposDeviceException {
        try {
            BaseJposControl service = services.get(type);
            if (service.getClaimed())
                service.release();
        } catch (Exception ex) {
            throw new JposDeviceException(JposDeviceException.RELEASE_FAIL);
        }
    }

    /**
     * Closes without checking state and leaves the control in services for later reuse by
     * deviceOpen.
     */
    public void deviceClose(JposDeviceType type) throws JposDeviceException {
        try {
            BaseJposControl service = services.get(type);
            service.close();
        } catch (Exception ex) {
            throw new JposDeviceException(JposDeviceException.CLOSE_FAIL);
        }
    }

    /**
     * Does nothing for a type that has not been opened. Each listener is removed before it is
     * added so that a second call does not register this instance twice; data events are then
     * enabled so data listeners get notified.
     */
    public void addListeners(JposDeviceType type) throws JposDeviceException {
        BaseJposControl service = services.get(type);

        if (service != null)
            try {
                switch (type) {
                    // The card reader also requests tracks 1, 2 and 3 together by OR-ing their
                    // flags.
                    case MSR:
                        ((MSR) service).removeDirectIOListener(this);
                        ((MSR) service).addDirectIOListener(this);
                        ((MSR) service).removeErrorListener(this);
                        ((MSR) service).addErrorListener(this);
                        ((MSR) service).removeDataListener(this);
                        ((MSR) service).addDataListener(this);
                        ((MSR) service).setDataEventEnabled(true);
                        
                        ((MSR) service).setTracksToRead(
                                MSRConst.MSR_TR_1
                                | MSRConst.MSR_TR_2
                                | MSRConst.MSR_TR_3
                        );
                        
                        break;
                    // The line display only gets a DirectIO listener and no data events.
                    case LD:
                        ((LineDisplay) service).removeDirectIOListener(this);
                        ((LineDisplay) service).addDirectIOListener(this);
                        break;
                    case PP:
                        ((PINPad) service).removeDirectIOListener(this);
                        ((PINPad) service).addDirectIOListener(this);
                        ((PINPad) service).removeErrorListener(this);
                        ((PINPad) service).addErrorListener(this);
                        ((PINPad) service).removeDataListener(this);
                        ((PINPad) service).addDataListener(this);
                        ((PINPad) service).setDataEventEnabled(true);
                        break;
                    case SC:
                        ((SignatureCapture) service).removeDirectIOListener(this);
                        ((SignatureCapture) service).addDirectIOListener(this);
                        ((SignatureCapture) service).removeErrorListener(this);
                        ((SignatureCapture) service).addErrorListener(this);
                        ((SignatureCapture) service).removeDataListener(this);
                        ((SignatureCapture) service).addDataListener(this);
                        ((SignatureCapture) service).setDataEventEnabled(true);
                        break;
                }
            } catch (Exception ex) {
                // Any exception, not only JposException, is reported as LISTEN_ADD_FAIL.
                throw new JposDeviceException(JposDeviceException.LISTEN_ADD_FAIL);
            }
    }

    /**
     * Also a no-op for an unopened type; detaches only the DirectIO and data listeners and turns
     * data events off, while error listeners stay registered.
     */
    public void removeListeners(JposDeviceType type) throws JposDeviceException {
        BaseJposControl service = services.get(type);

        if (service != null)
            try {
                switch (type) {
                    case MSR:
                        ((MSR) service).removeDirectIOListener(this);
                        ((MSR) service).removeDataListener(this);
                        ((MSR) service).setDataEventEnabled(false);
                        break;
                    case LD:
                        ((LineDisplay) service).removeDirectIOListener(this);
                        break;
                    case PP:
                        ((PINPad) service).removeDirectIOListener(this);
                        ((PINPad) service).removeDataListener(this);
                        ((PINPad) service).setDataEventEnabled(false);
                        break;
                    case SC:
                        ((SignatureCapture) service).removeDirectIOListener(this);
                        ((SignatureCapture) service).removeDataListener(this);
                        ((SignatureCapture) service).setDataEventEnabled(false);
                        break;
                }
            } catch (JposException ex) {
                // Only JposException is wrapped here; runtime exceptions pass through unchanged.
                throw new JposDeviceException(JposDeviceException.LISTEN_REM_FAIL);
            }
    }
}
