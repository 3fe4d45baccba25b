// Stand-in for org.xbrl.word.template.mapping.ITuple, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A mapping node that stands for an XBRL tuple. */
public interface ITuple extends IMapInfo {
	void setConcept(String concept);

	String getPrimaryConcept();

	/** The name of the child holding the primary concept; null when there is none. */
	String getPrimaryTag(boolean recursive);

	String getCatalogConcept();

	String getCatalogConceptValue();
}
