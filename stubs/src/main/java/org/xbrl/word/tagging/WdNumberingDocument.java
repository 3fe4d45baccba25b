// Stand-in for org.xbrl.word.tagging.WdNumberingDocument, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/** A numbering part (word/numbering.xml): its root becomes a WdNumbering, its w:num and w:lvl typed too. */
public class WdNumberingDocument extends XdmDocument {
	private static final long serialVersionUID = 1L;

	@Override
	public XdmElement createElement(String prefix, String localName, String namespaceURI) {
		if (WordDocument.W_NS.equals(namespaceURI)) {
			switch (localName) {
			case "numbering":
				return new WdNumbering(prefix, localName, namespaceURI, this);
			case "num":
				return new WdNum(prefix, localName, namespaceURI, this);
			case "lvl":
				return new WdLvl(prefix, localName, namespaceURI, this);
			default:
				break;
			}
		}
		return super.createElement(prefix, localName, namespaceURI);
	}
}
