// Stand-in for net.obsavex.xbrl.core.OpenContextComponent, a class of a library no registry serves; called members only.
// Base of xbrli:segment and xbrli:scenario: dimension members and other (non-dimensional) content.
package net.obsavex.xbrl.core;

import net.obsavex.xbrl.core.dimension.MemberElement;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class OpenContextComponent extends XdmElement {
	private static final long serialVersionUID = 1L;

	public OpenContextComponent(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * The non-dimensional children as text ("" for none or a null component).
	 */
	static String nonDimensionalKey(XdmElement component) {
		StringBuilder sb = new StringBuilder();
		if (component != null) {
			for (XdmNode n = component.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof XdmElement && !(n instanceof MemberElement))
					sb.append(n.getNodeName()).append('=').append(n.getInnerText().trim()).append(';');
			}
		}
		return sb.toString();
	}

	private String fullKey() {
		StringBuilder sb = new StringBuilder(nonDimensionalKey(this));
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof MemberElement)
				sb.append(((MemberElement) n).getDimension()).append('=').append(((MemberElement) n).memberKey()).append(';');
		}
		return sb.toString();
	}

	/**
	 * Same non-dimensional content; a null component counts as empty.
	 */
	public static boolean nonXdtEqual(OpenContextComponent a, OpenContextComponent b) {
		return nonDimensionalKey(a).equals(nonDimensionalKey(b));
	}

	/**
	 * Same content, dimension members included.
	 */
	public boolean XdtEqual(OpenContextComponent other) {
		return other != null && fullKey().equals(other.fullKey());
	}
}
