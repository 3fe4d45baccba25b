// Stand-in for system.xmlmind.util.Base64, a class of a library no registry serves; called members only.
// Base64 (RFC 4648) over java.util.Base64.
package system.xmlmind.util;

public final class Base64 {

	private Base64() {
	}

	/** Base64 text of the bytes, without line breaks. */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** The bytes of Base64 text; line breaks and other white space are skipped. */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	/** As decode(text); text that decodes to more than maxBytes bytes is refused. */
	public static byte[] decode(String text, int maxBytes) {
		byte[] b = decode(text);
		if (b.length > maxBytes)
			throw new IllegalArgumentException("decoded data larger than " + maxBytes + " bytes");
		return b;
	}
}
