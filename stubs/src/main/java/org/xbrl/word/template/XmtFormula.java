// Stand-in for org.xbrl.word.template.XmtFormula, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/** A global rule file of a DTS. */
public class XmtFormula {
	private String ruleURI;

	public String getRuleURI() {
		return this.ruleURI;
	}
}
