// Stand-in for the payment terminal (telium and tetra families) that the com.alnolix JavaPOS services talk to. It
// listens on a local TCP port, or reads and writes a serial device (one end of a socat pty pair), and speaks the UIA
// framing: the host sends 05 LEN CMD DATA LRC (long form 05 00 LENlo LENhi CMD DATA LRC), the terminal answers
// 00 LEN CMD STATUS DATA LRC (long form 00 00 LENlo LENhi CMD STATUS DATA LRC); LEN counts the whole frame and the
// LRC is the XOR of every byte before it. A frame with a wrong LRC is answered with STATUS FF. It prints each frame it
// receives, decoded, and answers from its own state.
//
// The core here holds the link, the framing, the variables table (A1 set, A2 get) and the last reply (B4). The
// commands are answered by groups, one class per area of the terminal (UiaSession, UiaDisplay, UiaCardReader, ...); a
// group also takes the user actions of its area. The user's actions come from standard input (or act(...)), one a
// line; "help" lists them.
//
// Usage: sim.UiaTerminal [--model NAME] (--port N | --serial DEVICE | --pty LINK)
//   --model  the terminal model reported by command 0D (default iPP350); it must match the entry's productName
//   --port   listen on TCP port N (0 takes a free one)
//   --serial read and write DEVICE, e.g. one end of a socat pty pair
//   --pty    run socat for a pty pair: the services open LINK, the stand-in the other end (LINK-terminal)
package sim;

