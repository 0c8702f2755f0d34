package com.pelreria.paylink.device.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelreria.paylink.service.exception.BadRequestException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The receipt printer job through jpos.xml's POSPrinter entry, the stand-in printer whose paper is the file
 * POSPRINTER_OUTPUT (pom.xml names it).
 */
class POSPrinterServiceImplTest {

    @Test
    void printsTextOnThePrinterAndRefusesAnUnknownOne() throws Exception {
        Path paper = Path.of(System.getenv("POSPRINTER_OUTPUT"));
        long printed = Files.exists(paper) ? Files.size(paper) : 0;

        POSPrinterServiceImpl printer = new POSPrinterServiceImpl();
        printer.openDevice("POSPrinter");
        printer.loadSettings();
        printer.printNormal("TOTAL 12.50\n");
        printer.closeDevice();

        assertEquals("TOTAL 12.50\n", Files.readString(paper).substring((int) printed));
        assertThrows(BadRequestException.class, () -> new POSPrinterServiceImpl().openDevice("NoSuchPrinter"));
        // a printer that cannot print (here: not opened) fails the call
        assertThrows(BadRequestException.class, () -> new POSPrinterServiceImpl().printNormal("TOTAL 12.50\n"));
    }
}
