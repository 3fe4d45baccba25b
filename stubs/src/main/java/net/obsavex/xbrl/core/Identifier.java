// Stand-in for net.obsavex.xbrl.core.Identifier, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class Identifier extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Identifier(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	public String getScheme() {
		return getAttributeValue("scheme");
	}
}
