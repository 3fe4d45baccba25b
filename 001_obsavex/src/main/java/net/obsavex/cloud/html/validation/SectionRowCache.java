/*
 * Caches rows that XdbService returns for each name, always querying with the params given to the
 * constructor. It also keeps a positive count for each section, but only for sections registered
 * through addSection. putSectionCount needs at least one addSection call first, because the
 * sections set starts as null.
 */
package net.obsavex.cloud.html.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.XdbService;

import org.apache.commons.beanutils.DynaBean;
import org.xbrl.word.template.mapping.MapSection;

class SectionRowCache {
	private Map<MapSection, Integer> sectionCounts = new HashMap<MapSection, Integer>();
	private Map<String, List<DynaBean>> rowCache = new HashMap<String, List<DynaBean>>();
	private XdbService service;
	private XdbParams params;

	SectionRowCache(XdbService service, XdbParams params) {
		this.service = service;
		this.params = params;
	}

	/**
	 * Null until the first non-null section is added.
	 */
	private Set<MapSection> sections;

	Set<MapSection> getSections() {
		return sections;
	}

	/**
	 * Only the first call for a name reaches the service. A null result is stored as an empty
	 * list, so it is not fetched again, and every caller gets the same list instance for that
	 * name.
	 */
	List<DynaBean> query(String name) {
		List<DynaBean> rows = rowCache.get(name);
		if (rows == null) {
			rows = service.getRows(name, params);
			if (rows == null) {
				rows = new ArrayList<DynaBean>(0);
			}
			rowCache.put(name, rows);
		}
		return rows;
	}

	/**
	 * Counts of zero or less are never stored and do not remove an existing entry. A section at 1
	 * that is incremented by -2 computes -1, and its stored count stays 1.
	 */
	void putSectionCount(MapSection section, int count) {
		if (count > 0 && sections.contains(section)) {
			sectionCounts.put(section, count);
		}
	}

	/**
	 * Adds n to the count of a section registered by addSection; other sections are not counted.
	 */
	void increment(MapSection section, int n) {
		if (sections != null && sections.contains(section)) {
			Integer count = sectionCounts.get(section);
			// A missing entry counts as 0. A stored 3 plus n = 2 stores 5.
			putSectionCount(section, (count == null ? 0 : count) + n);
		}
	}

	/**
	 * True only once a positive count has been stored for the section.
	 */
	boolean hasSectionCount(MapSection section) {
		return sectionCounts.containsKey(section);
	}

	Collection<String> keys;

	void addSection(MapSection section) {
		if (section != null) {
			if (sections == null)
				sections = new HashSet<MapSection>();
			sections.add(section);
		}
	}
}
