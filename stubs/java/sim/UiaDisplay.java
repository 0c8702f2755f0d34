// Part of the terminal stand-in (sim.UiaTerminal): the text display. It shows the text it gets.
//   30 clear the text area, 31 clear the screen
//   32 display text            the text (terminal code page, read as Latin-1) at the cursor
//   34 display text at         flag, row, column, 0, then the text; status F4 when row or column is off the screen
// Variables LD0..LD4 VERSIZE (rows) and HORSIZE (columns) hold the model's screen size.
package sim;

class UiaDisplay implements UiaTerminal.Commands {

    private final UiaTerminal t;

    UiaDisplay(UiaTerminal terminal) {
        t = terminal;
        for (int window = 0; window <= 4; window++) {
            t.vars.put("LD" + window + "VERSIZE", String.valueOf(t.rows));
            t.vars.put("LD" + window + "HORSIZE", String.valueOf(t.columns));
        }
    }

    @Override
    public byte[] answer(int cmd, byte[] data) {
        switch (cmd) {
            case 0x30:
            case 0x31:
                t.log.println("   display cleared");
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
            case 0x32:
                t.log.println("   display: " + UiaTerminal.text(data, 0));
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
            case 0x34:
                if (data.length < 4 || (data[1] & 0xFF) >= t.rows || (data[2] & 0xFF) >= t.columns) {
                    return t.error(cmd, UiaTerminal.BAD_PARAM, "text position off the screen");
                }
                t.log.println("   display at row " + data[1] + ", column " + data[2] + ": "
                        + UiaTerminal.text(data, 4));
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
            default:
                return null;
        }
    }
}
