// Stand-in for org.xbrl.word.template.XmtPeriod, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/** A named period of the template's contexts: an instant date name, or start and end date names. */
public class XmtPeriod {
	public String name;
	public String instant;
	public String startDate;
	public String endDate;

	public XmtPeriod(XmtContexts contexts) {
	}
}
