package com.pelreria.paylink.service.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of stored passwords (merchant account passwords are decrypted again to be
 * sent to the gateway). AES-GCM with a key derived from the setting password.encryption.key of
 * paylink.properties; each result is Base64 of a random IV followed by the cipher text and its
 * authentication tag, so text this class did not encrypt with the same key does not decrypt.
 */
public class CryptoUtil {

	private static final String KEY_PROPERTY = "password.encryption.key";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * GCM takes a 12-byte IV directly. Each encryption draws a fresh random IV, because reusing an
	 * IV under one GCM key breaks its secrecy.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String plainText) throws NoSuchAlgorithmException {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		byte[] cipherText = crypt(Cipher.ENCRYPT_MODE, iv, plainText.getBytes(StandardCharsets.UTF_8));
		// The layout is the IV, then the cipher text with its 16-byte tag. For example, "abc"
		// gives 12 + 3 + 16 = 31 bytes, which is 44 Base64 characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
	}

	/**
	 * Throws IllegalArgumentException for text that is not the result of encrypt with this key.
	 */
	public static String decrypt(String encryptedText) throws NoSuchAlgorithmException {
		// Text that is not Base64 throws IllegalArgumentException here, which matches the contract
		// above.
		byte[] data = Base64.getDecoder().decode(encryptedText);
		// Data longer than the IV but shorter than the tag still reaches doFinal and fails the tag
		// check there.
		if (data.length <= IV_LENGTH) {
			throw new IllegalArgumentException("Not an encrypted text");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		byte[] iv = new byte[IV_LENGTH];
		buffer.get(iv);
		byte[] cipherText = new byte[buffer.remaining()];
		buffer.get(cipherText);
		return new String(crypt(Cipher.DECRYPT_MODE, iv, cipherText), StandardCharsets.UTF_8);
	}

	/**
	 * Whether the encrypted text decrypts to the raw text; false for text that does not decrypt.
	 */
	public static boolean matches(String rawText, String encryptedText) {
		try {
			// A missing key setting throws NullPointerException from crypt, which is not caught
			// here.
			return encryptedText != null && decrypt(encryptedText).equals(rawText);
		} catch (NoSuchAlgorithmException | IllegalArgumentException e) {
			return false;
		}
	}

	private static byte[] crypt(int mode, byte[] iv, byte[] input) throws NoSuchAlgorithmException {
		// The key is read and hashed on every call. A changed setting applies at once, and text
		// encrypted under the old setting no longer decrypts.
		String secret = Objects.requireNonNull(PropertyUtil.getInstance().getProperties().getProperty(KEY_PROPERTY),
				"paylink.properties has no " + KEY_PROPERTY);
		// SHA-256 turns a setting of any length into a 32-byte AES-256 key.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			return cipher.doFinal(input);
		} catch (NoSuchAlgorithmException e) {
			// NoSuchAlgorithmException is a GeneralSecurityException, so it is rethrown here
			// before the next clause would wrap it.
			throw e;
		} catch (GeneralSecurityException e) {
			// A wrong key or altered data fails the tag check and arrives here. It becomes the
			// IllegalArgumentException that matches turns into false.
			throw new IllegalArgumentException("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt"), e);
		}
	}
}
