package com.solralio.javapos.services.mx8xx;

import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;

import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;

/**
 * Form service of the MX8xx, behind the {@link com.solralio.javapos.services.VFForm} control; it
 * shares the device with the MSR service. Each call sends one command, its fields separated by
 * FS, and waits for the device's reply: the command's code, FS, and a status (0 = done). XIFM
 * loads a form and XSFM shows it (as the MSR service's form batch does); XCLR clears the screen,
 * XSPV sets a control's property, XALI adds a list box item, XDTX draws text, XSCP and XSBA set
 * the signature parameters and box, XBSC begins a signature, XZDL downloads a form file (hex).
 * While enabled it takes the user's answers from the device's messages: "XEVT FS id" when a button is pressed, and
 * "XDAT FS id FS x,y;x,y;..." for a signature ended by button id. Each becomes a DataEvent.
 */
public class FormService extends DeviceService implements DeviceEventHandler {

    private String m_strEventControlID = "";
    private Point[] m_points = null;
    private byte[] m_rawData = new byte[0];

    public FormService() {
        m_method = "Form_SO";
        m_nListenerID = 1;
        m_deviceServiceDescription = "com.solralio.javapos.services.mx8xx.FormService";
        m_physicalDeviceDescription = "SolraLio MX8xx multipayment device.";
        m_physicalDeviceName = "Mx8xx";
        m_deviceServiceVersion = 1013000;
        m_eventHandler = this;
        // A shown form's answers come one after another (list choices, then Next), and callers
        // enable data events only for signatures: they stay on from open.
        m_bDataEventEnabled = true;
        m_bDataEventAutoReset = false;
    }

    public void setDeviceEnabled(boolean bDeviceEnabled) throws JposException {
        super.setDeviceEnabled(bDeviceEnabled);
        if (bDeviceEnabled) {
            // The device is shared with the MSR service; enabling makes listener 1, this service,
            // the active one.
            m_deviceState.setActiveListener(m_nListenerID);
        }
    }

    public void checkHealth(int level) throws JposException {
        super.checkHealth("XCHKHLTH", level == JposConst.JPOS_CH_INTERACTIVE);
    }

    public void setDataEventEnabled(boolean bDataEventEnabled) throws JposException {
        m_bDataEventEnabled = bDataEventEnabled;
        m_eventThread.setEvent(401);
    }

