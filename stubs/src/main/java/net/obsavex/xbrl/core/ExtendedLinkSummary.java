// Stand-in for net.obsavex.xbrl.core.ExtendedLinkSummary, a class of a library no registry serves; called members only.
// The relationships of one extended link: adding one writes its locators and arc into the link and records it.
package net.obsavex.xbrl.core;

import java.util.Map;

import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class ExtendedLinkSummary {
	private final ExtendedLink link;
	private final RelationshipSet relationships;

	public ExtendedLinkSummary(ExtendedLink link, TaxonomySet taxonomySet) {
		this.link = link;
		this.relationships = new RelationshipSet(link != null ? link.getRole() : null);
	}

	public ExtendedLink getExtendedLink() {
		return link;
	}

	public RelationshipSet getRelationshipSet() {
		return relationships;
	}

	/**
	 * An xlink:label not yet used in the link: base, else base_1, base_2, ...
	 */
	public String getNextLabel(String base) {
		String label = base;
		for (int i = 1; isUsed(label); i++)
			label = base + "_" + i;
		return label;
	}

	private boolean isUsed(String label) {
		for (XdmNode n = link.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof XdmElement && label.equals(((XdmElement) n).getAttributeValue(XbrlDocument.XLINK, "label")))
				return true;
		}
		return false;
	}

	private Loc locate(XbrlConcept concept) {
		Loc loc = link.createLoc(concept, getNextLabel(concept.getName()));
		link.appendChild(loc);
		return loc;
	}

	private Arc connect(String from, String to, QName arcName, String arcRole, String order) {
		Arc arc = link.createArc(arcName, arcRole, order);
		arc.setAttribute("xlink", "from", XbrlDocument.XLINK, from);
		arc.setAttribute("xlink", "to", XbrlDocument.XLINK, to);
		link.appendChild(arc);
		return arc;
	}

	private static String label(XdmElement e) {
		return e.getAttributeValue(XbrlDocument.XLINK, "label");
	}

	/**
	 * A concept-label relationship.
	 */
	public void addRelationship(XbrlConcept concept, Label label, String order) {
		Loc loc = locate(concept);
		Arc arc = connect(label(loc), label(label), QNameConstants.labelArc, "http://www.xbrl.org/2003/arcrole/concept-label", order);
		relationships.add(new Relationship(concept, label, arc, loc));
	}

	/**
	 * A concept-concept relationship with an arc of that name and arc role.
	 */
	public void addRelationship(XbrlConcept from, XbrlConcept to, QName arcName, String arcRole) {
		addRelationship(from, to, arcName, arcRole, null, 0, ArcUse.Optional, null);
	}

	/**
	 * A concept-concept relationship with an arc of that name, arc role, order and further arc attributes.
	 */
	public void addRelationship(XbrlConcept from, XbrlConcept to, QName arcName, String arcRole, String order, int priority,
			ArcUse use, Map<?, ?> attributes) {
		Loc fromLoc = locate(from);
		Loc toLoc = locate(to);
		Arc arc = connect(label(fromLoc), label(toLoc), arcName, arcRole, order);
		if (priority != 0)
			arc.setAttribute("priority", Integer.toString(priority));
		if (attributes != null) {
			for (Map.Entry<?, ?> e : attributes.entrySet()) {
				if (e.getKey() != null && e.getValue() != null)
					arc.setAttribute(e.getKey().toString(), e.getValue().toString());
			}
		}
		relationships.add(new Relationship(from, to, arc, fromLoc));
	}

	/**
	 * Records the relationship of locator, resource and arc already written into the link.
	 */
	public void addRelationship(Loc from, Resource to, Arc arc) {
		relationships.add(new Relationship(from.getConcept() != null ? from.getConcept() : from, to, arc, from));
	}
}
