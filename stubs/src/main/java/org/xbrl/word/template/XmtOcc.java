// Stand-in for org.xbrl.word.template.XmtOcc, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import system.qizx.xdm.XdmElement;

/**
 * An OCC (segment or scenario content) defined in the template's contexts: its id, kind, dimension
 * and member, and the element holding its XML content.
 */
public class XmtOcc {
	public String id;
	public String dimension;
	public String member;
	public OccContextElement contextElement;

	/** The template's contexts are not read into OCCs here: Other. */
	public OccType getOccType() {
		return OccType.Other;
	}

	/** No element with XML content is read here: null. */
	public XdmElement getOwnerElement() {
		return null;
	}

	/** The XML text of the content; none is read here, so empty. */
	public String getInnerText() {
		return "";
	}
}