    /** Sends the fields as one command and throws unless the device answers status 0. */
    private void command(Object... fields) throws JposException {
        okToProceed(CHKLVL_ENABLED);
        StringBuilder sb = new StringBuilder();
        for (Object field : fields) {
            // FS goes between fields, never before the first: command("XSPV", 3, 1, 0, "A") sends
            // "XSPV<FS>3<FS>1<FS>0<FS>A". Fields are turned into text by append, so a null field
            // is sent as "null".
            sb.append(sb.length() > 0 ? String.valueOf(Ascii.FS) : "").append(field);
        }
        RouterMessage reply = sendAndWaitForResponse(sb.toString());
        // With the constant first, a null status field counts as a refusal instead of throwing a
        // NullPointerException.
        if (!"0".equals(replyField(reply, 1))) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "The device refused " + fields[0]
                    + ", status " + replyField(reply, 1));
        }
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    public void initForm(String strForm) throws JposException {
        command("XIFM", strForm);
    }

    /** Shows the form initForm loaded: the device holds one loaded form at a time. */
    public void showForm(String strForm) throws JposException {
        command("XSFM", "1");
    }

    public void clearScreen() throws JposException {
        command("XCLR");
    }

    public void setPropertyValue(int nControlID, int nProperty, int nType, String strValue) throws JposException {
        command("XSPV", nControlID, nProperty, nType, strValue);
    }

    public void addListBoxItem(int nControlID, int nIndex, String strItem, boolean bSelected) throws JposException {
        command("XALI", nControlID, nIndex, strItem, flag(bSelected));
    }

    /** Draws text in a box at left[0], top[0]. */
    public void displayText(int[] left, int[] top, int nWidth, int nHeight, int nFlags, String strFonts,
            int nFontSize, String strText) throws JposException {
        // Empty left or top arrays throw ArrayIndexOutOfBoundsException before anything is sent.
        command("XDTX", left[0], top[0], nWidth, nHeight, nFlags, strFonts, nFontSize, strText);
    }

    /** Sends the device's eight signature capture parameters as given. */
    public void setSigCapParams(int nParam1, int nParam2, int nParam3, boolean bParam4, boolean bParam5,
            int nParam6, boolean bParam7, String strParam8) throws JposException {
        command("XSCP", nParam1, nParam2, nParam3, flag(bParam4), flag(bParam5), nParam6, flag(bParam7), strParam8);
    }

    public void setSigCapBoxArea(int nLeft, int nTop, int nRight, int nBottom, boolean bShowBox) throws JposException {
        command("XSBA", nLeft, nTop, nRight, nBottom, flag(bShowBox));
    }

    public void beginSignatureCapture() throws JposException {
        command("XBSC");
    }

    /** Sends the form file at the URL to the device; bRestart asks it to restart afterwards. */
    public void zDownLoad(String strUrl, boolean bRestart) throws JposException {
        okToProceed(CHKLVL_ENABLED);
        byte[] data;
        // The whole file is read into memory and sent as hex in one command, two characters per
        // byte: a 1,000-byte file becomes 2,000 characters.
        try (InputStream in = new URL(strUrl).openStream()) {
            data = in.readAllBytes();
        } catch (IOException e) {
            throw new JposException(JposConst.JPOS_E_NOEXIST, "Could not read " + strUrl + ".", e);
        }
        // The name is everything after the last '/'; a URL without a slash is sent whole, and a
        // query string stays in the name.
        String strName = strUrl.substring(strUrl.lastIndexOf('/') + 1);
        command("XZDL", strName, flag(bRestart), Ascii.byteArrayToHexString(data, false));
    }

    /** The ID of the control (button) that raised the last DataEvent. */
    public String getEventControlID() throws JposException {
        return m_strEventControlID;
    }

    /** The points of the last signature, or null when the last event was a button. */
    public Point[] getPointArray() throws JposException {
        return m_points;
    }

    /** The last signature's points as the device sent them. */
    public byte[] getRawData() throws JposException {
        return m_rawData;
    }

    public void handleEvent(RouterMessage message) {
        String strCode = (String) message.getValue("MSRRESPCMD");
        // Only answers that arrive while enabled are queued; other reply codes are left to the
        // command that waits for them.
        if (m_bDeviceEnabled && ("XEVT".equals(strCode) || "XDAT".equals(strCode))) {
            if (updateEventQueue(message)) {
                m_nDataCount++;
            }
        }
    }

    /** Sets the answer's properties and fires its DataEvent; a signature it cannot read fires an ErrorEvent. */
    public void FireDataEvent(RouterMessage message) {
        // This pairs with the increment in handleEvent, so the count drops once for each answer
        // taken from the queue.
        m_nDataCount--;
        m_strEventControlID = replyField(message, 1);
        String strRawData = replyField(message, 2);
        m_rawData = strRawData.getBytes();
        // Points are reset first so that a button event reports null, not the previous signature.
        m_points = null;
        if ("XDAT".equals(message.getValue("MSRRESPCMD"))) {
            try {
                // "12,30;14,31" gives the points (12,30) and (14,31). Empty data gives an empty
                // array and no error. A pair without a y value or with a non-number goes to the
                // catch.
                String[] pairs = strRawData.isEmpty() ? new String[0] : strRawData.split(";");
                Point[] points = new Point[pairs.length];
                for (int i = 0; i < pairs.length; i++) {
                    String[] xy = pairs[i].split(",");
                    points[i] = new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
                }
                m_points = points;
            } catch (RuntimeException e) {
                m_coCallback.fireErrorEvent(new ErrorEvent(m_coCallback.getEventSource(), JposConst.JPOS_E_FAILURE, 0,
                        JposConst.JPOS_EL_INPUT_DATA, JposConst.JPOS_ER_CLEAR));
                // An unreadable signature fires no DataEvent. The control ID and raw data are
                // already set, and the points stay null.
                return;
            }
        }
        m_coCallback.fireDataEvent(new DataEvent(m_coCallback.getEventSource(), 0));
    }
}
