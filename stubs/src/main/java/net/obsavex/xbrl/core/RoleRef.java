// Stand-in for net.obsavex.xbrl.core.RoleRef, a class of a library no registry serves; called members only.
// A link:roleRef element.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class RoleRef extends XdmElement {
	private static final long serialVersionUID = 1L;

	public RoleRef(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
}
