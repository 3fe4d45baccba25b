// Stand-in for net.obsavex.xbrl.core.FractionDenominator, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import system.qizx.xdm.XdmDocument;

public class FractionDenominator extends FractionTerm {
	private static final long serialVersionUID = 1L;

	public FractionDenominator(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
}
