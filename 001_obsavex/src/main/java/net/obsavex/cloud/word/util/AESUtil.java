package net.obsavex.cloud.word.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of text with a password (JDK crypto). The key is the SHA-256 digest of the
 * password; the text is encrypted as UTF-8 with AES/CBC/PKCS5Padding under a random IV, and the
 * result is Base64 of IV followed by ciphertext. Base64 never starts with '[' or '{', so
 * encrypted data is told apart from JSON by its first character.
 */
public class AESUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	public static String encrypt(String data, String password) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV on every call, so the same text and password give a different result each
			// time.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(password), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
			// IV first, then ciphertext; decrypt reads the first 16 bytes back as the IV.
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES encrypt failed", e);
		}
	}

	/**
	 * Reverses encrypt; a wrong password or data not made by encrypt throws
	 * IllegalStateException.
	 */
	public static String decrypt(String data, String password) {
		try {
			// Bad Base64 throws IllegalArgumentException, which is rewrapped below.
			byte[] in = Base64.getDecoder().decode(data.trim());
			// At least one cipher block must follow the IV. Padding makes even empty text 16
			// bytes, so valid input is at least 32 bytes.
			if (in.length <= IV_LENGTH) {
				throw new IllegalStateException("AES decrypt failed: data too short");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(password), new IvParameterSpec(Arrays.copyOf(in, IV_LENGTH)));
			byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("AES decrypt failed", e);
		}
	}

	private static SecretKeySpec key(String password) throws GeneralSecurityException {
		// SHA-256 gives 32 bytes, so the key is always AES-256, whatever the password length.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}
}
