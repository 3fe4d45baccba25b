// Stand-in for net.obsavex.xbrl.core.RelationshipSet, a class of a library no registry serves; called members only.
// The relationships of one arc role and link role, with the tree walks the callers make over them.
package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RelationshipSet {
	private final String roleURI;
	private final List<Relationship> relationships = new ArrayList<Relationship>();

	public RelationshipSet(String roleURI) {
		this.roleURI = roleURI;
	}

	public String getRoleURI() {
		return roleURI;
	}

	public void add(Relationship relationship) {
		relationships.add(relationship);
	}

	/**
	 * The relationships from that source, in order.
	 */
	public List<Relationship> getChildren(Object from) {
		List<Relationship> list = new ArrayList<Relationship>();
		for (Relationship r : relationships) {
			if (r.fromTarget() == from || (r.fromTarget() != null && r.fromTarget().equals(from)))
				list.add(r);
		}
		return list;
	}

	/**
	 * The relationships from that source whose arc has that arcrole.
	 */
	public List<Relationship> getChildren(Object from, String arcrole) {
		List<Relationship> list = new ArrayList<Relationship>();
		for (Relationship r : getChildren(from)) {
			if (r.arc() != null && arcrole != null && arcrole.equals(r.arc().getAttributeValue(XbrlDocument.XLINK, "arcrole")))
				list.add(r);
		}
		return list;
	}

	/**
	 * As getChildren(from) (prohibited and overridden relationships are not kept here).
	 */
	public List<Relationship> getChildren(Object from, boolean withProhibited, boolean withOverridden) {
		return getChildren(from);
	}

	/**
	 * Nothing to do: roots are the sources that are no target, found when asked.
	 */
	public void removeRoot(XbrlConcept concept) {
	}

	/**
	 * Removes the relationship and takes its arc out of its link.
	 */
	public void purgeRelationship(Relationship relationship) {
		relationships.remove(relationship);
		if (relationship.arc() != null)
			relationship.arc().detach();
	}

	/**
	 * Removes the relationships to the label, their arcs and the label itself.
	 */
	public void purgeRelationships(Label label) {
		for (Relationship r : new ArrayList<Relationship>(relationships)) {
			if (r.toTarget() == label)
				purgeRelationship(r);
		}
		label.detach();
	}

	public boolean hasChildren(Object from) {
		return !getChildren(from).isEmpty();
	}

	/**
	 * The sources of relationships, each once, in order.
	 */
	public Set<Object> getFromTargets() {
		Set<Object> set = new LinkedHashSet<Object>();
		for (Relationship r : relationships)
			set.add(r.fromTarget());
		return set;
	}

	/**
	 * The sources that are no relationship's target.
	 */
	public Set<Object> getRootNodes() {
		Set<Object> roots = getFromTargets();
		for (Relationship r : relationships)
			roots.remove(r.toTarget());
		return roots;
	}

	/**
	 * Whether the concept is a source or target of a relationship of the set.
	 */
	public boolean contains(XbrlConcept concept) {
		for (Relationship r : relationships) {
			if (r.fromTarget() == concept || r.toTarget() == concept)
				return true;
		}
		return false;
	}

	/**
	 * The concepts reachable from the concept.
	 */
	public Set<XbrlConcept> getDescendantConcepts(XbrlConcept concept) {
		Set<XbrlConcept> set = new LinkedHashSet<XbrlConcept>();
		collect(concept, set);
		return set;
	}

	private void collect(Object from, Set<XbrlConcept> set) {
		for (Relationship r : getChildren(from)) {
			if (r.toTarget() instanceof XbrlConcept && set.add((XbrlConcept) r.toTarget()))
				collect(r.toTarget(), set);
		}
	}
}
