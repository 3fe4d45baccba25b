// Stand-in for org.xbrl.word.tagging.RssDocument, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/** An RSS 2.0 document: rss root, channel and items. */
public class RssDocument extends XdmDocument {
	private static final long serialVersionUID = 1L;

	/** A new document with an empty rss root (version 2.0). */
	public static RssDocument createDocument() {
		RssDocument doc = new RssDocument();
		XdmElement root = doc.createElement("", "rss", "");
		root.setAttribute("version", "2.0");
		doc.appendChild(root);
		return doc;
	}

	@Override
	public XdmElement createElement(String prefix, String localName, String namespaceURI) {
		if (namespaceURI == null || namespaceURI.isEmpty()) {
			if ("channel".equals(localName))
				return new Channel(prefix, localName, namespaceURI, this);
			if ("item".equals(localName))
				return new Item(prefix, localName, namespaceURI, this);
		}
		return super.createElement(prefix, localName, namespaceURI);
	}

	/** A new channel (not yet in the tree). */
	public Channel createChannel() {
		return (Channel) createElement("", "channel", "");
	}

	/** A new item (not yet in the tree). */
	public Item createItem() {
		return (Item) createElement("", "item", "");
	}

	/** The first channel under the root; null when there is none. */
	public Channel getChannel() {
		XdmElement root = getDocumentElement();
		if (root == null)
			return null;
		for (XdmNode n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Channel)
				return (Channel) n;
		}
		return null;
	}
}
