// Stand-in for net.obsavex.xbrl.core.Period, a class of a library no registry serves; called members only.
// The xbrli:period element: startDate/endDate children for a duration, an instant child for an instant.
package net.obsavex.xbrl.core;

import org.xbrl.word.utils.XdmHelper;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class Period extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Period(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	public XdmElement getStartDateElement() {
		return XdmHelper.element(this, "startDate");
	}

	public XdmElement getEndDateElement() {
		return XdmHelper.element(this, "endDate");
	}

	public XdmElement getInstantElement() {
		return XdmHelper.element(this, "instant");
	}

	/**
	 * The start date text; null for an instant.
	 */
	public String getStartDate() {
		XdmElement e = getStartDateElement();
		return e != null ? e.getInnerText().trim() : null;
	}

	/**
	 * The end date text, or the instant.
	 */
	public String getEndDate() {
		XdmElement e = getEndDateElement();
		if (e == null)
			e = getInstantElement();
		return e != null ? e.getInnerText().trim() : null;
	}
}
