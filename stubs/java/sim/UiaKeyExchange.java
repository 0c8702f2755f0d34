// Part of the terminal stand-in (sim.UiaTerminal): the Diffie-Hellman key exchange, done for real on the
// terminal's side, and the encryption of the data once the key is agreed. It is the first group: while the key is
// in use it decrypts the data of the commands the services encrypt, hands them to the groups after it, and encrypts
// the data of the replies the services decrypt.
//   A7 0F                      key exchange support: status 0, data 01 while a key is in use, else 00
//   A7 01/02/03 VALUE          the host's generator G, prime P and public value U, as hex text
//   A7 05 01 / 05 00           use the key / stop: on 01 the terminal draws its secret b, computes its public value
//                              V = G^b mod P and the shared secret U^b mod P; AES-128/CBC/PKCS5 with the secret's
//                              bytes 0..15 as key and 16..31 as IV
//   A7 04                      data 04 and V as hex text (as many digits as P)
//   A7 07 DATA                 test: the data decrypted (printed) and sent back encrypted
package sim;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class UiaKeyExchange implements UiaTerminal.Commands {

    /** Commands whose data the services send encrypted, and those whose reply data they decrypt. */
    private static final Set<Integer> ENCRYPTED_IN = Set.of(0x0D, 0x16, 0x32, 0x34, 0x67, 0x84, 0x91, 0x92, 0x93,
            0x94, 0x95, 0xA1, 0xA2, 0xA9);
    private static final Set<Integer> ENCRYPTED_OUT = Set.of(0x02, 0x0D, 0x16, 0x42, 0x67, 0x81, 0x94, 0x95, 0xA2);

    private final UiaTerminal t;
    private final Map<Integer, BigInteger> values = new HashMap<>();
    private BigInteger publicValue;
    private int length;
    private String lastShown;
    private SecretKeySpec key;
    private IvParameterSpec iv;

    UiaKeyExchange(UiaTerminal terminal) {
        t = terminal;
    }

    @Override
    public byte[] answer(int cmd, byte[] data) {
        try {
            if (cmd == 0xA7) {
                return exchange(cmd, data);
            }
            if (key == null) {
                return null;
            }
            if (ENCRYPTED_IN.contains(cmd) && data.length > 0) {
                data = cipher(Cipher.DECRYPT_MODE, data);
                String shown = "   decrypted:" + UiaTerminal.describe(data);
                if (!shown.equals(lastShown)) { // polls: printed once
                    t.log.println(shown);
                }
                lastShown = shown;
            }
            byte[] reply = null;
            for (int i = t.groups.indexOf(this) + 1; reply == null && i < t.groups.size(); i++) {
                reply = t.groups.get(i).answer(cmd, data);
            }
            if (reply == null) {
                t.log.println("   unknown command");
                return UiaTerminal.reply(cmd, UiaTerminal.UNKNOWN_CMD, new byte[0]);
            }
            int head = reply[1] == 0 ? 6 : 4;
            byte[] out = Arrays.copyOfRange(reply, head, reply.length - 1);
            if (!ENCRYPTED_OUT.contains(cmd) || out.length == 0) {
                return reply;
            }
            return UiaTerminal.reply(cmd, reply[head - 1] & 0xFF, cipher(Cipher.ENCRYPT_MODE, out));
        } catch (Exception e) {
            t.log.println("   key exchange error: " + e);
            return t.error(cmd, 0xF7, "encryption: " + e.getMessage());
        }
    }

    private byte[] exchange(int cmd, byte[] data) throws Exception {
        int id = data.length > 0 ? data[0] : -1;
        byte[] value = Arrays.copyOfRange(data, Math.min(1, data.length), data.length);
        switch (id) {
            case 0x0F:
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[] {(byte) (key == null ? 0 : 1)});
            case 1:
            case 2:
            case 3:
                values.put(id, new BigInteger(new String(value, StandardCharsets.ISO_8859_1), 16));
                length = id == 2 ? value.length / 2 : length;
                t.log.println("   key exchange: " + "GPU".charAt(id - 1) + " received (" + value.length / 2 + " bytes)");
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[] {(byte) id});
            case 5:
                key = null;
                if (value.length == 1 && value[0] == 1) {
                    agree();
                }
                t.log.println("   key exchange: " + (key == null ? "data in the clear" : "data encrypted"));
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[] {(byte) id});
            case 4:
                if (publicValue == null) {
                    return t.error(cmd, UiaTerminal.BAD_PARAM, "no public value yet");
                }
                // V as hex text, as many digits as P was sent with
                String hex = String.format("%0" + 2 * length + "X", publicValue);
                return UiaTerminal.reply(cmd, UiaTerminal.OK, (char) 4 + hex);
            case 7:
                byte[] test = cipher(Cipher.DECRYPT_MODE, value);
                t.log.println("   key exchange test: " + new String(test, StandardCharsets.ISO_8859_1));
                return UiaTerminal.reply(cmd, UiaTerminal.OK, cipher(Cipher.ENCRYPT_MODE, test));
            default:
                return t.error(cmd, UiaTerminal.BAD_PARAM, "unknown key exchange step");
        }
    }

    /** Draws the terminal's secret and derives V and the shared key from G, P and the host's U. */
    private void agree() throws Exception {
        BigInteger g = values.get(1), p = values.get(2), u = values.get(3);
        if (g == null || p == null || u == null) {
            t.log.println("   key exchange: G, P or U missing");
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(new DHParameterSpec(p, g));
        KeyPair pair = generator.generateKeyPair();
        publicValue = ((javax.crypto.interfaces.DHPublicKey) pair.getPublic()).getY();
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(pair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(u, p, g)), true);
        byte[] secret = agreement.generateSecret();
        key = new SecretKeySpec(Arrays.copyOfRange(secret, 0, 16), "AES");
        iv = new IvParameterSpec(Arrays.copyOfRange(secret, 16, 32));
    }

    private byte[] cipher(int mode, byte[] data) throws Exception {
        if (key == null) {
            throw new IllegalStateException("no key agreed");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher.doFinal(data);
    }
}
