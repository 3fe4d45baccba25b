// Stand-in for org.xbrl.word.tagging.WdParagraph, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import org.xbrl.word.template.mapping.MapItemType;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/** A paragraph (w:p). */
public class WdParagraph extends TopVisualElement {
	private static final long serialVersionUID = 1L;
	private static final String W14_NS = "http://schemas.microsoft.com/office/word/2010/wordml";

	private String listString;

	public WdParagraph(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/** The text of the paragraph's runs (field codes and deleted text left out). */
	public String getInnerText2() {
		return WordDocument.wordText(this);
	}

	/** The outline level (0 to 8) from the paragraph or its style; 9 for body text. */
	public int getOutlineLevel() {
		String v = WordDocument.wVal(this, "pPr", "outlineLvl");
		if (v == null) {
			String style = WordDocument.wVal(this, "pPr", "pStyle");
			WordDocument doc = getOwnerDocument();
			if (style != null && doc != null)
				return doc.getStyleLevel(style);
			return 9;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return 9;
		}
	}

	/** Sets the paragraph's outline level; 9 or more removes it (body text). */
	public void setOutlineLevel(int level) {
		XdmElement pPr = WordDocument.ensureChild(this, "pPr", true);
		XdmElement lvl = WordDocument.child(pPr, "outlineLvl");
		if (level >= 9 || level < 0) {
			if (lvl != null)
				pPr.removeChild(lvl);
			return;
		}
		if (lvl == null)
			lvl = WordDocument.ensureChild(pPr, "outlineLvl", false);
		lvl.setAttribute(WordDocument.val, String.valueOf(level));
	}

	/** The content control the paragraph is in; null when it is in none. */
	public WdContentControl getParentControl() {
		return WordDocument.ancestor(this, WdContentControl.class);
	}

	/** The w14:paraId of the paragraph; null when it has none. */
	public String getParagraphId() {
		return getAttributeValue(W14_NS, "paraId");
	}

	/** The list number text set for the paragraph; null when none was set. */
	public String getListString() {
		return this.listString;
	}

	public void setListString(String listString) {
		this.listString = listString;
	}

	public WdRange getRange() {
		return new WdRange(this);
	}

	/** Replaces the runs of the paragraph by one run with the text (the first run's format kept). */
	public void setText(String text) {
		XdmElement rPr = null;
		for (XdmNode n = getFirstChild(); n != null;) {
			XdmNode next = n.getNextSibling();
			if (n instanceof XdmElement && WordDocument.W_NS.equals(n.getNamespaceURI())
					&& "r".equals(n.getLocalName())) {
				if (rPr == null)
					rPr = WordDocument.child((XdmElement) n, "rPr");
				removeChild(n);
			}
			n = next;
		}
		XdmDocument doc = super.getOwnerDocument();
		XdmElement r = doc.createElement("w", "r", WordDocument.W_NS);
		if (rPr != null)
			r.appendChild(rPr);
		XdmElement t = doc.createElement("w", "t", WordDocument.W_NS);
		t.setAttribute(WordDocument.xmlSpace, "preserve");
		t.setInnerText(text != null ? text : "");
		r.appendChild(t);
		appendChild(r);
	}

	/** Puts the paragraph into a new content control tagged with the item's name, at its place. */
	public WdContentControl wrapControl(MapItemType item) {
		return WdContentControl.wrap(this, item.getName(), null);
	}
}
