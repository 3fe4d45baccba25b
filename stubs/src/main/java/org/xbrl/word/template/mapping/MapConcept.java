// Stand-in for org.xbrl.word.template.mapping.MapConcept, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import net.obsavex.xbrl.core.XbrlConcept;

/** A mapping node bound to an XBRL concept: the base of items and tuples. */
public abstract class MapConcept extends MapInfo {
	private CompareType compareType;
	private XbrlConcept extendConcept;

	protected MapConcept() {
	}

	protected MapConcept(DocumentMapping ownerDocument) {
		super(ownerDocument);
	}

	/** No custom type is read from a mapping file here: null. */
	public String getCustomType() {
		return null;
	}

	public CompareType getCompareType() {
		return this.compareType;
	}

	public void setCompareType(CompareType compareType) {
		this.compareType = compareType;
	}

	/** The concept to build when the node has no concept of its own; null when there is none. */
	public XbrlConcept getExtendConcept() {
		return this.extendConcept;
	}

	public void setExtendConcept(XbrlConcept extendConcept) {
		this.extendConcept = extendConcept;
	}

	/** Plain stand-in: the extension is kept as set; nothing to update. */
	public void updateExtendInfo() {
	}

	public boolean isNecessary() {
		return false;
	}
}
