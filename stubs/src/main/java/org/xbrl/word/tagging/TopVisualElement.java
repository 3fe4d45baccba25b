// Stand-in for org.xbrl.word.tagging.TopVisualElement, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.List;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/** A paragraph or table at the top level of the document body. */
public abstract class TopVisualElement extends XdmElement {
	private static final long serialVersionUID = 1L;

	protected TopVisualElement(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	public boolean isParagraph() {
		return this instanceof WdParagraph;
	}

	/** True when a content control is inside this element. */
	public boolean isWithControl() {
		return !WordDocument.descendants(this, WdContentControl.class).isEmpty();
	}

	/** The last of the headings (in document order) that comes before or at this element; null when none does. */
	public OutlineNode getHeader(List<OutlineNode> headings) {
		int order = getDocumentOrder();
		OutlineNode header = null;
		for (OutlineNode node : headings) {
			WdParagraph p = node.getParagraph();
			if (p != null && p.getOwnerDocument() == getOwnerDocument() && p.getDocumentOrder() <= order)
				header = node;
		}
		return header;
	}

	/** The heading of this element in the outline; the flag is not told apart here. */
	public OutlineNode getHeader(OutlineTree outline, boolean nearest) {
		return outline != null ? getHeader(outline.getOutlineList()) : null;
	}

	/** The Word document of the element; null when it belongs to another kind of document. */
	@Override
	public WordDocument getOwnerDocument() {
		XdmDocument doc = super.getOwnerDocument();
		return doc instanceof WordDocument ? (WordDocument) doc : null;
	}
}
