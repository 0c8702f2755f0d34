/*
 * Drives the idtech driver from the factory to a parsed card. A swipe line is appended to the file
 * named by EVLALIO_MSR_INPUT once the reader has data events enabled, and the result of
 * readCardData is checked as MSRData. The swipe helper runs the blocking read on another thread
 * and polls the driver's services map, so the line is not written before the reader listens.
 * destroy runs between reads so that the next read opens the device again.
 */
package com.pelreria.paylink.device.service.idtech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelreria.paylink.device.domain.MSRData;
import com.pelreria.paylink.device.service.base.DeviceServiceFactory;
import com.pelreria.paylink.device.service.base.TerminalCommConfig;
import com.pelreria.paylink.device.service.jpos.JposDeviceService.JposDeviceType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jpos.MSR;

import org.junit.jupiter.api.Test;

/**
 * The idtech driver from the factory, over jpos.xml's IDTechMSR_HID_MSR (the evlalio MSR service and its native
 * stand-in, which reads the swipes from EVLALIO_MSR_INPUT).
 */
class IDTechDeviceServiceTest {

    /**
     * Track 1 and track 2 travel in one line. The expiry field 0809 is YYMM, and MSRData reports
     * it as MMYY, 0908.
     */
    static final String SWIPE = "%B4266841088889999^DOE JR/JOHN Q.MR^0809101100001100000000046000000?"
            + ";4266841088889999=080910110000046?";

    @Test
    void readsASwipeAfterDestroyReopensAndABadTrackFailsTheRead() throws Exception {
        IDTechDeviceService reader = (IDTechDeviceService) DeviceServiceFactory.getDeviceService("idtech",
                new TerminalCommConfig());

        MSRData card = (MSRData) swipe(reader, SWIPE);
        assertEquals("4266841088889999", card.getAccountNumber());
        assertEquals("0908", card.getExpirationDate());
        assertEquals("JOHN", card.getFirstName());
        assertEquals("DOE", card.getSurName());
        assertEquals("SUCCESS", card.getStatus());
        reader.destroy();

        // Removing track 1's end sentinel makes the swipe unreadable, so the read fails with
        // MSR_FAILED.
        ExecutionException bad = assertThrows(ExecutionException.class, () -> swipe(reader, SWIPE.replace("000000?;", "000000;")));
        assertEquals(IDTechException.MSR_FAILED, bad.getCause().getMessage());
        reader.destroy();
    }

    /** readCardData on its own thread; the swipe is written once the reader is enabled. */
    static Object swipe(IDTechDeviceService reader, String line) throws Exception {
        CompletableFuture<Object> read = CompletableFuture.supplyAsync(() -> {
            try {
                return reader.readCardData("12.50", null, null, "SALE", null, 0);
            } catch (IDTechException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        });
        // Up to 200 polls of 50 ms, about 10 seconds. If data events never come on, the line is
        // written anyway and the 10-second timeout on the read decides.
        for (int i = 0; i < 200 && !(reader.services.get(JposDeviceType.MSR) instanceof MSR
                && ((MSR) reader.services.get(JposDeviceType.MSR)).getDataEventEnabled()); i++) {
            Thread.sleep(50);
        }
        Files.writeString(Path.of(System.getenv("EVLALIO_MSR_INPUT")), line + "\n", StandardOpenOption.APPEND,
                StandardOpenOption.CREATE);
        try {
            return read.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // get wraps the RuntimeException in an ExecutionException. This rebuilds one whose
            // message is the IDTechException's own message, so callers can compare it with
            // IDTechException.MSR_FAILED.
            throw new ExecutionException(e.getCause().getMessage(), e.getCause().getCause());
        }
    }
}
