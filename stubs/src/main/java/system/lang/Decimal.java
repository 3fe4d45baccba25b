// Stand-in for system.lang.Decimal, a class of a library no registry serves; called members only.
// A BigDecimal with lenient parsing that gives null instead of throwing.
package system.lang;

import java.math.BigDecimal;

public class Decimal extends BigDecimal {

	private static final long serialVersionUID = 1L;

	public Decimal(String value) {
		super(value);
	}

	/**
	 * The number written in s: white space around it, a leading '+' and ',' group separators are
	 * allowed; null when s is null or not a number.
	 */
	public static Decimal parse(String s) {
		if (s == null)
			return null;
		String t = s.trim().replace(",", "");
		if (t.startsWith("+"))
			t = t.substring(1);
		if (t.length() == 0)
			return null;
		try {
			return new Decimal(t);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The number as a Decimal; null for null. */
	public static Decimal valueOf(Number n) {
		if (n == null)
			return null;
		if (n instanceof Decimal)
			return (Decimal) n;
		return parse(n instanceof BigDecimal ? ((BigDecimal) n).toString() : n.toString());
	}
}
