// Stand-in for net.obsavex.xbrl.core.dimension.MemberElement, a class of a library no registry serves; called members only.
// Base of xbrldi:explicitMember and xbrldi:typedMember: the dimension attribute and the member content.
package net.obsavex.xbrl.core.dimension;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public abstract class MemberElement extends XdmElement {
	private static final long serialVersionUID = 1L;

	protected MemberElement(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * The dimension attribute (a prefixed name) resolved in scope; null when absent.
	 */
	public QName getDimension() {
		return resolve(getAttributeValue("dimension"));
	}

	QName resolve(String prefixedName) {
		if (prefixedName == null)
			return null;
		String text = prefixedName.trim();
		int colon = text.indexOf(':');
		String ns = getNamespaceOfPrefix(colon < 0 ? "" : text.substring(0, colon));
		return IQName.get(ns == null ? "" : ns, text.substring(colon + 1));
	}

	/**
	 * The member as compared: the member name for an explicit member, the content text for a typed one.
	 */
	public abstract String memberKey();

	/**
	 * Same dimension and member.
	 */
	public boolean XdtEqual(MemberElement other) {
		return other != null && String.valueOf(getDimension()).equals(String.valueOf(other.getDimension()))
				&& memberKey().equals(other.memberKey());
	}
}
