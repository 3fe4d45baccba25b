// Stand-in for org.xbrl.word.template.XPathDateSpan, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/**
 * A date calculation named by its XPath duration text (e.g. minus one year, at 12-31). Plain stand-in:
 * the calculation itself is not done here.
 */
public class XPathDateSpan {
	public static final XPathDateSpan MinusP1Y1231 = new XPathDateSpan("-P1Y", "12-31");
	public static final XPathDateSpan MinusP1Y0101 = new XPathDateSpan("-P1Y", "01-01");

	private static XmtVariableScope scopeVariables;

	private final String duration;
	private final String monthDay;

	public XPathDateSpan(String duration, String monthDay) {
		this.duration = duration;
		this.monthDay = monthDay;
	}

	/** Keeps the variable scope date calculations read from; null clears it. */
	public static void setScopeVariables(XmtVariableScope scope) {
		scopeVariables = scope;
	}
}
