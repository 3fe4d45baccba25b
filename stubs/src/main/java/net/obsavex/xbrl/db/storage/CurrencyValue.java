// Stand-in for net.obsavex.xbrl.db.storage.CurrencyValue, a class of a library no registry serves; called members only.
// Plain: recognising amounts with currency and scale words in text is the library's engine; parse() recognises
// none (null, which the callers read as "not an amount") and no currency name is known.
package net.obsavex.xbrl.db.storage;

import java.math.BigDecimal;
import java.util.Map;

public class CurrencyValue {
	public String value;
	private BigDecimal scale;

	public BigDecimal scale() {
		return scale;
	}

	public static CurrencyValue[] parse(String text, Map<String, String> currencyMap, Object options) {
		return null;
	}
}
