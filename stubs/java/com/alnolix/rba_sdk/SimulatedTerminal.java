// Stand-in for the terminal behind the SDK stand-in (RBA_API): a plain simulated terminal in this process, not the
// maker's. It prints what it shows and does as "terminal: ..." (stderr), answers the requests ProcessMessage hands it,
// and takes its user's actions, one a line, from the file or pipe named by RBA_TERMINAL_ACTIONS (a file is read from
// its end as the terminal connects, so write to it after the connect; a pipe from its start). An action is taken
// when the terminal asks for it; a card removal whenever a card is in. Its health status names the model that the
// system property rba.terminal.model gives (e.g. iSC250; default "simulated terminal").
//   swipe TRACKS       a card through the stripe reader, its tracks as on the card: %B...^NAME^YYMM...? ;...=YYMM...?
//   insert TLV         a chip card into the chip reader, its data as hex BER-TLV (4F, 57, 5F20, 5F24, 50 ...)
//   remove             the chip card taken out
//   pin DIGITS         a PIN typed, then Enter
//   sign X Y X Y ...   a pen stroke on the signature pad (X from 0 to 1023, Y from 0 to 200); ok  taps OK
//   key K              a form's button or key pressed
//   keys TEXT          TEXT typed on the keypad, then Enter
//   cancel             the Cancel key
package com.alnolix.rba_sdk;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unipay.emvparser.iso7816.BERTLV;
import unipay.emvparser.iso7816.TLVUtil;
import unipay.emvparser.util.Util;

final class SimulatedTerminal {

    static final String ACTIONS = "RBA_TERMINAL_ACTIONS";
    private static final String SERIAL = "1234567890";
    private static final Pattern TRACK1 = Pattern.compile("%B(\\d{12,19})\\^([^^]{2,26})\\^(\\d{4})(\\d{3})[^?]*\\?");
    private static final Pattern TRACK2 = Pattern.compile(";(\\d{12,19})=(\\d{4})(\\d{3})[^?]*\\?");

    /** What a request waits for from the user: its message and the parameter that says how the entry ended. */
    private enum Wait {
        CARD(MESSAGE_ID.M87_E2EE_CARD_READ, PARAMETER_ID.P87_RES_EXIT_TYPE),
        PIN(MESSAGE_ID.M31_PIN_ENTRY, PARAMETER_ID.P31_RES_STATUS),
        SIGNATURE(MESSAGE_ID.M20_SIGNATURE, PARAMETER_ID.P20_RES_STATUS),
        FORM(MESSAGE_ID.M24_FORM_ENTRY, PARAMETER_ID.P24_RES_EXIT_TYPE),
        NUMERIC(MESSAGE_ID.M21_NUMERIC_INPUT, PARAMETER_ID.P21_RES_EXIT_TYPE),
        ALPHA(MESSAGE_ID.M27_ALPHA_INPUT, PARAMETER_ID.P27_RES_EXIT_TYPE);

        final MESSAGE_ID message;
        final PARAMETER_ID exit;

        Wait(MESSAGE_ID message, PARAMETER_ID exit) {
            this.message = message;
            this.exit = exit;
        }
    }

    /** The chip card's transaction: started (33.00), prepared (33.02 sent), waiting for the host (33.03 sent). */
    private enum Emv {
        NONE, STARTED, PREPARED, AUTHORIZING
    }

    private static InputStream actions;
    private static final StringBuilder input = new StringBuilder();
    private static final Deque<String> lines = new ArrayDeque<>();
    private static Wait waiting;
    /** The card readers the card read turned on, and the account the PIN entry is for. */
    private static String devices = "";
    private static String account = "";
    private static Map<String, String> card;
    private static Emv emv = Emv.NONE;
    private static final List<int[]> strokes = new ArrayList<>();
    private static final Map<String, String> variables = new HashMap<>();
    private static final Map<String, String> config = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static int pinCount;

    private SimulatedTerminal() {
    }

    static void say(String line) {
        System.err.println("terminal: " + line);
    }

