// Stand-in for system.lang.BigDecimalConstants, a class of a library no registry serves; called members only.
package system.lang;

import java.math.BigDecimal;

public final class BigDecimalConstants {

	public static final BigDecimal MinusOne = BigDecimal.ONE.negate();

	private BigDecimalConstants() {
	}

	/** new BigDecimal(s). */
	public static BigDecimal valueOf(String s) {
		return new BigDecimal(s);
	}
}
