// Stand-in for org.xbrl.word.template.mapping.MapSection, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A section of a mapping: a region of the document with its own version, tuples and options. Plain stand-in:
 * mapping files are not read into nodes, so what only a file would set has its default here.
 */
public class MapSection extends MapInfo implements IExtendRegion, IControlRegion {
	private final List<VirtualTuple> tupleRef = new ArrayList<VirtualTuple>();

	public MapSection() {
	}

	public MapSection(DocumentMapping ownerDocument) {
		super(ownerDocument);
	}

	@Override
	public MapType getMapType() {
		return MapType.Section;
	}

	/** The title set, else the caption (neither is set here). */
	public String getTitle() {
		return getCaption();
	}

	public BigDecimal getVersion() {
		return BigDecimal.ZERO;
	}

	public String getTupleConcept() {
		return null;
	}

	public String getPrimarySection() {
		return null;
	}

	public String getOptionTargetConcept() {
		return null;
	}

	public String getOptionTargetConceptValue() {
		return null;
	}

	public int getSpecial() {
		return 0;
	}

	public boolean isRepeatable() {
		return false;
	}

	/** How the section repeats. */
	public RepeatType getRepeatable() {
		return RepeatType.None;
	}

	public SectionStatus getSectionStatus() {
		return SectionStatus.None;
	}

	/** The report types the section applies to, separated by "|". */
	public String getRelatedReportTypes() {
		return null;
	}

	/** The virtual tuple of the section with that id; as no virtual tuple has an id here, null. */
	public VirtualTuple lookupVirtualTuple(String id) {
		return null;
	}

	@Override
	public List<VirtualTuple> getTupleRef() {
		return this.tupleRef;
	}

	/** True when an item of the list sits below this section. */
	public boolean containsColGroup(List<MapItemType> items) {
		return containsAny(items);
	}

	/** True when an item of the list sits below this section. */
	public boolean containsRowGroup(List<MapItemType> items) {
		return containsAny(items);
	}

	private boolean containsAny(List<MapItemType> items) {
		List<MapItemType> mine = new ArrayList<MapItemType>();
		getChildItems(mine);
		for (MapItemType item : items) {
			if (mine.contains(item))
				return true;
		}
		return false;
	}
}