import com.alnolix.util.IngenicoUtility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UiaTerminal {

    /** One area of the terminal: the commands it answers and the user actions it takes. */
    public interface Commands {
        /** The reply frame to command cmd (see reply(...)), or null when the command is not this group's. */
        byte[] answer(int cmd, byte[] data);

        /** Takes one user action; false when the verb is not this group's. */
        default boolean act(String verb, String args) {
            return false;
        }

        /** One line per action this group takes, for "help". */
        default String help() {
            return "";
        }
    }

    public static final int OK = 0x00, NO_DATA = 0xF0, NOT_FOUND = 0xF6, BAD_PARAM = 0xF4, UNKNOWN_CMD = 0xFD,
            BAD_CRC = 0xFF;

    /** Models: name as in productName, device code reported by 0D, text rows and columns of its screen. */
    static final Object[][] MODELS = {
        {"iPP320", 1320, 7, 22},
        {"iPP350", 1350, 11, 31},
        {"iSC250", 250, 13, 47},
        {"iSC350", 350, 22, 62},
        {"iSC480", 480, 20, 77},
        {"iUP250", 2250, 7, 22},
        {"Lane5000", 5000, 13, 47},
        {"Lane7000", 7000, 20, 77},
        {"i6780", 6780, 14, 40},
        {"et1k", 1000, 30, 40},
    };

    final PrintStream log;
    final String model;
    final int device, rows, columns;
    /** The terminal's application variables, set by A1 and read by A2. */
    final Map<String, String> vars = new LinkedHashMap<>();
    final List<Commands> groups = new ArrayList<>();
    /** The last error status answered, for 81. */
    int errorCode;
    String errorText = "no error";
    private byte[] lastReply;
    private String lastLine;
    private int repeats;
    private volatile boolean running = true;
    private ServerSocket server;
    private Process socat;
    private final List<AutoCloseable> links = new ArrayList<>();

    public UiaTerminal(String model, PrintStream log) {
        Object[] m = null;
        for (Object[] row : MODELS) {
            if (row[0].equals(model)) {
                m = row;
            }
        }
        if (m == null) {
            throw new IllegalArgumentException("unknown model " + model);
        }
        this.log = log;
        this.model = model;
        this.device = (Integer) m[1];
        this.rows = (Integer) m[2];
        this.columns = (Integer) m[3];
        // one group per line; a new area of the terminal adds its own line
        groups.add(new UiaKeyExchange(this)); // first: it decrypts the data for the groups after it
        groups.add(new UiaI6kSession(this));
        groups.add(new UiaI6kForms(this));
        groups.add(new Uia5992(this)); // the et1k model's 5992 messages, before the groups it overrides
        groups.add(new UiaPinEntry(this)); // before the forms: a PIN entry's form is its own
        groups.add(new UiaSignature(this)); // before the forms: it watches the form shown
        groups.add(new UiaFileDownload(this)); // before the forms: a file saved to the terminal can be shown
        groups.add(new UiaForms(this)); // before the session: it watches the variables set (A1)
        groups.add(new UiaSession(this));
        groups.add(new UiaDisplay(this));
        groups.add(new UiaCardReader(this));
        groups.add(new UiaEmv(this));
    }

    public static void main(String[] args) throws Exception {
        String model = "iPP350", mode = null, where = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--model")) {
                model = args[i + 1];
            } else {
                mode = args[i];
                where = args[i + 1];
            }
        }
        if (mode == null || !List.of("--port", "--serial", "--pty").contains(mode)) {
            System.err.println("usage: sim.UiaTerminal [--model NAME] (--port N | --serial DEVICE | --pty LINK)");
            System.exit(2);
        }
        UiaTerminal terminal = new UiaTerminal(model, System.out);
        if (mode.equals("--port")) {
            terminal.startTcp(Integer.parseInt(where));
        } else if (mode.equals("--serial")) {
            terminal.startSerial(where);
        } else {
            terminal.startPty(where);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(terminal::stop));
        if (terminal.readActions(System.in)) {
            System.exit(0);
        }
        Thread.currentThread().join(); // no more actions: keep serving
    }

    /** Listens on 127.0.0.1:port (0 = a free port), serving each connection on a thread; returns the port. */
    public int startTcp(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log.println(model + " terminal listening on port " + server.getLocalPort());
        thread(() -> {
            while (running) {
                try {
                    Socket link = server.accept();
                    synchronized (links) {
                        links.add(link);
                    }
                    log.println("host connected");
                    thread(() -> serve(link.getInputStream(), link.getOutputStream()));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    /** Reads and writes a serial device, e.g. the stand-in's end of a socat pty pair. */
    public void startSerial(String path) throws IOException {
        RandomAccessFile line = new RandomAccessFile(path, "rw");
        synchronized (links) {
            links.add(line);
        }
        log.println(model + " terminal on " + path);
        thread(() -> serve(new FileInputStream(line.getFD()), new FileOutputStream(line.getFD())));
    }

    /** Runs socat for a pty pair: the services open link, the stand-in serves link + "-terminal". */
    public String startPty(String link) throws IOException, InterruptedException {
        String own = link + "-terminal";
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + own)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !(Files.exists(Paths.get(link)) && Files.exists(Paths.get(own))); i++) {
            Thread.sleep(50);
        }
        startSerial(own);
        log.println("services' end of the pty pair: " + link);
        return link;
    }

    public void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
            synchronized (links) {
                for (AutoCloseable link : links) {
                    link.close();
                }
            }
        } catch (Exception e) {
            // closing anyway
        }
        if (socat != null) {
            socat.destroy();
            socat.onExit().join(); // socat removes its links as it ends: before a test's temp folder is cleaned up
        }
    }

    /** Reads user actions, one a line, until the stream ends (false) or "quit" (true). */
    public boolean readActions(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                return true;
            }
            act(line);
        }
        return false;
    }

    /** Takes one user action line, e.g. "swipe TRACK1 TRACK2"; returns false when no group knows it. */
    public synchronized boolean act(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String verb = words[0], rest = words.length > 1 ? words[1] : "";
        if (verb.isEmpty()) {
            return true;
        }
        if (verb.equals("help")) {
            for (Commands group : groups) {
                log.print(group.help());
            }
            log.println("quit");
            return true;
        }
        for (Commands group : groups) {
            if (group.act(verb, rest)) {
                return true;
            }
        }
        log.println("unknown action: " + line.trim() + " (help lists them)");
        return false;
    }

    private void serve(InputStream in, OutputStream out) {
        try {
            while (running) {
                byte[] frame = readFrame(in);
                byte[] reply = handle(frame);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (EOFException e) {
            log.println("host disconnected");
        } catch (IOException e) {
            if (running) {
                log.println("link error: " + e.getMessage());
            }
        }
    }

    /** One host frame: 05 LEN ... or 05 00 LENlo LENhi ...; any other first byte is returned alone. */
    static byte[] readFrame(InputStream in) throws IOException {
        int first = next(in);
        if (first != 0x05) {
            return new byte[] {(byte) first};
        }
        int len = next(in), head = 2;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(first);
        frame.write(len);
        if (len == 0) {
            int lo = next(in), hi = next(in);
            frame.write(lo);
            frame.write(hi);
            len = lo | hi << 8;
            head = 4;
        }
        for (int i = head; i < Math.max(len, head + 2); i++) {
            frame.write(next(in));
        }
        return frame.toByteArray();
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    /** Prints the frame and answers it: bad LRC, repeat of the last reply (B4), a group's answer or unknown. */
    synchronized byte[] handle(byte[] frame) {
        if (frame.length == 1) {
            log.printf("<- stray byte %02X skipped%n", frame[0]);
            return null;
        }
        boolean extended = frame[1] == 0;
        int cmd = frame[extended ? 4 : 2] & 0xFF;
        byte[] data = new byte[frame.length - (extended ? 6 : 4)];
        System.arraycopy(frame, extended ? 5 : 3, data, 0, data.length);
        boolean lrcOk = IngenicoUtility.calcLRC(frame, frame.length - 1) == frame[frame.length - 1];
        String line = String.format("<- %02X%s%s", cmd, lrcOk ? "" : " BAD LRC", describe(data));
        if (line.equals(lastLine)) {
            repeats++; // polls: printed once, counted after
        } else {
            if (repeats > 0) {
                log.println("   (the frame before came " + repeats + " more times)");
            }
            log.println(line);
            repeats = 0;
        }
        lastLine = line;
        byte[] reply = null;
        if (!lrcOk) {
            reply = reply(cmd, BAD_CRC, new byte[0]);
        } else if (cmd == 0xB4 && lastReply != null) {
            log.println("   repeat the last reply");
            return lastReply;
        }
        for (int i = 0; reply == null && i < groups.size(); i++) {
            reply = groups.get(i).answer(cmd, data);
        }
        if (reply == null) {
            log.println("   unknown command");
            reply = reply(cmd, UNKNOWN_CMD, new byte[0]);
        }
        int status = reply[extended(reply) ? 5 : 3] & 0xFF;
        if (status != OK && status != NO_DATA) {
            log.printf("-> %02X status %02X%n", cmd, status);
        }
        lastReply = reply;
        return reply;
    }

    private static boolean extended(byte[] reply) {
        return reply[1] == 0;
    }

    /** The terminal's reply frame: 00 LEN CMD STATUS DATA LRC, or the long form past 255 bytes. */
    public static byte[] reply(int cmd, int status, byte[] data) {
        boolean extended = data.length + 5 > 255;
        int len = data.length + (extended ? 7 : 5), i = 0;
        byte[] frame = new byte[len];
        frame[i++] = 0x00;
        if (extended) {
            frame[i++] = 0;
            frame[i++] = (byte) len;
            frame[i++] = (byte) (len >> 8);
        } else {
            frame[i++] = (byte) len;
        }
        frame[i++] = (byte) cmd;
        frame[i++] = (byte) status;
        System.arraycopy(data, 0, frame, i, data.length);
        frame[len - 1] = IngenicoUtility.calcLRC(frame, len - 1);
        return frame;
    }

    /** The group of that class. */
    <T extends Commands> T group(Class<T> type) {
        for (Commands group : groups) {
            if (type.isInstance(group)) {
                return type.cast(group);
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName());
    }

    /** An error reply, remembered for 81 (last error). */
    byte[] error(int cmd, int status, String text) {
        errorCode = status;
        errorText = text;
        return reply(cmd, status, new byte[0]);
    }

    public static byte[] reply(int cmd, int status, String data) {
        return reply(cmd, status, data.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The data as hex and as text, e.g. " [5] 48 45 4C 4C 4F |HELLO|". */
    static String describe(byte[] data) {
        if (data.length == 0) {
            return "";
        }
        StringBuilder hex = new StringBuilder(), text = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format(" %02X", b));
            text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }
        return " [" + data.length + "]" + hex + " |" + text + "|";
    }

    static String text(byte[] data, int from) {
        return new String(data, from, data.length - from, StandardCharsets.ISO_8859_1);
    }

    private void thread(IoTask task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                if (running) {
                    log.println("link error: " + e.getMessage());
                }
            }
        }, "uia-terminal");
        t.setDaemon(true);
        t.start();
    }

    private interface IoTask {
        void run() throws IOException;
    }
}
