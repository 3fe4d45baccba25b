// Stand-in for the maker's org.xbrl.word.utils.ScaleCellValue (library not served by any registry):
// a cell value that carries a scale, given as a number ("10000") or a unit ("万元", "千元", "元").
package org.xbrl.word.utils;

import java.math.BigDecimal;

public class ScaleCellValue extends CellValue {
	private String scale;

	public void setScale(String scale) {
		this.scale = scale;
	}

	/** The scale as a factor: the number itself, or 10000 for 万元, 1000 for 千元, 1 for 元; null when unreadable. */
	public BigDecimal getScale() {
		BigDecimal number = Decimal.parse(scale);
		if (number != null || scale == null) {
			return number;
		}
		String unit = scale.trim();
		if (unit.endsWith("元")) {
			unit = unit.substring(0, unit.length() - 1);
		}
		return Decimal.unitFactor(unit);
	}

	/** Whether the scale reads as a non-zero factor. */
	public boolean isValid() {
		BigDecimal factor = getScale();
		return factor != null && factor.signum() != 0;
	}
}
