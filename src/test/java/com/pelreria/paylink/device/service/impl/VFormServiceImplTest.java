/*
 * Drives VFormServiceImpl against a TerminalFixture, which registers an MX8xx FormService entry
 * and logs every command the service sends, with <FS> marking field separators. Each test opens
 * the form service on a fresh fixture and closes both afterwards. show sets the form name in
 * FormData before setScreen, because the form name decides how the answer is read. Screens that
 * need input finish only after device.user plays the terminal user's action; awaitResult then
 * polls the static readedData flag. Results land in HardwareOutDTO and in FormData's status.
 */
package com.pelreria.paylink.device.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelreria.paylink.device.domain.FormData;
import com.pelreria.paylink.device.utils.DeviceServiceConstants.OnScreenGraphic;
import com.pelreria.paylink.service.dto.HardwareOutDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.solralio.javapos.services.mx8xx.FormService;
import com.solralio.javapos.services.mx8xx.TerminalFixture;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VFormServiceImpl's screens through VFForm and the MX8xx form service, with the terminal stand-in on a pty. */
class VFormServiceImplTest {

    private TerminalFixture device;
    private final HardwareOutDTO out = new HardwareOutDTO();
    private final FormData data = new FormData();
    /**
     * Dev prefixes the form names sent to the terminal: Custom with Welcome shows Dev_Welcome. sig
     * is the base name of the signature file.
     */
    private final VFormServiceImpl form = new VFormServiceImpl(out, data, "Dev", "sig");

    @TempDir
    Path root;

    @BeforeEach
    void setUp() throws Exception {
        device = new TerminalFixture();
        // openDevice is given the name that register assigns to the new entry.
        form.openDevice(device.register("VF_Mx870_FS-test", FormService.class));
    }

    @AfterEach
    void tearDown() throws Exception {
        form.closeDevice();
        device.close();
    }

    /** Shows the screen the way a caller does: the form name picks how its answer is read. */
    private void show(String formName, String text, OnScreenGraphic graphic) {
        data.setFormName(formName);
        form.setScreen(text, graphic);
    }

    private void awaitResult() throws InterruptedException {
        // Up to 100 polls of 50 ms, about 5 seconds; on failure the message includes the
        // terminal's log.
        for (int i = 0; i < 100 && !VFormServiceImpl.readedData; i++) {
            Thread.sleep(50);
        }
        assertTrue(VFormServiceImpl.readedData, "no result came:\n" + device.log());
    }

    @Test
    void formsThatTakeNoInputEndAtOnce() throws Exception {
        show("Custom", "Welcome", OnScreenGraphic.Custom);
        // No wait here: a screen that takes no input sets readedData before setScreen returns.
        assertTrue(VFormServiceImpl.readedData);
        assertEquals("0", out.getResultCode());
        assertEquals("SUCCESS", data.getStatus());

        data.setHeaderText("Your order");
        // The literal backslash-n separates display lines, and the last line, "1 item  $2.00",
        // appears in the XALI command.
        data.setDisplayText("1 item  $1.00\\n1 item  $2.00");
        show("LineDisplay", null, OnScreenGraphic.LineDisplay);
        // Clearing the header in FormData does not drop it: the count below expects the header
        // command twice.
        data.setHeaderText(null);
        show("LineDisplay", null, OnScreenGraphic.LineDisplay);
        String log = device.log();
        assertTrue(log.contains("showing form Dev_Welcome"), log);
        assertTrue(log.contains("<- XALI<FS>7<FS>-1<FS>1 item  $2.00<FS>0"), log);
        // split with limit -1 keeps trailing empty parts, so the number of pieces minus one is the
        // number of occurrences.
        assertEquals(2, log.split("<- XSPV<FS>2<FS>1<FS>4<FS>Your order", -1).length - 1, "the header is kept");
    }

