// Stand-in for net.obsavex.xbrl.core.dimension.ExplicitMember, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core.dimension;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;

public class ExplicitMember extends MemberElement {
	private static final long serialVersionUID = 1L;

	public ExplicitMember(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * The member: the content (a prefixed name) resolved in scope.
	 */
	public QName getDimensionContent() {
		return resolve(getInnerText());
	}

	@Override
	public String memberKey() {
		return String.valueOf(getDimensionContent());
	}
}
