/*
 * Drives a JavaPOS receipt printer held in the service field of AbstractDeviceService.
 * loadSettings switches to metric units, starts a receipt print transaction and makes printing
 * synchronous. printNormal adds text and then ends the transaction, at which point JavaPOS prints
 * the buffered output.
 */
package com.pelreria.paylink.device.service.impl;

import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.Error;
import com.pelreria.paylink.service.exception.ErrorCode;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

public class POSPrinterServiceImpl extends AbstractDeviceService {

    public POSPrinterServiceImpl() {
        super();
        service = new POSPrinter();
    }

    @Override
    public void loadAdditionalSettings(String logicalName) {

    }

    @Override
    public void addListeners() {}

    @Override
    public void removeListeners() {}

    public void loadSettings() {
        // A JposException is printed to standard error and the method returns normally.
        try {
            ((POSPrinter) service).setMapMode(POSPrinterConst.PTR_MM_METRIC);
            ((POSPrinter) service).transactionPrint(POSPrinterConst.PTR_S_RECEIPT,
                    POSPrinterConst.PTR_TP_TRANSACTION);
            ((POSPrinter) service).setAsyncMode(false);
        } catch (JposException e) {
            e.printStackTrace();
        }
    }

    public void printNormal(String dataToPrint) {
        try {
            ((POSPrinter) service).printNormal(POSPrinterConst.PTR_S_RECEIPT, dataToPrint);
            ((POSPrinter) service).transactionPrint(POSPrinterConst.PTR_S_RECEIPT,
                    POSPrinterConst.PTR_TP_NORMAL);
        } catch (JposException e) {
            e.printStackTrace();
            // A print failure is added to the inherited errorMessage and raised as
            // BadRequestException.
            errorMessage.addError(new Error(ErrorCode.DEVICE_PRINT_ERROR, ""));
            throw new BadRequestException(errorMessage);
        }
    }

}
