package com.pax.poslink;

/**
 * Sends a list of requests to a terminal over the Bluetooth or the UART transport and prints the result, the last
 * reply and the status the terminal reported.
 * <pre>
 *   bt   MAC TIMEOUT_MS REQUEST...        (the Bluetooth driver is told where MAC is reached)
 *   uart PORT BAUD TIMEOUT_MS REQUEST...
 * </pre>
 * A request is its fields joined by commas, e.g. {@code A00,1.28}; it goes out as STX, the fields joined by FS,
 * ETX and the LRC. The reply is printed with its fields joined by commas.
 */
public class TransportExample {

    public static void main(String[] args) throws Exception {
        boolean bt = args.length > 0 && args[0].equals("bt");
        // Index of the first REQUEST; the timeout is the argument just before it.
        int first = bt ? 3 : 4;
        // Rejects a missing mode or an unknown mode, and also a command line with no request at
        // all.
        if (args.length <= first || !(bt || args[0].equals("uart"))) {
            System.err.println("usage: TransportExample bt MAC TIMEOUT_MS REQUEST... | uart PORT BAUD TIMEOUT_MS REQUEST...");
            System.exit(2);
        }
        ProcessBase process = bt ? new ProcessBt(null, null, args[1]) : new ProcessUart(args[1], args[2]);
        // NumberFormatException ends the run when TIMEOUT_MS is not a number.
        process.timeOut = Integer.parseInt(args[first - 1]);
        for (int i = first; i < args.length; i++) {
            // Commas become FS, so a field cannot itself contain a comma. "A00,1.28" goes out as
            // STX A00 FS 1.28 ETX LRC.
            String data = args[i].replace(',', (char) 0x1c) + (char) 0x03;
            // The LRC is taken over data, which excludes STX, as in packCancelCommand.
            process.requestsList.add((char) 0x02 + data + (char) common.lrc(data));
        }
        ProcessTransResult result = process.process();
        System.out.println("Code: " + result.Code + ", Msg: " + result.Msg);
        System.out.println("response: " + process.response.replace((char) 0x1c, ','));
        System.out.println("reportedStatus: " + process.reportedStatus);
    }
}
