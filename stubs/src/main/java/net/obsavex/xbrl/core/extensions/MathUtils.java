// Stand-in for net.obsavex.xbrl.core.extensions.MathUtils, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core.extensions;

public class MathUtils {

	/**
	 * The greatest common divisor (not negative).
	 */
	public static long GCD(long a, long b) {
		a = Math.abs(a);
		b = Math.abs(b);
		while (b != 0) {
			long t = a % b;
			a = b;
			b = t;
		}
		return a;
	}
}
