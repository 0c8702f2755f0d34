// Stand-in for the outside EMV parser library (unipay.emvparser, not served): reading BER-TLV (ISO/IEC 8825-1 as
// EMV uses it: tags of one or more bytes, definite lengths of up to four bytes).
package unipay.emvparser.iso7816;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class TLVUtil {

	private TLVUtil() {
	}

	/** Reads the next tag, length and value; a truncated or indefinite-length object is refused. */
	public static BERTLV getNextTLV(ByteArrayInputStream in) {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		int b = read(in);
		tag.write(b);
		if ((b & 0x1F) == 0x1F) { // more tag bytes follow, each but the last with bit 8 set
			do {
				b = read(in);
				tag.write(b);
			} while ((b & 0x80) != 0);
		}
		ByteArrayOutputStream rawLength = new ByteArrayOutputStream();
		int first = read(in), length = first;
		rawLength.write(first);
		if (first == 0x80 || first > 0x84) {
			throw new IllegalArgumentException(String.format("length field %02X", first));
		}
		for (int i = 0x81; i <= first; i++) { // 81..84: that many length bytes follow
			b = read(in);
			rawLength.write(b);
			length = (i == 0x81 ? 0 : length << 8) | b;
		}
		if (length < 0 || length > in.available()) {
			throw new IllegalArgumentException("value of " + length + " bytes, " + in.available() + " left");
		}
		byte[] value = new byte[length];
		in.read(value, 0, length);
		return new BERTLV(new Tag(tag.toByteArray()), rawLength.toByteArray(), value);
	}

	private static int read(ByteArrayInputStream in) {
		int b = in.read();
		if (b < 0) {
			throw new IllegalArgumentException("TLV ends early");
		}
		return b;
	}
}
