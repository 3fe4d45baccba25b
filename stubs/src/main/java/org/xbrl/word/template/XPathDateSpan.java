// Stand-in for org.xbrl.word.template.XPathDateSpan, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/**
 * A date calculation named by its XPath duration text (e.g. minus one year, at 12-31). Plain stand-in:
 * the calculation itself is not done here.
 */
public class XPathDateSpan {
	public static final XPathDateSpan MinusP1Y1231 = new XPathDateSpan("-P1Y", "12-31");
	public static final XPathDateSpan MinusP1Y0101 = new XPathDateSpan("-P1Y", "01-01");

	public XPathDateSpan(String duration, String monthDay) {
	}

	/** The variable scope date calculations read from; not kept, as no calculation is done here. */
	public static void setScopeVariables(XmtVariableScope scope) {
	}
}
