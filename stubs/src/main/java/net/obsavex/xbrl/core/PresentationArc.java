// Stand-in for net.obsavex.xbrl.core.PresentationArc, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;

public class PresentationArc extends Arc {
	private static final long serialVersionUID = 1L;

	public PresentationArc(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	public String getPreferredLabel() {
		return getAttributeValue("preferredLabel");
	}
}
