// Stand-in for org.xbrl.word.template.MatchResult, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import net.obsavex.xbrl.core.TaxonomySet;

import org.xbrl.word.template.mapping.DocumentMapping;

/** The result of matching a value to select options: the matched value and its x and y parts. */
public class MatchResult {
	private TaxonomySet dts;
	private DocumentMapping mapping;
	private String value;
	private String x;
	private String y;

	public void setDTS(TaxonomySet dts) {
		this.dts = dts;
	}

	public void setMapping(DocumentMapping mapping) {
		this.mapping = mapping;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getX() {
		return this.x;
	}

	public String getY() {
		return this.y;
	}
}
