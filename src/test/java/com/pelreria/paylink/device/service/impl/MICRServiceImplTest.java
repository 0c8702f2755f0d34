package com.pelreria.paylink.device.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelreria.paylink.device.domain.MICRData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

/**
 * The check reader job through jpos.xml's MICR entry, the stand-in reader: a check is inserted by writing its MICR
 * line into MICR_INPUT (pom.xml names it) once the device is open.
 */
class MICRServiceImplTest {

    @Test
    void leavesACheckWithoutTransitFieldUnreadAndReadsTheNext() throws Exception {
        MICRData check = new MICRData();
        MICRServiceImpl micr = new MICRServiceImpl(check);
        micr.openDevice("MICR");
        try {
            insert("o1001o 000111222o");
            micr.checkInsert();
            micr.checkRemove();
            assertNull(check.getRawData());
            assertNull(check.getAccountNumber());

            insert("t011000015t 000111222o 1001");
            micr.checkInsert();
            micr.checkRemove();
            assertEquals("011000015", check.getTransitNumber());
            assertEquals("000111222", check.getAccountNumber());
            assertEquals("t011000015t 000111222o 1001", check.getRawData());
        } finally {
            micr.closeDevice();
        }
    }

    static void insert(String micrLine) throws Exception {
        Files.writeString(Path.of(System.getenv("MICR_INPUT")), micrLine + "\n", StandardOpenOption.APPEND,
                StandardOpenOption.CREATE);
    }
}
