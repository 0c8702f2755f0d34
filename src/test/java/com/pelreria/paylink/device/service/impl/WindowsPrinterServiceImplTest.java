package com.pelreria.paylink.device.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.print.PrintServiceLookup;

import org.junit.jupiter.api.Test;

/**
 * Printing to a named printer through javax.print, on the CUPS queue paylink-test that .ci/run sets up: its device
 * is the file /tmp/paylink-test-printer, which CUPS rewrites with each job.
 */
class WindowsPrinterServiceImplTest {

    static final String QUEUE = "paylink-test";

    @Test
    void printsOneJobPerCopyOnTheNamedPrinter() throws Exception {
        assumeTrue(Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                .anyMatch(s -> s.getName().equals(QUEUE)), "no CUPS queue " + QUEUE);
        Path paper = Path.of("/tmp/paylink-test-printer");
        Files.write(paper, new byte[0]);
        int last = jobs("all").stream().max(Integer::compare).orElse(0);

        new WindowsPrinterServiceImpl().print("PAYLINK RECEIPT 12.50\n", QUEUE, 2);

        for (int i = 0; i < 200 && jobs("completed").stream().filter(id -> id > last).count() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(last + 1, last + 2), jobs("completed").stream().filter(id -> id > last).sorted().toList());
        assertTrue(Files.readString(paper).contains("PAYLINK RECEIPT 12.50"));

        assertThrows(IllegalArgumentException.class, () -> new WindowsPrinterServiceImpl().print("x", "no-such-printer", 1));
    }

    /** The ids of the queue's jobs in that state (lpstat -W: all, completed). */
    static List<Integer> jobs(String which) throws IOException {
        Process lpstat = new ProcessBuilder("lpstat", "-W", which, "-o", QUEUE).start();
        String out = new String(lpstat.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return out.lines().map(l -> Integer.parseInt(l.split("\\s+")[0].substring(QUEUE.length() + 1))).toList();
    }
}
