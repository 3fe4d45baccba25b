// Stand-in for net.obsavex.xbrl.core.dimension.TypedMember, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core.dimension;

import system.qizx.xdm.XdmDocument;

public class TypedMember extends MemberElement {
	private static final long serialVersionUID = 1L;

	public TypedMember(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	@Override
	public String memberKey() {
		return getInnerText().trim();
	}
}
