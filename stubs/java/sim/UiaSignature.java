// Part of the terminal stand-in (sim.UiaTerminal): the pen on the touch screen. The form shown, its buttons and their
// polls are UiaForms' (button 58, Enter, ends a signature capture; 59 is Cancel); this group watches which form is
// shown and keeps what is signed on it.
//   92 display form            (watched) the signature on the form starts empty
//   02 signature data          status 0 and the points signed on the form, or status F0 when there are none.
//                              Points go out in four-byte raw form (FF FF FF FF, the pen coming down, then per
//                              point x low, C0 + x high, y low, y high) or, after "sigformat ascii", in three-byte
//                              ASCII form (a stroke starts with 4 bytes 60+.. absolute, then 3 bytes per relative
//                              step; 'p' between strokes)
// Actions (while a form is shown):
//   sign X,Y X,Y ... [/ X,Y ...]   pen strokes on the form, "/" lifts the pen
//   sigformat raw|ascii        the form in which the points go out (raw at start)
package sim;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

class UiaSignature implements UiaTerminal.Commands {

    private final UiaTerminal t;
    /** The form shown, null while none. */
    private String form;
    private final List<List<Point>> strokes = new ArrayList<>();
    private boolean ascii;

    UiaSignature(UiaTerminal terminal) {
        t = terminal;
    }

    @Override
    public byte[] answer(int cmd, byte[] data) {
        String text = UiaTerminal.text(data, 0);
        switch (cmd) {
            case 0x92:
                form = text;
                strokes.clear();
                return null; // shown by UiaForms
            case 0x02:
                if (strokes.isEmpty()) {
                    t.log.println("   no signature on the form");
                    return UiaTerminal.reply(cmd, UiaTerminal.NO_DATA, new byte[0]);
                }
                byte[] points = ascii ? ascii() : raw();
                t.log.println("   signature sent: " + text() + " (" + points.length + " bytes)");
                return UiaTerminal.reply(cmd, UiaTerminal.OK, points);
            default:
                return null;
        }
    }

    @Override
    public boolean act(String verb, String args) {
        if (verb.equals("sigformat")) {
            ascii = args.trim().equals("ascii");
            t.log.println("signature points go out in " + (ascii ? "three-byte ASCII" : "four-byte raw") + " form");
            return true;
        }
        if (!verb.equals("sign")) {
            return false;
        }
        if (form == null) {
            t.log.println("no form is shown: sign ignored");
            return true;
        }
        for (String stroke : args.split("/")) {
            List<Point> points = new ArrayList<>();
            for (String xy : stroke.trim().split("\\s+")) {
                if (!xy.matches("[0-9]+,[0-9]+")) {
                    t.log.println("a point is X,Y: " + xy + " not taken");
                    return true;
                }
                String[] p = xy.split(",");
                points.add(new Point(Integer.parseInt(p[0]), Integer.parseInt(p[1])));
            }
            strokes.add(points);
        }
        t.log.println("signed on " + form + ": " + text() + "; button 58 ends the capture");
        return true;
    }

    /** The strokes as typed, e.g. "10,20 30,40 / 50,60". */
    private String text() {
        StringBuilder text = new StringBuilder();
        for (List<Point> stroke : strokes) {
            text.append(text.length() > 0 ? " /" : "");
            stroke.forEach(p -> text.append(' ').append(p.x).append(',').append(p.y));
        }
        return text.toString().trim();
    }

    private byte[] raw() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (List<Point> stroke : strokes) {
            out.writeBytes(new byte[] {-1, -1, -1, -1});
            for (Point p : stroke) {
                out.writeBytes(new byte[] {(byte) p.x, (byte) (0xC0 | p.x >> 8), (byte) p.y, (byte) (p.y >> 8)});
            }
        }
        return out.toByteArray();
    }

    private byte[] ascii() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (List<Point> stroke : strokes) {
            if (out.size() > 0) {
                out.write('p');
            }
            Point last = null;
            for (Point p : stroke) {
                int dx = last == null ? 999 : p.x - last.x, dy = last == null ? 999 : p.y - last.y;
                if (dx < -256 || dx > 255 || dy < -256 || dy > 255) {
                    out.write('`' + ((p.x >> 9 & 3) << 2 | p.y >> 9 & 3));
                    out.writeBytes(new byte[] {(byte) (' ' + (p.x >> 3 & 0x3F)), (byte) (' ' + (p.y >> 3 & 0x3F)),
                        (byte) (' ' + ((p.x & 7) << 3 | p.y & 7))});
                } else {
                    out.writeBytes(new byte[] {(byte) (' ' + (dx >> 3 & 0x3F)), (byte) (' ' + (dy >> 3 & 0x3F)),
                        (byte) (' ' + ((dx & 7) << 3 | dy & 7))});
                }
                last = p;
            }
        }
        return out.toByteArray();
    }

    @Override
    public String help() {
        return "sign X,Y X,Y ... [/ X,Y ...]   pen strokes on the form shown, / lifts the pen\n"
                + "sigformat raw|ascii   four-byte raw (at start) or three-byte ASCII signature points\n";
    }
}
