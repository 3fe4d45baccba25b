// Stand-in for system.security.Sm3Utils, a class of a library no registry serves; called members only.
// SM3 digests (GB/T 32905) with Bouncy Castle.
package system.security;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

public final class Sm3Utils {

	private Sm3Utils() {
	}

	/** The SM3 digest of the data as 64 lower-case hex digits. */
	public static String encrypt(byte[] data) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return Hex.toHexString(out);
	}
}
