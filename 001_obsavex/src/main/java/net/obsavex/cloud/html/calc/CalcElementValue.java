/*
 * Holds a CalcAtom's value in both text and decimal form. Each setter refreshes the other form, so
 * the two never drift apart.
 */
package net.obsavex.cloud.html.calc;

import java.math.BigDecimal;

import org.xbrl.word.utils.StringHelper;

public class CalcElementValue {
	
	private final CalcAtom atom;
	private String stringValue;
	private BigDecimal decimalValue;
	
	public CalcElementValue(CalcAtom atom) {
		this.atom=atom;
	}
	
	public CalcAtom getAtom() {
		return atom;
	}

	public String getValue() {
		return stringValue;
	}

	public void setValue(String value) {
		this.stringValue = value;
		
		decimalValue = StringHelper.tryDecimal(value);
	}
	public BigDecimal getDecimalValue() {
		return decimalValue;
	}
	public void setDecimalValue(BigDecimal decimalValue) {
		this.decimalValue = decimalValue;
		// toPlainString avoids exponent form, so a decimal of 1E+3 is stored as the text "1000".
		stringValue = (decimalValue!=null)? decimalValue.toPlainString() : null;
	}
}
