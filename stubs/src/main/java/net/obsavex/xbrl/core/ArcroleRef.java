// Stand-in for net.obsavex.xbrl.core.ArcroleRef, a class of a library no registry serves; called members only.
// A link:arcroleRef element.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class ArcroleRef extends XdmElement {
	private static final long serialVersionUID = 1L;

	public ArcroleRef(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * Points the reference at the arcrole type (arcroleURI and xlink:href).
	 */
	public void setArcroleType(ArcroleType arcroleType) {
		setAttribute("arcroleURI", arcroleType.getArcroleURI());
		setAttribute("xlink", "type", XbrlDocument.XLINK, "simple");
		setAttribute("xlink", "href", XbrlDocument.XLINK, "#" + arcroleType.getId());
	}
}
