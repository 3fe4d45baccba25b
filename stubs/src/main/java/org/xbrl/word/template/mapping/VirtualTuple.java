// Stand-in for org.xbrl.word.template.mapping.VirtualTuple, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/**
 * A tuple a region extends into: id, tuple concept, direction and default number of rows. Plain stand-in: these
 * come from mapping files, which are not read here, so none is set (downwards, no rows).
 */
public class VirtualTuple {
	/** A tuple node with the virtual tuple's id as name and its tuple concept (neither is set here). */
	public MapTuple asTuple() {
		return new MapTuple();
	}

	public String getId() {
		return null;
	}

	public String getTupleConcept() {
		return null;
	}

	public ExtendDirection getOrientation() {
		return ExtendDirection.Down;
	}

	public int getDefaultRows() {
		return 0;
	}
}
