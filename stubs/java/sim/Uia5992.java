// Part of the terminal stand-in (sim.UiaTerminal): the older 5992 messages that the et1k services send inside the
// same framing. It answers only when the stand-in runs the et1k model (device code 1000); for the other models it
// leaves every command and action to the other groups. It is registered first, so that for the et1k model it
// takes the commands it shares with them (71, 41, 42, 0A, 31, 34).
//   71 turnaround              status 62 (the request's data byte echoed as the status)
//   08 terminal id             74-byte reply; the software text is at offset 58
//   41 enable readers          answers the readers it turned on: 1 magnetic stripe + 2 contactless
//   0A 02 disable readers, 0A abort; 42 poll card data: F0, or reader source (0 swipe, 1 contactless), 'a' '%'
//                              track 1, 'b' track 2, 'o' (the end); a track read badly is F1 (track 1) or F2 (track 2)
//                              and an error code
//   11 form download           packets n (the first: 0 0 type ...), the last one with no data; type 3 shows the
//                              form, type 4 stores it in flash under its number. 21 shows a stored form, 25 deletes.
//   12 button data             id, pressed (0/1) for each button of the form; FA without buttons
//   13 survey data             group, ticked box (1-based, 0 none) for each survey question; FA without surveys
//   02, 05 signature           the strokes signed in the form's box, NCR 5991 compressed, in blocks (80 = more)
//   88 real-time signature     the points signed since the last poll, 4 bytes each (x, y low byte first), FFFF FFFF
//                              after a stroke
//   31 clear screen (ends the form), 33 default font, 34 text at (length, row, column, font, text)
//   15, 17 keypad, keyboard    shows the prompt; 16 polls: status 0 and the keys typed, 'E' for an amount confirmed
//                              (after 1C verify amount), ED when cancelled, F0 while waiting
//   61 master/session          38 key status (33 = loaded), 20/10 PIN entry, 30 load a working key, 51 abort
//   62 DUKPT                   70/10 PIN entry, 72 abort; 63 polls the PIN: F0, 3B cancelled, or the PIN block
//                              (M/S: 64 block; DUKPT: 71 0A KSN block); the block is ISO 9564 format 0 in the clear
//                              (the stand-in holds no PIN keys), the KSN counts up with each DUKPT PIN
//   1A, 1B compute, verify MAC over the message blocks with the working key loaded into the slot (3DES CBC-MAC, the
//                              first 4 bytes as 8 hex characters)
// Actions (et1k model): swipe, tap, badread, pin, keys, ok, cancel, sign, button, survey (see help()).
package sim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Uia5992 implements UiaTerminal.Commands {

    private static final int MORE = 0x80, NOT_SHOWN = 0xFA, CANCELLED = 0xED, PIN_CANCELLED = 0x3B, MAGSTRIPE = 1,
            CONTACTLESS = 2, BLOCK = 200;

    /** A form as the terminal holds it: what it shows and what the user can do on it. */
    private static final class Form {
        int number;
        boolean signature;
        final Map<Integer, Integer> buttons = new LinkedHashMap<>(); // id -> pressed (0/1)
        final Map<Integer, Integer> surveys = new LinkedHashMap<>(); // group -> ticked box (0 none)
        final Map<Integer, Integer> boxes = new LinkedHashMap<>(); // group -> number of boxes
        final List<String> texts = new ArrayList<>();
    }

    private final UiaTerminal t;
    private int readers;
    private final Deque<byte[]> cards = new ArrayDeque<>();
    private final ByteArrayOutputStream download = new ByteArrayOutputStream();
    private final Map<Integer, Form> stored = new LinkedHashMap<>();
    private Form form;
    private final List<List<int[]>> strokes = new ArrayList<>();
    private final ByteArrayOutputStream realTime = new ByteArrayOutputStream();
    private final Deque<byte[]> sigBlocks = new ArrayDeque<>();
    private int sigBlock;
    /** What the terminal asks for: "pin", "amount", "keypad" or null; the answer typed, once there is one. */
    private String asking, pinAccount;
    private boolean dukpt;
    private byte[] answer;
    private long ksnCounter;
    private final Map<Integer, byte[]> workingKeys = new LinkedHashMap<>();
    private final ByteArrayOutputStream macData = new ByteArrayOutputStream();
    private int macKey;
    private byte[] macToVerify;

    Uia5992(UiaTerminal terminal) {
        t = terminal;
    }

    private boolean et1k() {
        return t.device == 1000;
    }

    @Override
    public byte[] answer(int cmd, byte[] data) {
        if (!et1k()) {
            return null;
        }
        int sub = data.length > 0 ? data[0] & 0xFF : -1;
        switch (cmd) {
            case 0x71:
                return UiaTerminal.reply(cmd, sub, new byte[0]);
            case 0x08:
                // The model, serial number and software text are fixed here; a real terminal
                // reports its own.
                return UiaTerminal.reply(cmd, UiaTerminal.OK, String.format("%-16s%-16s%-22s%-16s", "et1k",
                        "SIM-00000001", "", "5992 SIM 1.0"));
            case 0x41:
                readers = MAGSTRIPE | CONTACTLESS;
                t.log.println("   card readers on: magnetic stripe, contactless");
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[] {(byte) readers});
            case 0x0A:
                if (sub == 2) {
                    readers = 0;
                    cards.clear();
                    t.log.println("   card readers off");
                } else {
                    endForm("   aborted");
                }
                return ok(cmd);
            case 0x42:
                return cards.isEmpty() ? noData(cmd) : UiaTerminal.reply(cmd, UiaTerminal.OK, cards.poll());
            case 0x11:
                return download(cmd, data);
            case 0x21:
                Form shown = stored.get(data[data.length - 1] & 0xFF);
                if (shown == null) {
                    return t.error(cmd, UiaTerminal.NOT_FOUND, "no stored form " + (data[data.length - 1] & 0xFF));
                }
                show(shown);
                return ok(cmd);
            case 0x25:
                if (sub == 0xFF) {
                    stored.clear();
                } else {
                    stored.remove(sub);
                }
                t.log.println("   stored forms deleted: " + (sub == 0xFF ? "all" : sub));
                return ok(cmd);
            case 0x12:
                return form == null || form.buttons.isEmpty() ? noData(cmd, NOT_SHOWN)
                        : UiaTerminal.reply(cmd, UiaTerminal.OK, pairs(form.buttons));
            case 0x13:
                return form == null || form.surveys.isEmpty() ? noData(cmd, NOT_SHOWN)
                        : UiaTerminal.reply(cmd, UiaTerminal.OK, pairs(form.surveys));
            case 0x02:
                sigBlocks.clear();
                sigBlock = 0;
                byte[] sig = compressedSignature();
                for (int i = 0; i < sig.length; i += BLOCK) {
                    sigBlocks.add(Arrays.copyOfRange(sig, i, Math.min(sig.length, i + BLOCK)));
                }
                // fall through: the first block
            case 0x05:
                if (sigBlocks.isEmpty()) {
                    return noData(cmd);
                }
                byte[] block = new byte[sigBlocks.peek().length + 1];
                block[0] = (byte) sigBlock++;
                System.arraycopy(sigBlocks.poll(), 0, block, 1, block.length - 1);
                return UiaTerminal.reply(cmd, sigBlocks.isEmpty() ? UiaTerminal.OK : MORE, block);
            case 0x88:
                byte[] points = realTime.toByteArray();
                realTime.reset();
                return points.length == 0 ? noData(cmd) : UiaTerminal.reply(cmd, UiaTerminal.OK, points);
            case 0x31:
                endForm("   screen cleared");
                return ok(cmd);
            case 0x33:
                t.log.printf("   default font %02X%n", sub);
                return ok(cmd);
            case 0x34:
                if (data.length < 4 || (data[1] & 0xFF) >= t.rows || (data[2] & 0xFF) >= t.columns) {
                    return t.error(cmd, UiaTerminal.BAD_PARAM, "text position off the screen");
                }
                t.log.printf("   display at row %d, column %d, font %02X: %s%n", data[1], data[2], data[3],
                        UiaTerminal.text(data, 4));
                return ok(cmd);
            case 0x15:
            case 0x17:
                ask("keypad", (cmd == 0x15 ? "keypad: " : "keyboard: ") + UiaTerminal.text(data, 0).trim());
                return ok(cmd);
            case 0x1C:
                String cents = UiaTerminal.text(data, indexOf(data, 0xFF, 1) + 1);
                ask("amount", "verify amount: " + (cents.isEmpty() ? "0" : cents) + " cents");
                return ok(cmd);
            case 0x16:
                return poll(cmd, !"pin".equals(asking));
            case 0x63:
                return poll(cmd, "pin".equals(asking));
            case 0x61:
            case 0x62:
                return pinPad(cmd, sub, data);
            case 0x1A:
            case 0x1B:
                return mac(cmd, data);
            default:
                return null;
        }
    }

    private static byte[] ok(int cmd) {
        return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
    }

    private static byte[] noData(int cmd) {
        return noData(cmd, UiaTerminal.NO_DATA);
    }

    private static byte[] noData(int cmd, int status) {
        return UiaTerminal.reply(cmd, status, new byte[0]);
    }

    private static byte[] pairs(Map<Integer, Integer> map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.forEach((k, v) -> {
            out.write(k);
            out.write(v);
        });
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, int value, int from) {
        for (int i = from; i < data.length; i++) {
            if ((data[i] & 0xFF) == value) {
                return i;
            }
        }
        return -1;
    }

    // ---- forms -----------------------------------------------------------------------------------------------

    /** Packet n of a form: the first (n = 0) starts the form data after n and a 0, the last has no data. */
    private byte[] download(int cmd, byte[] data) {
        if (data.length == 0) {
            return t.error(cmd, UiaTerminal.BAD_PARAM, "form packet number missing");
        }
        if (data[0] == 0) {
            download.reset();
            download.write(data, 2, Math.max(0, data.length - 2));
        } else if (data.length > 1) {
            download.write(data, 1, data.length - 1);
        } else {
            byte[] f = download.toByteArray();
            try {
                Form decoded = decode(f);
                if (f[0] == 4) {
                    stored.put(decoded.number, decoded);
                    t.log.println("   form " + decoded.number + " stored in flash");
                } else {
                    show(decoded);
                }
            } catch (RuntimeException e) {
                return t.error(cmd, UiaTerminal.BAD_PARAM, "form data does not parse");
            }
        }
        return ok(cmd);
    }

    /**
     * The form data: type (3 show, 4 store: number, questions, 0, 0), signature box (row, column, height, width),
     * then tagged by their fourth byte the line display (1 0 0 7 + 4), scripts (id row column 5 height width),
     * buttons (count 0 0 4, then id row column size each), survey questions (group count ticked 3, then row column
     * size each), and texts (length row column font text) to the end.
     */
    private Form decode(byte[] f) {
        Form form = new Form();
        int i = 1;
        if (f[0] == 4) {
            form.number = f[1] & 0xFF;
            i += 4;
        }
        form.signature = (f[i] | f[i + 1] | f[i + 2] | f[i + 3]) != 0;
        i += 4;
        if (i + 3 < f.length && f[i] == 1 && f[i + 3] == 7) {
            i += 8;
        }
        while (i + 3 < f.length && f[i + 3] == 5) {
            i += 6;
        }
        if (i + 3 < f.length && f[i + 3] == 4) {
            int count = f[i] & 0xFF;
            for (int b = 0; b < count; b++) {
                form.buttons.put(f[i + 4 + 4 * b] & 0xFF, 0);
            }
            i += 4 + 4 * count;
        }
        while (i + 3 < f.length && f[i + 3] == 3) {
            form.surveys.put(f[i] & 0xFF, 0);
            form.boxes.put(f[i] & 0xFF, f[i + 1] & 0xFF);
            i += 4 + 3 * (f[i + 1] & 0xFF);
        }
        while (i < f.length) {
            int len = f[i] & 0xFF;
            form.texts.add(String.format("row %d, column %d: %s", f[i + 1], f[i + 2],
                    new String(f, i + 4, len, StandardCharsets.ISO_8859_1)));
            i += 4 + len;
        }
        return form;
    }

    private void show(Form shown) {
        form = shown;
        form.buttons.replaceAll((id, pressed) -> 0);
        form.surveys.replaceAll((group, box) -> 0);
        strokes.clear();
        realTime.reset();
        t.log.println("   form shown" + (form.signature ? ", with a signature box" : "")
                + (form.buttons.isEmpty() ? "" : ", buttons " + form.buttons.keySet())
                + (form.boxes.isEmpty() ? "" : ", survey questions (group=boxes) " + form.boxes));
        form.texts.forEach(text -> t.log.println("   form text at " + text));
    }

    private void endForm(String message) {
        form = null;
        asking = null;
        t.log.println(message);
    }

    /** The strokes in NCR 5991 form: a 4-byte header (resolution 3: deltas as they are), then per stroke. */
    private byte[] compressedSignature() {
        if (strokes.isEmpty()) {
            return new byte[0];
        }
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (List<int[]> stroke : strokes) {
            for (int[] p : stroke) {
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0, 0, 0, 3});
        for (List<int[]> typed : strokes) {
            // the pad's y axis points up; the pen moves in steps that fit 5 bits a coordinate
            List<int[]> stroke = new ArrayList<>();
            for (int[] p : typed) {
                int[] to = {p[0], minY + maxY - p[1]};
                for (int[] last = stroke.isEmpty() ? to : stroke.get(stroke.size() - 1);
                        Math.abs(to[0] - last[0]) > 15 || Math.abs(to[1] - last[1]) > 15;
                        last = stroke.get(stroke.size() - 1)) {
                    stroke.add(new int[] {last[0] + Math.max(-15, Math.min(15, to[0] - last[0])),
                            last[1] + Math.max(-15, Math.min(15, to[1] - last[1]))});
                }
                stroke.add(to);
            }
            int[] first = stroke.get(0);
            out.writeBytes(new byte[] {(byte) (stroke.size() >> 8), (byte) stroke.size(), (byte) first[1],
                    (byte) (first[1] >> 8), (byte) first[0], (byte) (first[0] >> 8)});
            long bits = 0;
            int count = 0;
            for (int p = 1; p < stroke.size(); p++) {
                int dy = stroke.get(p)[1] - stroke.get(p - 1)[1], dx = stroke.get(p)[0] - stroke.get(p - 1)[0];
                bits = bits << 10 | (dy & 0x1F) << 5 | (dx & 0x1F);
                count += 10;
                for (; count >= 8; count -= 8) {
                    out.write((int) (bits >> (count - 8)));
                }
            }
            if (count > 0) {
                out.write((int) (bits << (8 - count)));
            }
        }
        return out.toByteArray();
    }

    // ---- PIN pad -----------------------------------------------------------------------------------------------

    private void ask(String what, String shown) {
        asking = what;
        answer = null;
        t.log.println("   " + shown);
    }

    /** The answer to a poll of what is asked (16: keys or amount, 63: PIN), once the user gave it. */
    private byte[] poll(int cmd, boolean asked) {
        if (!asked || asking == null || answer == null) {
            return noData(cmd);
        }
        asking = null;
        return answer;
    }

    private byte[] pinPad(int cmd, int sub, byte[] data) {
        switch (sub) {
            case 0x38:
                int slot = data.length > 1 ? data[1] : -1;
                // Slots 0 to 9 always report a loaded key (33), whatever 30 has loaded; a real PIN
                // pad reports the key it holds.
                return UiaTerminal.reply(cmd, UiaTerminal.OK,
                        new byte[] {0x38, (byte) slot, (byte) (slot >= 0 && slot <= 9 ? 0x33 : 0x30)});
            case 0x30:
                // The working key is kept as sent and used as is for MACs; under master/session a
                // real PIN pad first decrypts a downloaded working key with its master key.
                workingKeys.put((int) data[1], Arrays.copyOfRange(data, 3, data.length - 1));
                t.log.println("   working key " + data[1] + " loaded (" + (data.length - 4) + " bytes)");
                return ok(cmd);
            case 0x51:
            case 0x72:
                endForm("   PIN entry aborted");
                return ok(cmd);
            case 0x10:
            case 0x20:
            case 0x70:
                dukpt = cmd == 0x62;
                int end = dukpt ? data.length - 1 : data.length;
                StringBuilder account = new StringBuilder();
                int i = 1;
                if (dukpt) { // account digits packed, then amount, FF, prompt, (MAC fields), key
                    for (int n = 2; (n < 2 * data.length) && (data[n / 2] >> (n % 2 == 0 ? 4 : 0) & 0xF) < 10; n++) {
                        account.append(data[n / 2] >> (n % 2 == 0 ? 4 : 0) & 0xF);
                    }
                    i = indexOf(data, 0xFF, 1 + (account.length() + 1) / 2) + 1;
                } else { // key, FF or 0F, the 12 account digits of the PIN block, prompt
                    account.append(new String(data, 3, 12, StandardCharsets.ISO_8859_1));
                    i = 15;
                }
                int promptEnd = indexOf(data, 0xFF, i);
                pinAccount = account.toString();
                ask("pin", "PIN entry (" + (dukpt ? "DUKPT" : "master/session") + ", key " + data[dukpt ? end : 1]
                        + ", account " + pinAccount + "): " + new String(data, i,
                                (promptEnd < 0 ? end : promptEnd) - i, StandardCharsets.ISO_8859_1));
                return ok(cmd);
            default:
                return t.error(cmd, UiaTerminal.BAD_PARAM, "unknown PIN pad function " + sub);
        }
    }

    /** ISO 9564 format 0: a DUKPT entry carries the whole account, a master/session one the block's 12 digits. */
    private byte[] pinBlock(String pin) {
        String digits = pinAccount.length() > 12 && dukpt ? UiaPinEntry.digits(pinAccount) : pinAccount;
        return HexFormat.of().parseHex(UiaPinEntry.pinBlock(pin, digits));
    }

    /** 1A/1B: block 0 carries the header (1A: key, amount offset; 1B: 1, key, MAC), a frame with no data ends. */
    private byte[] mac(int cmd, byte[] data) {
        if (data.length > 1) {
            int from = 1;
            if (data[0] == 0) {
                macData.reset();
                macKey = cmd == 0x1A ? data[1] : data[2];
                macToVerify = cmd == 0x1A ? null : Arrays.copyOfRange(data, 3, 11);
                from = cmd == 0x1A ? 4 : 11;
            }
            macData.write(data, from, data.length - from);
            return ok(cmd);
        }
        byte[] key = workingKeys.get(macKey);
        if (key == null) {
            return t.error(cmd, UiaTerminal.NOT_FOUND, "no working key in slot " + macKey);
        }
        String mac;
        try {
            byte[] message = macData.toByteArray();
            byte[] des = new byte[24];
            for (int i = 0; i < 24; i++) {
                des[i] = key[i % 16 % key.length];
            }
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des, "DESede"), new IvParameterSpec(new byte[8]));
            byte[] out = cipher.doFinal(Arrays.copyOf(message, (message.length + 7) / 8 * 8));
            mac = String.format("%02X%02X%02X%02X", out[out.length - 8], out[out.length - 7], out[out.length - 6],
                    out[out.length - 5]);
        } catch (Exception e) {
            return t.error(cmd, UiaTerminal.BAD_PARAM, "MAC: " + e.getMessage());
        }
        if (cmd == 0x1A) {
            t.log.println("   MAC with key " + macKey + ": " + mac);
            return UiaTerminal.reply(cmd, UiaTerminal.OK, mac);
        }
        boolean match = mac.equals(new String(macToVerify, StandardCharsets.ISO_8859_1));
        t.log.println("   MAC with key " + macKey + (match ? " verified" : " does not match"));
        return match ? ok(cmd) : t.error(cmd, UiaTerminal.BAD_PARAM, "MAC does not match");
    }

    // ---- user actions ------------------------------------------------------------------------------------------

    @Override
    public boolean act(String verb, String args) {
        if (!et1k()) {
            return false;
        }
        String[] words = args.isEmpty() ? new String[0] : args.split("\\s+");
        switch (verb) {
            case "swipe":
            case "tap":
                if (words.length != 2 || readers == 0) {
                    return usage(readers == 0 ? "card readers are off" : verb + " TRACK1 TRACK2");
                }
                String card = (verb.equals("swipe") ? "\0" : "\1") + "a%" + words[0].replaceAll("^%|\\?$", "")
                        + "b" + words[1].replaceAll("^;|\\?$", "") + "o";
                cards.add(card.getBytes(StandardCharsets.ISO_8859_1));
                t.log.println(verb + " waits for the next poll");
                return true;
            case "badread":
                if (readers == 0) {
                    return usage("card readers are off");
                }
                cards.add(new byte[] {0, (byte) 0xF1, 1, (byte) 0xF2, 1, 'o'}); // both tracks: error 1
                t.log.println(verb + " waits for the next poll");
                return true;
            case "pin":
                if (!"pin".equals(asking) || !args.matches("\\d{4,12}")) {
                    return "pin".equals(asking) ? usage("pin DIGITS: 4 to 12 digits") : nothingAsked(verb);
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                if (dukpt) {
                    // The counter only counts up by one within 21 bits; real DUKPT skips counter
                    // values with more than 10 one bits, and the KSN's other bytes come from the
                    // key injected into the device, not fixed values.
                    ksnCounter++;
                    reply.writeBytes(new byte[] {0x71, 10, (byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54,
                            0x32, 0x10, (byte) (0xE0 | ksnCounter >> 16 & 0x1F), (byte) (ksnCounter >> 8),
                            (byte) ksnCounter});
                } else {
                    reply.write(0x64);
                }
                reply.writeBytes(pinBlock(args));
                return answered(0x63, UiaTerminal.OK, reply.toByteArray(), "PIN entered");
            case "keys":
                return "keypad".equals(asking) ? answered(0x16, UiaTerminal.OK, args.getBytes(StandardCharsets
                        .ISO_8859_1), "keys entered") : nothingAsked(verb);
            case "ok":
                return "amount".equals(asking) ? answered(0x16, UiaTerminal.OK, new byte[] {'E'}, "amount confirmed")
                        : nothingAsked(verb);
            case "cancel":
                return asking == null ? nothingAsked(verb) : answered("pin".equals(asking) ? 0x63 : 0x16,
                        "pin".equals(asking) ? PIN_CANCELLED : CANCELLED, new byte[0], asking + " cancelled");
            case "sign":
                if (form == null || !form.signature || !args.matches("(\\d+,\\d+\\s*)+")) {
                    return usage(form == null || !form.signature ? "no signature box is shown" : "sign X,Y X,Y ...");
                }
                List<int[]> stroke = new ArrayList<>();
                for (String point : words) {
                    String[] xy = point.split(",");
                    int x = Integer.parseInt(xy[0]), y = Integer.parseInt(xy[1]);
                    stroke.add(new int[] {x, y});
                    realTime.writeBytes(new byte[] {(byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8)});
                }
                realTime.writeBytes(new byte[] {-1, -1, -1, -1});
                strokes.add(stroke);
                t.log.println("stroke of " + stroke.size() + " points signed");
                return true;
            case "button":
            case "survey":
                boolean button = verb.equals("button");
                Map<Integer, Integer> on = form == null ? Map.of() : button ? form.buttons : form.surveys;
                if (!args.matches(button ? "\\d+" : "\\d+ \\d+")) {
                    return usage(button ? "button ID" : "survey GROUP BOX");
                }
                int key = Integer.parseInt(words[0]), value = button ? 1 : Integer.parseInt(words[1]);
                if (!on.containsKey(key) || !button && (value < 1 || value > form.boxes.get(key))) {
                    return usage("the form shows no such " + verb + ": " + args);
                }
                on.put(key, value);
                t.log.println(button ? "button " + key + " pressed" : "survey " + key + ": box " + value);
                return true;
            default:
                return false;
        }
    }

    private boolean answered(int cmd, int status, byte[] data, String what) {
        answer = UiaTerminal.reply(cmd, status, data);
        t.log.println(what + ", waits for the next poll");
        return true;
    }

    private boolean nothingAsked(String verb) {
        return usage(verb + ": nothing is asked");
    }

    private boolean usage(String text) {
        t.log.println(text);
        return true;
    }

    @Override
    public String help() {
        return !et1k() ? "" : "swipe TRACK1 TRACK2   a card swipe, e.g. swipe B4111111111111111^DOE/JOHN^2512101 "
                + "4111111111111111=2512101\n"
                + "tap TRACK1 TRACK2     the same card held to the contactless reader\n"
                + "pin DIGITS            the PIN, typed then Enter\n"
                + "keys TEXT             keys typed on the keypad or keyboard shown, then Enter\n"
                + "ok                    the amount shown is confirmed\n"
                + "cancel                Cancel pressed on the PIN, keypad or amount screen\n"
                + "sign X,Y X,Y ...      a pen stroke in the form's signature box\n"
                + "button ID             a button of the form pressed\n"
                + "survey GROUP BOX      a box of a survey question ticked (1-based)\n";
    }
}
