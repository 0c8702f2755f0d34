// Part of the terminal stand-in (sim.UiaTerminal): the files, forms and keyed input of an i6k model (--model i6780).
// For the other models this group answers nothing. It keeps the files it is sent and the form on its screen; what the
// user does comes back on the next poll (16).
//   91 download file           NAME FF DATA, one packet a chunk; NAME FF alone ends the file, which is then stored
//   92 show file               NAME; status F6 when it is not stored; else the form's flags: 01 buttons, 02 radio
//                              buttons, 04 check boxes, 10 signature box (from its Button and Signature lines)
//   94 retrieve file           NAME; the stored file, 1000 bytes a reply, status 80 while more follows
//   95 check file              01|02 NAME: status 0 when stored, F6 when not; 03 NAME FF VERSION: status 0 when the
//                              stored form's version (FormAttributes ... version:) is VERSION, 12 when it is not,
//                              F0 when it has none, F6 when not stored
//   62 PIN entry (DUKPT)       70 KEY ACCOUNT(12 digits) PROMPT starts it; 72 ends it
//   15, 17, 18 keypad          PROMPT; the keys typed come back
//   16 poll input              status F0 until the user acts; then the PIN block and KSN, the keys, a button's id,
//                              or 3B (cancel)
//   02 signature               the points signed on the shown form, 4 bytes each (x, y, low byte first; FFFF FFFF
//                              lifts the pen); status F0 when none
//   31 clear screen            the form is gone (the display group answers)
// The stand-in holds no keys: the PIN block is ISO 9564 format 0 in the clear, the KSN counts the PIN entries.
// Actions: pin DIGITS, keys TEXT, cancel, button ID, sign X Y X Y ...
package sim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UiaI6kForms implements UiaTerminal.Commands {

    private final UiaTerminal t;
    /** The files stored on the terminal, by name. */
    private final Map<String, String> files = new HashMap<>();
    private final ByteArrayOutputStream receiving = new ByteArrayOutputStream();
    /** Bytes of the file being retrieved that were already sent. */
    private int sent;
    /** The form on the screen, "" when none. */
    private String shown = "";
    /** What the terminal waits for: "PIN", "keys", "button" or null. */
    private String waiting;
    private String account;
    private int pinEntries;
    /** Answers to the next polls. */
    private final Deque<byte[]> input = new ArrayDeque<>();
    private final ByteArrayOutputStream points = new ByteArrayOutputStream();

    UiaI6kForms(UiaTerminal terminal) {
        t = terminal;
    }

    @Override
    public byte[] answer(int cmd, byte[] data) {
        if (!UiaI6kSession.i6k(t)) {
            return null;
        }
        switch (cmd) {
            case 0x91:
                return download(cmd, data);
            case 0x92:
                return show(cmd, UiaTerminal.text(data, 0));
            case 0x94:
                return retrieve(cmd, UiaTerminal.text(data, 0));
            case 0x95:
                return check(cmd, data);
            case 0x62:
                if (data.length > 0 && data[0] == 0x72) {
                    waiting = null;
                    t.log.println("   PIN entry ended");
                    return ok(cmd);
                }
                if (data.length < 14 || data[0] != 0x70) {
                    return t.error(cmd, UiaTerminal.BAD_PARAM, "PIN entry: 70 KEY ACCOUNT expected");
                }
                account = UiaTerminal.text(Arrays.copyOfRange(data, 2, 14), 0);
                waitFor("PIN", "PIN entry (DUKPT key " + data[1] + ", account digits " + account + "): "
                        + printable(Arrays.copyOfRange(data, 14, data.length)));
                return ok(cmd);
            case 0x15:
            case 0x17:
            case 0x18:
                waitFor("keys", "keypad: " + printable(data));
                return ok(cmd);
            case 0x16:
                byte[] next = input.poll();
                return next == null ? UiaTerminal.reply(cmd, UiaTerminal.NO_DATA, new byte[0])
                        : UiaTerminal.reply(cmd, UiaTerminal.OK, next);
            case 0x02:
                if (points.size() == 0) {
                    return UiaTerminal.reply(cmd, UiaTerminal.NO_DATA, new byte[0]);
                }
                byte[] signature = points.toByteArray();
                points.reset();
                t.log.println("   signature sent (" + signature.length / 4 + " points)");
                return UiaTerminal.reply(cmd, UiaTerminal.OK, signature);
            case 0x31:
                shown = "";
                if ("button".equals(waiting)) {
                    waiting = null;
                }
                return null;
            default:
                return null;
        }
    }

    private byte[] download(int cmd, byte[] data) {
        int end = 0;
        while (end < data.length && data[end] != (byte) 0xFF) {
            end++;
        }
        if (end == 0 || end == data.length) {
            return t.error(cmd, UiaTerminal.BAD_PARAM, "download: NAME FF expected");
        }
        if (end + 1 < data.length) {
            receiving.write(data, end + 1, data.length - end - 1);
            return ok(cmd);
        }
        String name = UiaTerminal.text(Arrays.copyOf(data, end), 0);
        String file = new String(receiving.toByteArray(), StandardCharsets.ISO_8859_1);
        receiving.reset();
        files.put(name, file);
        Matcher area = Pattern.compile("ScrollingReceipt->(\\[x:\\d+\\]\\[y:\\d+\\]\\[cx:\\d+\\]\\[cy:\\d+\\])")
                .matcher(file);
        t.log.println("   stored " + name + " (" + file.length() + " bytes)"
                + (area.find() ? ", scrolling area " + area.group(1) : ""));
        return ok(cmd);
    }

    private byte[] show(int cmd, String name) {
        String form = files.get(name);
        if (form == null) {
            return t.error(cmd, UiaTerminal.NOT_FOUND, "file not found: " + name);
        }
        shown = name;
        points.reset();
        int flags = 0;
        for (String line : form.split("\r?\n")) {
            if (line.startsWith("Button->")) {
                flags |= line.contains("[type:1]") ? 0x02 : line.contains("[type:2]") ? 0x04 : 0x01;
            } else if (line.startsWith("Signature->")) {
                flags |= 0x10;
            }
        }
        t.log.printf("   shown: %s (form flags %02X)%n", name, flags);
        if ((flags & 0x01) != 0) {
            waitFor("button", "buttons: " + buttons().trim());
        }
        return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[] {(byte) flags});
    }

    private byte[] retrieve(int cmd, String name) {
        String file = files.get(name);
        if (file == null) {
            return t.error(cmd, UiaTerminal.NOT_FOUND, "file not found: " + name);
        }
        int from = sent;
        sent = Math.min(file.length(), from + 1000);
        boolean more = sent < file.length();
        if (!more) {
            sent = 0;
            t.log.println("   sent " + name + " (" + file.length() + " bytes)");
        }
        return UiaTerminal.reply(cmd, more ? 0x80 : UiaTerminal.OK, file.substring(from, more ? sent : file.length()));
    }

    private byte[] check(int cmd, byte[] data) {
        String[] args = UiaTerminal.text(data, Math.min(1, data.length)).split("\u00FF", 2);
        String file = files.get(args[0]);
        if (data.length < 2 || file == null) {
            t.log.println("   no file " + args[0]);
            return t.error(cmd, UiaTerminal.NOT_FOUND, "file not found: " + args[0]);
        }
        if (data[0] != 3) {
            t.log.println("   " + args[0] + " is stored");
            return ok(cmd);
        }
        Matcher version = Pattern.compile("FormAttributes->.*version:([^\\]]*)\\]").matcher(file);
        if (!version.find()) {
            return t.error(cmd, UiaTerminal.NO_DATA, args[0] + " has no version");
        }
        boolean same = args.length > 1 && version.group(1).trim().equals(args[1]);
        t.log.println("   " + args[0] + " has version " + version.group(1).trim() + (same ? "" : ", not " + args[1]));
        return same ? ok(cmd) : t.error(cmd, 0x12, "version of " + args[0] + " differs");
    }

    @Override
    public boolean act(String verb, String args) {
        if (!UiaI6kSession.i6k(t)) {
            return false;
        }
        switch (verb) {
            case "pin":
                if (!args.matches("\\d{4,12}")) {
                    t.log.println("a PIN has 4 to 12 digits");
                } else if (give("PIN", verb)) {
                    pinEntries++;
                    input.add((UiaPinEntry.pinBlock(args, account) + String.format("FFFF9876543210E%05X", pinEntries))
                            .getBytes());
                }
                return true;
            case "keys":
                if (give("keys", verb)) {
                    input.add(args.getBytes(StandardCharsets.ISO_8859_1));
                }
                return true;
            case "cancel":
                if (give("button".equals(waiting) ? "a PIN or keys" : waiting, verb)) {
                    input.add(new byte[] {0x3B});
                }
                return true;
            case "button":
                if (!buttons().contains(" " + args.trim() + " ")) {
                    t.log.println("the screen shows no button " + args.trim());
                } else if (give("button", verb)) {
                    input.add(new byte[] {(byte) Integer.parseInt(args.trim())});
                }
                return true;
            case "sign":
                sign(args.trim().split("\\s+"));
                return true;
            default:
                return false;
        }
    }

    /** True when the terminal waits for that kind of input: the user's input then answers the next poll. */
    private boolean give(String kind, String verb) {
        if (kind == null || !kind.equals(waiting)) {
            t.log.println("the terminal does not wait for " + (kind == null ? "that" : kind) + " now");
            return false;
        }
        waiting = null;
        t.log.println(verb + " waits for the next poll");
        return true;
    }

    private void waitFor(String kind, String what) {
        waiting = kind;
        input.clear();
        t.log.println("   " + what);
    }

    /** The ids of the shown form's buttons, each with a space before and after. */
    private String buttons() {
        StringBuilder ids = new StringBuilder(" ");
        Matcher id = Pattern.compile("(?m)^Button->.*\\[id:(\\d+)\\]").matcher(files.getOrDefault(shown, ""));
        while (id.find()) {
            ids.append(id.group(1)).append(' ');
        }
        return ids.toString();
    }

    private void sign(String[] xy) {
        if (!files.getOrDefault(shown, "").contains("\nSignature->")) {
            t.log.println("no signature box on the screen");
            return;
        }
        if (xy.length % 2 != 0 || !String.join(" ", xy).matches("\\d+( \\d+)*")) {
            t.log.println("sign needs X Y pairs");
            return;
        }
        for (String value : xy) {
            int v = Integer.parseInt(value);
            points.write(v);
            points.write(v >> 8);
        }
        points.write(new byte[] {-1, -1, -1, -1}, 0, 4);
        t.log.println(xy.length / 2 + " points signed");
    }

    private static byte[] ok(int cmd) {
        return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
    }

    private static String printable(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7E]", " ").trim();
    }

    @Override
    public String help() {
        return !UiaI6kSession.i6k(t) ? ""
                : "pin DIGITS            the PIN typed while a PIN entry waits\n"
                + "keys TEXT             the keys typed while the keypad waits\n"
                + "cancel                the cancel key while a PIN entry or the keypad waits\n"
                + "button ID             a button of the shown form pressed\n"
                + "sign X Y X Y ...      a pen stroke in the shown form's signature box\n";
    }
}
