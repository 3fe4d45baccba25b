// Stand-in for org.xbrl.word.tagging.Channel, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;

/** The channel of an RSS document: its values and items. */
public class Channel extends Item {
	private static final long serialVersionUID = 1L;

	public Channel(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	public List<Item> getItems() {
		List<Item> items = new ArrayList<Item>();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Item)
				items.add((Item) n);
		}
		return items;
	}
}
