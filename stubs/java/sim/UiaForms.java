// Part of the terminal stand-in (sim.UiaTerminal): the form screen with its buttons and entries, the beeper and the
// restart of the terminal's application.
//   92 show form               the form file NAME; status F6 when the terminal holds no such form (its forms are the
//                              *.K3Z files of its application)
//   16 poll buttons            status F0 while nothing was pressed; else status 0 and the id of the button pressed, or
//                              the text entered on the form; in a manual card entry (variable MANUALENTRY set to PAN,
//                              EXP or CVV2) the terminal keeps what is entered and answers status 1 (a key press: the
//                              form stays up) with the Enter key's id, 58
//   85 beep                    duration (10 ms units) and frequency, four bytes each, low byte first
//   09 restart                 the terminal restarts its application
// The variable MANUALENTRY (set by A1, watched here before the session stores it): ON starts a manual card entry, PAN,
// EXP and CVV2 name the field entered next, CREATETRACKS makes the card data of the entry (reader source 03, track 2
// PAN=YYMM) for the card reader's next poll, OFF ends it.
// Actions (on the form shown):
//   button ID                  the button ID is pressed, e.g. 58 (Enter, Yes) or 59 (Cancel, No)
//   enter TEXT                 TEXT is entered, then Enter
package sim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

class UiaForms implements UiaTerminal.Commands {

    private static final int ENTER = 58;
    private final UiaTerminal t;
    private String form;
    /** What the buttons poll answers next: the status, then the data. */
    private final Deque<Object[]> presses = new ArrayDeque<>();
    private String manualField;
    private final Map<String, String> manualEntry = new HashMap<>();

    UiaForms(UiaTerminal terminal) {
        t = terminal;
    }

    @Override
    public byte[] answer(int cmd, byte[] data) {
        String text = UiaTerminal.text(data, 0);
        switch (cmd) {
            case 0x92:
                if (!text.toUpperCase().endsWith(".K3Z")) {
                    t.log.println("   no form " + text);
                    return t.error(cmd, UiaTerminal.NOT_FOUND, "form not found: " + text);
                }
                form = text;
                presses.clear();
                t.log.println("   showing form " + form);
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
            case 0x16:
                Object[] press = presses.poll();
                return press == null ? UiaTerminal.reply(cmd, UiaTerminal.NO_DATA, new byte[0])
                        : UiaTerminal.reply(cmd, (Integer) press[0], (byte[]) press[1]);
            case 0x85:
                if (data.length < 8) {
                    return t.error(cmd, UiaTerminal.BAD_PARAM, "beep: duration and frequency expected");
                }
                int duration = (data[0] & 0xFF) | (data[1] & 0xFF) << 8, hertz = (data[4] & 0xFF) | (data[5] & 0xFF) << 8;
                t.log.println("   beep " + hertz + " Hz, " + duration * 10 + " ms");
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
            case 0x09:
                form = null;
                t.log.println("   restarting the terminal's application");
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
            case 0xA1:
                for (String line : text.split("\n")) {
                    if (line.toUpperCase().startsWith("MANUALENTRY=")) {
                        manualEntry(line.substring(12).toUpperCase());
                    }
                }
                return null; // stored by the session
            default:
                return null;
        }
    }

    private void manualEntry(String step) {
        manualField = null;
        if (step.equals("ON") || step.equals("OFF")) {
            manualEntry.clear();
        } else if (step.equals("CREATETRACKS")) {
            String pan = manualEntry.getOrDefault("PAN", ""), exp = manualEntry.getOrDefault("EXP", "0000");
            ByteArrayOutputStream card = new ByteArrayOutputStream();
            card.write(3); // reader source: manual entry
            card.write(new byte[] {(byte) 0xF1, 6}, 0, 2); // track 1: no data
            UiaCardReader.track(card, 'b', ';', pan + "=" + exp.substring(2) + exp.substring(0, 2));
            card.write(new byte[] {'s', 6}, 0, 2); // track 3: no data
            t.group(UiaCardReader.class).add("manual entry", UiaCardReader.MAG_STRIPE, card.toByteArray());
        } else {
            manualField = step;
        }
    }

    @Override
    public boolean act(String verb, String args) {
        if (!verb.equals("button") && !verb.equals("enter")) {
            return false;
        }
        if (form == null) {
            t.log.println("no form on the screen: " + verb + " ignored");
        } else if (verb.equals("button")) {
            presses.add(new Object[] {UiaTerminal.OK, new byte[] {(byte) Integer.parseInt(args.trim())}});
            t.log.println("button " + args.trim() + " of " + form + " waits for the next poll");
        } else if (manualField != null) {
            manualEntry.put(manualField, args.trim());
            presses.add(new Object[] {1, new byte[] {ENTER}});
            t.log.println(manualField + " entered");
        } else {
            presses.add(new Object[] {UiaTerminal.OK, args.trim().getBytes(StandardCharsets.ISO_8859_1)});
            t.log.println("entry on " + form + " waits for the next poll");
        }
        return true;
    }

    @Override
    public String help() {
        return "button ID             a button of the form shown, e.g. button 58 (Enter, Yes), button 59 (Cancel, No)\n"
                + "enter TEXT            TEXT entered on the form shown, e.g. enter 12345\n";
    }
}
