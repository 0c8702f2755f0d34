// Stand-in for the outside EMV parser library (unipay.emvparser, not served): the EMV tag EmvHelper names.
package unipay.emvparser.emv;

import unipay.emvparser.iso7816.Tag;

public final class EMVTags {

	/** 5F24, application expiration date (YYMMDD). */
	public static final Tag APP_EXPIRATION_DATE = new Tag((byte) 0x5F, (byte) 0x24);

	private EMVTags() {
	}
}
