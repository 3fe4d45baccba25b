// Stand-in for system.security.Sm2Utils, a class of a library no registry serves; called members only.
// SM2 (GB/T 32918, curve sm2p256v1) key pairs and public-key encryption with Bouncy Castle. Keys are hex:
// the public key is the uncompressed point (04 || X || Y), the private key the 32-byte scalar; the
// ciphertext is hex of C1 || C3 || C2.
package system.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import system.util.Pair;

public final class Sm2Utils {

	private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(),
			CURVE.getN(), CURVE.getH());

	private Sm2Utils() {
	}

	/** A new key pair: key is the public key, value the private key (both hex). */
	public static Pair<String, String> genKeyPair() {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		ECPublicKeyParameters pub = (ECPublicKeyParameters) pair.getPublic();
		BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
		return new Pair<String, String>(Hex.toHexString(pub.getQ().getEncoded(false)),
				Hex.toHexString(BigIntegers.asUnsignedByteArray(32, d)));
	}

	/** Encrypts the UTF-8 bytes of data with the public key (hex); returns the ciphertext as hex. */
	public static String encrypt(String publicKey, String data) {
		ECPublicKeyParameters key = new ECPublicKeyParameters(CURVE.getCurve().decodePoint(Hex.decode(publicKey.trim())),
				DOMAIN);
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(true, new ParametersWithRandom(key, new SecureRandom()));
		byte[] in = data.getBytes(StandardCharsets.UTF_8);
		try {
			return Hex.toHexString(engine.processBlock(in, 0, in.length));
		} catch (InvalidCipherTextException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
