// Stand-in for net.obsavex.xbrl.core.Label, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;

public class Label extends Resource {
	private static final long serialVersionUID = 1L;

	static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	public Label(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * Whether the role is the standard label role.
	 */
	public boolean isStandardRoleURI(String role) {
		return XbrlHelper.STANDARD_LABEL_ROLE.equals(role);
	}

	/**
	 * The xlink:role.
	 */
	public String getRole() {
		return getAttributeValue(XbrlDocument.XLINK, "role");
	}

	/**
	 * The xml:lang.
	 */
	public String getLang() {
		return getAttributeValue(XML_NS, "lang");
	}

	public void setLang(String lang) {
		setAttribute("xml", "lang", XML_NS, lang);
	}

	/**
	 * Marks the label as an xlink resource.
	 */
	public void setXlinkType() {
		setAttribute("xlink", "type", XbrlDocument.XLINK, "resource");
	}
}
