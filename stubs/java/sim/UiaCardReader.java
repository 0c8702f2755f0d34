// Part of the terminal stand-in (sim.UiaTerminal): the card reader (reader bits: 1 magnetic stripe, 4 chip).
//   41 enable readers          data 00 00 MASK; answers the mask of the readers it turned on
//   0A disable readers         data 00 00 MASK
//   42 poll card data          status F0 while no card is waiting; else status 0 and the card data: the reader source
//                              (00 stripe, 02 chip card inserted, 03 manual entry), then 'a' '%' track 1 '?',
//                              'b' ';' track 2 '?' and track 3; a track read badly, or absent, is sent as F1 (track 1),
//                              F2 (track 2) or 's' (track 3) and an error code (6: the track holds no data)
// Other groups hand in card data (a chip card, a manual entry) through add(...).
// Actions (the reader must be on):
//   swipe TRACK1 TRACK2        a card swipe; sentinels are optional; track 2 is the last word
//   badread                    a swipe the reader could not read (both tracks: error 1, no start sentinel)
package sim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

class UiaCardReader implements UiaTerminal.Commands {

    static final int MAG_STRIPE = 1, CHIP = 4;
    private final UiaTerminal t;
    private int enabled;
    private final Deque<byte[]> cards = new ArrayDeque<>();

    UiaCardReader(UiaTerminal terminal) {
        t = terminal;
    }

    @Override
    public byte[] answer(int cmd, byte[] data) {
        switch (cmd) {
            case 0x41:
                if (data.length < 3) {
                    return t.error(cmd, UiaTerminal.BAD_PARAM, "reader mask missing");
                }
                enabled |= data[2] & (MAG_STRIPE | CHIP);
                t.log.println("   card reader on (readers " + enabled + ")");
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[] {(byte) enabled});
            case 0x0A:
                enabled &= data.length < 3 ? 0 : ~data[2];
                cards.clear();
                t.log.println("   card reader " + (enabled == 0 ? "off" : "on (readers " + enabled + ")"));
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
            case 0x42:
                if (cards.isEmpty()) {
                    return UiaTerminal.reply(cmd, UiaTerminal.NO_DATA, new byte[0]);
                }
                t.log.println("   card data sent");
                return UiaTerminal.reply(cmd, UiaTerminal.OK, cards.poll());
            default:
                return null;
        }
    }

    @Override
    public boolean act(String verb, String args) {
        ByteArrayOutputStream card = new ByteArrayOutputStream();
        card.write(0); // reader source: the stripe
        if (verb.equals("swipe")) {
            int last = args.lastIndexOf(' ');
            if (last < 0) {
                t.log.println("swipe needs track 1 and track 2");
                return true;
            }
            track(card, 'a', '%', args.substring(0, last).trim());
            track(card, 'b', ';', args.substring(last + 1));
            card.write(new byte[] {'s', 6}, 0, 2); // track 3: no data
        } else if (verb.equals("badread")) {
            card.write(new byte[] {(byte) 0xF1, 1, (byte) 0xF2, 1}, 0, 4);
        } else {
            return false;
        }
        add(verb, MAG_STRIPE, card.toByteArray());
        return true;
    }

    /** Queues card data for the next poll when the reader (bit) is on; false when it is off. */
    boolean add(String what, int reader, byte[] card) {
        if ((enabled & reader) == 0) {
            t.log.println("card reader is off: " + what + " ignored");
            return false;
        }
        cards.add(card);
        t.log.println(what + " waits for the next poll");
        return true;
    }

    static void track(ByteArrayOutputStream card, char marker, char start, String track) {
        track = track.replaceAll("^[%;]|\\?$", "");
        card.write(marker);
        card.write(start);
        card.writeBytes(track.getBytes(StandardCharsets.ISO_8859_1));
        card.write('?');
    }

    @Override
    public String help() {
        return "swipe TRACK1 TRACK2   e.g. swipe B4111111111111111^DOE/JOHN^2512101 4111111111111111=2512101\n"
                + "badread               a swipe the reader could not read\n";
    }
}
