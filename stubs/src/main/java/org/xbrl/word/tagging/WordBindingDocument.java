// Stand-in (named here) for the type org.xbrl.word.tagging.WordDocument.getBindingDocument() returns in the maker's library, which no registry serves; called members only.
package org.xbrl.word.tagging;

import system.qizx.xdm.XdmElement;

/** The binding of a template's sections to document content. Plain stand-in: it binds nothing. */
public class WordBindingDocument {
	/** The bound content of the section; null as nothing is bound here. */
	public XdmElement getSection(String name) {
		return null;
	}
}
