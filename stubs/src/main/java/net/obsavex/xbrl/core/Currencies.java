// Stand-in for net.obsavex.xbrl.core.Currencies, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import java.util.Currency;

public class Currencies {

	/**
	 * Whether the text is an ISO 4217 currency code.
	 */
	public static boolean IsValidCode(String code) {
		if (code == null || code.length() != 3)
			return false;
		for (Currency c : Currency.getAvailableCurrencies()) {
			if (c.getCurrencyCode().equals(code))
				return true;
		}
		return false;
	}
}
