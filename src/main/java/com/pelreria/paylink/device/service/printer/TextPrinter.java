package com.pelreria.paylink.device.service.printer;

import java.nio.charset.StandardCharsets;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

/**
 * Prints plain text on the operating system's print service of the given name (javax.print); each
 * printString is one print job.
 */
public class TextPrinter {

    private final PrintService printService;

    /**
     * @throws IllegalArgumentException when no print service has that name
     */
    public TextPrinter(String printerName) {
        // The lookup with null, null returns every service. The exact, case-sensitive name match
        // takes the first of any duplicates.
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (service.getName().equals(printerName)) {
                printService = service;
                return;
            }
        }
        // printService is final, so every path must either assign it or throw.
        throw new IllegalArgumentException("No printer named " + printerName);
    }

    /**
     * @throws IllegalStateException when the print service refuses the job
     */
    public void printString(String text) {
        DocPrintJob job = printService.createPrintJob();
        try {
            // The text goes as UTF-8 bytes; with AUTOSENSE the print service decides how to read
            // them. Null attributes mean the printer's defaults.
            job.print(new SimpleDoc(text.getBytes(StandardCharsets.UTF_8), DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
        } catch (PrintException e) {
            throw new IllegalStateException("Printing on " + printService.getName() + " failed", e);
        }
    }
}
