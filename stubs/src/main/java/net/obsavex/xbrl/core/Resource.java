// Stand-in for net.obsavex.xbrl.core.Resource, a class of a library no registry serves; called members only.
// An xlink resource of an extended link (a label, a reference, a footnote...).
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class Resource extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Resource(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
}
