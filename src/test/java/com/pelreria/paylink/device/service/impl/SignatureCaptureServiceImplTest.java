/*
 * Runs SignatureCaptureServiceImpl against an in-process UiaTerminal reached over TCP. The
 * terminal starts once for the class, and JposTestRegistry points the TeliumSignatureCapture entry
 * at its port. Before each test the pad is opened with data events on and given a fresh pg.root.
 * sign loads the signature form, plays the terminal user's actions and polls the static readedData
 * flag. The admin settings are a Mockito mock, so the BMP setting stays unset unless a test stubs
 * it; a 60-second timeout bounds each test.
 */
package com.pelreria.paylink.device.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnolix.jpos.services.JposTestRegistry;
import com.pelreria.paylink.device.domain.SignatureCaptureData;
import com.pelreria.paylink.service.AdminSettingsService;
import com.pelreria.paylink.service.dto.HardwareOutDTO;
import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import sim.UiaTerminal;

/**
 * The signature job through jpos.xml's TeliumSignatureCapture (the telium service), pointed at the terminal stand-in
 * in-process; the terminal user signs on the form once it is shown. Signature files go under pg.root, a scratch folder.
 */
@Timeout(60)
class SignatureCaptureServiceImplTest {

    static UiaTerminal terminal;
    @TempDir
    Path root;
    final SignatureCaptureData sigCapData = new SignatureCaptureData();
    final HardwareOutDTO out = new HardwareOutDTO();
    final AdminSettingsService settings = mock(AdminSettingsService.class);
    final SignatureCaptureServiceImpl pad = new SignatureCaptureServiceImpl(sigCapData, out, "sig1", settings);

    @BeforeAll
    static void startTerminal() throws Exception {
        // The terminal's log goes to a stream that is never read.
        terminal = new UiaTerminal("iPP350", new PrintStream(new ByteArrayOutputStream(), true));
        // startTcp(0) leaves the port to the system, and its result is stored as the registry
        // entry's port.
        JposTestRegistry.set("TeliumSignatureCapture", "port", terminal.startTcp(0));
    }

    @AfterAll
    static void stopTerminal() {
        terminal.stop();
    }

    @BeforeEach
    void open() throws Exception {
        System.setProperty("pg.root", root.toString());
        Files.createDirectory(root.resolve("signatures"));
        // readedData is static and shared by every instance, so it is cleared before each open.
        SignatureCaptureServiceImpl.readedData = false;
        pad.openDevice("TeliumSignatureCapture");
        pad.enableDataEvent(true);
    }

    @AfterEach
    void close() {
        pad.closeDevice();
        System.clearProperty("pg.root");
    }

    @Test
    void signatureGivesItsPointsFileAndPng() throws Exception {
        // A slash starts a new stroke. In the returned points each stroke is preceded by -1,-1, as
        // the expected list shows.
        sign("sign 10,20 30,40 / 300,200", "button 58");

        assertEquals("SUCCESS", sigCapData.getStatus());
        assertEquals("0", out.getResultCode());
        assertEquals(List.of(-1, -1, 10, 20, 30, 40, -1, -1, 300, 200),
                out.getPointArray().stream().flatMap(p -> List.of(p.getX(), p.getY()).stream()).toList());
        assertEquals("sig1.bmp", out.getOutPut().get(0).getFilename());
        assertTrue(Files.size(root.resolve("signatures/sig1.bmp")) > 0);
        // rawData carries the image as base64 PNG, checked by the PNG signature bytes and a width
        // of 495 pixels.
        byte[] png = Base64.getDecoder().decode(out.getRawData());
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals(495, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
    }

    @Test
    void noFileWhenTheSettingSaysSoAndCancelOrNoPointsAreReported() throws Exception {
        AdminSettingsDTO saveBmp = new AdminSettingsDTO();
        saveBmp.setKey("Save Signature BMP");
        saveBmp.setValue("false");
        // Stubbing the General settings with Save Signature BMP set to false stops the file from
        // being written; the output's filename is then NOFILE.
        when(settings.getAdminSettingsByCategory("Settings_General")).thenReturn(List.of(saveBmp));
        sign("sign 10,20 30,40", "button 58");
        assertEquals("NOFILE", out.getOutPut().get(0).getFilename());

        // Each further capture needs the flag cleared and data events enabled again, because
        // JavaPOS turns DataEventEnabled off when it delivers a data event.
        SignatureCaptureServiceImpl.readedData = false;
        pad.enableDataEvent(true);
        // Button 59 without any signing gives the cancelled status.
        sign("button 59");
        assertEquals("DEVICE_SIG_CAP_USER_CANCELLED", sigCapData.getStatus());

        SignatureCaptureServiceImpl.readedData = false;
        pad.enableDataEvent(true);
        // Button 58 with no points signed is reported as ignored rather than success.
        sign("button 58");
        assertEquals("DEVICE_SIG_CAP_USER_IGNORED", sigCapData.getStatus());
    }

    /** Shows the signature form, then the terminal user does the actions; waits for the answer. */
    void sign(String... actions) throws InterruptedException {
        pad.loadForm("SIGFORM.K3Z", "", false);
        for (String action : actions) {
            // act returns false when the terminal cannot perform the action, and the action text
            // becomes the failure message.
            assertTrue(terminal.act(action), action);
        }
        // Up to 200 polls of 50 ms, about 10 seconds.
        for (int i = 0; i < 200 && !SignatureCaptureServiceImpl.readedData; i++) {
            Thread.sleep(50);
        }
        assertTrue(SignatureCaptureServiceImpl.readedData);
    }
}
