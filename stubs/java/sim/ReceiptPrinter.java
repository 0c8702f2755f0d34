/*
 * Appends journal and receipt printing to a file as UTF-8, holding transaction-mode text per
 * station until normal mode.
 */
package sim;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.services.EventCallbacks;
import jpos.services.POSPrinterService12;

/**
 * Stand-in JavaPOS POSPrinter service (see JposStandIn): a simulated printer with a journal and a receipt station
 * (no slip). What it prints is appended to the file POSPRINTER_OUTPUT names, as given. A station in transaction
 * mode (transactionPrint PTR_TP_TRANSACTION) keeps its printing until transactionPrint PTR_TP_NORMAL prints it.
 */
public class ReceiptPrinter extends JposStandIn {

    private OutputStream paper;
    private final Map<Integer, StringBuilder> transactions = new HashMap<>();

    public ReceiptPrinter() {
        super("Simulated receipt and journal printer");
    }

    protected Class<?> serviceInterface() {
        return POSPrinterService12.class;
    }

    @Override
    public void open(String logicalName, EventCallbacks callbacks) throws JposException {
        try {
            paper = new FileOutputStream(System.getenv("POSPRINTER_OUTPUT"), true);
        } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_NOHARDWARE, "No printer: POSPRINTER_OUTPUT names no file", e);
        }
        super.open(logicalName, callbacks);
    }

    @Override
    public void close() {
        super.close();
        try {
            paper.close();
        } catch (IOException e) {
            // nothing more to print
        }
    }

    public void printNormal(int station, String data) throws JposException {
        checkStation(station);
        StringBuilder transaction = transactions.get(station);
        if (transaction != null) {
            transaction.append(data);
        } else {
            print(data);
        }
    }

    public void transactionPrint(int station, int control) throws JposException {
        checkStation(station);
        if (control == POSPrinterConst.PTR_TP_TRANSACTION) {
            transactions.put(station, new StringBuilder());
        } else if (transactions.containsKey(station)) {
            print(transactions.remove(station).toString());
        }
    }

    private void checkStation(int station) throws JposException {
        checkEnabled();
        if (station != POSPrinterConst.PTR_S_JOURNAL && station != POSPrinterConst.PTR_S_RECEIPT) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "No such station: " + station);
        }
    }

    private void print(String data) throws JposException {
        try {
            // Unlike a JavaPOS printer, which interprets ESC | escape sequences, this stub writes
            // them out unchanged.
            paper.write(data.getBytes(StandardCharsets.UTF_8));
            paper.flush();
        } catch (IOException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Printing failed", e);
        }
    }
}
