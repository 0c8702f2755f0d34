/*
 * Captures pen strokes through the JavaPOS SignatureCapture control. After beginCapture, the test
 * appends stroke lines to the file named by EVLALIO_SIGN_INPUT, one stroke per line, with points
 * written as x,y and separated by spaces. The data listener copies the point array of each
 * DataEvent into a queue, which the real-time test reads packet by packet. The other test reads
 * the point array and the raw data after endCapture.
 */
package com.evlalio.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.SignatureCapture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The pad's pen screen through the JavaPOS SignatureCapture control (jpos.xml entry EvlalioSignatureCapture). */
class uSignServiceTest {

    /**
     * Closes each stroke in the point arrays the assertions expect.
     */
    static final Point PEN_UP = new Point(0xFFFF, 0xFFFF);

    final SignatureCapture signature = new SignatureCapture();
    final BlockingQueue<Point[]> packets = new LinkedBlockingQueue<>();

    @BeforeEach
    void open() throws Exception {
        signature.addDataListener(e -> {
            try {
                // getPointArray throws a checked exception, so it is wrapped to fit the listener.
                packets.add(signature.getPointArray());
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        });
        signature.open("EvlalioSignatureCapture");
        signature.claim(1000);
        signature.setDeviceEnabled(true);
        signature.setDataEventEnabled(true);
    }

    @AfterEach
    void close() throws Exception {
        signature.close();
    }

    /**
     * No newline is added here, so the caller must end each stroke line itself.
     */
    void strokes(String lines) throws Exception {
        Files.writeString(Path.of(System.getenv("EVLALIO_SIGN_INPUT")), lines, StandardOpenOption.APPEND);
    }

    @Test
    void captureGivesPointArrayAndRawDataAtEnd() throws Exception {
        signature.beginCapture("");
        strokes("10,20 300,200\n5,5\n");
        // Waits 1.5 seconds so the appended lines are read before endCapture.
        Thread.sleep(1500);
        signature.endCapture();

        // The two lines make two strokes, 10,20 to 300,200 and then the single point 5,5, each
        // closed by PEN_UP.
        assertArrayEquals(new Point[] { new Point(10, 20), new Point(300, 200), PEN_UP, new Point(5, 5), PEN_UP },
                signature.getPointArray());
        assertEquals(25, signature.getRawData().length);
    }

    @Test
    void realTimeModeGivesOneDataEventPerPacket() throws Exception {
        signature.setRealTimeDataEnabled(true);
        signature.beginCapture("");
        strokes("10,20 300,200\n5,5\n");

        // In real-time mode the first stroke arrives as its own packet, together with its end
        // marker.
        assertArrayEquals(new Point[] { new Point(10, 20), new Point(300, 200), PEN_UP },
                packets.poll(10, TimeUnit.SECONDS));
        // Data events are off again after the first packet is delivered, so they are re-enabled
        // before the second.
        signature.setDataEventEnabled(true);
        assertArrayEquals(new Point[] { new Point(5, 5), PEN_UP }, packets.poll(10, TimeUnit.SECONDS));
        signature.endCapture();
    }
}
