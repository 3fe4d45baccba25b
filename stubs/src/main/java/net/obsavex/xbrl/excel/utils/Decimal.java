// Stand-in for net.obsavex.xbrl.excel.utils.Decimal, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.utils;

import java.math.BigDecimal;

public class Decimal extends BigDecimal {
	private static final long serialVersionUID = 1L;

	public Decimal(String value) {
		super(value);
	}

	/**
	 * The number in the text (surrounding blanks ignored); null when it is not one.
	 */
	public static Decimal parse(String text) {
		if (text == null)
			return null;
		try {
			return new Decimal(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
