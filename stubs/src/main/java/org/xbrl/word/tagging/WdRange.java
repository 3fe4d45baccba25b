// Stand-in for org.xbrl.word.tagging.WdRange, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import system.qizx.xdm.XdmElement;

/** The content of an element seen as a range of text. */
public class WdRange {
	private final XdmElement element;

	public WdRange(XdmElement element) {
		this.element = element;
	}

	public String getText() {
		return ToText();
	}

	/** The text of the runs in the range; empty for no element. */
	public String ToText() {
		return this.element != null ? WordDocument.wordText(this.element) : "";
	}
}
