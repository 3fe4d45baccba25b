// Stand-in for net.obsavex.xbrl.core.extensions.EqualExtensions, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core.extensions;

import net.obsavex.xbrl.core.FractionDenominator;
import net.obsavex.xbrl.core.FractionNumerator;

public class EqualExtensions {

	/**
	 * Same trimmed text (both null counts as equal).
	 */
	public static boolean XEqual(FractionNumerator a, FractionNumerator b) {
		return a == null ? b == null : b != null && a.getInnerText().trim().equals(b.getInnerText().trim());
	}

	/**
	 * Same trimmed text (both null counts as equal).
	 */
	public static boolean XEqual(FractionDenominator a, FractionDenominator b) {
		return a == null ? b == null : b != null && a.getInnerText().trim().equals(b.getInnerText().trim());
	}
}
