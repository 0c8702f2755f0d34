// Stand-in for the outside EMV parser library (unipay.emvparser, not served): one BER-TLV data object.
package unipay.emvparser.iso7816;

public final class BERTLV {

	private final Tag tag;
	private final byte[] rawLength;
	private final byte[] value;

	BERTLV(Tag tag, byte[] rawLength, byte[] value) {
		this.tag = tag;
		this.rawLength = rawLength;
		this.value = value;
	}

	public Tag getTag() {
		return tag;
	}

	public byte[] getValueBytes() {
		return value.clone();
	}

	/** The length field as it was encoded: one byte below 0x80, else 0x81..0x84 and that many bytes. */
	public byte[] getRawEncodedLengthBytes() {
		return rawLength.clone();
	}
}