    /** The link settings must name a place; the terminal is there when its user's actions can be read. */
    static ERROR_ID connect(Comm_Settings s) {
        String link;
        if (s.Interface_id == Comm_Settings_Constants.USB_HID_INTERFACE) {
            RBA_API.trace("no terminal on USB HID");
            return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
        } else if (s.Interface_id == Comm_Settings_Constants.TCPIP_INTERFACE) {
            link = blank(s.IP_Address) || blank(s.Port_Num) ? null : s.IP_Address + ":" + s.Port_Num;
        } else {
            link = blank(s.Com_Port) ? null : s.Com_Port;
        }
        if (link == null) {
            return ERROR_ID.RESULT_ERROR_PARAMETER;
        }
        String path = System.getenv(ACTIONS);
        if (path == null) {
            RBA_API.trace("no terminal on " + link + ": " + ACTIONS + " is not set");
            return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
        }
        try {
            if (actions == null) {
                Path p = Paths.get(path);
                if (Files.notExists(p)) {
                    Files.createFile(p);
                }
                actions = new FileInputStream(path);
                if (Files.isRegularFile(p)) {
                    actions.skip(Files.size(p));
                }
            }
        } catch (IOException e) {
            RBA_API.trace("no terminal on " + link + ": " + e);
            return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
        }
        say("connected on " + link + ", user's actions from " + path);
        return ERROR_ID.RESULT_SUCCESS;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** What the terminal was doing ends (reset, offline, reboot, link closed). */
    static void stop() {
        waiting = null;
        emv = Emv.NONE;
    }

    static ERROR_ID process(MESSAGE_ID message) {
        switch (message) {
            case M08_HEALTH_STAT:
                put(PARAMETER_ID.P08_RES_MANUFACTURING_SERIAL_NUMBER, SERIAL);
                put(PARAMETER_ID.P08_RES_OS_VERSION, RBA_API.GetVersion());
                put(PARAMETER_ID.P08_RES_DEVICE_NAME, System.getProperty("rba.terminal.model", "simulated terminal"));
                say("health status: serial " + SERIAL);
                break;
            case M87_E2EE_CARD_READ:
                devices = get(PARAMETER_ID.P87_REQ_ENABLE_DEVICES);
                say("shows \"" + get(PARAMETER_ID.P87_REQ_PROMPT_INDEX) + "\", card readers " + devices + " on");
                return await(Wait.CARD);
            case M31_PIN_ENTRY:
                account = get(PARAMETER_ID.P31_REQ_CUSTOMER_ACC_NUM);
                say("asks for the PIN of account " + account);
                return await(Wait.PIN);
            case M20_SIGNATURE:
                say("shows \"" + get(PARAMETER_ID.P20_REQ_PROMPT_INDEX) + "\", signature pad on");
                strokes.clear();
                return await(Wait.SIGNATURE);
            case M24_FORM_ENTRY:
                say("shows form " + get(PARAMETER_ID.P24_REQ_FORM_NUMBER) + ", elements "
                        + RBA_API.values(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID) + " "
                        + RBA_API.values(PARAMETER_ID.P24_REQ_PROMPT_IDX));
                return await(Wait.FORM);
            case M21_NUMERIC_INPUT:
                say("asks for a number (form " + get(PARAMETER_ID.P21_REQ_FORM_SPECIFIC_INDEX) + ", prompt "
                        + get(PARAMETER_ID.P21_REQ_PROMPT_INDEX) + ")");
                return await(Wait.NUMERIC);
            case M27_ALPHA_INPUT:
                say("asks for text (form " + get(PARAMETER_ID.P27_REQ_FORM_SPECIFICID) + ", prompt "
                        + get(PARAMETER_ID.P27_REQ_PROMPT_INDEX) + ")");
                return await(Wait.ALPHA);
            case M29_GET_VARIABLE:
                String value = variables.get(get(PARAMETER_ID.P29_REQ_VARIABLE_ID));
                put(PARAMETER_ID.P29_RES_STATUS, value == null ? "5" : "2");
                put(PARAMETER_ID.P29_RES_VARIABLE_DATA, value == null ? "" : value);
                break;
            case M60_CONFIGURATION_WRITE:
                config.put(get(PARAMETER_ID.P60_REQ_GROUP_NUM) + "." + get(PARAMETER_ID.P60_REQ_INDEX_NUM),
                        get(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM));
                put(PARAMETER_ID.P60_RES_STATUS, "2");
                say("configuration " + get(PARAMETER_ID.P60_REQ_GROUP_NUM) + "." + get(PARAMETER_ID.P60_REQ_INDEX_NUM)
                        + " = " + get(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM));
                break;
            case M61_CONFIGURATION_READ:
                put(PARAMETER_ID.P61_RES_DATA_CONFIG_PARAMETER, config.getOrDefault(
                        get(PARAMETER_ID.P61_REQ_GROUP_NUM) + "." + get(PARAMETER_ID.P61_REQ_INDEX_NUM), "0"));
                break;
            case FILE_WRITE:
                return store(get(PARAMETER_ID.P62_REQ_FILE_NAME), get(PARAMETER_ID.P62_REQ_OS_FILE_NAME));
            case M13_AMOUNT:
                String cashBack = get(PARAMETER_ID.P13_REQ_CASHBACK);
                say("amount " + get(PARAMETER_ID.P13_REQ_AMOUNT) + (cashBack.isEmpty() ? "" : ", cash back " + cashBack));
                if (emv == Emv.STARTED) {
                    emv = Emv.PREPARED;
                    put(PARAMETER_ID.P33_02_RES_STATUS, "00");
                    put(PARAMETER_ID.P33_02_RES_EMV_TAG, record("4F", card.getOrDefault("4F", "")));
                    RBA_API.raise(MESSAGE_ID.M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE);
                }
                break;
            case M04_SET_PAYMENT_TYPE:
                put(PARAMETER_ID.P04_RES_FORCE_PAYMENT_TYPE, "0");
                put(PARAMETER_ID.P04_RES_PAYMENT_TYPE, get(PARAMETER_ID.P04_REQ_PAYMENT_TYPE));
                put(PARAMETER_ID.P04_RES_AMOUNT, get(PARAMETER_ID.P04_REQ_AMOUNT));
                say("payment type " + get(PARAMETER_ID.P04_REQ_PAYMENT_TYPE));
                if (emv == Emv.PREPARED) {
                    emv = Emv.AUTHORIZING;
                    authorizationRequest();
                }
                break;
            case M33_00_EMV_TRANSACTION_INITIATION:
                if (card == null) {
                    return ERROR_ID.RESULT_ERROR;
                }
                emv = Emv.STARTED;
                say("chip card transaction started");
                break;
            case M33_04_EMV_AUTHORIZATION_RESPONSE:
                byte[] code = RBA_API.tags.get(0x8A);
                boolean approved = emv == Emv.AUTHORIZING && code != null
                        && "00".equals(new String(code, StandardCharsets.ISO_8859_1));
                say(emv == Emv.AUTHORIZING ? "host answer: " + (approved ? "approved" : "declined")
                        : "no chip card transaction waits for the host");
                put(PARAMETER_ID.P33_05_RES_STATUS, approved ? "00" : "01");
                emv = Emv.NONE;
                RBA_API.raise(MESSAGE_ID.M33_05_EMV_AUTHORIZATION_CONFIRMATION);
                break;
            case M15_SOFT_RESET:
            case M00_OFFLINE:
                say(message == MESSAGE_ID.M00_OFFLINE ? "offline" : "soft reset");
                stop();
                break;
            case M97_REBOOT:
                say("reboots");
                card = null;
                RBA_API.dropLink();
                break;
            default:
                say("takes " + message);
        }
        return ERROR_ID.RESULT_SUCCESS;
    }

    private static ERROR_ID await(Wait wait) {
        waiting = wait;
        return ERROR_ID.RESULT_SUCCESS;
    }

    /** 33.03: the card's tags one a record, its track 2 equivalent last as the secure data (no keys: in the clear). */
    private static void authorizationRequest() {
        put(PARAMETER_ID.P33_03_REQ_STATUS, "00");
        RBA_API.values(PARAMETER_ID.P33_03_REQ_EMV_TAG).clear();
        card.forEach((tag, value) -> RBA_API.AddParam(PARAMETER_ID.P33_03_REQ_EMV_TAG, record(tag, value)));
        if (card.containsKey("57")) {
            RBA_API.AddParam(PARAMETER_ID.P33_03_REQ_EMV_TAG, record("FF1F", card.get("57")));
        }
        RBA_API.raise(MESSAGE_ID.M33_03_EMV_AUTHORIZATION_REQUEST);
    }

    private static String record(String tag, String hexValue) {
        return "T" + tag + ":" + String.format("%02X", hexValue.length() / 2) + ":h" + hexValue;
    }

    private static ERROR_ID store(String name, String hostPath) {
        try {
            files.put(name, Files.readAllBytes(Paths.get(hostPath)));
        } catch (IOException e) {
            return ERROR_ID.RESULT_ERROR_FILE_OPERATION;
        }
        put(PARAMETER_ID.P62_RES_STATUS, "0");
        say("stored file " + name + " (" + files.get(name).length + " bytes"
                + ("1".equals(get(PARAMETER_ID.P62_REQ_UNPACK_FLAG)) ? ", to unpack)" : ")"));
        return ERROR_ID.RESULT_SUCCESS;
    }

    /** On the SDK's thread, between callbacks: takes the user's next action when the terminal waits for one. */
    static void poll() throws IOException {
        synchronized (RBA_API.class) {
            if (actions == null) {
                return;
            }
            byte[] buffer = new byte[4096];
            while (actions.available() > 0) {
                input.append(new String(buffer, 0, actions.read(buffer), StandardCharsets.ISO_8859_1));
            }
            for (int nl; (nl = input.indexOf("\n")) >= 0; input.delete(0, nl + 1)) {
                if (!input.substring(0, nl).trim().isEmpty()) {
                    lines.add(input.substring(0, nl).trim());
                }
            }
            String line = lines.peek();
            if (line != null && (waiting != null || card != null && line.equals("remove"))) {
                act(lines.poll());
            }
        }
    }

    private static void act(String line) {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        if (words[0].equals("remove") && card != null) {
            say("card removed");
            card = null;
            emv = Emv.NONE;
            put(PARAMETER_ID.P09_RES_CARD_STATUS, "R");
            RBA_API.raise(MESSAGE_ID.M09_SET_ALLOWED_PAYMENT);
        } else if (words[0].equals("cancel")) {
            answer("2");
        } else if (waiting == Wait.CARD && words[0].equals("swipe") && devices.contains("M")) {
            swipe(arg);
        } else if (waiting == Wait.CARD && words[0].equals("insert") && devices.contains("S")) {
            insert(arg);
        } else if (waiting == Wait.PIN && words[0].equals("pin") && arg.matches("\\d{4,12}")) {
            put(PARAMETER_ID.P31_RES_PIN_DATA, pinBlock(arg, account)
                    + String.format("FFFF%s%06X", SERIAL, ++pinCount));
            answer("0");
        } else if (waiting == Wait.SIGNATURE && words[0].equals("sign") && arg.matches("\\d+ \\d+( \\d+ \\d+)*")) {
            strokes.add(java.util.Arrays.stream(arg.split(" ")).mapToInt(Integer::parseInt).toArray());
        } else if (waiting == Wait.SIGNATURE && words[0].equals("ok")) {
            signature();
            answer("0");
        } else if (waiting == Wait.FORM && words[0].equals("key") && !arg.isEmpty()) {
            put(PARAMETER_ID.P24_RES_KEYID, arg);
            answer("0");
        } else if ((waiting == Wait.NUMERIC || waiting == Wait.ALPHA) && words[0].equals("keys")) {
            put(waiting == Wait.ALPHA ? PARAMETER_ID.P27_RES_DATA_INPUT : PARAMETER_ID.P21_RES_DATA_INPUT, arg);
            answer("0");
        } else {
            say("not taken now: " + line);
        }
    }

    /** The entry ends as code says, and the terminal sends its message. */
    private static void answer(String code) {
        if (waiting != null) {
            put(waiting.exit, code);
            say(waiting.message + " ends, " + code);
            RBA_API.raise(waiting.message);
            waiting = null;
        }
    }

    /**
     * The card data a swipe gives: first 6 and last 4 account digits, service code, expiry YYMM, account length (4
     * digits), name length (2 digits), name, then the tracks, which are to be encrypted, in hex (no keys: in the clear).
     */
    private static void swipe(String tracks) {
        Matcher t1 = TRACK1.matcher(tracks);
        Matcher t2 = TRACK2.matcher(tracks);
        boolean has1 = t1.find();
        boolean has2 = t2.find();
        if (!has1 && !has2) {
            answer("1");
            return;
        }
        Matcher t = has2 ? t2 : t1;
        String pan = t.group(1);
        String name = has1 ? t1.group(2).trim() : "";
        variables.put("394", t.group(has2 ? 3 : 4));
        put(PARAMETER_ID.P87_RES_CARD_SOURCE, "M");
        put(PARAMETER_ID.P87_RES_CARD_DATA, pan.substring(0, 6) + pan.substring(pan.length() - 4)
                + t.group(has2 ? 3 : 4) + t.group(has2 ? 2 : 3) + String.format("%04d%02d", pan.length(), name.length())
                + name + Util.byteArrayToHexString(tracks.getBytes(StandardCharsets.ISO_8859_1)));
        answer("0");
    }

    /** The card's data objects, read with the EMV parser library's BER-TLV reading. */
    private static void insert(String tlv) {
        Map<String, String> tags = new LinkedHashMap<>();
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(Util.fromHexString(tlv));
            while (in.available() > 0) {
                BERTLV object = TLVUtil.getNextTLV(in);
                tags.put(Util.byteArrayToHexString(object.getTag().getTagBytes()),
                        Util.byteArrayToHexString(object.getValueBytes()));
            }
        } catch (RuntimeException e) {
            answer("1");
            return;
        }
        say("chip card inserted");
        card = tags;
        variables.remove("394");
        put(PARAMETER_ID.P87_RES_CARD_SOURCE, "S");
        put(PARAMETER_ID.P87_RES_CARD_DATA, "");
        answer("0");
    }

