package net.obsavex.cloud.util;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA keys and encryption for the direct filing checksum (JDK crypto). A new RSAUtil generates a
 * key pair; keys are stored in their encoded forms (PKCS#8 private, X.509 public) and loaded back
 * with loadPrivateKey/loadPublicKey. encrypt/decrypt use RSA/ECB/PKCS1Padding and accept either
 * key, so data encrypted with the private key is decrypted with the public one and the other way
 * round; the data must fit in one block (key size in bytes - 11).
 */
public class RSAUtil {

	private static final String ALGORITHM = "RSA";

	/**
	 * PKCS#1 padding takes 11 bytes. A 2048-bit key encrypts at most 256 - 11 = 245 bytes, and
	 * every result is 256 bytes.
	 */
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private final KeyPair keyPair;

	/**
	 * Generates a new key pair of keySize bits (e.g. 2048).
	 */
	public RSAUtil(int keySize) throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
		// An unsupported size throws the unchecked InvalidParameterException here.
		generator.initialize(keySize);
		this.keyPair = generator.generateKeyPair();
	}

	public RSAPrivateKey getRSAPrivateKey() {
		return (RSAPrivateKey) keyPair.getPrivate();
	}

	public RSAPublicKey getRSAPublicKey() {
		return (RSAPublicKey) keyPair.getPublic();
	}

	public static byte[] encrypt(Key key, byte[] data) throws GeneralSecurityException {
		// A new Cipher for each call, so concurrent calls share no cipher state.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// Data longer than one block throws IllegalBlockSizeException; it is not split into
		// blocks.
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(Key key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	/**
	 * The private key from its PKCS#8 encoding (getEncoded() of an RSA private key).
	 */
	public static RSAPrivateKey loadPrivateKey(byte[] encoded) throws GeneralSecurityException {
		// The cast holds because an RSA key factory makes RSA keys.
		return (RSAPrivateKey) KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encoded));
	}

	/**
	 * The public key from its X.509 encoding (getEncoded() of an RSA public key).
	 */
	public static RSAPublicKey loadPublicKey(byte[] encoded) throws GeneralSecurityException {
		return (RSAPublicKey) KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
	}
}
