// Stand-in for net.obsavex.xbrl.core.FractionDenominator, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import java.math.BigDecimal;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class FractionDenominator extends XdmElement {
	private static final long serialVersionUID = 1L;

	public FractionDenominator(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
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
