// Stand-in for net.obsavex.xbrl.core.GenericLabel, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;

public class GenericLabel extends Resource {
	private static final long serialVersionUID = 1L;

	public GenericLabel(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * The xml:lang.
	 */
	public String getLang() {
		return getAttributeValue(Label.XML_NS, "lang");
	}
}
