// Stand-in for org.xbrl.word.template.mapping.MapMultiple, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.xbrl.word.utils.Decimal;

/** A scale (multiple) of a mapping, e.g. 万元: its concept, default scale text and current value. */
public class MapMultiple extends MapInfo {
	private BigDecimal multiple;

	@Override
	public MapType getMapType() {
		return MapType.Multiple;
	}

	/** No default scale text is read from a mapping file here: null. */
	public String getDefaultHtmlScale() {
		return null;
	}

	public BigDecimal getMultiple() {
		return this.multiple;
	}

	/** Sets the multiple from scale text (see parseScale); an unreadable text leaves it unset. */
	public void setMultiple(String text) {
		this.multiple = parseScale(text, null);
	}

	public boolean isValid() {
		return this.multiple != null;
	}

	/** The scale of a text (see parseScale), one when the text gives none. */
	public static BigDecimal GetScale(String text) {
		return parseScale(text, BigDecimal.ONE);
	}

	/**
	 * The scale a text names: a number, or a unit such as 元, 百元, 千元, 万元, 十万元, 百万元, 千万元 or 亿元
	 * (a currency name before the unit is ignored); the default when the text gives none.
	 */
	public static BigDecimal parseScale(String text, BigDecimal defaultValue) {
		if (StringUtils.isBlank(text))
			return defaultValue;
		String s = StringUtils.deleteWhitespace(text).replace(",", "");
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			// not a number: read unit words below
		}
		if (s.startsWith("单位:") || s.startsWith("单位："))
			s = s.substring(3);
		s = StringUtils.removeStart(s, "人民币");
		s = StringUtils.removeEnd(s, "元");
		if (s.isEmpty())
			return BigDecimal.ONE;
		BigDecimal scale = Decimal.unitFactor(s);
		return scale != null ? scale : defaultValue;
	}
}
