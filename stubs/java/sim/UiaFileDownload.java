// Part of the terminal stand-in (sim.UiaTerminal): the terminal's files. It holds the files saved to it (in memory)
// and its own prompt file securprompt.xml, whose <LangN><PIN><Prompt id message/> texts the PIN entry shows.
//   91 save file               NAME 01: a new file follows; NAME FF DATA: the next piece; NAME FF alone: the end,
//                              where the length must equal FILE_LEN (set by A1) or status 12. Each saved file is
//                              printed with its length and SHA-256
//   95 download status         04 NAME (or 01 NAME): status 0 and 00 (saved) or status F6 (no such file)
//   94 read file               NAME: the file in pieces of 1024 bytes, status 80 while more follow, 0 with the
//                              last; status F6 when there is no such file. "manifest" and "manifestcrc32" list
//                              the files: name, time, date, size (and CRC-32) separated by 1C. "null": status 0
//   92 display form            a file saved to the terminal is shown (the terminal's own forms, *.K3Z, are
//                              UiaForms'; any other name: status F6 there)
//   6A activate                the files saved since the last activation are installed; status 0
package sim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

class UiaFileDownload implements UiaTerminal.Commands {

    static final String PROMPTS = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<Prompts>\n"
            + " <Lang1><PIN>\n  <Prompt id=\"1\" message=\"Enter PIN\"/>\n  <Prompt id=\"2\" message=\"Please wait\"/>\n"
            + "  <Prompt id=\"3\" message=\"Wrong PIN, enter it again\"/>\n  <Prompt id=\"4\" message=\"PIN tries exceeded\"/>\n"
            + " </PIN></Lang1>\n <Lang2><PIN>\n  <Prompt id=\"1\" message=\"Ingrese su PIN\"/>\n"
            + "  <Prompt id=\"2\" message=\"Espere por favor\"/>\n </PIN></Lang2>\n <Lang3><PIN>\n"
            + "  <Prompt id=\"1\" message=\"Entrez votre NIP\"/>\n  <Prompt id=\"2\" message=\"Veuillez patienter\"/>\n"
            + " </PIN></Lang3>\n</Prompts>\n";

    private final UiaTerminal t;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, Date> saved = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> arriving = new HashMap<>();
    private final Set<String> toInstall = new LinkedHashSet<>();
    /** The next piece of each file being read. */
    private final Map<String, Integer> reading = new HashMap<>();

    UiaFileDownload(UiaTerminal terminal) {
        t = terminal;
        store("securprompt.xml", PROMPTS.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public byte[] answer(int cmd, byte[] data) {
        String text = UiaTerminal.text(data, 0);
        switch (cmd) {
            case 0x91:
                return save(cmd, data);
            case 0x95:
                if (data.length < 1 || data[0] != 4 && data[0] != 1) {
                    return null;
                }
                String name = UiaTerminal.text(data, 1);
                return files.containsKey(name) ? UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[1])
                        : t.error(cmd, UiaTerminal.NOT_FOUND, "no file " + name);
            case 0x94:
                return read(cmd, text);
            case 0x92:
                if (!files.containsKey(text)) {
                    return null; // the terminal's own forms are UiaForms'
                }
                t.log.println("   showing file " + text + " (" + files.get(text).length + " bytes)");
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
            case 0x6A:
                t.log.println("   activated: " + (toInstall.isEmpty() ? "nothing to install" : toInstall));
                toInstall.clear();
                return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
            default:
                return null;
        }
    }

    private byte[] save(int cmd, byte[] data) {
        int ff = 0;
        while (ff < data.length && data[ff] != (byte) 0xFF) {
            ff++;
        }
        if (ff == data.length) { // NAME 01: a new file is announced
            String name = UiaTerminal.text(Arrays.copyOf(data, Math.max(0, data.length - 1)), 0);
            arriving.put(name, new ByteArrayOutputStream());
            t.log.println("   receiving " + name);
            return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
        }
        String name = new String(data, 0, ff, StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream file = arriving.computeIfAbsent(name, n -> new ByteArrayOutputStream());
        if (ff + 1 < data.length) {
            file.write(data, ff + 1, data.length - ff - 1);
            return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
        }
        arriving.remove(name);
        String length = t.vars.get("FILE_LEN");
        if (length != null && Integer.parseInt(length.trim()) != file.size()) {
            t.log.println("   " + name + ": " + file.size() + " bytes came, FILE_LEN says " + length);
            return t.error(cmd, 0x12, "file length verification failed");
        }
        store(name, file.toByteArray());
        toInstall.add(name);
        t.log.println("   saved " + name + ": " + file.size() + " bytes, SHA-256 " + sha256(files.get(name)));
        return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
    }

    private byte[] read(int cmd, String name) {
        if (name.equals("null")) {
            reading.clear();
            return UiaTerminal.reply(cmd, UiaTerminal.OK, new byte[0]);
        }
        byte[] file = name.equalsIgnoreCase("manifest") || name.equalsIgnoreCase("manifestcrc32")
                ? manifest(name.equalsIgnoreCase("manifestcrc32")) : files.get(name);
        if (file == null) {
            t.log.println("   no file " + name);
            return t.error(cmd, UiaTerminal.NOT_FOUND, "no file " + name);
        }
        int from = reading.getOrDefault(name, 0), to = Math.min(file.length, from + 1024);
        boolean last = to == file.length;
        if (last) {
            reading.remove(name);
            t.log.println("   sent " + name + " (" + file.length + " bytes)");
        } else {
            reading.put(name, to);
        }
        return UiaTerminal.reply(cmd, last ? UiaTerminal.OK : 0x80, Arrays.copyOfRange(file, from, to));
    }

    private byte[] manifest(boolean withCrc) {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Date when = saved.get(file.getKey());
            list.append(list.length() > 0 ? "\u001c" : "").append(file.getKey())
                    .append('\u001c').append(new SimpleDateFormat("HH:mm:ss").format(when))
                    .append('\u001c').append(new SimpleDateFormat("MM/dd/yy").format(when))
                    .append('\u001c').append(file.getValue().length);
            if (withCrc) {
                CRC32 crc = new CRC32();
                crc.update(file.getValue());
                list.append('\u001c').append(String.format("%08X", crc.getValue()));
            }
        }
        return list.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private void store(String name, byte[] content) {
        files.put(name, content);
        saved.put(name, new Date());
    }

    /** The prompt text for PROMPTINDEX in the language CURRENTLANGUAGE (1..3) of the prompt file. */
    String prompt(String index) {
        String xml = new String(files.getOrDefault("securprompt.xml", new byte[0]), StandardCharsets.ISO_8859_1);
        String lang = t.vars.getOrDefault("CURRENTLANGUAGE", "1");
        Matcher m = Pattern.compile("<Lang" + lang + ">.*?<Prompt id=\"" + index + "\" message=\"([^\"]*)\"",
                Pattern.DOTALL).matcher(xml.replaceAll("</Lang" + lang + ">.*", ""));
        return m.find() ? m.group(1) : "prompt " + index;
    }

    static String sha256(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
