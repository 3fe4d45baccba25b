// Stand-in for net.obsavex.xbrl.core.Loc, a class of a library no registry serves; called members only.
// An xlink locator of an extended link, pointing at a concept.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class Loc extends XdmElement {
	private static final long serialVersionUID = 1L;

	private transient XbrlConcept concept;

	public Loc(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * The concept the locator was made for (null for one read from a document).
	 */
	public XbrlConcept getConcept() {
		return concept;
	}

	void setConcept(XbrlConcept concept) {
		this.concept = concept;
	}
}
