/*
 * Prints a text payload on a named printer through TextPrinter, sending the same string once per
 * requested copy.
 */
package com.pelreria.paylink.device.service.impl;

import com.pelreria.paylink.device.service.printer.TextPrinter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsPrinterServiceImpl {

    private static Logger LOG = LoggerFactory.getLogger(WindowsPrinterServiceImpl.class);
    private static final String EMPTY_STRING = "";

    public void print(String printData, String printerName, Integer copies) {
        TextPrinter tp = new TextPrinter(printerName);
        // Zero or negative copies prints nothing, and a null copies value fails with a
        // NullPointerException when it is unboxed.
        for (int i = 0; i < copies; i++) {
            tp.printString(printData);
        }
    }
}
