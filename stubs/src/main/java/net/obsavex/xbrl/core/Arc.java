// Stand-in for net.obsavex.xbrl.core.Arc, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import java.math.BigDecimal;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class Arc extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Arc(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * The use attribute; Optional unless it says otherwise (only Optional is told apart here).
	 */
	public ArcUse getUse() {
		String use = getAttributeValue("use");
		return use == null || use.trim().equals("optional") ? ArcUse.Optional : null;
	}

	/**
	 * The order attribute; 1 when absent or not a number.
	 */
	public BigDecimal getOrder() {
		String order = getAttributeValue("order");
		try {
			return order != null ? new BigDecimal(order.trim()) : BigDecimal.ONE;
		} catch (NumberFormatException e) {
			return BigDecimal.ONE;
		}
	}
}