    @Test
    void rxYesNoAnswer() throws Exception {
        show("RxYesNo", "Refill?", OnScreenGraphic.RxYesNo);
        // RxYesNo waits for the user, so nothing has been read yet.
        assertFalse(VFormServiceImpl.readedData);
        // Key 4 answers No on this form.
        device.user("key 4");
        awaitResult();
        assertEquals("No", out.getMessage());
        assertEquals("0", out.getResultCode());
    }

    @Test
    void tenderChoice() throws Exception {
        show("Tender", "Pay with", OnScreenGraphic.Tender);
        // Key 3 picks Gift on the tender form.
        device.user("key 3");
        awaitResult();
        assertEquals("Gift", out.getMessage());
    }

    @Test
    void signatureComesBackAsFilePointsAndAnswer() throws Exception {
        // setProperty returns the previous value, which the finally block restores so other tests
        // keep their own pg.root.
        String pgRoot = System.setProperty("pg.root", root.toString());
        Files.createDirectories(root.resolve("signatures"));
        show("QuestionYesNo", "Agree?", OnScreenGraphic.SigCapTextYesNo);
        device.user("sign 8 10,20 40,30 80,60");
        try {
            awaitResult();
        } finally {
            if (pgRoot == null) {
                System.clearProperty("pg.root");
            } else {
                System.setProperty("pg.root", pgRoot);
            }
        }
        HardwareOutDTO.OutPut output = out.getOutPut().get(0);
        assertEquals("Signature", output.getSource());
        assertEquals("Yes", output.getAnswerData());
        assertEquals("sig.bmp", output.getFilename());
        assertTrue(Files.size(root.resolve("signatures/sig.bmp")) > 0);
        assertEquals(3, out.getPointArray().size());
        assertEquals(40, out.getPointArray().get(1).getX());
        // rawData holds the points as x,y pairs joined by semicolons.
        assertEquals("10,20;40,30;80,60", new String(out.getRawData()));
        assertTrue(device.log().contains("<- XSBA<FS>8<FS>148<FS>292<FS>210<FS>1"), device.log());
    }

    @Test
    void failuresEndTheScreenWithAnError() throws Exception {
        // Approve has no form of its own: the terminal is asked to show an empty form name and refuses
        show("Approve", "Approved", OnScreenGraphic.Approve);
        // A form the terminal refuses ends the screen at once with result -1 and
        // DEVICE_FORM_PROMT_ERROR.
        assertTrue(VFormServiceImpl.readedData);
        assertEquals("-1", out.getResultCode());
        assertEquals("DEVICE_FORM_PROMT_ERROR", data.getStatus());

        show("Basic", null, OnScreenGraphic.SigCap);
        // A bad coordinate makes the signature unreadable; the service ends with ERROR and closes
        // the device, which drops it from openDevices.
        device.user("sign 8 10,x");
        awaitResult();
        assertEquals("-1", out.getResultCode());
        assertEquals("ERROR", data.getStatus());
        assertFalse(AbstractDeviceService.openDevices.contains(form), "the device is closed");
    }

    @Test
    void failuresReachTheCallerAsBadRequests() {
        VFormServiceImpl unknown = new VFormServiceImpl(new HardwareOutDTO(), new FormData(), "Dev", null);
        // An unknown registry name fails open with DEVICE_NOT_OPENED.
        BadRequestException notOpened = assertThrows(BadRequestException.class, () -> unknown.openDevice("NoSuchForm"));
        assertEquals(ErrorCode.DEVICE_NOT_OPENED.getCode(), notOpened.getErrorMessage().getErrors().get(0).getCode());

        String missing = root.resolve("missing.frm").toUri().toString();
        // A form file that does not exist fails the push with DEVICE_FORM_PUSH_ERROR and also
        // closes the device; tearDown then closes it again.
        BadRequestException notPushed = assertThrows(BadRequestException.class, () -> form.download(missing));
        assertEquals(ErrorCode.DEVICE_FORM_PUSH_ERROR.getCode(), notPushed.getErrorMessage().getErrors().get(0).getCode());
        assertFalse(AbstractDeviceService.openDevices.contains(form), "the device is closed");
    }
}
