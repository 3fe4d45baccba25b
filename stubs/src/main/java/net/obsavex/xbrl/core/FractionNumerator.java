// Stand-in for net.obsavex.xbrl.core.FractionNumerator, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;

public class FractionNumerator extends FractionTerm {
	private static final long serialVersionUID = 1L;

	public FractionNumerator(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
}
