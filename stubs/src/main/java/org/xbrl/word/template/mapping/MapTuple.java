// Stand-in for org.xbrl.word.template.mapping.MapTuple, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** A mapped tuple: its concept, primary and catalog concepts, layout and table settings. */
public class MapTuple extends MapConcept implements ITuple {
	private String primaryConcept;
	private String catalogConcept;
	private String catalogConceptValue;
	private String xtype = "";
	private String rowGroupKey;
	private TupleUsage usage = TupleUsage.Table;
	private String stopWordsAsString;
	private String tableComment;
	private boolean pagination;
	private boolean regularTemplate;
	private boolean staticRows;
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
		return this.primaryConcept;
	}

	/** The name of the child whose concept is the primary concept; with recursive, searched in depth. */
	@Override
	public String getPrimaryTag(boolean recursive) {
		if (StringUtils.isEmpty(this.primaryConcept))
			return null;
		return findTag(this, recursive);
	}

	private String findTag(IMapInfo node, boolean recursive) {
		for (IMapInfo child : node.getChildren()) {
			if (this.primaryConcept.equals(child.getConcept()))
				return child.getName();
			if (recursive) {
				String tag = findTag(child, true);
				if (tag != null)
					return tag;
			}
		}
		return null;
	}

	@Override
	public String getCatalogConcept() {
		return this.catalogConcept;
	}

	@Override
	public String getCatalogConceptValue() {
		return this.catalogConceptValue;
	}

	public String getXtype() {
		return this.xtype;
	}

	public String getRowGroupKey() {
		return this.rowGroupKey;
	}

	public TupleUsage getUsage() {
		return this.usage;
	}

	/** Whether the tuple's rows follow a regular template; inherit is not told apart here. */
	public boolean isRegularTemplate(boolean inherit) {
		return this.regularTemplate;
	}

	public List<ComplexRule> getComplexRules() {
		return this.complexRules;
	}

	/** True when the tuple's rows are fixed (not repeated from data). */
	public boolean isStatic() {
		return this.staticRows;
	}

	public String getStopWordsAsString() {
		return this.stopWordsAsString;
	}

	/** The stop words, split at commas, semicolons or spaces. */
	public List<String> getStopWords() {
		if (StringUtils.isEmpty(this.stopWordsAsString))
			return new ArrayList<String>();
		return Arrays.asList(StringUtils.split(this.stopWordsAsString, ",;，； "));
	}

	public String getTableComment() {
		return this.tableComment;
	}

	public boolean isPagination() {
		return this.pagination;
	}
}
