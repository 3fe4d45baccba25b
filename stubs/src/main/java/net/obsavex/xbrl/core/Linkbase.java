// Stand-in for net.obsavex.xbrl.core.Linkbase, a class of a library no registry serves; called members only.
// The link:linkbase element: its extended links and role/arcrole references are its children.
package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class Linkbase extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Linkbase(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	@Override
	public XbrlDocument getOwnerDocument() {
		XdmDocument doc = super.getOwnerDocument();
		return doc instanceof XbrlDocument ? (XbrlDocument) doc : null;
	}

	/**
	 * Inserts the node as the first child.
	 */
	public void prependChild(XdmNode node) {
		insertBefore(node, getFirstChild());
	}

	/**
	 * A new extended link of that element name (not yet in the tree).
	 */
	public ExtendedLink createExtendedLink(QName name) {
		ExtendedLink link = new ExtendedLink("link", name.getLocalPart(), name.getNamespaceURI(), super.getOwnerDocument());
		link.setAttribute("xlink", "type", XbrlDocument.XLINK, "extended");
		return link;
	}

	/**
	 * A new extended link of that element name and role, appended.
	 */
	public ExtendedLink addExtendedLink(QName name, String role) {
		ExtendedLink link = createExtendedLink(name);
		link.setRole(role);
		appendChild(link);
		return link;
	}

	/**
	 * The child extended links of that element name.
	 */
	public List<ExtendedLink> getExtendedLinks(QName name) {
		List<ExtendedLink> list = new ArrayList<ExtendedLink>();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof ExtendedLink && name.equals(n.getNodeName()))
				list.add((ExtendedLink) n);
		}
		return list;
	}

	/**
	 * The child extended links of that element name and role.
	 */
	public List<ExtendedLink> getExtendedLinks(QName name, String role) {
		List<ExtendedLink> list = new ArrayList<ExtendedLink>();
		for (ExtendedLink link : getExtendedLinks(name)) {
			if (String.valueOf(role).equals(link.getRole()))
				list.add(link);
		}
		return list;
	}

	/**
	 * The first child extended link of that element name and role, or null.
	 */
	public ExtendedLink getExtendedLink(QName name, String role) {
		List<ExtendedLink> list = getExtendedLinks(name, role);
		return list.isEmpty() ? null : list.get(0);
	}

	private XdmElement childWith(String localName, String attribute, String value) {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof XdmElement && localName.equals(n.getLocalName())
					&& value != null && value.equals(((XdmElement) n).getAttributeValue(attribute)))
				return (XdmElement) n;
		}
		return null;
	}

	/**
	 * The link:roleRef for that role, or null.
	 */
	public XdmElement getRoleRef(String roleURI) {
		return childWith("roleRef", "roleURI", roleURI);
	}

	/**
	 * A new link:roleRef to the role type (not yet in the tree).
	 */
	public XdmElement createRoleRef(RoleType roleType) {
		RoleRef ref = new RoleRef("link", "roleRef", QNameConstants.LINK, super.getOwnerDocument());
		ref.setAttribute("roleURI", roleType.getRoleURI());
		ref.setAttribute("xlink", "type", XbrlDocument.XLINK, "simple");
		ref.setAttribute("xlink", "href", XbrlDocument.XLINK, "#" + roleType.getId());
		return ref;
	}

	/**
	 * Adds a link:roleRef to the role type, as the first child.
	 */
	public void addRoleRef(RoleType roleType) {
		prependChild(createRoleRef(roleType));
	}

	/**
	 * The link:arcroleRef for that arcrole, or null.
	 */
	public XdmElement getArcroleRef(String arcroleURI) {
		return childWith("arcroleRef", "arcroleURI", arcroleURI);
	}

	/**
	 * A new link:arcroleRef (not yet in the tree).
	 */
	public ArcroleRef createArcroleRef() {
		return new ArcroleRef("link", "arcroleRef", QNameConstants.LINK, super.getOwnerDocument());
	}
}
