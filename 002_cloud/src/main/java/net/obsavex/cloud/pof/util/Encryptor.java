package net.obsavex.cloud.pof.util;

/**
 * Password text helpers for the fund managers imported from the manager list.
 */
public class Encryptor {

	/**
	 * The text with its characters in reverse order (null stays null). Applying it twice gives the
	 * original text back.
	 */
	public static String reverse(String text) {
		if (text == null) {
			return null;
		}
		// StringBuilder.reverse keeps surrogate pairs in order, so characters outside the BMP
		// survive.
		return new StringBuilder(text).reverse().toString();
	}
}
