// Stand-in for org.xbrl.word.template.XmtPeriodDate, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/** A named date of the template's contexts (e.g. "上年末") and how it is calculated. */
public class XmtPeriodDate {
	public String name;
	public String value;
	public XPathDateSpan calcMethod;

	public XmtPeriodDate(XmtContexts contexts) {
	}
}
