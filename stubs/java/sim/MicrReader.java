package sim;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.JposConst;
import jpos.JposException;
import jpos.MICRConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.MICRService12;

/**
 * Stand-in JavaPOS MICR service (see JposStandIn): a simulated check reader. A check is inserted by writing its
 * MICR line, one a line, into the file MICR_INPUT names (read from its end once the device is open), in the
 * JavaPOS raw form: t for the transit symbol, o for on-us, e.g. {@code t011000015t 000111222o 1001}.
 * beginInsertion waits for that line; endInsertion reads it: a DataEvent with RawData, TransitNumber (the nine
 * digits between the t symbols) and AccountNumber (the digits after it, up to the o), or, for a line without a
 * transit field, an ErrorEvent JPOS_EMICR_BADDATA. beginRemoval ejects the check.
 */
public class MicrReader extends JposStandIn {

    private static final Pattern MICR_LINE = Pattern.compile("t(\\d{9})t([\\d -]*)");

    private RandomAccessFile input;
    private String check;

    public MicrReader() {
        super("Simulated MICR check reader");
    }

    protected Class<?> serviceInterface() {
        return MICRService12.class;
    }

    @Override
    public void open(String logicalName, EventCallbacks callbacks) throws JposException {
        String path = System.getenv("MICR_INPUT");
        try {
            new File(path).createNewFile();
            input = new RandomAccessFile(path, "r");
            input.seek(input.length());
        } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_NOHARDWARE, "No check reader: MICR_INPUT names no file", e);
        }
        super.open(logicalName, callbacks);
    }

    @Override
    public void close() {
        super.close();
        try {
            input.close();
        } catch (IOException e) {
            // closing a file read only
        }
    }

    /** Waits up to timeout ms (JPOS_FOREVER: no limit) for a check, the next line of MICR_INPUT. */
    public void beginInsertion(int timeout) throws JposException {
        checkEnabled();
        long end = System.currentTimeMillis() + timeout;
        try {
            while ((check = input.readLine()) == null || check.isBlank()) {
                if (timeout != JposConst.JPOS_FOREVER && System.currentTimeMillis() >= end) {
                    throw new JposException(JposConst.JPOS_E_TIMEOUT, "No check inserted");
                }
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Reading MICR_INPUT failed", e);
        }
        check = new String(check.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
    }

    /** Reads the inserted check's MICR line. */
    public void endInsertion() throws JposException {
        checkEnabled();
        if (check == null) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, MICRConst.JPOS_EMICR_NOCHECK, "No check inserted");
        }
        String line = check;
        Matcher micr = MICR_LINE.matcher(line);
        if (!micr.find()) {
            queue(() -> callbacks.fireErrorEvent(new ErrorEvent(callbacks.getEventSource(), JposConst.JPOS_E_EXTENDED,
                    MICRConst.JPOS_EMICR_BADDATA, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR)));
            return;
        }
        queue(() -> {
            properties.put("RawData", line);
            properties.put("TransitNumber", micr.group(1));
            properties.put("AccountNumber", micr.group(2).replaceAll("\\D", ""));
            callbacks.fireDataEvent(new DataEvent(callbacks.getEventSource(), 0));
        });
    }

    /** The check is ejected. */
    public void beginRemoval(int timeout) throws JposException {
        checkEnabled();
        check = null;
    }

    public void endRemoval() throws JposException {
        checkEnabled();
    }
}
