package com.solralio.javapos.services.mx8xx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The MX8xx MSR service through jpos.MSR, with the terminal stand-in on a pty. */
class MSRServiceTest {

    private static final String CARD = "swipe %B4111111111111111^DOE/JOHN^2512101000?|;4111111111111111=2512101000?";

    private TerminalFixture device;
    private final MSR msr = new MSR();
    private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();

    @BeforeEach
    void setUp() throws Exception {
        device = new TerminalFixture();
        msr.addDataListener(events::add);
        msr.addErrorListener(events::add);
    }

    @AfterEach
    void tearDown() throws Exception {
        if (msr.getState() != JposConst.JPOS_S_CLOSED) {
            msr.close();
        }
        device.close();
    }

    private void enable(String... props) throws Exception {
        msr.open(device.register("MX8xxMSR-test", MSRService.class, props));
        msr.claim(1000);
        msr.setDataEventEnabled(true);
        msr.setDeviceEnabled(true);
    }

    private JposEvent nextEvent() throws InterruptedException {
        JposEvent event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event, "no event came");
        return event;
    }

    @Test
    void swipeGivesDataEventWithCardFieldsAndRearms() throws Exception {
        enable("MSRERROR", "DATAEVENT");
        device.await("<- Q14");
        device.user(CARD);
        DataEvent event = (DataEvent) nextEvent();
        assertEquals("4111111111111111", msr.getAccountNumber());
        assertEquals("2512", msr.getExpirationDate());
        assertEquals("DOE", msr.getSurname());
        assertEquals("JOHN", msr.getFirstName());
        assertEquals("B4111111111111111^DOE/JOHN^2512101000", new String(msr.getTrack1Data()));
        assertEquals(0x1B25, event.getStatus());
        assertFalse(msr.getDataEventEnabled());
        device.await("2512101000?\n<- Q14");
    }

    @Test
    void autoDisableShowsTheFormAndDisablesAfterTheSwipe() throws Exception {
        msr.open(device.register("MX8xxMSR-test", MSRService.class, "MSRFORM", "SWIPE"));
        msr.claim(1000);
        msr.setAutoDisable(true);
        msr.setTracksToRead(MSRConst.MSR_TR_1_2);
        msr.setDataEventEnabled(true);
        msr.setDeviceEnabled(true);
        String log = device.await("<- Q13");
        assertTrue(log.contains("<- XBATCH<FS>XIFM<FS>SWIPE<RS>XSFM<FS>1\nshowing form SWIPE"), log);
        device.user(CARD);
        assertTrue(nextEvent() instanceof DataEvent);
        assertFalse(msr.getDeviceEnabled());
    }

    @Test
    void badRecordsGiveErrorEvents() throws Exception {
        enable();
        device.await("<- Q14");
        device.user("swipe %B4111111111111111^DOE/JOHN^2512101000|;4111111111111111=2512101000?");
        ErrorEvent noEndSentinel = (ErrorEvent) nextEvent();
        assertEquals(MSRConst.JPOS_EMSR_END, noEndSentinel.getErrorCodeExtended());
        assertEquals(JposConst.JPOS_EL_INPUT, noEndSentinel.getErrorLocus());

        msr.setDataEventEnabled(true);
        device.await("2512101000?\n<- Q14");
        device.user("swipe |;4111111111111111=2512101000?");
        ErrorEvent trackMissing = (ErrorEvent) nextEvent();
        assertEquals(JposConst.JPOS_EL_INPUT_DATA, trackMissing.getErrorLocus());
    }

    @Test
    void encryptedTrackLengthsAreEachTracksOwn() throws Exception {
        enable("MSRERROR", "DATAEVENT", "RSA_ENCRYPT", "1");
        device.await("<- Q14");
        device.user("swipe 0A1B2C|0A1B2C3D4E5F");
        assertTrue(nextEvent() instanceof DataEvent);
        assertEquals(6, msr.getTrack1EncryptedDataLength());
        assertEquals(12, msr.getTrack2EncryptedDataLength());
    }

    @Test
    void serviceChecksItsStateAndArguments() throws Exception {
        msr.open(device.register("MX8xxMSR-test", MSRService.class));
        JposException notClaimed = assertThrows(JposException.class, () -> msr.setDeviceEnabled(true));
        assertEquals(JposConst.JPOS_E_NOTCLAIMED, notClaimed.getErrorCode());
        msr.claim(1000);
        JposException badTracks = assertThrows(JposException.class, () -> msr.setTracksToRead(0));
        assertEquals(JposConst.JPOS_E_ILLEGAL, badTracks.getErrorCode());
        assertEquals(MSRConst.MSR_TR_1_2_3, msr.getTracksToRead());
        msr.setDeviceEnabled(true);
        msr.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Internal HCheck: Successful", msr.getCheckHealthText());
        msr.close();

        MSR noDevice = new MSR();
        JposException noPort = assertThrows(JposException.class,
                () -> noDevice.open(device.register("MX8xxMSR-none", MSRService.class, "portName", device.port + "-none")));
        assertEquals(JposConst.JPOS_E_NOHARDWARE, noPort.getErrorCode());
    }
}
