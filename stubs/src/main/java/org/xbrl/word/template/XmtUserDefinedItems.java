// Stand-in for org.xbrl.word.template.XmtUserDefinedItems, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import java.util.ArrayList;
import java.util.List;

/** The user-defined values of a template's application info. */
public class XmtUserDefinedItems {
	private final List<XmtUserDefinedItem> items = new ArrayList<XmtUserDefinedItem>();

	public List<XmtUserDefinedItem> getItems() {
		return this.items;
	}
}
