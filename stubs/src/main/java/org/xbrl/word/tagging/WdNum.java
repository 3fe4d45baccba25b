// Stand-in for org.xbrl.word.tagging.WdNum, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/** A numbering instance (w:num): refers to an abstract numbering, may override its levels. */
public class WdNum extends XdmElement {
	private static final long serialVersionUID = 1L;

	public WdNum(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/** The level with that w:ilvl: an override of this instance, else of the abstract numbering. */
	public WdLvl getLevel(String ilvl) {
		for (XdmElement e : elements()) {
			if ("lvlOverride".equals(e.getLocalName()) && ilvl != null
					&& ilvl.equals(e.getAttributeValue(WordDocument.W_NS, "ilvl"))) {
				WdLvl lvl = find(e, ilvl);
				if (lvl != null)
					return lvl;
			}
		}
		String abstractId = WordDocument.wVal(this, "abstractNumId");
		XdmElement abs = getParent() instanceof WdNumbering ? ((WdNumbering) getParent()).getAbstractNum(abstractId)
				: null;
		return abs != null ? find(abs, ilvl) : null;
	}

	private static WdLvl find(XdmElement e, String ilvl) {
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof WdLvl && ilvl != null && ilvl.equals(((WdLvl) n).getAttributeValue(WordDocument.W_NS, "ilvl")))
				return (WdLvl) n;
		}
		return null;
	}
}
