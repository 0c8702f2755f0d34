// Part of the terminal stand-in (sim.UiaTerminal): what an i6k model (--model i6780) answers on open and for its card
// reader where it differs from the telium and tetra models. For the other models this group answers nothing.
//   71 ping                    the request's byte in place of the status (62: the terminal is there)
//   08 terminal IDs            APP, APP VERS (3.10) and BUILD lines
//   0C product IDs             PRODUCT=<the model's number> first (the services read it at a fixed place), then
//                              MSR_ENCR=0 and DH_ENABLED=0 (no key exchange)
//   2F security flags          MAC off, code signing off
//   84 set date and time       local FF GMT; status F4 when it does not parse
//   41 enable readers          TRACKS 01: the card reader (UiaCardReader) turns on its magnetic stripe reader
//   42 poll card data          the card reader's answer, as this family sends a swipe: reader source 00, 'a' '%'
//                              track 1, 'b' track 2, then 'o' (the end)
package sim;

import java.nio.charset.StandardCharsets;

class UiaI6kSession implements UiaTerminal.Commands {

    private final UiaTerminal t;

    UiaI6kSession(UiaTerminal terminal) {
        t = terminal;
    }

    /** The i6k models are named i6NNN. */
    static boolean i6k(UiaTerminal t) {
        return t.model.startsWith("i6");
    }

    @Override
    public byte[] answer(int cmd, byte[] data) {
        if (!i6k(t)) {
            return null;
        }
        switch (cmd) {
            case 0x71:
                return UiaTerminal.reply(cmd, data.length > 0 ? data[0] : UiaTerminal.OK, new byte[0]);
            case 0x08:
                return UiaTerminal.reply(cmd, UiaTerminal.OK, "APP=UIA\nAPP VERS=3.10\nBUILD=12\n");
            case 0x0C:
                return UiaTerminal.reply(cmd, UiaTerminal.OK,
                        "PRODUCT=" + t.model.substring(1) + "\nMSR_ENCR=0\nDH_ENABLED=0\n");
            case 0x2F:
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[] {0, 0});
            case 0x84:
                return UiaSession.setClock(t, cmd, UiaTerminal.text(data, 0).split("\u00FF"), 2);
            case 0x41:
                return t.group(UiaCardReader.class).answer(cmd, new byte[] {0, 0, 1});
            case 0x42:
                byte[] reply = t.group(UiaCardReader.class).answer(cmd, data);
                if (reply[3] != UiaTerminal.OK) {
                    return reply;
                }
                String card = new String(reply, 5, reply.length - 6, StandardCharsets.ISO_8859_1).replace("?b;", "b")
                        .replaceFirst("s\u0006$", ""); // no track 3 in this family's swipe
                return UiaTerminal.reply(cmd, UiaTerminal.OK, "\0" + card.replaceAll("\\?$", "o"));
            default:
                return null;
        }
    }
}
