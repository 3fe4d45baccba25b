// Stand-in for org.xbrl.word.template.mapping.MapSection, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** A section of a mapping: a region of the document with its own version, tuples and options. */
public class MapSection extends MapInfo implements IExtendRegion, IControlRegion {
	private String title;
	private BigDecimal version = BigDecimal.ZERO;
	private String tupleConcept;
	private String primarySection;
	private String optionTargetConcept;
	private String optionTargetConceptValue;
	private int special;
	private boolean repeatable;
	private RepeatType repeatType = RepeatType.None;
	private SectionStatus sectionStatus = SectionStatus.None;
	private String relatedReportTypes;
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

	/** The title set, else the caption. */
	public String getTitle() {
		return this.title != null ? this.title : getCaption();
	}

	public BigDecimal getVersion() {
		return this.version;
	}

	public String getTupleConcept() {
		return this.tupleConcept;
	}

	public String getPrimarySection() {
		return this.primarySection;
	}

	public String getOptionTargetConcept() {
		return this.optionTargetConcept;
	}

	public String getOptionTargetConceptValue() {
		return this.optionTargetConceptValue;
	}

	public int getSpecial() {
		return this.special;
	}

	public boolean isRepeatable() {
		return this.repeatable;
	}

	/** How the section repeats. */
	public RepeatType getRepeatable() {
		return this.repeatType;
	}

	public SectionStatus getSectionStatus() {
		return this.sectionStatus;
	}

	/** The report types the section applies to, separated by "|". */
	public String getRelatedReportTypes() {
		return this.relatedReportTypes;
	}

	/** The virtual tuple of the section with that id; null when there is none. */
	public VirtualTuple lookupVirtualTuple(String id) {
		for (VirtualTuple t : this.tupleRef) {
			if (id != null && id.equals(t.getId()))
				return t;
		}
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
