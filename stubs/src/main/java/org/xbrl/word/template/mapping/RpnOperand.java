// Stand-in for org.xbrl.word.template.mapping.RpnOperand, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A value of an expression: a string or a number. */
public class RpnOperand {
	private final String strValue;
	private final Double numValue;

	public RpnOperand(String value) {
		this.strValue = value;
		this.numValue = null;
	}

	public RpnOperand(double value) {
		this.strValue = null;
		this.numValue = value;
	}

	public boolean IsNumeric() {
		return this.numValue != null;
	}

	public boolean IsString() {
		return this.numValue == null;
	}

	/** The text of the value; a whole number without decimals. */
	public String getStrValue() {
		if (this.numValue == null)
			return this.strValue;
		double d = this.numValue;
		return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
	}
}
