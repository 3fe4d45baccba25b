// Shared base (package-private, no type of the maker's library) of the stand-ins FractionNumerator and
// FractionDenominator: a term of a fraction fact.
package net.obsavex.xbrl.core;

import java.math.BigDecimal;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

abstract class FractionTerm extends XdmElement {
	private static final long serialVersionUID = 1L;

	FractionTerm(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * The value as a whole number (a fractional part is dropped); 0 when it is not a number.
	 */
	public long getInteger() {
		try {
			return new BigDecimal(getInnerText().trim()).longValue();
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
