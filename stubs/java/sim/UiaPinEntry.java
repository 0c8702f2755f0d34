// Part of the terminal stand-in (sim.UiaTerminal): PIN entry. The terminal holds a PIN key in slots 0..9 for
// Master/Session (PINENCRYPTION=0) and DUKPT (1); it has no RSA key. Keys are not simulated: the PIN block goes out
// in the clear, ISO 9564 format 0 (PIN field 0 L PIN F.., XOR 0000 and the 12 account digits before the check
// digit), the plainest form a terminal makes it in.
//   A3 key status              slot, encryption: status 0 when the slot holds such a key, else F7
//   92 display form            a PIN entry form (its name begins with PIN) starts a PIN entry with the variables
//                              beginEFTTransaction set by A1: PINENCRYPTION, KEYINDEX, CARDNUMBER and PROMPTINDEX
//                              (its text from the prompt file securprompt.xml); other forms are UiaForms'.
//   16 poll the PIN entry      1C and the form name; while the customer types: status F0. Then: status 0 and the
//                              PIN block as 16 hex characters (DUKPT: then the 20 hex characters of the KSN, whose
//                              counter counts the PINs); Cancel: status 0 and ';'; timed out: status F2. A poll
//                              for another form: status FE
// Actions (while a PIN entry runs):
//   pin DIGITS                 the customer types the PIN and Enter (refused outside PINMINKEY..PINMAXKEY, 4..12)
//   cancel                     the customer presses Cancel
//   timeout                    the entry times out
package sim;

class UiaPinEntry implements UiaTerminal.Commands {

    private final UiaTerminal t;
    /** The PIN entry's form, null while none runs. */
    private String form;
    private String account, ksn;
    /** The reply to the next poll once the customer has acted: status, data. */
    private Object[] outcome;
    private int counter;

    UiaPinEntry(UiaTerminal terminal) {
        t = terminal;
    }

    @Override
    public byte[] answer(int cmd, byte[] data) {
        String text = UiaTerminal.text(data, 0);
        switch (cmd) {
            case 0xA3:
                boolean key = data.length == 2 && data[0] >= 0 && data[0] <= 9 && (data[1] == 0 || data[1] == 1);
                t.log.println("   key slot " + (data.length > 0 ? data[0] : "?") + (key ? ": key present" : ": no key"));
                return key ? UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0])
                        : t.error(cmd, 0xF7, "no key in that slot");
            case 0x92:
                if (!text.toUpperCase().startsWith("PIN")) {
                    form = null; // another form replaces the PIN entry
                    return null;
                }
                String system = t.vars.getOrDefault("PINENCRYPTION", "1");
                form = text;
                account = t.vars.getOrDefault("CARDNUMBER", "");
                int slot = Integer.parseInt(t.vars.getOrDefault("KEYINDEX", "0"));
                ksn = system.equals("1") ? String.format("FFFF987654321%dE%05X", slot, ++counter) : "";
                outcome = null;
                t.log.println("   PIN entry (" + (system.equals("1") ? "DUKPT" : "Master/Session") + ", key " + slot
                        + ") for account " + account + " on form " + form + ": "
                        + t.group(UiaFileDownload.class).prompt(t.vars.getOrDefault("PROMPTINDEX", "1")));
                t.log.println("   type: pin DIGITS, cancel or timeout");
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
            case 0x16:
                if (form == null) {
                    return null;
                }
                if (!text.equals("\u001c" + form)) {
                    return t.error(cmd, 0xFE, "poll for a form not shown");
                }
                if (outcome == null) {
                    return UiaTerminal.reply(cmd, UiaTerminal.NO_DATA, new byte[0]);
                }
                form = null;
                return UiaTerminal.reply(cmd, (Integer) outcome[0], (String) outcome[1]);
            default:
                return null;
        }
    }

    @Override
    public boolean act(String verb, String args) {
        if (!verb.equals("pin") && !verb.equals("cancel") && !verb.equals("timeout")) {
            return false;
        }
        if (form == null) {
            t.log.println("no PIN entry runs: " + verb + " ignored");
            return true;
        }
        if (verb.equals("cancel")) {
            outcome = new Object[] {UiaTerminal.OK, ";"};
        } else if (verb.equals("timeout")) {
            outcome = new Object[] {0xF2, ""};
        } else {
            int min = Integer.parseInt(t.vars.getOrDefault("PINMINKEY", "4"));
            int max = Integer.parseInt(t.vars.getOrDefault("PINMAXKEY", "12"));
            if (!args.matches("[0-9]{" + min + "," + max + "}")) {
                t.log.println("a PIN is " + min + " to " + max + " digits: not taken, type it again");
                return true;
            }
            outcome = new Object[] {UiaTerminal.OK, pinBlock(args, digits(account)) + ksn};
        }
        t.log.println(verb + (verb.equals("pin") ? " entered" : "") + ": answered at the next poll");
        return true;
    }

    /** ISO 9564 format 0: the PIN field XOR 0000 and the 12 account digits, as 16 hex characters. */
    static String pinBlock(String pin, String digits) {
        String pan = String.format("%12s", digits).replace(' ', '0');
        String pinField = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF";
        long block = Long.parseUnsignedLong(pinField.substring(0, 16), 16) ^ Long.parseUnsignedLong("0000" + pan, 16);
        return String.format("%016X", block);
    }

    /** The 12 digits of the account before its check digit (those there are of a shorter one). */
    static String digits(String account) {
        return account.isEmpty() ? "" : account.substring(Math.max(0, account.length() - 13), account.length() - 1);
    }

    @Override
    public String help() {
        return "pin DIGITS            the customer types the PIN at a PIN entry, e.g. pin 1234\n"
                + "cancel                the customer cancels the PIN entry\n"
                + "timeout               the PIN entry times out\n";
    }
}
