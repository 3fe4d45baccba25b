// Stand-in for org.xbrl.word.template.XmtBidirectional, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/** One two-way item of the template's application info: a control tag and a value name. */
public class XmtBidirectional {
	public String Tag;
	public String Value;
}
