// Stand-in (named here) for the type org.xbrl.word.template.XmtTemplate.getAppInfo() returns in the maker's library, which no registry serves; called members only.
package org.xbrl.word.template;

/** Application info of a template: its two-way items. */
public class XmtAppInfo {
	private final XmtBidirectionalItems bidirectionalItems = new XmtBidirectionalItems();
	private final XmtUserDefinedItems userDefinedItems = new XmtUserDefinedItems();

	public XmtUserDefinedItems getUserDefinedItems() {
		return this.userDefinedItems;
	}

	public XmtBidirectionalItems getBidirectionalItems() {
		return this.bidirectionalItems;
	}

	/** True when there are no two-way items. */
	public boolean isEmptyBidi() {
		return this.bidirectionalItems.getItems().isEmpty();
	}
}
