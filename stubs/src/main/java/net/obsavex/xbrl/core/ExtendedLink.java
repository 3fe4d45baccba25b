// Stand-in for net.obsavex.xbrl.core.ExtendedLink, a class of a library no registry serves; called members only.
// An extended link: its locators, resources and arcs are its children.
package net.obsavex.xbrl.core;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class ExtendedLink extends XdmElement {
	private static final long serialVersionUID = 1L;

	public ExtendedLink(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	@Override
	public XbrlDocument getOwnerDocument() {
		XdmDocument doc = super.getOwnerDocument();
		return doc instanceof XbrlDocument ? (XbrlDocument) doc : null;
	}

	/**
	 * The xlink:role.
	 */
	public String getRole() {
		return getAttributeValue(XbrlDocument.XLINK, "role");
	}

	public void setRole(String role) {
		setAttribute("xlink", "role", XbrlDocument.XLINK, role);
	}

	/**
	 * The xml:lang of the first resource; "" when there is none.
	 */
	public String getFirstResourceLang() {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Resource) {
				String lang = ((Resource) n).getAttributeValue(Label.XML_NS, "lang");
				return lang != null ? lang : "";
			}
		}
		return "";
	}

	/**
	 * A new resource of that element name, xlink:label and xlink:role (not yet in the tree).
	 */
	public Resource createResource(QName name, String label, String role) {
		XdmDocument doc = super.getOwnerDocument();
		XdmElement e = doc.createElement("link", name.getLocalPart(), name.getNamespaceURI());
		Resource resource = e instanceof Resource ? (Resource) e : new Resource("link", name.getLocalPart(), name.getNamespaceURI(), doc);
		resource.setAttribute("xlink", "type", XbrlDocument.XLINK, "resource");
		resource.setAttribute("xlink", "label", XbrlDocument.XLINK, label);
		resource.setAttribute("xlink", "role", XbrlDocument.XLINK, role);
		return resource;
	}

	/**
	 * A new locator of the concept with that xlink:label (not yet in the tree); its href is the concept's schema
	 * and id.
	 */
	public Loc createLoc(XbrlConcept concept, String label) {
		Loc loc = new Loc("link", "loc", QNameConstants.LINK, super.getOwnerDocument());
		loc.setConcept(concept);
		loc.setAttribute("xlink", "type", XbrlDocument.XLINK, "locator");
		String schema = concept.getSchema() != null ? concept.getSchema().getBaseURI() : null;
		loc.setAttribute("xlink", "href", XbrlDocument.XLINK, (schema != null ? schema : "") + "#" + concept.getId());
		loc.setAttribute("xlink", "label", XbrlDocument.XLINK, label);
		return loc;
	}

	/**
	 * A new arc of that element name, arcrole and order (not yet in the tree).
	 */
	public Arc createArc(QName name, String arcrole, String order) {
		XdmDocument doc = super.getOwnerDocument();
		XdmElement e = doc.createElement("link", name.getLocalPart(), name.getNamespaceURI());
		Arc arc = e instanceof Arc ? (Arc) e : new Arc("link", name.getLocalPart(), name.getNamespaceURI(), doc);
		arc.setAttribute("xlink", "type", XbrlDocument.XLINK, "arc");
		arc.setAttribute("xlink", "arcrole", XbrlDocument.XLINK, arcrole);
		if (order != null)
			arc.setAttribute("order", order);
		return arc;
	}
}
