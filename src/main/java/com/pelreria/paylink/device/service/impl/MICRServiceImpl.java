/*
 * Wraps a JavaPOS MICR check reader held in the service field of AbstractDeviceService.
 * addListeners registers this object for data, direct IO, error and status events. checkInsert
 * enables data events and runs a begin/end insertion cycle, and the resulting data event makes
 * dataOccurred copy the account number, transit number and raw line into the MICRData given to the
 * constructor. checkRemove runs the matching removal cycle. Error, status and direct IO events are
 * only logged.
 */
package com.pelreria.paylink.device.service.impl;

import com.pelreria.paylink.device.domain.MICRData;

import jpos.JposException;
import jpos.MICR;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MICRServiceImpl extends AbstractDeviceService implements StatusUpdateListener,
        DataListener, DirectIOListener, ErrorListener {

    private static final Logger LOG = LoggerFactory.getLogger(MICRServiceImpl.class);

    private MICRData micrData = null;

    /**
     * The caller's MICRData is filled in place by dataOccurred, so results are read through the
     * caller's own reference.
     */
    public MICRServiceImpl(MICRData micrData) {
        service = new MICR();
        this.micrData = micrData;
    }

    @Override
    public void loadAdditionalSettings(String logicalName) {

    }

    /**
     * Reads all three values from the service when the device reports data.
     */
    @Override
    public void dataOccurred(DataEvent event) {
        try {
            micrData.setAccountNumber(((MICR) service).getAccountNumber());
            micrData.setTransitNumber(((MICR) service).getTransitNumber());
            micrData.setRawData(((MICR) service).getRawData());
        } catch (final JposException e) {
            // On a read failure the fields are cleared so no partial check data remains.
            micrData.setAccountNumber(null);
            micrData.setTransitNumber(null);
            micrData.setRawData(null);
            LOG.error("Error Occured While Populating Data to MicrData Entity" + e.getMessage());
        }
    }

    @Override
    public void errorOccurred(ErrorEvent errorEvent) {
        final int errorCode = errorEvent.getErrorCode();
        LOG.error("Error occured " + errorCode);
    }

    @Override
    public void statusUpdateOccurred(StatusUpdateEvent statusUpdateEvent) {
        final int statusCode = statusUpdateEvent.getStatus();
        // Every status update is logged at error level with its code; none of them changes any
        // state.
        LOG.error("Error occured in statusUpdate " + statusCode);
    }

    @Override
    public void directIOOccurred(DirectIOEvent directIOEvent) {
        final int data = directIOEvent.getData();
        LOG.error("Error occured in directIO " + data);
    }

    @Override
    public void addListeners() {
        ((MICR) service).addDataListener(this);
        ((MICR) service).addDirectIOListener(this);
        ((MICR) service).addErrorListener(this);
        ((MICR) service).addStatusUpdateListener(this);
    }

    @Override
    public void removeListeners() {
        ((MICR) service).removeDataListener(this);
        ((MICR) service).removeDirectIOListener(this);
        ((MICR) service).removeErrorListener(this);
        ((MICR) service).removeStatusUpdateListener(this);
    }

    /**
     * For Going into Check-Inserting mode
     */
    public void checkInsert() {
        try {
            // the check's DataEvent is delivered only while DataEventEnabled is true
            ((MICR) service).setDataEventEnabled(true);
            // With -1, JavaPOS beginInsertion waits with no timeout until a check is inserted, and
            // endInsertion then leaves insertion mode. A JposException from any step is logged and
            // not rethrown.
            LOG.info("Begin Insertion...");
            ((MICR) service).beginInsertion(-1);
            LOG.info("End Insertion ...");
            ((MICR) service).endInsertion();
        } catch (final JposException exception) {
            LOG.error("Error While Inserting Check " + exception.getMessage());
        }
    }

    /**
     * For Going into Check-Removal mode
     */
    public void checkRemove() {
        try {
            // Waits with no timeout for the check to be removed and then ends removal mode.
            // Failures are logged and not rethrown.
            LOG.info("Begin Removal...");
            ((MICR) service).beginRemoval(-1);
            LOG.info("End Removal...");
            ((MICR) service).endRemoval();
        } catch (final JposException exception) {
            LOG.error("Error While Removing Check " + exception.getMessage());
        }
    }



}
