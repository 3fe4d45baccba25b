// Stand-in (named here) for the type org.xbrl.word.template.XmtAppInfo.getBidirectionalItems() returns in the maker's library, which no registry serves; called members only.
package org.xbrl.word.template;

import java.util.ArrayList;
import java.util.List;

/** The two-way items of a template's application info. */
public class XmtBidirectionalItems {
	private final List<XmtBidirectional> items = new ArrayList<XmtBidirectional>();

	public List<XmtBidirectional> getItems() {
		return this.items;
	}
}
