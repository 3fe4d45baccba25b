// Stand-in for org.xbrl.word.tagging.Item, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/** An item of an RSS channel: named values as child elements. */
public class Item extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Item(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/** The text of the child element with that name; null when there is none. */
	public String getValue(String name) {
		XdmElement e = find(name);
		return e != null ? e.getInnerText() : null;
	}

	/** Sets the text of the child element with that name, adding the element when there is none. */
	public void setValue(String name, String value) {
		XdmElement e = find(name);
		if (e == null) {
			e = getOwnerDocument().createElement("", name, "");
			appendChild(e);
		}
		e.setInnerText(value != null ? value : "");
	}

	private XdmElement find(String name) {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof XdmElement && !(n instanceof Item) && name.equals(n.getLocalName()))
				return (XdmElement) n;
		}
		return null;
	}
}
