/*
 * Holds what one mapped section is bound to: a concept name, its label, the cell text, a fact and
 * the set of HTML controls that show it. addControl gathers the controls and containsControl tests
 * them. Both ignore null.
 */
package net.obsavex.cloud.html.validation;

import java.util.HashSet;
import java.util.Set;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.xbrl.core.Fact;

import org.xbrl.word.template.mapping.MapSection;

class SectionBinding {

	private MapSection section;
	private String concept;
	private String cellValue;
	private String conceptLabel;
	/**
	 * A HashSet, so adding the same control twice keeps one entry. Membership depends on
	 * HtmlControl's equals and hashCode.
	 */
	private Set<HtmlControl> controls = new HashSet<HtmlControl>();
	private Fact fact;

	Fact getFact() {
		return fact;
	}

	void setFact(Fact fact) {
		this.fact = fact;
	}

	void addControl(HtmlControl c) {
		if (c != null)
			controls.add(c);
	}

	String getConceptLabel() {
		return conceptLabel;
	}

	void setConceptLabel(String conceptLabel) {
		this.conceptLabel = conceptLabel;
	}

	MapSection getSection() {
		return section;
	}

	void setSection(MapSection section) {
		this.section = section;
	}

	String getConcept() {
		return concept;
	}

	void setConcept(String concept) {
		this.concept = concept;
	}

	String getCellValue() {
		return cellValue;
	}

	void setCellValue(String cellValue) {
		this.cellValue = cellValue;
	}

	/**
	 * A null control answers false without querying the set.
	 */
	boolean containsControl(HtmlControl ctrl) {
		if(ctrl !=null){
			return controls.contains(ctrl);
		}
		return false;
	}

}
