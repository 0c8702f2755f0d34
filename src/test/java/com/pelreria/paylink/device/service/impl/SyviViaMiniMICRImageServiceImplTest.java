/*
 * Tests the mini MICR reader over a real serial path. socat links two ptys; the service opens one
 * through gnu.io, and the test reads and writes the other as the reader would. After connect the
 * service sends the format command. Each carriage-return-ended line the test writes back is parsed
 * into MICRData and sets the static dataTriggered flag, which waitForData polls and clears. The
 * second test calls populateData directly with no port, and the first is skipped where socat is
 * not on PATH.
 */
package com.pelreria.paylink.device.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.pelreria.paylink.device.domain.MICRData;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mini MICR reader on a serial port, here one end of a socat pty pair: the test is the reader at the other end.
 */
class SyviViaMiniMICRImageServiceImplTest {

    @TempDir
    Path dir;

    @Test
    void asksForTheFormatAndParsesTheReadersLine() throws Exception {
        // Looks through each PATH entry for an executable socat; assumeTrue skips the test rather
        // than failing it.
        assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(d -> Files.isExecutable(Path.of(d, "socat"))), "socat is not installed");
        // gnu.io locks a port by its base name, so the name is unique per run
        Path port = dir.resolve("ttyMICR" + ProcessHandle.current().pid());
        Path readerEnd = dir.resolve("ttyMICRreader");
        // raw,echo=0 keeps each pty from translating or echoing bytes, so the command arrives
        // exactly as sent.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + readerEnd)
                .redirectErrorStream(true).start();
        // Saved so the finally block can restore it; gnu.io.rxtx.SerialPorts tells rxtx which port
        // names to list, and the pty link is given to it here.
        String oldPorts = System.getProperty("gnu.io.rxtx.SerialPorts");
        // waitFor polls until socat has created the reader end's link, then both directions of it
        // are opened.
        try (FileInputStream fromHost = waitFor(readerEnd); FileOutputStream toHost = new FileOutputStream(readerEnd.toFile())) {
            // This only waits for the service's end to exist; the stream is closed at once.
            waitFor(port).close();
            System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
            // A path that does not exist makes openDevice return false rather than throw.
            assertFalse(new SyviViaMiniMICRImageServiceImpl(new MICRData()).openDevice(dir.resolve("ttyNone").toString()));

            MICRData check = new MICRData();
            SyviViaMiniMICRImageServiceImpl reader = new SyviViaMiniMICRImageServiceImpl(check);
            assertTrue(reader.openDevice(port.toString()));
            // Cleared before connect so that a flag left by another test cannot satisfy
            // waitForData.
            SyviViaMiniMICRImageServiceImpl.dataTriggered = false;
            assertTrue(reader.connect("SyviViaMiniMICR"));
            try {
                byte[] command = new byte[7];
                // readFully blocks until all 7 bytes arrive: the format command FC0100 followed by
                // a carriage return.
                new DataInputStream(fromHost).readFully(command);
                assertEquals("FC0100\r", new String(command, StandardCharsets.US_ASCII));

                // A line without the expected fields is kept as raw data and leaves the transit
                // number null.
                toHost.write("NOCHECK\r".getBytes(StandardCharsets.US_ASCII));
                waitForData();
                assertEquals("NOCHECK", check.getRawData());
                assertNull(check.getTransitNumber());

                // Fields are separated by semicolons and named by prefix: TR for transit, AC for
                // account, CK for check number.
                toHost.write("PTTR011000015;AC000111222;CK1001\r".getBytes(StandardCharsets.US_ASCII));
                waitForData();
                assertEquals("011000015", check.getTransitNumber());
                assertEquals("000111222", check.getAccountNumber());
                assertEquals("1001", check.getCheckNumber());
            } finally {
                reader.close();
            }
        } finally {
            if (oldPorts == null) {
                System.clearProperty("gnu.io.rxtx.SerialPorts");
            } else {
                System.setProperty("gnu.io.rxtx.SerialPorts", oldPorts);
            }
            socat.destroy();
            socat.waitFor(); // socat removes its links as it ends: before the temp folder is cleaned up
        }
    }

    @Test
    void parsesALineWithoutItsCheckNumber() {
        MICRData check = new MICRData();
        SyviViaMiniMICRImageServiceImpl.dataTriggered = false;
        // Without a CK field the check number is left unset, and the flag is still raised.
        new SyviViaMiniMICRImageServiceImpl(check).populateData(check, "PTTR011000015;AC000111222");
        assertEquals("011000015", check.getTransitNumber());
        assertEquals("000111222", check.getAccountNumber());
        assertTrue(SyviViaMiniMICRImageServiceImpl.dataTriggered);
        // The flag is static, so it is cleared for the next test.
        SyviViaMiniMICRImageServiceImpl.dataTriggered = false;
    }

    static FileInputStream waitFor(Path link) throws Exception {
        for (int i = 0; i < 100 && !Files.exists(link); i++) {
            Thread.sleep(50);
        }
        // If the link never appears within 100 polls of 50 ms, opening it throws
        // FileNotFoundException and fails the test.
        return new FileInputStream(link.toFile());
    }

    static void waitForData() throws InterruptedException {
        // Up to 100 polls of 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && !SyviViaMiniMICRImageServiceImpl.dataTriggered; i++) {
            Thread.sleep(50);
        }
        assertTrue(SyviViaMiniMICRImageServiceImpl.dataTriggered);
        SyviViaMiniMICRImageServiceImpl.dataTriggered = false;
    }
}
