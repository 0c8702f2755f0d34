package com.solralio.javapos.services.mx8xx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralio.javapos.services.VFForm;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** VFForm and its service, called as VFormServiceImpl calls them, with the terminal stand-in on a pty. */
class FormServiceTest {

    private TerminalFixture device;
    private final VFForm form = new VFForm();
    private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();

    @BeforeEach
    void setUp() throws Exception {
        device = new TerminalFixture();
        form.open(device.register("MX8xxForm-test", FormService.class));
        form.claim(1000);
        form.setDeviceEnabled(true);
        form.addDataListener(events::add);
        form.addErrorListener(events::add);
    }

    @AfterEach
    void tearDown() throws Exception {
        if (form.getState() != JposConst.JPOS_S_CLOSED) {
            form.close();
        }
        device.close();
    }

    private JposEvent nextEvent() throws InterruptedException {
        JposEvent event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event, "no event came");
        return event;
    }

    @Test
    void buttonsAnswerPromptsWhileTheMsrSharesTheDevice() throws Exception {
        MSR msr = new MSR();
        BlockingQueue<JposEvent> msrEvents = new LinkedBlockingQueue<JposEvent>();
        msr.addDataListener(msrEvents::add);
        msr.open(device.register("MX8xxMSR-test", MSRService.class, "MSRERROR", "DATAEVENT"));
        msr.claim(1000);
        msr.setDataEventEnabled(true);
        msr.setDeviceEnabled(true);
        form.initForm("Dev_RxYesNo");
        form.displayText(new int[] {20}, new int[] {70}, 110, 250, 21507, "VeraMono", 12, "Counsel?");
        form.showForm("Dev_RxYesNo");
        device.await("showing form Dev_RxYesNo");
        device.user("key 3");
        assertTrue(nextEvent() instanceof DataEvent);
        assertEquals("3", form.getEventControlID());
        assertNull(form.getPointArray());

        form.initForm("Dev_Tender");
        form.showForm("Dev_Tender");
        device.user("key 2");
        nextEvent();
        assertEquals("2", form.getEventControlID());

        device.user("swipe %B4111111111111111^DOE/JOHN^2512101?|;4111111111111111=2512101?");
        assertTrue(msrEvents.poll(5, TimeUnit.SECONDS) instanceof DataEvent);
        assertEquals("4111111111111111", msr.getAccountNumber());
        assertNull(events.poll(), "the swipe is the MSR's alone");
        msr.close();
    }

    @Test
    void listScreenClearAndDownload() throws Exception {
        form.initForm("Dev_LineDisp");
        form.setPropertyValue(2, 1, 4, "Header");
        form.addListBoxItem(7, -1, "1 item  $1.00", false);
        form.showForm("Dev_LineDisp");
        form.clearScreen();
        File file = File.createTempFile("mx8xx", ".frm");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        form.zDownLoad(file.toURI().toString(), false);
        String log = device.await("bytes");
        assertTrue(log.contains("<- XALI<FS>7<FS>-1<FS>1 item  $1.00<FS>0"), log);
        assertTrue(log.contains("form file " + file.getName() + " downloaded, 4 bytes"), log);
        file.delete();
        JposException missing = assertThrows(JposException.class, () -> form.zDownLoad(file.toURI().toString(), false));
        assertEquals(JposConst.JPOS_E_NOEXIST, missing.getErrorCode());
    }

    @Test
    void failuresReachTheCaller() throws Exception {
        JposException nothingLoaded = assertThrows(JposException.class, () -> form.showForm("Dev_Blank"));
        assertEquals(JposConst.JPOS_E_FAILURE, nothingLoaded.getErrorCode());

        form.initForm("Dev_FA_SIGN");
        form.showForm("Dev_FA_SIGN");
        form.beginSignatureCapture();
        device.user("sign 8 10,x");
        assertTrue(nextEvent() instanceof ErrorEvent);

        form.setDeviceEnabled(false);
        JposException disabled = assertThrows(JposException.class, () -> form.initForm("Dev_Wait"));
        assertEquals(JposConst.JPOS_E_DISABLED, disabled.getErrorCode());
    }
}