    /** ISO 9564 format 0: the PIN field XOR the account's 12 digits left of the check digit (no keys: in the clear). */
    private static String pinBlock(String pin, String account) {
        String digits = "0000000000000" + account.replaceAll("\\D", "");
        String pan = digits.substring(digits.length() - 13, digits.length() - 1);
        String field = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
        return String.format("%016X", Long.parseUnsignedLong(field, 16) ^ Long.parseLong(pan, 16));
    }

    /**
     * The strokes as the pad codes them, in variables 700.. (blocks of 1000 characters) and their count in 712: a
     * stroke is a start character 0x60-0x6F (bits 9-10 of X and Y), then for each point three characters 0x20-0x5F
     * holding a 9-bit signed step in X and Y from the point before, then 0x70.
     */
    private static void signature() {
        StringBuilder s = new StringBuilder();
        for (int[] stroke : strokes) {
            int x = Math.min(3, (stroke[0] + 256) >> 9) << 9;
            int y = Math.min(3, (stroke[1] + 256) >> 9) << 9;
            s.append((char) (0x60 | x >> 7 | y >> 9));
            for (int i = 0; i + 1 < stroke.length; i += 2) {
                do { // a step longer than 255 goes in parts
                    int dx = Math.max(-256, Math.min(255, stroke[i] - x)) & 0x1FF;
                    int dy = Math.max(-256, Math.min(255, stroke[i + 1] - y)) & 0x1FF;
                    x += (short) (dx > 0xFF ? dx | 0xFF00 : dx);
                    y += (short) (dy > 0xFF ? dy | 0xFF00 : dy);
                    s.append((char) (0x20 + (dx >> 3))).append((char) (0x20 + (dy >> 3)))
                            .append((char) (0x20 + ((dx & 7) << 3 | dy & 7)));
                } while (x != stroke[i] || y != stroke[i + 1]);
            }
            s.append((char) 0x70);
        }
        variables.keySet().removeIf(v -> v.startsWith("70"));
        int blocks = (s.length() + 999) / 1000;
        for (int i = 0; i < blocks; i++) {
            variables.put("70" + i, s.substring(i * 1000, Math.min(s.length(), i * 1000 + 1000)));
        }
        variables.put("712", String.valueOf(blocks));
        say("signature: " + strokes.size() + " strokes");
    }

    private static void put(PARAMETER_ID id, String value) {
        RBA_API.SetParam(id, value);
    }

    private static String get(PARAMETER_ID id) {
        return RBA_API.GetParam(id);
    }
}
