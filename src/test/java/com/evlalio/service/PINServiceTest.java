/*
 * Runs PIN entry through the JavaPOS PINPad control. Setup opens EvlalioPINPad, claims and enables
 * it, sets the account number and begins a DUKPT transaction. Each entry then enables data events
 * and PIN entry before appending one keyed line to the file named by EVLALIO_PIN_INPUT. The first
 * event that follows decides the outcome.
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

import jpos.PINPad;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The pad's PIN entry through the JavaPOS PINPad control (jpos.xml entry EvlalioPINPad) and its native stand-in. */
class PINServiceTest {

    final PINPad pinPad = new PINPad();
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @BeforeEach
    void beginTransaction() throws Exception {
        pinPad.addDataListener(events::add);
        pinPad.addErrorListener(events::add);
        pinPad.open("EvlalioPINPad");
        pinPad.claim(1000);
        pinPad.setDeviceEnabled(true);
        pinPad.setAccountNumber("4266841088889999");
        pinPad.beginEFTTransaction("DUKPT", 0);
    }

    @AfterEach
    void close() throws Exception {
        pinPad.close();
    }

    Object key(String line) throws Exception {
        // Enabled on every call, since the event delivered by an earlier entry turns data events
        // off again.
        pinPad.setDataEventEnabled(true);
        pinPad.enablePINEntry();
        Files.writeString(Path.of(System.getenv("EVLALIO_PIN_INPUT")), line + "\n", StandardOpenOption.APPEND);
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void pinEntryGivesEncryptedPinAndKsn() throws Exception {
        DataEvent event = assertInstanceOf(DataEvent.class, key("1234"));

        // Status 1 marks a completed entry.
        assertEquals(1, event.getStatus());
        // ISO format 0: 041234FFFFFFFFFF XOR 0000684108888999
        assertEquals("04125CBEF7777666", pinPad.getEncryptedPIN());
        // Only the KSN's length of 20 characters is checked, not its value.
        assertEquals(20, pinPad.getAdditionalSecurityInformation().length());
    }

    @Test
    void entryEndingWithoutPinGivesStatus2OrErrorEvent() throws Exception {
        // A CANCEL line ends entry with status 2 and leaves the encrypted PIN empty.
        assertEquals(2, assertInstanceOf(DataEvent.class, key("CANCEL")).getStatus());
        assertEquals("", pinPad.getEncryptedPIN());

        // Two digits end in an ErrorEvent with code 201 instead of a DataEvent.
        assertEquals(201, assertInstanceOf(ErrorEvent.class, key("12")).getErrorCode());
    }
}
