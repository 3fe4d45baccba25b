// Stand-in for the maker's org.xbrl.word.utils.MutableDecimal (library not served by any registry):
// an out-parameter for a decimal (see Decimal.tryParse).
package org.xbrl.word.utils;

import java.math.BigDecimal;

public class MutableDecimal {
	public BigDecimal value;
}
