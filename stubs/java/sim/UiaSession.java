// Part of the terminal stand-in (sim.UiaTerminal): the session commands the services send on open and for settings.
//   71 ping (turnaround)       status 0, the request's data echoed
//   0D terminal information    APP, DEVICE (the model's code), APP_VERS, BUILD, MOCKUP_MODE, MAX_INPUT_MSG lines;
//                              with data, only the keys it names (comma-separated)
//   84 set date and time       local FF GMT FF offset; status F4 when it does not parse
//   A1 set variables           NAME=value lines into the variables table
//   A2 get variable            NAME=value from the table, or status F6 when the table has no such name; KEYSTATUS
//                              (the key slots loaded) is empty: the stand-in has no key slot to report
//   81 last error              code (2 bytes, low first) and text of the last error status the terminal answered
package sim;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;

class UiaSession implements UiaTerminal.Commands {

    private final UiaTerminal t;

    UiaSession(UiaTerminal terminal) {
        t = terminal;
        t.vars.put("KEYSTATUS", "");
    }

    @Override
    public byte[] answer(int cmd, byte[] data) {
        String text = UiaTerminal.text(data, 0);
        switch (cmd) {
            case 0x71:
                return UiaTerminal.reply(cmd, UiaTerminal.OK, data);
            case 0x0D:
                return UiaTerminal.reply(cmd, UiaTerminal.OK, info(text));
            case 0x84:
                return setClock(t, cmd, text.split("\u00FF"), 3);
            case 0xA1:
                for (String line : text.split("\n")) {
                    int eq = line.indexOf('=');
                    if (eq < 1) {
                        return t.error(cmd, UiaTerminal.BAD_PARAM, "bad variable: " + line);
                    }
                    t.vars.put(line.substring(0, eq), line.substring(eq + 1));
                    t.log.println("   set " + line);
                }
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
            case 0xA2:
                String name = text.trim();
                if (!t.vars.containsKey(name)) {
                    t.log.println("   no variable " + name);
                    return t.error(cmd, UiaTerminal.NOT_FOUND, "variable not found: " + name);
                }
                t.log.println("   " + name + "=" + t.vars.get(name));
                return UiaTerminal.reply(cmd, UiaTerminal.OK, name + "=" + t.vars.get(name));
            case 0x81:
                byte[] err = t.errorText.getBytes(StandardCharsets.ISO_8859_1);
                byte[] out = new byte[err.length + 2];
                out[0] = (byte) t.errorCode;
                out[1] = (byte) (t.errorCode >> 8);
                System.arraycopy(err, 0, out, 2, err.length);
                return UiaTerminal.reply(cmd, UiaTerminal.OK, out);
            default:
                return null;
        }
    }

    private String info(String keys) {
        String[][] all = {
            {"APP", "UIA"}, {"DEVICE", String.valueOf(t.device)}, {"APP_VERS", "2.8.2.0"}, {"BUILD", "12"},
            {"MOCKUP_MODE", "0"}, {"MAX_INPUT_MSG", "1024"},
        };
        StringBuilder info = new StringBuilder();
        for (String[] kv : all) {
            if (keys.isEmpty() || ("," + keys + ",").contains("," + kv[0] + ",")) {
                info.append(kv[0]).append('=').append(kv[1]).append('\n');
            }
        }
        return info.toString();
    }

    /** 84: local and GMT date and time, then (when fields is 3) the offset in seconds; status F4 otherwise. */
    static byte[] setClock(UiaTerminal t, int cmd, String[] parts, int fields) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        try {
            if (parts.length != fields) {
                throw new ParseException(fields + " fields expected", 0);
            }
            format.parse(parts[0]);
            format.parse(parts[1]);
            if (fields == 3) {
                Long.parseLong(parts[2]);
            }
        } catch (ParseException | NumberFormatException e) {
            return t.error(cmd, UiaTerminal.BAD_PARAM, "bad date and time");
        }
        t.log.println("   clock set to " + parts[0] + " (GMT " + parts[1] + (fields == 3 ? ", offset " + parts[2] + " s"
                : "") + ")");
        return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
    }
}
