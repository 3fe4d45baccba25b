// Stand-in for org.xbrl.word.template.XmtUserDefinedItem, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/** A user-defined value of the template's application info: where it goes (XPath) and its value. */
public class XmtUserDefinedItem {
	public String XPath;
	public String Value;
}
