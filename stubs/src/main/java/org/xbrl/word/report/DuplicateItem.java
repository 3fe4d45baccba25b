// Stand-in for the maker's org.xbrl.word.report.DuplicateItem (library not served by any registry):
// a fact found more than once in a build, with the duplicates under it and the distinct values they carry.
package org.xbrl.word.report;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlConcept;
import org.xbrl.word.template.mapping.IMapInfo;

public class DuplicateItem {
	private final Fact fact;
	private final IMapInfo mapInfo;
	private final List<DuplicateSubItem> subItems = new ArrayList<DuplicateSubItem>();

	public DuplicateItem(Fact fact, IMapInfo mapInfo) {
		this.fact = fact;
		this.mapInfo = mapInfo;
	}

	public Fact getFirstFact() {
		return fact;
	}

	public IMapInfo getMapInfo() {
		return mapInfo;
	}

	public XbrlConcept getXbrlConcept() {
		return fact != null ? fact.getConcept() : null;
	}

	public List<DuplicateSubItem> getSubItems() {
		return subItems;
	}

	/** The distinct texts of the first fact and of the duplicates, in order of appearance. */
	public Set<String> getDistictValues() {
		Set<String> values = new LinkedHashSet<String>();
		if (fact != null) {
			values.add(fact.getInnerText());
		}
		for (DuplicateSubItem sub : subItems) {
			if (sub.getTargetFact() != null) {
				values.add(sub.getTargetFact().getInnerText());
			}
		}
		return values;
	}

	public int getDistinctValueCount() {
		return getDistictValues().size();
	}

	/** Drops the duplicates once they have been reported. */
	public void PostClear() {
		subItems.clear();
	}
}
