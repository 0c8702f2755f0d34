/*
 * Exchanges PosLink request frames between ProcessBt or ProcessUart and a simulated terminal.
 * Bluetooth goes to a local TCP server socket named by the bluetooth.tcp property; UART goes to
 * one end of a socat pty pair while the terminal serves the other end. transport sets up the link,
 * starts the terminal on a daemon thread and queues the requests. Each test then calls process()
 * and checks the result code, message, response or reported status. Commands given through
 * terminal.act before process() make the terminal send a bad LRC, stay silent or report a status.
 */
package com.pax.poslink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import sim.PosLinkTerminal;

/** ProcessBt and ProcessUart against the terminal stand-in, over a local TCP port and over a socat pty pair. */
class PosLinkTransportTest {

    /**
     * Field separator placed between the fields of a frame.
     */
    private static final char FS = 0x1c;
    /**
     * 1500 characters of x, sent as a field of the long request and expected back in its reply.
     */
    private static final String LONG = "x".repeat(1500);

    @TempDir
    Path dir;

    private final ByteArrayOutputStream terminalLog = new ByteArrayOutputStream();
    private final PosLinkTerminal terminal = new PosLinkTerminal(new PrintStream(terminalLog, true));
    /**
     * Server sockets, socat processes and pty files to close after each test.
     */
    private final List<AutoCloseable> links = new ArrayList<>();

    @AfterEach
    void closeLinks() throws Exception {
        for (AutoCloseable link : links) {
            // Closing a link makes the serving thread's read fail, which serve treats as the end
            // of the test.
            link.close();
        }
        // Cleared so the properties set by one test do not reach the next.
        System.clearProperty("bluetooth.tcp");
        System.clearProperty("gnu.io.rxtx.SerialPorts");
        System.clearProperty("poslink.drivers");
    }

    @Test
    void bluetoothTakesEachRequestsReply() throws Exception {
        ProcessBase process = transport("bt", frame("A00", "1.28"), frame("T00", "1.28", "01", LONG));
        // The second request goes out in 255-character chunks and its reply comes back in two frames.
        ProcessTransResult result = process.process();
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        assertEquals("SUCC", result.Msg);
        // response holds the reply to the last request: T01, the result fields, and the long field
        // echoed back.
        assertEquals(String.join("" + FS, "T01", "1.28", "000000", "OK", "01", LONG), process.response);
    }

    @Test
    void uartTakesEachRequestsReply() throws Exception {
        ProcessBase process = transport("uart", frame("A00", "1.28"), frame("T00", "1.28", "01", LONG));
        ProcessTransResult result = process.process();
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        assertEquals("SUCC", result.Msg);
        assertEquals(String.join("" + FS, "T01", "1.28", "000000", "OK", "01", LONG), process.response);
    }

    @ParameterizedTest
    @ValueSource(strings = {"bt", "uart"})
    void badLrcFromTheTerminalIsNakedAndRetried(String link) throws Exception {
        ProcessBase process = transport(link, frame("A00", "1.28"));
        // The terminal sends a reply with a wrong LRC; the host's NAK makes it send the frame
        // again, so process still ends OK.
        terminal.act("badlrc");
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, process.process().Code);
        assertEquals(String.join("" + FS, "A01", "1.28", "000000", "OK"), process.response);
        assertTrue(terminalLog.toString().contains("NAK, sending the frame again"), terminalLog.toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"bt", "uart"})
    void noAnswerEndsInTimeout(String link) throws Exception {
        ProcessBase process = transport(link, frame("A00", "1.28"));
        // Lowered from 10000 ms, so the silent terminal ends the test after 2 seconds.
        process.timeOut = 2000;
        terminal.act("silent");
        assertEquals(ProcessTransResult.ProcessTransResultCode.TimeOut, process.process().Code);
        // Nothing is kept as the response after the timeout.
        assertEquals("", process.response);
    }

    @ParameterizedTest
    @ValueSource(strings = {"bt", "uart"})
    void statusFrameGoesToReportedStatus(String link) throws Exception {
        ProcessBase process = transport(link, frame("A00", "1.28"));
        terminal.act("status 7");
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, process.process().Code);
        // A status frame from the terminal sets reportedStatus without failing the exchange.
        assertEquals(7, process.reportedStatus);
    }

    @Test
    void eachTransportNeedsItsDriverDeployedOnce() throws Exception {
        // An empty driver list leaves both transports without a driver jar; naming two UART
        // drivers at once is rejected with ERROR.
        System.setProperty("poslink.drivers", "");
        assertEquals("No External BLUETOOTH Jar", new ProcessBt(null, null, "00:11:22:33:44:55").process().Msg);
        assertEquals("No External UART Jar", new ProcessUart("/dev/null", "9600").process().Msg);
        System.setProperty("poslink.drivers", "serialPort_VR100,serialPort_VR7000");
        ProcessTransResult result = new ProcessUart("/dev/null", "9600").process();
        assertEquals("Loaded Multiple External UART Jar", result.Msg);
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, result.Code);
    }

    /** A transport with the given requests, its link served by the terminal stand-in on a thread of its own. */
    private ProcessBase transport(String link, String... requests) throws Exception {
        ProcessBase process;
        if (link.equals("bt")) {
            // Port 0 lets the system choose a free port, which bluetooth.tcp then names.
            ServerSocket server = new ServerSocket(0);
            links.add(server);
            serve(() -> terminal.serve(server.accept()));
            System.setProperty("bluetooth.tcp", "localhost:" + server.getLocalPort());
            process = new ProcessBt(null, null, "00:11:22:33:44:55");
        } else {
            Path host = dir.resolve("host");
            Path device = dir.resolve("terminal");
            // socat links two raw ptys with echo off and places symlinks named host and terminal
            // in the temporary directory.
            Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + device)
                    .start();
            // Stops socat and waits for it to exit when the links are closed.
            links.add(() -> {
                socat.destroy();
                socat.waitFor();
            });
            // Waits up to 50 × 100 ms, about 5 seconds, for socat to create both links.
            for (int i = 0; i < 50 && !(Files.exists(host) && Files.exists(device)); i++) {
                Thread.sleep(100);
            }
            // The terminal's end is opened read-write and served through input and output streams
            // on the same file descriptor.
            RandomAccessFile line = new RandomAccessFile(device.toFile(), "rw");
            links.add(line);
            serve(() -> terminal.serve(new FileInputStream(line.getFD()), new FileOutputStream(line.getFD())));
            // Names the host pty in RXTX's gnu.io.rxtx.SerialPorts property, so the serial library
            // lists it as a port.
            System.setProperty("gnu.io.rxtx.SerialPorts", host.toString());
            process = new ProcessUart(host.toString(), "9600");
        }
        // 10000 ms unless a test lowers it, as the timeout test does to 2000.
        process.timeOut = 10000;
        process.requestsList.addAll(List.of(requests));
        return process;
    }

    /**
     * Lets the serving lambdas throw IOException, which Runnable does not allow.
     */
    private interface Link {
        void serve() throws IOException;
    }

    private static void serve(Link link) {
        Thread thread = new Thread(() -> {
            try {
                link.serve();
            } catch (IOException closed) {
                // the test is over
            }
        });
        // A daemon thread, so a thread still blocked on its link does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /** A request frame: STX, the fields joined by FS, ETX, LRC. */
    private static String frame(String... fields) {
        // ETX ends the data and is covered by the LRC, while STX is not. For frame("A00", "1.28"),
        // the data is A00, FS, 1.28, ETX.
        String data = String.join("" + FS, fields) + (char) 0x03;
        return (char) 0x02 + data + (char) common.lrc(data);
    }
}
