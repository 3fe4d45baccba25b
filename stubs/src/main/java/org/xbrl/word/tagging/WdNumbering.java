// Stand-in for org.xbrl.word.tagging.WdNumbering, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/** The root (w:numbering) of a numbering part: abstract numberings and numbering instances. */
public class WdNumbering extends XdmElement {
	private static final long serialVersionUID = 1L;

	public WdNumbering(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/** The numbering instance with that w:numId; null when there is none. */
	public WdNum getNum(String numId) {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof WdNum && numId != null
					&& numId.equals(((WdNum) n).getAttributeValue(WordDocument.W_NS, "numId")))
				return (WdNum) n;
		}
		return null;
	}

	/** The abstract numbering with that w:abstractNumId; null when there is none. */
	XdmElement getAbstractNum(String abstractNumId) {
		for (XdmElement e : elements()) {
			if ("abstractNum".equals(e.getLocalName()) && abstractNumId != null
					&& abstractNumId.equals(e.getAttributeValue(WordDocument.W_NS, "abstractNumId")))
				return e;
		}
		return null;
	}
}
