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

	private OccType occType = OccType.Other;
	private XdmElement ownerElement;
	private String innerText;

	public OccType getOccType() {
		return this.occType;
	}

	public XdmElement getOwnerElement() {
		return this.ownerElement;
	}

	/** The XML text of the content; empty when none was set. */
	public String getInnerText() {
		return this.innerText != null ? this.innerText : "";
	}
}
