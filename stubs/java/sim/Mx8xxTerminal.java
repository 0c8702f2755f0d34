package sim;

import com.solralio.util.Ascii;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the MX8xx payment terminal (a device that can't be had here). It runs on one end
 * of a socat pty pair, prints each command the MSR and form services send (STX text ETX frames,
 * fields separated by FS), answers them, and takes the terminal user's actions from standard
 * input:
 *   swipe TRACK1|TRACK2|TRACK3   a card swipe, e.g. swipe %B4111111111111111^DOE/JOHN^2512101?|;4111111111111111=2512101?
 *   key ID                       press button ID on the shown form
 *   sign ID X,Y X,Y ...          sign, then end the signature with button ID
 * Q11..Q16 arm the card reader for one swipe, Q10 disarms it; a swipe sends "81." and the tracks
 * separated by FS. Form commands are answered with their code, FS and a status (0 = done).
 *
 * Usage: java sim.Mx8xxTerminal PTY
 */
public class Mx8xxTerminal implements Runnable {

    private static final String FS = String.valueOf(Ascii.FS);

    private final InputStream m_in;
    private final OutputStream m_out;
    private final PrintStream m_log;
    private boolean m_bArmed = false;
    private boolean m_bCapturing = false;
    private String m_strLoadedForm = "";
    private String m_strShownForm = "";

    public Mx8xxTerminal(String pty, PrintStream log) throws IOException {
        m_in = new FileInputStream(pty);
        m_out = new FileOutputStream(pty);
        m_log = log;
    }

    public static void main(String[] args) throws IOException {
        Mx8xxTerminal terminal = new Mx8xxTerminal(args[0], System.out);
        new Thread(terminal, "Mx8xxTerminal").start();
        System.out.println("MX8xx stand-in on " + args[0] + "; actions: swipe T1|T2|T3, key ID, sign ID X,Y ...");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null; ) {
            terminal.action(line);
        }
        System.exit(0);
    }

    /** Reads command frames from the pty until it closes. */
    public void run() {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            for (int b; (b = m_in.read()) >= 0; ) {
                if (b == Ascii.STX) {
                    frame.reset();
                } else if (b == Ascii.ETX) {
                    command(frame.toString(StandardCharsets.ISO_8859_1));
                } else {
                    frame.write(b);
                }
            }
        } catch (IOException e) {
            m_log.println("pty closed: " + e.getMessage());
        }
    }

    private synchronized void command(String command) throws IOException {
        m_log.println("<- " + Ascii.FormatBinaryData(command.getBytes(StandardCharsets.ISO_8859_1)));
        String code = command.split(FS, -1)[0];
        if (code.matches("Q1[1-6]")) {
            m_bArmed = true;
            m_log.println("reader armed: type swipe TRACK1|TRACK2|TRACK3");
        } else if (code.equals("Q10")) {
            m_bArmed = false;
            m_log.println("reader disarmed");
        } else if (code.equals("XBATCH")) {
            String status = "0";
            for (String part : command.substring(code.length() + 1).split(String.valueOf(Ascii.RS))) {
                status = run(part).equals("0") ? status : "1";
            }
            send("XBAT" + FS + status);
        } else {
            send(code + FS + run(command));
        }
    }

    /** Carries out one command and returns its status. */
    private String run(String command) {
        String[] f = command.split(FS, -1);
        switch (f[0]) {
            case "XCHKHLTH":
                return "0";
            case "XIFM":
                m_strLoadedForm = f[1];
                return "0";
            case "XSFM":
                if (m_strLoadedForm.isEmpty()) {
                    return "1";
                }
                m_strShownForm = m_strLoadedForm;
                m_log.println("showing form " + m_strShownForm + ": type key ID");
                return "0";
            case "XCLR":
                m_strShownForm = "";
                m_bCapturing = false;
                m_log.println("screen cleared");
                return "0";
            case "XSPV":
            case "XALI":
            case "XDTX":
            case "XSCP":
            case "XSBA":
                return "0";
            case "XBSC":
                m_bCapturing = true;
                m_log.println("signature capture begun: type sign ID X,Y X,Y ...");
                return "0";
            case "XZDL":
                m_log.println("form file " + f[1] + " downloaded, " + f[3].length() / 2 + " bytes");
                return "0";
            default:
                m_log.println("unknown command " + f[0]);
                return "1";
        }
    }

    /** Carries out one action of the terminal's user. */
    public synchronized void action(String line) throws IOException {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("swipe") && m_bArmed) {
            m_bArmed = false;
            send("81." + rest.replace("|", FS));
        } else if (words[0].equals("key") && !m_strShownForm.isEmpty()) {
            send("XEVT" + FS + rest.trim());
        } else if (words[0].equals("sign") && m_bCapturing) {
            String[] parts = rest.trim().split("\\s+", 2);
            m_bCapturing = false;
            send("XDAT" + FS + parts[0] + FS + (parts.length > 1 ? parts[1].trim().replaceAll("\\s+", ";") : ""));
        } else {
            m_log.println("not taken: the reader is " + (m_bArmed ? "armed" : "not armed") + ", form shown: "
                    + (m_strShownForm.isEmpty() ? "none" : m_strShownForm) + ", signature: " + m_bCapturing);
        }
    }

    private void send(String message) throws IOException {
        m_log.println("-> " + Ascii.FormatBinaryData(message.getBytes(StandardCharsets.ISO_8859_1)));
        m_out.write((Ascii.STX + message + Ascii.ETX).getBytes(StandardCharsets.ISO_8859_1));
        m_out.flush();
    }
}
