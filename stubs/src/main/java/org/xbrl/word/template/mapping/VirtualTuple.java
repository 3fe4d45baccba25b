// Stand-in for org.xbrl.word.template.mapping.VirtualTuple, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A tuple a region extends into: id, tuple concept, direction and default number of rows. */
public class VirtualTuple {
	private String id;
	private String tupleConcept;
	private ExtendDirection orientation = ExtendDirection.Down;
	private int defaultRows;

	/** A tuple node with the virtual tuple's id as name and its tuple concept. */
	public MapTuple asTuple() {
		MapTuple tuple = new MapTuple();
		tuple.setName(this.id);
		tuple.setConcept(this.tupleConcept);
		return tuple;
	}

	public String getId() {
		return this.id;
	}

	public String getTupleConcept() {
		return this.tupleConcept;
	}

	public ExtendDirection getOrientation() {
		return this.orientation;
	}

	public int getDefaultRows() {
		return this.defaultRows;
	}
}
