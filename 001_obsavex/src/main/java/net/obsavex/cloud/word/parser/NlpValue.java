/*
 * Holds one value read from a document, either a number or text, along with its item, value type,
 * axis context and scale factor. compile turns the raw text into a BigDecimal. It makes
 * parenthesised text negative, appends the axis container's effective scale string, and lets
 * CurrencyValue.parse read the result using the context's currency map. isDecimal, getDecimalValue
 * and isVEqual then let the validators compare values numerically.
 */
package net.obsavex.cloud.word.parser;

import java.math.BigDecimal;

import net.obsavex.xbrl.db.storage.CurrencyValue;

import org.apache.commons.lang.StringUtils;

public class NlpValue {
	private String item;
	private String valueType;
	/**
	 * The default and the setter both replace null with ONE, and compile also turns a zero scale
	 * into ONE, so callers can divide by this value without a null check.
	 */
	protected BigDecimal valueScale = BigDecimal.ONE;

	public BigDecimal getValueScale() {
		return valueScale;
	}

	public void setValueScale(BigDecimal valueScale) {
		this.valueScale = (valueScale != null) ? valueScale : BigDecimal.ONE;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	private String text;
	private Object value;
	private AxisContainer axisContainer;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Returns null whenever compile kept the raw text instead of a number, so callers test
	 * isDecimal first.
	 */
	public BigDecimal getDecimalValue() {
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		return null;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public AxisContainer getAxisContainer() {
		return axisContainer;
	}

	public void setAxisContainer(AxisContainer axisContainer) {
		this.axisContainer = axisContainer;
	}

	public boolean isValid() {
		return true;
	}

	/**
	 * Needs a non-null axis container, because getEffectScale is called on it before anything
	 * else; every path returns true.
	 */
	public boolean compile(ParseContext ctx) {
		String effectScale = getAxisContainer().getEffectScale();

		// Works on a local copy so that the field keeps the original spelling, which becomes the
		// value if parsing fails.
		String text = this.text;
		// a value in parentheses is negative
		if (text != null && text.startsWith("(") && text.endsWith(")"))
			text = "-" + text.substring(1, text.length() - 1);

		// For example, "(12.5)" has already become "-12.5" and gets the effect scale string
		// appended; null text and a null scale both count as "", so parse can receive an empty
		// string.
		text = (StringUtils.isEmpty(text) ? "" : text) + (StringUtils.isEmpty(effectScale) ? "" : effectScale);
		text = text.trim();
		CurrencyValue[] vs = CurrencyValue.parse(text, ctx.getCurrencyMap(), null);
		// With no parse result the value is the original text, parentheses included, so isDecimal
		// is false; with several results the value is left as it was.
		if (vs == null) {
			this.value = this.text;

		} else if (vs.length == 1) {
			valueScale = vs[0].scale();
			if (valueScale == null || BigDecimal.ZERO.compareTo(valueScale) == 0)
				valueScale = BigDecimal.ONE;
			// The parsed number is stored in base units, so with a scale of 10000 a written 3
			// becomes 30000; a scale of one skips the multiply.
			BigDecimal v = new BigDecimal(vs[0].value);
			if (BigDecimal.ONE.compareTo(valueScale) != 0)
				v = v.multiply(valueScale);

			this.value = v;
		}

		if (this.value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) this.value) == 0) {
			int x = 2;
		}

		return true;
	}

	public boolean isDecimal() {
		return this.value instanceof BigDecimal;
	}

	/**
	 * The identity test also covers both values being null; compareTo ignores BigDecimal scale, so
	 * 1.0 equals 1.00; other kinds of value match only when they are the same object. othr must
	 * not be null.
	 */
	public boolean isVEqual(NlpValue othr) {
		if (this.value == othr.value)
			return true;

		if (this.value instanceof BigDecimal && othr.value instanceof BigDecimal) {
			if (((BigDecimal) this.value).compareTo((BigDecimal) othr.value) == 0)
				return true;
		}

		return false;
	}

}
