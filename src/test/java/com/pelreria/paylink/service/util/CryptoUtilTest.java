package com.pelreria.paylink.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Stored passwords: encrypted with the shipped key, decrypted back, and text never encrypted refused.
 */
class CryptoUtilTest {

	@Test
	void encryptedPasswordDecryptsAndMatches() throws Exception {
		String encrypted = CryptoUtil.encrypt("Merchant#Pass1");

		assertNotEquals("Merchant#Pass1", encrypted);
		assertEquals("Merchant#Pass1", CryptoUtil.decrypt(encrypted));
		// matches takes the clear text first and the stored form second.
		assertTrue(CryptoUtil.matches("Merchant#Pass1", encrypted));
		assertFalse(CryptoUtil.matches("Merchant#Pass2", encrypted));
	}

	@Test
	void textNeverEncryptedIsRefused() throws Exception {
		// plain text, as an account imported with a clear password holds it
		assertThrows(IllegalArgumentException.class, () -> CryptoUtil.decrypt("Merchant#Pass1"));
		// matches answers false for text it cannot decrypt, where decrypt throws.
		assertFalse(CryptoUtil.matches("Merchant#Pass1", "Merchant#Pass1"));

		// valid Base64 of the right length that this key did not encrypt
		byte[] forged = Base64.getDecoder().decode(CryptoUtil.encrypt("Merchant#Pass1"));
		// Flips the low bit of the last byte. Length and Base64 stay valid, so the refusal comes
		// from decryption, not from decoding.
		forged[forged.length - 1] ^= 1;
		String tampered = Base64.getEncoder().encodeToString(forged);
		assertThrows(IllegalArgumentException.class, () -> CryptoUtil.decrypt(tampered));
		assertFalse(CryptoUtil.matches("Merchant#Pass1", tampered));
	}
}
