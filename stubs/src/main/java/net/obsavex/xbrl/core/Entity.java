// Stand-in for net.obsavex.xbrl.core.Entity, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class Entity extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Entity(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	private Identifier getIdentifier() {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Identifier)
				return (Identifier) n;
		}
		return null;
	}

	private Segment getSegment() {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Segment)
				return (Segment) n;
		}
		return null;
	}

	/**
	 * Same scheme and identifier, and the same segment content other than dimension members.
	 */
	public boolean nonXdtEqual(Entity other) {
		if (other == null)
			return false;
		Identifier i1 = getIdentifier();
		Identifier i2 = other.getIdentifier();
		if (i1 == null || i2 == null)
			return i1 == i2;
		return String.valueOf(i1.getScheme()).equals(String.valueOf(i2.getScheme()))
				&& i1.getInnerText().trim().equals(i2.getInnerText().trim())
				&& OpenContextComponent.nonXdtEqual(getSegment(), other.getSegment());
	}
}
