/*
 * Reads check MICR lines from a serial device through AbstractSerialPortService. sendCommandToPort
 * writes a format command, and populateData parses each received line into the MICRData given to
 * the constructor, then sets the static dataTriggered flag. main shows the order of use: open the
 * port, connect, poll the flag every 100 ms, log the parsed fields and close.
 */
package com.pelreria.paylink.device.service.impl;

import com.pelreria.paylink.device.domain.BasicCardData;
import com.pelreria.paylink.device.domain.MICRData;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyviViaMiniMICRImageServiceImpl extends AbstractSerialPortService {

    private static final Logger LOG = LoggerFactory
            .getLogger(SyviViaMiniMICRImageServiceImpl.class);

    private static final String DEVICE_NAME = "SyviViaMiniMICR";

    private static final String CHECK_NUM_INDEX = "CK";

    private static final String TRANSIT_NUM_INDEX = "PTTR";

    private static final String ACCOUNT_NUM_INDEX = "AC";
    
    /**
     * Ends in a carriage return and is converted with the platform default charset by getBytes.
     */
    private static final String FORMAT_INPUT_CMD = "FC0100\r";
    
    private static final String SEMICOLON_SEPARATOR = ";";

    /**
     * Static, so all instances share it. It is set after any line is parsed, even one with no
     * separator, and nothing in this class resets it.
     */
    public static boolean dataTriggered = false;

    public SyviViaMiniMICRImageServiceImpl(MICRData data) {
        super(data);

    }

    @Override
    protected void sendCommandToPort() {
        try {
            // A write failure is logged with the port name and not rethrown.
            output.write(FORMAT_INPUT_CMD.getBytes());
            output.flush();
        } catch (IOException e) {
            LOG.info("Problem in sending command the given PORT : " + serialPort.getName(), e);
        }

    }



    @Override
    protected void populateData(BasicCardData micrData, String rawData) {
        String[] datas = null;
        ((MICRData) micrData).setRawData(rawData);
       
        if (rawData.indexOf(SEMICOLON_SEPARATOR) != -1) {

            datas = rawData.split(SEMICOLON_SEPARATOR);
            
            if (datas.length > 0 && datas[0].indexOf(TRANSIT_NUM_INDEX) != -1) {
                String transitNum =
                        datas[0].substring(datas[0].indexOf(TRANSIT_NUM_INDEX)
                                + TRANSIT_NUM_INDEX.length());
                ((MICRData) micrData).setTransitNumber(transitNum.trim());
            }

            // Parts that are missing after splitting are skipped.
            if (datas.length > 1 && datas[1].indexOf(ACCOUNT_NUM_INDEX) != -1) {
                String accNum =
                        datas[1].substring(datas[1].indexOf(ACCOUNT_NUM_INDEX)
                                + ACCOUNT_NUM_INDEX.length());
                ((MICRData) micrData).setAccountNumber(accNum.trim());
            }

            if (datas.length > 2 && datas[2].indexOf(CHECK_NUM_INDEX) != -1) {
                String checkNum =
                        datas[2].substring(datas[2].indexOf(CHECK_NUM_INDEX)
                                + CHECK_NUM_INDEX.length());
                ((MICRData) micrData).setCheckNumber(checkNum.trim());
            }
        }

        dataTriggered = true;

    }

    public static void main(String[] args) throws InterruptedException {

        MICRData data = new MICRData();
        SyviViaMiniMICRImageServiceImpl impl = new SyviViaMiniMICRImageServiceImpl(data);
        impl.openDevice("COM5");

        impl.connect(DEVICE_NAME);

        // Polls every 100 ms until populateData sets the static flag.
        while (!dataTriggered) {
            Thread.sleep(100);
        }

        LOG.debug("Transit number : " + data.getTransitNumber());
        LOG.debug("Acc number : " + data.getAccountNumber());
        LOG.debug("Check number : " + data.getCheckNumber());
        impl.close();
    }
}
