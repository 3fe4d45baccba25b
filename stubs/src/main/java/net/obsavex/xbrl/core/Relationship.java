// Stand-in for net.obsavex.xbrl.core.Relationship, a class of a library no registry serves; called members only.
// A relationship of a DTS: from and to (concepts or resources) and the arc that makes it.
package net.obsavex.xbrl.core;

public class Relationship {
	private final Object from;
	private final Object to;
	private final Arc arc;
	private final Loc fromPoint;

	public Relationship(Object from, Object to, Arc arc, Loc fromPoint) {
		this.from = from;
		this.to = to;
		this.arc = arc;
		this.fromPoint = fromPoint;
	}

	/**
	 * The locator the relationship starts at, or null.
	 */
	public Loc fromPoint() {
		return fromPoint;
	}

	/**
	 * Relationships here can be changed; false.
	 */
	public boolean isReadOnly() {
		return false;
	}

	public Object fromTarget() {
		return from;
	}

	public Object toTarget() {
		return to;
	}

	/**
	 * The target when it is a concept, else null.
	 */
	public XbrlConcept toConcept() {
		return to instanceof XbrlConcept ? (XbrlConcept) to : null;
	}

	public Arc arc() {
		return arc;
	}

	/**
	 * Optional use (also when there is no arc).
	 */
	public boolean isOptional() {
		return arc == null || arc.getUse() == ArcUse.Optional;
	}
}
