// Part of the terminal stand-in (sim.UiaTerminal): the EMV transaction of a chip card. The host's EMV messages come
// in command 67 as text "SS." + a 3-character header + fields (SS the subcommand); the terminal answers each with a
// message of its own, header "000" (the last packet).
//   67 SS=20 poll              the next message of the transaction, else the status message (01)
//   67 SS=00 start             starts the transaction on the inserted card; the next polls give the status, then the
//                              authorization request (03)
//   67 SS=04 authorization     the host's answer to the request; the next poll gives the confirmation (05)
//   67 SS=01 status            the status message
//   67 other                   the amount (30) and other messages are acknowledged with their subcommand
// The status message has 30 characters, '0' for off: 1-2 the transaction code, 3 the card (I inserted, R removed),
// 4 the transaction running, 5 the transaction complete, 15 request sent, 16 answer received, 17 confirmation sent,
// 22 the card removed before the end. The request and the confirmation go out without tag fields.
// Actions:
//   insert                     a chip card is inserted: the card reader's next poll answers reader source 02
//   remove                     the chip card is taken out
package sim;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

class UiaEmv implements UiaTerminal.Commands {

    private final UiaTerminal t;
    private final char[] status = new char[30];
    private final Deque<String> messages = new ArrayDeque<>();

    UiaEmv(UiaTerminal terminal) {
        t = terminal;
        Arrays.fill(status, '0');
        status[3] = 'R';
    }

    @Override
    public byte[] answer(int cmd, byte[] data) {
        if (cmd != 0x67) {
            return null;
        }
        String text = UiaTerminal.text(data, 0);
        if (text.length() < 6 || text.charAt(2) != '.') {
            return t.error(cmd, UiaTerminal.BAD_PARAM, "not an EMV message");
        }
        String sub = text.substring(0, 2), fields = text.substring(6);
        String reply = sub + ".000";
        if (sub.equals("20")) {
            reply = messages.isEmpty() ? "01.000" + new String(status) : messages.poll();
        } else if (sub.equals("01")) {
            reply = "01.000" + new String(status);
        } else if (sub.equals("00") && status[3] == 'I') {
            t.log.println("   EMV transaction started: " + UiaTerminal.describe(fields.getBytes()));
            status[4] = '1';
            status[15] = '1';
            messages.add("01.000" + new String(status));
            messages.add("03.000");
        } else if (sub.equals("04") && status[15] == '1') {
            t.log.println("   authorization answer: " + UiaTerminal.describe(fields.getBytes()));
            status[16] = '1';
            status[17] = '1';
            status[5] = '1';
            messages.add("05.000");
        } else {
            t.log.println("   EMV message " + sub + UiaTerminal.describe(fields.getBytes()));
        }
        return UiaTerminal.reply(cmd, UiaTerminal.OK, reply);
    }

    @Override
    public boolean act(String verb, String args) {
        if (verb.equals("insert")) {
            if (t.group(UiaCardReader.class).add("chip card", UiaCardReader.CHIP, new byte[] {2})) {
                Arrays.fill(status, '0');
                status[3] = 'I';
                messages.clear();
            }
        } else if (verb.equals("remove")) {
            if (status[4] == '1' && status[5] == '0') {
                status[22] = '1';
            }
            status[3] = 'R';
            status[4] = '0';
            messages.clear();
            t.log.println("chip card removed");
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String help() {
        return "insert                a chip card is inserted\n" + "remove                the chip card is taken out\n";
    }
}
