// Stand-in for org.xbrl.word.template.mapping.MapTuple, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * A mapped tuple: its concept, primary and catalog concepts, layout and table settings. Plain stand-in: mapping
 * files are not read into nodes, so what only a file would set has its default here.
 */
public class MapTuple extends MapTupleBase implements ITuple {
	private final List<ComplexRule> complexRules = new ArrayList<ComplexRule>();

	public MapTuple() {
	}

	public MapTuple(DocumentMapping ownerDocument) {
		super(ownerDocument);
	}

	@Override
	public MapType getMapType() {
		return MapType.Tuple;
	}

	@Override
	public String getPrimaryConcept() {
		return null;
	}

	/** The name of the child holding the primary concept; as none is set here, null. */
	@Override
	public String getPrimaryTag(boolean recursive) {
		return null;
	}

	@Override
	public String getCatalogConcept() {
		return null;
	}

	@Override
	public String getCatalogConceptValue() {
		return null;
	}

	/** Whether the tuple's rows follow a regular template; inherit is not told apart here. */
	public boolean isRegularTemplate(boolean inherit) {
		return false;
	}

	public List<ComplexRule> getComplexRules() {
		return this.complexRules;
	}

	/** True when the tuple's rows are fixed (not repeated from data). */
	public boolean isStatic() {
		return false;
	}

	public String getStopWordsAsString() {
		return null;
	}

	/** The stop words; none are set here (an empty list). */
	public List<String> getStopWords() {
		return new ArrayList<String>();
	}

	public String getTableComment() {
		return null;
	}

	public boolean isPagination() {
		return false;
	}
}
