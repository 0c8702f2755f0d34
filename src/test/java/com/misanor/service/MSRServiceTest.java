/*
 * Runs the Misanor reader through the JavaPOS MSR control, with each swipe appended as one line to
 * the file named by MISANOR_MSR_INPUT and data and error events sharing one queue. The first test
 * reads the firmware description after open, then checks a good swipe and one with a damaged track
 * 1. The second limits reading to track 1 under track error reporting, so the damaged swipe leaves
 * no good track. The third builds MSRService directly and opens it twice. The MSR control tests
 * close it in finally, and the third closes the service after each open.
 */
package com.misanor.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.MSR;
import jpos.MSRConst;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;

import org.junit.jupiter.api.Test;

/** The reader through the JavaPOS MSR control (jpos.xml entry MisanorMSR) and the byte pipe stand-in. */
class MSRServiceTest {

    /**
     * 68 characters with the % and ? sentinels, 66 without them.
     */
    static final String TRACK1 = "%B4266841088889999^DOE JR/JOHN Q.MR^0809101100001100000000046000000?";
    /**
     * 34 characters with the ; and ? sentinels, 32 without them.
     */
    static final String TRACK2 = ";4266841088889999=080910110000046?";

    @Test
    void openGivesFirmwareAndSwipesGiveDataOrErrorEvents() throws Exception {
        MSR msr = new MSR();
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        msr.addDataListener(events::add);
        msr.addErrorListener(events::add);
        msr.open("MisanorMSR");
        try {
            // The description is read right after open, before any claim.
            assertEquals("Simulated card reader V1.68", msr.getPhysicalDeviceDescription());
            msr.claim(1000);
            msr.setDeviceEnabled(true);
            msr.setDataEventEnabled(true);
            Path input = Path.of(System.getenv("MISANOR_MSR_INPUT"));

            Files.writeString(input, TRACK1 + TRACK2 + "\n", StandardOpenOption.APPEND);
            DataEvent data = assertInstanceOf(DataEvent.class, events.poll(10, TimeUnit.SECONDS));
            // The low byte, 66, is the track 1 length, and the next byte, 32, is the track 2
            // length, both without sentinels.
            assertEquals(66 + (32 << 8), data.getStatus());
            assertEquals("BANK", msr.getCardType());
            assertEquals("4266841088889999", msr.getAccountNumber());
            assertEquals("JOHN DOE", msr.getFirstName() + " " + msr.getSurname());
            assertEquals("0809", msr.getExpirationDate());

            // Data events are off after each delivered event, so they are enabled again before the
            // next swipe.
            msr.setDataEventEnabled(true);
            // Without its closing ? track 1 is damaged, and under the default card error reporting
            // the swipe gives an ErrorEvent.
            Files.writeString(input, TRACK1.substring(0, TRACK1.length() - 1) + TRACK2 + "\n", StandardOpenOption.APPEND);
            ErrorEvent error = assertInstanceOf(ErrorEvent.class, events.poll(10, TimeUnit.SECONDS));
            assertEquals(JposConst.JPOS_E_EXTENDED, error.getErrorCode());
            assertEquals(1, error.getErrorCodeExtended());
            assertEquals(JposConst.JPOS_EL_INPUT, error.getErrorLocus());
        } finally {
            msr.close();
        }
    }

    @Test
    void trackErrorWithNoValidTrackGivesInputLocusAndNoDataEvent() throws Exception {
        MSR msr = new MSR();
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        msr.addDataListener(events::add);
        msr.addErrorListener(events::add);
        msr.open("MisanorMSR");
        try {
            msr.claim(1000);
            msr.setErrorReportingType(MSRConst.MSR_ERT_TRACK);
            // Only track 1 is read, so the damaged swipe has no good track left to deliver.
            msr.setTracksToRead(MSRConst.MSR_TR_1);
            msr.setDeviceEnabled(true);
            msr.setDataEventEnabled(true);

            Files.writeString(Path.of(System.getenv("MISANOR_MSR_INPUT")),
                    TRACK1.substring(0, TRACK1.length() - 1) + TRACK2 + "\n", StandardOpenOption.APPEND);
            ErrorEvent error = assertInstanceOf(ErrorEvent.class, events.poll(10, TimeUnit.SECONDS));
            // With no good track, the locus is INPUT rather than INPUT_DATA.
            assertEquals(JposConst.JPOS_EL_INPUT, error.getErrorLocus());
            // A two-second wait confirms that no DataEvent follows the error.
            assertNull(events.poll(2, TimeUnit.SECONDS));
        } finally {
            msr.close();
        }
    }

    @Test
    void serviceOpensAgainAfterClose() throws Exception {
        SimpleEntry entry = new SimpleEntry();
        // The service is built from a configuration entry whose only property names the connector.
        entry.addProperty("connector", "usbhid-sim");
        MSRService service = new MSRService(entry);
        service.open("MisanorMSR", null);
        service.close();

        // A second open after close must work and still yield the firmware description.
        service.open("MisanorMSR", null);
        assertEquals("Simulated card reader V1.68", service.getPhysicalDeviceDescription());
        service.close();
    }
}
