// Stand-in for the payment terminal that the com.pax.poslink transports talk to. It listens on a local TCP port (in
// place of the Bluetooth link) or on a serial device (a socat pty), reads request frames (STX data ETX LRC), checks
// each LRC and ACKs or NAKs the frame. It answers the request's command with a reply built from the request: the
// command's number plus one, the request's version, result 000000 and OK, then the request's other fields. A reply
// longer than 1024 characters goes out in several frames (header "1" FS on all but the last, "0" FS on the last);
// it waits for each frame's ACK, sends the frame again on NAK, and ends with EOT. It prints what it receives.
// Actions typed on standard input, one a line, apply to the next request:
//   badlrc     the first reply frame goes out once with a wrong LRC
//   silent     the request is ACKed and not answered
//   status N   a status frame (A35) reporting N goes out before the reply
// Usage: sim.PosLinkTerminal tcp PORT | serial DEVICE
package sim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PosLinkTerminal {

    static final char STX = 0x02, ETX = 0x03, EOT = 0x04, ACK = 0x06, NAK = 0x15, FS = 0x1c;
    static final int FRAME_DATA = 1024;

    private final PrintStream log;
    private final Queue<String> actions = new ConcurrentLinkedQueue<>();

    public PosLinkTerminal(PrintStream log) {
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !(args[0].equals("tcp") || args[0].equals("serial"))) {
            System.err.println("usage: sim.PosLinkTerminal tcp PORT | serial DEVICE");
            System.exit(2);
        }
        PosLinkTerminal terminal = new PosLinkTerminal(System.out);
        Thread keys = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    terminal.act(line);
                }
            } catch (IOException ignored) {
                // no more actions
            }
        });
        keys.setDaemon(true);
        keys.start();
        if (args[0].equals("serial")) {
            try (RandomAccessFile device = new RandomAccessFile(args[1], "rw")) {
                System.out.println("terminal on " + args[1]);
                terminal.serve(new FileInputStream(device.getFD()), new FileOutputStream(device.getFD()));
            }
            return;
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]))) {
            System.out.println("terminal listening on port " + server.getLocalPort());
            while (true) {
                Socket link = server.accept();
                new Thread(() -> terminal.serve(link)).start();
            }
        }
    }

    /** Takes one action line (badlrc, silent, status N) for the next request. */
    public void act(String action) {
        if (!action.isBlank()) {
            actions.add(action.trim());
            log.println("next request: " + action.trim());
        }
    }

    /** Serves one TCP link until it closes. */
    public void serve(Socket link) {
        try (link) {
            serve(link.getInputStream(), link.getOutputStream());
        } catch (IOException e) {
            log.println("link closed: " + e.getMessage());
        }
    }

    /** Answers requests until the input ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        for (String frame; (frame = readFrame(in)) != null; ) {
            String data = frame.substring(0, frame.length() - 2);
            if (frame.charAt(frame.length() - 1) != lrc(frame.substring(0, frame.length() - 1))) {
                log.println("bad LRC, NAK: " + visible(data));
                write(out, String.valueOf(NAK));
                continue;
            }
            log.println("received: " + visible(data));
            write(out, String.valueOf(ACK));
            List<String> now = new ArrayList<>();
            for (String action; (action = actions.poll()) != null; ) {
                now.add(action);
            }
            if (now.contains("silent")) {
                log.println("not answering");
                continue;
            }
            String[] fields = data.split(String.valueOf(FS), -1);
            String version = fields.length > 1 ? fields[1] : "";
            for (String action : now) {
                if (action.startsWith("status ")) {
                    String status = "A35" + FS + version + FS + "000000" + FS + "OK" + FS + action.substring(7).trim();
                    write(out, STX + "0" + FS + status + ETX + lrc("0" + FS + status + ETX));
                    log.println("sent status: " + visible(status));
                }
            }
            // Every request gets result 000000 and OK with its own fields echoed back; a real
            // terminal's result code and reply fields depend on the command and the transaction.
            StringBuilder reply = new StringBuilder(next(fields[0])).append(FS).append(version)
                    .append(FS).append("000000").append(FS).append("OK");
            for (int i = 2; i < fields.length; i++) {
                reply.append(FS).append(fields[i]);
            }
            boolean badLrc = now.contains("badlrc");
            for (int at = 0; at < reply.length(); at += FRAME_DATA) {
                boolean last = at + FRAME_DATA >= reply.length();
                String body = (last ? "0" : "1") + FS + reply.substring(at, Math.min(reply.length(), at + FRAME_DATA)) + ETX;
                if (!sendFrame(in, out, body, badLrc)) {
                    break;
                }
                badLrc = false;
            }
            write(out, String.valueOf(EOT));
            log.println("replied: " + visible(reply.toString()));
        }
    }

    /** Sends one frame and waits for its ACK; on NAK it sends the frame again, up to three times in all. */
    private boolean sendFrame(InputStream in, OutputStream out, String body, boolean badLrc) throws IOException {
        for (int tries = 0; tries < 3; tries++) {
            char check = (char) (lrc(body) ^ (badLrc && tries == 0 ? 1 : 0));
            write(out, STX + body + check);
            int answer = in.read();
            if (answer == ACK) {
                return true;
            }
            log.println(answer == NAK ? "NAK, sending the frame again" : "no ACK but " + answer);
            if (answer != NAK) {
                return false;
            }
        }
        return false;
    }

    /** The next frame from STX on: its data, ETX and LRC; null when the input ends first. */
    private static String readFrame(InputStream in) throws IOException {
        int b;
        while ((b = in.read()) != STX) {
            if (b < 0) {
                return null;
            }
        }
        StringBuilder frame = new StringBuilder();
        while ((b = in.read()) != ETX) {
            if (b < 0) {
                return null;
            }
            frame.append((char) b);
        }
        frame.append(ETX);
        b = in.read();
        return b < 0 ? null : frame.append((char) b).toString();
    }

    /** The reply's command: the request's command number plus one (A00 gives A01); other commands stay. */
    private static String next(String command) {
        if (!command.matches("[A-Z]\\d\\d")) {
            return command;
        }
        return command.charAt(0) + String.format("%02d", Integer.parseInt(command.substring(1)) + 1);
    }

    private static char lrc(String data) {
        char lrc = 0;
        for (int i = 0; i < data.length(); i++) {
            lrc ^= data.charAt(i);
        }
        return lrc;
    }

    private static void write(OutputStream out, String data) throws IOException {
        out.write(data.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String visible(String data) {
        return data.replace(String.valueOf(FS), "<FS>");
    }
}
