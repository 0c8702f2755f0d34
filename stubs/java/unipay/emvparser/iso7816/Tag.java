// Stand-in for the outside EMV parser library (unipay.emvparser, not served): a BER-TLV tag, equal by its bytes.
package unipay.emvparser.iso7816;

import java.util.Arrays;

public final class Tag {

	private final byte[] bytes;

	public Tag(byte... bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] getTagBytes() {
		return bytes.clone();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Tag && Arrays.equals(bytes, ((Tag) other).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
