// Stand-in for the outside EMV parser library (unipay.emvparser, not served): hex conversions of EmvHelper.
package unipay.emvparser.util;

public final class Util {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Util() {
	}

	/** The bytes of a hex string (white space is skipped); an odd count or a non-hex digit is refused. */
	public static byte[] fromHexString(String hex) {
		String digits = hex.replaceAll("\\s", "");
		if (digits.length() % 2 != 0) {
			throw new IllegalArgumentException("odd number of hex digits: " + hex);
		}
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(digits.charAt(2 * i), 16), low = Character.digit(digits.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not a hex string: " + hex);
			}
			bytes[i] = (byte) (high << 4 | low);
		}
		return bytes;
	}

	/** Upper-case hex, two digits a byte, nothing between them. */
	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return hex.toString();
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
