// Stand-in for the outside EMV parser library (unipay.emvparser, not served): hex conversions of EmvHelper.
package unipay.emvparser.util;

import java.util.HexFormat;

public final class Util {

	private Util() {
	}

	/** The bytes of a hex string (white space is skipped); an odd count or a non-hex digit is refused. */
	public static byte[] fromHexString(String hex) {
		return HexFormat.of().parseHex(hex.replaceAll("\\s", ""));
	}

	/** Upper-case hex, two digits a byte, nothing between them. */
	public static String byteArrayToHexString(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	/** The value as EmvHelper keeps it: plain upper-case hex, which it reads back with fromHexString. */
	public static String prettyPrintHex(byte[] bytes) {
		return byteArrayToHexString(bytes);
	}

	/** The bytes as text, each byte outside printable ASCII shown as '.'. */
	public static String getSafePrintChars(byte[] bytes) {
		StringBuilder text = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
		}
		return text.toString();
	}
}
