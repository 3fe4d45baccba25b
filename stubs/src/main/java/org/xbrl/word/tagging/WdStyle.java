// Stand-in for org.xbrl.word.tagging.WdStyle, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/** A style (w:style) of a styles part. */
public class WdStyle extends XdmElement {
	private static final long serialVersionUID = 1L;

	public WdStyle(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * The outline level (0 to 8): the style's own, else from a built-in name "heading N", else the
	 * level of the style it is based on; 9 (body text) when there is none.
	 */
	public int getLevel() {
		WdStyle s = this;
		for (int depth = 0; s != null && depth < 10; depth++) {
			String v = WordDocument.wVal(s, "pPr", "outlineLvl");
			if (v != null) {
				try {
					return Integer.parseInt(v.trim());
				} catch (NumberFormatException e) {
					return 9;
				}
			}
			String name = WordDocument.wVal(s, "name");
			if (name != null && name.toLowerCase().matches("heading [1-9]"))
				return name.charAt(name.length() - 1) - '1';
			String basedOn = WordDocument.wVal(s, "basedOn");
			s = basedOn != null ? find(s.getOwnerDocument(), basedOn) : null;
		}
		return 9;
	}

	/** The style with that id among the root's children; null when there is none. */
	static WdStyle find(XdmDocument doc, String id) {
		XdmElement root = doc != null ? doc.getDocumentElement() : null;
		if (root == null || id == null)
			return null;
		for (XdmNode n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof WdStyle && id.equals(((WdStyle) n).getAttributeValue(WordDocument.styleId)))
				return (WdStyle) n;
		}
		return null;
	}
}
