/*
 * Exercises IDTechSigPayServiceImpl against the native pad library. The pad's user actions are
 * scripted as lines in the file named by ZALLATIA_PAD_ACTIONS, written before each open. Each test
 * gets a fresh pg.root with a signatures folder. The static readedData flag is set when a screen's
 * answer arrives; it is reset before each test and after each awaited answer. Screens answer
 * asynchronously, so tests wait on that flag, while manual card entry is called directly and
 * reports failures as BadRequestException.
 */
package com.pelreria.paylink.device.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelreria.paylink.device.domain.MSRData;
import com.pelreria.paylink.device.utils.DeviceServiceConstants.OnScreenGraphic;
import com.pelreria.paylink.service.dto.HardwareOutDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.Error;
import com.pelreria.paylink.service.exception.ErrorCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pad's screens and manual card entry through com.zallatia.SignPay and its native stand-in, which reads the
 * user's actions from ZALLATIA_PAD_ACTIONS (pom.xml names it). The installation root pg.root is a scratch folder
 * with the signature folder and the RSA key file made for the tests.
 */
class IDTechSigPayServiceImplTest {

    @TempDir
    Path root;
    final HardwareOutDTO out = new HardwareOutDTO();
    final MSRData card = new MSRData();
    /**
     * sig1 is the base name of the signature file, written as signatures/sig1.bmp under pg.root.
     */
    final IDTechSigPayServiceImpl pad = new IDTechSigPayServiceImpl(card, out, "sig1");

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("pg.root", root.toString());
        Files.createDirectory(root.resolve("signatures"));
        // readedData is static, so a value left over from another test would end a wait at once.
        IDTechSigPayServiceImpl.readedData = false;
    }

    @AfterEach
    void tearDown() {
        pad.close();
        System.clearProperty("pg.root");
    }

    @Test
    void signatureTenderAndCreditScreens() throws Exception {
        // One action line per pad event, taken in order: the signature first, then the taps on the
        // screens that follow.
        open("sign 120 300 160 320\ntap 240 210\ntap 70 115\ntap 95 175\n");

        pad.setScreen("", OnScreenGraphic.SigCap);
        waitForAnswer();
        // The signed points come back at a quarter of the pad's values: 120 300 160 320 become 30
        // 75 40 80.
        assertEquals(List.of(30, 75, 40, 80), out.getPointArray().stream().flatMap(p -> List.of(p.getX(), p.getY()).stream()).toList());
        assertEquals("sig1.bmp", out.getOutPut().get(0).getFilename());
        assertTrue(Files.size(root.resolve("signatures/sig1.bmp")) > 0);

        pad.setScreen("", OnScreenGraphic.Tender);
        waitForAnswer();
        assertEquals("Credit", out.getMessage());

        pad.setScreen("$12.50", OnScreenGraphic.Credit);
        waitForAnswer();
        assertEquals("Yes", out.getMessage());
    }

    @Test
    void manualCardEntryAsksAgainForAMonthPast12AndFailsOnCancelOrWithoutKey() throws Exception {
        Files.createDirectory(root.resolve("keys"));
        Files.copy(Path.of("src/test/resources/keys/idtech-rsa.key"), root.resolve("keys/idtech-rsa.key"));
        // Manual entry takes the card number, then the expiry, then the CVV. 1325 has month 13, so
        // the pad asks again and 1225 is kept. The final cancel is left over for the next call.
        open("keys 4111111111111111\nkeys 1325\nkeys 1225\nkeys 123\ncancel\n");

        pad.getManualInputCardData();
        assertEquals("4111111111111111", card.getAccountNumber());
        assertEquals("1225", card.getExpirationDate());
        assertEquals("123", card.getCvv());

        // The second call meets the cancel and fails; lastError reads the last entry of the error
        // list.
        assertEquals(ErrorCode.DEVICE_FAILTOGET_PAN.getCode(), lastError(assertThrows(BadRequestException.class, pad::getManualInputCardData)));
        // With the RSA key file gone, the reopened pad fails manual entry when it loads the key.
        Files.delete(root.resolve("keys/idtech-rsa.key"));
        pad.open();
        assertEquals(ErrorCode.DEVICE_FAILTOLOAD_KEY.getCode(), lastError(assertThrows(BadRequestException.class, pad::getManualInputCardData)));
        // Without the actions file the native open fails, and the failure reaches the caller as
        // DEVICE_NOT_OPENED.
        Files.delete(Path.of(System.getenv("ZALLATIA_PAD_ACTIONS")));
        assertEquals(ErrorCode.DEVICE_NOT_OPENED.getCode(), lastError(assertThrows(BadRequestException.class, pad::open)));
    }

    void open(String actions) throws Exception {
        // The actions file is overwritten rather than appended, so each open starts from a fresh
        // script.
        Files.writeString(Path.of(System.getenv("ZALLATIA_PAD_ACTIONS")), actions);
        pad.open();
    }

    static void waitForAnswer() throws InterruptedException {
        // Up to 100 polls of 100 ms, about 10 seconds.
        for (int i = 0; i < 100 && !IDTechSigPayServiceImpl.readedData; i++) {
            Thread.sleep(100);
        }
        assertTrue(IDTechSigPayServiceImpl.readedData);
        IDTechSigPayServiceImpl.readedData = false;
    }

    static String lastError(BadRequestException e) {
        List<Error> errors = e.getErrorMessage().getErrors();
        return errors.get(errors.size() - 1).getCode();
    }
}
