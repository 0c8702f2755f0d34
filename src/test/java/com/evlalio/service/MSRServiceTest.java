/*
 * Drives the card reader through the JavaPOS MSR control. Each swipe appends one line of track
 * data to the file named by EVLALIO_MSR_INPUT, and the test then waits for the DataEvent or
 * ErrorEvent it produces. Setup opens the EvlalioMSR entry, claims it and enables both the device
 * and data events. Both listeners feed one queue, so events are seen in delivery order. The tests
 * cover the parsed fields, sentinels kept across a new claim, and how a damaged track is reported
 * under card and under track error reporting.
 */
package com.evlalio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.MSR;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The pad's card reader through the JavaPOS MSR control (jpos.xml entry EvlalioMSR) and its native stand-in. */
class MSRServiceTest {

    /**
     * 68 characters with the % and ? sentinels, 66 without them.
     */
    static final String TRACK1 = "%B4266841088889999^DOE JR/JOHN Q.MR^0809101100001100000000046000000?";
    /**
     * 34 characters with the ; and ? sentinels, 32 without them.
     */
    static final String TRACK2 = ";4266841088889999=080910110000046?";

    final MSR msr = new MSR();
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @BeforeEach
    void open() throws Exception {
        msr.addDataListener(events::add);
        msr.addErrorListener(events::add);
        msr.open("EvlalioMSR");
        msr.claim(1000);
        msr.setDeviceEnabled(true);
        msr.setDataEventEnabled(true);
    }

    @AfterEach
    void close() throws Exception {
        msr.close();
    }

    Object swipe(String line) throws Exception {
        // Appends one line; poll returns null if no event comes within 10 seconds, which makes the
        // caller's assertInstanceOf fail.
        Files.writeString(Path.of(System.getenv("EVLALIO_MSR_INPUT")), line + "\n", StandardOpenOption.APPEND);
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void swipeGivesDataEventWithTracksAndParsedFields() throws Exception {
        DataEvent event = assertInstanceOf(DataEvent.class, swipe(TRACK1 + TRACK2));

        // The status holds the track 1 length in its low byte and the track 2 length in the next
        // byte: 66 + 32 * 256, the sentinel-free lengths of TRACK1 and TRACK2.
        assertEquals(66 + (32 << 8), event.getStatus());
        assertEquals(TRACK1.substring(1, 67), new String(msr.getTrack1Data()));
        assertEquals(TRACK2.substring(1, 33), new String(msr.getTrack2Data()));
        assertEquals("4266841088889999", msr.getAccountNumber());
        // The name fields come from DOE JR/JOHN Q.MR: surname DOE, suffix JR, first name JOHN,
        // middle initial Q, title MR.
        assertEquals("JOHN Q DOE JR MR", String.join(" ", msr.getFirstName(), msr.getMiddleInitial(),
                msr.getSurname(), msr.getSuffix(), msr.getTitle()));
        assertEquals("0809", msr.getExpirationDate());
        assertEquals("101", msr.getServiceCode());
        assertEquals("BANK", msr.getCardType());
    }

    @Test
    void sentinelsStayOnAfterClaimingAgain() throws Exception {
        msr.setTransmitSentinels(true);
        // After a release and a new claim the device has to be enabled again, and the sentinel
        // setting must survive this.
        msr.release();
        msr.claim(1000);
        msr.setDeviceEnabled(true);
        msr.setDataEventEnabled(true);

        assertInstanceOf(DataEvent.class, swipe(TRACK1 + TRACK2));
        // With sentinels on, track 1 comes back whole, with % and ? included.
        assertEquals(TRACK1, new String(msr.getTrack1Data()));
    }

    @Test
    void badTrackGivesErrorEventAsConfigured() throws Exception {
        // Drops the closing ? of track 1.
        String damagedTrack1 = TRACK1.substring(0, TRACK1.length() - 1);

        ErrorEvent card = assertInstanceOf(ErrorEvent.class, swipe(damagedTrack1 + TRACK2));
        assertEquals(JposConst.JPOS_E_EXTENDED, card.getErrorCode());
        // Under the default card error reporting, the whole swipe fails with the extended
        // end-sentinel code.
        assertEquals(MSRConst.JPOS_EMSR_END, card.getErrorCodeExtended());
        assertEquals(JposConst.JPOS_EL_INPUT, card.getErrorLocus());

        msr.setErrorReportingType(MSRConst.MSR_ERT_TRACK);
        // Data events are off again once the ErrorEvent is delivered, so they are turned back on
        // before the next swipe.
        msr.setDataEventEnabled(true);
        ErrorEvent track = assertInstanceOf(ErrorEvent.class, swipe(damagedTrack1 + TRACK2));
        assertEquals(JposConst.JPOS_EL_INPUT_DATA, track.getErrorLocus());
        // Track reporting keeps the good track: the error has locus INPUT_DATA and response
        // CONTINUEINPUT, and a DataEvent carrying track 2 follows it.
        assertEquals(JposConst.JPOS_ER_CONTINUEINPUT, track.getErrorResponse());
        assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS));
        assertEquals(TRACK2.substring(1, 33), new String(msr.getTrack2Data()));
    }

    @Test
    void badTrack2GivesItsCodeForTheCard() throws Exception {
        // One digit of the account number in track 2 becomes X, which the reader reports as a
        // parity error for the whole card.
        ErrorEvent card = assertInstanceOf(ErrorEvent.class, swipe(TRACK1 + TRACK2.replace("8888", "888X")));
        assertEquals(MSRConst.JPOS_EMSR_PARITY, card.getErrorCodeExtended());
    }
}
